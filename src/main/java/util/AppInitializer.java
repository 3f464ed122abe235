// Start-up work of the app: its local database is created (or upgraded) before any screen reads it.
package util;

import android.content.Context;

import app.db.LocalDatabaseHelper;

public final class AppInitializer {

    private AppInitializer() {
    }

    /** Opening the database once runs the helper's onCreate/onUpgrade at start, not mid-screen. */
    public static void init(Context context) {
        LocalDatabaseHelper database = new LocalDatabaseHelper(context);
        database.getWritableDatabase();
        database.close();
    }
}
