/*
 * Runs the first step of booking a doctor's appointment for the patient card passed in the intent:
 * the user picks a region, then a city, then either a specialty or part of a doctor's surname.
 * onCreate checks the card id and, once ensureLoggedIn passes, calls checkSession; only a
 * successful session check starts the three parallel downloads for cities, regions and
 * specialties. Each download callback sets its own loaded flag and calls restoreSavedSelection,
 * which waits until the session flag and all three loaded flags are true, then shows the form and
 * restores the region and city stored in preferences. Picks made in the SearchListFragment pickers
 * come back through onItemChosen, which narrows the next list and finally starts either
 * DoctorsActivity or MoDoctorFinderActivity.
 */
package ru.galralix.medonline.activity.Record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galralix.medonline.R;

import app.insurance.listeners.ItemSelectListener;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.insurance.smo.SearchListFragment;
import app.model.BaseEntity;
import app.model.CityItem;
import app.model.PatientInfo;
import app.model.Specialty;
import app.model.SpecialtyLocation;

import ru.galralix.medonline.activity.BaseDrawerActivity;

import com.androidquery.AQuery;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;

import util.CacheHelper;
import util.Dialogs;
import util.ResourceUtils;

/**
 * Three pickers share one action-bar SearchView: onQueryTextChange sends each query to all of
 * them, and onItemChosen clears all three filters after a pick. searchMode selects the branch: 1
 * ends at a specialty picker and 2 ends at a surname search.
 */
@SuppressLint("ResourceAsColor")
public class MoFindUIActivity extends BaseDrawerActivity implements View.OnClickListener, ItemSelectListener, SearchView.OnQueryTextListener {
       /**
        * Patient card from the "cardModel" intent extra; its id is sent to the session check, and
        * an id of 0 stops all loading.
        */
       private PatientInfo cardModel;
       private RadioGroup modeGroup;
       private RadioButton regionModeRadio, surnameModeRadio;
       private TextInputLayout inputLayout;
       /**
        * Raw lists are stored untyped and cast to CityItem or SpecialtyLocation inside the filter
        * loops; each stays empty until its download succeeds.
        */
       private ArrayList regions;
       private ArrayList cities;
       private ArrayList specialities;
       /**
        * Lists rebuilt by filterCities and filterSpecialities from the current selection, used
        * both to fill the pickers and to decide whether a picker can be opened.
        */
       private ArrayList filteredCities;
       private ArrayList filteredSpecialities;
       private EditText regionInput;
       private EditText cityInput;
       private EditText specialityInput;
       private EditText surnameInput;
       /**
        * The region is held as a Specialty. A code of 0 or a city id of 0 means nothing has been
        * chosen yet.
        */
       private Specialty selectedRegion;
       private CityItem selectedCity;
       private SpecialtyLocation selectedSpeciality;
       private LinearLayout specialityLayout;
       private LinearLayout surnameLayout;
       private Button searchButton;
       private Button nextButton;
       private RelativeLayout contentLayout;
       /**
        * 1 for specialty mode and 2 for surname mode. RadioModeListener sets it and onItemChosen
        * and SearchEditorListener read it.
        */
       private int searchMode;
       private Menu optionsMenu;
       public MenuItem searchItem;
       private SearchView searchView;
       /**
        * Set only when the session check returns result 1. restoreSavedSelection requires this
        * flag and the three loaded flags to be true before it runs.
        */
       private Boolean authorized = false;
       private Boolean regionsLoaded = false;
       private Boolean citiesLoaded = false;
       private Boolean specialitiesLoaded = false;
       //Helper Classes
       private SearchListFragment regionSelector;
       /**
        * The pickers are created only when the card id is non-zero, so the filter calls in
        * onItemChosen and onQueryTextChange depend on that branch having run.
        */
       private SearchListFragment citySelector;
       private SearchListFragment specialitySelector;

       /**
        * Public copy of the screen title, set once in onCreate.
        */
       public String screenTitle;

