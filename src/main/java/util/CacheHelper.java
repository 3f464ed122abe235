// Opens the login or the card list screen, and ends an expired session (drops the token, opens login).
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Login.LoginActivity;

public final class CacheHelper {

    private CacheHelper() {
    }

    public static void navigateToLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /** The card list; CLEAR_TOP drops the screens above it when it is already in the stack. */
    public static void navigateToMain(Activity activity) {
        Intent intent = new Intent(activity, CardsActivityMainClass.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * The server no longer knows the session (result 304/403 or an error): the stored token is
     * removed, so ensureLoggedIn fails until the next sign-in, and login opens. Same preferences
     * and key as BaseActivity.setStoredToken.
     */
    public static void clear(Activity activity) {
        activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().remove("b").apply();
        navigateToLogin(activity);
    }
}
