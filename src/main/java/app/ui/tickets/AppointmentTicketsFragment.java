/*
 * Shows one page of appointment times as a four-column grid of tickets and books the chosen time
 * on the server. onCreateView reads back the arguments that newInstance packed and turns each time
 * string into a list item for the adapter. Picking an item stores its text in selectedTime and
 * opens a confirmation dialog. Confirming calls requestBooking, which sends selectedTime with the
 * referral fields and the host's session cookie. The server reply is shown in a dialog that either
 * reopens the tickets screen or closes the host activity.
 */
package app.ui.tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Tickets.TicketsActivity;

import app.model.BaseEntity;
import util.Dialogs;
import util.ResourceUtils;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import ru.galralix.medonline.activity.BaseActivity;
import app.insurance.adapter.TitleFilterAdapter;
import app.insurance.listeners.ItemSelectListener;

/**
 * Each of these tabs (fragments) represents pager tab with content.
 * Appointments are displayed as buttons (tickets) inside grid panel.
 */
public class AppointmentTicketsFragment extends Fragment {
    /**
     * holder for tickets
     */
    private RecyclerView recyclerView;

    /**
     * manager of recycler view
     */
    private LinearLayoutManager layoutManager;

    private ProgressBar progressBar;

    private String referralNumber;
    private String referralLpu;
    private String referralDoctor;
    private String referralDate;
    private String appointmentDate;
    /**
     * Boxed, but always filled from getBoolean, which yields false when the key is absent, so it
     * is not null once onCreateView has run.
     */
    private Boolean isDispReg;
    private long doctorId;

    /**
     * timing strings
     */
    private ArrayList tickets;

    /**
     * context of parent activity
     */
    private BaseActivity host;

    /**
     * selected ticket
     */
    private String selectedTime;

    /**
     * Packs every value into the arguments bundle under fixed keys that onCreateView reads back
     * with the same strings. A key renamed in only one place arrives as null, false or 0. The date
     * parameter is stored under "date" and becomes appointmentDate.
     */
    public static AppointmentTicketsFragment newInstance(ArrayList tickets, String referralNumber, String referralLpu, String referralDoctor,
                                                         String referralDate,
                                                         boolean isDispReg,
                                                         String date,
                                                         long doctorId) {
        AppointmentTicketsFragment fragment = new AppointmentTicketsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("TicketsArray", tickets);
        args.putString("napr_number", referralNumber);
        args.putString("napr_lpu", referralLpu);
        args.putString("napr_doctor", referralDoctor);
        args.putString("napr_date", referralDate);
        args.putString("date", date);
        args.putBoolean("is_disp_reg", isDispReg);
        args.putLong("doctorId", doctorId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tickets, container, false);

        // The fields are refilled from the arguments bundle on every view creation, so a recreated
        // fragment gets the same values newInstance was given.
        tickets = getArguments().getStringArrayList("TicketsArray");
        referralNumber = getArguments().getString("napr_number");
        referralLpu = getArguments().getString("napr_lpu");
        referralDoctor = getArguments().getString("napr_doctor");
        referralDate = getArguments().getString("napr_date");
        appointmentDate = getArguments().getString("date");
        isDispReg = getArguments().getBoolean("is_disp_reg");
        doctorId = getArguments().getLong("doctorId");

        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        host = (BaseActivity) getActivity();

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // Four tickets per row; the field is typed LinearLayoutManager, which GridLayoutManager
        // extends.
        layoutManager = new GridLayoutManager(host, 4);
        recyclerView.setLayoutManager(layoutManager);

        // available time
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each time string becomes an item whose id is its index and whose name is the string. For
        // example, ["09:00", "09:30"] gives item 0 named "09:00" and item 1 named "09:30". The
        // name is later read back as selectedTime.
        ArrayList<BaseEntity> timeItems = new ArrayList<BaseEntity>();
        for (int i=0; i<tickets.size(); i++) {
            BaseEntity timeItem = new BaseEntity();
            timeItem.setId((long)i);
            timeItem.setName((String) tickets.get(i));
            timeItems.add(timeItem);
        }
        TitleFilterAdapter titleFilterAdapter = new TitleFilterAdapter(host, timeItems, new TicketSelectListener());
        recyclerView.setAdapter(titleFilterAdapter);

        return rootView;
    }

