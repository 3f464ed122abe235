/*
 * Drives the doctor-choice step of booking and hands the chosen doctor to the date screen. It
 * works in one of two modes set by the launching intent. With an "fio" extra it searches doctors
 * by name, lists the matches, registers the chosen doctor's clinic on the server, then reloads the
 * schedule to fill in that doctor's slots. Without it, it loads the schedule of the clinic already
 * selected and lists its doctors directly. Both paths end in checkNotes, which may show a note
 * dialog before opening DateSelectActivity, and they share the doctor, lpuCode, specCode, notes
 * and searching fields.
 */
package ru.galralix.medonline.activity.Record;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.adapter.MultiTypeFilterAdapter;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import ru.galralix.medonline.activity.BaseActivity;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.insurance.listeners.ItemSelectListener;
import app.model.BaseEntity;
import app.model.ClinicDirectory;
import app.model.Doctor;
import com.androidquery.AQuery;
import ru.galralix.medonline.R;
import util.Dialogs;

public class DoctorsActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    private ProgressBar progressBar;
    private TextView errorText, moTitle;
    private RecyclerView doctorsList;

    private String moName, fio;
    /**
     * Raw list filled either from the clinic schedule or from the name search, and shared with the
     * adapter.
     */
    private ArrayList doctors;
    private MultiTypeFilterAdapter adapter;

    private ClinicDirectory clinicDirectory;
    private Doctor doctor;

    /**
     * Only read in search mode; 0 if the intent has no "cityId" extra.
     */
    private long cityId;

    // Notes by index, shown before the date selection
    private Map notes;

    /**
     * May come from the intent; otherwise, or always in search mode, taken from the chosen doctor
     * before the clinic-selection request uses them.
     */
    private String lpuCode, specCode;
    /**
     * True only when the activity was opened with a non-empty "fio"; decides whether a doctor
     * choice goes through requestAppointment or straight to checkNotes.
     */
    private Boolean searching;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensureLoggedIn();
        setContentView(R.layout.activity_doctors);
        setupToolbar();

        progressBar = findViewById(R.id.progress);
        errorText = findViewById(R.id.error);
        moTitle = findViewById(R.id.mo);

        doctorsList = findViewById(R.id.doctors_bar);
        // Row size does not depend on content, so RecyclerView can skip relayout of the whole list
        // when items change.
        doctorsList.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        doctorsList.setLayoutManager(layoutManager);
        doctorsList.setItemAnimator(new DefaultItemAnimator());

        setTitle("Выбор врача");

        api = new AQuery(this);

        Intent i = getIntent();

        searching = false;
        fio = i.getStringExtra("fio");

        lpuCode = i.getStringExtra("lpuCode");
        specCode = i.getStringExtra("specCode");

        // An empty "fio" counts as absent, so an empty search string falls back to clinic mode.
        if(fio != null && fio.length() > 0) {
            moTitle.setText("Результат поиска");
            cityId = i.getLongExtra("cityId", 0);

            searchDoctors(cityId, fio);

            // Set only after the request is started; the response arrives later through the
            // callback, and the flag is read only after a doctor is chosen.
            searching = true;
        }

        else {
            moName = i.getStringExtra("moName");
            moTitle.setText(moName);

            // Clinic mode relies on the server already knowing the selected clinic, so the
            // schedule request carries no clinic codes.
            loadBranches();
        }
    }

    /**
     * Expects "prims" → "prim" as an object whose values each hold "index" and "value", e.g.
     * {"a":{"index":3,"value":"Fasting"}} gives notes {3: "Fasting"}.
     */
    private void parseNotes(JSONObject response) {
        // Created before parsing, so notes is never null after this call even when the response
        // has no "prims"; a JSON error leaves it empty or holding only the entries read so far.
        notes = new HashMap();

        try {
            JSONObject prims = response.getJSONObject("prims");
            JSONObject prim = prims.getJSONObject("prim");

            if(prim != null) {

                Iterator<String> keys = prim.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject note = (JSONObject) prim.get(key);

                    int index = note.getInt("index");
                    String value = note.getString("value");

                    // A later entry with the same index replaces the earlier one.
                    notes.put(index, value);
                }
            }
        }
        catch (JSONException e) {}
    }

    /**
     * Fetches the schedule of the clinic chosen on the server, starting today, and then either
     * lists its doctors or, in search mode, completes the chosen doctor's data.
     */
    private void loadBranches() {

        AjaxCallback callback = new AjaxCallback() {
            @Override
            public void callback(String tag, Object body, AjaxStatus response) {
                handleResponse(tag, (JSONObject) body, response);
            }

            public void handleResponse(String tag, JSONObject body, AjaxStatus response) {

                progressBar.setVisibility(View.GONE);

                // Non-200 answers go to the shared error handler and leave the screen as is, with
                // the progress bar already hidden.
                if(response.getCode() == 200) {

                    // Notes are parsed before the branch data so checkNotes, which reads
                    // notes.size(), always sees a map.
                    parseNotes(body);

                    try {
                        JSONObject branchs =  body.getJSONObject("branchs");
                        JSONObject branch = branchs.getJSONObject("branch");

                        clinicDirectory = new ClinicDirectory(branch);
                        doctors = clinicDirectory.getItems();

                        if(searching) {
                            // The doctor found by name gets the schedule details from the loaded list
                            Doctor scheduledDoctor = (Doctor) doctors.get(1);

                            // Copies slots, referral and dispensary flags and the sup code from
                            // the second item of the loaded list into the doctor picked from the
                            // search results, since checkNotes and the date screen read them from
                            // that object.
                            doctor.setSlots(scheduledDoctor.getSlots());
                            doctor.setNeedReferral(scheduledDoctor.getNeedReferral());
                            doctor.setDispensary(scheduledDoctor.getDispensary());
                            doctor.setSupCode(scheduledDoctor.getSupCode());
                            checkNotes();
                        }
                        else {
                            showDoctors();
                        }
                    }
                    catch (Exception e) {

                        // Any failure here, missing keys, a bad cast or a too-short list, closes
                        // the screen after the message.
                        Dialogs.showMessage("Ошибка формата в ответе сервера. Обратитесь в техническую поддержку");
                        finish();
                    }
                }
                else {
                    ApiClientHelper.showError(activity, response);
                }
            }
        };

        progressBar.setVisibility(View.VISIBLE);

        ApiClientHelper.setupHttpClient(callback);
        // Each request carries the session cookie; the same two setup calls are repeated for every
        // callback in this class.
        callback.cookie("PHPSESSID", sessionId);

        Calendar startDay = Calendar.getInstance();
        String url = ApiUrls.scheduleUrl(startDay, 0L);
        api.ajax(url, JSONObject.class, callback);
    }

    /**
     * The adapter is built once and later only refreshed with the new list, so the search filter
     * stays attached to the same adapter.
     */
    private void showDoctors() {

        if(adapter == null) {
            adapter = new MultiTypeFilterAdapter(activity, doctors, new DoctorSelectListener());
        }
        else {
            adapter.setItems(doctors);
            adapter.notifyDataSetChanged();
        }

        // Setting the adapter again is needed on the first call and harmless afterwards.
        doctorsList.setAdapter(adapter);
    }

    private void searchDoctors(long cityId, String searchLine) {

        AjaxCallback callback = new AjaxCallback() {
            @Override
            public void callback(String tag, Object body, AjaxStatus response) {
                handleResponse(tag, (JSONObject) body, response);
            }

            public void handleResponse(String tag, JSONObject body, AjaxStatus response) {

                progressBar.setVisibility(View.GONE);

                if(response.getCode() == 200) {
                    try {
                        // A missing or zero "total" means no match; the user is told and the
                        // screen closes.
                        if(body.has("total") && body.getInt("total") > 0) {

                            try {
                                // A parse failure here closes the screen; any other exception in
                                // this block only shows the inline server-error text.
                                doctors = Doctor.parseDoctors(body);
                            }
                            catch (JSONException e) {
                                Dialogs.showMessage("Ошибка формата в ответе сервера. Обратитесь в техническую поддержку.");
                                finish();
                                return;
                            }

                            showDoctors();
                        }
                        else {
                            Dialogs.showMessage("Не найдено ни одного подходящего врача с актуальным расписанием");
                            finish();
                        }
                    }
                    catch (Exception e) {

                        errorText.setText(R.string.msg_server_error);
                        errorText.setVisibility(View.VISIBLE);

                        e.printStackTrace();
                    }
                }
                else {
                    ApiClientHelper.showError(activity, response);
                }
            }
        };

        progressBar.setVisibility(View.VISIBLE);

        ApiClientHelper.setupHttpClient(callback);
        callback.cookie("PHPSESSID", sessionId);

        // Drops any request still pending on the shared AQuery instance before starting this one.
        api.ajaxCancel();
        String url = ApiUrls.searchDoctorsByNameUrl(cityId, searchLine);
        api.ajax(url, JSONObject.class, callback);
    }

    /**
     * Receives the row the user taps in the list.
     */
    class DoctorSelectListener implements ItemSelectListener {

        @Override
        public void onItemChosen(BaseEntity entity) {

            doctor = (Doctor) entity;

            // Fills a missing branch title from the clinic name, but only when that name is longer
            // than three characters, e.g. "Поликлиника №1" is used, "МО" is not.
            if(doctor.getBranchTitle() == null && moName != null && moName.length() > 3)  doctor.setBranchTitle(moName);

            // Codes from the intent take priority. In search mode there are none, and each chosen
            // doctor brings his own clinic's.
            if(doctor.getCode() != null && (lpuCode == null || searching)) lpuCode = doctor.getCode();
            if(doctor.getSpecialtyCode() != null && (specCode == null || searching)) specCode = doctor.getSpecialtyCode();

            // In search mode the chosen clinic must first be registered on the server before its
            // schedule can be read.
            if(searching) requestAppointment();
            else checkNotes();
        }
    }

    /**
     * Sends the chosen clinic, specialty and doctor to the server; "result" equal to 1 means the
     * server accepted it, after which the schedule is loaded.
     */
    private void requestAppointment() {

        AjaxCallback callback = new AjaxCallback() {
            @Override
            public void callback(String tag, Object body, AjaxStatus response) {
                handleResponse(tag, (JSONObject) body, response);
            }

            public void handleResponse(String tag, JSONObject body, AjaxStatus response) {

                progressBar.setVisibility(View.GONE);

                if(response.getCode() == 200) {
                    try {
                        if(body.has("result") && body.getInt("result") == 1) {
                            loadBranches();
                        }
                        else {
                            Dialogs.showMessage("Не удалось выбрать МО на сервере");
                            finish();
                        }
                    }
                    catch (JSONException e) {

                        errorText.setText(R.string.msg_server_error);
                        errorText.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                }
                else {
                    ApiClientHelper.showError(activity, response);
                }
            }
        };

        progressBar.setVisibility(View.VISIBLE);

        ApiClientHelper.setupHttpClient(callback);
        callback.cookie("PHPSESSID", sessionId);

        api.ajaxCancel();

        // Passed unchanged to the clinic-selection URL.
        int moveType = 1;
        String url = ApiUrls.selectMoUrl(lpuCode, specCode, moveType, doctor.getId());
        api.ajax(url, JSONObject.class, callback);
    }

    /**
     * Shows a note only when any notes exist and the doctor has a sup code; the note text is
     * looked up by that code, and cancelling the dialog ends the flow without opening the date
     * screen.
     */
    private void checkNotes() {

        if(notes.size() > 0 && doctor.getSupCode() != null) {
            Dialogs.createDialog(activity, "Примечание", (String) notes.get(doctor.getSupCode()), "Продолжить", new NoteConfirmListener(), "Отмена", null, R.style.AlertDialogCustom, true).show();
        }
        else {
            onNoteConfirmed();
        }
    }

    private class NoteConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            onNoteConfirmed();
        }
    }

    /**
     * The whole Doctor object, with slots filled in, is passed on to the date screen; this
     * activity stays on the back stack.
     */
    private void onNoteConfirmed() {
        Intent i = new Intent(activity, DateSelectActivity.class);
        i.putExtra("doctor",  doctor);

        activity.startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Consumes taps on the search item itself; typing is handled by the SearchView listener
        // set in onCreateOptionsMenu.
        if(id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String searchLine) {
        // Filters the already loaded list locally without a new request; typing before the first
        // list arrives has no effect.
        if(adapter != null) adapter.getFilter().filter(searchLine);
        return false;
    }

    /**
     * Returning false lets the SearchView keep its default submit behaviour; filtering already
     * happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String str) {return false;}
}
