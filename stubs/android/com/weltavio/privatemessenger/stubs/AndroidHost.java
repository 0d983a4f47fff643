/*
 * Stand-in for the Android system and the web page around the real MainActivity, on Robolectric.
 * As the page it posts plug-in calls to Capacitor's JS message handler and reads back what the
 * bridge hands to the page (results, events, window events) and makes the page's camera,
 * microphone and fullscreen-video requests. As the system it runs the main looper, starts and
 * stops the services that the app asks for, answers the screen-capture consent with OK, collects
 * the notifications that the app posts and presses their actions, fires alarms when their time
 * comes, reports picture-in-picture changes and swipes the app away from the recent-apps screen.
 * As the device it keeps the clock running in step with real time, has a proximity sensor and the
 * media provider.
 */
package com.weltavio.privatemessenger.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.InsetsController;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;

import androidx.core.view.WindowCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.weltavio.privatemessenger.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidHost {
    /** What the bridge handed to the page: JSON of Capacitor.fromNative, or other scripts. */
    static final ConcurrentLinkedQueue<String> pageScripts = new ConcurrentLinkedQueue<>();

    public static final String[] SBC_CALL_EVENTS = {
        "apkDownloadProgress", "callHangupRequested", "screenShareStopped", "voiceNoteEarpieceEnded",
        "voiceNoteEarpieceError", "voiceNoteEarpieceProgress", "voiceNoteProximityChanged"
    };

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Results and events in the order the page received them. */
    public final List<JSONObject> received = new ArrayList<>();
    /** Window events and other scripts that the page was asked to run. */
    public final List<String> scripts = new ArrayList<>();
    /** Posted notifications, in order, as "channel | title | text", and "removed " and the line. */
    public final List<String> notifications = new ArrayList<>();
    public final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> shownNotifications = new HashMap<>();
    private final AtomicInteger callbackIds = new AtomicInteger();
    private final MessageHandler messageHandler;

    private AndroidHost() {
        pageScripts.clear();
        ShadowAlarmManager.setAutoSchedule(true);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximitySensor).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximitySensor);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messageHandler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        pump();
    }

    private final Sensor proximitySensor;
    private long lastPump = System.currentTimeMillis();

    /** As the device: the proximity sensor reads this distance in cm (0 near, 5 far). */
    public void proximity(float distance) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder(proximitySensor, new float[] {distance}).build();
        shadowOf(sensors).sendSensorEventToListeners(event, proximitySensor);
        pump();
    }

    /** As the user: expands the picture-in-picture window back to full screen. */
    public void expandFromPictureInPicture() {
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        pump();
    }

    /** As the user: presses the action with this title on a posted notification; false if none. */
    public boolean pressNotificationAction(String title) throws android.app.PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (title.equals(String.valueOf(actions[i].title))) {
                    actions[i].actionIntent.send();
                    pump();
                    return true;
                }
            }
        }
        return false;
    }

    /** As the recent-apps screen: the app's task is swiped away while its services run on. */
    public void swipeAway() {
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            service.get().onTaskRemoved(activity.getIntent());
        }
        pump();
    }

    /** As the page: a video element asks for fullscreen. */
    public void showPageVideoFullscreen() {
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        pump();
    }

    /** As the page: asks for camera or microphone; returns what was granted, or null if denied. */
    public String[] requestPagePermission(String origin, String... resources) {
        String[][] answer = {null};
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public android.net.Uri getOrigin() {
                return android.net.Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return resources;
            }

            @Override
            public void grant(String[] granted) {
                answer[0] = granted;
            }

            @Override
            public void deny() {
                answer[0] = null;
            }
        });
        pump();
        return answer[0];
    }

    /** The window's bar colours, icon appearance, keep-screen-on flag and bar visibility. */
    public String windowState() {
        Window window = activity.getWindow();
        InsetsController insets = (InsetsController) window.getInsetsController();
        return String.format("status bar #%06x, navigation bar #%06x, light icons %b, keep screen on %b, system bars hidden %b",
            window.getStatusBarColor() & 0xffffff, window.getNavigationBarColor() & 0xffffff,
            WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars(),
            (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0,
            (insets.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())) == 0);
    }

    /** Starts MainActivity through its lifecycle, as the launcher does. */
    public static AndroidHost start() {
        return new AndroidHost();
    }

    /** As the page: registers a listener for each SbcCall event. */
    public void listenToSbcCallEvents() {
        for (String event : SBC_CALL_EVENTS) {
            post("SbcCall", "addListener", new JSObject().put("eventName", event));
        }
    }

    /** As the page: posts one plug-in call and returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) {
        String callbackId = "cb" + callbackIds.incrementAndGet();
        if ("addListener".equals(methodName)) {
            listenerEvents.put(callbackId, options.optString("eventName"));
        }
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options != null ? options : new JSObject());
        posted.add(callbackId);
        messageHandler.postMessage(message.toString());
        return callbackId;
    }

    /** Whether the call with this callback id has had its answer. */
    public boolean answered(String callbackId) {
        for (JSONObject answer : received) {
            if (callbackId.equals(answer.optString("callbackId")) && !answer.optBoolean("save")) return true;
        }
        return listenerEvents.containsKey(callbackId);
    }

    /** How many posted calls (listeners aside) have had no answer yet. */
    public int unanswered() {
        int count = 0;
        for (int i = 1; i <= callbackIds.get(); i++) {
            String id = "cb" + i;
            if (listenerEvents.containsKey(id)) continue;
            boolean answered = false;
            for (JSONObject answer : received) {
                if (id.equals(answer.optString("callbackId"))) answered = true;
            }
            if (!answered && posted.contains(id)) count++;
        }
        return count;
    }

    private final java.util.Set<String> posted = new java.util.HashSet<>();

    /** Posts a call and pumps until its answer arrives; returns it, or null after the timeout. */
    public JSONObject call(String pluginId, String methodName, JSONObject options, long timeoutMs) {
        String callbackId = post(pluginId, methodName, options);
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        long realDeadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < realDeadline || SystemClock.uptimeMillis() < deadline) {
            pump();
            for (JSONObject answer : received) {
                if (callbackId.equals(answer.optString("callbackId")) && !answer.optBoolean("save")) {
                    return answer;
                }
            }
            sleep(20);
        }
        return null;
    }

    /** The data of a successful call, or the whole answer (with "error") otherwise. */
    public JSONObject callData(String methodName, JSONObject options) {
        JSONObject answer = call("SbcCall", methodName, options, 15000);
        if (answer == null) throw new AssertionError("no answer to " + methodName);
        return answer.optBoolean("success") ? answer.optJSONObject("data") : answer;
    }

    /** Events named eventName received so far, as their data objects. */
    public List<JSONObject> events(String eventName) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject answer : received) {
            if (answer.optBoolean("save") && eventName.equals(eventNameOf(answer))) {
                out.add(answer.optJSONObject("data"));
            }
        }
        return out;
    }

    private final Map<String, String> listenerEvents = new HashMap<>();

    public String eventOf(JSONObject answer) {
        return eventNameOf(answer);
    }

    private String eventNameOf(JSONObject answer) {
        return listenerEvents.get(answer.optString("callbackId"));
    }

    /** Pumps until cond holds or the time is up. */
    public boolean waitFor(java.util.function.BooleanSupplier cond, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            pump();
            if (cond.getAsBoolean()) return true;
            sleep(20);
        }
        return cond.getAsBoolean();
    }

    /** One round of the system's work on the main thread. */
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        String script;
        while ((script = pageScripts.poll()) != null) {
            String prefix = "window.Capacitor.fromNative(";
            if (script.startsWith(prefix)) {
                received.add(parse(script.substring(prefix.length(), script.length() - 1)));
            } else {
                scripts.add(script);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) service.destroy();
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> service = services.get(name);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name);
                service.destroy();
            }
        }
        answerConsent();
        collectNotifications();
        if (activity.isInPictureInPictureMode() != pictureInPicture) {
            pictureInPicture = !pictureInPicture;
            activity.onPictureInPictureModeChanged(pictureInPicture, activity.getResources().getConfiguration());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("not JSON: " + json, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) return;
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                service = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                return;
            }
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, callbackIds.incrementAndGet());
    }

    /**
     * As a user who allows everything: grants runtime permission requests, and answers the
     * screen-capture consent (the app's one other activity for a result) with OK.
     */
    private void answerConsent() {
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        while ((request = shadowActivity.getNextStartedActivityForResult()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                int[] results = new int[names.length];
                activity.onRequestPermissionsResult(request.requestCode, names, results);
            } else if (consentGiven) {
                shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, new Intent("screen-capture-consent"));
            } else {
                shadowActivity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    private boolean pictureInPicture;

    /** Whether the user allows screen capture; a test may set it false to cancel. */
    public boolean consentGiven = true;

    private void collectNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            String line = n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            String key = posted.getTag() + "#" + posted.getId();
            if (!line.equals(shownNotifications.get(key))) {
                shownNotifications.put(key, line);
                notifications.add(line);
            }
        }
        shownNotifications.keySet().removeIf(key -> {
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                if (key.equals(posted.getTag() + "#" + posted.getId())) return false;
            }
            notifications.add("removed " + shownNotifications.get(key));
            return true;
        });
    }

    /** Ends the activity and every running service. */
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        controller.pause().stop().destroy();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
