/*
 * Shows a one-off tooltip bubble in a full-screen, non-focusable overlay window, pointing at a
 * screen point from above or below. The bubble is measured before it is attached so that its
 * position can be computed, then the overlay is added to the WindowManager. Pressing its button
 * removes the overlay and runs the callback, while touching anywhere else on the overlay only
 * removes it.
 */
package com.ixvimex.support;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvimex.R;

public class TooltipSmartHelper
{
    public interface OnConfirmCallback
    {
        void onConfirm();
    }

    public static void show(Context context, float targetX, float targetY, String message, OnConfirmCallback callback)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View overlay = inflater.inflate(R.layout.tooltip_smart_overlay, null);

        View tooltipBody = overlay.findViewById(R.id.tooltip_body);
        TextView tooltipText = overlay.findViewById(R.id.tooltip_text);
        Button tooltipButton = overlay.findViewById(R.id.tooltip_button);

        View arrowTop = overlay.findViewById(R.id.arrow_top);
        View arrowBottom = overlay.findViewById(R.id.arrow_bottom);
        View arrowLeft = overlay.findViewById(R.id.arrow_left);
        View arrowRight = overlay.findViewById(R.id.arrow_right);

        tooltipText.setText(message);

        // Measured with unspecified bounds so its natural size is known before layout; the text
        // has to be set first because it drives that size.
        tooltipBody.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int tooltipWidth = tooltipBody.getMeasuredWidth();
        int tooltipHeight = tooltipBody.getMeasuredHeight();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // The bubble goes on the side with more room. On a 2000-pixel-high screen, a target at y
        // 1500 is in the lower half, so the bubble sits above with the bottom arrow shown. Left
        // and right arrows are always hidden.
        boolean placeAbove = targetY > screenHeight / 2;
        int screenCenterX = screenWidth / 2;

        FrameLayout.LayoutParams tooltipParams =
                (FrameLayout.LayoutParams) tooltipBody.getLayoutParams();

        int margin = dpToPx(context, 8);

        if (placeAbove)
        {
            arrowBottom.setVisibility(View.VISIBLE);
            arrowTop.setVisibility(View.GONE);
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);

            // The top margin puts the bubble's bottom edge margin pixels above the target, e.g.
            // 1500 - 300 - 21 = 1179.
            tooltipParams.topMargin = (int) (targetY - tooltipHeight - margin);
        }
        else
        {
            arrowTop.setVisibility(View.VISIBLE);
            arrowBottom.setVisibility(View.GONE);
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);

            tooltipParams.topMargin = (int) (targetY + margin);
        }

        // Centres the bubble on targetX with no clamp: targetX 100 and width 300 give leftMargin
        // -50.
        tooltipParams.leftMargin = (int) (targetX - tooltipWidth / 2);
        tooltipBody.setLayoutParams(tooltipParams);

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );

        wm.addView(overlay, wmParams);

        tooltipButton.setOnClickListener(v -> {
            wm.removeView(overlay);
            if (callback != null) callback.onConfirm();
        });

        // Consumes every touch on the overlay, closing it without calling the callback.
        overlay.setOnTouchListener((v, event) -> {
            wm.removeView(overlay);
            return true;
        });
    }

    /**
     * Truncates the scaled value, e.g. 8 dp at density 2.625 gives 21 pixels.
     */
    private static int dpToPx(Context context, float dp)
    {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }
}
