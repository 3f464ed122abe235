/*
 * Drives a patient account registration screen through successive panels: phone entry, a
 * personal-data form hosted in a fragment, an agreement panel, and an activation-code panel with a
 * 60-second resend lock. Each resume fetches a server description that sets the info text, the
 * code hint and the activation mode; in "sms" mode a broadcast receiver enters a received code and
 * verifies it at once. submitRegistration posts the form and, unless the server reports the
 * account already activated, switches to code entry, after which requestActivationCode and
 * verifyActivationCode post the phone with the mode or with the typed code. The phone, profile and
 * activateMode fields are shared by these calls, so phone must be set by submitRegistration or by
 * the activation-request intent before a code is requested or verified.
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
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Support.SupportActivity;

import app.model.PatientInfo;
import app.model.SmoItem;

import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;

import app.insurance.listeners.ListActionListener;
import app.insurance.listeners.SmoSelectListener;

import app.insurance.smo.CallDoctorFormFragment;
import app.insurance.smo.DatePickerFragment;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import com.androidquery.AQuery;

import util.CacheHelper;
import util.Dialogs;
import util.PhoneInputFilter;
import util.PhoneFormatter;
import util.ResourceUtils;
import util.ServiceInitializer;

/**
 * Handles clicks for all seven wired views itself and receives date and insurance-company
 * selections, writing each into profile and into the matching input of the form fragment.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, DatePickerFragment.OnDateSelectListener, SmoSelectListener {

    /**
     * Sent as activate_mode with both the registration and the code request; replaced by the
     * server's mode once fetchDescription answers, so a request made before that sends "voice".
     */
    private String activateMode;
    /**
     * Last value delivered by the SMS broadcast: 0 when the extra is absent, -5 for the timeout
     * case, and only positive values are typed into codeInput and verified.
     */
    private int smsCode;
    private BroadcastReceiver smsReceiver;
    /**
     * Set from the intent extras on the activation path or from the formatted input in
     * submitRegistration; both code requests and verification post this value, not the raw input.
     */
    private String phone;
    /**
     * Holds the personal data sent at registration; onSmoSelected and onDateSelected write the
     * insurance company id and birthday into it directly.
     */
    private PatientInfo profile;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText passwordRepeatInput;
    private EditText codeInput;
    private TextView infoText;
    private LinearLayout phonePanel;
    private LinearLayout codePanel;
    private TextView timerText;
    private ScrollView agreementScroll;
    private ScrollView formScroll;
    private CheckBox agreementCheckBox;
    /**
     * Read once at creation and posted with the registration request.
     */
    private String devicePhones;
    private CallDoctorFormFragment formFragment;
    private FragmentTransaction fragmentTransaction;
    private Button backButton;
    private Button nextButton;
    private Button agreeButton;
    private Button registerButton;
    private Button confirmCodeButton;
    private Button sendCodeButton;
    private TextView linkText;
    private TextView supportLink;
    private EditText phoneInput;
    /**
     * Kept so a later showCodeEntry and onDestroy can cancel a countdown still running, which
     * would otherwise keep updating views.
     */
    private CountDownTimer codeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);

        super.onCreate(savedInstanceState);

        setupToolbar();

        // No receiver exists until the server's mode is "sms"; onPause unregisters only a registered
        // one.
        activateMode = "voice";

        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        passwordRepeatInput = (EditText) findViewById(R.id.input_password_repeat);
        codeInput = (EditText) findViewById(R.id.input_code);
        infoText = (TextView) findViewById(R.id.info_text);
        linkText = (TextView) findViewById(R.id.link_text);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        phonePanel = (LinearLayout) findViewById(R.id.phone_panel);
        codePanel = (LinearLayout) findViewById(R.id.code_panel);
        timerText = (TextView) findViewById(R.id.timer_text);
        agreementScroll = (ScrollView) findViewById(R.id.agreement_scroller);
        formScroll = (ScrollView) findViewById(R.id.form_scroller);
        agreementCheckBox = (CheckBox) findViewById(R.id.agree_checkbox);

        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(this);
        registerButton = (Button) findViewById(R.id.button_register);
        registerButton.setOnClickListener(this);
        agreeButton = (Button) findViewById(R.id.button_agree);
        agreeButton.setOnClickListener(this);
        // The view with id button_resend triggers verification of the typed code, while
        // button_code below asks for a new code.
        confirmCodeButton = (Button) findViewById(R.id.button_resend);
        confirmCodeButton.setOnClickListener(this);
        sendCodeButton = (Button) findViewById(R.id.button_code);
        sendCodeButton.setOnClickListener(this);
        supportLink = (TextView) findViewById(R.id.support_link);
        supportLink.setOnClickListener(this);
        supportLink.setTextColor(Color.BLUE);
        supportLink.setPaintFlags(supportLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        phoneInput = (EditText) findViewById(R.id.input_phone);
        phoneInput.setFilters(new InputFilter[] { new PhoneInputFilter() });

        // Start on the phone step; the form and agreement panels appear only through the Next and
        // Agree buttons.
        phonePanel.setVisibility(View.VISIBLE);
        formScroll.setVisibility(View.GONE);
        agreementScroll.setVisibility(View.GONE);

        // Handed to the fragment under the "card" argument key before the fragment is attached.
        profile = new PatientInfo();

        devicePhones = getPhoneNumber();

        formFragment = new CallDoctorFormFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("card", profile);
        formFragment.setArguments(bundle);

        // commitAllowingStateLoss commits even after the state has been saved, so the add is not
        // rejected if creation races a state save.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.replace_frame, formFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // The shared home menu is reused, with its call action hidden on this screen.
        menu.findItem(R.id.action_call_phone).setVisible(false);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered only when the "sms" mode is selected on the registration
        // path, and onResume registers it again. smsReceiver is non-null only while registered.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick or finish touches views of a destroyed activity.
        if (codeTimer != null) codeTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each return to the screen fetches the description again and, on
        // the activation path, sends a new code request.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("REQUEST_ACTIVATION_CODE")) {
            phone = extras.getString("REQUEST_ACTIVATION_PHONE");

            // The activation path skips the phone, form and agreement steps; showCodeEntry reveals
            // the code panel once the request succeeds.
            phonePanel.setVisibility(View.GONE);
            formScroll.setVisibility(View.GONE);
            agreementScroll.setVisibility(View.GONE);

            fetchDescription(new ListActionListener() {

                @Override
                public void onConfirmFormFailed(String error) { }

                @Override
                public void onConfirmFormLoaded(String mode, String action, String description) {
                    infoText.setText(description);
                    codeInput.setHint(action);
                    activateMode = mode;
                    // Requested only after the mode has arrived so that activate_mode carries the
                    // server's choice; the failure callbacks do nothing, so on failure no code is
                    // requested.
                    requestActivationCode();
                }
            });

            // Returning here means no SMS receiver is registered on the activation path, even when
            // the mode is "sms".
            return;
        }

        fetchDescription(new ListActionListener() {

            @Override
            public void onConfirmFormFailed(String error) { }

            @Override
            public void onConfirmFormLoaded(String mode, String action, String description) {
                infoText.setText(description);
                codeInput.setHint(action);
                activateMode = mode;
                // Only the exact string "sms" registers a receiver; any other mode leaves code
                // entry to the user.
                if (activateMode.equals("sms")) {
                    IntentFilter filter = new IntentFilter(ServiceInitializer.ACTION_SMS_CODE);
                    // A mode that arrived while paused registered one already.
                    if (smsReceiver != null) unregisterReceiver(smsReceiver);
                    smsReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            smsCode = intent.getIntExtra(ServiceInitializer.EXTRA_SMS_CODE, 0);
                            // A value of -5 only shows a timeout notice; because it is not
                            // positive, no code is entered.
                            if (smsCode == -5) {
                                Dialogs.showMessage("Вышло время ожидания SMS с кодом активации");
                            }
                            if (smsCode > 0) {
                                codeInput.setText(String.valueOf(smsCode));
                                verifyActivationCode();
                            }
                        }
                    };
                    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this
                    // app.
                    ContextCompat.registerReceiver(RegisterActivity.this, smsReceiver, filter,
                            ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            }
        });
    }

    @Override
    public void onSmoSelected(SmoItem smo) {
        profile.setInsuranceCompanyId(smo.getId());
        // Relies on the fragment's view already existing; getView returns null before the fragment
        // has created it.
        EditText smoInput = (EditText) formFragment.getView().findViewById(R.id.en_ic_options);
        smoInput.setText(smo.getName());
    }

    @Override
    public void onDateSelected(Calendar date) {
        // Formats day, month and four-digit year with dots, so 5 March 1990 becomes "05.03.1990";
        // the same string goes to profile and to the visible field.
        String value = String.format("%1$td.%1$tm.%1$tY", date);
        profile.setBirthday(value);
        EditText dateInput = (EditText) formFragment.getView().findViewById(R.id.birthday_value);
        dateInput.setText(value);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                finish();
                break;

            case R.id.button_next:
                showFormPanel();
                break;

            case R.id.button_register:
                submitRegistration();
                break;

            case R.id.button_agree:
                // Agree does nothing until the checkbox is ticked, then moves from the form to the
                // agreement panel.
                if (agreementCheckBox.isChecked()) {
                    showAgreementPanel();
                }
                break;

            case R.id.button_resend:
                verifyActivationCode();
                break;

            case R.id.button_code:
                requestActivationCode();
                break;

            case R.id.support_link:
                openSupport();
                break;
        }
    }

    /**
     * Shared by the success dialogs in both verifyActivationCode and submitRegistration.
     */
    private class ExitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Confirming the success dialog drops the stored session and opens login.
            CacheHelper.clear(activity);
        }
    }

    /**
     * Posts the stored phone and the current contents of codeInput; called by the verify button
     * and automatically by the SMS receiver.
     */
    private void verifyActivationCode() {
        AjaxCallback listener = new AjaxCallback() {
            @Override
            public void callback(String url, Object o, AjaxStatus info) {
                onResponse(url, (JSONObject)o, info);
            }

            public void onResponse(String url, JSONObject response, AjaxStatus info) {
                progressBar.setVisibility(View.GONE);
                // A non-200 status is reported by ApiClientHelper.showError; only a 200 body is
                // parsed.
                if (info.getCode() == 200) {
                    int resultCode;
                    try {
                        // A body without an integer "result" is treated as fatal: a message is
                        // shown and the activity closes.
                        resultCode = response.getInt("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Dialogs.showMessage("Ошибка ответа сервера. Обратитесь в службу поддержки.");
                        finish();
                        return;
                    }
                    // Only result 1 counts as success; any other result with no "error" key just
                    // hides the progress bar and shows nothing.
                    if (resultCode == 1) {
                        Dialogs.createDialog(activity, ResourceUtils.getString(R.string.account_registered),
                                ResourceUtils.getString(R.string.login_start),
                                ResourceUtils.getString(R.string.step_start),
                                new ExitDialogListener(), R.style.Base_Theme_DialogLight, false).show();
                    } else if (response.has("error")) {
                        // Stays empty if "error" exists but cannot be read as a string, so the
                        // notice dialog then has an empty message.
                        String errorMessage = "";
                        try {
                            errorMessage = response.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Dialogs.createDialog(activity, ResourceUtils.getString(R.string.notice), errorMessage, null, null,
                                R.style.Base_Theme_DialogLight, true).show();
                    }
                } else {
                    ApiClientHelper.showError(activity, info);
                }
            }
        };

        // The progress bar is hidden again at the start of every response branch.
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        ApiClientHelper.setupHttpClient(listener);

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("code", codeInput.getText().toString());

        api = new AQuery(this);
        api.ajax(ApiUrls.checkAccountActivateCodeUrl(), params, JSONObject.class, listener);
    }

    /**
     * Checks run in order and stop at the first failure, so only one message is shown per attempt.
     */
    private Boolean validateForm() {
        if (!profile.validate()) {
            Dialogs.showMessage(profile.getValidationErrorsText());
            return false;
        }
        // Length counts characters, so "12345" is rejected and "123456" passes.
        if (passwordInput.getText().length() < 6) {
            Dialogs.showMessage("Пароль должен быть не менее 6 символов");
            return false;
        }
        // Compared as strings, so any difference, including trailing spaces, fails.
        if (!passwordInput.getText().toString().equals(passwordRepeatInput.getText().toString())) {
            Dialogs.showMessage("Пароль и Повтор пароля не совпадают");
            return false;
        }
        return true;
    }

    private void openSupport() {
        Intent intent = new Intent(this, SupportActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing SupportActivity forward and finishes the
        // activities above it in the task instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showFormPanel() {
        phonePanel.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_out_left_to_right));
        phonePanel.setVisibility(View.GONE);
        formScroll.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_in_left_to_right));
        formScroll.setVisibility(View.VISIBLE);
    }

    private void showAgreementPanel() {
        formScroll.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_out_left_to_right));
        formScroll.setVisibility(View.GONE);
        agreementScroll.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_in_left_to_right));
        agreementScroll.setVisibility(View.VISIBLE);
    }

    private void showCodeEntry() {
        // The phone panel is hidden too because the activation path reaches this panel straight
        // from the phone step.
        phonePanel.setVisibility(View.GONE);
        agreementScroll.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_out_left_to_right));
        agreementScroll.setVisibility(View.GONE);
        codePanel.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_in_left_to_right));
        codePanel.setVisibility(View.VISIBLE);
        codeInput.requestFocus();
        // The request-code button stays hidden while the countdown runs and reappears in onFinish,
        // which limits new requests to one per 60 seconds.
        sendCodeButton.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        // Ticks once per second for 60 s. The shown value is whole seconds left, so 42500 ms shows
        // 42. The first tick usually shows 59. A new lock replaces the one still running.
        if (codeTimer != null) codeTimer.cancel();
        codeTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onFinish() {
                timerText.setVisibility(View.GONE);
                sendCodeButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(getString(R.string.timer_text, millisUntilFinished / 1000));
            }
        }.start();
    }

    /**
     * Phone format is checked first, then the fragment's data is gathered and the profile and
     * passwords are validated; any failure returns before storing the login or sending anything.
     */
    private void submitRegistration() {
        phone = PhoneFormatter.format(phoneInput.getText().toString());
        // The formatted number must be exactly 12 characters. Validation runs on the formatted
        // value, while setStoredLogin stores the raw text.
        if (phone.length() != 12) {
            Dialogs.showMessage(ResourceUtils.getString(R.string.format_phonenumber));
            return;
        }

        // Must run before validateForm, which checks profile.
        formFragment.collectFormData();
        if (!validateForm()) {
            return;
        }

        // Stored only after validation passes, so a rejected form leaves the stored login
        // unchanged.
        setStoredLogin(phoneInput.getText().toString());

        AjaxCallback listener = new AjaxCallback() {
            @Override
            public void callback(String url, Object o, AjaxStatus info) {
                onResponse(url, (JSONObject)o, info);
            }

            public void onResponse(String url, JSONObject response, AjaxStatus info) {
                progressBar.setVisibility(View.GONE);
                if (info.getCode() == 200) {
                    int resultCode;
                    try {
                        resultCode = response.getInt("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Dialogs.showMessage("Ошибка ответа сервера result. Обратитесь в службу поддержки.");
                        finish();
                        return;
                    }
                    if (resultCode == 1) {
                        try {
                            // With result 1, a data object must be present; its absence is treated
                            // as fatal and closes the activity.
                            if (response.has("data")) {
                                JSONObject data = response.getJSONObject("data");
                                // Only activated equal to 1 ends registration here; a missing key
                                // or any other value leads to code entry.
                                if (data.has("activated") && data.getInt("activated") == 1) {
                                    Dialogs.createDialog(activity, ResourceUtils.getString(R.string.account_registered),
                                            ResourceUtils.getString(R.string.login_start),
                                            ResourceUtils.getString(R.string.step_start),
                                            new ExitDialogListener(), R.style.Base_Theme_DialogLight, false).show();
                                } else {
                                    // showCodeEntry hides the agreement panel, as registration is
                                    // submitted from that step, and starts the resend countdown.
                                    showCodeEntry();
                                }
                            } else {
                                Dialogs.showMessage("Ошибка ответа сервера data. Обратитесь в службу поддержки.");
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            // A data field of the wrong type lands here; the message is shown and
                            // the activity stays open.
                            Dialogs.showMessage("Неверный формат ответа");
                        }
                    } else if (response.has("error")) {
                        String errorMessage = "";
                        try {
                            errorMessage = response.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Dialogs.createDialog(activity, ResourceUtils.getString(R.string.notice), errorMessage, null, null,
                                R.style.Base_Theme_DialogLight, true).show();
                    }
                } else {
                    ApiClientHelper.showError(activity, info);
                }
            }
        };

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        // Earlier error display is cleared before the request so the user sees only the errors
        // from this attempt.
        this.clearErrors();
        Map<String, String> params = new HashMap<String, String>();
        params.put("second-name", profile.getFamilyName());
        params.put("first-name", profile.getFirstName());
        params.put("third-name", profile.getMiddleName());
        params.put("birthday", profile.getBirthday());
        // Gender and insurance company id are sent as their decimal string forms, for example an
        // id of 7 becomes "7".
        params.put("sex", String.valueOf(profile.getGender()));
        params.put("strahovaya_kompaniya", String.valueOf(profile.getInsuranceCompanyId()));
        params.put("polis", profile.getPolicyNumber());
        params.put("snils", profile.getSnils());
        params.put("passport", profile.getPassport());
        params.put("phone", phone);
        params.put("email", emailInput.getText().toString());
        params.put("password", passwordInput.getText().toString());
        params.put("password_repeat", passwordRepeatInput.getText().toString());
        String hash = "\n" + '\r';
        hash += "YOUR_API_HASH";
        params.put("hash", hash);
        // Sent as "true" or "false", from String.valueOf of the profile's flag.
        params.put("ignore-third-name-required", String.valueOf(profile.getIgnoreMiddleNameRequired()));
        params.put("activate_mode", activateMode);
        // The device number goes as a single string under one array-style key.
        params.put("devicePhones[]", devicePhones);


        ApiClientHelper.setupHttpClient(listener);

        api = new AQuery(this);
        api.ajax(ApiUrls.addAccountUrl(), params, JSONObject.class, listener);
    }

    /**
     * Sends the phone with the current mode; called from onResume on the activation path and by
     * the button shown once the countdown ends.
     */
    private void requestActivationCode() {
        AjaxCallback listener = new AjaxCallback() {
            @Override
            public void callback(String url, Object o, AjaxStatus info) {
                onResponse(url, (JSONObject)o, info);
            }

            public void onResponse(String url, JSONObject response, AjaxStatus info) {
                progressBar.setVisibility(View.GONE);
                if (info.getCode() == 200) {
                    int resultCode;
                    try {
                        resultCode = response.getInt("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Dialogs.showMessage("Ошибка ответа сервера. Обратитесь в службу поддержки.");
                        finish();
                        return;
                    }
                    if (resultCode == 1) {
                        // Each success restarts the 60-second countdown and empties codeInput so
                        // an old code is not verified again.
                        showCodeEntry();
                        Dialogs.showMessage(getString(R.string.verification_send));
                        codeInput.setText("");
                    } else if (response.has("error")) {
                        String errorMessage = "";
                        try {
                            errorMessage = response.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Unlike the other error branches, this one uses a plain message instead
                        // of a notice dialog.
                        Dialogs.showMessage(errorMessage);
                    }
                } else {
                    ApiClientHelper.showError(activity, info);
                }
            }
        };

        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        ApiClientHelper.setupHttpClient(listener);

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("activate_mode", activateMode);

        api = new AQuery(this);
        api.ajax(ApiUrls.sendAccountActivateCodeUrl(), params, JSONObject.class, listener);
    }

}
