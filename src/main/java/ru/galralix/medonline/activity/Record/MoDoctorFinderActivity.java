/*
 * Runs one of two server searches chosen from the launching intent: medical organisations by city
 * and specialty code when a specialty id is passed, or doctors by name when the name is longer
 * than two characters. Every request goes through the AQuery instance with the session cookie, and
 * its callback either stores parsed results or shows a message and closes the activity. Clinic
 * results fill a filterable name list. Tapping a clinic posts a selection request and, when the
 * server answers result 1, opens DoctorsActivity with that clinic's data and the specialty code.
 */
package ru.galralix.medonline.activity.Record;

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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.adapter.NameFilterAdapter;
import app.insurance.listeners.ItemSelectListener;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.BaseDrawerActivity;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.model.BaseEntity;
import app.model.Branch;
import app.model.Doctor;
import com.androidquery.AQuery;
import util.Dialogs;

public class MoDoctorFinderActivity
    extends BaseDrawerActivity
    implements SearchView.OnQueryTextListener
{

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Filled only by loadDoctors from Doctor.parseDoctors.
     */
    private ArrayList doctorList;
    /**
     * Replaced by each clinic reply; showClinics reads it into the adapter.
     */
    private ArrayList clinicList;
    /**
     * Zero means the intent carried no city, and onCreate then stops before any request.
     */
    private long cityId;
    private long specialtyId;
    private NameFilterAdapter adapter;
    private String doctorFio;
    private String specCode;

    /**
     * The adapter is built once with a ClinicSelectListener. Later calls reuse it, swapping the
     * items and notifying it so the list redraws.
     */
    private void showClinics()
    {
        if (adapter == null)
        {
            adapter = new NameFilterAdapter(activity, clinicList, new ClinicSelectListener());
        } else
        {
            adapter.setItems(clinicList);
            adapter.notifyDataSetChanged();
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Queries doctors by cityId and doctorFio and stores the parsed result in doctorList. Any
     * empty or unusable reply ends the activity after a message.
     */
    private void loadDoctors()
    {
        setTitle("Выбор МО");
        AjaxCallback callback = new AjaxCallback()
        {

            @Override
            public void callback(String url, Object object, AjaxStatus status)
            {
                handleResponse(url, (JSONObject)object, status);
            }

            public void handleResponse(String url, JSONObject response, AjaxStatus status)
            {
                // The progress bar is hidden first, so it never stays visible on any branch.
                progressBar.setVisibility(View.GONE);
                // Only HTTP 200 counts as success. Other codes go to ApiClientHelper.showError,
                // and the activity stays open.
                if (status.getCode() == 200)
                {
                    try
                    {
                        if (response.has("total") && response.getInt("total") > 0)
                        {
                            doctorList = Doctor.parseDoctors(response);
                            // A positive total can still parse to an empty list, so this gives the
                            // same message and exit as a zero total.
                            if (doctorList.size() == 0)
                            {
                                Dialogs.showMessage("Не найдено ни одного подходящего врача с актуальным расписанием. Данный вопрос находится в компетенции регистратуры учреждения.");
                                finish();
                            }
                        } else
                        {
                            Dialogs.showMessage("Не найдено ни одного подходящего врача с актуальным расписанием. Данный вопрос находится в компетенции регистратуры учреждения.");
                            finish();
                        }
                    }
                    catch (Exception e)
                    {
                        Dialogs.showMessage("Ошибка формата в ответе сервера. Обратитесь в техническую поддержку.");
                        finish();
                    }
                } else
                {
                    ApiClientHelper.showError(activity, status);
                }
            }
        };
        // Each callback in this class hides the bar again.
        progressBar.setVisibility(View.VISIBLE);
        ApiClientHelper.setupHttpClient(callback);
        // Each request carries the inherited sessionId as a PHPSESSID cookie, set after
        // setupHttpClient and before the call is sent.
        callback.cookie("PHPSESSID", sessionId);
        api.ajax(ApiUrls.searchDoctorsByNameUrl(cityId, doctorFio), JSONObject.class, callback);
    }

    /**
     * Queries medical organisations by cityId and specCode and shows them through showClinics. An
     * empty result closes the activity.
     */
    private void loadClinics()
    {
        setTitle("Выбор МО");
        AjaxCallback callback = new AjaxCallback()
        {

            @Override
            public void callback(String url, Object object, AjaxStatus status)
            {
                handleResponse(url, (JSONObject)object, status);
            }

            public void handleResponse(String url, JSONObject response, AjaxStatus status)
            {
                progressBar.setVisibility(View.GONE);
                if (status.getCode() == 200)
                {
                    try
                    {
                        // No has() check here, so a reply without "total" throws JSONException and
                        // reaches the catch below.
                        if (response.getInt("total") > 0)
                        {
                            clinicList = Branch.parseBranches(response);
                            if (clinicList.size() > 0)
                            {
                                showClinics();
                            } else
                            {
                                Dialogs.showMessage("Для выбранной карты и специальности не найдено ни одного учреждения с актуальным расписанием. Напоминаем, что расписания формируют и загружают непосредственно лечебные учреждения.");
                                finish();
                            }
                        } else
                        {
                            Dialogs.showMessage("Для выбранной карты и специальности не найдено ни одного учреждения с актуальным расписанием. Напоминаем, что расписания формируют и загружают непосредственно лечебные учреждения.");
                            finish();
                        }
                    }
                    catch (JSONException e)
                    {
                        // Resets the list to empty before closing, so clinicList is never left
                        // null.
                        clinicList = new ArrayList();
                        Dialogs.showMessage("Не удалось загрузить список учреждений");
                        finish();
                        return;
                    }
                } else
                {
                    ApiClientHelper.showError(activity, status);
                }
            }
        };
        progressBar.setVisibility(View.VISIBLE);
        ApiClientHelper.setupHttpClient(callback);
        callback.cookie("PHPSESSID", sessionId);
        api.ajax(ApiUrls.searchMoBySpecialityUrl(cityId, specCode), JSONObject.class, callback);
    }

    /**
     * Final so the anonymous callback can read the clinic when the reply arrives.
     */
    private void selectClinic(final Branch clinic)
    {
        AjaxCallback callback = new AjaxCallback()
        {

            @Override
            public void callback(String url, Object object, AjaxStatus status)
            {
                handleResponse(url, (JSONObject)object, status);
            }

            public void handleResponse(String url, JSONObject response, AjaxStatus status)
            {
                progressBar.setVisibility(View.GONE);
                if (status.getCode() == 200)
                {
                    try
                    {
                        // Selection succeeds only when "result" is present and equals 1. A missing
                        // key or any other value shows a message and finishes.
                        if (response.has("result") && response.getInt("result") == 1)
                        {
                            Intent intent = new Intent(activity, DoctorsActivity.class);
                            intent.putExtra("moName", clinic.getName());
                            // The clinic's region value is what is sent under the "moPhone" key.
                            intent.putExtra("moPhone", clinic.getRegion());
                            intent.putExtra("lpuCode", clinic.getCode());
                            intent.putExtra("specCode", specCode);
                            activity.startActivity(intent);
                        } else
                        {
                            Dialogs.showMessage("Не удалось выбрать МО на сервере");
                            finish();
                        }
                    }
                    catch (JSONException e)
                    {
                        // Unlike the load callbacks, a malformed reply here keeps the activity
                        // open and shows the error text in messageView.
                        messageView.setText(R.string.error_response);
                        messageView.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                } else
                {
                    ApiClientHelper.showError(activity, status);
                }
            }
        };
        progressBar.setVisibility(View.VISIBLE);
        ApiClientHelper.setupHttpClient(callback);
        callback.cookie("PHPSESSID", sessionId);
        // A raw map whose only entry is pay=true, sent together with the selection URL.
        HashMap params = new HashMap();
        params.put("pay", "true");
        api.ajax(ApiUrls.selectMoUrl(clinic.getCode(), specCode, 0, 0L), params, JSONObject.class, callback);
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // The adapter exists only after the first clinic list is shown, so a submit before that
        // filters nothing.
        if (adapter != null)
        {
            adapter.getFilter().filter(query);
        }
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Typing alone never filters. The list changes only on submit.
        return false;
    }

    /**
     * Views and api must exist before any load, because the callbacks use progressBar and the
     * loads call api.ajax().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before the layout is set, ahead of any view lookup or request.
        ensureLoggedIn();
        setContentView(R.layout.activity_mo_finder);
        // Starts empty, so clinicList is not null before the first reply.
        clinicList = new ArrayList();
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        messageView = (TextView)findViewById(R.id.errorText);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        api = new AQuery(this);
        Intent intent = getIntent();
        // Missing extras read as 0 for the ids and null for the strings.
        cityId = intent.getLongExtra("cityId", 0L);
        specialtyId = intent.getLongExtra("cpecId", 0L);
        specCode = intent.getStringExtra("specCode");
        doctorFio = intent.getStringExtra("doctorFio");
        if (cityId == 0L)
        {
            messageView.setText("Не передан идентификатор города");
            messageView.setVisibility(View.VISIBLE);
            return;
        }
        // A non-zero specialty id wins over a doctor name, so both being present still loads
        // clinics.
        if (specialtyId != 0L)
        {
            loadClinics();
            return;
        }
        // A name of two characters or fewer, such as "Li", starts no request and leaves the screen
        // without list or message.
        if (doctorFio != null && doctorFio.length() > 2)
        {
            loadDoctors();
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        ((SearchView)menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_search)
        {
            // Returning true marks the search item as handled here instead of passing it to the
            // base class.
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inner, non-static class so it can call selectClinic. The cast assumes the adapter only holds
     * Branch items, which holds while it is only given clinicList.
     */
    class ClinicSelectListener
        implements ItemSelectListener
    {

        @Override
        public void onItemChosen(BaseEntity entity)
        {
            selectClinic((Branch)entity);
        }
    }
}
