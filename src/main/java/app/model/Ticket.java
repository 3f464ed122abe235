/*
 * Models an appointment ticket parsed from a response and passed between Android components as a
 * Parcelable. parseTickets walks the top-level keys directly, expecting each value to be a ticket
 * object with a nested clinic object, and then sorts the result. An entry missing any field is
 * skipped whole. The parcel write and read sequences must stay in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.comparator.ItemDetailComparator;

/**
 * Класс Талоны
 */

public class Ticket extends BaseEntity implements Parcelable {
    /**
     * True only when the source pay_id reads as "1".
     */
    private boolean paid;

    /**
     * Stored as the raw integer from the "actual" key with no interpretation here.
     */
    private int actual;

    private String date;
    private String time;
    private String doctorName;
    private String cabinet;
    private String specialty;
    private String address;
    private String clinicTitle;
    private String registry;

    /**
     * Method for instantiating a single item Ticket
     */
    protected Ticket() { }

    /**
     * Method for parsing of JSONObject
     * @param jsonObject JsonObject that needed to parse
     * @return ArrayList of Tickets
     */
    public static ArrayList parseTickets(JSONObject jsonObject) {
        // Raw list of Ticket objects; empty when no entry parses.
        ArrayList result = new ArrayList();

        // Unlike the other list parsers, there is no items/item wrapper: every top-level key is
        // taken as one ticket.
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            try{
                JSONObject entry = (JSONObject)jsonObject.get(keys.next());

                Ticket ticket = new Ticket();

                // Every getter here is required; if any key is missing, the JSONException is
                // swallowed by the catch below and the ticket is left out.
                ticket.setId(entry.getLong("ticket_id"));
                ticket.setName(entry.getString("patient"));
                ticket.setDate(entry.getString("ticket_date"));
                ticket.setTime(entry.getString("ticket_time"));
                ticket.setDoctorName(entry.getString("doctors_fio"));
                ticket.setSpecialty(entry.getString("doctors_specialty"));
                ticket.setCabinet(entry.getString("doctors_cabinet"));
                // Any pay_id other than the string "1", for example "0" or "2", leaves paid false.
                ticket.setPaid(entry.getString("pay_id").equals("1"));

                // Address, registry and clinic title come from this nested object; if it is
                // absent, the whole ticket is dropped.
                JSONObject clinicObj = entry.getJSONObject("doctors_mo");
                ticket.setAddress(clinicObj.getString("adress"));
                ticket.setRegistry(clinicObj.getString("registry"));
                ticket.setClinicTitle(clinicObj.getString("title"));
                // Read after the nested object, so a missing clinic object skips this and the add
                // below.
                ticket.setActual(entry.getInt("actual"));
                result.add(ticket);
            } catch(JSONException ex) { }
        }

        // Sorting happens after all entries parse, so order does not depend on the JSON key order.
        Collections.sort(result, new ItemDetailComparator());

        return result;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getActual() {
        return actual;
    }

    public String getAddress() {
        return address;
    }

    public String getCabinet() {
        return cabinet;
    }

    public String getDate() {
        return date;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getRegistry() {
        return registry;
    }

    public String getClinicTitle() {
        return clinicTitle;
    }

    public String getSpecialty() {
        return specialty;
    }

    public String getTime() {
        return time;
    }

    public boolean getPaid() {
        return paid;
    }

    public void setActual(int actual) {
        this.actual = actual;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCabinet(String cabinet) {
        this.cabinet = cabinet;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    public void setClinicTitle(String clinicTitle) {
        this.clinicTitle = clinicTitle;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (date, time, doctorName, cabinet, specialty, clinicTitle, name, address,
        // registry, actual, id, paid) must match Ticket(Parcel) field for field.
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(doctorName);
        dest.writeString(cabinet);
        dest.writeString(specialty);
        dest.writeString(clinicTitle);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(registry);
        dest.writeInt(actual);
        dest.writeLong(id);
        // Parcel has no boolean writer used here, so paid travels as byte 1 or 0.
        dest.writeByte((byte) (paid ? 1 : 0));
    }

    public static final Parcelable.Creator<Ticket> CREATOR = new Parcelable.Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };

    /**
     * Reads back in exactly the write order of writeToParcel; reordering either side shifts every
     * later field.
     */
    protected Ticket(Parcel in) {
        date = in.readString();
        time = in.readString();
        doctorName = in.readString();
        cabinet = in.readString();
        specialty = in.readString();
        clinicTitle = in.readString();
        name = in.readString();
        address = in.readString();
        registry = in.readString();
        actual = in.readInt();
        id = in.readLong();
        // Any nonzero byte restores paid as true.
        paid = in.readByte() != 0;
    }
}
