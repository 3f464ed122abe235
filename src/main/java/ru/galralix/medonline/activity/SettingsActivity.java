/*
 * Profile editing screen inside the drawer. On each resume it fetches the user's surname, name and
 * e-mail from the server into the inputs; the save button validates the inputs and posts them
 * back. Both requests send sessionId as the PHPSESSID cookie, which ensureLoggedIn fills in
 * onCreate before the first onResume. A successful save closes this screen and opens the main
 * screen; server-side errors appear in a dialog and unreadable responses in the status text.
 */
package ru.galralix.medonline.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import util.CacheHelper;
import util.Dialogs;
import util.ResourceUtils;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import ru.galralix.medonline.R;

public class SettingsActivity extends BaseDrawerActivity implements View.OnClickListener  {

    private EditText surnameInput;
    private EditText nameInput;
    private EditText passwordInput;
    private EditText emailInput;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        surnameInput = findViewById(R.id.surname_input);
        nameInput = findViewById(R.id.name_input);
        passwordInput = findViewById(R.id.password_input);
        emailInput = findViewById(R.id.email_input);

        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        // Looked up after setContentView, so these fields refer to views in the inflated settings
        // layout.
        loadingIndicator = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.errorText);

        // Sets sessionId for the requests below, or opens the login screen if no token is stored.
        ensureLoggedIn();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Inflates the shared main menu but hides its reset and logout actions on this screen.
        menu.findItem(R.id.action_reset).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Marks the settings entry in the drawer as current; navigationMenu exists because
        // setContentView ran in onCreate.
        navigationMenu.findItem(R.id.nav_settings).setChecked(true);
        // Reloading on every resume overwrites unsaved edits with the server's values.
        loadProfile();
    }

    /**
     * Only fields the server returns as non-null are filled, so null values leave what is already
     * typed. A response without a "user" object ends in the catch block and shows the generic
     * error text.
     */
    private void loadProfile() {
        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject responseObject, AjaxStatus response) {
                loadingIndicator.setVisibility(View.GONE);
                if (response.getCode() == 200) {
                    try {
                        JSONObject userObject = responseObject.getJSONObject("user");

                        if (!userObject.isNull("lname")) {
                            surnameInput.setText(userObject.getString("lname"));
                        }

                        if (!userObject.isNull("fname")) {
                            nameInput.setText(userObject.getString("fname"));
                        }

                        if (!userObject.isNull("e-mail")) {
                            emailInput.setText(userObject.getString("e-mail"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        statusText.setText(R.string.error_response);
                        statusText.setVisibility(View.VISIBLE);
                    }
                } else {
                    ApiClientHelper.showError(activity, response);
                }
            }
        };

        loadingIndicator.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);

        ApiClientHelper.setupHttpClient(callback);
        callback.cookie("PHPSESSID", sessionId);

        api = new AQuery(this);
        api.ajax(ApiUrls.userInfoUrl(), JSONObject.class, callback);
    }

    private void saveProfile() {
        // Lengths count characters. Surname and name need at least 2; password and e-mail may be
        // left empty, otherwise they need at least 6 and 5. For example, a 3-character password
        // shows a toast and nothing is sent, while an empty one passes.
        if (surnameInput.getText().length() < 2) {
            Dialogs.showToast("Фамилия должна содержать не менее 2 знаков");
            return;
        }
        if (nameInput.getText().length() < 2) {
            Dialogs.showToast("Имя должно содержать не менее 2 знаков");
            return;
        }

        if (passwordInput.getText().length() > 0 && passwordInput.getText().length() < 6) {
            Dialogs.showToast("Пароль должен содержать не менее 6 знаков");
            return;
        }
        if (emailInput.getText().length() > 0 && emailInput.getText().length() < 5) {
            Dialogs.showToast("E-mail должен содержать не менее 5 знаков");
            return;
        }

        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject responseObject, AjaxStatus response) {
                loadingIndicator.setVisibility(View.GONE);
                if (response.getCode() == 200) {
                    try {
                        int errorCode = responseObject.getInt("error_code");
                        // Here error_code 1 is the success value; any other value reads
                        // error_title and shows it in a dialog with no buttons set.
                        if (errorCode == 1) {
                            Dialogs.showToast("Сохранено успешно");
                            activity.finish();
                            CacheHelper.navigateToMain(activity);
                        } else {
                            String errorMessage = responseObject.getString("error_title");
                            Dialogs.createDialog(activity, ResourceUtils.getString(R.string.error_title), errorMessage,
                                    null, null, R.style.AlertDialogTheme, true).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        statusText.setText(R.string.error_response);
                        statusText.setVisibility(View.VISIBLE);
                    }
                } else {
                    ApiClientHelper.showError(activity, response);
                }
            }
        };

        loadingIndicator.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);

        Map<String, String> postParams = new HashMap<>();
        postParams.put("lname", surnameInput.getText().toString());
        postParams.put("fname", nameInput.getText().toString());
        postParams.put("password", passwordInput.getText().toString());
        // The same text goes into both password fields, so the confirmation always matches; an
        // empty password is sent as an empty string.
        postParams.put("password_confirm", passwordInput.getText().toString());
        postParams.put("email", emailInput.getText().toString());

        ApiClientHelper.setupHttpClient(callback);
        callback.cookie("PHPSESSID", sessionId);
        api = new AQuery(this);
        api.ajax(ApiUrls.userSettingsDoUrl(), postParams, JSONObject.class, callback);
    }

    @Override
    public void onClick(View view) {
        // Only the save button is registered with this listener, so other ids are ignored.
        if (view.getId() == R.id.save_button) {
            saveProfile();
        }
    }
}
