/*
 * Turns a server city lookup into a sorted list of CityItem objects, each with an id, a name and a
 * region code.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.comparator.ItemDetailComparator;

public class CityItem extends BaseEntity {

    private int region;

    public CityItem() {

    }

    /**
     * Returns an empty list when items or items.item is absent; if either is present but not an
     * object, the JSONException reaches the caller.
     */
    public static ArrayList parseCityItems(JSONObject json) throws JSONException {
        ArrayList cities = new ArrayList();

        if (!json.has("items")) {
            return cities;
        }

        JSONObject items = json.getJSONObject("items");

        if (!items.has("item")) {
            return cities;
        }

        items = items.getJSONObject("item");

        Iterator<String> keys = items.keys();

        while (keys.hasNext()) {
            // A value that is not an object or has a mistyped field raises JSONException, and that
            // entry is dropped without a log.
            try {
                JSONObject entry = (JSONObject) items.get(keys.next());
                // Entries missing any of id, region or value are skipped; for example, an entry
                // with only id and value is left out.
                if (entry.has("id") && entry.has("region") && entry.has("value")) {
                    CityItem item = new CityItem();
                    item.setId(entry.getLong("id"));
                    item.setRegion(entry.getInt("region"));
                    item.setName(entry.getString("value"));
                    cities.add(item);
                }
            } catch (JSONException ignored) {

            }
        }
        // Sorted with ItemDetailComparator before returning, so key order in the JSON does not
        // decide list order.
        Collections.sort(cities, new ItemDetailComparator());
        return cities;
    }

    public int getRegion() {
        return this.region;
    }

    public void setRegion(int region) {
        this.region = region;
    }
}