       @Override
       protected void onCreate(Bundle savedInstanceState)
       {
              super.onCreate(savedInstanceState);
              // The layout must be set before any findViewById call below; errorText, progressBar
              // and api are inherited fields assigned here.
              setContentView(R.layout.f_find_doc);
              screenTitle = "Запись к врачу";
              setTitle("Запись к врачу");

              contentLayout = (RelativeLayout) findViewById(R.id.fd_content);
              errorText = (TextView) findViewById(R.id.speccount);

              //Speciality Layout
              specialityLayout = (LinearLayout) findViewById(R.id.speciality_layout);

              //Surname Layout
              surnameLayout = (LinearLayout) findViewById(R.id.surname_layout);
              progressBar = (ProgressBar) findViewById(R.id.fd_progressBar_sp);
              inputLayout = (TextInputLayout) findViewById(R.id.textInwrapCity);

              // The listener is attached before setChecked(true) so that checking the region
              // button fires it, which sets searchMode to 1 and slides the specialty layout in.
              modeGroup = (RadioGroup) findViewById(R.id.radio_grp_mode);
              modeGroup.setOnCheckedChangeListener(new RadioModeListener());
              regionModeRadio = (RadioButton) findViewById(R.id.mode_region_sp);
              regionModeRadio.setChecked(true);
              surnameModeRadio = (RadioButton) findViewById(R.id.mode_surname_sp);
              // Setup Input Helpers
              regionInput = (EditText) findViewById(R.id.fd_input_region);
              regionInput.setOnClickListener(this);
              cityInput = (EditText) findViewById(R.id.fd_input_city);
              cityInput.setOnClickListener(this);
              specialityInput = (EditText) findViewById(R.id.fd_input_spec);
              specialityInput.setOnClickListener(this);

              // Initialize Lists
              regions = new ArrayList();
              cities = new ArrayList();
              specialities = new ArrayList();
              filteredCities = new ArrayList();
              filteredSpecialities = new ArrayList();

              // Initialize Helpers
              selectedRegion = new Specialty();
              selectedCity = new CityItem();

              // Listen to EDIT event on the query
              surnameInput = (EditText) findViewById(R.id.fd_input_surname);
              surnameInput.setOnEditorActionListener(new SearchEditorListener());

              // Search Button
              searchButton = (Button) findViewById(R.id.btn_mo_doc_search);
              searchButton.setOnClickListener(this);

              // Next Button
              nextButton = (Button) findViewById(R.id.btn_mo_next);
              nextButton.setOnClickListener(this);

              // Reading the extras assumes the launching intent included a "cardModel" parcelable.
              cardModel = getIntent().getExtras().getParcelable("cardModel");

              /*Если ID карты = 0 - показываем ошибку и ничего не загружаем*/
              if (cardModel.getId() == 0) {
                     // Without a card id, no AQuery or pickers are created and the progress bar
                     // stays hidden, so the form never appears.
                     errorText.setText("Не передан идентификатор карты");
              } else {
                     //Инициализируем класс AQuery
                     api = new AQuery(activity);

                     //Инициализируем фрагменты для выбора
                     regionSelector = new SearchListFragment();
                     // One fragment instance per list, reused each time it is shown. Items are
                     // replaced through setItems before city and specialty pickers open.
                     citySelector = new SearchListFragment();
                     specialitySelector = new SearchListFragment();
                     // Data loading and the session check start only when ensureLoggedIn() returns
                     // true.
                     if (ensureLoggedIn()) {
                         /*Открываем прогресс бар*/
                            progressBar.setVisibility(View.VISIBLE);

                            // Check the User Session
                            checkSession();
                     }
              }
       }

       @Override
       public boolean onCreateOptionsMenu(Menu menu)
       {
              // The menu is kept because onItemChosen later finds the search item in it to
              // collapse the SearchView.
              this.optionsMenu = menu;
              super.onCreateOptionsMenu(menu);
              //inflate the menu
              MenuInflater inflater = getMenuInflater();
              inflater.inflate(R.menu.menu_mo_record, optionsMenu);

              // Initialize Search Menu Item
              searchItem = optionsMenu.findItem(R.id.action_search);
              // The search item starts hidden. resetSearchView can show it again, and onResume
              // hides it on every return to the screen.
              searchItem.setVisible(false);
              searchView = (SearchView) searchItem.getActionView();
              searchView.setOnQueryTextListener(this);
              return true;
       }

       @Override
       public boolean onOptionsItemSelected(MenuItem item)
       {
              int itemId = item.getItemId();
              // Returning true consumes the click so the superclass does not act on it; the
              // SearchView action view expands on its own.
              if (itemId == R.id.action_search) {
                     return true;
              }
              return super.onOptionsItemSelected(item);
       }

