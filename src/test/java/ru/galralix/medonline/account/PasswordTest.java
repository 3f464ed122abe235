/*
 * Drives the password-restore screen against the test backend held in server: it requests a code
 * for a phone, confirms it and saves a new password, then asks the server's checkLogin call which
 * password now signs in. Error dialogs for an unknown phone and a wrong code are compared with
 * their exact texts. A third test checks that receivers for the SMS intent are registered once and
 * removed on pause, however the screen's pauses and resumes interleave with the server's answer.
 */
package ru.galralix.medonline.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.PasswordActivity;

/** Restore a password with a code; the new password then signs in. */
public class PasswordTest extends AppTest {

    /** The restore screen as the sign-in page opens it, code asked for once the mode text arrived. */
    private static PasswordActivity requestCode(String phone) {
        // The phone arrives as the "phone" extra, and the request button shows only after the mode
        // text has loaded, so the test waits for the button before clicking it.
        PasswordActivity screen = start(PasswordActivity.class, new Intent().putExtra("phone", phone));
        View request = screen.findViewById(R.id.button_save_params);
        await(() -> request.getVisibility() == View.VISIBLE);
        request.performClick();
        return screen;
    }

    /**
     * A right code and a wrong code both end in a dialog, so waiting for any dialog text covers
     * both outcomes and callers check which one it was.
     */
    private static void confirmCode(PasswordActivity screen, String code) {
        type(screen, R.id.edit_text_sms_code, code);
        screen.findViewById(R.id.button_confirm).performClick();
        await(() -> dialogText() != null);
    }

    @Test
    public void restoreWithCodeThenNewPasswordSignsIn() throws Exception {
        String phone = newAccount("secret1");
        PasswordActivity screen = requestCode(phone);
        // The code field shows only after the server accepts the request, and codeFor then reads
        // the code the backend issued for this phone.
        await(() -> screen.findViewById(R.id.sms_layout).getVisibility() == View.VISIBLE);
        confirmCode(screen, server.codeFor(phone));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_step_layout).getVisibility());
        // Clears the recorded dialogs so that the next wait sees only the dialog brought up by the
        // save.
        ShadowDialog.reset();
        // what goes into the URL's path: a space, '/', '?' and '#' reach the server whole
        type(screen, R.id.edit_text_new_password, "new pass/7?#1");
        screen.findViewById(R.id.button_save).performClick();
        await(() -> dialogText() != null);
        confirm();
        assertTrue(screen.isFinishing());

        // checkLogin answers result 1 for a matching pair and 0 otherwise, so the new password
        // signs in and the old one no longer does.
        assertEquals(1, post("users/checkLogin", "login", phone, "password", "new pass/7?#1").getInt("result"));
        assertEquals(0, post("users/checkLogin", "login", phone, "password", "secret1").getInt("result"));
    }

    @Test
    public void unknownPhoneAndWrongCodeShowServerErrors() throws Exception {
        // For an unregistered number the request itself is refused with a dialog, so no code step
        // follows.
        requestCode("+79020000000");
        await(() -> dialogText() != null);
        assertEquals("Номер телефона не зарегистрирован", dialogText());

        ShadowDialog.reset();
        String phone = newAccount("secret1");
        PasswordActivity screen = requestCode(phone);
        await(() -> screen.findViewById(R.id.sms_layout).getVisibility() == View.VISIBLE);
        // "1" is not the issued code, so the check is refused and the password step stays hidden.
        confirmCode(screen, "1");
        assertEquals("Неверный код подтверждения", dialogText());
        assertEquals(View.GONE, screen.findViewById(R.id.password_step_layout).getVisibility());
    }

    @Test
    public void smsModeKeepsOneReceiverThroughPausesAndResumes() throws Exception {
        // Sms mode in the backend's confirm form makes the screen register an SMS receiver; the
        // finally block puts voice back for later tests.
        RegisterTest.confirmForm().put("mode", "sms");
        try {
            ActivityController<PasswordActivity> c;
            // Holding the server's lock keeps its answer back until after setup and pause, so the
            // receiver has to be handled for a screen that is no longer in front.
            synchronized (server) { // the mode arrives once the screen was left
                c = Robolectric.buildActivity(PasswordActivity.class).setup().pause();
            }
            View request = c.get().findViewById(R.id.button_save_params);
            await(() -> request.getVisibility() == View.VISIBLE);
            // Hiding the button again lets the test see that the resume loads the mode a second
            // time and shows the button once more.
            request.setVisibility(View.GONE);
            c.resume();
            await(() -> request.getVisibility() == View.VISIBLE);
            // After one late answer and one resume there must still be exactly one receiver, not
            // two.
            assertEquals(1, RegisterTest.smsReceivers());
            // Pause, resume and pause while the answers are held back must leave no receiver once
            // the late answers arrive.
            synchronized (server) {
                c.pause().resume().pause();
            }
            assertEquals(0, RegisterTest.smsReceivers());
        } finally {
            RegisterTest.confirmForm().put("mode", "voice");
        }
    }
}
