package ru.galralix.medonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherWithoutSessionOpensSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExtendedApplication);
        CardsActivityMainClass launcher = Robolectric.buildActivity(CardsActivityMainClass.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, next).setup();
    }
}