       @Override
       protected void onResume()
       {
              super.onResume();
              // searchItem is null until the options menu has been created, so the null check
              // guards the first resume.
              if (searchItem != null)
                     searchItem.setVisible(false);
       }

       @Override
       public void onItemChosen(BaseEntity entity)
       {
              // Close Fragment On Item Selection
              getSupportFragmentManager().popBackStack();
              // Close SearchBox
              SearchView searchViewAction = (SearchView) optionsMenu.findItem(R.id.action_search).getActionView();
              // Collapses the SearchView only if it is expanded. This and the filter resets below
              // leave the next picker with its full, unfiltered list.
              if (!searchViewAction.isIconified()) {
                     searchViewAction.setIconified(true);
              }
              // Reset Fragment filters
              regionSelector.filterItems(null);
              // Passing null clears each picker's filter. All three are reset because
              // onQueryTextChange filters all of them with the same query.
              citySelector.filterItems(null);
              specialitySelector.filterItems(null);

              // Hide Next Button
              nextButton.setVisibility(View.GONE);

              // The pick is handled by its runtime type: a Specialty is a region, a CityItem is a
              // city and a SpecialtyLocation is a specialty. Each branch clears the choices that
              // depend on it.
              if (entity instanceof Specialty) {
                     Log.d("MyApp", "Click on RegionModel");
                     selectedRegion = (Specialty) entity;
                     // Preference keys "d" and "e" hold the region code and name;
                     // restoreSavedSelection reads them back on the next full load.
                     SharedPreferences.Editor preferencesEditor = prefs.edit();
                     preferencesEditor.putInt("d", selectedRegion.getCode());
                     preferencesEditor.putString("e", selectedRegion.getName());
                     // Reset Preferences for Selected City
                     preferencesEditor.putLong("f", 0);
                     // Key "f" is set to 0 and "g" to null so that a city from the previous region
                     // is not restored. restoreSavedSelection skips a city when "f" is not above
                     // 0.
                     preferencesEditor.putString("g", null);
                     preferencesEditor.apply();
                     // Input fields reset and prompt for city
                     regionInput.setText(selectedRegion.getName());
                     cityInput.setText("");
                     specialityInput.setText("");
                     // Create new Model for holding values
                     selectedCity = new CityItem();
                     // A fresh CityItem means no city is chosen, so searchDoctors rejects a search
                     // until a city is picked in the new region.
                     selectedSpeciality = null;
                     // Filter cities by region and show items for city selection
                     filterCities();
                     // For example, a region with code 5 keeps only cities whose region equals 5.
                     // If none match, a message is shown and no picker opens.
                     if (filteredCities.size() > 0) {
                            citySelector.setItems(filteredCities);
                            setTitle("Выберите город");
                            showFragment(citySelector, "citySelector", true);

                     } else {
                            Dialogs.showMessage("Для выбранного региона города отсутствуют");
                     }
              } else if (entity instanceof CityItem) {
                     Log.d("MyApp", "Click on CityModel");
                     // Key "f" holds the city id and "g" its name; unlike the region branch, the
                     // region keys are left as they are.
                     selectedCity = (CityItem) entity;
                     SharedPreferences.Editor preferencesEditor = prefs.edit();
                     preferencesEditor.putLong("f", selectedCity.getId());
                     preferencesEditor.putString("g", selectedCity.getName());
                     preferencesEditor.apply();

                     cityInput.setText(selectedCity.getName());
                     specialityInput.setText("");
                     selectedSpeciality = null;
                     // Specialties are filtered in both modes, so the specialty field can still be
                     // opened after switching back from surname mode.
                     filterSpecialities();
                     switch (searchMode) {
                            // In specialty mode the picker opens straight away. In surname mode
                            // focus moves to the surname field and the keyboard is shown.
                            case 1:
                                   if (filteredSpecialities.size() > 0) {
                                          specialitySelector.setItems(filteredSpecialities);
                                          setTitle("Выберите специальность");
                                          showFragment(specialitySelector, "specSelector", true);
                                   } else {
                                          Dialogs.showMessage("Для выбранного города специальности в текущий момент отсутствуют");

                                   }
                                   break;
                            case 2:
                                   setTitle("Укажите часть фамилии врача");
                                   focusAndShowKeyboard(surnameInput);
                                   break;
                     }
              } else if (entity instanceof SpecialtyLocation) {
                     Log.d("MyApp", "Click on SpecialityModel");
                     // Choosing a specialty opens the doctor finder immediately, and the Next
                     // button stays visible so the finder can be opened again with the same
                     // choices.
                     selectedSpeciality = (SpecialtyLocation) entity;
                     specialityInput.setText(selectedSpeciality.getName());
                     // Show Next Button
                     nextButton.setVisibility(View.VISIBLE);
                     // Open DoctorFinder Activity
                     openDoctorFinder();
              }
       }

