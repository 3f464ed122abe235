// The sign-in page of LoginActivity: phone and password checked by checkLogin, and the links to
// registration, password restore and ESIA.
package app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.BaseActivity;
import ru.galralix.medonline.activity.EsiaActivity;
import ru.galralix.medonline.activity.PasswordActivity;
import ru.galralix.medonline.activity.RegisterActivity;

import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.AQuery;
import util.CacheHelper;
import util.Dialogs;
import util.PhoneFormatter;

/**
 * The four buttons share one onClick that picks the action by view id. A successful sign-in moves
 * the whole activity on, not just this page.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onViewCreated by casting getActivity(), so the host must extend BaseActivity. The
     * host stores the token and login and is the one finished on success.
     */
    private BaseActivity host;

    private EditText phoneInput;

    private EditText passwordInput;

    /**
     * Shown when the request starts and hidden first thing in the callback, whatever the answer.
     */
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Throws ClassCastException if the fragment is placed in an activity that is not a
        // BaseActivity.
        host = (BaseActivity) getActivity();
        phoneInput = view.findViewById(R.id.login_phone);
        passwordInput = view.findViewById(R.id.login_password);
        progressBar = view.findViewById(R.id.login_progress);
        view.findViewById(R.id.login_button).setOnClickListener(this);
        view.findViewById(R.id.login_register).setOnClickListener(this);
        view.findViewById(R.id.login_restore).setOnClickListener(this);
        view.findViewById(R.id.login_esia).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_button) {
            signIn();
        } else if (id == R.id.login_register) {
            startActivity(new Intent(host, RegisterActivity.class));
        } else if (id == R.id.login_restore) {
            // PasswordActivity reads the typed number through getPhoneFromIntent.
            startActivity(new Intent(host, PasswordActivity.class).putExtra("phone", phoneInput.getText().toString()));
        } else if (id == R.id.login_esia) {
            startActivity(new Intent(host, EsiaActivity.class));
        }
    }

    private void signIn() {
        // Read once at tap time and kept final, so the callback stores the phone exactly as it was
        // typed, not its normalised form.
        final String phone = phoneInput.getText().toString();
        final String password = passwordInput.getText().toString();
        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject response, AjaxStatus status) {
                progressBar.setVisibility(View.GONE);
                // Any status other than 200 goes to ApiClientHelper.showError, and the body is not
                // read.
                if (status.getCode() != 200) {
                    ApiClientHelper.showError(host, status);
                } else if (response.optInt("result") == 1) {
                    host.setStoredToken(response.optString("session_id"));
                    host.setStoredLogin(phone);
                    // The login activity is finished before the card list opens, so going back
                    // from the list does not return to it.
                    host.finish();
                    CacheHelper.navigateToMain(host);
                } else {
                    Dialogs.showMessage(response.optString("error"));
                }
            }
        };
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        // The server gets the normalised number, for example "8 (999) 123-45-67" is sent as
        // "+79991234567", while setStoredLogin keeps the raw text.
        params.put("login", PhoneFormatter.format(phone));
        params.put("password", password);

        // ApiClientHelper prepares the callback before the request is made with it, so its setup
        // applies to this call.
        ApiClientHelper.setupHttpClient(callback);
        AQuery request = new AQuery(host);
        request.ajax(ApiUrls.checkLoginUrl(), params, JSONObject.class, callback);
    }
}
