package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.comparator.ItemDetailComparator;

/**
 * A flat list: for each clinic, one header Doctor with viewType 1, followed by that clinic's
 * doctors sorted.
 */
public class ClinicDirectory {
    private ArrayList items = new ArrayList();

    /**
     * Overwritten for every clinic, so after construction these hold the last clinic's values.
     */
    private String address;
    private String registry;

    public ClinicDirectory(JSONObject parent) {
        Iterator keys = parent.keys();
        while(keys.hasNext()) {
            try {
                JSONObject clinicObj = (JSONObject)parent.get((String)keys.next());
                // Any JSONException skips the rest of this clinic. If it happens after the header
                // is added, the header stays without doctors.
                int id = clinicObj.getInt("id");
                address = clinicObj.getString("address");
                registry = clinicObj.getString("registry");

                // Clinic header entry, followed by the clinic's doctors
                Doctor clinicObject = new Doctor();
                clinicObject.setViewType(1);
                clinicObject.setAddress(address);
                if (clinicObj.has("phone")) {
                    clinicObject.setPhone(clinicObj.getString("phone"));
                }

                // Skips the literal text "null" and empty values. Otherwise the registry text
                // replaces any phone set above.
                if (!registry.equals("null") && registry.length() > 0) {
                    clinicObject.setPhone(String.format("Тел: %s", registry));
                }

                items.add(clinicObject);

                JSONObject docs = clinicObj.getJSONObject("doctors").getJSONObject("doctor");
                Iterator docKeys = docs.keys();
                ArrayList docItems = new ArrayList();
                while(docKeys.hasNext()) {
                    JSONObject docObj = (JSONObject)docs.get((String)docKeys.next());

                    Doctor dObject = new Doctor();
                    dObject.setId(docObj.getLong("id"));
                    dObject.setSpecialty(docObj.getString("specialty"));
                    dObject.setName(docObj.getString("name"));
                    dObject.setDistrict(docObj.getString("uchastok"));
                    dObject.setNeedReferral(docObj.getInt("need_napr"));
                    dObject.setDispensary(docObj.getInt("is_disp_priem"));
                    if(docObj.has("sup")) {
                        dObject.setSupCode(docObj.getInt("sup"));
                    }
                    dObject.setClinicId(id);
                    dObject.setAddress(address);

                    JSONObject sheduler = docObj.getJSONObject("sheduler");
                    Iterator schedKeys = sheduler.keys();
                    while(schedKeys.hasNext()) {
                        JSONObject sched = (JSONObject)sheduler.get((String)schedKeys.next());
                        // Only entries with work == 1 become slots.
                        if(sched.getInt("work") == 1) {
                            ClinicInfo slot = new ClinicInfo();
                            slot.setDate(sched.getString("date"));
                            slot.setStartTime(sched.getString("start"));
                            slot.setEndTime(sched.getString("end"));
                            slot.setReceptionType(sched.getInt("type_priem"));
                            // A missing key, null, or a value ≤ 0 is stored as 0. For example, -3
                            // becomes 0 and 5 stays 5.
                            if(!sched.isNull("quota_tickets") && sched.getInt("quota_tickets") > 0) {
                                slot.setQuotaTickets(sched.getInt("quota_tickets"));
                            } else {
                                slot.setQuotaTickets(0);
                            }

                            if(!sched.isNull("quota_used") && sched.getInt("quota_used") > 0) {
                                slot.setQuotaUsed(sched.getInt("quota_used"));
                            } else {
                                slot.setQuotaUsed(0);
                            }

                            if(!sched.isNull("free_ticket") && sched.getInt("free_ticket") > 0) {
                                slot.setFreeTickets(sched.getInt("free_ticket"));
                            } else {
                                slot.setFreeTickets(0);
                            }
                            // This key is required. If it is absent, the exception drops this
                            // doctor and every doctor of the clinic not yet added.
                            slot.setFreeTicketsW(sched.getString("free_ticket_w"));

                            dObject.addSlot(slot);
                        }
                    }

                    docItems.add(dObject);
                }

                // Sorting only within one clinic keeps each header ahead of its own doctors.
                Collections.sort(docItems, new ItemDetailComparator());
                items.addAll(docItems);

            }
            catch(JSONException ex) {
                Log.d("Exception", ex.toString());
            }
        }
    }

    public ArrayList getItems() {
        return items;
    }
}