       @Override
       public boolean onQueryTextSubmit(String query)
       {
              // Returning false lets the SearchView handle submit itself; filtering happens only
              // as the text changes.
              return false;
       }

       @Override
       public boolean onQueryTextChange(String query)
       {
              // Filter the search list
              regionSelector.filterItems(query);
              // The query goes to all three pickers at once, whichever one is on screen.
              citySelector.filterItems(query);
              specialitySelector.filterItems(query);
              return false;
       }

       @Override
       public void onClick(View v)
       {
              // Each field opens its own picker. The city and specialty pickers open only when the
              // filtered list is non-empty, so they cannot open before a region or city has been
              // chosen.
              switch (v.getId()) {
                     case R.id.fd_input_region:
                            showFragment(regionSelector, "regionSelector", true);
                            setTitle("Выберите регион");
                            break;
                     case R.id.fd_input_city:
                            // filteredCities is empty until a region is chosen or restored, so
                            // tapping the city field first shows the "no cities" message.
                            if (filteredCities.size() > 0) {
                                   citySelector.setItems(filteredCities);
                                   showFragment(citySelector, "citySelector", true);
                                   setTitle("Выберите город");
                            } else {
                                   Dialogs.showMessage("Для выбранного региона города отсутствуют");

                            }
                            break;
                     case R.id.fd_input_spec:
                            if (filteredSpecialities.size() > 0) {
                                   specialitySelector.setItems(filteredSpecialities);
                                   showFragment(specialitySelector, "specSelector", true);
                                   setTitle("Выберите специальность");
                            } else {
                                   Dialogs.showMessage("Для выбранного города специальности отсутствуют");

                            }
                            break;
                     case R.id.btn_mo_doc_search:
                            // The keyboard is hidden before searchDoctors, which may show a
                            // message dialog or start another activity.
                            hideKeyboard();
                            searchDoctors();
                            break;
                     case R.id.btn_mo_next:
                            openDoctorFinder();
                            break;
              }
       }

       private void checkSession()
       {
              // Anonymous AQuery callback; callback casts the result to JSONObject and hands it to
              // handleResponse, which reads the "result" field.
              AjaxCallback selectCardCallback = new AjaxCallback() {
                     @Override
                     public void callback(String url, Object object, AjaxStatus status)
                     {
                            // The cast relies on the request below asking AQuery for
                            // JSONObject.class.
                            this.handleResponse(url, (JSONObject) object, status);
                     }

                     public void handleResponse(String url, JSONObject response, AjaxStatus status)
                     {
                            int statusCode = status.getCode();
                            // Only HTTP 200 is parsed; any other status is passed to
                            // ApiClientHelper.showError, and the screen stays on the progress bar.
                            if (statusCode == 200) {
                                   try {
                                          // Result 1 sets authorized before the three downloads
                                          // start, so the flag is already true when their
                                          // callbacks call restoreSavedSelection.
                                          int resultCode = response.getInt("result");
                                          // Result 403 clears the cached data through CacheHelper
                                          // and goes no further, so the form stays hidden.
                                          if (resultCode == 403) {
                                                 CacheHelper.clear(activity);
                                          } else if (resultCode == 1) {
                                                 authorized = true;
                                                 fetchCities();
                                                 fetchRegions();
                                                 fetchSpecialities();
                                          } else {
                                                 // Any other result is treated as an error: the
                                                 // server's "error" text is shown in a dialog and the
                                                 // activity finishes.
                                                 String error = response.getString("error");
                                                 Dialogs.createDialog(activity, ResourceUtils.getString(R.string.error_title), error, null, null, R.style.AlertDialogTheme, true).show();
                                                 finish();
                                          }
                                   } catch (JSONException e) {
                                          // A response missing the expected fields ends the screen
                                          // with a format-error message.
                                          e.printStackTrace();
                                          Dialogs.showMessage("Ошибка формата в ответе сервера. Обратитесь в техническую поддержку.");
                                          finish();
                                   }
                            } else {
                                   ApiClientHelper.showError(activity, status);
                            }
                     }
              };

              //Установка заголовка
              selectCardCallback.cookie("PHPSESSID", sessionId);
              //Установка клиента
              ApiClientHelper.setupHttpClient(selectCardCallback);
              //Отправка запроса
              api.ajax(ApiUrls.selectCardUrl(cardModel.getId()), JSONObject.class, selectCardCallback);
       }

