/*
 * Drives the About and Support screens with Robolectric and checks the intents their clicks start.
 * About gives the version text and the store link. Support gives two dial intents and an e-mail
 * chooser whose subject carries the version and whose body carries the device's phone number.
 */
package ru.galralix.medonline.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.AboutActivity;
import ru.galralix.medonline.activity.Support.SupportActivity;

/** About (version, rate link) and support (dialer for both phones, e-mail chooser). */
public class AboutSupportTest extends AppTest {

    @Test
    public void aboutShowsVersionAndRateOpensStore() {
        AboutActivity about = start(AboutActivity.class, null);
        assertEquals("Версия: 0.26.5", text(about, R.id.versionTextView));
        about.findViewById(R.id.rateText).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // once, in click order.
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.galralix.medonline", store.getDataString());
    }

    @Test
    public void supportDialsBothPhonesAndMailsWithSubjectAndPhone() throws Exception {
        signIn();
        // The READ_PHONE_NUMBERS grant and the line number on the shadow TelephonyManager are set
        // before the screen starts; the last assertion expects that number, +79005554433, in the
        // mail body.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("+79005554433");
        SupportActivity support = start(SupportActivity.class, null);

        support.findViewById(R.id.support_phone).performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + support.getString(R.string.phone), dial.getDataString());
        support.findViewById(R.id.deposit_phone).performClick();
        assertEquals("tel:" + support.getString(R.string.phone_ryazan),
                shadowOf(support).getNextStartedActivity().getDataString());

        support.findViewById(R.id.support_email).performClick();
        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT, so the address, subject and text are
        // read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + support.getString(R.string.support_email), mail.getDataString());
        // Only a prefix is compared because the subject goes on after the "№" sign.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Обращение из приложения Медицина Онлайн 0.26.5 (104) №"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("+79005554433"));
    }
}
