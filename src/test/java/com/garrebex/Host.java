package com.garrebex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.garrebex.todo.TodoDatabase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.ui.MainListActivity;
import com.garrebex.util.AppSettings;

import billing.BillingServiceStandIn;
import butterknife.internal.DebouncingOnClickListener;
import device.CalendarProvider;
import server.TodoServer;

/** The host's part, as a device gives it: the server stand-in, the calendar provider and the billing service. */
public final class Host {
    public static TodoServer server;
    public static BillingServiceStandIn billing;

    private Host() {
    }

    /**
     * Starts the server stand-in on 127.0.0.1 and registers the device's stand-ins. Robolectric gives each
     * test a new application but keeps the app's static state, so the singletons are dropped first, as a
     * new process would start without them.
     */
    public static void start() throws Exception {
        setStatic(TodoSyncManager.class, "instance", null);
        setStatic(TodoDatabase.class, "instance", null);
        setStatic(MainListActivity.class, "busy", false);
        // A click's debounce is lifted by a message on the old main looper, which a new test never runs.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        AppSettings.gBillingHelper = null;
        AppSettings.gReady = false;
        AppSettings.gPurchase = null;
        AppSettings.lastError = "";
        AppSettings.gcm = null;
        AppSettings.colorArray = null;
        server = new TodoServer();
        int port = server.start(0);
        System.setProperty("garrebex.api.url", "http://127.0.0.1:" + port + "/");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        billing = new BillingServiceStandIn();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A plain second client of the server stand-in: posts the URL-encoded form to the action. */
    public static JSONObject post(String action, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("garrebex.api.url") + action).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The same, with the form given as name, value pairs. */
    public static JSONObject post(String action, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return post(action, body.toString());
    }

    /** Registers the user on the server and signs the app in as that user, as a sign-in leaves it. */
    public static void signIn(String name, String password) throws Exception {
        JSONObject user = post("api/user/reg/", "userName", name, "password", password, "email", name + "@example.com");
        AppSettings.setUserId(user.getInt("userId"));
        AppSettings.setUserName(name);
        AppSettings.setUserToken(user.getString("token"));
        TodoDatabase.getInstance().createTable(TodoDatabase.getInstance().database);
    }

    public static void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (replies come from other threads), for at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** What the screen shows: the activity, then each visible text, buttons in brackets. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + ":\n");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(view instanceof Button ? "[" + shown + "]" : shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