    /**
     * Books selectedTime, so it must run only after TicketSelectListener has stored a time. The
     * progress bar is shown before the request and hidden as the first step of the callback,
     * whatever the outcome.
     */
    private void requestBooking() {
        AjaxCallback callback = new AjaxCallback() {
            @Override
            public void callback(String url, Object json, AjaxStatus status) {
                handleAjaxResponse(url, (JSONObject) json, status);
            }

            public void handleAjaxResponse(String url, JSONObject jsonObject, AjaxStatus status) {

                Log.d("AJAX status", String.valueOf(status.getCode()));

                progressBar.setVisibility(View.GONE);

                // Only HTTP 200 is read as a reply. Any other code, or a 200 body whose error
                // fields fail to parse, goes to ApiClientHelper.showError. A 200 reply without
                // error_code shows nothing beyond hiding the progress bar.
                if (status.getCode() == 200) {
                    try {
                        if (jsonObject.has("error_code")) {
                            // error_code 1 offers a button that returns to TicketsActivity with
                            // success_record set, clearing the activities above it through
                            // FLAG_ACTIVITY_CLEAR_TOP. Any other code offers a close button that
                            // finishes the host.
                            if (jsonObject.getInt("error_code") == 1) {
                                Dialogs.createDialog(host, ResourceUtils.getString(R.string.notice), jsonObject.getString("error_title"),
                                        ResourceUtils.getString(R.string.menu_tickets), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(host, TicketsActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("success_record", true);
                                                host.startActivity(intent);
                                            }
                                        }, R.style.AlertDialogTheme, true).show();
                            } else {
                                Dialogs.createDialog(host, ResourceUtils.getString(R.string.notice), jsonObject.getString("error_title"),
                                        ResourceUtils.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                host.finish();
                                            }
                                        }, R.style.AlertDialogTheme, true).show();
                            }
                        }
                    } catch (JSONException e) {
                        ApiClientHelper.showError(host, status);
                    }
                } else {
                    ApiClientHelper.showError(host, status);
                }
            }
        };

        AQuery ajaxRequest = new AQuery(host);
        progressBar.setVisibility(View.VISIBLE);
        // The client setup and the PHPSESSID cookie are attached to the callback before the
        // request starts, so the server receives the host's session id.
        ApiClientHelper.setupHttpClient(callback);
        callback.cookie("PHPSESSID", host.getSessionId());

        // A plain appointment, with isDispReg false and no referral number, sends only the doctor,
        // date and time built into the URL. Otherwise the referral fields and is_disp_priem, as
        // "1" or "0", go along as request parameters.
        if (!isDispReg && referralNumber == null) {
            ajaxRequest.ajax(ApiUrls.selectDatetimeUrl(doctorId, appointmentDate, selectedTime), JSONObject.class, callback);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("napr_num", referralNumber);
            params.put("napr_lpu", referralLpu);
            params.put("napr_doctor", referralDoctor);
            params.put("napr_date", referralDate);
            params.put("is_disp_priem", isDispReg ? "1" : "0");
            ajaxRequest.ajax(ApiUrls.selectDatetimeUrl(doctorId, appointmentDate, selectedTime), params, JSONObject.class, callback);
        }
    }

    /**
     * Records the tapped ticket's name before the dialog opens, because the confirm listener reads
     * that field. The cancel button is given no listener.
     */
    class TicketSelectListener implements ItemSelectListener {
        @Override
        public void onItemChosen(BaseEntity ticket) {
            selectedTime = ticket.getName();
            Dialogs.createDialog(host, "Подтверждение записи",
                    "Для записи к врачу нажмите Ок", "Ok", new ConfirmClickListener(), "Отмена", null, R.style.AlertDialogTheme, true).show();
        }
    }

    /**
     * Booking starts only from the confirmation dialog's Ok button.
     */
    class ConfirmClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            requestBooking();
        }
    }
}
