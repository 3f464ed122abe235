package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookup record holding static parsers. Each parser walks the values of a keyed JSON object and
 * returns a raw ArrayList.
 */
public class LookupData {

    private long id;

    private long cityId;

    private String cityName;

    private String regionName;

    private String smoTitle;

    private long createdAt;

    private long updatedAt;

    private String phone;

    /**
     * Every value must be a JSONObject, because the cast is not guarded. An entry missing id,
     * region or name is logged and skipped, while the other entries are still parsed.
     */
    public static ArrayList parseRegions(JSONObject json) {
        ArrayList regions = new ArrayList();

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                JSONObject entry = (JSONObject) json.get(keys.next());
                CityItem region = new CityItem();
                region.setId(entry.getLong("id"));
                region.setRegion(entry.getInt("region"));
                region.setName(entry.getString("name"));
                regions.add(region);
            } catch (JSONException e) {
                Log.e("jsonToCities", e.getMessage());
            }
        }

        return regions;
    }

    /**
     * The same "code" key is read twice: as the long id and as the int code.
     */
    public static ArrayList parseCities(JSONObject json) {
        ArrayList cities = new ArrayList();

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                JSONObject entry = (JSONObject) json.get(keys.next());
                Specialty city = new Specialty();
                city.setId(entry.getLong("code"));
                city.setCode(entry.getInt("code"));
                city.setName(entry.getString("name"));
                cities.add(city);
            } catch (JSONException e) {
                Log.e("jsonToRegions", e.getMessage());
            }
        }

        return cities;
    }

    /**
     * Keys map onto Branch setters exactly as written. For each flag, the value 1 sets it and any
     * other integer clears it. An entry missing any key is logged and dropped.
     */
    public static ArrayList parseAppointments(JSONObject json) {
        ArrayList records = new ArrayList();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                JSONObject entry = (JSONObject) json.get(keys.next());
                Branch record = new Branch();
                record.setId(entry.getLong("id"));
                record.setName(entry.getString("title"));
                record.setRegistry(entry.getString("start_time"));
                record.setPhone(entry.getString("end_time"));
                record.setAddress(entry.getString("adress"));
                record.setLastUpdate(entry.getInt("cityId"));
                record.setCity(entry.getString("sity_name"));
                record.setAllowsBooking(entry.getInt("only_child") == 1);
                record.setHasQuota(entry.getInt("only_old") == 1);
                record.setActive(entry.getInt("active") == 1);
                records.add(record);
            } catch (JSONException e) {
                Log.e("jsonToCities", e.getMessage());
            }
        }

        return records;

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return this.cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegionName() {
        return this.regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getSmoTitle() {
        return this.smoTitle;
    }

    public void setSmoTitle(String smoTitle) {
        this.smoTitle = smoTitle;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
