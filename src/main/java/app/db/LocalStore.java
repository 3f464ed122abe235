package app.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.model.Attributes;
import app.model.LookupData;

/**
 * Фасад для работы с локальной БД
 */
public abstract class LocalStore {
    /**
     * init must run before any other method here; until then database is null and every call
     * throws NullPointerException.
     */
    private static LocalDatabaseHelper database;
    private static Context appContext;

    /**
     * The given context is held in a static field for the life of the process.
     */
    public static void init(Context context) {
        appContext = context;
        database = new LocalDatabaseHelper(appContext);
    }

    /**
     * Returns Attributes items in query order: unread first, then newest. An empty table gives an
     * empty list, never null.
     */
    public static ArrayList loadNotifications() {
        Cursor cursor = database.queryAllNotifications();
        ArrayList notifications = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                Attributes notification = new Attributes();
                notification.h(cursor.getLong(cursor.getColumnIndex("_ID")));
                notification.l(cursor.getInt(cursor.getColumnIndex("type")));
                notification.j(cursor.getInt(cursor.getColumnIndex("object_id")));
                notification.f(cursor.getString(cursor.getColumnIndex("body")));
                notification.k(cursor.getString(cursor.getColumnIndex("title")));
                // Already formatted by the query as day.month.year hours:minutes in local time.
                notification.g(cursor.getString(cursor.getColumnIndex("date")));
                // Only exactly 1 counts as read here, while loadNotification treats any positive
                // value as read.
                notification.i(cursor.getInt(cursor.getColumnIndex("is_read")) == 1);
                notifications.add(notification);
            } while (cursor.moveToNext());
        }
        return notifications;
    }

    /**
     * Never returns null. With no saved row the LookupData stays at its defaults. Only the first
     * row is read.
     */
    public static LookupData loadCallDoctorForm() {
        Cursor cursor = database.queryCallDoctorForm();
        LookupData lookupData = new LookupData();

        if (cursor.moveToFirst()) {
            lookupData.m(cursor.getInt(cursor.getColumnIndex("cardId")));
            lookupData.s(cursor.getInt(cursor.getColumnIndex("lpuId")));
            lookupData.t(cursor.getInt(cursor.getColumnIndex("regionId")));
            lookupData.n(cursor.getInt(cursor.getColumnIndex("cityId")));
            lookupData.u(cursor.getString(cursor.getColumnIndex("street")));
            lookupData.o(cursor.getString(cursor.getColumnIndex("house")));
            lookupData.q(cursor.getString(cursor.getColumnIndex("korpus")));
            lookupData.r(cursor.getString(cursor.getColumnIndex("kvartira")));
            lookupData.p(cursor.getString(cursor.getColumnIndex("kodDomofona")));
        }
        return lookupData;
    }

    /**
     * Returns null when no row has this id.
     */
    public static Attributes loadNotification(long notificationId) {
        Cursor cursor = database.queryNotification(notificationId);
        Attributes notification = null;

        if (cursor.moveToFirst()) {
            notification = new Attributes();
            notification.h(cursor.getLong(cursor.getColumnIndex("_ID")));
            notification.l(cursor.getInt(cursor.getColumnIndex("type")));
            notification.j(cursor.getInt(cursor.getColumnIndex("object_id")));
            notification.f(cursor.getString(cursor.getColumnIndex("body")));
            notification.k(cursor.getString(cursor.getColumnIndex("title")));
            notification.g(cursor.getString(cursor.getColumnIndex("date")));
            notification.i(cursor.getInt(cursor.getColumnIndex("is_read")) > 0);
        }
        return notification;
    }

    /**
     * The form is stored under a fixed _ID, so each save replaces the previous one.
     */
    public static void saveCallDoctorForm(LookupData formData) {
        database.insertCallDoctorForm(formData);
    }

    public static void deleteNotification(long id) {
        database.deleteNotificationRow(id);
    }

    public static void markNotificationRead(long notificationId) {
        database.markRead(notificationId);
    }

    public static int countUnread() {
        return database.countUnreadRows();
    }
}
