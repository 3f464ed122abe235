/*
 * Turns a keyed JSON object into doctor-call records and carries them between components as a
 * Parcelable. parseCallDoctors fills each record through the setters and then sorts the list with
 * ItemCodeDescComparator. writeToParcel and the Parcel constructor must write and read the same
 * six values in the same order, or the fields come back shifted.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.comparator.ItemCodeDescComparator;

/**
 * Parcelable record of a doctor call request. The fields declared here are Strings; the long id
 * comes from BaseEntity.
 */
public class CallDoctorRecord extends BaseEntity implements Parcelable, Cloneable {

    private String date;

    private String requestTime;

    private String medicalOrg;

    private String status;

    private String comment;

    /**
     * A new record has id 0 and every text field null until the setters or the parser fill them.
     */
    public CallDoctorRecord() {
        id = 0L;
        date = null;
        requestTime = null;
        medicalOrg = null;
        status = null;
        comment = null;
    }

    /**
     * Walks every value of the given object; the keys themselves are ignored.
     */
    public static ArrayList parseCallDoctors(JSONObject json) {
        ArrayList callDoctors = new ArrayList();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                // Each value must be an object holding id, date, request_time, mo, status and
                // comment.
                JSONObject entry = (JSONObject)json.get(keys.next());
                CallDoctorRecord callDoctor = new CallDoctorRecord();
                callDoctor.setId(entry.getLong("id"));
                callDoctor.setDate(entry.getString("date"));
                callDoctor.setRequestTime(entry.getString("request_time"));
                callDoctor.setMedicalOrg(entry.getString("mo"));
                callDoctor.setStatus(entry.getString("status"));
                callDoctor.setComment(entry.getString("comment"));
                callDoctors.add(callDoctor);
            } catch (JSONException e) {
                // An entry missing any of these keys is logged and skipped, and the remaining
                // entries are still parsed.
                Log.e("CallDoctorModel", e.getMessage());
            }
        }
        // The list is sorted before it is returned, so the caller gets the comparator's order, not
        // the JSON key order.
        Collections.sort(callDoctors, new ItemCodeDescComparator());
        return callDoctors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public CallDoctorRecord clone() throws CloneNotSupportedException {
        // Object.clone copies the field references; every field here is a String or the id, and
        // the setters replace references, so changing the copy leaves the original as it was.
        return (CallDoctorRecord) super.clone();
    }

    public String getDate() {
        return date;
    }

    public String getMedicalOrg() {
        return medicalOrg;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns the first five characters, so a value such as "09:15:00" gives "09:15". requestTime
     * must be non-null and at least five characters long, or the call throws.
     */
    public String getShortRequestTime() { return requestTime.substring(0, 5);}

    public void setDate(String date) {
        this.date = date;
    }

    public void setMedicalOrg(String medicalOrg) {
        this.medicalOrg = medicalOrg;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild records from a Parcel.
     */
    public static final Creator<CallDoctorRecord> CREATOR = new Creator<CallDoctorRecord>() {
        @Override
        public CallDoctorRecord createFromParcel(Parcel in) {
            return new CallDoctorRecord(in);
        }

        @Override
        public CallDoctorRecord[] newArray(int size) {
            return new CallDoctorRecord[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract with the Parcel constructor below: id, date, requestTime,
        // medicalOrg, status, comment.
        dest.writeLong(this.id);
        dest.writeString(this.date);
        dest.writeString(this.requestTime);
        dest.writeString(this.medicalOrg);
        dest.writeString(this.status);
        dest.writeString(this.comment);
    }

    protected CallDoctorRecord(Parcel in) {
        this.id = in.readLong();
        this.date = in.readString();
        this.requestTime = in.readString();
        this.medicalOrg = in.readString();
        this.status = in.readString();
        this.comment = in.readString();
    }
}
