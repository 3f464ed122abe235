/*
 * Turns a list response shaped as {"items":{"item":{key: branch}}} into Branch objects, keeping
 * each entry that parses and silently dropping the rest. Only id, code, name, doctorCount and
 * payType are filled by the parser; the other fields are set one by one through setters. The id
 * and name come from BaseEntity.
 */
package app.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс Клинические ветви
 */

public class Branch extends BaseEntity {
    /**
     * Flags stay false and cityId stays 0 until their setters are called; the parser sets none
     * of them.
     */
    private boolean active;
    private boolean onlyChild;
    private boolean onlyOld;

    /**
     * Defaults to 0 when a Branch is built without a pay_type value.
     */
    private int payType;

    private long cityId;

    private String address;
    private String city;
    private String code;
    private String doctorCount;
    private String phone;
    private String registry;
    private String region;

    /**
     * Method for parsing of JSONObject
     * @param jsonObject JsonObject that needed to parse
     * @return ArrayList of Branches
     */
    public static ArrayList parseBranches(JSONObject jsonObject) throws JSONException {

        // Raw list of Branch objects; it is empty rather than null when the response lacks the
        // expected wrappers.
        ArrayList result = new ArrayList();

        // A missing "items" or "item" wrapper yields an empty list, not an exception; a wrapper
        // present but not an object makes getJSONObject throw JSONException out of the method.
        if (!jsonObject.has("items")) {
            return result;
        }

        jsonObject = jsonObject.getJSONObject("items");
        if (!jsonObject.has("item")) {
            return result;
        }

        jsonObject = jsonObject.getJSONObject("item");
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            try {
                // A value that is not a JSONObject makes this cast throw ClassCastException, which
                // the JSONException handler below does not catch.
                JSONObject entry = (JSONObject) jsonObject.get(keys.next());
                // Only these three keys are checked; if doctor_count or pay_type is missing, the
                // getter throws JSONException, the catch below swallows it, and that entry is
                // dropped before being added.
                if(entry.has("id") && entry.has("branch_title") && entry.has("code")) {
                    Branch branch = new Branch();
                    branch.setId(entry.getLong("id"));
                    branch.setCode(entry.getString("code"));
                    branch.setName(entry.getString("branch_title"));
                    branch.setDoctorCount(entry.getString("doctor_count"));
                    branch.setPayType(entry.getInt("pay_type"));
                    result.add(branch);
                }
            } catch(JSONException ex) { }
        }

        // Entries come back in the JSON object's key iteration order; unlike the other list
        // parsers, no sort is applied.
        return result;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getRegistry() {
        return registry;
    }

    public long getCityId() {
        return cityId;
    }

    public String getCode() {
        return code;
    }

    public String getDoctorCount() {
        return doctorCount;
    }

    public int getPayType() {
        return payType;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Stays false unless setActive is called, since the parser never sets it.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDoctorCount(String doctorCount) {
        this.doctorCount = doctorCount;
    }

    public void setOnlyChild(boolean onlyChild) {
        this.onlyChild = onlyChild;
    }

    public void setOnlyOld(boolean onlyOld) {
        this.onlyOld = onlyOld;
    }
}
