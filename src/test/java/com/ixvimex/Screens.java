package com.ixvimex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A window as a user sees it (run with native graphics): its picture and each view's place, the controls that a
 * user can't see or reach, and a tap that a finger would give.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Saves target/screens/NAME.png and NAME.txt (each view's class, id, visibility, place in the window and size).
     * Running fades are ended first, so the picture shows each view as it stands when they are over.
     */
    public static void shot(View root, String name) throws IOException {
        endAnimations(root);
        ShadowLooper.idleMainLooper();
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter w = new PrintWriter(new File(dir, name + ".txt"))) {
            dump(root, 0, w);
        }
    }

    public static void shot(Activity activity, String name) throws IOException {
        shot(activity.getWindow().getDecorView(), name);
    }

    /**
     * Taps the view as a finger would: brought into view in its scrolling parent, then a down and an up at its
     * centre, given to the window. Fails when the view is 0 px, off the window or under a view that takes the touch.
     */
    public static void tap(View v) {
        scrollTo(v);
        View root = v.getRootView();
        Rect r = rectInWindow(v);
        String fault = fault(v, root);
        assertTrue(name(v) + fault, fault.isEmpty());
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The shown controls and texts of the window that a user can't use: 0 px, off the window (a scrolling list or
     * page may hold them below its edge), under another view that takes the touch, a button with neither image nor
     * word, or a text in the colour of its background.
     */
    public static List<String> faults(View root) {
        List<String> faults = new ArrayList<>();
        collect(root, root, faults);
        return faults;
    }

    private static void collect(View v, View root, List<String> faults) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f)
            return;
        boolean control = v.isClickable() || v instanceof EditText || v instanceof SeekBar;
        boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        if (control || text) {
            String fault = fault(v, root);
            if (fault.isEmpty() && (v instanceof Button || v instanceof ImageView) && !(v instanceof EditText)
                    && noImageOrWord(v))
                fault = " has no image or word";
            if (fault.isEmpty() && text && ((TextView) v).getCurrentTextColor() == backgroundColour(v))
                fault = " is in the colour of its background";
            if (!fault.isEmpty())
                faults.add(name(v) + fault);
            if (!fault.isEmpty() || v instanceof AdapterView)
                return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int top = -1;     // the topmost screen of a stack of fragments: the ones under it are covered by design
            for (int i = 0; i < g.getChildCount(); i++)
                if (isFragmentView(g.getChildAt(i)) && g.getChildAt(i).getVisibility() == View.VISIBLE)
                    top = i;
            for (int i = 0; i < g.getChildCount(); i++)
                if (i >= top || !isFragmentView(g.getChildAt(i)))
                    collect(g.getChildAt(i), root, faults);
        }
    }

    private static boolean isFragmentView(View v) {
        return v.getTag(androidx.fragment.R.id.fragment_container_view_tag) != null;
    }

    /** "" when the view is seen and reachable at its centre, else what is wrong. */
    private static String fault(View v, View root) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0)
            return " is 0 px (" + v.getWidth() + "x" + v.getHeight() + ")";
        Rect r = rectInWindow(v);
        Rect window = new Rect(0, 0, root.getWidth(), root.getHeight());
        View scroller = scrollingParent(v);
        Rect seen = scroller == null ? window : rectInWindow(scroller);
        if (scroller == null ? !window.contains(r)
                : r.left < seen.left || r.right > seen.right || r.right <= 0 || r.left >= window.right)
            return " is off the screen at " + r.toShortString() + " (window " + window.toShortString() + ")";
        if (scroller != null && !Rect.intersects(r, seen))
            return "";     // below the fold of its list or page: a scroll brings it
        if (!v.isClickable() && !(v instanceof EditText) && !(v instanceof SeekBar))
            return "";
        View hit = touched(root, r.centerX(), r.centerY());
        if (hit != null && hit != v && !isAncestor(v, hit) && !isAncestor(hit, v))
            return " is under " + name(hit);
        return "";
    }

    /** The view that a touch at (x, y) of the window goes to: the topmost shown view there that takes touches. */
    private static View touched(View v, int x, int y) {
        if (v.getVisibility() != View.VISIBLE || !rectInWindow(v).contains(x, y))
            return null;
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = touched(g.getChildAt(i), x, y);
                if (hit != null)
                    return hit;
            }
        }
        boolean takes = v.isClickable() || v.isLongClickable() || v instanceof AbsListView || v instanceof ScrollView
                || v instanceof EditText || v instanceof SeekBar;
        return takes ? v : null;
    }

    private static boolean noImageOrWord(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            for (Drawable d : t.getCompoundDrawables())
                if (d != null)
                    return false;
            return t.getText().length() == 0 && v.getBackground() == null;
        }
        return ((ImageView) v).getDrawable() == null && v.getBackground() == null;
    }

    /** The colour of the nearest plain-coloured background behind the view, or 0 when none is plain. */
    private static int backgroundColour(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            Drawable bg = p.getBackground();
            if (bg instanceof ColorDrawable)
                return ((ColorDrawable) bg).getColor();
            if (bg != null)
                return 0;
        }
        return 0;
    }

    private static View scrollingParent(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
            if (p instanceof ScrollView || p instanceof android.widget.HorizontalScrollView || p instanceof AbsListView
                    || p instanceof androidx.recyclerview.widget.RecyclerView)
                return (View) p;
        return null;
    }

    private static void scrollTo(View v) {
        View scroller = scrollingParent(v);
        if (scroller instanceof ViewGroup && !(scroller instanceof AbsListView)) {
            Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
            ((ViewGroup) scroller).offsetDescendantRectToMyCoords(v, r);
            scroller.scrollTo(scroller instanceof ScrollView ? 0 : r.left, scroller instanceof ScrollView ? r.top : 0);
            ShadowLooper.idleMainLooper();
        }
    }

    private static Rect rectInWindow(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private static boolean isAncestor(View ancestor, View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
            if (p == ancestor)
                return true;
        return false;
    }

    private static void endAnimations(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                endAnimations(((ViewGroup) v).getChildAt(i));
    }

    private static String name(View v) {
        String id = "";
        if (v.getId() != View.NO_ID)
            try {
                id = " " + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + v.getId();
            }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        return v.getClass().getSimpleName() + id + text;
    }

    private static void dump(View v, int depth, PrintWriter w) {
        Rect r = rectInWindow(v);
        String state = v.getVisibility() == View.VISIBLE ? "V" : v.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";
        w.println("  ".repeat(depth) + name(v) + " " + state + " @" + r.left + "," + r.top + " " + v.getWidth() + "x" + v.getHeight()
                + (v.isClickable() ? " clickable" : ""));
        if (v instanceof ViewGroup && v.getVisibility() != View.GONE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), depth + 1, w);
    }
}
