/*
 * Walks a user through restoring access in three on-screen steps: phone entry, code check, then
 * new password. requestActivationCode posts the phone and activation mode and, on result 1, swaps
 * the phone panel for the code panel. submitActivationCode checks the code and, on error_code 1,
 * reveals the password panel. submitNewPassword sends phone, code and password together and closes
 * the activity on error_code 1. onResume fetches the screen description, which sets activateMode
 * and, in sms mode, registers a receiver that fills in and submits the code; onPause unregisters
 * it.
 */
package ru.galralix.medonline.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Support.SupportActivity;

import com.androidquery.AQuery;
import app.insurance.listeners.ListActionListener;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import util.Dialogs;
import util.PhoneFormatter;
import util.PhoneInputFilter;
import util.ResourceUtils;
import util.ServiceInitializer;

public class PasswordActivity extends BaseActivity implements View.OnClickListener{

    private Button requestButton;
    private TextView formattedPhone, phoneEcho, titleView, messageView, hintView, supportLink;
    private EditText codeInput, phoneInput, passwordInput;
    private TextInputLayout phoneInputLayout;
    /**
     * Last code delivered by the SMS broadcast. -5 means the wait timed out, a positive value is a
     * received code, and 0 is what a broadcast without the extra yields.
     */
    private int smsCode;
    /**
     * Starts as "voice" and is replaced by the mode from the description callback. It is sent as
     * activate_mode and decides whether the SMS receiver is registered.
     */
    private String activateMode;
    /**
     * Non-null only while registered. onPause and the description callback unregister it before
     * dropping or replacing it, since unregistering an unknown receiver throws.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * The three step panels, swapped in the order phone, code, new password by
     * requestActivationCode and showPasswordStep.
     */
    private RelativeLayout phoneLayout, smsLayout, passwordStepLayout;
    private Button confirmButton, saveButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_save:
                submitNewPassword();
                break;
            case R.id.button_confirm:
                submitActivationCode();
                break;
            case R.id.support_act_link:
                openSupport();
                break;
            case R.id.button_save_params:
                // Echoes the phone onto the code step before the request, so it shows the number
                // that was submitted.
                phoneEcho.setText(phoneInput.getText());
                requestActivationCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_recover_password);
        super.onCreate(savedInstanceState);
        setTitle(ResourceUtils.getString(R.string.activation));
        activateMode = "voice";
        hintView = (TextView) findViewById(R.id.textView_hint);
        titleView = (TextView) findViewById(R.id.textView_top_pad_title);
        messageView = (TextView) findViewById(R.id.textView_top_pad_message);
        phoneInputLayout = (TextInputLayout) findViewById(R.id.password_layout);
        formattedPhone = (TextView) findViewById(R.id.textView_sms_on_phone);
        phoneEcho = (TextView) findViewById(R.id.textView_phone_echo);
        phoneLayout = (RelativeLayout) findViewById(R.id.phone_layout);
        smsLayout = (RelativeLayout) findViewById(R.id.sms_layout);
        passwordStepLayout = (RelativeLayout) findViewById(R.id.password_step_layout);

        phoneInput = (EditText) findViewById(R.id.edit_text_phone);
        phoneInput.setFilters(new InputFilter[]{new PhoneInputFilter()});

        requestButton = (Button) findViewById(R.id.button_save_params);
        requestButton.setOnClickListener(this);

        codeInput = (EditText) findViewById(R.id.edit_text_sms_code);

        supportLink = (TextView) findViewById(R.id.support_act_link);
        supportLink.setOnClickListener(this);
        supportLink.setTextColor(Color.BLUE);
        supportLink.setPaintFlags(supportLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        confirmButton = (Button) findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);

        passwordInput = (EditText) findViewById(R.id.edit_text_new_password);
        passwordInput.setOnEditorActionListener(new PasswordActivity.ImeDoneListener());

        saveButton = (Button) findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        String phone = getPhoneFromIntent();
        // Only a prefilled phone longer than 10 characters is formatted into the field; a shorter
        // or missing value leaves the field as the layout set it.
        if (phone != null && phone.length() > 10) {
            phoneInput.setText(PhoneFormatter.format(phone));
            phoneInput.requestFocus();
        }
    }

    /**
     * Lets the keyboard's Done action submit the password like the save button. Returning false
     * leaves the event unconsumed, so the default IME handling still runs.
     */
    private class ImeDoneListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    submitNewPassword();
                    break;
            }
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // Reuses the shared home menu with its navigation drawer item hidden on this screen.
        menu.findItem(R.id.action_navigation_drawer).setVisible(false);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the SMS receiver while paused; onResume re-fetches the description, which
        // registers it again in sms mode. Nulling the field prevents a second unregister, which
        // would throw.
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
        smsReceiver = null;
    }

    /**
     * Final step: hides the phone and code panels, scales the password panel in, and focuses its
     * field.
     */
    private void showPasswordStep() {
        phoneLayout.setVisibility(View.GONE);
        smsLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_zero));
        smsLayout.setVisibility(View.GONE);
        passwordStepLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale));
        passwordStepLayout.setVisibility(View.VISIBLE);
        passwordInput.requestFocus();
    }

    private void submitNewPassword() {
        // Passwords shorter than 6 characters are rejected locally with no request. For example, a
        // 5-character entry shows the error dialog, while a 6-character one is sent.
        if (passwordInput.getText().length() < 6) {
            Dialogs.createDialog(activity, ResourceUtils.getString(R.string.text_error), "Пароль должен быть не короче 6 символов", null, null, R.style.DialogThemeLight, true).show();
            return;
        } else {
            AjaxCallback callback = new AjaxCallback() {
                public void handleResponse(String url, final JSONObject response, final AjaxStatus httpResponse) {
                    progressBar.setVisibility(View.GONE);
                    if (httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            // The dialog text is always error_title. The title is text_info when
                            // error_code is 1 and text_error otherwise. Closing the dialog
                            // finishes the activity only for error_code 1, so on failure the user
                            // stays on the password step to retry.
                            Dialogs.createDialog(activity, ResourceUtils.getString(response.getInt("error_code") == 1 ? R.string.text_info : R.string.text_error), response.getString("error_title"), ResourceUtils.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (response.getInt("error_code") == 1) {
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, R.style.DialogThemeLight, true).show();
                        } catch (JSONException e) {
                            // A missing error_code or error_title lands here and only shows a
                            // toast; the progress bar is already hidden.
                            e.printStackTrace();
                            Dialogs.showToast("Неверный ответ сервера. Позвоните в техническую поддержку.");
                        }
                    } else {
                        // Any non-200 status goes to ApiClientHelper.showError without parsing the
                        // body.
                        ApiClientHelper.showError(activity, httpResponse);
                    }
                }

                @Override
                public void callback(String url, Object data, AjaxStatus httpResponse) {
                    // AQuery delivers the parsed body as Object; it is cast to JSONObject because
                    // the request asked for JSONObject.class.
                    handleResponse(url, (JSONObject) data, httpResponse);
                }
            };
            progressBar.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            // setupHttpClient prepares the callback before each request, and a fresh AQuery bound
            // to this activity is stored in api.
            ApiClientHelper.setupHttpClient(callback);
            api = new AQuery(this);
            // The request carries the inputs of all three steps: the phone field's text, the
            // entered code and the new password.
            api.ajax(ApiUrls.savePasswordForRestorePasswordUrl(phoneInput.getText().toString(), codeInput.getText().toString(), passwordInput.getText().toString()), JSONObject.class, callback);
        }
    }

    /**
     * Receives the screen description from fetchDescription and prepares the phone step. It shows
     * the description as both title and message, reveals the phone input, button and hint, and
     * records the activation mode.
     */
    class ActivationStepCallback implements ListActionListener {

        @Override
        public void onConfirmFormLoaded(final String mode, final String action, final String description) {
            titleView.setText(description);
            messageView.setText(description);
            phoneInputLayout.setVisibility(View.VISIBLE);
            requestButton.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            activateMode = mode;

            if (activateMode.equals("sms")) {
                // Listens for ServiceInitializer.ACTION_SMS_CODE. The receiver is registered as
                // not exported, so only broadcasts from this app reach it.
                IntentFilter intentFilter = new IntentFilter(ServiceInitializer.ACTION_SMS_CODE);
                // A receiver left from an earlier call is unregistered before it is replaced, so
                // two are never registered at once.
                if (smsReceiver != null) unregisterReceiver(smsReceiver);
                smsReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        smsCode = intent.getIntExtra(ServiceInitializer.EXTRA_SMS_CODE, 0);
                        // -5 signals that waiting for the SMS timed out; the code field stays
                        // available for manual entry.
                        if (smsCode == -5) {
                            Dialogs.showToast("Вышло время ожидания SMS с кодом активации");
                            Log.d("SMS_CODE", "Вышло время ожидания SMS с кодом активации");
                        }

                        // Any positive code is filled in and submitted at once, e.g. 4821 becomes
                        // "4821" in the field and triggers submitActivationCode. 0 and other
                        // negative values are ignored.
                        if (smsCode > 0) {
                            codeInput.setText(String.valueOf(smsCode));
                            submitActivationCode();
                        }
                    }
                };

                ContextCompat.registerReceiver(PasswordActivity.this, smsReceiver, intentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        @Override
        public void onConfirmFormFailed(String error) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the description and the SMS receiver are restored after each
        // onPause.
        fetchDescription(new ActivationStepCallback());
    }

    private void submitActivationCode() {
        // An empty code is rejected locally and no request is sent.
        if (codeInput.getText().length() == 0) {
            Dialogs.showToast("Введите код активации");
            return;
        }

        AjaxCallback callback = new AjaxCallback() {
            public void handleResponse(String url, JSONObject response, final AjaxStatus httpResponse) {
                progressBar.setVisibility(View.GONE);
                if (httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // The server's error_title is shown on success and failure alike, always
                        // under the text_info title.
                        Dialogs.createDialog(activity, ResourceUtils.getString(R.string.text_info), response.getString("error_title"), null, null, R.style.DialogThemeLight, true).show();
                        // Only error_code 1 saves the phone field's text as the login and advances
                        // to the password step. Any other value leaves the user on the code step.
                        if (response.getInt("error_code") == 1) {
                            setStoredLogin(phoneInput.getText().toString());
                            showPasswordStep();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Dialogs.showToast("Неверный ответ сервера. Позвоните в техническую поддержку.");
                    }
                } else {
                    ApiClientHelper.showError(activity, httpResponse);
                }
            }

            @Override
            public void callback(String url, Object data, AjaxStatus httpResponse) {
                handleResponse(url, (JSONObject) data, httpResponse);
            }
        };
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        ApiClientHelper.setupHttpClient(callback);
        api = new AQuery(this);
        // Sends the phone field's text together with the entered code for checking.
        api.ajax(ApiUrls.checkCodeForRestorePasswordUrl(phoneInput.getText().toString(), codeInput.getText().toString()), JSONObject.class, callback);
    }

    private void openSupport() {
        Intent intent = new Intent(this, SupportActivity.class);
        // If SupportActivity is already in the task, the activities above it are closed and it is
        // brought to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void requestActivationCode() {
        // The phone is normalised by PhoneFormatter.stripPhone and must come out exactly 12
        // characters long. Any other length stops here with an invalid-phone toast.
        String phone = PhoneFormatter.stripPhone(phoneInput.getText().toString());
        if (phone.length() != 12) {
            Dialogs.showToast(ResourceUtils.getString(R.string.invalid_phone));
            return;
        }

        // The stripped phone is shown formatted on the code step and stored as the login before
        // the request is sent.
        formattedPhone.setText(PhoneFormatter.format(phone));
        setStoredLogin(phone);

        AjaxCallback callback = new AjaxCallback() {
            public void handleResponse(String url, JSONObject response, final AjaxStatus httpResponse) {
                progressBar.setVisibility(View.GONE);
                if (httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // This endpoint answers with result and error rather than error_code and
                        // error_title. Result 1 swaps the phone panel for the code panel and
                        // focuses the code field; anything else shows the error text in a dialog.
                        if (response.getInt("result") == 1) {
                            phoneLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_zero));
                            phoneLayout.setVisibility(View.GONE);
                            smsLayout.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale));
                            smsLayout.setVisibility(View.VISIBLE);
                            codeInput.requestFocus();
                        } else {
                            Dialogs.createDialog(activity, ResourceUtils.getString(R.string.text_error), response.getString("error"), null, null, R.style.DialogThemeLight, true).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Dialogs.showToast("Неверный ответ сервера. Позвоните в техническую поддержку.");
                    }
                } else {
                    ApiClientHelper.showError(activity, httpResponse);
                }
            }

            @Override
            public void callback(String url, Object data, AjaxStatus httpResponse) {
                handleResponse(url, (JSONObject) data, httpResponse);
            }
        };
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        clearErrors();
        String r = "\n\r";
        // The hash is a newline and a carriage return prefixed to a fixed string, sent alongside
        // the phone and activation mode.
        String hash = r + "HASH_SECRET_PLACEHOLDER";

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("hash", hash);
        // activate_mode is whatever the description callback last set, or "voice" if it has not
        // run yet.
        params.put("activate_mode", activateMode);

        ApiClientHelper.setupHttpClient(callback);
        api = new AQuery(this);
        // Passing the params map makes AQuery post them as form parameters to
        // sendAccountRestoreCodeUrl.
        api.ajax(ApiUrls.sendAccountRestoreCodeUrl(), params, JSONObject.class, callback);
    }
}
