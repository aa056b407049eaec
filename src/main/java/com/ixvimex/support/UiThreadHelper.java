package com.ixvimex.support;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread. runOnUiThread runs the task at once when called on the main
 * thread.
 */
public class UiThreadHelper {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            sHandler.post(task);
    }

    public static void runOnUiThreadDelay(Runnable task, long delayMillis) {
        sHandler.postDelayed(task, delayMillis);
    }
}
