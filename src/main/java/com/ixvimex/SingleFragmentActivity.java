/*
 * Base activity that sizes and orients its window, then hosts the one fragment a subclass builds
 * in createFragment. On displays at least 500dp wide and 700dp tall, or on the odroidm1 model, it
 * freezes the current orientation and shrinks the window to a 500 by 700 dp box. On smaller
 * displays it requests portrait and fills the usable window. The fragment is added only when the
 * container is empty, so a recreated activity keeps the fragment its FragmentManager restored.
 */
package com.ixvimex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixvimex.support.PictureUtility;

public abstract class SingleFragmentActivity extends FragmentActivity {

    /**
     * Screen size bucket from getSizeName; in this class it is only logged.
     */
    private int mScreenSize;

    /**
     * Called only when the container holds no fragment, so a configuration change that restores
     * one does not call it again.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // Usable window size. It starts as the full display metrics and, on API 30 and later, is
        // reduced by the system bars below.
        int windowheight = 0;
        int windowwidth = 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        windowheight=displayMetrics.heightPixels;
        windowwidth=displayMetrics.widthPixels;
        int widthdp=500;
        int heightdp=700;
        // Pixel sizes of the 500dp by 700dp box, used both for the size test and for the shrunken
        // window.
        int width500dp= PictureUtility.dp2px(getApplicationContext(), widthdp);
        int height700dp=PictureUtility.dp2px(getApplicationContext(), heightdp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager()
                    .getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();

            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
            );

            // Example: bounds of 1080 by 2400 with insets top 80 and bottom 130 give windowwidth
            // 1080 and windowheight 2190. Insets are taken ignoring visibility, so hidden bars are
            // still subtracted.
            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;
            windowwidth =  windowMetrics.getBounds().width() - insetsWidth;
            windowheight = windowMetrics.getBounds().height() - insetsHeight;

        }
        mScreenSize = getSizeName(getBaseContext());

        Log.v("onBoarding", "size name: " + mScreenSize);
        // The test uses the raw display metrics, not the inset-reduced window size, so the bars do
        // not count against the 700dp threshold.
        if((height>=height700dp&&width>=width500dp)||Build.MODEL.equalsIgnoreCase("odroidm1")) {
            this.lockOrientation(this);
            // e ridimensiono la finestra

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later the box is clamped to the usable window, e.g.
                // min(width500dp, 1080) wide, so it never exceeds the space the bars leave. Older
                // versions set the box as it is.
                getWindow().setLayout(Math.min(width500dp, windowwidth), Math.min(height700dp,  windowheight));
            } else {
                getWindow().setLayout(width500dp, height700dp);
            }

        }else{

            // On API 26 only, the activity follows the orientation of the activity behind it
            // instead of forcing portrait; lockOrientation makes the same exception.
            if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else{
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            }
            getWindow().setLayout(windowwidth,  windowheight);

        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // findFragmentById finds the fragment restored after recreation; adding another would put
        // a duplicate in the same container.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }


    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Masks screenLayout down to its size bits. Small, normal and large are returned as they are;
     * any other value, including undefined, and a null context both yield XLARGE.
     */
    private static int getSizeName(Context context) {
        if (context != null) {
            switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return Configuration.SCREENLAYOUT_SIZE_SMALL;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return Configuration.SCREENLAYOUT_SIZE_NORMAL;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return Configuration.SCREENLAYOUT_SIZE_LARGE;
                default:
                    return Configuration.SCREENLAYOUT_SIZE_XLARGE;
            }
        }



        return Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Requests the orientation the screen is in now, so it no longer rotates. Portrait with
     * rotation 0 or 270 maps to PORTRAIT and other rotations to REVERSE_PORTRAIT, swapped on model
     * NS-P11A8100. Landscape with rotation 0 or 90 maps to LANDSCAPE, otherwise to
     * REVERSE_LANDSCAPE.
     */
    private void lockOrientation(Activity activity) {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        // Stays 0 when the configuration orientation is neither portrait nor landscape; 0 is the
        // value of SCREEN_ORIENTATION_LANDSCAPE.
        int desiredOrientation = 0;
        String manufacturer = Build.MANUFACTURER;
        boolean istrem = Build.MODEL.equals("NS-P11A8100");

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    /*
                     * The tablet is set to ORIENTATION_PORTRAIT
                     */

                    if(istrem==true){
                        desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }else{
                        desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }

                } else {
                    if(istrem==true){
                        desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }else{
                        desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }


                }

                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    /*
                     * The tablet is set to ORIENTATION_LANDSCAPE
                     */


                    desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
        }

        if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(desiredOrientation);
        }else{
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }


    }

    /**
     * Uses the same rotation mapping as lockOrientation without the model exception, except that a
     * landscape configuration requests PORTRAIT for rotation 0 or 90 and REVERSE_PORTRAIT
     * otherwise. The result is therefore a portrait variant, unless the orientation is undefined
     * or the version is API 26.
     */
    private void lockOrientationPortrait(Activity activity) {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        int desiredOrientation = 0;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    /*
                     * The tablet is set to ORIENTATION_PORTRAIT
                     */



                        desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;


                } else {

                        desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;


                }

                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    /*
                     * The tablet is set to ORIENTATION_LANDSCAPE
                     */


                    desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
        }

        if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(desiredOrientation);
        }else{
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }

    }
}
