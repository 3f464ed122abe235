/*
 * Shows one appointment ticket passed in the intent and lets the user cancel it or have it
 * emailed, each after a confirmation dialog. onCreate fills the views from the ticket and builds
 * ticketTitle. The button clicks go through onClick, which opens a dialog whose positive button
 * runs EmailClickListener or CancelClickListener. Each listener checks the session, shows progress
 * and sends an AQuery request with the PHPSESSID cookie. It then reports the server's answer in a
 * message or dialog. A cancel that gets an HTTP 200 reply always closes the screen.
 */
package ru.galralix.medonline.activity.Tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galralix.medonline.R;

import ru.galralix.medonline.activity.BaseActivity;
import app.model.Ticket;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import util.Dialogs;
import util.ResourceUtils;

/**
 * Serves as the click listener for both image buttons, which onCreate registers.
 */
public class TicketViewActivity extends BaseActivity implements View.OnClickListener {
    private TextView headerView;
    private TextView patientView;
    private TextView clinicView;
    private TextView addressView;
    private TextView doctorView;
    private TextView cabinetView;
    private TextView registryView;

    private ImageButton cancelButton;
    private ImageButton emailButton;

    /**
     * Built in onCreate and reused in the message shown after a successful cancel. It stays null
     * if the intent carried no ticket.
     */
    private String ticketTitle;
    private Ticket ticket;

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.cancelButton:
                String title = String.format("Отмена талона на %s", ticket.getDate());
                // The "No" button gets a null listener, so it only closes the dialog. Only the
                // positive button reaches CancelClickListener.
                Dialogs.createDialog(activity, title, "Отмененный талон будет освобожден и снова станет доступен для записи",
                        "Да, отменить", new CancelClickListener(), "Нет", null, R.style.AlertDialogTheme, true).show();
                break;
            case R.id.emailButton:
                Dialogs.createDialog(activity, "Отправка талона на почту", "PDF вариант этого талона будет отправлен на адрес " +
                                "электронной почты, указанный при регистрации",
                        "Да, отправить", new EmailClickListener(), "Нет", null, R.style.AlertDialogTheme, true).show();
                break;
        }
    }

    /**
     * Asks the server to email this ticket. Nothing happens if ensureLoggedIn finds no session.
     */
    class EmailClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!ensureLoggedIn()) return;
            // Any earlier error text is cleared, and the progress bar shows until the callback
            // hides it.
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            AjaxCallback<JSONObject> listener = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String requestId, JSONObject result, AjaxStatus httpResponse) {
                    progressBar.setVisibility(View.GONE);
                    if (httpResponse.getCode() == 200) {
                        try {
                            // This default is kept for any error_code other than 10 or 11, so a
                            // zero or an unknown code is reported as sent. If the reply has no
                            // error_code, getInt throws, and the user sees the format-error
                            // message instead.
                            String msg = "Талон отправлен";
                            switch (result.getInt("error_code")) {
                                case 10:
                                    msg = "Ошибка. У Вас не указана электронная почта.";
                                    break;
                                case 11:
                                    msg = "Ошибка. Талон не найден на сервере. Возможно его отменили в регистратуре.";
                                    break;
                            }
                            Dialogs.showMessage(msg);
                        } catch (JSONException e) {
                            Dialogs.showMessage("Ошибка формата ответа сервера");
                        }
                    } else {
                        ApiClientHelper.showError(activity, httpResponse);
                    }
                }
            };

            ApiClientHelper.setupHttpClient(listener);
            listener.cookie("PHPSESSID", sessionId);

            // A new AQuery is made on every confirmation and replaces any earlier one.
            api = new AQuery(activity);
            // Sends the ticket id in the URL, with no request parameters.
            api.ajax(ApiUrls.sendTicketUrl(ticket.getId()), JSONObject.class, listener);
        }
    }

    /**
     * Cancels the ticket on the server and, after any HTTP 200 reply, closes this screen.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {

        private void cancelTicket() {
            if (!ensureLoggedIn()) return;
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            AjaxCallback<JSONObject> listener = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String requestId, JSONObject result, AjaxStatus httpResponse) {
                    progressBar.setVisibility(View.GONE);
                    if (httpResponse.getCode() == 200) {
                        try {
                            // The value 1 means success. Any other value makes the server's
                            // "error" text appear in a dialog titled with the txt_error resource,
                            // with both button labels and listeners passed as null.
                            if (result.getInt("result") == 1) {
                                Dialogs.showMessage(String.format("%s отменен", ticketTitle));
                            } else {
                                Dialogs.createDialog(activity, ResourceUtils.getString(R.string.txt_error), result.getString("error"), null,
                                        null, R.style.AlertDialogTheme, true).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Dialogs.showMessage("Ошибка формата ответа сервера");
                        }
                        // Runs after success, after a server-side refusal and after a format error
                        // alike. A non-200 status skips it, so the screen stays open.
                        finish();
                    } else {
                        ApiClientHelper.showError(activity, httpResponse);
                    }
                }
            };

            ApiClientHelper.setupHttpClient(listener);
            listener.cookie("PHPSESSID", sessionId);
            Map<String, String> params = new HashMap<>();
            // The id is sent as the ticketId form field. Passing a params map makes AQuery send a
            // POST.
            params.put("ticketId", ticket.getId().toString());

            // A fresh AQuery replaces api for each cancel, as the email path does.
            api = new AQuery(activity);
            api.ajax(ApiUrls.delTicketUrl(), params, JSONObject.class, listener);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The which argument is ignored, which is sound because only the positive button
            // carries this listener.
            cancelTicket();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_single_view);
        // progressBar and errorText are inherited fields that both listeners use, so they must be
        // set here before any click.
        progressBar = findViewById(R.id.progress);
        errorText = findViewById(R.id.errorText);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        emailButton = findViewById(R.id.emailButton);
        emailButton.setOnClickListener(this);
        headerView = findViewById(R.id.headerText);
        patientView = findViewById(R.id.labelText);
        clinicView = findViewById(R.id.clinicText);
        doctorView = findViewById(R.id.roomText);
        cabinetView = findViewById(R.id.statusText);
        addressView = findViewById(R.id.timeText);
        registryView = findViewById(R.id.titleText);
        Intent i = getIntent();
        ticket = i.getParcelableExtra("ticket");
        // When the extra is missing, the views keep their layout defaults and the title is not
        // set.
        if (ticket != null) {
            // The header is the ticket's date and time joined by one space.
            StringBuilder header = new StringBuilder(ticket.getDate()).append(" ").append(ticket.getTime());
            headerView.setText(header.toString());
            patientView.setText(ticket.getName());
            clinicView.setText(ticket.getClinicTitle());
            // Layout ids do not match the content: timeText shows the address, roomText the
            // specialty and doctor, statusText the cabinet.
            addressView.setText(ticket.getAddress());
            registryView.setText(ticket.getRegistry());
            StringBuilder doctorLine = new StringBuilder(ticket.getSpecialty()).append(" ").append(ticket.getDoctorName());
            doctorView.setText(doctorLine.toString());
            cabinetView.setText(ticket.getCabinet());
            // The paid flag picks the prefix, so a paid ticket's title starts with "Платный талон"
            // and any other ticket's with "Талон", followed by "на" and the date. The same text
            // becomes the subject of the cancel success message.
            ticketTitle = String.format("%s на %s", ticket.getPaid() ? "Платный талон" : "Талон", ticket.getDate());
            setTitle(ticketTitle);
        }
    }
}
