package ru.galralix.medonline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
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
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("b", session).putString("a", phone).commit();
        return phone;
    }

    protected static String session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE)
                .getString("b", null);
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
