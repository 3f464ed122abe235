/*
 * Shows one patient card read from the "cardModel" extra and offers edit, delete and a search
 * screen for it. bindCardViews fills the labels on every onResume. Editing starts CardEditActivity
 * with request code 1, and when that returns result 1 this screen passes result 1 on and closes.
 * Deleting asks for confirmation, then DeleteCardListener swaps the card panel for a progress
 * panel, posts the card id and closes the screen according to the server's answer.
 */
package ru.galralix.medonline.activity.Cards;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;

import com.androidquery.AQuery;

import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.model.PatientInfo;

import ru.galralix.medonline.activity.BaseActivity;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Record.MoFindUIActivity;

import util.CacheHelper;
import util.Dialogs;
import util.ResourceUtils;

public class CardViewActivity extends BaseActivity implements View.OnClickListener {

    private TextView nameView;
    private TextView birthdayView;
    private TextView genderView;
    private TextView insuranceCompanyView;
    private TextView policyView;
    private TextView snilsView;
    private TextView passportView;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private Button findButton;
    private RelativeLayout panelLayout;
    private RelativeLayout progressPanel;

    /**
     * The shown card, set once in onCreate and passed as is to the edit and search screens.
     */
    PatientInfo card;

    /**
     * Called from onResume, so the views are refilled each time the screen returns to the front.
     */
    private void bindCardViews()
    {
        setTitle(card.getName());

        nameView.setText(card.getName());
        birthdayView.setText(card.getBirthday());
        genderView.setText(card.getGenderLabel());
        insuranceCompanyView.setText(card.getInsuranceCompanyTitle());
        policyView.setText(card.getPolicyNumber());
        snilsView.setText(card.getSnils());
        passportView.setText(card.getPassport());
    }

    /**
     * MoFindUIActivity is started without asking for a result, so nothing returns from it to
     * onActivityResult.
     */
    private void openFindActivity()
    {
        Intent intent = new Intent(activity, MoFindUIActivity.class);
        intent.putExtra("cardModel", card);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result code equal to the request code counts. The edit screen is started with
        // request 1 and sets result 1 on success, so a cancelled edit (result 0) leaves this
        // screen open.
        if (requestCode == resultCode) {
            setResult(1, new Intent());
            finish();

        }
    }

    @Override
    public void onClick(View btn)
    {
        switch(btn.getId())
        {
            case R.id.edit_btn:
                Intent intent = new Intent(activity, CardEditActivity.class);
                intent.putExtra("cardModel", card);
                activity.startActivityForResult(intent, 1);
                break;

            // Deletion starts only after "Да" in the confirmation, and "Нет" has no listener.
            case R.id.delete_btn:
                Dialogs.createDialog(
                        activity,
                        "Удаление карты",
                        "Удалить карту?",
                        "Да",
                        new DeleteCardListener(),
                        "Нет",
                        null,
                        R.style.AboutDialog,
                        true
                ).show();
                break;

            case R.id.find_btn:
                openFindActivity();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ensureLoggedIn();
        setContentView(R.layout.activity_card_view);
        setTitle(R.string.lbl_cards_view_title);

        errorText = (TextView) findViewById(R.id.message);

        nameView = (TextView) findViewById(R.id.name_view);
        birthdayView = (TextView) findViewById(R.id.number_view);
        genderView = (TextView) findViewById(R.id.owner_view);
        insuranceCompanyView = (TextView) findViewById(R.id.date_view);
        policyView = (TextView) findViewById(R.id.policy_view);
        snilsView = (TextView) findViewById(R.id.snils_view);
        passportView = (TextView) findViewById(R.id.passport_view);

        panelLayout = (RelativeLayout) findViewById(R.id.panel_layout);
        progressPanel = (RelativeLayout) findViewById(R.id.progress_panel);
        progressBar =  (ProgressBar) findViewById(R.id.progressBar);

        errorText = (TextView) findViewById(R.id.message);

        editButton = (ImageButton) findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);

        deleteButton = (ImageButton) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);

        findButton = (Button) findViewById(R.id.find_btn);
        findButton.setOnClickListener(this);

