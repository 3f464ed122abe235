package app.model;

import java.io.Serializable;

/**
 * Clinic record passed as Serializable. No serialVersionUID is declared, so Java derives one from
 * the class shape, and changing the fields makes earlier serialized forms unreadable.
 */
public class ClinicInfo extends BaseEntity implements Serializable {

    private String title;

    private String phone;

    private String address;

    private int cityId;

    private int code;

    private String regionName;

    private int clinicType;

    private int patientLimit;

    public String getTitle() {
        return this.title;
    }

    public String getPhone() {
        return this.phone;
    }

    public int getCode() {
        return this.code;
    }

    public int getPatientLimit() {
        return this.patientLimit;
    }

    public String getAddress() {
        return this.address;
    }

    public int getCityId() {
        return this.cityId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setClinicType(int clinicType) {
        this.clinicType = clinicType;
    }

    public void setPatientLimit(int patientLimit) {
        this.patientLimit = patientLimit;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
}
