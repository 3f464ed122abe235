/*
 * Flattens a clinics response into one list for display: for each clinic it appends a header
 * Doctor with viewType 1, then that clinic's doctors with their working-day slots, sorted. Each
 * clinic is parsed inside its own try block, so a JSONException skips the rest of that clinic and
 * the loop moves on to the next. Doctors get the clinic's id and address copied onto them. Slots
 * are ClinicInfo objects built from the per-doctor schedule. Only days marked as working become
 * slots.
 */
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
    /**
     * Mixed raw list of header and doctor Doctor objects; callers tell them apart by
     * getViewType().
     */
    private ArrayList items = new ArrayList();

    /**
     * Overwritten for every clinic, so after construction these hold the values of the last clinic
     * whose id, address and registry parsed.
     */
    private String address;
    private String registry;

    public ClinicDirectory(JSONObject parent) {
        Iterator<String> keys = parent.keys();
        while(keys.hasNext()) {
            try {
                JSONObject clinicObj = (JSONObject)parent.get(keys.next());
                // Read before the header is built, so a clinic without id, address or registry
                // adds nothing at all.
                int clinicId = clinicObj.getInt("id");
                address = clinicObj.getString("address");
                registry = clinicObj.getString("registry");

                // Clinic header entry, followed by the clinic's doctors
                Doctor header = new Doctor();
                header.setViewType(1);
                header.setAddress(address);
                if (clinicObj.has("phone")) {
                    header.setPhone(clinicObj.getString("phone"));
                }

                // A non-empty registry replaces any phone set above; for example, registry "123"
                // makes the header phone "Тел: 123". The literal text "null" and an empty string
                // leave the phone untouched.
                if (!registry.equals("null") && registry.length() > 0) {
                    header.setPhone(String.format("Тел: %s", registry));
                }

                // The header is added before the doctors parse, so a later JSONException in this
                // clinic leaves the header in items with none of its doctors, since docItems is
                // local.
                items.add(header);

                // Doctors sit under doctors.doctor, keyed like the other lists; a clinic without
                // them throws and keeps only its header.
                JSONObject docs = clinicObj.getJSONObject("doctors").getJSONObject("doctor");
                Iterator<String> docKeys = docs.keys();
                ArrayList docItems = new ArrayList();
                while(docKeys.hasNext()) {
                    JSONObject docObj = (JSONObject)docs.get(docKeys.next());

                    Doctor doctor = new Doctor();
                    doctor.setId(docObj.getLong("id"));
                    doctor.setSpecialty(docObj.getString("specialty"));
                    doctor.setName(docObj.getString("name"));
                    doctor.setDistrict(docObj.getString("uchastok"));
                    doctor.setNeedReferral(docObj.getInt("need_napr"));
                    doctor.setDispensary(docObj.getInt("is_disp_priem"));
                    if(docObj.has("sup")) {
                        doctor.setSupCode(docObj.getInt("sup"));
                    }
                    doctor.setClinicId(clinicId);
                    doctor.setAddress(address);

                    JSONObject schedule = docObj.getJSONObject("sheduler");
                    Iterator<String> scheduleKeys = schedule.keys();
                    while(scheduleKeys.hasNext()) {
                        JSONObject day = (JSONObject)schedule.get(scheduleKeys.next());
                        // Days with any other work value produce no slot.
                        if(day.getInt("work") == 1) {
                            ClinicInfo slot = new ClinicInfo();
                            slot.setDate(day.getString("date"));
                            slot.setStartTime(day.getString("start"));
                            slot.setEndTime(day.getString("end"));
                            slot.setReceptionType(day.getInt("type_priem"));
                            // isNull is also true for an absent key, so a missing, null, zero or
                            // negative quota all become 0; for example, quota_tickets -3 stores 0.
                            if(!day.isNull("quota_tickets") && day.getInt("quota_tickets") > 0) {
                                slot.setQuotaTickets(day.getInt("quota_tickets"));
                            } else {
                                slot.setQuotaTickets(0);
                            }

                            if(!day.isNull("quota_used") && day.getInt("quota_used") > 0) {
                                slot.setQuotaUsed(day.getInt("quota_used"));
                            } else {
                                slot.setQuotaUsed(0);
                            }

                            if(!day.isNull("free_ticket") && day.getInt("free_ticket") > 0) {
                                slot.setFreeTickets(day.getInt("free_ticket"));
                            } else {
                                slot.setFreeTickets(0);
                            }
                            // Unlike the counts above, this key is required; its absence throws
                            // and drops the whole clinic's doctors.
                            slot.setFreeTicketsW(day.getString("free_ticket_w"));

                            doctor.addSlot(slot);
                        }
                    }

                    docItems.add(doctor);
                }

                // Sorting only this clinic's doctors keeps each header directly ahead of its own
                // group.
                Collections.sort(docItems, new ItemDetailComparator());
                items.addAll(docItems);

            }
            catch(JSONException ex) {
                // Logs the failure and continues with the next clinic key.
                Log.d("Exception", ex.toString());
            }
        }
    }

    /**
     * Returns the live list, so changes made by a caller are seen by this object.
     */
    public ArrayList getItems() {
        return items;
    }
}
