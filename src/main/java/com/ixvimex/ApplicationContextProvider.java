package com.ixvimex;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The application class (android:name in the manifest). It keeps the application context in a
 * static field from attachBaseContext on, so static initialisers that run later (GECServer,
 * GECBundleHelper, LocalDataManager, MobileAppConstants) can read it. At start it fills the
 * asset folder (mobileAssetDir) from the app's assets folder MyAssets and starts push.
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
        copyAssets("MyAssets", new File(MobileAppConstants.mobileAssetDir));
        FriendMessage.pushNotificationInitialization(this);
    }

    /** Copies the asset folder's files that the target folder does not hold yet. */
    private void copyAssets(String folder, File target) {
        try {
            for (String name : getAssets().list(folder)) {
                File file = new File(target, name);
                if (getAssets().list(folder + "/" + name).length > 0) {
                    copyAssets(folder + "/" + name, file);
                } else if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    try (InputStream in = getAssets().open(folder + "/" + name)) {
                        Files.copy(in, file.toPath());
                    } catch (IOException e) {
                        // a partly written file is removed so the next start copies it again
                        file.delete();
                    }
                }
            }
        } catch (IOException e) {
            // the files that could not be copied stay absent, as on a start without them
        }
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
