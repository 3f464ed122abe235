/*
 * Holds one patient's identity and insurance details. It is built from a server response by
 * parsePatients, edited through setters, checked by validate and passed between components as a
 * Parcelable. parsePatients fills fields by the name attached to each JSON field entry, then
 * stores getFullName() as the entity name. validate rebuilds the errors list that
 * getValidationErrorsText reports, so that text is only current after a validate call. The Parcel
 * constructor reads back what writeToParcel writes, in the same order; errors is not part of the
 * parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientInfo extends BaseEntity implements Parcelable, Cloneable {

    /**
     * Carried through the parcel and exposed by getter and setter; validate does not read it.
     */
    private int ignoreLnameRequired;

    private String fam;

    private String imya;

    private String otch;

    private String birthday;

    private String polis;

    private String snils;

    private String passport;

    private String phone;

    /**
     * 0 means no company is set; validate reports it as missing.
     */
    private int strah;

    private String strahTitle;

    /**
     * 0 means not set; validate rejects 0, and getGenderLabel turns the value into display text.
     */
    private int sex;

    /**
     * Filled only by validate and never parceled, so each instance starts with an empty list.
     */
    private ArrayList<String> errors;

    /**
     * String fields start as null. validate() needs fam, imya, birthday and polis to be non-null.
     */
    public PatientInfo() {
        id = 0L;
        sex = 0;
        strah = 0;
        strahTitle = null;
        fam = null;
        imya = null;
        otch = null;
        birthday = null;
        polis = null;
        snils = null;
        passport = null;
        phone = null;
        super.name = null;

        ignoreLnameRequired = 0;
        errors = new ArrayList();
    }

    /**
     * Non-lenient parsing rejects impossible dates instead of rolling them over: "31.04.2020"
     * fails because April has 30 days, while "15.03.1990" passes.
     */
    private boolean checkDate(final String date) {
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        format.setLenient(false);

        try {
            // The parsed date is discarded; only whether parsing throws matters.
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Walks every value of a keyed object of patients and returns them in the order keys() yields
     * them.
     */
    public static ArrayList parsePatients(JSONObject json) {
        ArrayList patients = new ArrayList();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            // Any JSONException, such as a missing id, a field without a name or a non-numeric
            // value, drops the whole patient, including fields already set, without logging.
            try {
                JSONObject entry = (JSONObject) json.get(keys.next());
                PatientInfo patientInfo = new PatientInfo();
                // Read as an int and widened to the long id.
                patientInfo.setPatientId(entry.getInt("id"));

                // A patient without a fields block is still added, with only the id and a name
                // built from null parts.
                if (entry.has("fields") && entry.getJSONObject("fields").has("field")) {
                    JSONObject fields = entry.getJSONObject("fields").getJSONObject("field");
                    Iterator<String> fieldKeys = fields.keys();
                    while (fieldKeys.hasNext()) {
                        JSONObject field = (JSONObject) fields.get(fieldKeys.next());
                        // Entries whose text is null are skipped before their name is read, even
                        // for sex and company, which take their numbers from "value".
                        if (field.isNull("field")) {
                            continue;
                        } else {
                            String name = field.getString("name");

                            if (name.equals("polis")) {
                                patientInfo.setPolicyNumber(field.getString("field"));
                            } else if (name.equals("birthday")) {
                                patientInfo.setBirthday(field.getString("field"));
                            } else if (name.equals("second-name")) {
                                patientInfo.setFamilyName(field.getString("field"));
                            } else if (name.equals("first-name")) {
                                patientInfo.setFirstName(field.getString("field"));
                            } else if (name.equals("third-name")) {
                                patientInfo.setMiddleName(field.getString("field"));
                            } else if (name.equals("passport")) {
                                patientInfo.setPassport(field.getString("field"));
                            } else if (name.equals("snils")) {
                                patientInfo.setSnils(field.getString("field"));
                            } else if (name.equals("sex")) {
                                // Sex and company take their numeric code from "value"; the
                                // company also takes its display title from "field".
                                patientInfo.setGender(field.getInt("value"));
                            } else if (name.equals("strahovaya_kompaniya")) {
                                patientInfo.setInsuranceCompanyId(field.getInt("value"));
                                patientInfo.setInsuranceCompanyTitle(field.getString("field"));
                            }
                        }
                    }
                }

                // Runs after all fields are read, so the stored name reflects the parsed family,
                // first and middle names.
                patientInfo.setName(patientInfo.getFullName());
                patients.add(patientInfo);
            } catch (JSONException ignored) {
            }
        }

        return patients;
    }

    public void setFirstName(String imya) {
        this.imya = imya;
    }

    public void setMiddleName(String otch) {
        this.otch = otch;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public void setPolicyNumber(String polis) {
        this.polis = polis;
    }

    public void setGender(int sex) {
        this.sex = sex;
    }

    public void setSnils(String snils) { this.snils = snils; }

    public void setInsuranceCompanyId(int strah) {
        this.strah = strah;
    }

    public void setInsuranceCompanyTitle(String strahTitle) {
        this.strahTitle = strahTitle;
    }

    /**
     * Each call starts from an empty list and adds one message per failed check. An empty birthday
     * adds two messages, because checkDate("") also fails. The middle name, SNILS, passport and
     * phone are not checked.
     */
    public Boolean validate() {
        errors.clear();

        if (fam.length() == 0) {
            errors.add("Укажите фамилию");
        }

        if (imya.length() == 0) {
            errors.add("Укажите имя");
        }

        if (birthday.length() == 0) {
            errors.add("Укажите дату рождения");
        }

        if (!checkDate(birthday)) {
            errors.add("Неверно указана дата рождения");
        }

        if (sex == 0) {
            errors.add("Укажите пол");
        }

        if (strah == 0) {
            errors.add("Выберите страховую медицинскую организацию");
        }

        if (polis.length() == 0) {
            errors.add("Введите номер медицинского страхового полиса");
        }

        // Returns false when at least one message was added and true otherwise; the messages stay
        // available through getValidationErrorsText.
        if (errors.size() > 0) {
            return false;
        }

        return true;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The clone gets its own copy of the errors list, so validate() on one leaves the other's
     * errors as they were.
     */
    @Override
    public PatientInfo clone() throws CloneNotSupportedException {
        PatientInfo copy = (PatientInfo) super.clone();
        copy.errors = new ArrayList(errors);
        return copy;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getValidationErrorsText() {
        // Uses List.toString, so two errors print as "[first, second]" and a valid or
        // never-validated patient gives "[]".
        return errors.toString();
    }

    public String getFamilyName() {
        return fam;
    }

    /**
     * Example: "Иванов Иван Иванович". The middle name and its space are added only when the
     * middle name is non-empty; a null fam is left out with its space. A null imya is appended as
     * the text "null".
     */
    public String getFullName() {
        StringBuilder stringBuilder = new StringBuilder(fam == null ? "" : fam + " ");
        stringBuilder.append(imya);

        if (otch != null && otch.length() > 0) {
            stringBuilder.append(" ");
            stringBuilder.append(otch);
        }

        return stringBuilder.toString();
    }

    public int getIgnoreMiddleNameRequired() {
        return this.ignoreLnameRequired;
    }

    public String getFirstName() {
        return this.imya;
    }

    public String getMiddleName() {
        return this.otch;
    }

    public String getPassport() {
        return this.passport;
    }

    public String getPolicyNumber() {
        return this.polis;
    }

    public Integer getGender() {
        return this.sex;
    }

    /**
     * Only 379 and 380 have labels; 0 and any other code return an empty string.
     */
    public String getGenderLabel() {
        if (sex == 0) {
            return "";
        } else if (sex == 379) {
            return "Мужской";
        } else if (sex == 380) {
            return "Женский";
        } else {
            return "";
        }
    }

    public String getSnils() { return this.snils; }

    public Integer getInsuranceCompanyId() {
        return this.strah;
    }

    public String getInsuranceCompanyTitle() {
        return this.strahTitle;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public static final Creator<PatientInfo> CREATOR = new Creator<PatientInfo>() {
        @Override
        public PatientInfo createFromParcel(Parcel in) {
            return new PatientInfo(in);
        }

        @Override
        public PatientInfo[] newArray(int size) {
            return new PatientInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly: id, the names, birthday, polis,
        // snils, passport, phone, company id and title, sex and the flag.
        dest.writeLong(this.id);
        dest.writeString(this.fam);
        dest.writeString(this.imya);
        dest.writeString(this.otch);
        dest.writeString(this.birthday);
        dest.writeString(this.polis);
        dest.writeString(this.snils);
        dest.writeString(this.passport);
        dest.writeString(this.phone);
        dest.writeInt(this.strah);
        dest.writeString(this.strahTitle);
        dest.writeInt(this.sex);
        dest.writeInt(this.ignoreLnameRequired);
    }

    public void setFamilyName(String fam) {
        this.fam = fam;
    }

    public void setPatientId(long id) {
        this.id = id;
    }

    public void setIgnoreMiddleNameRequired(int ignoreLnameRequired) {
        this.ignoreLnameRequired = ignoreLnameRequired;
    }

    protected PatientInfo(Parcel in) {
        this.id = in.readLong();
        this.fam = in.readString();
        this.imya = in.readString();
        this.otch = in.readString();
        this.birthday = in.readString();
        this.polis = in.readString();
        this.snils = in.readString();
        this.passport = in.readString();
        this.phone = in.readString();
        this.strah = in.readInt();
        this.strahTitle = in.readString();
        this.sex = in.readInt();
        this.ignoreLnameRequired = in.readInt();
        // errors is not in the parcel, so a fresh empty list is created here; validate must run
        // again before the errors text says anything.
        errors = new ArrayList();
    }

}
