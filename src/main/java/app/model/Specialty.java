package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.comparator.ItemDetailComparator;

/**
 * Класс Регион
 */
public class Specialty extends BaseEntity {
    /**
     * Parsed with getInt, so a non-numeric code throws and drops that entry.
     */
    private int code;

    /**
     * Parse list of regions from an endpoint response
     * @param jsonObject Response object from an endpoint
     * @return ArrayList of regions
     */
    public static ArrayList parseRegions(JSONObject jsonObject) throws JSONException {
        // Same shape as the other lists: {"items":{"item":{key: region}}}. A region needs id,
        // code and title.
        ArrayList result = new ArrayList();

        if (!jsonObject.has("items")) return result;
        jsonObject = jsonObject.getJSONObject("items");

        if (!jsonObject.has("item")) return result;
        jsonObject = jsonObject.getJSONObject("item");

        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            try {
                JSONObject entry = (JSONObject)jsonObject.get(keys.next());
                if(entry.has("id") && entry.has("code") && entry.has("title")) {
                    Specialty region = new Specialty();
                    region.setId(entry.getLong("id"));
                    region.setCode(entry.getInt("code"));
                    region.setName(entry.getString("title"));

                    result.add(region);
                }
            } catch(JSONException ex) { }
        }

        // Result order is whatever ItemDetailComparator defines, not the response order.
        Collections.sort(result, new ItemDetailComparator());

        return result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
