package com.ixvimex;

import android.app.Application;
import android.content.Context;

/**
 * The application class (android:name in the manifest). It keeps the application context in a
 * static field from attachBaseContext on, so static initialisers that run later (GECServer,
 * GECBundleHelper, LocalDataManager, MobileAppConstants) can read it.
 */
public class ApplicationContextProvider extends Application {

    private static Context sContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
