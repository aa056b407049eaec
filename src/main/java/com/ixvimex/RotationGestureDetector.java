package com.ixvimex;

import android.view.MotionEvent;

/**
 * The RotationGestureDetector calculates the rotation based on the origin of 2 fingers
 * on the screen.
 */
public class RotationGestureDetector {

    protected float mRotation;
    private RotationListener mListener;

    public interface RotationListener {
        void onRotate(float angleDelta);
    }

    /**
     * Constructor for the rotation class
     * @param listener The listener class object
     */
    public RotationGestureDetector(RotationListener listener) {
        mListener = listener;
    }

    /**
     * Calculate the angle between the two finger positions of the event.
     * @param event MotionEvent object
     * @return The atan2 angle of the two finger positions, in degrees.
     */
    private static float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * If 2 fingers touch the screen, routines starts calculation of the finger angle
     * every time a finger is moved on the display. The first time, the rotation angle is reset.
     * @param event MotionEvent object
     */
    public void onTouch(MotionEvent event) {
        // Events with any pointer count other than two are ignored, so the angle only tracks a
        // two-finger gesture.
        if (event.getPointerCount() != 2) return;

        // When the second finger lands, the stored angle is reset, so the first delta is 0 rather
        // than a jump from an old gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            mRotation = rotation(event);
        }

        float r = rotation(event);
        // The delta is in degrees and is not wrapped: crossing ±180 gives a jump of about 360, for
        // example from 179 to -179 gives -358.
        float delta = r - mRotation;
        mRotation += delta;
        mListener.onRotate(delta);
    }

}
