/*
 * Drives a form for requesting a home doctor visit: it loads the user's patient cards and one
 * combined lookup of regions, cities and LPUs, lets the user pick each through list fragments,
 * then posts the request. Picks cascade: a region narrows the cities by region code, a city
 * narrows the LPUs by city id, and a new region or city blanks the levels below it. Both loads run
 * at once and share the pendingRequests counter, which decides when the progress bar hides and
 * when restoreSelection may apply the form saved in LocalStore. On submit the draft is saved first
 * and the request is sent second.
 */
package ru.galralix.medonline.activity.CallingDoctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import ru.galralix.medonline.activity.BaseDrawerActivity;
import app.insurance.smo.PrimitiveListFragment;
import app.insurance.smo.SearchListFragment;
import app.insurance.listeners.ItemSelectListener;
import app.model.BaseEntity;
import app.model.Branch;
import app.model.CityItem;
import app.model.LookupData;
import app.model.PatientInfo;
import app.model.Specialty;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.AQuery;
import app.db.LocalStore;
import util.CacheHelper;
import util.Dialogs;
import util.ResourceUtils;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Cards.CardEditActivity;

/**
 * Serves as the click listener for its buttons and picker fields, and as the ItemSelectListener
 * whose onItemChosen handles a pick from any of the four pickers.
 */