       private void fetchCities()
       {
              // Cities are requested without the session cookie, unlike the session check and the
              // specialty request.
              AjaxCallback citiesCallback = new AjaxCallback() {
                     @Override
                     public void callback(String url, Object object, AjaxStatus status)
                     {
                            this.handleResponse(url, (JSONObject) object, status);
                     }

                     public void handleResponse(String url, JSONObject response, AjaxStatus status)
                     {
                            int statusCode = status.getCode();
                            if (statusCode == 200) {
                                   // The list is reset before parsing, so a JSONException leaves
                                   // it empty and the size check below shows the error and
                                   // finishes.
                                   cities = new ArrayList<>();
                                   try {
                                          cities = CityItem.parseCityItems(response);
                                   } catch (JSONException e) {
                                          e.printStackTrace();
                                   }

                                   // An empty city list is treated as fatal, because no region
                                   // could then lead to a city.
                                   if (cities.size() > 0) {
                                          citiesLoaded = true;                      // Mark it as loaded
                                          restoreSavedSelection();    // Process saved states
                                   } else {
                                          Dialogs.showMessage("Не удалось загрузить города. Пожалуйста, обратитесь в службу поддержки.");

                                          finish();
                                   }
                            } else {
                                   ApiClientHelper.showError(activity, status);

                            }
                     }
              };

              // Setup HttpClient
              ApiClientHelper.setupHttpClient(citiesCallback);
              //Start Request
              api.ajax(ApiUrls.citiesUrl(), JSONObject.class, citiesCallback);
       }

       private void fetchRegions()
       {
              AjaxCallback regionsCallback = new AjaxCallback() {
                     @Override
                     public void callback(String url, Object object, AjaxStatus status)
                     {
                            this.handleResponse(url, (JSONObject) object, status);
                     }

                     public void handleResponse(String url, JSONObject response, AjaxStatus status)
                     {
                            int statusCode = status.getCode();
                            if (statusCode == 200) {
                                   // As with cities, a parse failure leaves an empty list and the
                                   // activity finishes.
                                   regions = new ArrayList<>();
                                   try {
                                          regions = Specialty.parseRegions(response);
                                   } catch (JSONException e) {
                                          e.printStackTrace();
                                   }

                                   if (regions.size() > 0) {
                                          // Only the region picker is filled straight from the
                                          // download; the city and specialty pickers receive
                                          // filtered lists later.
                                          regionSelector.setItems(regions);
                                          inputLayout.setVisibility(View.VISIBLE);
                                          regionsLoaded = true;                     // Mark it as loaded
                                          restoreSavedSelection();    // Process saved states
                                   } else {
                                          Dialogs.showMessage("Не удалось загрузить регионы. Пожалуйста, обратитесь в службу поддержки.");

                                          finish();
                                   }
                            } else {
                                   ApiClientHelper.showError(activity, status);
                            }
                     }
              };

              // Setup HttpClient
              ApiClientHelper.setupHttpClient(regionsCallback);
              //Start Request
              api.ajax(ApiUrls.regionsUrl(), JSONObject.class, regionsCallback);

       }

