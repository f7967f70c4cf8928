/*
 * Replays a file of channel calls against a Robolectric-built MainActivity and prints what each
 * call produced; the static call helper is shared with MainActivityTest. run sets external
 * storage, and optionally a granted phone permission and device id, before the activity is built.
 * It then turns each non-blank line's arguments into Java maps and lists and prints the reply, the
 * started activity or a timeout. Replies arrive through a callback posted on the main looper, so
 * call keeps idling that looper until the callback fires.
 */
package com.priribex.yuyin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start: does the Dart side's part. {@code mvn -q test -Dtest=Start -Dsdcard=DIR -Dcalls=FILE
 * [-Dimei=ID]} starts MainActivity on external storage DIR, sends each call of FILE (a JSON object
 * a line: {"method": "...", "arguments": {...}}) on the base channel, and prints its reply or the
 * activity that it started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What {@link #call} gives when no reply came within the wait. */
    static final Object NO_REPLY = new Object();

    @Test
    public void run() throws Exception {
        // Both the sdcard and calls properties are required: a missing one hands Paths.get a null
        // and the run throws.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")).toAbsolutePath());
        String imei = System.getProperty("imei");
        // Set before the activity is built so that it already sees the permission and device id;
        // without -Dimei the permission stays ungranted.
        if (imei != null) {
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject json = new JSONObject(line);
            Object reply = call(activity, json.getString("method"), toJava(json.opt("arguments")), 30000);
            // get, not peek, removes the started activity so that the next line's check doesn't
            // see it again; call only peeks at it.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A reply wins over a started activity in the printout. An intent with no component
            // prints as its action and data, and getExtras() gives null when the intent carries no
            // extras.
            System.out.println(json.getString("method") + " -> " + (reply != NO_REPLY ? "reply: " + reply
                    : started == null ? "no reply within 30 s"
                    : "started: " + (started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction() + " " + started.getData()) + " " + started.getExtras()));
        }
    }

    /**
     * Sends a call on the base channel as the Dart side does, and idles the main looper, where the
     * jobs reply, until a reply comes, an activity is started or {@code waitMs} has passed.
     */
    static Object call(MainActivity activity, String method, Object arguments, long waitMs) throws InterruptedException {
        // The sentinel tells a reply of null apart from no reply at all.
        AtomicReference<Object> reply = new AtomicReference<>(NO_REPLY);
        // This must match the channel name MainActivity registers; otherwise the stub executor
        // finds no handler.
        activity.getFlutterEngine().getDartExecutor().call("com.priribex.map3/base_channel", method, arguments, reply::set);
        long end = System.currentTimeMillis() + waitMs;
        // peek leaves the started activity queued for the caller. Each pass runs the main looper's
        // due tasks, where replies are posted, then sleeps 10 ms so background work can progress;
        // the deadline is wall-clock time.
        while (reply.get() == NO_REPLY && shadowOf(activity).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply.get();
    }

    /** JSON as Flutter's codec hands it on: objects as maps, arrays as lists. */
    private static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; strings, numbers and booleans pass through as org.json
        // parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
