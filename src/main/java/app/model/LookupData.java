/*
 * Holds the values of one filled-in form with plain getters and setters, and turns lookup
 * responses into lists of CityItem, Specialty and Branch objects. None of the three parsers sorts
 * its result, unlike CityItem.parseCityItems. In each parser a malformed entry is logged and
 * skipped, so a partial list can come back rather than an exception.
 */
package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved call-doctor form (card, region, city, LPU and address), with static parsers for the
 * form's lookup lists. Each parser walks the values of a keyed JSON object and returns a raw
 * ArrayList.
 */
public class LookupData {

    /**
     * Ids start at 0 and text fields at null until set; the setters accept any value without
     * checks.
     */
    private long cardId;

    private long cityId;

    private String house;

    private String building;

    private String flat;

    private long lpuId;

    private long regionId;

    private String intercomCode;

    /**
     * Reads the city name from "name", where CityItem.parseCityItems reads "value" and also
     * expects an items.item wrapper; here the object passed in is already the keyed set of cities.
     */
    public static ArrayList parseCities(JSONObject json) {
        ArrayList cities = new ArrayList();

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                // Each value must be an object. An entry missing id, region or name is logged and
                // skipped, and the loop goes on with the next key.
                JSONObject entry = (JSONObject) json.get(keys.next());
                CityItem city = new CityItem();
                city.setId(entry.getLong("id"));
                city.setRegion(entry.getInt("region"));
                city.setName(entry.getString("name"));
                cities.add(city);
            } catch (JSONException e) {
                Log.e("jsonToCities", e.getMessage());
            }
        }

        return cities;
    }

    /**
     * Region entries are built as Specialty objects.
     */
    public static ArrayList parseRegions(JSONObject json) {
        ArrayList regions = new ArrayList();

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                JSONObject entry = (JSONObject) json.get(keys.next());
                Specialty region = new Specialty();
                // The same "code" value is read twice, as a long for the id and as an int for the
                // code, so code 77 gives id 77 and code 77.
                region.setId(entry.getLong("code"));
                region.setCode(entry.getInt("code"));
                region.setName(entry.getString("name"));
                regions.add(region);
            } catch (JSONException e) {
                Log.e("jsonToRegions", e.getMessage());
            }
        }

        return regions;
    }

    /**
     * Builds one Branch for each keyed entry; any missing or mistyped key drops that entry after
     * logging it.
     */
    public static ArrayList parseLpus(JSONObject json) {
        ArrayList lpus = new ArrayList();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                JSONObject entry = (JSONObject) json.get(keys.next());
                Branch lpu = new Branch();
                lpu.setId(entry.getLong("id"));
                lpu.setName(entry.getString("title"));
                lpu.setRegistry(entry.getString("start_time"));
                lpu.setPhone(entry.getString("end_time"));
                lpu.setAddress(entry.getString("adress"));
                // Read as an int.
                lpu.setCityId(entry.getInt("cityId"));
                lpu.setCity(entry.getString("sity_name"));
                // Each flag is true only when the value is exactly 1; 0, 2 or any other number
                // gives false, and a non-numeric value drops the whole entry.
                lpu.setOnlyChild(entry.getInt("only_child") == 1);
                lpu.setOnlyOld(entry.getInt("only_old") == 1);
                lpu.setActive(entry.getInt("active") == 1);
                lpus.add(lpu);
            } catch (JSONException e) {
                Log.e("jsonToCities", e.getMessage());
            }
        }

        return lpus;

    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getHouse() {
        return this.house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getIntercomCode() {
        return this.intercomCode;
    }

    public void setIntercomCode(String intercomCode) {
        this.intercomCode = intercomCode;
    }

    public String getBuilding() {
        return this.building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getFlat() {
        return this.flat;
    }

    public void setFlat(String flat) {
        this.flat = flat;
    }

    public long getLpuId() {
        return this.lpuId;
    }

    public void setLpuId(long lpuId) {
        this.lpuId = lpuId;
    }

    public long getRegionId() {
        return this.regionId;
    }

    public void setRegionId(long regionId) {
        this.regionId = regionId;
    }

    /**
     * Starts null like the other text fields.
     */
    private String street;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
