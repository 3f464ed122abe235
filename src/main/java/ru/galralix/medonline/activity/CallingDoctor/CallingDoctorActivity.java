/*
 * Shows the signed-in user's home doctor calls as a list and lets a long press cancel one after a
 * confirmation dialog. The list is fetched on create and on each swipe-to-refresh by
 * loadDoctorCalls, which replaces items and hands it to refreshList for the single adapter.
 * cancelCall sends the chosen call's id and, on success, removes that row. The items list is
 * shared by the adapter, the listeners and both server callbacks. Each callback first calls
 * stopLoading to hide the spinner and the refresh indicator. The add button opens the call form.
 */
package ru.galralix.medonline.activity.CallingDoctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galralix.medonline.R;

import ru.galralix.medonline.activity.BaseDrawerActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.AQuery;

import app.insurance.adapter.RecordListAdapter;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.insurance.listeners.IdSelectionListener;
import app.model.CallDoctorRecord;

import util.ResourceUtils;
import util.ActivityGuard;
import util.Dialogs;
import util.CacheHelper;

/**
 * Вызов врача на дом
 */
public class CallingDoctorActivity extends BaseDrawerActivity  implements View.OnClickListener {

    private RecyclerView recyclerView;
    private RecordListAdapter adapter;
    /**
     * Replaced by a new list on every load and only shrunk in place after a successful cancel; the
     * adapter and the cancel listeners index into it by row position.
     */
    private ArrayList <CallDoctorRecord> items = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.bAdd) {
            //открытие формы добавления вызова
            Intent intent = new Intent(activity, CallingDoctorFormActivity.class);
            // onResume does not reload the list. After a successful submit the form restarts this
            // screen with CLEAR_TOP, which re-creates it and so reloads the list.
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensureLoggedIn();
        setContentView(R.layout.activity_calling_doctor);

        //привязка к клику на кнопку
        FloatingActionButton bAdd = (FloatingActionButton) findViewById(R.id.bAdd);
        bAdd.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recylcer);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(true);

        //обновление списка
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // A swipe runs the same load as on create, and the swipe indicator is turned off again in
        // stopLoading when the reply arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDoctorCalls();
            }
        });
        // Set toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        errorText = (TextView) findViewById(R.id.tvEmpty);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Only the first load shows this bar; later swipe loads rely on the swipe indicator
        // instead, and stopLoading hides both.
        progressBar.setVisibility(View.VISIBLE);

        loadDoctorCalls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Выбор записи в списке: запрос подтверждения отмены вызова врача на дом
     */
    private class CancelCallListener implements IdSelectionListener {
        @Override
        public void onItemClick(int position) {
        }

        /**
         * A long press locks the activity through ActivityGuard and asks for confirmation. The
         * "Нет" button has no listener, so declining only closes the dialog.
         */
        @Override
        public void onItemLongClick(int position) {
            ActivityGuard.lock(activity);

            Dialogs.createDialog(activity, "Отмена вызова врача", "Вы действительно хотите отменить вызов врача на дом?", "Да, хочу", new ConfirmCancelListener(position), "Нет", null, R.style.AlertDialogTheme, true).show();
        }
    }

    /**
     * Подтверждение отмены вызова врач
     */
    class ConfirmCancelListener implements DialogInterface.OnClickListener {

        private Long requestId;

        /**
         * The id is read here, when the dialog is built, so the chosen call stays fixed even if
         * items is later replaced by a reload.
         */
        public ConfirmCancelListener(int position) {
            this.requestId = items.get(position).getId();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The call is the one whose row was chosen when the dialog opened. Its row is found
            // again by id, since a reply may have changed the list while the dialog was open.
            for (int position = 0; position < items.size(); position++) {
                if (items.get(position).getId().equals(requestId)) {
                    cancelCall(requestId, position);
                }
            }
        }
    }

    /**
     * Отмена вызова врача на дом
     * @param requestId - id-заявки
     * @param position - позиция в списке
     */
    private void cancelCall(Long requestId, final int position) {

        // The position passed in is the row index found at confirm time and is used to drop that
        // row once the server accepts the cancel.
        final AjaxCallback <JSONObject> cb = new AjaxCallback <JSONObject>() {

            @Override
            public void callback(String url, JSONObject data, AjaxStatus response) {

                stopLoading();

                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // A success reply may come without an "error" key, so it is read
                        // optionally.
                        String error = data.optString("error");
                        // A result of 0 means the server refused, and its error text is shown as
                        // is; optString gives an empty string when the key is absent. Any other
                        // result counts as success.
                        if (data.getInt("result") == 0) {
                            Dialogs.createDialog(activity, ResourceUtils.getString(R.string.error), error,
                                    null, null, R.style.AlertDialogTheme, true).show();
                        } else {
                            // Example: with three calls, cancelling position 1 removes that row
                            // and leaves two. Cancelling the last remaining call leaves zero, so
                            // the empty message appears.
                            items.remove(position);
                            adapter.notifyItemRemoved(position);
                            if (items.size() == 0) {
                                errorText.setText(getResources().getString(R.string.neWizovy2));
                                errorText.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();  //ошибка при парсинге ответа сервера
                        errorText.setText(getResources().getString(R.string.neWizovy2));
                        errorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    ApiClientHelper.showError(activity, response);
                }
            }
        };

        // The empty message is hidden before the request; the reply shows it again if the list
        // ends up empty.
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ApiClientHelper.setupHttpClient(cb);
        cb.cookie("PHPSESSID", sessionId);
        Map<String, String> params = new HashMap<>();
        params.put("requestId", String.valueOf(requestId));

        // A new AQuery is made for each request and kept in the inherited api field.
        api = new AQuery(this);
        api.ajax(ApiUrls.delDoctorRequestUrl(), params, JSONObject.class, cb);
    }

    private void loadDoctorCalls() {
        final AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject data, AjaxStatus response) {

                stopLoading();

                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // On a result of 304 only CacheHelper.clear runs; items and the shown list
                        // stay as they were.
                        if (data.has("result") && data.getInt("result") == 304) {
                            CacheHelper.clear(activity);
                        } else {
                            // A missing "total" throws JSONException and ends in the empty message
                            // below, as do missing "items" or "item" objects.
                            int total = data.getInt("total");

                            // A zero or negative total empties the list and shows the empty
                            // message; "items" is not read.
                            if (total > 0) {
                                JSONObject itemJson = data.getJSONObject("items");
                                // The records sit two levels down, under "items" and then "item",
                                // and are parsed by CallDoctorRecord.parseCallDoctors.
                                itemJson = itemJson.getJSONObject("item");
                                items = CallDoctorRecord.parseCallDoctors(itemJson);
                                refreshList();
                            } else {
                                items = new ArrayList<>();
                                refreshList();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorText.setText(getResources().getString(R.string.neWizovy2));
                        errorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    ApiClientHelper.showError(activity, response);
                }
            }
        };

        // Unlike cancelCall, this does not show the progress bar; onCreate shows it for the first
        // load and a swipe has its own indicator.
        errorText.setVisibility(View.GONE);

        ApiClientHelper.setupHttpClient(cb);
        cb.cookie("PHPSESSID", sessionId);

        api = new AQuery(this);
        api.ajax(ApiUrls.userDoctorRequestsUrl(), JSONObject.class, cb);
    }

    private void stopLoading() {
        // Called at the start of every reply, success or not, so neither indicator stays on after
        // a failed request.
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
    }

    private void refreshList() {
        // The empty message is only shown here, never hidden; each request hides it before it is
        // sent.
        if (items.size() == 0) {
            errorText.setText(getResources().getString(R.string.neWizovy2));
            errorText.setVisibility(View.VISIBLE);
        }
        if (adapter == null) {
            // The adapter is created once, with a long-press listener that opens the cancel
            // dialog.
            adapter = new RecordListAdapter(activity, items, new CancelCallListener());
        } else {
            // Each load assigns a new list object to items, so the adapter must be given it again
            // before notifyDataSetChanged.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        // Setting the adapter on every refresh also attaches it on the first load, when it has
        // just been created.
        recyclerView.setAdapter(adapter);
    }

}
