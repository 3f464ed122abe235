package ru.galralix.medonline.activity.Record;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import ru.galralix.medonline.activity.BaseDrawerActivity;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.model.BaseEntity;
import app.model.Branch;
import app.model.Doctor;
import com.androidquery.AQuery;
import util.Dialogs;

/**
 * Screen for choosing a medical organisation in one city, either by specialty or by a doctor's
 * name, both taken from the launching intent. It also listens to the toolbar search box to filter
 * the shown list.
 */
public class MoDoctorFinderActivity
    extends BaseDrawerActivity
    implements SearchView.OnQueryTextListener
{

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView messageView;
    private ArrayList doctorList;
    private ArrayList clinicList;
    private long cityId;
    private long specialtyId;
    private NameFilterAdapter adapter;
    private String doctorFio;
    private String specCode;

    public MoDoctorFinderActivity()
    {
    }

    /**
     * These static helpers let the anonymous callbacks and ItemSelectListener read and write this
     * activity's private state.
     */
    static void setDoctorList(MoDoctorFinderActivity moDoctorFinderActivity, ArrayList arraylist)
    {
        moDoctorFinderActivity.doctorList = arraylist;
    }

    static void setClinicList(MoDoctorFinderActivity moDoctorFinderActivity, ArrayList arraylist)
    {
        moDoctorFinderActivity.clinicList = arraylist;
    }

    static void refreshClinics(MoDoctorFinderActivity moDoctorFinderActivity)
    {
        moDoctorFinderActivity.showClinics();
    }

    static void onClinicSelected(MoDoctorFinderActivity moDoctorFinderActivity, Branch branch)
    {
        moDoctorFinderActivity.selectClinic(branch);
    }

    /**
     * Creates the adapter on the first call; later calls swap its items and notify it. It is
     * reattached either way. Choosing an entry leads to selectClinic.
     */
    private void showClinics()
    {
        if (adapter == null)
        {
            adapter = new NameFilterAdapter(activity, clinicList, new MoDoctorFinderActivity.ItemSelectListener());
        } else
        {
            adapter.setItems(clinicList);
            adapter.notifyDataSetChanged();
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * On a 200 reply, a missing "total", a total of 0 or an empty parsed list all show the same
     * message and close the screen. Any exception while parsing shows the format message and
     * closes. Other codes go to ApiClientHelper.showError, and finish is not called here.
     */
    private void loadDoctors()
    {
        setTitle("Выбор МО");
        AjaxCallback jsoncallback = new AjaxCallback()
        {

            @Override
            public void callback(String s, Object obj, AjaxStatus httpresponse)
            {
                handleResponse(s, (JSONObject)obj, httpresponse);
            }

            public void handleResponse(String s, JSONObject jsonobject, AjaxStatus httpresponse)
            {
                // The progress bar is hidden first (8 is View.GONE), so it never stays visible on
                // any branch.
                MoDoctorFinderActivity.getProgressBar(MoDoctorFinderActivity.this).setVisibility(8);
                if (httpresponse.getCode() == 200)
                {
                    try
                    {
                        // Checking has("total") first sends a missing key to the not-found branch
                        // instead of the catch.
                        if (jsonobject.has("total") && jsonobject.getInt("total") > 0)
                        {
                            MoDoctorFinderActivity.setDoctorList(MoDoctorFinderActivity.this, Doctor.parseDoctors(jsonobject));
                            if (MoDoctorFinderActivity.getDoctorList(MoDoctorFinderActivity.this).size() == 0)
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
                    ApiClientHelper.showError(activity, httpresponse);
                }
            }
        };
        // 0 is View.VISIBLE. Each callback in this class hides the bar again.
        progressBar.setVisibility(0);
        ApiClientHelper.setupHttpClient(jsoncallback);
        // Every request here carries the session id as the PHPSESSID cookie.
        jsoncallback.cookie("PHPSESSID", sessionId);
        api.ajax(ApiUrls.searchDoctorsByNameUrl(cityId, doctorFio), org.json.JSONObject.class, jsoncallback);
    }

    /**
     * Only JSONException is caught here, unlike loadDoctors.
     */
    private void loadClinics()
    {
        setTitle("Выбор МО");
        AjaxCallback jsoncallback = new AjaxCallback()
        {

            @Override
            public void callback(String s, Object obj, AjaxStatus httpresponse)
            {
                handleResponse(s, (JSONObject)obj, httpresponse);
            }

            public void handleResponse(String s, JSONObject jsonobject, AjaxStatus httpresponse)
            {
                MoDoctorFinderActivity.getProgressBar(MoDoctorFinderActivity.this).setVisibility(8);
                if (httpresponse.getCode() == 200)
                {
                    try
                    {
                        // getInt throws when "total" is absent, so that case reaches the catch
                        // below, not the not-found message.
                        if (jsonobject.getInt("total") > 0)
                        {
                            MoDoctorFinderActivity.setClinicList(MoDoctorFinderActivity.this, Branch.parseBranches(jsonobject));
                            if (MoDoctorFinderActivity.getClinicList(MoDoctorFinderActivity.this).size() > 0)
                            {
                                MoDoctorFinderActivity.refreshClinics(MoDoctorFinderActivity.this);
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
                    catch (JSONException jsonexception)
                    {
                        MoDoctorFinderActivity.setClinicList(MoDoctorFinderActivity.this, new ArrayList());
                        Dialogs.showMessage("Не удалось загрузить список учреждений");
                        finish();
                        return;
                    }
                } else
                {
                    ApiClientHelper.showError(activity, httpresponse);
                }
            }
        };
        progressBar.setVisibility(0);
        ApiClientHelper.setupHttpClient(jsoncallback);
        jsoncallback.cookie("PHPSESSID", sessionId);
        api.ajax(ApiUrls.searchMoBySpecialityUrl(cityId, specCode), org.json.JSONObject.class, jsoncallback);
    }

    /**
     * POSTs the clinic code and specCode with pay=true. DoctorsActivity opens only when "result"
     * equals 1, and this screen stays open beneath it.
     */
    private void selectClinic(final Branch clinic)
    {
        AjaxCallback jsoncallback = new AjaxCallback()
        {

            @Override
            public void callback(String s, Object obj, AjaxStatus httpresponse)
            {
                handleResponse(s, (JSONObject)obj, httpresponse);
            }

            public void handleResponse(String s, JSONObject jsonobject, AjaxStatus httpresponse)
            {
                MoDoctorFinderActivity.getProgressBar(MoDoctorFinderActivity.this).setVisibility(8);
                if (httpresponse.getCode() == 200)
                {
                    try
                    {
                        // A missing "result" counts as a refusal, not a parse error.
                        if (jsonobject.has("result") && jsonobject.getInt("result") == 1)
                        {
                            Intent intent = new Intent(activity, DoctorsActivity.class);
                            intent.putExtra("moName", clinic.getName());
                            intent.putExtra("moPhone", clinic.getRegion());
                            intent.putExtra("lpuCode", clinic.getCode());
                            intent.putExtra("specCode", MoDoctorFinderActivity.getSpecCode(MoDoctorFinderActivity.this));
                            activity.startActivity(intent);
                        } else
                        {
                            Dialogs.showMessage("Не удалось выбрать МО на сервере");
                            finish();
                        }
                    }
                    catch (JSONException jsonexception)
                    {
                        // Unlike the other failure paths in this class, a parse error here keeps
                        // the screen open and shows the text in messageView.
                        MoDoctorFinderActivity.getMessageView(MoDoctorFinderActivity.this).setText(0x7f100056);
                        MoDoctorFinderActivity.getMessageView(MoDoctorFinderActivity.this).setVisibility(0);
                        jsonexception.printStackTrace();
                    }
                } else
                {
                    ApiClientHelper.showError(activity, httpresponse);
                }
            }
        };
        progressBar.setVisibility(0);
        ApiClientHelper.setupHttpClient(jsoncallback);
        jsoncallback.cookie("PHPSESSID", sessionId);
        HashMap hashmap = new HashMap();
        hashmap.put("pay", "true");
        api.ajax(ApiUrls.selectMoUrl(clinic.getCode(), specCode, 0, 0L), hashmap, org.json.JSONObject.class, jsoncallback);
    }

    static ArrayList getDoctorList(MoDoctorFinderActivity moDoctorFinderActivity)
    {
        return moDoctorFinderActivity.doctorList;
    }

    static ArrayList getClinicList(MoDoctorFinderActivity moDoctorFinderActivity)
    {
        return moDoctorFinderActivity.clinicList;
    }

    static ProgressBar getProgressBar(MoDoctorFinderActivity moDoctorFinderActivity)
    {
        return moDoctorFinderActivity.progressBar;
    }

    static String getSpecCode(MoDoctorFinderActivity moDoctorFinderActivity)
    {
        return moDoctorFinderActivity.specCode;
    }

    static TextView getMessageView(MoDoctorFinderActivity moDoctorFinderActivity)
    {
        return moDoctorFinderActivity.messageView;
    }

    /**
     * Filtering runs only on submit; typed changes are ignored. Returning false leaves SearchView
     * to do its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String s)
    {
        // The adapter is null until the first clinic list is shown, so an earlier submit does
        // nothing.
        if (adapter != null)
        {
            adapter.getFilter().filter(s);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s)
    {
        return false;
    }

    /**
     * Views and request must exist before any load, because the callbacks use progressBar and the
     * loads call request.reset().
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        ensureLoggedIn();
        setContentView(0x7f0b0034);
        // Starts empty, so getClinicList is not null before the first reply.
        clinicList = new ArrayList();
        progressBar = (ProgressBar)findViewById(0x7f0801ca);
        messageView = (TextView)findViewById(0x7f080282);
        recyclerView = (RecyclerView)findViewById(0x7f080147);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        api = new AQuery(this);
        Intent intent = getIntent();
        cityId = intent.getLongExtra("cityId", 0L);
        // A nonzero "cpecId" extra takes priority over the doctor name.
        specialtyId = intent.getLongExtra("cpecId", 0L);
        specCode = intent.getStringExtra("specCode");
        doctorFio = intent.getStringExtra("doctorFio");
        // A missing "cityId" extra reads as 0, so nothing is loaded.
        if (cityId == 0L)
        {
            messageView.setText("Не передан идентификатор города");
            messageView.setVisibility(0);
            return;
        }
        if (specialtyId != 0L)
        {
            loadClinics();
            return;
        }
        // A name is used only when it is longer than 2 characters: a 2-letter name loads nothing,
        // while a 3-letter one does. With neither a specialty nor a name, the list stays empty.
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
        getMenuInflater().inflate(0x7f0d0001, menu);
        ((SearchView)menu.findItem(0x7f080048).getActionView()).setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // The search item is reported as handled so the base class does not act on it. Its action
        // view takes the input.
        if (menuitem.getItemId() == 0x7f080048)
        {
            return true;
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    /**
     * Casts every chosen entry to Branch, so the adapter must hold only Branch items. Otherwise a
     * ClassCastException is thrown.
     */
    class ItemSelectListener
        implements app.insurance.listeners.ItemSelectListener
    {

        @Override
        public void onItemChosen(BaseEntity baseentity)
        {
            MoDoctorFinderActivity.onClinicSelected(MoDoctorFinderActivity.this, (Branch)baseentity);
        }
    }
}
