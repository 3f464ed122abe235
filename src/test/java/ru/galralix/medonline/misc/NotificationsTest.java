/*
 * Writes notification rows straight into the app's local database and drives the notification
 * list, the notification view screen and the navigation drawer. insert puts a row, and titles
 * forces the list to lay out and reads its rows. open clicks a row and builds the view screen from
 * the intent the list started for a result. back hands that screen's result to the list so it can
 * refresh. The drawer test checks which items show before and after signIn, the unread count on
 * the notifications item, and that each item starts its screen.
 */
package ru.galralix.medonline.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import app.db.LocalDatabaseHelper;
import app.db.LocalStore;
import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.AboutActivity;
import ru.galralix.medonline.activity.BaseDrawerActivity;
import ru.galralix.medonline.activity.SettingsActivity;
import ru.galralix.medonline.activity.CallingDoctor.CallingDoctorActivity;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Login.LoginActivity;
import ru.galralix.medonline.activity.Notifications.NotificationViewActivity;
import ru.galralix.medonline.activity.Notifications.NotificationsActivity;
import ru.galralix.medonline.activity.Support.SupportActivity;
import ru.galralix.medonline.activity.Tickets.TicketsActivity;

/** Local notifications (list, view, mark read, delete) and the drawer with its badge. */
public class NotificationsTest extends AppTest {

    /** A row as the app's schema (helper.BaseOpenHelper) holds it; date in UTC. */
    private static long insert(String title, String body, int read, String utc) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("body", body);
        row.put("is_read", read);
        row.put("date", utc);
        // Returns the row id that SQLiteDatabase.insert gives, which the test later passes to
        // LocalStore.loadNotification.
        return new LocalDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("notifications", null, row);
    }

    private static String local(String utc) {
        // Turns a stored UTC time into what the screens show: with the system zone at UTC+3,
        // "2024-03-02 09:30:00" becomes "02.03.2024 12:30".
        return LocalDateTime.parse(utc.replace(' ', 'T')).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    private static List<String> titles(RecyclerView list) {
        // Running the main looper first lets posted adapter updates land. measure(0, 0) is an
        // UNSPECIFIED spec, and the 1000x2000 layout makes the RecyclerView create the child views
        // read below.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), R.id.notificationTitle));
        }
        return out;
    }

    /** Opens the view screen for the list's row i; the result goes back to the list. */
    private static NotificationViewActivity open(NotificationsActivity list, RecyclerView rows, int i) {
        rows.getChildAt(i).performClick();
        // The list opens the view screen with startActivityForResult, which Robolectric records
        // rather than launches, so the recorded intent is used to build the
        // NotificationViewActivity here.
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NotificationViewActivity.class, opened).setup().get();
    }

    private static void back(NotificationsActivity list, Activity view) {
        // The view's intent is passed as the request intent, and its result code and result intent
        // reach the list as they would when the view finishes.
        shadowOf(list).receiveResult(view.getIntent(), shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
    }

    @Test
    public void listedUnreadFirstOpenedMarkedReadAndDeleted() throws Exception {
        signIn();
        long old = insert("Старое", "прочитано", 1, "2024-03-01 10:00:00");
        long visit = insert("Запись к врачу", "Приём <b>завтра</b> в 9:00", 0, "2024-03-02 09:30:00");
        long card = insert("Карта", "Карта создана", 0, "2024-03-03 08:00:00");
        NotificationsActivity list = start(NotificationsActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.rv_list);
        // Unread rows come before the read one, and of the two unread rows the later date, Карта,
        // is first.
        assertEquals(List.of("Карта", "Запись к врачу", "Старое"), titles(rows));
        assertEquals(local("2024-03-02 09:30:00"), text(rows.getChildAt(1), R.id.notificationDate));

        NotificationViewActivity view = open(list, rows, 1);
        View page = view.getWindow().getDecorView();
        assertEquals("Запись к врачу", text(page, R.id.tv_title));
        assertEquals(local("2024-03-02 09:30:00"), text(page, R.id.tv_subtitle));
        // The body is stored with a <b> tag; the view must show it as plain text without the
        // markup.
        assertEquals("Приём завтра в 9:00", text(page, R.id.tv_body));
        assertTrue(LocalStore.loadNotification(visit).isRead());
        back(list, view);
        // Once read, Запись к врачу is listed after Старое, behind the still unread Карта.
        assertEquals(List.of("Карта", "Старое", "Запись к врачу"), titles(rows));

        // delete from the view screen's menu
        view = open(list, rows, 0);
        // Idling lets the view screen finish setting up its toolbar menu before the delete action
        // is invoked on it.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        confirm();
        // Deleting from the view screen also closes it, and back then lets the list drop the row.
        assertTrue(view.isFinishing());
        assertNull(LocalStore.loadNotification(card));
        back(list, view);
        assertEquals(List.of("Старое", "Запись к врачу"), titles(rows));

        // delete by a long press on the list
        rows.getChildAt(0).performLongClick();
        confirm();
        assertNull(LocalStore.loadNotification(old));
        assertEquals(List.of("Запись к врачу"), titles(rows));
    }

    @Test
    public void drawerOpensScreensAndCountsUnread() throws Exception {
        insert("a", "a", 0, "2024-03-01 10:00:00");
        insert("b", "b", 0, "2024-03-01 11:00:00");
        insert("c", "c", 1, "2024-03-01 12:00:00");
        BaseDrawerActivity about = start(AboutActivity.class, null);
        Menu nav = navMenu(about);
        // Before signIn the drawer hides cards and logout and shows login and support.
        assertFalse(nav.findItem(R.id.nav_cards).isVisible() || nav.findItem(R.id.nav_logout).isVisible());
        assertTrue(nav.findItem(R.id.nav_login).isVisible() && nav.findItem(R.id.nav_support).isVisible());

        signIn();
        about = start(AboutActivity.class, null);
        nav = navMenu(about);
        assertTrue(nav.findItem(R.id.nav_cards).isVisible() && !nav.findItem(R.id.nav_login).isVisible());
        // Only rows a and b are unread, so the notifications item's badge reads 2.
        assertEquals("2", ((TextView) nav.findItem(R.id.nav_notifications).getActionView()).getText().toString());
        int[] items = {R.id.nav_tickets, R.id.nav_cards, R.id.nav_settings, R.id.nav_about, R.id.nav_support,
                R.id.nav_calling_doctor, R.id.nav_notifications, R.id.nav_login};
        Class<?>[] screens = {TicketsActivity.class, CardsActivityMainClass.class, SettingsActivity.class,
                AboutActivity.class, SupportActivity.class, CallingDoctorActivity.class, NotificationsActivity.class,
                LoginActivity.class};
        // items and screens are matched by index; the failure message names the screen that was
        // not started.
        for (int i = 0; i < items.length; i++) {
            about.onNavigationItemSelected(nav.findItem(items[i]));
            assertNotNull(screens[i].getSimpleName(), started(about, screens[i]));
        }
    }
}
