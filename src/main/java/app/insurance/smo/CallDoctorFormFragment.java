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

/**
 * Dialog form that edits a PatientInfo passed under "card". collectFormData writes the text fields
 * back into the same object.
 */
public class CallDoctorFormFragment extends DialogFragment implements View.OnClickListener {

    private CheckBox noSmoCheckBox;
    private Button firstOptionButton, secondOptionButton;
    private EditText lastNameField, firstNameField, patronymicField, smoField, birthDateField, phoneField, addressField, selectedOptionField, optionField;
    private LinearLayout selectorLayout;
    private TextInputLayout formLayout, smoInputLayout;
    private BaseActivity navigationHost;
    private PatientInfo cardModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null root means the layout's own root layout_* attributes are not applied against
        // container.
        View v = inflater.inflate(R.layout.fragment_call_doctor_form, null);

        // The host activity must be an AppContext, or this cast throws.
        navigationHost = (BaseActivity) getActivity();
        selectorLayout = (LinearLayout) v.findViewById(R.id.selectorLayout);
        formLayout = (TextInputLayout) v.findViewById(R.id.rl2);
        smoInputLayout = (TextInputLayout) v.findViewById(R.id.smo_rl);
        noSmoCheckBox = (CheckBox) v.findViewById(R.id.cb_no_smo);
        noSmoCheckBox.setOnClickListener(this);

        firstOptionButton = (Button) v.findViewById(R.id.factory_primary);
        secondOptionButton = (Button) v.findViewById(R.id.factory_secondary);
        lastNameField = (EditText) v.findViewById(R.id.surname_value);
        firstNameField = (EditText) v.findViewById(R.id.firstname_value);
        patronymicField = (EditText) v.findViewById(R.id.et_last_name);
        smoField = (EditText) v.findViewById(R.id.birthday_value);
        // Long click is off, so the selection/paste menu is not offered. Typed text passes the
        // letters filter.
        smoField.setLongClickable(false);
        smoField.setFilters(new InputFilter[]{new LettersInputFilter()});
        birthDateField = (EditText) v.findViewById(R.id.et_date);

        phoneField = (EditText) v.findViewById(R.id.policy_number_value);
        phoneField.setLongClickable(false);
        phoneField.setFilters(new InputFilter[]{new DigitsInputFilter()});

        addressField = (EditText) v.findViewById(R.id.snils_value);
        addressField.setLongClickable(false);
        addressField.setFilters(new InputFilter[]{new AddressInputFilter()});

        selectedOptionField = (EditText) v.findViewById(R.id.en_factory_options);
        optionField = (EditText) v.findViewById(R.id.en_ic_options);
        selectedOptionField.setOnClickListener(this);
        optionField.setOnClickListener(this);

        firstOptionButton.setOnClickListener(this);
        secondOptionButton.setOnClickListener(this);

        // Default model, so clicks and collectFormData have a target even without a "card"
        // argument.
        cardModel = new PatientInfo();

        // Arguments must be set; a bundle without "card" keeps the empty model.
        Bundle args = getArguments();
        if (null != args.getParcelable("card")) {
            cardModel = (PatientInfo) args.getParcelable("card");
            lastNameField.setText(cardModel.getFamilyName());
            firstNameField.setText(cardModel.getFirstName());
            patronymicField.setText(cardModel.getMiddleName());
            smoField.setText(cardModel.getBirthday());
            birthDateField.setText(cardModel.getPolicyNumber());
            phoneField.setText(cardModel.getSnils());
            addressField.setText(cardModel.getPassport());
            selectedOptionField.setText(cardModel.getGenderLabel());
            optionField.setText(cardModel.getInsuranceCompanyTitle());
            // An empty, non-null middle name restores the checked box and hidden input. A null
            // middle name leaves it unchecked.
            if (cardModel.getMiddleName() != null && cardModel.getMiddleName().length() == 0) {
                noSmoCheckBox.setChecked(true);
                smoInputLayout.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.en_factory_options: {
                showSelectorLayout();
                break;
            }
            case R.id.en_ic_options: {
                openSmoSelector();
                break;
            }
            case R.id.factory_primary: {
                // The two buttons store codes 379 and 380 as given. The shown label is copied from
                // the button text.
                cardModel.setGender(379);
                selectedOptionField.setText(firstOptionButton.getText().toString());
                selectorLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.factory_secondary: {
                cardModel.setGender(380);
                selectedOptionField.setText(secondOptionButton.getText().toString());
                selectorLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.cb_no_smo: {
                toggleNoSmo();
                break;
            }
        }
    }

    /**
     * Checking hides the input, clears patronymicField and sets the flag to 1. Unchecking shows
     * the input and sets 0 but does not restore the cleared text.
     */
    private void toggleNoSmo() {
        if (noSmoCheckBox.isChecked()) {
            smoInputLayout.setVisibility(View.GONE);
            patronymicField.setText("");
            cardModel.setIgnoreMiddleNameRequired(1);
        } else {
            smoInputLayout.setVisibility(View.VISIBLE);
            cardModel.setIgnoreMiddleNameRequired(0);
        }
    }

    private void showSelectorLayout() {
        formLayout.setVisibility(View.GONE);
        selectorLayout.setVisibility(View.VISIBLE);
    }

    private void openSmoSelector() {
        SmoSelectFragment primitiveListFragment = new SmoSelectFragment();
        navigationHost.showFragment(primitiveListFragment, "smoSelector", true);
    }

    /**
     * Each field goes back to the model property it was filled from in onCreateView. Gender is not
     * read here; the option buttons set it directly.
     */
    public void collectFormData() {
        cardModel.setFamilyName(lastNameField.getText().toString());
        cardModel.setFirstName(firstNameField.getText().toString());
        cardModel.setMiddleName(patronymicField.getText().toString());
        cardModel.setBirthday(smoField.getText().toString());
        cardModel.setPolicyNumber(birthDateField.getText().toString());
        cardModel.setSnils(phoneField.getText().toString());
        cardModel.setPassport(addressField.getText().toString());
    }

}
