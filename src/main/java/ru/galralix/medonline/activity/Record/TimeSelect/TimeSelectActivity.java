/*
 * Lists the free appointment slots for one doctor on one day as tabs, one tab per ticket group,
 * and passes along the data needed to book one. onCreate reads the doctor, the day and any
 * referral details from the intent, builds the header and then calls loadTickets, which must come
 * last because it uses the views, adapter, doctor, date and api set before it. The request result
 * goes through parseTickets into ticketGroups, and then setupPager hands those groups and the
 * booking data to the pager adapter. progressBar, errorText, api, sessionId and activity are not
 * declared here, so they come from the superclass.
 */
package ru.galralix.medonline.activity.Record.TimeSelect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galralix.medonline.R;

import ru.galralix.medonline.activity.BaseDrawerActivity;
import app.ui.tickets.TicketsPagerAdapter;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.insurance.comparator.ItemCodeComparator;
import app.model.Doctor;
import app.model.TextList;

public class TimeSelectActivity extends BaseDrawerActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TicketsPagerAdapter pagerAdapter;

    /**
     * Read from the "doctor" parcelable extra and required to be non-null, since its id goes into
     * the request and the adapter and its specialty is read in onCreate.
     */
    private Doctor doctor;
    /**
     * The day from this screen's intent, in yyyy-MM-dd form.
     */
    private String date;
    private String formattedDate;
    private TextView headerText;

    private String referralNumber;
    private String referralLpu;
    private String referralDoctor;
    private String referralDate;
    /**
     * Defaults to false when the intent has no "is_disp_reg" extra.
     */
    private Boolean isDispRegistration;


    /**
     * Raw list of TextList groups, replaced on every parse and read only by setupPager.
     */
    private ArrayList ticketGroups;

    /**
     * Sends the request asynchronously, so the progress bar stays visible and the pager stays
     * hidden until the callback runs.
     */
    private void loadTickets() {
        progressBar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        AjaxCallback<JSONObject> listener = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String requestId, JSONObject result, AjaxStatus httpResponse) {
                // Hidden for every response, whichever branch follows.
                progressBar.setVisibility(View.GONE);
                if (httpResponse.getCode() == 200) {
                    try {
                        // Each nesting level must exist: a missing "items", "item", "0",
                        // "ticket_groups" or "ticket_group" throws JSONException, so an empty
                        // schedule and an unexpected reply both end in the no-free-tickets
                        // message. parseTickets catches its own errors, so it does not reach that
                        // catch.
                        JSONObject ticketGroupsJson = result.getJSONObject("items").getJSONObject("item").getJSONObject("0").getJSONObject("ticket_groups").getJSONObject("ticket_group");
                        parseTickets(ticketGroupsJson);
                        setupPager();
                    } catch (JSONException e) {
                        errorText.setText("Нет свободных талонов");
                        errorText.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.GONE);
                    }
                } else {
                    // On a non-200 status the shared helper reports the error, and errorText and
                    // the pager are left as they were, so the pager stays hidden.
                    ApiClientHelper.showError(activity, httpResponse);
                }
            }
        };

        ApiClientHelper.setupHttpClient(listener);
        // The session cookie from the superclass lets the server know which logged-in user is
        // asking.
        listener.cookie("PHPSESSID", sessionId);
        // The date goes to the URL exactly as it came in the intent, not the reformatted header
        // text.
        api.ajax(ApiUrls.ticketsUrl(date, doctor.getId()), JSONObject.class, listener);
    }

    /**
     * Rebuilds ticketGroups from scratch. Each key of ticketGroupsJson is one group holding an id,
     * a name and a "ticket" object of times.
     */
    private void parseTickets(JSONObject ticketGroupsJson) {
        ticketGroups = new ArrayList();
        Iterator<String> it = ticketGroupsJson.keys();
        while (it.hasNext()) {
            String key = it.next();
            // A group with a missing or malformed field is dropped as a whole, because it is added
            // to ticketGroups only after all its times are read. The other groups still load.
            try {
                JSONObject groupJson = ticketGroupsJson.getJSONObject(key);
                TextList group = new TextList();
                group.setId(groupJson.getLong("id"));
                group.setName(groupJson.getString("name"));
                JSONObject timesJson = groupJson.getJSONObject("ticket");
                Iterator<String> timeKeys = timesJson.keys();
                while (timeKeys.hasNext()) {
                    String timeKey = timeKeys.next();
                    // Each time entry must be an object with a "time" string. One bad entry drops
                    // the whole group.
                    group.addValue(timesJson.getJSONObject(timeKey).getString("time"));
                }
                ticketGroups.add(group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Tab order follows ItemCodeComparator, not the key order of the server JSON. An empty
        // list sorts without error and gives a pager with no tabs.
        Collections.sort(ticketGroups, new ItemCodeComparator());
    }

    /**
     * All the setters run before setAdapter, so the adapter already holds the referral, date and
     * doctor data when the pager first asks it for pages. setupWithViewPager comes last because it
     * builds the tabs from the adapter that is already attached.
     */
    private void setupPager() {
        pagerAdapter.setItems(ticketGroups);
        pagerAdapter.setReferralNumber(referralNumber); // для записи по направлению
        pagerAdapter.setReferralLpu(referralLpu);
        pagerAdapter.setReferralDoctor(referralDoctor);
        pagerAdapter.setReferralDate(referralDate);
        pagerAdapter.setDispReg(isDispRegistration);
        pagerAdapter.setAppointmentDate(date);
        pagerAdapter.setDoctorId(doctor.getId());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureLoggedIn();
        setContentView(R.layout.activity_time_select);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.container);
        pagerAdapter = new TicketsPagerAdapter(getSupportFragmentManager());
        progressBar = findViewById(R.id.progress);
        errorText = findViewById(R.id.errorText);
        headerText = findViewById(R.id.headerText);
        Intent intent = getIntent();
        // getParcelableExtra gives null when the extra is absent, and doctor is dereferenced later
        // in onCreate and in loadTickets.
        doctor = intent.getParcelableExtra("doctor");
        date = intent.getStringExtra("date");
        referralNumber = intent.getStringExtra("napr_number"); // для записи по направлению
        referralLpu = intent.getStringExtra("napr_lpu");
        referralDoctor = intent.getStringExtra("napr_doctor");
        referralDate = intent.getStringExtra("napr_date");
        isDispRegistration = intent.getBooleanExtra("is_disp_reg", false);
        DateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar requestedDay = Calendar.getInstance();
        try {
            Date calendarDate = fromFormat.parse(date);
            requestedDay.setTime(calendarDate);
            // The pattern gives the full weekday name, a two-digit day and the full month name in
            // the default locale.
            formattedDate = String.format("%1$tA, %1$td %1$tB", requestedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        setTitle("Свободные талоны");
        headerText.setText("Свободные талоны" + " " + "на" + " " + formattedDate);

        // Must be created before loadTickets, which sends its request through api.
        api = new AQuery(this);
        StringBuilder subTitle = new StringBuilder(doctor.getSpecialty());
        loadTickets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused here with its message item hidden.
        menu.findItem(R.id.message).setVisible(false);
        return true;
    }
}
