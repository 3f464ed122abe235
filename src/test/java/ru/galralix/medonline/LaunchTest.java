/*
 * Opens the launcher screen without signing in first and checks that it starts the sign-in screen.
 * It first asserts that the running application is the app's own class, then sets up the sign-in
 * screen on its own.
 */
package ru.galralix.medonline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Login.LoginActivity;

public class LaunchTest extends AppTest {

    @Test
    public void launcherWithoutSessionOpensSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExtendedApplication);
        CardsActivityMainClass launcher = start(CardsActivityMainClass.class, null);
        assertNotNull(started(launcher, LoginActivity.class));
        Robolectric.buildActivity(LoginActivity.class).setup();
    }
}
