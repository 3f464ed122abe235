/*
 * Shows the schedule of days for a doctor passed in through the intent and lets the user pick a
 * day, first collecting a referral when the doctor requires one. onCreate fills the header from
 * that Doctor and, when a referral is needed, shows a referral form prefilled from shared
 * preferences. The form's confirm button validates the fields, saves them and swaps the form for
 * the schedule placeholder. onResume draws the days already held in the Doctor, and a swipe
 * refresh reloads them from the server before redrawing. Tapping a day checks its tickets and
 * restriction type, then opens TimeSelectActivity with the doctor, the day and the referral
 * values.
 */
package ru.galralix.medonline.activity.Record;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;

import app.insurance.adapter.DateListAdapter;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import ru.galralix.medonline.activity.BaseActivity;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.insurance.comparator.ItemNameComparator;
import util.Dialogs;
import app.insurance.smo.DatePickerFragment;
import app.insurance.listeners.ItemSelectListener;
import app.model.BaseEntity;
import app.model.ClinicDirectory;
import app.model.ClinicInfo;
import app.model.Doctor;
import com.androidquery.AQuery;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Record.TimeSelect.TimeSelectActivity;

public class DateSelectActivity extends BaseActivity implements View.OnClickListener, DatePickerFragment.OnDateSelectListener {
    private Doctor doctor;
    private TextView clinicView;
    private TextView addressView;
    private TextView specialtyView;
    private NestedScrollView scrollView;
    private Button confirmButton;
    private TextView placeholderView;
    private RecyclerView scheduleList;
    /**
     * Set by DoctorScheduleListener when a day is tapped and read by openTimeSelect, so it is only
     * meaningful after a tap.
     */
    private ClinicInfo selectedSlot;
    private EditText referralNumberEdit;
    private EditText referralLpuEdit;
    private EditText referralDoctorEdit;
    private EditText referralDateEdit;
    /**
     * These four strings are filled from preferences in onCreate when a referral is needed, or
     * from the form on confirm; otherwise they stay null and are passed on as null.
     */
    private String referralNumber;
    private String referralLpu;
    private String referralDoctor;
    private String referralDate;
    private CheckBox dispRegCheckBox;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_select);
        setupToolbar();
        ensureLoggedIn();

        api = new AQuery(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorText = (TextView) findViewById(R.id.textViewMessageError);

        scrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);

        referralNumberEdit = (EditText) findViewById(R.id.editTextReferralNumber);
        referralLpuEdit = (EditText) findViewById(R.id.editTextReferralLpu);
        referralDoctorEdit = (EditText) findViewById(R.id.editTextReferralDoctor);
        referralDateEdit = (EditText) findViewById(R.id.editTextReferralDate);
        referralDateEdit.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.buttonConfirm);
        confirmButton.setOnClickListener(this);

        placeholderView = (TextView) findViewById(R.id.textViewPlaceholder);
        scheduleList = (RecyclerView) findViewById(R.id.recyclerView);
        scheduleList.setHasFixedSize(true);
        scheduleList.setLayoutManager(new GridLayoutManager(activity, 3));
        scheduleList.setItemAnimator(new DefaultItemAnimator());

        clinicView = (TextView) findViewById(R.id.textViewDoctorName);
        addressView = (TextView) findViewById(R.id.textViewAddress);
        specialtyView = (TextView) findViewById(R.id.textViewSpecialty);

        Intent intent = getIntent();
        // The rest of onCreate and every later method dereference doctor, so the starting intent
        // must carry a "doctor" extra.
        doctor = intent.getParcelableExtra("doctor");

        // set activity title
        setTitle("Расписание врача");

        // The specialty and the name are joined with one space into a single header line.
        StringBuilder doctorSpecialty = new StringBuilder(doctor.getSpecialty()).append(" ").append(doctor.getName());
        specialtyView.setText(doctorSpecialty);
        clinicView.setText(doctor.getBranchTitle());
        addressView.setText(doctor.getAddress());

        dispRegCheckBox = (CheckBox) findViewById(R.id.checkBoxDispReg);
        dispRegCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedule();
            }
        });

        // A dispensary value of 0 hides the checkbox, so it stays unchecked and the referral form
        // stays editable and validated.
        if (doctor.getDispensary() == 0) {
            dispRegCheckBox.setVisibility(View.GONE);
        }

        // Only a value of exactly 1 shows the form; for other values the form stays hidden and the
        // referral fields remain null.
        if (doctor.getNeedReferral() == 1) {
            setTitle("Ваше направление");
            SharedPreferences pref = activity.getSharedPreferences("mysettings", MODE_PRIVATE);
            // Each value read here is null when nothing was saved yet, so the matching edit box
            // starts empty.
            referralNumber = pref.getString("nn", null);
            referralLpu = pref.getString("nl", null);
            referralDoctor = pref.getString("ndo", null);
            referralDate = pref.getString("nda", null);
            scrollView.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            referralNumberEdit.setText(referralNumber);
            referralLpuEdit.setText(referralLpu);
            referralDoctorEdit.setText(referralDoctor);
            referralDateEdit.setText(referralDate);
        }
    }

    /**
     * Writes the same four keys that onCreate reads, so a confirmed referral prefills the form
     * next time; apply() saves asynchronously.
     */
    private void saveReferral() {
        SharedPreferences pref = activity.getSharedPreferences("mysettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("nn", referralNumber);
        editor.putString("nl", referralLpu);
        editor.putString("ndo", referralDoctor);
        editor.putString("nda", referralDate);
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem settings = menu.findItem(R.id.action_settings);
        // The shared main menu is reused with its settings entry hidden.
        settings.setVisible(false);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the slots already held in doctor without a network call; fresh data comes
        // only from a swipe refresh through loadSchedule.
        showSchedule();
    }

    /**
     * Fetches the doctor's schedule starting from the current time and merges it into the existing
     * doctor object.
     */
    private void loadSchedule() {
        AjaxCallback callback = new AjaxCallback() {
            @Override
            public void callback(String tag, Object json, AjaxStatus response) {
                handleResponse(tag, (JSONObject) json, response);
            }

            public void handleResponse(String tag, JSONObject json, AjaxStatus response) {
                // Stops the refresh spinner first, so it ends on success, on a parse error and on
                // an HTTP error alike.
                swipeRefresh.setRefreshing(false);
                if (response.getCode() == 200) {
                    try {
                        // Any missing key, a wrong type or a list with fewer than two items throws
                        // and lands in the catch below.
                        ClinicDirectory directory = new ClinicDirectory(json.getJSONObject("branchs").getJSONObject("branch"));
                        Doctor newDoctorData = (Doctor) directory.getItems().get(1);
                        // Only slots, referral need, dispensary flag and supCode are copied; the
                        // header and the visibility of the checkbox and form keep the state set in
                        // onCreate.
                        doctor.setSlots(newDoctorData.getSlots());
                        doctor.setNeedReferral(newDoctorData.getNeedReferral());
                        doctor.setDispensary(newDoctorData.getDispensary());
                        doctor.setSupCode(newDoctorData.getSupCode());
                        showSchedule();
                    } catch (Exception e) {
                        // A malformed reply closes the screen after the message rather than
                        // leaving stale data shown.
                        Dialogs.showMessage("Ошибка формата в ответе сервера. Обратитесь в техническую поддержку.");
                        finish();
                    }
                } else {
                    // Non-200 codes are handed to the shared error display and the current list
                    // stays as it was.
                    ApiClientHelper.showError(activity, response);
                }
            }
        };
        ApiClientHelper.setupHttpClient(callback);
        // The session cookie is attached so the server treats the request as the logged-in user's.
        callback.cookie("PHPSESSID", sessionId);
        api.ajax(ApiUrls.scheduleUrl(Calendar.getInstance(), doctor.getId()), JSONObject.class, callback);
    }

    private void showSchedule() {
        ArrayList<ClinicInfo> slots = doctor.getSlots();
        // An empty slot list shows the no-schedule message; getSlots must not return null here.
        if (slots.size() > 0) {
            // Sorts the doctor's own list in place before building a new adapter, so later reads
            // see the sorted order.
            Collections.sort(slots, new ItemNameComparator());
            DateListAdapter adapter = new DateListAdapter(activity, slots, new DoctorScheduleListener());
            scheduleList.setAdapter(adapter);
            errorText.setVisibility(View.GONE);
        } else {
            // Days shown before a refresh that found none go.
            scheduleList.setAdapter(null);
            StringBuilder message = new StringBuilder("Для выбранного врача расписание отсутствует");
            // The clinic phone line is added only when the doctor has a phone, otherwise just the
            // first sentence is shown.
            if (doctor.getPhone() != null) {
                message.append("\n\nПричины отсутствия расписания Вы можете узнать в медицинском учреждении по номеру телефона: ").append(doctor.getPhone());
            }
            errorText.setText(message.toString());
            errorText.setVisibility(View.VISIBLE);
        }
    }

    class DoctorScheduleListener implements ItemSelectListener {
        @Override
        public void onItemChosen(BaseEntity entity) {
            // The tapped entity is stored before any checks, so the dialog's continue button can
            // later read it.
            selectedSlot = (ClinicInfo) entity;
            // A day counts as having no free tickets when it has none free or its used quota is
            // above 0. This check runs before the restriction check, so a full day never shows
            // the restriction dialog.
            if (selectedSlot.getFreeTickets() < 1 || selectedSlot.getQuotaUsed() > 0) {
                Dialogs.showMessage("На этот день свободные талоны отсутствуют");
            } else if (selectedSlot.getReceptionType() > 0) {
                StringBuilder message = new StringBuilder("Вы выбрали день с ограничением: ");
                // Types 1 to 7 each add a label; any other positive type leaves the message as the
                // bare prefix and still shows the dialog.
                switch (selectedSlot.getReceptionType()) {
                    case 1:
                        message.append("Грудничковый день");
                        break;
                    case 2:
                        message.append("Прием только здоровых детей");
                        break;
                    case 3:
                        message.append("Прием только беременных женщин");
                        break;
                    case 4:
                        message.append("Диспансерный день");
                        break;
                    case 5:
                        message.append("Прием только ветеранов");
                        break;
                    case 6:
                        message.append("День инвалидов");
                        break;
                    case 7:
                        message.append("Льготный день");
                        break;
                }

                // Continue goes to time selection through DialogConfirmListener, while cancel has
                // no listener and only closes the dialog.
                Dialogs.createDialog(
                        activity,
                        "Ограниченный прием",
                        message.toString(),
                        "Продолжить",
                        new DialogConfirmListener(),
                        "Отмена",
                        null,
                        R.style.AlertDialogTheme,
                        true
                ).show();
            } else {
                openTimeSelect();
            }
        }
    }

    private class DialogConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reuses selectedSlot as set by the tap that opened this dialog.
            openTimeSelect();
        }
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the box disables all four referral fields, and onClick then skips their
            // validation and saving.
            boolean enabled = !dispRegCheckBox.isChecked();
            referralNumberEdit.setEnabled(enabled);
            referralLpuEdit.setEnabled(enabled);
            referralDoctorEdit.setEnabled(enabled);
            referralDateEdit.setEnabled(enabled);
        }
    }

    private void openTimeSelect() {
        Intent intent = new Intent(activity, TimeSelectActivity.class);
        // TimeSelectActivity receives the doctor, the selected day's date, the four referral
        // strings and the dispensary flag under these keys.
        intent.putExtra("doctor", doctor);
        intent.putExtra("date", selectedSlot.getDate());
        intent.putExtra("napr_number", referralNumber);
        intent.putExtra("napr_lpu", referralLpu);
        intent.putExtra("napr_doctor", referralDoctor);
        intent.putExtra("napr_date", referralDate);
        intent.putExtra("is_disp_reg", dispRegCheckBox.isChecked());
        activity.startActivity(intent);
    }

    @Override
    public void onDateSelected(Calendar date) {
        // Formats the picked day as two-digit day, two-digit month and four-digit year, separated
        // by dots, the form the date field is checked against only by length.
        String text = String.format("%1$td.%1$tm.%1$tY", date);
        referralDateEdit.setText(text);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonConfirm:
                hideKeyboard();
                // With the dispensary box checked, the referral strings keep whatever onCreate
                // loaded and nothing is saved.
                if (!dispRegCheckBox.isChecked()) {
                    referralNumber = referralNumberEdit.getText().toString();
                    referralLpu = referralLpuEdit.getText().toString();
                    referralDoctor = referralDoctorEdit.getText().toString();
                    referralDate = referralDateEdit.getText().toString();
                    // Checks run in order and stop at the first failure, leaving the form open; a
                    // 9-character clinic name passes the number check but stops here at the
                    // 10-character minimum.
                    if (referralNumber.length() < 1) {
                        Dialogs.showMessage("Укажите номер направления");
                        return;
                    } else if (referralLpu.length() < 10) {
                        Dialogs.showMessage("Наименование учреждения должно быть не менее 10 символов");
                        return;
                    } else if (referralDoctor.length() < 5) {
                        Dialogs.showMessage("ФИО врача должно быть не менее 5 символов");
                        return;
                    } else if (referralDate.length() < 1) {
                        Dialogs.showMessage("Укажите дату выдачи направления");
                        return;
                    }
                    // Reached only when all four checks pass, so invalid values are never written
                    // to preferences.
                    saveReferral();
                }
                // Both paths hide the form and show the placeholder, so the schedule area is
                // reachable only after confirm.
                setTitle("Расписание врача");
                scrollView.setVisibility(View.GONE);
                placeholderView.setVisibility(View.VISIBLE);
                break;
            case R.id.editTextReferralDate:
                hideKeyboard();
                // The chosen date comes back through onDateSelected, which this activity
                // implements.
                DatePickerFragment picker = new DatePickerFragment();
                picker.show(getSupportFragmentManager(), "datePicker");
                break;
        }
    }
}
