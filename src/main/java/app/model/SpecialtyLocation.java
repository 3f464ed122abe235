package app.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.comparator.ItemDetailComparator;

/**
 * Specialty with the ids of the cities where it is available
 */
public class SpecialtyLocation extends BaseEntity {
    private String specialtyCode;
    /**
     * Kept sorted ascending by setCityIds, which is what containsId's binary search relies on.
     */
    private long[] cityIds;

    /**
     *
     * @param jsonObject Response object from endpoint
     */
    public static ArrayList parseSpecialties(JSONObject jsonObject) throws JSONException {
        ArrayList result = new ArrayList();

        if (!jsonObject.has("items")) return result;
        jsonObject = jsonObject.getJSONObject("items");
        if (!jsonObject.has("item")) return result;
        jsonObject = jsonObject.getJSONObject("item");
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            try {
                JSONObject entry = (JSONObject)jsonObject.get(keys.next());
                // id is not checked here. If it is missing, getLong throws and the entry is
                // skipped.
                if(entry.has("code_specialty") && entry.has("title_specialty") && entry.has("city")) {
                    SpecialtyLocation specialty = new SpecialtyLocation();
                    specialty.setId(entry.getLong("id"));
                    specialty.setSpecialtyCode(entry.getString("code_specialty"));
                    // A NumberFormatException from setCityIds is not caught and propagates out of
                    // parseSpecialties.
                    specialty.setCityIds(entry.getString("city"));
                    specialty.setName(entry.getString("title_specialty"));

                    result.add(specialty);
                }
            } catch(JSONException ex) { }
        }

        Collections.sort(result, new ItemDetailComparator());

        return result;
    }

    public String getSpecialtyCode() {
        return specialtyCode;
    }

    /**
     * Check if this Specialty contains the given city id.
     * @param cityId The city id to be searched
     * @return True or False
     */
    public Boolean containsId(long cityId) {
        // Needs the sorted array from setCityIds. Called before that, cityIds is null and
        // binarySearch throws NullPointerException.
        int idx = Arrays.binarySearch(cityIds, cityId);
        if(idx < 0) {
            return false;
        } else {
            return true;
        }
    }

    public void setSpecialtyCode(String specialtyCode) {
        this.specialtyCode = specialtyCode;
    }

    public void setCityIds(String cities) {
        // Splits on single spaces: "3 12 7" becomes [3, 7, 12]. A doubled or leading space yields
        // an empty token.
        String[] strVals = cities.split(" ");
        cityIds = new long[strVals.length];
        for(int i=0; i < strVals.length; i++) {
            // Parsed as int, so an empty token or a value outside int range throws
            // NumberFormatException.
            cityIds[i] = Integer.parseInt(strVals[i]);
        }
        Arrays.sort(cityIds);
    }
}
