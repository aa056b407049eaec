package com.ixvimex;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

/**
 * The application class (android:name in the manifest). It keeps the application context in a
 * static field from attachBaseContext on, so static initialisers that run later (GECServer,
 * GECBundleHelper, LocalDataManager, MobileAppConstants) can read it.
 */
public class ApplicationContextProvider extends Application implements Configuration.Provider {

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

    /** WorkManager (the CSB upload) starts on demand with this configuration. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