public class CallingDoctorFormActivity
        extends BaseDrawerActivity
        implements View.OnClickListener, ItemSelectListener {



    private Button btnBack;
    private Button btnSubmit;
    private ScrollView resultScroll;
    private ScrollView formScroll;

    private EditText regionEdit;
    private EditText cityEdit;
    private EditText cardEdit;
    private EditText lpuEdit;

    private EditText streetEdit;
    private EditText houseEdit;
    private EditText corpEdit;
    private EditText flatEdit;
    private EditText codeEdit;
    private EditText phoneEdit;

    private EditText reasonEdit;
    private EditText commentEdit;

    /**
     * Region, city and card pickers are SearchListFragment, while LPUs use PrimitiveListFragment.
     */
    private SearchListFragment regionSelector;
    private SearchListFragment citySelector;
    private SearchListFragment cardSelector;
    private PrimitiveListFragment lpuSelector;



    /**
     * Full lists from the server; cities and lpus are never shown whole but are copied, filtered,
     * into the pickers by filterCities and filterLpus.
     */
    private ArrayList regions;
    private ArrayList cities;
    private ArrayList cards;
    private ArrayList lpus;
    public String title;
    /**
     * Blank objects stand for "nothing chosen"; every check in this class treats only an id above
     * zero as a real pick.
     */
    private PatientInfo selectedCard = new PatientInfo();
    private Specialty selectedRegion = new Specialty();
    private CityItem selectedCity = new CityItem();
    private Branch selectedLpu = new Branch();
    /**
     * Replaced by loadDraft in onCreate and written back by saveDraft before each submit.
     */
    private LookupData draft;

    // Number of list requests still running; the saved form is restored once all have finished.
    private int pendingRequests;


    /**
     * Routes clicks by view id; each picker field opens its list fragment and sets a matching
     * title, which onItemChosen leaves behind when it pops the fragment.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit: {
                // Saving comes first, so the entered address survives even if the request then
                // fails.
                saveDraft();
                submitRequest();
                break;
            }
            case R.id.back: {
                // Back hides the result pane and shows the form again.
                resultScroll.setVisibility(View.GONE);
                formScroll.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.cardEdit: {
                // The card list is pushed on every click because loadCards replaces the cards
                // field with a new list object, so a list set earlier could be stale.
                cardSelector.setItems(cards);
                showFragment(cardSelector, "cardSelector", true);
                setTitle(getResources().getString(R.string.searchCard));
                break;
            }
            case R.id.regionEdit: {
                showFragment(regionSelector, "regionSelector", true);
                setTitle(getResources().getString(R.string.searchRegion));
                break;
            }
            case R.id.cityEdit: {
                showFragment(citySelector, "citySelector", true);
                setTitle(getResources().getString(R.string.searchCity));
                break;
            }
            case R.id.lpuEdit: {
                showFragment(lpuSelector, "lpuSelector", true);
                setTitle(getResources().getString(R.string.searchLpu));
                break;
            }
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_form);
        title = ResourceUtils.getString(R.string.calldoctortohome);
        setTitle(title);
        btnBack = (Button) findViewById(R.id.back);
        btnBack.setOnClickListener(this);
        btnSubmit = (Button)findViewById(R.id.submit);
        btnSubmit.setOnClickListener(this);
        resultScroll = (ScrollView)findViewById(R.id.resultScroll);
        formScroll = (ScrollView)findViewById(R.id.formScroll);
        errorText = (TextView)findViewById(R.id.errorText);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        regionEdit = (EditText)findViewById(R.id.regionEdit);
        regionEdit.setOnClickListener(this);
        cityEdit = (EditText)findViewById(R.id.cityEdit);
        cityEdit.setOnClickListener(this);
        cardEdit = (EditText)findViewById(R.id.cardEdit);
        cardEdit.setOnClickListener(this);
        lpuEdit = (EditText)findViewById(R.id.lpuEdit);
        lpuEdit.setOnClickListener(this);

        streetEdit = (EditText)findViewById(R.id.streetEdit);
        houseEdit = (EditText)findViewById(R.id.houseEdit);
        corpEdit = (EditText)findViewById(R.id.corpEdit);
        flatEdit = (EditText)findViewById(R.id.flatEdit);
        codeEdit = (EditText)findViewById(R.id.codeEdit);
        phoneEdit = (EditText)findViewById(R.id.phoneEdit);

        reasonEdit = (EditText)findViewById(R.id.reasonEdit);
        commentEdit = (EditText)findViewById(R.id.commentEdit);



        // Lists and picks are reset before the loads start, so the callbacks, the filters and
        // restoreSelection work on empty lists until data arrives.
        regionSelector = new SearchListFragment();
        citySelector = new SearchListFragment();
        cardSelector = new SearchListFragment();
        lpuSelector = new PrimitiveListFragment();
        regions = new ArrayList();
        cities = new ArrayList();
        cards = new ArrayList();
        lpus = new ArrayList();
        selectedCard = new PatientInfo();
        selectedRegion = new Specialty();
        selectedCity = new CityItem();
        selectedLpu = new Branch();
        draft = new LookupData();

        // The bar stays visible until hideProgress sees pendingRequests back at zero.
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        ensureLoggedIn();
        // Both requests go out before loadDraft, but their replies are handled later through
        // callbacks, so draft already holds the stored form when restoreSelection runs.
        loadCards();
        loadRegions();
        loadDraft();
    }

    /**
     * Replaces the blank LookupData made in onCreate with the stored form.
     */
    protected void loadDraft() {
        draft = LocalStore.loadCallDoctorForm();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // When the codes match, both lists are fetched again, so a card just created in
        // CardEditActivity, which openCardEdit starts with request code 1, can appear; each reload
        // counts itself in pendingRequests again.
        if (requestCode == resultCode) {
            ensureLoggedIn();
            loadCards();
            loadRegions();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        menu.findItem(R.id.action_help).setVisible(false);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onItemChosen(BaseEntity item) {
        // The picker fragment is popped first, then the field for the picked type is updated.
        getSupportFragmentManager().popBackStack();
        if (item instanceof PatientInfo) {
            selectedCard = (PatientInfo)item;
            cardEdit.setText(selectedCard.getName());
            regionEdit.setEnabled(true);
        }
        // A new region refilters the cities and blanks city and LPU; the LPU field stays disabled
        // until a city is picked.
        if (item instanceof Specialty) {
            selectedRegion = (Specialty)item;
            regionEdit.setText(selectedRegion.getName());
            filterCities();
            selectedCity = new CityItem();
            cityEdit.setText("");
            selectedLpu = new Branch();
            lpuEdit.setText("");
            lpuEdit.setEnabled(false);
        }
        // A new city refilters the LPUs, which also enables or disables the LPU field, and blanks
        // the previous LPU.
        if (item instanceof CityItem) {
            selectedCity = (CityItem)item;
            cityEdit.setText(selectedCity.getName());
            filterLpus();
            selectedLpu = new Branch();
            lpuEdit.setText("");
        }
        if (item instanceof Branch) {
            Branch branch = (Branch)item;
            // An inactive branch is not taken: the previous LPU stays and the message shows the
            // branch's registry and phone instead.
            if (branch.getActive() == true) {
                selectedLpu = branch;
                lpuEdit.setText(formatLpuAddress());
            } else {
                Dialogs.showMessage("В выбранном учреждении: " + ResourceUtils.getString(R.string.formatlpuregcontacts, branch.getRegistry(), branch.getPhone()));
            }
        }
        // Checked after every pick of any type, so choosing a new region, which blanks city and
        // LPU, turns submit off again unless those blanks carry positive ids.
        if (selectedCard.getId() > 0L && selectedRegion.getId() > 0L && selectedCity.getId() > 0L && selectedLpu.getId() > 0L) {
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setEnabled(false);
        }
    }




    /**
     * This does nothing until both the card and lookup requests have finished, because it needs
     * all four lists at once.
     */
    private void restoreSelection() {
        if (pendingRequests != 0) return;
        // Each level is matched by id in its full list; a saved id absent from the fresh list is
        // skipped, and that level keeps its current pick.
        long cardId = draft.getCardId();
        if (cardId > 0L) {
            for (int i = 0; i < cards.size(); i++) {
                if (((PatientInfo)cards.get(i)).getId() == cardId) {
                    selectedCard = (PatientInfo)cards.get(i);
                    cardEdit.setText(((PatientInfo)cards.get(i)).getName());
                    regionEdit.setEnabled(true);
                    break;
                }
            }
        }
        long regionId = draft.getRegionId();
        if (regionId > 0L) {
            for (int i = 0; i < regions.size(); i++) {
                if (((Specialty)regions.get(i)).getId() == regionId) {
                    selectedRegion = (Specialty)regions.get(i);
                    regionEdit.setText(((Specialty)regions.get(i)).getName());
                    cityEdit.setEnabled(true);
                    break;
                }
            }
        }
        long cityId = draft.getCityId();
        if (cityId > 0L) {
            for (int i = 0; i < cities.size(); i++) {
                if (((CityItem)cities.get(i)).getId() == cityId) {
                    selectedCity = (CityItem)cities.get(i);
                    cityEdit.setText(((CityItem)cities.get(i)).getName());
                    lpuEdit.setEnabled(true);
                    break;
                }
            }
        }
        long lpuId = draft.getLpuId();
        if (lpuId > 0L) {
            for (int i = 0; i < lpus.size(); i++) {
                // A saved LPU is restored only if it is still active, the same rule onItemChosen
                // applies.
                if ((((Branch)lpus.get(i)).getId() == lpuId) && (((Branch)lpus.get(i)).getActive() == true)) {
                    selectedLpu = (Branch)lpus.get(i);
                    lpuEdit.setText(formatLpuAddress());
                    break;
                }
            }
        }
        // Filtering runs after all four ids are applied, so the pickers list entries for the
        // restored region and city; unlike onItemChosen it does not blank the restored city or
        // LPU, and it may disable a field enabled above if its filtered list is empty.
        filterCities();
        filterLpus();
        // Only enables the button; nothing here turns it off.
        if (selectedCard.getId() > 0L && selectedRegion.getId() > 0L && selectedCity.getId() > 0L && selectedLpu.getId() > 0L) {
            btnSubmit.setEnabled(true);
        }
        // Text fields are restored after the lists, from the same draft.
        streetEdit.setText(draft.getStreet());
        houseEdit.setText(draft.getHouse());
        corpEdit.setText(draft.getBuilding());
        flatEdit.setText(draft.getFlat());
        codeEdit.setText(draft.getIntercomCode());

    }

    /**
     * Fetches the user's patient cards with the session cookie; the reply may redirect to card
     * creation and then tries restoreSelection.
     */
    private void loadCards() {
        AjaxCallback jsonCallback = new AjaxCallback() {
            public void onPatientsLoaded(String url, JSONObject json, AjaxStatus response) {
                // The counter drops for every reply, errors included, and before hideProgress, so
                // the bar hides when this is the last reply.
                pendingRequests = pendingRequests - 1;
                hideProgress();
                if (response.getCode() != 200) {
                    ApiClientHelper.showError(activity, response);
                } else if (json != null) {
                    try {
                        // A result of 304 ends the session and skips restoreSelection. Non-200
                        // replies and bad JSON skip it too, so the saved form is not applied after
                        // those replies.
                        if ((json.has("result")) && (json.getInt("result") == 304)) {
                            CacheHelper.clear(activity);
                        } else {
                            if (json.has("patient")) {
                                cards = PatientInfo.parsePatients(json.getJSONObject("patient"));
                                // An empty or missing list sends the user to create a card;
                                // restoreSelection still runs afterwards with whatever cards there
                                // are.
                                if (cards.size() == 0) {
                                    openCardEdit();
                                }
                            } else {
                                openCardEdit();
                            }
                            restoreSelection();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Dialogs.showMessage("Ошибка ответа сервера");
                    }
                } else {
                    Dialogs.showMessage("Ошибка ответа сервера");
                }
            }

            @Override
            public void callback(String url, Object object, AjaxStatus response) {
                onPatientsLoaded(url, (JSONObject) object, response);
            }
        };

        // Incremented before ajax, so when the other load replies first the counter still counts
        // this request and restore waits.
        pendingRequests = pendingRequests + 1;
        ApiClientHelper.setupHttpClient(jsonCallback);
        jsonCallback.cookie("PHPSESSID", this.sessionId);
        api = new AQuery(this);
        api.ajax(ApiUrls.userCardsUrl(), JSONObject.class, jsonCallback);

    }

    /**
     * One request returns regions, cities and LPUs together, and all three must be present and
     * parse before any list is replaced.
     */
    private void loadRegions() {
        AjaxCallback jsonCallback =
                new AjaxCallback() {
                    public void onLookupsLoaded(String url, JSONObject json, AjaxStatus response) {
                        pendingRequests = (pendingRequests - 1);
                        hideProgress();
                        JSONObject regionObj = null;
                        JSONObject lpuObj = null;
                        JSONObject cityObj = null;
                        if (response.getCode() != 200) {
                            ApiClientHelper.showError(activity, response);
                        } else if ((!json.has("items")) || (!(json.has("citys"))) || (!(json.has("regions")))) {
                            errorText.setText(getResources().getString(R.string.errlpuorregionlist));
                            errorText.setVisibility(View.VISIBLE);
                        } else {
                            try {
                                lpuObj = json.getJSONObject("items").getJSONObject("item");
                                regionObj = json.getJSONObject("regions").getJSONObject("region");
                                cityObj = json.getJSONObject("citys").getJSONObject("city");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errorText.setText(getResources().getString(R.string.errlpuorregionlist));
                                errorText.setVisibility(View.VISIBLE);
                            }

                            // If any object failed to parse, all three lists keep their previous
                            // contents.
                            if ((lpuObj != null) && (regionObj != null) && (cityObj != null)) {
                                // Regions come from the "regions" object, cities from "citys" and
                                // LPUs from "items".
                                regions = LookupData.parseRegions(regionObj);
                                cities = LookupData.parseCities(cityObj);
                                lpus = LookupData.parseLpus(lpuObj);
                                // Hands the regions to their picker and shows the result pane.
                                showResult();
                            } else {
                                errorText.setText(getResources().getString(R.string.errsuchlpuorregions));
                                errorText.setVisibility(View.VISIBLE);
                            }
                            // Restore runs even after a parse failure, so the saved card and text
                            // fields still apply against whatever lists are held.
                            restoreSelection();
                        }
                    }

                    @Override
                    public void callback(String url, Object object, AjaxStatus response) {
                        onLookupsLoaded(url, (JSONObject) object, response);
                    }
                };

        pendingRequests = (pendingRequests + 1);
        ApiClientHelper.setupHttpClient(jsonCallback);
        jsonCallback.cookie("PHPSESSID", sessionId);
        api = new AQuery(this);
        api.ajax(ApiUrls.doctorRequestsMoListUrl(), JSONObject.class, jsonCallback);
    }


    /**
     * Builds three lines from selectedLpu: name, address, then registry and phone filled into the
     * formatlpuregcontacts string; selectedLpu must be set before the call.
     */
    private String formatLpuAddress() {
        return new StringBuilder(selectedLpu.getName()).append("\n").
                append(selectedLpu.getAddress()).
                append("\n").
                append(ResourceUtils.getString(R.string.formatlpuregcontacts, selectedLpu.getRegistry(), selectedLpu.getPhone()))
                .toString();
    }

    private void hideProgress() {
        // With both loads running, the first reply leaves the counter at 1 and returns here; the
        // second brings it to 0 and hides the bar.
        if (pendingRequests > 0) return;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only regions go to a picker here, since cities and LPUs are filtered later.
     */
    private void showResult() {
        regionSelector.setItems(regions);
        resultScroll.setVisibility(View.VISIBLE);
    }


    /**
     * Shows a notice, then opens CardEditActivity with a blank PatientInfo under request code 1,
     * so onActivityResult can reload the lists.
     */
    private void openCardEdit() {
        Dialogs.showMessage("Для оформления вызова врача на дом необходимо иметь как минимум одну карту пациента");
        Intent intent = new Intent(this.activity, CardEditActivity.class);
        intent.putExtra("cardModel", new PatientInfo());
        activity.startActivityForResult(intent, 1);
    }


    /**
     * A city belongs to the chosen region when its getRegion matches the region's code, not its
     * id. The notice is shown only once a region is really chosen, so a call at restore stays
     * silent when no region was restored.
     */
    private void filterCities() {
        ArrayList filteredCities = new ArrayList();
        Iterator iterator = cities.iterator();
        while (iterator.hasNext()) {
            CityItem city = (CityItem)iterator.next();
            // For example, with a region whose code is 3, only cities whose getRegion returns 3
            // pass; the region's id plays no part here.
            if (city.getRegion() == selectedRegion.getCode()) {
                filteredCities.add(city);
            }
        }
        citySelector.setItems(filteredCities);
        if (filteredCities.size() == 0) {
            cityEdit.setEnabled(false);
            // The notice appears only for a real region, so a call at restore with no region stays
            // silent.
            if (selectedRegion.getId() > 0L) {
                Dialogs.showMessage("В выбраном регионе нет городов с учреждениями для вызова врача на дом");
            }
        } else {
            cityEdit.setEnabled(true);
        }
    }
    /**
     * An LPU belongs to the chosen city when its city id equals the city's id. The picker is
     * disabled when nothing matches.
     */
    private void filterLpus() {
        ArrayList filteredLpus = new ArrayList();
        Iterator iterator = lpus.iterator();
        while (iterator.hasNext()) {
            Branch lpu = (Branch)iterator.next();
            // For example, a city with id 7 keeps only LPUs whose getCityId returns 7.
            if (lpu.getCityId() == selectedCity.getId()) {
                filteredLpus.add(lpu);
            }
        }
        lpuSelector.setItems(filteredLpus);
        if (filteredLpus.size() == 0) {
            // As with cities, only a real city triggers the notice.
            if (selectedCity.getId() > 0L) {
                Dialogs.showMessage("В выбраном городе нет учреждений для вызова врача на дом");
            }
            lpuEdit.setEnabled(false);
        } else {
            lpuEdit.setEnabled(true);
        }
    }

    /**
     * Ids are stored as they are, so an unchosen level is saved as whatever id its blank object
     * holds.
     */
    private void saveDraft() {
        draft.setRegionId(selectedRegion.getId());
        draft.setCityId(selectedCity.getId());
        draft.setCardId(selectedCard.getId());
        draft.setLpuId(selectedLpu.getId());
        // Only the address fields are kept; the phone, reason and comment inputs are not stored
        // and come back empty.
        draft.setStreet(streetEdit.getText().toString());
        draft.setHouse(houseEdit.getText().toString());
        draft.setBuilding(corpEdit.getText().toString());
        draft.setFlat(flatEdit.getText().toString());
        draft.setIntercomCode(codeEdit.getText().toString());
        LocalStore.saveCallDoctorForm(draft);
    }

    /**
     * Posts the four picked ids plus address, phone, reason and comment as form parameters with
     * the session cookie.
     */
    private void submitRequest() {
        progressBar.setVisibility(View.VISIBLE);
        AjaxCallback jsonCallback = new AjaxCallback() {
            public void onRequestSent(String url, JSONObject json, AjaxStatus response) {
                // This request is not counted in pendingRequests, so the bar is hidden directly.
                progressBar.setVisibility(View.GONE);
                if (response.getCode() != 200) {
                    ApiClientHelper.showError(activity, response);
                } else if (json.has("result")) {
                    try {
                        // A result of 0 carries an error string from the server, shown in a dialog
                        // while the form stays open; any other result counts as sent.
                        if (json.getInt("result") == 0) {
                            Dialogs.createDialog(activity, ResourceUtils.getString(R.string.actionerror), json.getString("error"), null, null, R.style.AlertDialogTheme, true).show();
                        } else {
                            Dialogs.showMessage(getResources().getString(R.string.requestsend));
                            Intent intent = new Intent(activity, CallingDoctorActivity.class);
                            // CLEAR_TOP removes this form from the stack and re-creates the
                            // CallingDoctorActivity below it, which reloads its list.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorText.setText(getResources().getString(R.string.errsendrequest));
                        errorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    errorText.setText(getResources().getString(R.string.errsendrequest));
                    errorText.setVisibility(View.VISIBLE);
                }
            }


            @Override
            public void callback(String url, Object object, AjaxStatus response) {
                onRequestSent(url, (JSONObject) object, response);
            }
        };


        // Clears an error left from an earlier attempt before sending.
        errorText.setVisibility(View.GONE);
        ApiClientHelper.setupHttpClient(jsonCallback);
        jsonCallback.cookie("PHPSESSID", sessionId);
        // Keys are the server's form field names, so each must stay as it is; all ids are sent as
        // decimal strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("request-region", String.valueOf(selectedRegion.getId()));
        params.put("request-city", String.valueOf(selectedCity.getId()));
        params.put("request-lpu", String.valueOf(selectedLpu.getId()));
        params.put("patient", String.valueOf(selectedCard.getId()));
        params.put("street", streetEdit.getText().toString());
        params.put("home", houseEdit.getText().toString());
        params.put("corp", corpEdit.getText().toString());
        params.put("kv", flatEdit.getText().toString());
        params.put("code", codeEdit.getText().toString());
        params.put("t", phoneEdit.getText().toString());
        params.put("reason", reasonEdit.getText().toString());
        params.put("person-comment", commentEdit.getText().toString());
        api = new AQuery(this);
        api.ajax(ApiUrls.addDoctorRequestUrl(), params, JSONObject.class, jsonCallback);
    }
}
