package com.ixvimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.TelegramManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test-side client of the stand-in server for the account and sharing tests: other users' accounts and calls, bounded waits. */
public final class StandInClient {

    private StandInClient() {
    }

    public static String base() throws IOException {
        TestApp.server();
        return System.getProperty("ixvimex.server.base");
    }

    public static String uniqueName(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs the user in on the login page and answers where the page sends the browser (the thank-you URL). */
    public static String loginRedirect(String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "/login?username=" + URLEncoder.encode(name, "UTF-8")).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** The account id of a user, created on first sign-in. */
    public static String accountId(String name) throws IOException {
        String location = loginRedirect(name);
        int start = location.indexOf("GEC=") + 4;
        return location.substring(start, location.indexOf('&', start));
    }

    /** A live-sharing call made by another user (form field json, user = that user's id). */
    public static JSONObject ls(String userId, String script, JSONObject json) throws Exception {
        json.put("user", userId);
        json.put("app", 2);
        return post("/LS/" + script + ".php", "json", json.toString());
    }

    /** A form POST to the stand-in server (fields as name, value, ...), answered with its JSON reply. */
    public static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * As TestApp.startMap (location service bound, MapActivity created, started, resumed, map ready),
     * keeping the map screen so that closeAll destroys it after the test.
     */
    public static MapActivity startMap() throws IOException {
        TestApp.server();
        TestApp.bindLocationService();
        MapActivity map = open(MapActivity.class, null);
        ShadowLooper.idleMainLooper();
        for (Object singleton : new Object[]{GECServer.get(), GECAccountFolderManager.get(), AC2ServerManager.get(), TelegramManager.get()})
            useThisTestsApp(singleton);
        return map;
    }

    /**
     * Robolectric gives every test a new application, while a singleton made in an earlier test keeps
     * that test's context and preferences: point it at this test's, as in one app process.
     */
    private static void useThisTestsApp(Object singleton) {
        Context context = ApplicationContextProvider.getContext();
        try {
            for (java.lang.reflect.Field f : singleton.getClass().getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                if (f.getName().equals("mPrefs"))
                    f.set(singleton, context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE));
                else if (f.getName().equals("mAppContext") || f.getName().equals("mContext"))
                    f.set(singleton, context);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A screen created, started and resumed from the intent that started it; closed again by closeAll. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Destroys the screens opened by open(), so their receivers do not outlive the test. */
    public static void closeAll() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        opened.clear();
    }

    /** Waits for a dialog other than the one shown before (null: none), and answers it. */
    public static AlertDialog nextDialog(AlertDialog before) throws InterruptedException {
        if (!waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before))
            throw new AssertionError("no dialog shown");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waits up to 30 s for a condition that background threads bring about, running the main looper
     * (its clock goes on 100 ms a step, so the app's delayed tasks come due).
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
