// SQLiteOpenHelper behind LocalDatabaseHelper: creates the tables `notifications` and `call_doctor_form`.
package helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseOpenHelper extends SQLiteOpenHelper {

    public BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * `date` is stored as UTC "yyyy-MM-dd HH:MM:SS" (what strftime(..., 'localtime') in the
     * queries reads); `is_read` is 0 or 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE `notifications` (`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INTEGER,"
                + " `object_id` INTEGER, `title` TEXT, `body` TEXT, `is_read` INTEGER NOT NULL DEFAULT 0,"
                + " `date` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE `call_doctor_form` (`_ID` INTEGER PRIMARY KEY, `cardId` INTEGER, `lpuId` INTEGER,"
                + " `regionId` INTEGER, `cityId` INTEGER, `street` TEXT, `house` TEXT, `korpus` TEXT,"
                + " `kvartira` TEXT, `kodDomofona` TEXT)");
    }

    /** The tables hold local copies only, so an upgrade drops and recreates them. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS `notifications`");
        db.execSQL("DROP TABLE IF EXISTS `call_doctor_form`");
        onCreate(db);
    }
}
