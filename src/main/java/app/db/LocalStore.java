/*
 * Static facade that turns LocalDatabaseHelper cursors into model objects and forwards writes to
 * the helper. init must run first with a Context, because every other method uses the helper that
 * init creates. The read methods copy each cursor row into Attributes or LookupData by column name
 * and close the cursor before returning.
 */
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
     * Shared by every static method and replaced on each init call; it is null until init runs.
     */
    private static LocalDatabaseHelper database;
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
        database = new LocalDatabaseHelper(appContext);
    }

    /**
     * Returns a raw ArrayList of Attributes in the helper's order, unread first and then newest
     * first; an empty table gives an empty list, never null.
     */
    public static ArrayList loadNotifications() {
        Cursor cursor = database.queryAllNotifications();
        ArrayList notifications = new ArrayList();
        // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
        // least one row exists.
        if (cursor.moveToFirst()) {
            do {
                Attributes notification = new Attributes();
                notification.setId(cursor.getLong(cursor.getColumnIndex("_ID")));
                notification.setType(cursor.getInt(cursor.getColumnIndex("type")));
                notification.setObjectId(cursor.getInt(cursor.getColumnIndex("object_id")));
                notification.setBody(cursor.getString(cursor.getColumnIndex("body")));
                notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notification.setDate(cursor.getString(cursor.getColumnIndex("date")));
                // Here only an is_read of exactly 1 counts as read, while loadNotification treats
                // any positive value as read; for the 0 and 1 that markRead and countUnread use,
                // the two agree.
                notification.setRead(cursor.getInt(cursor.getColumnIndex("is_read")) == 1);
                notifications.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notifications;
    }

    public static LookupData loadCallDoctorForm() {
        Cursor cursor = database.queryCallDoctorForm();
        // With no saved row, the LookupData is returned as its constructor left it, never null.
        LookupData form = new LookupData();

        // Only the first row is read, matching the single _ID 1 row that saveCallDoctorForm
        // writes.
        if (cursor.moveToFirst()) {
            form.setCardId(cursor.getInt(cursor.getColumnIndex("cardId")));
            form.setLpuId(cursor.getInt(cursor.getColumnIndex("lpuId")));
            form.setRegionId(cursor.getInt(cursor.getColumnIndex("regionId")));
            form.setCityId(cursor.getInt(cursor.getColumnIndex("cityId")));
            form.setStreet(cursor.getString(cursor.getColumnIndex("street")));
            form.setHouse(cursor.getString(cursor.getColumnIndex("house")));
            form.setBuilding(cursor.getString(cursor.getColumnIndex("korpus")));
            form.setFlat(cursor.getString(cursor.getColumnIndex("kvartira")));
            form.setIntercomCode(cursor.getString(cursor.getColumnIndex("kodDomofona")));
        }
        cursor.close();
        return form;
    }

    public static Attributes loadNotification(long notificationId) {
        Cursor cursor = database.queryNotification(notificationId);
        // Stays null when no notification has this id, so callers must check for null.
        Attributes notification = null;

        if (cursor.moveToFirst()) {
            notification = new Attributes();
            notification.setId(cursor.getLong(cursor.getColumnIndex("_ID")));
            notification.setType(cursor.getInt(cursor.getColumnIndex("type")));
            notification.setObjectId(cursor.getInt(cursor.getColumnIndex("object_id")));
            notification.setBody(cursor.getString(cursor.getColumnIndex("body")));
            notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            notification.setDate(cursor.getString(cursor.getColumnIndex("date")));
            notification.setRead(cursor.getInt(cursor.getColumnIndex("is_read")) > 0);
        }
        cursor.close();
        return notification;
    }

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