       private void fetchSpecialities()
       {
              AjaxCallback specialitiesCallback = new AjaxCallback() {
                     @Override
                     public void callback(String url, Object object, AjaxStatus status)
                     {
                            this.handleResponse(url, (JSONObject) object, status);
                     }

                     public void handleResponse(String url, JSONObject response, AjaxStatus status)
                     {
                            int statusCode = status.getCode();
                            if (statusCode == 200) {
                                   // A parse failure leaves this empty, which ends the activity
                                   // through the branch below.
                                   specialities = new ArrayList<>();
                                   try {
                                          specialities = SpecialtyLocation.parseSpecialties(response);
                                   } catch (JSONException e) {
                                          e.printStackTrace();
                                   }

                                   // A non-empty list marks specialties as loaded;
                                   // restoreSavedSelection then shows the form only if the other
                                   // three flags are already true.
                                   if (specialities.size() > 0) {
                                          Log.d("ASYNC", "Специальности загружены");
                                          specialitiesLoaded = true;              // Mark it as loaded
                                          restoreSavedSelection();               // Process saved states
                                   } else {
                                          Dialogs.showMessage("Не удалось загрузить специальности. Пожалуйста, обратитесь в службу поддержки.");

                                          finish();
                                   }
                            } else {
                                   ApiClientHelper.showError(activity, status);
                            }
                     }
              };

              // Setup HttpClient
              ApiClientHelper.setupHttpClient(specialitiesCallback);
              // AddHeaders
              specialitiesCallback.cookie("PHPSESSID", sessionId);
              //Start Request
              api.ajax(ApiUrls.specialtyUrl(), JSONObject.class, specialitiesCallback);

       }

