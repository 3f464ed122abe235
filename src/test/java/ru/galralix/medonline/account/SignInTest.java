/*
 * Covers getting into and out of a session, each checked through the stored session value and the
 * server's user_info call: phone and password on the sign-in screen, the ESIA web sign-in whose
 * portal cookie becomes the session, and signing out from the navigation drawer. typeAndSignIn
 * opens the sign-in screen, types both fields and presses the button, and leaves all waiting to
 * each test.
 */
package ru.galralix.medonline.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.EsiaActivity;
import ru.galralix.medonline.activity.SettingsActivity;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Login.LoginActivity;

/** Sign in with phone and password, sign in through ESIA, sign out. */
public class SignInTest extends AppTest {

    private LoginActivity typeAndSignIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        // The test waits for the phone field to exist before typing into it.
        await(() -> login.findViewById(R.id.login_phone) != null);
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void phoneAndPasswordSignInStoresSessionAndOpensCards() throws Exception {
        String phone = newAccount("secret1");
        // typed the way people write numbers: 8 (900) 100-00-00
        String typed = "8 (" + phone.substring(2, 5) + ") " + phone.substring(5, 8) + "-" + phone.substring(8, 10)
                + "-" + phone.substring(10);
        // For a phone such as +79001000000 the pieces are 900, 100, 00 and 00, so the screen has
        // to turn the 8-prefixed, punctuated form back into the same account.
        LoginActivity login = typeAndSignIn(typed, "secret1");
        await(() -> session() != null);
        assertNotNull(started(login, CardsActivityMainClass.class));
        assertTrue(login.isFinishing());
        assertNull("no password is kept", prefs().getString("p", null));
        // user_info gives the phone without its plus, hence substring(1).
        assertEquals(phone.substring(1), post("custom/user_info").getJSONObject("user").getString("phone"));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        String phone = newAccount("secret1");
        LoginActivity login = typeAndSignIn(phone, "secret2");
        // The refusal shows as a toast, and neither a session nor the card list follows it.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Неверный номер телефона или пароль", ShadowToast.getTextOfLatestToast());
        assertNull(session());
        assertNull(started(login, CardsActivityMainClass.class));
    }

    @Test
    public void esiaPortalCookieBecomesSession() throws Exception {
        EsiaActivity esia = start(EsiaActivity.class, null);
        WebView web = esia.findViewById(R.id.esia_web_view);
        // The ESIA screen loads its sign-in page into the WebView; the test fetches the same URL
        // itself to get the cookie the server sets.
        String page = shadowOf(web).getLastLoadedUrl();
        // What the WebView does with the stand-in sign-in page: load it, follow its redirect to the portal.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Only the name=value part before the first ';' is kept, e.g. PHPSESSID=abc; path=/ gives
        // PHPSESSID=abc.
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        // The portal URL points at the local server and carries the cookie in its query, and the
        // cookie is also stored for that URL in the CookieManager, as the WebView would do after
        // the redirect.
        String portal = "http://127.0.0.1:" + server.port() + "/patient-portal.example/?" + cookie;
        CookieManager.getInstance().setCookie(portal, cookie);
        // Calling the client's onPageFinished directly plays out the end of the redirect.
        shadowOf(web).getWebViewClient().onPageFinished(web, portal);

        // The stored session is the cookie's value without its PHPSESSID= name.
        assertEquals(cookie.substring("PHPSESSID=".length()), session());
        assertTrue(esia.isFinishing());
        assertNotNull(started(esia, CardsActivityMainClass.class));
        assertEquals("79990000001", post("custom/user_info").getJSONObject("user").getString("phone"));
    }

    @Test
    public void drawerSignOutDropsSessionAndOpensLogin() throws Exception {
        signIn();
        String old = session();
        SettingsActivity screen = start(SettingsActivity.class, null);
        // The sign-out item goes through the activity's own drawer listener, and confirm answers
        // its question.
        screen.onNavigationItemSelected(navMenu(screen).findItem(R.id.nav_logout));
        confirm();
        await(() -> session() == null);
        assertNotNull(started(screen, LoginActivity.class));
        // the server no longer knows the old session
        prefs().edit().putString("b", old).commit();
        assertEquals(304, post("custom/user_info").getInt("result"));
    }
}
