package com.ixvimex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.smartrouting.BlackAndWhiteCreator;
import com.ixvimex.smartrouting.SmartRoutingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the route, track and navigation tests. */
public final class NavigationSupport {
    private NavigationSupport() {
    }

    /**
     * Starts the map as TestApp.startMap does, with the route, track and navigation managers made anew: their singletons
     * outlive a Robolectric test and would keep the preferences of an earlier test's application.
     */
    public static MapActivity startMap() throws IOException, InterruptedException {
        // smart-routing work of an earlier test (a check, a path, a session being closed) may still
        // hold the routing session open, which a new session or the b/w cache would then find
        waitFor(NavigationSupport::smartRoutingIdle);
        clear(NavManager.class, "sNavManager");
        clear(RouteManager.class, "sRouteManager");
        clear(TrackManager.class, "sTrackManager");
        clear(BlackAndWhiteCreator.class, "sBlackAndWhiteCreator");
        TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        dropEarlierMapScreens(app);
        for (Field f : SmartRoutingManager.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && LiveData.class.isAssignableFrom(f.getType()))
                dropObservers((LiveData<?>) get(f));
        dropObservers(RouteManager.mCurrentRouteListStops);
        TestApp.bindLocationService();
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Closes the map started by startMap, so its fragment leaves the broadcast receivers that
     * outlive the test (LocalBroadcastManager is a process singleton).
     */
    public static void stopMap() {
        if (controller != null) {
            // tasks the map posted for later (centring on a new stop after 0.7 s, the cache
            // synchronisation 5 s after editing) run while the map is still there
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            for (ActivityController<?> screen : screens)
                screen.pause().stop().destroy();
            screens.clear();
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static ActivityController<MapActivity> controller;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens the screen the intent names; stopMap closes it (its observers of the managers' LiveData go). */
    public static <A extends Activity> A open(Class<A> screen, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    public static MapActivity currentMap() {
        return controller.get();
    }

    /**
     * Map screens that earlier tests (of any part) left open still listen to the app's local
     * broadcasts (LocalBroadcastManager outlives a test) and would act on their own stale views.
     */
    private static void dropEarlierMapScreens(Application app) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        try {
            Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            f.setAccessible(true);
            for (Object r : ((Map<?, ?>) f.get(lbm)).keySet().toArray())
                if (r.getClass().getName().startsWith(MapFragment.class.getName() + "$"))
                    lbm.unregisterReceiver((BroadcastReceiver) r);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Screens of earlier tests still observe the managers' static LiveData: they are gone now. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void dropObservers(LiveData<?> data) {
        List<Observer> old = new ArrayList<>();
        try {
            Field f = LiveData.class.getDeclaredField("mObservers");
            f.setAccessible(true);
            for (Object e : (Iterable<?>) f.get(data))
                old.add((Observer) ((Map.Entry<?, ?>) e).getKey());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Observer o : old)
            data.removeObserver(o);
    }

    private static Object get(Field f) {
        try {
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The app's folders (MobileAppConstants) stay at the files folder of the first Robolectric test
     * of the JVM, while FileProvider takes its "app_files" root from the current one: give the
     * provider the app's folder as that root, as on a device where the two are the same.
     */
    public static void shareRootAtAppFolder() throws Exception {
        String authority = RuntimeEnvironment.getApplication().getPackageName() + ".com.ixvimex.mobileapp.provider";
        Class<?> c = Class.forName("androidx.core.content.FileProvider$SimplePathStrategy");
        Constructor<?> make = c.getDeclaredConstructor(String.class);
        make.setAccessible(true);
        Object strategy = make.newInstance(authority);
        Method addRoot = c.getDeclaredMethod("addRoot", String.class, File.class);
        addRoot.setAccessible(true);
        addRoot.invoke(strategy, "app_files", new File(MobileAppConstants.dirSHARING).getParentFile().getCanonicalFile());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) cache.get(null);
        map.put(authority, strategy);
    }

    /** Idles the main looper until cond holds, for at most 60 s (background threads post to it). */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition reached within 60 s", cond.getAsBoolean());
    }

    /**
     * True when no smart-routing check or path runs: their results replace the last stop when they come,
     * so a route is read or changed by a test only after them (waitFor then runs what they posted).
     */
    public static boolean smartRoutingIdle() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "SmartRoutingMain".equals(t.getName()) && t.isAlive());
    }

    /** Lets background work that nothing can be asked about run for ms, idling the main looper. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Answers the open popup the way its buttons do. */
    public static void answerPopup(Activity activity, int value) {
        activity.getFragmentManager().executePendingTransactions();
        DialogPopup popup = (DialogPopup) activity.getFragmentManager().findFragmentByTag("popup");
        assertNotNull("popup shown", popup);
        popup.closePopup(value);
        ShadowLooper.idleMainLooper();
    }

    /** A GPS fix as the phone gives it: 5 m accuracy, 5 m/s. */
    public static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setAccuracy(5f);
        l.setSpeed(5f);
        return l;
    }

    public static int tileX(double lon) {
        return (int) Math.floor((lon + 180.0) / 360.0 * 256);
    }

    public static int tileY(double lat) {
        double l = Math.toRadians(lat);
        return (int) Math.floor((1.0 - Math.log(Math.tan(l) + 1.0 / Math.cos(l)) / Math.PI) / 2.0 * 256);
    }

    public static double tileLon(double tx) {
        return tx / 256 * 360.0 - 180.0;
    }

    public static double tileLat(double ty) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * ty / 256))));
    }

    /** Writes the GBE1 text tile (README "Data formats") for tile x, y with rows from the north. */
    public static File writeTile(int x, int y, float[][] depth) throws IOException {
        File f = new File(MobileAppConstants.dirTILES, "8-" + x + ".0-" + y + ".0.GBE");
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write("GBE1 8 " + x + " " + y + " " + depth.length + "\n");
            for (float[] row : depth) {
                StringBuilder sb = new StringBuilder();
                for (float v : row)
                    sb.append(v).append(' ');
                w.write(sb.toString().trim() + "\n");
            }
        }
        return f;
    }

    /** 16 x 16 tile, 10 m deep, with land in column 8 from the north edge down to row 11. */
    public static float[][] walledSea() {
        float[][] d = new float[16][16];
        for (int r = 0; r < 16; r++)
            for (int c = 0; c < 16; c++)
                d[r][c] = (c == 8 && r < 12) ? -1f : 10f;
        return d;
    }

    /** Position of the centre of GBE cell (row, col) of a 16 x 16 tile x, y. */
    public static myGeoPoint cell(int x, int y, int row, int col) {
        return new myGeoPoint(tileLat(y + (row + 0.5) / 16.0), tileLon(x + (col + 0.5) / 16.0));
    }

}
