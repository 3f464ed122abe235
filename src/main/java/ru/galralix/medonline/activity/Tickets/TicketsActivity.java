/*
 * Shows the user's visit tickets in a list, switches between current and past ones, and lets the
 * user open a ticket, cancel it, or go to the cards screen to book a new one. Each resume calls
 * loadTickets, which fetches all tickets with the session cookie, replaces the shared tickets list
 * and calls applyFilter. The radio group only changes filterType and calls applyFilter again,
 * without a new request. applyFilter keeps the tickets whose getActual() equals filterType, hands
 * them to one reused VisitAdapter and puts their count in the title.
 */
package ru.galralix.medonline.activity.Tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.galralix.medonline.activity.BaseDrawerActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.AQuery;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;

import app.insurance.adapter.VisitAdapter;
import app.insurance.listeners.CitySelectListener;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.model.Ticket;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;

import util.ActivityGuard;
import util.CacheHelper;
import util.Dialogs;
import util.ResourceUtils;

/**
 * Uses progressBar, errorText, activity, api, sessionId, prefs and navigationMenu without
 * declaring them, so they come from BaseDrawerActivity.
 */
public class TicketsActivity extends BaseDrawerActivity implements View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView ticketsList;
    private RadioGroup filterGroup;
    private RadioButton currentRadio;
    private RadioButton pastRadio;
    private VisitAdapter adapter;
    private Button cardsButton;
    private TextView summaryView;
    private FloatingActionButton addButton;

    /**
     * Raw list of Ticket objects. It is null until the first load starts, and an empty list while
     * a request is pending or after the response failed to parse.
     */
    private ArrayList tickets;

    // Значение getActual() у талонов, которые показываются в списке
    private int filterType;

    private void loadTickets() {
        // Until the callback replaces it, a filter change during the request shows an empty list.
        tickets = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);
        AjaxCallback<JSONObject> jsonCallbackTickets = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject response, AjaxStatus status) {
                // Also stops the swipe-refresh spinner, which matters when the load was started by
                // a pull-to-refresh.
                hideProgress();
                progressBar.setVisibility(View.GONE);
                if (status.getCode() == 200) {
                    // A 200 reply can still report an error. In that case the cache is cleared and
                    // applyFilter is not called, so the list and title keep their previous
                    // contents.
                    if (response.has("error") || response.has("error_code")) {
                        CacheHelper.clear(activity);
                    } else {
                        try {
                            // Expects the tickets under response.items.item. If either key is
                            // missing or not an object, getJSONObject throws and the catch shows
                            // the empty state with the cards button.
                            JSONObject items = response.getJSONObject("items");

                            JSONObject ticketItems = items.getJSONObject("item");

                            tickets = Ticket.parseTickets(ticketItems);
                            errorText.setVisibility(View.GONE);
                            summaryView.setVisibility(View.VISIBLE);
                            filterGroup.setVisibility(View.VISIBLE);
                            cardsButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            errorText.setText("У Вас нет талонов. Выберите нужную карту и запишите пациента на прием к врачу.");
                            summaryView.setVisibility(View.GONE);
                            filterGroup.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                            cardsButton.setVisibility(View.VISIBLE);
                            addButton.setVisibility(View.GONE);
                        }

                        // Runs after both branches. After a parse failure tickets is still the
                        // empty list, so the adapter is emptied and the title ends with (0).
                        applyFilter();
                    }
                } else {
                    ApiClientHelper.showError(activity, status);
                }
            }
        };
        ApiClientHelper.setupHttpClient(jsonCallbackTickets);
        // The request is tied to the user's session only through this PHPSESSID cookie.
        jsonCallbackTickets.cookie("PHPSESSID", sessionId);
        api = new AQuery(this);
        api.ajax(ApiUrls.userTicketsUrl(), JSONObject.class, jsonCallbackTickets);
    }

    private void applyFilter() {
        // setChecked in onCreate can fire the radio listener before any load has started, while
        // tickets is still null.
        if (tickets == null) {
            return;
        }

        ArrayList filteredTickets = new ArrayList();
        for (Object ticketObject : tickets) {
            Ticket ticket = (Ticket) ticketObject;
            // Example: with filterType 1 and tickets whose getActual() values are 1, 0, 1, two
            // rows are shown and the title ends with (2).
            if (ticket.getActual() == filterType) {
                filteredTickets.add(ticket);
            }
        }

        updateTitle(filteredTickets.size());

        // The adapter and its listener are built on the first call only. Later calls swap its
        // items, so a long-click position refers to the filtered list.
        if (adapter == null) {
            adapter = new VisitAdapter(activity, filteredTickets, new TicketItemListener());
        }
        else {
            adapter.setItems(filteredTickets);
            adapter.notifyDataSetChanged();
        }
        ticketsList.setAdapter(adapter);
    }

    private void updateTitle(int ticketsCount) {
        // With a count of 3 the title becomes the menu_tickets string followed by " (3)".
        StringBuilder titleWithCount = new StringBuilder(ResourceUtils.getString(R.string.menu_tickets));
        titleWithCount.append(" (");
        titleWithCount.append(String.valueOf(ticketsCount));
        titleWithCount.append(")");
        setTitle(titleWithCount.toString());
    }

    /**
     * Resets both loading indicators.
     */
    void hideProgress() {
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);
        setTitle(R.string.menu_tickets);

        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        progressBar.setVisibility(View.VISIBLE);

        summaryView = (TextView) findViewById(R.id.tv_tickets_summary);

        errorText = (TextView) findViewById(R.id.tv_no_tickets);

        cardsButton = (Button) findViewById(R.id.btn_list);
        cardsButton.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.item_list_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTickets();
            }
        });

        filterGroup = (RadioGroup) findViewById(R.id.filter_group);
        // The listener is attached before the current radio is checked, so that check can already
        // call applyFilter.
        filterGroup.setOnCheckedChangeListener(new RadioCheckedListener());
        currentRadio = (RadioButton) findViewById(R.id.radio_objects);
        currentRadio.setChecked(true);
        pastRadio = (RadioButton) findViewById(R.id.radio_cadastral);
        // Starts on value 1, matching the radio checked above; the radio listener maps
        // radio_cadastral to 0.
        filterType = 1;

        ticketsList = (RecyclerView) findViewById(R.id.list);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);

        ticketsList.setHasFixedSize(true);
        ticketsList.setLayoutManager(layoutManager);
        ticketsList.setItemAnimator(new DefaultItemAnimator());

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(this);

        // The rating dialog appears only when the caller passed success_record true and the user
        // has not yet answered it, as tracked by the assess preference.
        if (getIntent().getBooleanExtra("success_record", false) && !prefs.getBoolean("assess", false)) {
            String dialogTitle = "Оцените это приложение";
            String dialogContent = "Вы только что успешно взяли талон на прием к врачу с помощью этого приложения.\n\nМы будем очень признательны, если Вы объективно оцените его в Google Play.";
            // The "later" button has a null listener, so assess stays false and the dialog can
            // appear after the next successful booking.
            Dialogs.createThreeButtonDialog(activity, dialogTitle, dialogContent, "Оценить", new RateAppClickListener(), "Не хочу", new NotNowClickListener(), "Позже", null, R.style.AlertDialogStyle, false).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigationMenu.findItem(R.id.nav_tickets).setChecked(true);

        // Tickets are reloaded on every resume, but only when ensureLoggedIn() returns true.
        if (ensureLoggedIn()) {
            loadTickets();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the empty-state button and the floating button lead to the same cards screen.
        switch (v.getId()) {
            case R.id.btn_list:
            case R.id.fab:
                Intent intent = new Intent(activity, CardsActivityMainClass.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse a cards activity already in the task
                // and drop the activities above it, instead of stacking a new one.
                intent.putExtra("for_record", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    // Обработчики собитый
    // Событие выбора радиокнопки
    class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any id other than radio_cadastral, including radio_objects, selects value 1.
            switch (checkedId) {
                case R.id.radio_cadastral:
                    filterType = 0;
                    break;
                default:
                    filterType = 1;
            }
            applyFilter();
        }
    }

    // Событие нажатие на кнопку оценить приложение
    class RateAppClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Setting assess stops the rating dialog from being offered again.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("assess", true);
            ed.apply();

            String appPackageName = getPackageName();

            // Tries the Play Store app scheme first. If no app handles it,
            // ActivityNotFoundException is thrown and the web page is opened instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    // Событие нажатие на кнопку не хочу
    class NotNowClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("assess", true);
            ed.apply();
        }
    }

    /**
     * A tap opens the ticket's detail screen; a long press asks for confirmation before
     * cancelling.
     */
    class TicketItemListener implements CitySelectListener {
        @Override
        public void onTicketClick(Ticket ticket) {
            Intent intent = new Intent(activity, TicketViewActivity.class);
            intent.putExtra("ticket", ticket);
            activity.startActivity(intent);
        }

        @Override
        public void onTicketLongClick(int position, Ticket ticket) {
            ActivityGuard.lock(activity);
            String ticketDate = ticket.getDate();
            String title = "Отмена талона на " + ticketDate;
            String message = "Отмененный талон будет освобожден и снова станет доступен для записи";
            String positiveBtnLabel = "Да, отменить";
            String negativeBtnLabel = "Нет";
            Dialogs.createDialog(activity, title, message, positiveBtnLabel, new CancelTicketClickListener(position, ticket), negativeBtnLabel, null, R.style.AlertDialogStyle, true).show();
        }
    }

    class CancelTicketClickListener implements DialogInterface.OnClickListener {
        /**
         * Position and ticket are captured at long-press time and used when the user confirms.
         */
        private int position;
        private Ticket ticket;

        public CancelTicketClickListener(int position, Ticket ticket) {
            this.position = position;
            this.ticket = ticket;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelTicket();
        }

        private void cancelTicket() {
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            AjaxCallback<JSONObject> jsonCallbackDelTicket = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject response, AjaxStatus status) {
                    progressBar.setVisibility(View.GONE);

                    if (status.getCode() == 200) {
                        try {
                            // getInt throws JSONException when result is missing, which leads to
                            // the format-error toast. Any value other than 1 is treated as a
                            // refusal.
                            if (response.getInt("result") == 1) {
                                // The row is removed at once and the title set from the shrunken
                                // adapter. loadTickets then replaces the items and title when its
                                // reply arrives.
                                adapter.removeItem(position);
                                Dialogs.showToast("Талон отменен");
                                loadTickets();
                                updateTitle(adapter.getItemCount());
                            } else {
                                String title = ResourceUtils.getString(R.string.dialog_error_title);
                                // Shows the server's own error text, read from the error key.
                                Dialogs.createDialog(activity, title, response.getString("error"), null, null, R.style.AlertDialogStyle, true).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Dialogs.showToast("Ошибка формата ответа сервера");
                        }
                    } else {
                        ApiClientHelper.showError(activity, status);
                    }
                }
            };

            ApiClientHelper.setupHttpClient(jsonCallbackDelTicket);
            jsonCallbackDelTicket.cookie("PHPSESSID", sessionId);
            HashMap params = new HashMap();
            // The server receives only the ticket id, as a form parameter.
            params.put("ticketId", ticket.getId().toString());
            api = new AQuery(activity);
            api.ajax(ApiUrls.delTicketUrl(), params, JSONObject.class, jsonCallbackDelTicket);
        }
    }
}
