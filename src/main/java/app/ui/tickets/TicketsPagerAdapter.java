/*
 * Supplies one AppointmentTicketsFragment per entry of items, titling each page with the entry's
 * name and handing it the entry's values as its tickets. The referral and booking fields come in
 * through setters and are copied into each new fragment's arguments when getItem runs. They must
 * therefore be set before pages are created, and pages already built keep the values they were
 * given.
 */
package app.ui.tickets;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.model.TextList;

public class TicketsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * pages' data (list of titles and sets of appointment time tickets)
     */
    private ArrayList items;

    /**
     * referral data
     * used here to pass to the page fragment
     */
    private String referralNumber;
    private String referralLpu;
    private String referralDoctor;
    private String referralDate;
    private Boolean isDispReg;
    private String appointmentDate;
    private long doctorId;

    public TicketsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * setItems must be called before the pager asks for a count, since items starts as null.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((TextList)items.get(position)).getName();
    }

    /**
     * Each element of items is cast to TextList. isDispReg is unboxed into the boolean parameter
     * of newInstance, so setDispReg must have been given a non-null value first.
     */
    @Override
    public Fragment getItem(int position) {
        return AppointmentTicketsFragment.newInstance(
                ((TextList) items.get(position)).getValues(),
                referralNumber,
                referralLpu,
                referralDoctor,
                referralDate,
                isDispReg,
                appointmentDate,
                doctorId
        );
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setAppointmentDate(String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public void setDoctorId(long doctorId) {
        this.doctorId = doctorId;
    }

    public void setDispReg(Boolean dispReg) {
        isDispReg = dispReg;
    }

    public void setReferralDate(String referralDate) {
        this.referralDate = referralDate;
    }

    public void setReferralDoctor(String referralDoctor) {
        this.referralDoctor = referralDoctor;
    }

    public void setReferralLpu(String referralLpu) {
        this.referralLpu = referralLpu;
    }

    public void setReferralNumber(String referralNumber) {
        this.referralNumber = referralNumber;
    }
}
