/*
 * Models either a doctor or, with viewType 1, a clinic header row, and carries that doctor's
 * schedule slots. parseDoctors builds doctors from a flat {"items":{"item":{key: doctor}}}
 * response, and ClinicDirectory fills them one field at a time. Doctor is Parcelable:
 * writeToParcel and the Parcel constructor must read and write the same fields in the same order,
 * and CREATOR ties them together for Android.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс Доктор
 */

public class Doctor extends BaseEntity implements Parcelable {
    /**
     * Boxed so it stays null unless a "sup" value was present; it is not written to the parcel, so
     * a restored Doctor has it null.
     */
    private Integer supCode;

    private String specialty;
    private String specialtyCode;
    private String branchTitle;
    private String phone;
    private String address;
    private String code;
    private String district;

    /**
     * Raw list of ClinicInfo slots; never null after either constructor, though setSlots can
     * replace it with any list, null included.
     */
    private ArrayList slots;

    private int needReferral;
    private int dispensary;
    private int clinicId;
    /**
     * 0 for a regular doctor row; ClinicDirectory sets 1 for clinic header rows.
     */
    private int viewType = 0;

    /**
     * Method for parsing of JSONObject
     * @param jsonObject JsonObject that needed to parse
     * @return ArrayList of Doctors
     */
    public static ArrayList parseDoctors(JSONObject jsonObject) throws JSONException {

        // Missing "items" or "item" wrappers return this empty list.
        ArrayList result = new ArrayList();

        if (jsonObject.has("items")) {
            jsonObject = jsonObject.getJSONObject("items");
            if (jsonObject.has("item")) {
                jsonObject = jsonObject.getJSONObject("item");
                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext()) {
                    try{
                        JSONObject entry = (JSONObject)jsonObject.get(keys.next());
                        // Only these four keys are checked; if lpu_id, title_specialty or
                        // branch_title is missing, a JSONException is swallowed below and the
                        // doctor is dropped.
                        if(entry.has("doctors_id") && entry.has("code_specialty") && entry.has("doctors_fio") && entry.has("code")) {

                            Doctor doctor = new Doctor();

                            doctor.setId(entry.getLong("doctors_id"));
                            doctor.setName(entry.getString("doctors_fio"));
                            doctor.setClinicId(entry.getInt("lpu_id"));
                            doctor.setCode(entry.getString("code"));
                            doctor.setSpecialtyCode(entry.getString("code_specialty"));
                            doctor.setSpecialty(entry.getString("title_specialty"));
                            doctor.setBranchTitle(entry.getString("branch_title"));
                            // phone is the only optional field; without it, phone stays null.
                            if(entry.has("phone"))
                                doctor.setPhone(entry.getString("phone"));

                            result.add(doctor);
                        }
                    }
                    catch(JSONException ex) { }
                }
            }
        }

        // Returned in key iteration order, unsorted.
        return result;
    }

    /**
     * Method for instantiating a single item Doctor
     */
    public Doctor() {
        // Creating the list here lets addSlot be called straight away without a null check.
        slots = new ArrayList();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNeedReferral(int needReferral) {
        this.needReferral = needReferral;
    }

    public void setSlots(ArrayList slots) {
        this.slots = slots;
    }

    public void setSpecialtyCode(String specialtyCode) {
        this.specialtyCode = specialtyCode;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    public void setSupCode(Integer supCode) {
        this.supCode = supCode;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Appends to the current slots list, which after setSlots is the caller's list.
     */
    public void addSlot(ClinicInfo slot) {
        slots.add(slot);
    }

    public String getAddress() {
        return address;
    }

    public int getDispensary() {
        return dispensary;
    }

    public int getViewType() {
        return viewType;
    }

    public String getCode() {
        return code;
    }

    public String getBranchTitle() {
        return branchTitle;
    }

    public String getPhone() {
        return phone;
    }

    public int getNeedReferral() {
        return needReferral;
    }

    public ArrayList getSlots() {
        return slots;
    }

    public String getSpecialtyCode() {
        return specialtyCode;
    }

    public String getSpecialty() {
        return specialty;
    }

    public Integer getSupCode() {
        return supCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDispensary(int dispensary) {
        this.dispensary = dispensary;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setClinicId(int clinicId) {
        this.clinicId = clinicId;
    }

    public void setBranchTitle(String branchTitle) {
        this.branchTitle = branchTitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (name, specialty, specialtyCode, branchTitle, phone, address,
        // district, id, clinicId, code, needReferral, dispensary, viewType, slots) must match the
        // read order in Doctor(Parcel) exactly, or fields are read into the wrong places.
        dest.writeString(name);
        dest.writeString(specialty);
        dest.writeString(specialtyCode);
        dest.writeString(branchTitle);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(district);
        dest.writeLong(id);
        dest.writeInt(clinicId);
        dest.writeString(code);
        dest.writeInt(needReferral);
        dest.writeInt(dispensary);
        dest.writeInt(viewType);
        // Written last, so its variable length does not shift any fixed field.
        dest.writeList(slots);
    }

    /**
     * Android locates this field by the name CREATOR to rebuild Doctor objects from a Parcel.
     */
    public static final Parcelable.Creator<Doctor> CREATOR = new Parcelable.Creator<Doctor>() {
        @Override
        public Doctor createFromParcel(Parcel in) {
            return new Doctor(in);
        }

        @Override
        public Doctor[] newArray(int size) {
            return new Doctor[size];
        }
    };

    /**
     * Does not call Doctor(), so slots must be created here before readList fills it.
     */
    protected Doctor(Parcel in) {
        name = in.readString();
        specialty = in.readString();
        specialtyCode = in.readString();
        branchTitle = in.readString();
        phone = in.readString();
        address = in.readString();
        district = in.readString();
        id = in.readLong();
        clinicId = in.readInt();
        code = in.readString();
        needReferral = in.readInt();
        dispensary = in.readInt();
        viewType = in.readInt();

        slots =  new ArrayList();
        // The class loader is passed so readList can rebuild the list's elements.
        in.readList(slots, getClass().getClassLoader());
    }

}
