/*
 * Creates a new patient card or edits an existing one, using a form fragment that works on a clone
 * of the card passed in the "cardModel" extra. onCreate builds the clone and hosts
 * CallDoctorFormFragment, and the date and insurance-company pickers write straight into that
 * clone and the form's fields. Saving runs validation and a confirmation dialog, then
 * SaveChangesListener either posts the whole new card in one request or posts one request per
 * changed field. The per-field posts share pendingRequests and errors, and finishIfDone closes the
 * screen with result 1 only after the last response has arrived and none added an error.
 */
package ru.galralix.medonline.activity.Cards;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.AQuery;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;

import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.insurance.smo.CallDoctorFormFragment;
import app.insurance.smo.DatePickerFragment;
import app.insurance.listeners.SmoSelectListener;
import app.model.PatientInfo;
import app.model.SmoItem;

import ru.galralix.medonline.activity.BaseDrawerActivity;

import ru.galralix.medonline.R;

import util.CacheHelper;
import util.Dialogs;
import util.FieldLabels;
import util.ResourceUtils;

public class CardEditActivity extends BaseDrawerActivity  implements View.OnClickListener, DatePickerFragment.OnDateSelectListener, SmoSelectListener {
    private TextView linkView;
    private Button saveButton;
    private TextInputLayout confidantReasonLayout;
    private CheckBox confidantCheckBox;
    private EditText confidantReasonInput;

    private FragmentTransaction fragmentTransaction;
    private CallDoctorFormFragment formFragment;

    /**
     * originalCard holds the card as received, or a blank one for creation, and supplies the id
     * and the values the save step compares against; editedCard is its clone and takes every user
     * change.
     */
    private PatientInfo originalCard;
    private PatientInfo editedCard;
    /**
     * Messages from the per-field responses. SaveChangesListener recreates it before any field is
     * sent, and finishIfDone shows all of it in one message.
     */
    private ArrayList errors;
    /**
     * Count of field posts still waiting for a response. sendFieldChange raises it before each
     * request is issued, and the request's callback lowers it.
     */
    private int pendingRequests = 0;

