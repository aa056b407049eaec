/*
 * Keeps one shared instance that stores onboarding flags in the same preferences file that
 * OnBoardingActionsFragment uses. The first get(Activity) call builds it and records the active
 * flag as true, and get() returns null until that happens.
 */
package com.ixvimex.onBoarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton created from the Activity passed to the first get(Activity) call.
 */
public class OnBoardingManager {

    /**
     * Static, so it lasts for the life of the process; the instance keeps only the preferences,
     * not the Activity.
     */
    private static OnBoardingManager sOnBoardingManager;
    private SharedPreferences mPrefs;

    private boolean isActive = false;



    /**
     * Calling this constructor directly makes a separate instance that also rewrites the flag but
     * does not become the shared one.
     */
    public OnBoardingManager(Activity activity) {
        mPrefs = activity.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        isActive = true;
        // isActive reads this exact key spelling.
        mPrefs.edit().putBoolean("OonBoarding_isActive", isActive).apply();
    }

    public static OnBoardingManager get() {
        return sOnBoardingManager;
    }

    /**
     * After the first call, the activity argument is ignored.
     */
    public static OnBoardingManager get(Activity activity) {
        if (sOnBoardingManager == null) {
            sOnBoardingManager = new OnBoardingManager(activity);
        }
        return sOnBoardingManager;
    }

    public boolean isActive() {
        // Reads the stored flag rather than the field; the result is false if the flag was never
        // written.
        return mPrefs.getBoolean("OonBoarding_isActive", false);
    }

    /**
     * Clears only "Tutorial_running"; the active flag and the shared instance stay as they are.
     */
    public void closeOnBoarding() {
        mPrefs.edit().putBoolean("Tutorial_running", false).apply();
    }
}
