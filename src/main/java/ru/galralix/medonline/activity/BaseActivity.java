/*
 * Shared base for the app's screens. onCreate sets the activity reference and opens the private
 * "mysettings" preferences, which the helpers at the bottom use to read and write the stored
 * token, login and password under fixed keys. ensureLoggedIn copies the stored token into
 * sessionId, which subclasses send as the PHPSESSID cookie, so it has to run before any request
 * that uses sessionId. Each network call builds an AjaxCallback, lets ApiClientHelper configure
 * it, and then sends it through a new AQuery. getPhoneNumber and onRequestPermissionsResult share
 * permissionRequestCode, and when the permission is granted the screen restarts so the number can
 * be read.
 */
package ru.galralix.medonline.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.insurance.listeners.ListActionListener;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import util.CacheHelper;
import util.Dialogs;
import ru.galralix.medonline.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request code used by both permission request paths and checked in
     * onRequestPermissionsResult; results carrying any other code only reach the superclass.
     */
    private final int permissionRequestCode = 1;

    protected BaseActivity activity;
    public SharedPreferences prefs;
    protected AQuery api;
    protected ProgressBar progressBar;
    protected TextView errorText;
    protected String sessionId;
    protected Toolbar toolbar;

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    protected void onLoadComplete() {

    }

    private void requestPermission(String permission, int permissionRequestId) {
        ActivityCompat.requestPermissions(this,
                new String[]{permission},
                permissionRequestId);
    }

    /**
     * Shows a yes/no dialog. Only "Да" goes on to the system permission prompt; "Нет" has no
     * listener and just closes the dialog.
     */
    private void showPermissionRationale(String dialogTitle, String dialogText, String permission, int permissionRequestId) {
        Dialogs.createDialog(activity, dialogTitle,
                dialogText,
                "Да", (dialog, which) -> requestPermission(permission, permissionRequestId), "Нет", null, R.style.AlertDialogTheme, true).show();

    }

    /**
     * The Boolean is unboxed in the if, so a null addToBackStack throws NullPointerException. When
     * it is true, the four animations cover enter and exit plus their reverse on back navigation,
     * and the back stack entry is added without a name.
     */
    public void showFragment(Fragment fragment, String tag, Boolean addToBackStack) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.addToBackStack(null);
        }

        // A fragment that is already added is not replaced again, but the transaction is still
        // committed with whatever animation and back stack settings were set above.
        if (!fragment.isAdded()) {
            transaction.replace(R.id.content_frame, fragment, tag);
        }
        transaction.commit();
    }

    /**
     * Asks the server for the latest app version and opens UpdateActivity with the version name
     * when the reported verCode is greater than 104. For example, verCode 105 opens it and 104
     * does not. Non-200 responses and missing JSON fields are ignored silently.
     */
    protected void loadUpdateInfo() {
        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject responseObject, AjaxStatus response) {
                if (response.getCode() == 200) {
                    try {
                        int newVerCode = responseObject.getInt("verCode");
                        String newVersion = responseObject.getString("verName");
                        if (newVerCode > 104) {
                            // Предлагаем обновиться
                            Intent updateIntent = new Intent(activity, UpdateActivity.class);
                            updateIntent.putExtra("newVersion", newVersion);
                            activity.startActivity(updateIntent);
                        }
                    } catch (JSONException e) {
                        // Just pass
                    }
                }
            }
        };

        ApiClientHelper.setupHttpClient(callback);

        api = new AQuery(this);
        api.ajax(ApiUrls.apkVersionUrl(), JSONObject.class, callback);
    }



    /**
     * Returns false and sends the user to the login screen when no token is stored. Otherwise
     * sessionId now holds the token for later cookie use.
     */
    protected Boolean ensureLoggedIn(){
        sessionId = getStoredToken();
        if (sessionId == null) {
            CacheHelper.navigateToLogin(activity);
            return false;
        }
        return true;
    }

    /** Makes the layout's R.id.toolbar the action bar, unless the drawer screen already did. */
    protected void setupToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
    }

    protected void clearErrors() {
        errorText.setVisibility(View.GONE);
    }

    protected String getPhoneFromIntent() {
        return getIntent().getStringExtra("phone");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        // prefs exists only after onCreate, so the preference getters and setters below must not
        // be called before it.
        prefs = getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        // These lookups run before any subclass calls setContentView, so they find views only if a
        // layout is already attached. SettingsActivity looks up its own progress and error views
        // afterwards.
        progressBar = findViewById(R.id.progressBar);
        errorText = findViewById(R.id.errorText);

    }

    protected void hideKeyboard() {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Loads the confirmation form and reports back through exactly one listener call. On a 200
     * response with all three fields it calls onConfirmFormLoaded with mode, action and
     * description; otherwise it calls onConfirmFormFailed with the JSON or HTTP error message. The
     * progress bar is shown before sending and hidden after any response.
     */
    protected void fetchDescription(ListActionListener listener) {
        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject responseObject, AjaxStatus response) {
                if (response.getCode() == 200) {
                    try {
                        String description = responseObject.getString("description");
                        String action = responseObject.getString("action");
                        String mode = responseObject.getString("mode");
                        listener.onConfirmFormLoaded(mode, action, description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onConfirmFormFailed(e.getMessage());
                    }
                } else {
                    ApiClientHelper.showError(activity, response);
                    listener.onConfirmFormFailed(response.getError());
                }
                progressBar.setVisibility(View.GONE);
            }
        };

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        ApiClientHelper.setupHttpClient(callback);

        api = new AQuery(this);
        api.ajax(ApiUrls.accountConfirmFormUrl(), JSONObject.class, callback);
    }

    /**
     * Returns the line number only when the permission is already granted. Otherwise it starts the
     * request flow and returns an empty string at once, because the grant arrives later in
     * onRequestPermissionsResult. Android O (API 26) and newer need READ_PHONE_NUMBERS; older
     * versions need READ_PHONE_STATE.
     */
    public String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String requiredPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requiredPermission = Manifest.permission.READ_PHONE_NUMBERS;
        } else {
            requiredPermission = Manifest.permission.READ_PHONE_STATE;
        }
        if (ContextCompat.checkSelfPermission(activity, requiredPermission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    requiredPermission)) {
                // В случае если мы уже спрашивали про это разрешение,
                // то нужно показать окошко, которое объяснит зачем вообще это
                showPermissionRationale("Требуется разрешение",
                        "Для более удобного использования приложения нам требуется разрешение на чтение " +
                                "информации о Вашем номере телефона.",
                        requiredPermission, permissionRequestCode);
            } else {
                requestPermission(requiredPermission, permissionRequestCode);
            }
            return "";
        }
        return telephonyManager.getLine1Number();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Соответствуем код запроса
        if (requestCode == permissionRequestCode) {
            // Если запрос прерван - массив пустой
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Раз выдали разрешения, то обновляем страницу
                Dialogs.showToast("Разрешение получено");
                // Finishing and starting the same intent recreates the screen, so its setup runs
                // again with the permission now granted and getPhoneNumber can return the number.
                Intent refreshPage = getIntent();
                finish();
                startActivity(refreshPage);
            } else {
                Dialogs.showToast("В разрешении отказано");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // region Support for reading/writing some values from/to local preferences
    protected String getStoredToken() {
        // Keys "b", "a" and "p" hold the token, login and password. Token and login default to
        // null when absent and the password defaults to an empty string, so only the first two can
        // signal that nothing was ever stored.
        return prefs.getString("b", null);
    }
    public String getStoredPassword() { return prefs.getString("p", ""); }
    public String getStoredLogin() {
        return prefs.getString("a", null);
    }
    /**
     * sessionId is filled only once ensureLoggedIn has run; before that this returns null.
     */
    public String getSessionId() {return sessionId;}

    /**
     * apply writes in the background, so the setters return before the value is on disk, though
     * later reads through prefs already see it.
     */
    public void setStoredToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("b", token);
        editor.apply();
    }
    public void setStoredPassword(String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("p", password);
        editor.apply();
    }
    public void setStoredLogin(String login) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("a", login);
        editor.apply();
    }
}
