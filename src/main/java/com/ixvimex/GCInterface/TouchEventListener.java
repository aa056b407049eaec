/*
 * Callback contract through which an implementer receives a dispatched touch MotionEvent.
 */
package com.ixvimex.GCInterface;

import android.view.MotionEvent;

public interface TouchEventListener {
    void onDispatchTouchEvent(MotionEvent ev);
}
