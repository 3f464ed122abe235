package ru.galralix.medonline.activity.Record.TimeSelect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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

/**
 * Lists the free appointment slots for one doctor on one day. The intent must carry "doctor" and
 * "date", because both are used without null checks.
 */
public class TimeSelectActivity extends BaseDrawerActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TicketsPagerAdapter pagerAdapter;

    private Doctor doctor;
    /**
     * The day from this screen's intent, in yyyy-MM-dd form.
     */
    private String date;
    private String formattedDate;
    private TextView headerText;

    private String referralNumber;
    private String referralClinic;
    private String referralDoctor;
    private String referralDate;
    private Boolean isDispRegistration;


    /**
     * Holds one TextList per ticket group and is sorted with ItemCodeComparator once parsing is
     * done.
     */
    private ArrayList slots;

    /**
     * The pager stays hidden until a response arrives, and only setupPager shows it again.
     */
    private void loadTickets() {
        progressBar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        AjaxCallback<JSONObject> listener = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String requestId, JSONObject result, AjaxStatus httpResponse) {
                progressBar.setVisibility(View.GONE);
                // On a non-200 response the pager stays hidden and ApiClientHelper reports the
                // error.
                if (httpResponse.getCode() == 200) {
                    try {
                        // If any level of items.item."0".ticket_groups.ticket_group is missing, a
                        // JSONException is thrown and the user sees "no free tickets".
                        JSONObject obj = result.getJSONObject("items").getJSONObject("item").getJSONObject("0").getJSONObject("ticket_groups").getJSONObject("ticket_group");
                        parseTickets(obj);
                        setupPager();
                    } catch (JSONException e) {
                        errorText.setText("Нет свободных талонов");
                        errorText.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.GONE);
                    }
                } else {
                    ApiClientHelper.showError(activity, httpResponse);
                }
            }
        };

        ApiClientHelper.setupHttpClient(listener);
        // Sends the session id as the PHPSESSID cookie with this request.
        listener.cookie("PHPSESSID", sessionId);
        api.ajax(ApiUrls.ticketsUrl(date, doctor.getId()), JSONObject.class, listener);
    }

    /**
     * Rebuilds slots from scratch. Each key of obj is one group holding an id, a name and a
     * "ticket" object of times.
     */
    private void parseTickets(JSONObject obj) {
        slots = new ArrayList();
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            // A group with a missing or malformed field is dropped as a whole, because it is added
            // to slots only after all its times are read. The other groups still load.
            try {
                JSONObject jsonObject = obj.getJSONObject(key);
                TextList tickets = new TextList();
                tickets.setId(jsonObject.getLong("id"));
                tickets.setName(jsonObject.getString("name"));
                JSONObject jobj = jsonObject.getJSONObject("ticket");
                Iterator<String> tit = jobj.keys();
                while (tit.hasNext()) {
                    String tkey = tit.next();
                    // Times are kept in the order the JSON keys are iterated and are not sorted
                    // here.
                    tickets.addValue(jobj.getJSONObject(tkey).getString("time"));
                }
                slots.add(tickets);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sorting comes after all groups are collected, so the tab order does not depend on the
        // server's key order.
        Collections.sort(slots, new ItemCodeComparator());
    }

    /**
     * The adapter gets its items and referral data before setAdapter. setupWithViewPager then
     * builds the tabs from that adapter.
     */
    private void setupPager() {
        pagerAdapter.setItems(slots);
        pagerAdapter.setReferralNumber(referralNumber); // для записи по направлению
        pagerAdapter.setReferralLpu(referralClinic);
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
        Intent els = getIntent();
        doctor = els.getParcelableExtra("doctor");
        date = els.getStringExtra("date");
        referralNumber = els.getStringExtra("napr_number"); // для записи по направлению
        referralClinic = els.getStringExtra("napr_lpu");
        referralDoctor = els.getStringExtra("napr_doctor");
        referralDate = els.getStringExtra("napr_date");
        isDispRegistration = els.getBooleanExtra("is_disp_reg", false);
        // The "date" extra must be yyyy-MM-dd, and it is also passed unchanged into the tickets
        // URL.
        DateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar today = Calendar.getInstance();
        try {
            Date calendarDate = fromFormat.parse(date);
            today.setTime(calendarDate);
            // Despite its name, today holds the requested date. The pattern gives the full weekday
            // name, a two-digit day and the full month name in the default locale.
            formattedDate = String.format("%1$tA, %1$td %1$tB", today);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        setTitle("Свободные талоны");
        StringBuilder header = new StringBuilder("Свободные талоны" + " " + "на" + " " + formattedDate);
        headerText.setText(header);

        // Must exist before loadTickets, which uses it straight away.
        api = new AQuery(this);
        StringBuilder subTitle = new StringBuilder(doctor.getSpecialty());
        doctor.getName();
        loadTickets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item1 = menu.findItem(R.id.message);
        item1.setVisible(false);
        return true;
    }
}
