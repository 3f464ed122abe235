/*
 * Walks the registration screen through its steps: the activation-mode text from the backend, the
 * phone and the agreement, the profile form with its insurer list, then the code panel with its
 * resend lock and the final code check that leads to sign-in. open and fill do what a user does,
 * and confirmForm reaches into the backend's private data by reflection to switch the activation
 * mode, which the receiver tests here and in the password tests rely on. Refusals from the
 * screen's own form check, from the server and from the code check are compared with their exact
 * texts.
 */
package ru.galralix.medonline.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.MedBackend;
import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.RegisterActivity;
import ru.galralix.medonline.activity.Login.LoginActivity;

/** Register an account, with the form, the SMO picker, the agreement and the activation code. */
public class RegisterTest extends AppTest {

    private static void click(RegisterActivity reg, int id) {
        reg.findViewById(id).performClick();
    }

    /** The register screen after the activation-mode text arrived, phone typed and the form opened. */
    private static RegisterActivity open(String phone) throws Exception {
        // The info text fills in only after the server answers, so the test waits and then
        // compares it with the description that getAccountConfirmForm returns.
        RegisterActivity reg = start(RegisterActivity.class, null);
        TextView info = reg.findViewById(R.id.info_text);
        await(() -> info.getText().length() > 0);
        assertEquals(post("users/getAccountConfirmForm").getString("description"), info.getText().toString());
        type(reg, R.id.input_phone, phone);
        click(reg, R.id.button_next);
        ((CheckBox) reg.findViewById(R.id.agree_checkbox)).setChecked(true);
        // The agreement box must be ticked before this button moves the screen on to the form.
        click(reg, R.id.button_agree);
        return reg;
    }

    /** Fills the profile form the way a user does, picking the second insurer from the list. */
    private static void fill(RegisterActivity reg) {
        type(reg, R.id.surname_value, "Смирнова");
        type(reg, R.id.firstname_value, "Анна");
        type(reg, R.id.et_last_name, "Ивановна");
        type(reg, R.id.birthday_value, "05.03.1990");
        click(reg, R.id.en_factory_options);
        click(reg, R.id.factory_secondary);
        click(reg, R.id.en_ic_options);
        // The insurer list comes from the server, so the test waits until the row at position 1
        // has a view holder before clicking it.
        await(() -> {
            RecyclerView list = reg.findViewById(R.id.list_items);
            return list != null && list.findViewHolderForAdapterPosition(1) != null;
        });
        RecyclerView list = reg.findViewById(R.id.list_items);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the main looper so that the click's result reaches the insurer field before the
        // field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("МАКС-М", ((EditText) reg.findViewById(R.id.en_ic_options)).getText().toString());
        type(reg, R.id.et_date, "6100000000000042");
        type(reg, R.id.input_email, "anna@example.ru");
        type(reg, R.id.input_password, "secret1");
        type(reg, R.id.input_password_repeat, "secret1");
    }

    @Test
    public void registerWithCodeThenSignIn() throws Exception {
        // The phone is typed with an 8, brackets, spaces and dashes; the code is later looked up
        // under 79010000001 and checkLogin uses +79010000001, so the screen has to reduce the
        // typed form to those digits.
        RegisterActivity reg = open("8 (901) 000-00-01");
        fill(reg);
        click(reg, R.id.button_register);
        View codePanel = reg.findViewById(R.id.code_panel);
        await(() -> codePanel.getVisibility() == View.VISIBLE);
        String first = server.codeFor("79010000001");
        assertNotNull(first);
        // after the 60 s lock a new code can be asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The idleFor call just above moves the main looper's clock past the 60 s lock, which runs
        // the delayed step that shows the resend button.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.button_code).getVisibility());
        click(reg, R.id.button_code);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(reg.getString(R.string.verification_send), ShadowToast.getTextOfLatestToast());
        // The code is read again after the resend, so the newest code issued is the one typed.
        type(reg, R.id.input_code, server.codeFor("79010000001"));
        click(reg, R.id.button_resend);
        await(() -> dialogText() != null);
        confirm();
        // Confirming the success dialog must start the sign-in screen.
        assertNotNull(started(reg, LoginActivity.class));

        assertEquals(1, post("users/checkLogin", "login", "+79010000001", "password", "secret1").getInt("result"));
    }

    @Test
    public void refusedFormAndWrongCodeShowTheirErrors() throws Exception {
        String taken = newAccount("secret1");
        // The number already has an account; submitting the empty form first is refused by the
        // screen itself with a toast about the surname and no dialog.
        RegisterActivity reg = open(taken);
        click(reg, R.id.button_register);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Укажите фамилию"));
        assertNull(dialog());

        fill(reg);
        click(reg, R.id.button_register);
        await(() -> dialogText() != null);
        // The server's refusal quotes the number as a '+' followed by the rest of taken after its
        // first character.
        assertEquals("Номер телефона +" + taken.substring(1) + " уже зарегистрирован", dialogText());

        // A free number lets the same filled form go on to the code step.
        type(reg, R.id.input_phone, "+7 901 000-00-02");
        ShadowDialog.reset();
        click(reg, R.id.button_register);
        View codePanel = reg.findViewById(R.id.code_panel);
        await(() -> codePanel.getVisibility() == View.VISIBLE);
        // "1" is not the issued code, so the activation check fails with its own message.
        type(reg, R.id.input_code, "1");
        click(reg, R.id.button_resend);
        await(() -> dialogText() != null);
        assertEquals("Неверный код активации", dialogText());
    }

    /** The activation-mode text the server gives (getAccountConfirmForm); its "mode" is set to sms or voice. */
    static JSONObject confirmForm() throws Exception {
        // Reads the backend class's private data field by reflection and returns its confirm
        // object, so a put on the result changes what the server sends from then on.
        Field data = MedBackend.class.getDeclaredField("data");
        data.setAccessible(true);
        return ((JSONObject) data.get(server)).getJSONObject("confirm");
    }

    static int smsReceivers() {
        // Counts the receivers that the application shadow holds for the SMS intent action: 1
        // means the screen registered one, 0 means none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SmsMessage.intent.MAIN")).size();
    }

    @Test
    public void smsModeKeepsOneReceiverThroughPausesAndResumes() throws Exception {
        // Sms mode makes the screen register a receiver; the finally block sets voice again for
        // later tests.
        confirmForm().put("mode", "sms");
        try {
            ActivityController<RegisterActivity> c;
            // the server answers (it answers under its own lock) only after the screen was left,
            // e.g. for the phone permission's dialog
            synchronized (server) {
                // setup creates, starts and resumes the screen, then pause leaves it before the
                // held-back answer arrives.
                c = Robolectric.buildActivity(RegisterActivity.class).setup().pause();
            }
            // The receiver appears once the late answer lands, even though the screen is paused.
            await(() -> smsReceivers() == 1);
            TextView info = c.get().findViewById(R.id.info_text);
            // Emptying the text lets the test see the resume's fresh load when it fills the text
            // again.
            info.setText("");
            c.resume();
            await(() -> info.length() > 0);
            // Resuming while a receiver is already registered must not add a second one.
            assertEquals(1, smsReceivers());
            synchronized (server) {
                // Cycling the screen with the answers held back must leave no receiver after the
                // last pause.
                c.pause().resume().pause();
            }
            assertEquals(0, smsReceivers());
        } finally {
            confirmForm().put("mode", "voice");
        }
    }
}
