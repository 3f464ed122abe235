package ru.galralix.medonline;

import android.app.Application;

import app.db.LocalStore;
import http.HttpConfig;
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
        HttpConfig.setTimeout(30000);
    }

}
