package ru.galralix.medonline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.MedBackend;

/** Runs the app in Robolectric against the backend replacement, started for each test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static MedBackend server;
    private static int phones = 1000000;

    @BeforeClass
    public static void startServer() {
        server = MedBackend.start(0);
        System.setProperty("medonline.api", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers arrive from the client's thread). */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent == null ? new Intent() : intent).setup().get();
    }

    /** The screen the activity started last (null if none), checked for its class. */
    protected static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName()) ? next : null;
    }

    /** Waits until the activity has started the screen; returns the intent it started it with. */
    protected static Intent awaitStarted(Activity from, Class<?> screen) {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = started(from, screen)) != null);
        return intent[0];
    }

    /** The dialog shown last (null if none). */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last; null if there is no dialog or it shows no message. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses this button (DialogInterface.BUTTON_...) of the dialog shown last, then runs the main looper. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog shown last, then runs the main looper. */
    protected static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** What a pull on the list gives: the layout's refresh listener, which the spinner animation calls. */
    protected static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The menu of the screen's navigation drawer. */
    protected static Menu navMenu(Activity screen) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
    }

    /** The app's settings, where the session is kept. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /** A new activated account on the server, in the form "+7..." */
    protected static String newAccount(String password) throws Exception {
        String phone = "+7900" + (phones++);
        post("users/addAccount", "phone", phone, "password", password, "password_repeat", password,
                "second-name", "Иванов", "first-name", "Пётр", "third-name", "Сергеевич", "birthday", "01.02.1980",
                "sex", "379", "strahovaya_kompaniya", "1", "polis", "61" + phones, "snils", "", "passport", "");
        post("users/checkAccountActivateCode", "phone", phone, "code", server.codeFor(phone));
        return phone;
    }

    /** Signs a new account in, as the sign-in page stores it; returns its phone. */
    protected static String signIn() throws Exception {
        String phone = newAccount("secret1");
        String session = post("users/checkLogin", "login", phone, "password", "secret1").getString("session_id");
        prefs().edit().putString("b", session).putString("a", phone).commit();
        return phone;
    }

    protected static String session() {
        return prefs().getString("b", null);
    }

    /** The id of the signed-in user's first card on the server. */
    protected static String firstCardId() throws Exception {
        return post("users/getUserCards").getJSONObject("patient").keys().next();
    }

    /** A form POST to the server as the signed-in user, for setting up state. */
    protected static JSONObject post(String path, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/udata/" + path
                + ".json").openConnection();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        c.setDoOutput(true);
        if (session() != null) c.setRequestProperty("Cookie", "PHPSESSID=" + session());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
