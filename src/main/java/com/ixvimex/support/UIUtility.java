/*
 * Screen helpers for activities. They freeze the orientation at the one the display currently
 * shows and release it, estimate the physical diagonal, and show a popup tooltip near a touch
 * point. Every method is static and keeps no state. unlockOrientation undoes lockOrientation by
 * handing rotation back to the user setting.
 */
package com.ixvimex.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixvimex.R;

public class UIUtility {

    /**
     * Maps the current rotation to the fixed orientation that matches it. For example, a portrait
     * activity at ROTATION_180 gets reverse portrait, and a landscape one at ROTATION_270 gets
     * reverse landscape. If the configuration is neither portrait nor landscape, landscape is
     * used.
     */
    public static void lockOrientation(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int configOrientation = activity.getResources().getConfiguration().orientation;
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        //Base on activity default orientation
        if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) ?
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        //Version exception
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        } else {


            if ( "NS-P11A8100".equals(Build.MODEL) )
            {
                if ( configOrientation == Configuration.ORIENTATION_PORTRAIT )
                {
                    // this device reports portrait rotations the other way round
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 )
                    {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }else{
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
            }
            activity.setRequestedOrientation(orientation);

        }
    }



    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }



    /**
     * Diagonal in inches from pixel counts and per-axis dpi. For 1080 x 1920 pixels at 480 dpi the
     * sides are 2.25 and 4.0 inches, so sqrt(5.0625 + 16) is about 4.59. The result depends on the
     * dpi the device reports.
     */
    public static double screenSizeinch(Activity activiyty)
    {
        Activity context = activiyty;
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        double wi = (double) width / (double) metrics.xdpi;
        double hi = (double) height / (double) metrics.ydpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);

        return screenInches;
    }
    /**
     * Shows a focusable popup whose OK button dismisses it and then runs onButtonClick if one is
     * given.
     */
    public static void showTooltipWithButton( Context context,
                                              View anchorView,
                                              float touchX,
                                              float touchY,
                                              @Nullable String title,
                                              String message,
                                              @Nullable Runnable onButtonClick)
    {
          LayoutInflater inflater = LayoutInflater.from(context);
          View popupView = inflater.inflate(R.layout.popup_tooltip, null);

        TextView tvTitle = popupView.findViewById(R.id.tooltip_title);
        TextView tvText = popupView.findViewById(R.id.tooltip_text);
        Button btnOk = popupView.findViewById(R.id.tooltip_button);

          // A null or empty title hides the title view, so no blank row is left.
          if (title != null && !title.isEmpty())
          {
            tvTitle.setText(title);
          }
          else
          {
            tvTitle.setVisibility(View.GONE);
          }

          tvText.setText(message);

          PopupWindow popupWindow = new PopupWindow(
              popupView,
              WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.WRAP_CONTENT,
              true);

          // An empty background together with outside-touchable lets a tap outside the popup close
          // it, without running the callback.
          popupWindow.setBackgroundDrawable( new ColorDrawable());
          popupWindow.setOutsideTouchable(true);

          // Measured before showing, since the position below needs the popup's size.
          popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
          int popupWidth = popupView.getMeasuredWidth();
          int popupHeight = popupView.getMeasuredHeight();


             int marginCm = PictureUtility.dp2px(context,8);

         // x centres the popup on the touch point, and y puts its bottom edge marginCm below it.
         // With touch (500, 800), size 400 x 200 and marginCm 21, x is 300 and y is 621. The
         // coordinates go to showAtLocation with no gravity, relative to anchorView's window.
         int x = (int) (touchX - (popupWidth / 2.0f));
          int y = (int) (touchY - popupHeight + marginCm);

          popupWindow.showAtLocation( anchorView, Gravity.NO_GRAVITY, x, y);


          btnOk.setOnClickListener(v -> {
              popupWindow.dismiss();
              if (onButtonClick != null)
              {
                  onButtonClick.run();
              }
          });
      }





}