        // getExtras must be non-null and hold a PatientInfo under "cardModel".
        Bundle extras = getIntent().getExtras();
        card = (PatientInfo) extras.getParcelable("cardModel");

        // An id of 0 only puts a message in errorText; the views are still bound in onResume.
        if (card.getId() == 0)
        {
            errorText.setText("Не передан идентификатор карты");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.action_settings).setVisible(false);

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        bindCardViews();
    }

    private class DeleteCardListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (!ensureLoggedIn()) return;

            progressPanel.setVisibility(View.GONE);

            Animation hideAnimation = AnimationUtils.loadAnimation(
                    activity, R.anim.push_up_out);

            Animation showAnimation = AnimationUtils.loadAnimation(
                    activity, R.anim.push_up_in);

            // The card panel slides out with push_up_out while the progress panel slides in with
            // push_up_in. The animations are attached before the visibility changes that play
            // them.
            panelLayout.setAnimation(hideAnimation);
            progressPanel.setAnimation(showAnimation);

            panelLayout.setVisibility(View.GONE);
            progressPanel.setVisibility(View.VISIBLE);

            AjaxCallback responseCallback = new AjaxCallback() {

                @Override
                public void callback(String url, Object rawData, AjaxStatus response) {
                    handleResponse(url, (JSONObject) rawData, response);
                }

                public void handleResponse(String url, JSONObject jsonData, AjaxStatus response)
                {
                    // Any response first slides the progress bar away before the result is read.
                    Animation slideUpAnimation = AnimationUtils.loadAnimation(
                            activity, R.anim.push_up_out);

                    progressBar.setAnimation(slideUpAnimation);
                    progressBar.setVisibility(View.GONE);

                    if (response.getCode() == 200)
                    {
                        try
                        {
                            // shown holds the dialog whose dismissal closes the screen; on the 304
                            // path it stays null.
                            AlertDialog shown = null;
                            // 304 clears the message and ends the session through CacheHelper.clear.
                            if (jsonData.getInt("result") == 304)
                            {
                                clearErrors();
                                CacheHelper.clear(activity);

                            } else if (jsonData.getInt("result") != 1)
                            {
                                shown = Dialogs.createDialog(
                                        activity,
                                        ResourceUtils.getString(R.string.error_response),
                                        jsonData.getString("error"),
                                        null,
                                        null,
                                        R.style.AboutDialog,
                                        true
                                );
                                shown.show();

                            } else {
                                // Success reports the deletion twice, once through
                                // Dialogs.showMessage and once in a dialog, and sets result 1
                                // before the screen closes.
                                Dialogs.showMessage(String.format("Карта %s удалена.", card.getName()));
                                shown = Dialogs.createDialog(
                                        activity,
                                        ResourceUtils.getString(R.string.lbl_question_confirm),
                                        String.format("Карта %s удалена.", card.getName()),
                                        null,
                                        null,
                                        R.style.AboutDialog,
                                        true
                                );
                                shown.show();

                                setResult(1, new Intent());
                            }

                            // Reached for any 200 response whose result parses, including the
                            // error branch; a shown dialog closes the screen when it is dismissed.
                            // A non-200 response leaves the screen open.
                            if (shown == null) finish();
                            else shown.setOnDismissListener(d -> finish());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unreadable body shows a fixed message and still closes the
                            // screen.
                            Dialogs.showMessage("Неверный формат ответа");
                            finish();
                        }

                    } else {
                        ApiClientHelper.showError(activity, response);
                    }

                }
            };

            progressBar.setVisibility(View.VISIBLE);
            // The status text appears while the request runs, below the progress bar made visible
            // just before.
            errorText.setText("Удаляем карту...");
            errorText.setVisibility(View.VISIBLE);

            Map params = new HashMap();
            // The card id is the only parameter; the session travels in the PHPSESSID cookie.
            params.put("card",card.getId());

            responseCallback.cookie("PHPSESSID", sessionId);
            ApiClientHelper.setupHttpClient(responseCallback);

            api = new AQuery(activity);
            api.ajax(ApiUrls.delUserCardUrl(), params,
                    JSONObject.class, responseCallback);

        }
    }
}
