/*
 * Dialog form for a patient card. It fills its fields from a PatientInfo passed in the arguments
 * under "card" and keeps that object as the model. Clicking the gender field swaps in a two-button
 * selector, whose choice sets a numeric gender code and the field text. The checkbox hides the
 * middle-name input and flags it as not required. Choosing an insurance company opens
 * SmoSelectFragment through the host activity, and typed text reaches the model only when
 * collectFormData is called.
 */
package app.insurance.smo;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import androidx.fragment.app.DialogFragment;

import ru.galralix.medonline.activity.BaseActivity;
import filters.AddressInputFilter;
import filters.DigitsInputFilter;
import filters.LettersInputFilter;
import app.model.PatientInfo;
import ru.galralix.medonline.R;

public class CallDoctorFormFragment extends DialogFragment implements View.OnClickListener {

    private CheckBox noPatronymicCheckBox;
    private Button maleButton, femaleButton;
    private EditText lastNameField, firstNameField, patronymicField, birthdayField, policyNumberField, snilsField, passportField, genderField, insuranceCompanyField;
    private LinearLayout genderSelectorLayout;
    private TextInputLayout genderInputLayout, patronymicInputLayout;
    private BaseActivity navigationHost;
    /**
     * Starts as a fresh PatientInfo and is replaced by the parcelled card when one is passed; the
     * gender buttons, the checkbox and collectFormData all write into whichever object is current.
     */
    private PatientInfo cardModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's layout parameters have no container to
        // resolve against.
        View v = inflater.inflate(R.layout.fragment_call_doctor_form, null);

        // The host activity must be a BaseActivity, or this cast throws.
        navigationHost = (BaseActivity) getActivity();
        genderSelectorLayout = (LinearLayout) v.findViewById(R.id.selectorLayout);
        genderInputLayout = (TextInputLayout) v.findViewById(R.id.rl2);
        patronymicInputLayout = (TextInputLayout) v.findViewById(R.id.smo_rl);
        noPatronymicCheckBox = (CheckBox) v.findViewById(R.id.cb_no_smo);
        noPatronymicCheckBox.setOnClickListener(this);

        maleButton = (Button) v.findViewById(R.id.factory_primary);
        femaleButton = (Button) v.findViewById(R.id.factory_secondary);
        lastNameField = (EditText) v.findViewById(R.id.surname_value);
        firstNameField = (EditText) v.findViewById(R.id.firstname_value);
        patronymicField = (EditText) v.findViewById(R.id.et_last_name);
        birthdayField = (EditText) v.findViewById(R.id.birthday_value);
        // Long-click is turned off on the filtered fields, so the text selection menu does not
        // open on a long press.
        birthdayField.setLongClickable(false);
        // setFilters replaces every filter already on the field, including a maxLength set in the
        // layout.
        birthdayField.setFilters(new InputFilter[]{new LettersInputFilter()});
        policyNumberField = (EditText) v.findViewById(R.id.et_date);

        snilsField = (EditText) v.findViewById(R.id.policy_number_value);
        snilsField.setLongClickable(false);
        snilsField.setFilters(new InputFilter[]{new DigitsInputFilter()});

        passportField = (EditText) v.findViewById(R.id.snils_value);
        passportField.setLongClickable(false);
        passportField.setFilters(new InputFilter[]{new AddressInputFilter()});

        genderField = (EditText) v.findViewById(R.id.en_factory_options);
        insuranceCompanyField = (EditText) v.findViewById(R.id.en_ic_options);
        genderField.setOnClickListener(this);
        insuranceCompanyField.setOnClickListener(this);

        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);

        cardModel = new PatientInfo();

        Bundle args = getArguments();
        // getArguments() is used without a null check, so the fragment must be given an arguments
        // Bundle even when no card is passed.
        if (null != args.getParcelable("card")) {
            cardModel = args.getParcelable("card");
            lastNameField.setText(cardModel.getFamilyName());
            firstNameField.setText(cardModel.getFirstName());
            patronymicField.setText(cardModel.getMiddleName());
            birthdayField.setText(cardModel.getBirthday());
            policyNumberField.setText(cardModel.getPolicyNumber());
            snilsField.setText(cardModel.getSnils());
            passportField.setText(cardModel.getPassport());
            genderField.setText(cardModel.getGenderLabel());
            insuranceCompanyField.setText(cardModel.getInsuranceCompanyTitle());
            // Only an empty, non-null middle name pre-checks the box and hides the input; a null
            // one leaves the default state, and the ignore flag on the model is not set here.
            if (cardModel.getMiddleName() != null && cardModel.getMiddleName().length() == 0) {
                noPatronymicCheckBox.setChecked(true);
                patronymicInputLayout.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        // One listener serves every clickable view and dispatches on the view id; unlisted ids are
        // ignored.
        switch (view.getId()) {
            case R.id.en_factory_options: {
                showGenderSelector();
                break;
            }
            case R.id.en_ic_options: {
                openSmoSelector();
                break;
            }
            case R.id.factory_primary: {
                // Stores the gender code, copies the button's label into the field, then swaps the
                // selector back out for the text field.
                cardModel.setGender(379);
                genderField.setText(maleButton.getText().toString());
                genderSelectorLayout.setVisibility(View.GONE);
                genderInputLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.factory_secondary: {
                cardModel.setGender(380);
                genderField.setText(femaleButton.getText().toString());
                genderSelectorLayout.setVisibility(View.GONE);
                genderInputLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.cb_no_smo: {
                toggleNoPatronymic();
                break;
            }
        }
    }

    private void toggleNoPatronymic() {
        // CheckBox toggles its state before the click listener runs, so isChecked already gives
        // the new state.
        if (noPatronymicCheckBox.isChecked()) {
            patronymicInputLayout.setVisibility(View.GONE);
            // Clearing the text means a later collectFormData stores an empty middle name.
            patronymicField.setText("");
            cardModel.setIgnoreMiddleNameRequired(1);
        } else {
            patronymicInputLayout.setVisibility(View.VISIBLE);
            // Unchecking shows the input again but does not bring back text cleared earlier.
            cardModel.setIgnoreMiddleNameRequired(0);
        }
    }

    private void showGenderSelector() {
        genderInputLayout.setVisibility(View.GONE);
        genderSelectorLayout.setVisibility(View.VISIBLE);
    }

    private void openSmoSelector() {
        SmoSelectFragment smoSelectFragment = new SmoSelectFragment();
        // Uses navigationHost, which is set in onCreateView, so this only works after the view has
        // been created.
        navigationHost.showFragment(smoSelectFragment, "smoSelector", true);
    }

    /**
     * Copies the text of seven fields into cardModel and must run after onCreateView. The gender
     * and insurance-company text fields are not read here; gender reaches the model only through
     * the buttons.
     */
    public void collectFormData() {
        cardModel.setFamilyName(lastNameField.getText().toString());
        cardModel.setFirstName(firstNameField.getText().toString());
        cardModel.setMiddleName(patronymicField.getText().toString());
        cardModel.setBirthday(birthdayField.getText().toString());
        cardModel.setPolicyNumber(policyNumberField.getText().toString());
        cardModel.setSnils(snilsField.getText().toString());
        cardModel.setPassport(passportField.getText().toString());
    }

}