    /**
     * New cards are sent whole in one post. Result 1 closes the screen with result code 1, 304
     * ends the session through CacheHelper.clear, and any other result shows the server's "error"
     * text and keeps the screen open.
     */
    private void sendNewCard()
    {
        // Callback for the single creation post. The progress bar shown below is hidden as soon as
        // any response arrives, whatever its outcome.
        AjaxCallback responseCallback = new AjaxCallback() {

            @Override
            public void callback(String url, Object rawData, AjaxStatus response) {
                handleResponse(url, (JSONObject) rawData, response);
            }

            public void handleResponse(String url, JSONObject jsonData, AjaxStatus response)
            {
                progressBar.setVisibility(View.GONE);
                if (response.getCode() == 200)
                {
                    try
                    {
                        if (jsonData.getInt("result") == 304)
                        {
                            CacheHelper.clear(activity);
                        } else if (jsonData.getInt("result") != 1)
                        {
                            Dialogs.createDialog(
                                    activity,
                                    ResourceUtils.getString(R.string.error_response),
                                    jsonData.getString("error"),
                                    null,
                                    null,
                                    R.style.AboutDialog,
                                    true
                            ).show();

                        } else {
                            setResult(1, new Intent());
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body without a readable "result" shows a fixed message and leaves the
                        // screen open, so the user can try again.
                        Dialogs.showMessage("Неверный формат ответа");
                    }

                } else {
                    ApiClientHelper.showError(activity, response);
                }

            }
        };

        progressBar.setVisibility(View.VISIBLE);
        ApiClientHelper.setupHttpClient(responseCallback);
        responseCallback.cookie("PHPSESSID", sessionId);

        // Keys are the server's field names. The confidant reason text is sent whatever the
        // checkbox state, next to sure as "1" or "0".
        Map params = new HashMap();
        params.put("sname", editedCard.getFamilyName());
        params.put("fname", editedCard.getFirstName());
        params.put("lname", editedCard.getMiddleName());
        params.put("ignore-lname-required", String.valueOf(
                editedCard.getIgnoreMiddleNameRequired()));
        params.put("birthday", editedCard.getBirthday());
        params.put("sex", String.valueOf(editedCard.getGender()));
        params.put("strahovaya_kompaniya", String.valueOf(editedCard.getInsuranceCompanyId()));
        params.put("polis", editedCard.getPolicyNumber());
        params.put("snils", editedCard.getSnils());
        params.put("passport", editedCard.getPassport());
        params.put("sure", confidantCheckBox.isChecked() ? "1" : "0");
        params.put("confidant_reason", confidantReasonInput.getText().toString());

        api = new AQuery(this);
        api.ajax(ApiUrls.addUserCardUrl(), params,
                JSONObject.class, responseCallback);
    }

    /**
     * Posts one changed field of an existing card as card id, field label and new value. Each call
     * raises pendingRequests, and its callback records any failure in errors, lowers the counter
     * and calls finishIfDone, so the screen reacts once to the whole batch.
     */
    private void sendFieldChange(final Long cardId, String fieldName, String newValue)
    {
        pendingRequests++;

        AjaxCallback responseCallback = new AjaxCallback() {

            @Override
            public void callback(String url, Object rawData, AjaxStatus response) {
                handleResponse(url, (JSONObject) rawData, response);
            }

            public void handleResponse(String url, JSONObject jsonData, AjaxStatus response)
            {
                if (response.getCode() == 200)
                {
                    try
                    {
                        // A 304 ends the session through CacheHelper.clear but adds nothing to
                        // errors.
                        if (jsonData.getInt("result") == 304)
                        {
                            CacheHelper.clear(activity);
                        } else if (jsonData.getInt("result") != 1)
                        {
                            // Rejections are collected rather than shown at once, so several
                            // failing fields end up in one message.
                            errors.add(jsonData.getString("error"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        errors.add("Неверный формат ответа");
                    }

                } else {
                    ApiClientHelper.showError(activity, response);
                    // A failed post is an error too, so finishIfDone keeps the screen open.
                    errors.add(response.getCode() + "(" + response.getMessage() + ")");
                }

                pendingRequests--;
                finishIfDone();
            }
        };

        ApiClientHelper.setupHttpClient(responseCallback);
        responseCallback.cookie("PHPSESSID", sessionId);

        Map params = new HashMap();
        params.put("card", String.valueOf(cardId));
        params.put("field", fieldName);
        params.put("newValue", newValue);

        api = new AQuery(this);
        api.ajax(ApiUrls.setCardFieldValueUrl(), params,
                JSONObject.class, responseCallback);
    }

    /**
     * Does nothing while responses are pending. After the last one it hides the progress bar and
     * either shows the errors through ArrayList.toString, so two rejections read "[first,
     * second]", or sets result 1 and closes.
     */
    private void finishIfDone()
    {
        if (pendingRequests > 0) return;

        progressBar.setVisibility(View.GONE);

        if (errors.size() > 0)
        {
            Dialogs.showMessage(errors.toString());

        } else {
            setResult(1, new Intent());
            finish();
        }
    }

    @Override
    public void onSmoSelected(SmoItem model)
    {
        editedCard.setInsuranceCompanyId(model.getId());

        // The form fragment's view must already exist here, since the chosen company's name is
        // written into its en_ic_options field; the id goes to editedCard so the save step can
        // compare it.
        EditText insuranceCompanyField = (EditText) formFragment.getView().findViewById(R.id.en_ic_options);

        insuranceCompanyField.setText(model.getName());
    }

    @Override
    public void onDateSelected(Calendar calendar)
    {
        // Day, month and year with zero padding, so 7 March 1990 gives "07.03.1990"; the same text
        // goes into editedCard and the form field.
        String newBirthday = String.format("%1$td.%1$tm.%1$tY", calendar);

        editedCard.setBirthday(newBirthday);

        EditText birthdayEdit = (EditText) formFragment.getView().findViewById(R.id.birthday_value);

        birthdayEdit.setText(newBirthday);
    }

    @Override
    public void onClick(View btn)
    {
        // The steps run in order: form input is gathered, the card validates itself, then the
        // confidant rule is checked, and only when all pass does the confirmation dialog appear.
        if (btn.getId() == R.id.save_btn) {

            clearErrors();
            formFragment.collectFormData();

            if (!editedCard.validate())
            {
                Dialogs.showMessage(editedCard.getValidationErrorsText());
                return;
            }

            // The rule applies only while the box is checked and needs at least three characters:
            // "ab" is refused, "abc" passes.
            if (confidantCheckBox.isChecked() && confidantReasonInput.length() < 3)
            {
                Dialogs.showMessage("Укажите, на каком основании Вы являетесь " +
                        "доверенным лицом пациента. Например, Семейные нужды.");
                return;
            }

            Dialogs.createDialog(
                    activity,
                    "Работа с картой",
                    "Применить изменения?",
                    "Да",
                    new SaveChangesListener(),
                    "Нет",
                    null,
                    R.style.AboutDialog,
                    true
            ).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_edit);
        setTitle(R.string.lbl_cards_view_title);

        confidantReasonLayout = (TextInputLayout) findViewById(R.id.confidant_reason_layout);
        confidantReasonInput = (EditText) findViewById(R.id.confidant_reason_field);
        confidantCheckBox = (CheckBox) findViewById(R.id.confidant_cb);

        confidantCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                confidantReasonLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // The caller must pass a PatientInfo under "cardModel", and an id of 0 marks creation.
        originalCard = (PatientInfo) getIntent().getExtras().getParcelable("cardModel");

        // Creation starts from a blank PatientInfo instead of the passed one. Editing hides the
        // confidant checkbox because only sendNewCard sends its state.
        if (originalCard.getId() == 0)
        {
            originalCard = new PatientInfo();
            setTitle("Создание карты");

        } else {
            confidantCheckBox.setVisibility(View.GONE);
            setTitle("Редактирование карты");
        }

        linkView = (TextView) findViewById(R.id.link_view);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        errorText = (TextView) findViewById(R.id.message);

        saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        formFragment = new CallDoctorFormFragment();
        Bundle fragmentArgs = new Bundle();

        try
        {
            // The fragment gets the clone, not originalCard, so originalCard keeps the values the
            // save step compares against.
            editedCard = originalCard.clone();
        } catch (CloneNotSupportedException ex) {}
        fragmentArgs.putParcelable("card", editedCard);

        formFragment.setArguments(fragmentArgs);

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.replace_frame, formFragment);
        // commitAllowingStateLoss lets the add go through even if the activity state has already
        // been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The shared main menu is reused with its settings item hidden.
        menu.findItem(R.id.action_settings).setVisible(false);

        return true;
    }

    /**
     * Runs when the save confirmation is accepted. Cards with id > 0 post one request per changed
     * field; other cards go through sendNewCard.
     */
    private class SaveChangesListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Nothing is sent when ensureLoggedIn returns false.
            if (!ensureLoggedIn()) return;

            // Fields are read from originalCard's class, and the same Field objects then read both
            // cards.
            Field[] fields = originalCard.getClass().getDeclaredFields();

            if (originalCard.getId() > 0)
            {
                errors = new ArrayList();
                int fieldsChanged = 0;

                for (Field field : fields)
                {
                    field.setAccessible(true);
                    Class fieldType = field.getType();

                    // Only int, Integer and String fields are compared, so fields of other types
                    // are never sent as changes; ignoreLnameRequired is also skipped by name.
                    if (fieldType == Integer.class || fieldType == int.class || fieldType == String.class)
                    {
                        try
                        {
                            if (!field.getName().equals("ignoreLnameRequired"))
                            {
                                // Null on both sides, or null before and empty text after, counts
                                // as unchanged. A field that was null and is now "" is skipped,
                                // while null to "abc" goes on to the comparison.
                                if ((field.get(originalCard) != null ||
                                        field.get(editedCard) != null) && (field.get(originalCard)
                                        != null || !field.get(editedCard).toString().isEmpty()))
                                {
                                    // Boxed values are compared with equals, so an int field going
                                    // from 2 to 3 is sent as "3".
                                    if (!field.get(editedCard).equals(field.get(originalCard)))
                                    {
                                        fieldsChanged++;
                                        // The server name comes from the FieldLabels map, keyed by
                                        // the Java field name.
                                        sendFieldChange(editedCard.getId(), FieldLabels.getFieldLabels()
                                                .get(field.getName()), field.get(editedCard).toString());
                                    }
                                }
                            }

                        } catch (IllegalAccessException ex) {}
                    }
                }

                // With no change nothing is posted and the screen closes without setting result 1,
                // so CardViewActivity, which reacts only to result 1 for request 1, stays open.
                if (fieldsChanged > 0)
                {
                    // The bar stays up until finishIfDone sees the last response.
                    progressBar.setVisibility(View.VISIBLE);

                } else {
                    finish();
                }

            } else {
                sendNewCard();
            }
        }
    }
}
