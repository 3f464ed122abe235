/*
 * Wraps the app's SQLite file on top of BaseOpenHelper, serving a notifications table and a
 * call_doctor_form table. The query methods return open Cursors that the caller must close;
 * countUnreadRows is the exception and closes its own. Each write method opens the writable
 * database and runs one statement inside a transaction. On any exception it logs and rolls back,
 * and it closes the database afterwards. Notification rows are addressed by _ID, and SQLite
 * reformats their dates into local-time text as they are read.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import helper.BaseOpenHelper;
import app.model.LookupData;

/**
 * БД для хранения локальных данных
 */
public class LocalDatabaseHelper extends BaseOpenHelper {

    /**
     * Название файла БД
     */
    private static final String DATABASE_NAME = "database.db";
    /**
     * Версия БД для SQLite Helper
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Stored only so onUpgrade can reach the package manager and the database files.
     */
    private Context context;

    public LocalDatabaseHelper(Context context) {
        // A null cursor factory gives SQLite's default cursors; DATABASE_VERSION is compared with
        // the stored version to decide whether onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * A higher version goes through the base upgrade. SQLiteOpenHelper calls onUpgrade only for a
     * higher version (a lower one goes to onDowngrade), so the branch that deletes the database
     * file and restarts the launch activity does not run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            super.onUpgrade(database, oldVersion, newVersion);
        } else if (oldVersion != newVersion) {
            context.deleteDatabase(DATABASE_NAME);
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public Cursor queryAllNotifications() {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT `_ID`,`type`,`object_id`,`title`,`body`,`is_read`,");
        // strftime turns the stored date into local time as day.month.year hour:minute, under the
        // same column name, so callers get ready-made text; a stored value SQLite cannot parse
        // comes back as NULL.
        stringBuilder.append(" strftime('%d.%m.%Y %H:%M',`date`,'localtime') AS `date`");
        // Unread rows (is_read 0) come first, and each group runs newest first. The sort uses the
        // qualified raw column, not the formatted alias: sorting the text would put 01.02 of a
        // later year before 31.01 of an earlier one.
        stringBuilder.append(" FROM `notifications` ORDER BY `is_read` ASC, `notifications`.`date` DESC");
        String query = stringBuilder.toString();
        return db.rawQuery(query, null);
    }

    public Cursor queryNotification(long notificationId) {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT `_ID`,`type`,`object_id`,`title`,`body`,`is_read`,");
        stringBuilder.append(" strftime('%d.%m.%Y %H:%M',`date`,'localtime') AS `date`");
        stringBuilder.append(" FROM `notifications`");
        stringBuilder.append(" WHERE `_ID` = ?");
        String query = stringBuilder.toString();
        // The id is passed as a bound argument; when no row has that _ID the cursor is simply
        // empty.
        return db.rawQuery(query, new String[]{String.valueOf(notificationId)});
    }

    public Cursor queryCallDoctorForm() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns every column of every row; insertCallDoctorForm only writes rows with _ID 1.
        return db.rawQuery("SELECT * FROM call_doctor_form", null);
    }

    public int countUnreadRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT `_ID`");
        stringBuilder.append(" FROM `notifications`");
        stringBuilder.append(" WHERE `is_read` = 0");
        String query = stringBuilder.toString();
        // Only the row count is needed, so the cursor is closed here instead of being handed to
        // the caller.
        Cursor result = db.rawQuery(query, null);
        int count = result.getCount();
        result.close();
        return count;
    }

    public void insertCallDoctorForm(LookupData formData) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            // The fixed _ID of 1 works together with CONFLICT_REPLACE below: if _ID carries a
            // unique key, a second save replaces the earlier row instead of adding one.
            contentValues.put("_ID", 1);
            contentValues.put("cardId", formData.getCardId());
            contentValues.put("lpuId", formData.getLpuId());
            contentValues.put("regionId", formData.getRegionId());
            contentValues.put("cityId", formData.getCityId());
            contentValues.put("street", formData.getStreet());
            contentValues.put("house", formData.getHouse());
            contentValues.put("korpus", formData.getBuilding());
            contentValues.put("kvartira", formData.getFlat());
            contentValues.put("kodDomofona", formData.getIntercomCode());

            // The nullColumnHack argument only matters for an empty ContentValues, which cannot
            // happen here because _ID is always put.
            db.insertWithOnConflict("call_doctor_form", "_id", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            // Any exception above skips this call, so endTransaction rolls the insert back; the
            // failure is only logged and the caller gets no error.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("DB", "Transaction rollback");
        } finally {
            // endTransaction sits in finally so the transaction is closed on both the success and
            // the failure path.
            db.endTransaction();
        }
        // Closing after every write means the next helper call reopens the database through
        // getReadableDatabase or getWritableDatabase.
        db.close();
    }

    public void deleteNotificationRow(long notificationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "_ID = ?";
        String[] whereArgs = new String[]{String.valueOf(notificationId)};
        try {
            db.beginTransaction();
            // Deleting an id that has no row affects zero rows and still commits.
            db.delete("notifications", whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("DB", "Transaction rollback");
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    public void markRead(long notificationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = "_ID = ?";
        String[] selectionArgs = new String[]{String.valueOf(notificationId)};
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        try {
            db.beginTransaction();
            // Only is_read is written, and always as 1; no method here sets it back to 0.
            db.update("notifications", values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("DB", "Transaction rollback");
        } finally {
            db.endTransaction();
        }
        db.close();
    }
}