       /**
        * Called from each download callback. Only the call that finds all four flags true
        * continues. For example, if regions arrive first and specialties last, only the specialty
        * callback gets past the check. Restoring the city after the region matters because the
        * city's specialties are filtered by its id.
        */
       private void restoreSavedSelection()
       {
              // Check that all data requests have been loaded
              if (authorized && regionsLoaded && citiesLoaded && specialitiesLoaded) {
                     // Hide Progress Bar + Show layout
                     progressBar.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out));
                     // The fade-out animation is attached to the progress bar before it is hidden,
                     // and the form becomes visible.
                     progressBar.setVisibility(View.GONE);
                     contentLayout.setVisibility(View.VISIBLE);
                     // Pick up the selected region ID from Preferences
                     int selectedRegionId = prefs.getInt("d", 0);
                     // A stored region code of 0 (the default) means nothing was saved, so the
                     // fields stay empty.
                     if (selectedRegionId > 0) {
                            // Configure the input boxes and filter cities
                            selectedRegion.setCode(prefs.getInt("d", 0));
                            // The stored name is shown in the field while the code drives
                            // filterCities, which compares it against each city's region.
                            selectedRegion.setName(prefs.getString("e", null));
                            regionInput.setText(selectedRegion.getName());
                            filterCities();
                            // The city check below does not depend on this result; a saved city id
                            // above 0 is restored even when this region lists no cities.
                            if (filteredCities.size() == 0) {
                                   Dialogs.showMessage("Для выбранного региона города отсутствуют");

                            }
                     }
                     // Pick up the selected city ID from Preferences
                     long selectedCityId = prefs.getLong("f", 0);
                     // Key "f" is 0 either by default or because a new region was picked, and in
                     // both cases no city is restored.
                     if (selectedCityId > 0) {
                            // Configure the input boxes and filter specialities
                            selectedCity.setId(prefs.getLong("f", 0));
                            selectedCity.setName(prefs.getString("g", null));
                            cityInput.setText(selectedCity.getName());
                            // Restoring the city fills filteredSpecialities, so the specialty
                            // field works at once without picking the city again.
                            filterSpecialities();
                            if (filteredSpecialities.size() == 0) {
                                   Dialogs.showMessage("Для выбранного города специальности отсутствуют");

                            }
                     }
              }
       }

       /**
        * Slides the layout for the current mode in from the left and slides the other one out only
        * if it is showing, which avoids animating an already hidden layout.
        */
       private void animateModeSwitch()
       {
              // searchMode 0 matches neither case and leaves both layouts as they are.
              switch (searchMode) {
                     case 1:
                            specialityLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_left));
                            specialityLayout.setVisibility(View.VISIBLE);
                            if (surnameLayout.getVisibility() == View.VISIBLE) {
                                   surnameLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_right));
                                   surnameLayout.setVisibility(View.GONE);
                            }
                            break;
                     case 2:
                            surnameLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_left));
                            surnameLayout.setVisibility(View.VISIBLE);
                            if (specialityLayout.getVisibility() == View.VISIBLE) {
                                   specialityLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_right));
                                   specialityLayout.setVisibility(View.GONE);
                            }
                            break;
              }
       }

       /**
        * Rebuilds filteredCities from scratch on each call, so entries from an earlier region
        * never remain.
        */
       private void filterCities()
       {
              // Flush current Array
              filteredCities = new ArrayList();
              // Every element of cities is cast to CityItem and kept when its region equals the
              // selected region code.
              for (Object object : cities) {
                     CityItem cityModel = (CityItem) object;
                     // Test each city against the selected region
                     if (cityModel.getRegion() == selectedRegion.getCode()) {
                            filteredCities.add(cityModel);
                     }
              }
       }

       /**
        * Rebuilds filteredSpecialities from scratch each time, keeping only specialties whose
        * containsId accepts the selected city id.
        */
       private void filterSpecialities()
       {
              // Flush current Array
              filteredSpecialities = new ArrayList();
              // Each element is cast to SpecialtyLocation; cities is filled by
              // CityItem.parseCityItems and specialities by SpecialtyLocation.parseSpecialties.
              for (Object object : specialities) {
                     SpecialtyLocation speciality = (SpecialtyLocation) object;
                     // Test each speciality against the selected city
                     if (speciality.containsId(selectedCity.getId())) {
                            filteredSpecialities.add(speciality);
                     }
              }
       }

       private void focusAndShowKeyboard(EditText v)
       {
              // The field takes focus first, because showSoftInput shows the keyboard for the view
              // that currently has focus.
              v.requestFocus();
              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
              imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
       }

       /**
        * Checks run in order: a city must be chosen first, then the surname text must have at
        * least 3 characters. For example, "ab" is rejected and "abc" is sent.
        */
       private void searchDoctors()
       {
              // An id of 0 means no city has been picked or restored.
              if (selectedCity.getId() == 0) {
                     Dialogs.showMessage("Выберите город");
              } else {
                     if (surnameInput.getText().length() < 3) {
                            Dialogs.showMessage("Укажите не менее 3 символов фамилии врача");
                     } else {
                            // The surname text is sent as typed under "fio", along with the city
                            // id.
                            Intent intent = new Intent(activity, DoctorsActivity.class);
                            intent.putExtra("cityId", selectedCity.getId());
                            intent.putExtra("fio", surnameInput.getText().toString());
                            activity.startActivity(intent);
                     }
              }
       }

       /**
        * The search needs a specialty; selectedSpeciality is set to null whenever the region or
        * city changes, so a new specialty must be picked after those changes.
        */
       private void openDoctorFinder()
       {
              if (selectedSpeciality == null) {
                     Dialogs.showMessage("Не выбрана специальность");
              } else {
                     Intent intent = new Intent(activity, MoDoctorFinderActivity.class);
                     intent.putExtra("cityId", selectedCity.getId());
                     // The specialty id goes under the key "cpecId" and its code under "specCode";
                     // the receiving activity must use these exact keys.
                     intent.putExtra("cpecId", selectedSpeciality.getId());
                     intent.putExtra("specCode", selectedSpeciality.getSpecialtyCode());

                     activity.startActivity(intent);
              }
       }

       /**
        * Makes the search item visible and clears and collapses its SearchView; passing false to
        * setQuery clears the text without submitting it.
        */
       public void resetSearchView()
       {
              // Does nothing until onCreateOptionsMenu has created the search item.
              if (searchItem != null) {
                     searchItem.setVisible(true);
                     searchView.setQuery(null, false);
                     searchView.setIconified(true);
              }
       }

       /**
        * Turns radio-group changes into searchMode values and runs the layout animation.
        */
       @SuppressLint("ResourceType")
       class RadioModeListener implements RadioGroup.OnCheckedChangeListener {
              public void onCheckedChanged(RadioGroup group, int checkedId)
              {
                     // Any checked id other than the surname button, including the region button,
                     // selects mode 1.
                     if (checkedId != R.id.mode_surname_sp) {
                            searchMode = 1;
                            animateModeSwitch();
                     } else {
                            searchMode = 2;
                            animateModeSwitch();
                     }
              }
       }

       // Surname input listener
       private class SearchEditorListener implements TextView.OnEditorActionListener {
              /**
               * Starts the surname search when the keyboard's Done action is pressed, but only in
               * surname mode.
               */
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
              {
                     // In specialty mode the Done action is ignored here, because the surname
                     // field is not part of that mode.
                     if ((actionId == EditorInfo.IME_ACTION_DONE) && (searchMode == 2)) {
                            searchDoctors();
                     }
                     // Returning false leaves the event unconsumed, so the default Done handling
                     // still runs.
                     return false;
              }
       }

}
