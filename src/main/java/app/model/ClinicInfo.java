/*
 * Plain holder for one schedule day's date, time range, reception type and ticket counts. It is
 * filled through setters and read through getters, with no derived values and no checks between
 * fields.
 */
package app.model;

import java.io.Serializable;

/**
 * One working day of a doctor's schedule, passed as Serializable. No serialVersionUID is declared,
 * so Java derives one from the class shape, and changing the fields makes earlier serialized forms
 * unreadable.
 */
public class ClinicInfo extends BaseEntity implements Serializable {

    /**
     * Stored as given; no format is checked, so any text, or null, is kept.
     */
    private String date;

    private String endTime;

    private String startTime;

    /**
     * There is no constructor that sets values, so every int field reads 0 and every String field
     * reads null until its setter is called.
     */
    private int receptionType;

    private int freeTickets;

    private String freeTicketsW;

    /**
     * Has a setter and no getter here.
     */
    private int quotaTickets;

    private int quotaUsed;

    public String getDate() {
        return this.date;
    }

    public String getEndTime() {
        return this.endTime;
    }

    /**
     * Returns the stored count as set; nothing here compares it with the quota fields.
     */
    public int getFreeTickets() {
        return this.freeTickets;
    }

    public int getQuotaUsed() {
        return this.quotaUsed;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public int getReceptionType() {
        return this.receptionType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFreeTickets(int freeTickets) {
        this.freeTickets = freeTickets;
    }

    public void setFreeTicketsW(String freeTicketsW) {
        this.freeTicketsW = freeTicketsW;
    }

    public void setQuotaTickets(int quotaTickets) {
        this.quotaTickets = quotaTickets;
    }

    public void setQuotaUsed(int quotaUsed) {
        this.quotaUsed = quotaUsed;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setReceptionType(int receptionType) {
        this.receptionType = receptionType;
    }
}
