/*
 * Runs when the application process starts. It initialises ResourceUtils, AppInitializer, Dialogs
 * and LocalStore with the application's resources or context, then starts ServiceInitializer and
 * sets the default AjaxCallback timeout to 30000.
 */
package ru.galralix.medonline;

import android.app.Application;

import app.db.LocalStore;
import com.androidquery.callback.AjaxCallback;
import util.AppInitializer;
import util.Dialogs;
import util.ResourceUtils;
import util.ServiceInitializer;

public class ExtendedApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ResourceUtils.init(getResources());
        AppInitializer.init(getApplicationContext());
        Dialogs.init(getApplicationContext());
        LocalStore.init(getApplicationContext());
        ServiceInitializer.start(getApplicationContext());
        AjaxCallback.setTimeout(30000);
    }

}
