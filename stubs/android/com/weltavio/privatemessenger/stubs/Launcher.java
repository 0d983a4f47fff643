/*
 * The start command's host: stand-in for the Android system and the web page (see AndroidHost).
 * It starts the real MainActivity on Robolectric, registers the page's SbcCall listeners, then
 * reads one plug-in call a line from standard input, e.g.
 *   {"pluginId":"SbcCall","methodName":"getAppVersion","options":{}}
 * and prints each result, event, page script and notification that comes back. "quit" or the end
 * of input stops it.
 */
package com.weltavio.privatemessenger.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String END = "\u0000end";
    /** The page's names for what getUserMedia and EME ask, as WebView hands them on. */
    private static final java.util.Map<String, String> PAGE_RESOURCES = java.util.Map.of(
        "audio", android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE,
        "video", android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE,
        "protected-media", android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID,
        "midi", android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX);

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * What the user, the device or the page does, e.g. {"system":"proximity","distance":0},
     * {"system":"notificationTap","extras":{"roomId":"r1","join_voice":true}},
     * {"system":"notificationAction","title":"Завершить"}, {"system":"leave"} (home button),
     * {"system":"expand"} (picture-in-picture back to full screen), {"system":"back"},
     * {"system":"swipeAway"} (recent-apps screen), {"system":"videoFullscreen"} or
     * {"system":"pagePermission","origin":"https://localhost","resources":["audio","video"]}.
     */
    private static void system(AndroidHost host, JSONObject message) throws Exception {
        switch (message.getString("system")) {
            case "proximity":
                host.proximity((float) message.getDouble("distance"));
                break;
            case "notificationTap":
                android.content.Intent tap = new android.content.Intent(host.activity, host.activity.getClass());
                JSONObject extras = message.optJSONObject("extras");
                for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = extras.get(key);
                    if (value instanceof Boolean) tap.putExtra(key, (Boolean) value);
                    else tap.putExtra(key, String.valueOf(value));
                }
                host.controller.newIntent(tap);
                break;
            case "leave":
                host.controller.userLeaving();
                break;
            case "back":
                host.activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            case "expand":
                host.expandFromPictureInPicture();
                break;
            case "notificationAction":
                if (!host.pressNotificationAction(message.getString("title"))) {
                    System.out.println("error no notification action " + message.getString("title"));
                    return;
                }
                break;
            case "swipeAway":
                host.swipeAway();
                break;
            case "videoFullscreen":
                host.showPageVideoFullscreen();
                break;
            case "pagePermission":
                org.json.JSONArray names = message.getJSONArray("resources");
                String[] resources = new String[names.length()];
                for (int i = 0; i < resources.length; i++) {
                    resources[i] = PAGE_RESOURCES.getOrDefault(names.getString(i), names.getString(i));
                }
                String[] granted = host.requestPagePermission(message.getString("origin"), resources);
                System.out.println("page permission " + (granted == null ? "denied" : "granted " + String.join(", ", granted)));
                break;
            default:
                System.out.println("error unknown system action " + message.getString("system"));
                return;
        }
        System.out.println("system " + message.getString("system") + " done; picture-in-picture "
            + host.activity.isInPictureInPictureMode() + ", orientation " + host.activity.getRequestedOrientation()
            + ", " + host.windowState());
    }

    /** Where a saved file lies on this machine, so that it can be read while this runs. */
    private static void printDownload(AndroidHost host, android.net.Uri uri) {
        String[] columns = {android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.provider.MediaStore.MediaColumns.DISPLAY_NAME};
        try (android.database.Cursor row = host.activity.getContentResolver().query(uri, columns, null, null, null)) {
            if (row == null || !row.moveToFirst()) return;
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(columns[0], row.getString(0));
            values.put(columns[1], row.getString(1));
            java.io.File file = MediaStoreProvider.fileOf(values);
            System.out.println("download " + file.getAbsolutePath() + " " + file.length() + " bytes");
        }
    }

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        AndroidHost host = AndroidHost.start();
        host.listenToSbcCallEvents();
        int shownReceived = 0, shownScripts = 0, shownNotifications = 0;
        System.out.println("MainActivity started; type one plug-in call a line as JSON, or quit");
        boolean open = true;
        long closedAt = 0, postedAt = 0;
        String waiting = null;
        java.util.Set<Object> running = new java.util.HashSet<>();
        // After the input ends, answers still on their way are waited for, up to 30 s.
        while (open || host.unanswered() > 0 && System.currentTimeMillis() - closedAt < 30000) {
            // As the page awaits each call, the next line waits for the last answer, up to 30 s.
            if (waiting != null && (host.answered(waiting) || System.currentTimeMillis() - postedAt > 30000)) {
                waiting = null;
            }
            String line = null;
            if (waiting == null) line = lines.poll(50, TimeUnit.MILLISECONDS);
            else Thread.sleep(20);
            if (line != null) {
                if (line.equals(END) || line.trim().equals("quit")) {
                    open = false;
                    closedAt = System.currentTimeMillis();
                } else if (!line.trim().isEmpty()) {
                    try {
                        JSONObject message = AndroidHost.parse(line);
                        if (message.has("system")) {
                            system(host, message);
                            continue;
                        }
                        postedAt = System.currentTimeMillis();
                        waiting = host.post(message.optString("pluginId", "SbcCall"), message.getString("methodName"),
                            message.optJSONObject("options") != null
                                ? new com.getcapacitor.JSObject(message.getJSONObject("options").toString())
                                : new com.getcapacitor.JSObject());
                    } catch (Exception e) {
                        System.out.println("error not a plug-in call: " + e.getMessage());
                    }
                }
            }
            host.pump();
            for (; shownReceived < host.received.size(); shownReceived++) {
                JSONObject answer = host.received.get(shownReceived);
                if (answer.optBoolean("save")) {
                    System.out.println("event " + host.eventOf(answer) + " " + answer.opt("data"));
                } else {
                    System.out.println("result " + answer.optString("methodName") + " "
                        + (answer.optBoolean("success") ? answer.opt("data") : "error " + answer.opt("error")));
                    JSONObject data = answer.optJSONObject("data");
                    if ("finishMediaSave".equals(answer.optString("methodName")) && data != null && data.has("uri")) {
                        printDownload(host, android.net.Uri.parse(data.getString("uri")));
                    }
                }
            }
            for (; shownScripts < host.scripts.size(); shownScripts++) {
                System.out.println("page " + host.scripts.get(shownScripts));
            }
            for (; shownNotifications < host.notifications.size(); shownNotifications++) {
                System.out.println("notification " + host.notifications.get(shownNotifications));
            }
            android.content.Intent opened;
            while ((opened = org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivity()) != null) {
                System.out.println("activity " + opened.getAction() + " " + opened.getDataString() + " " + opened.getExtras());
            }
            if (!host.services.keySet().equals(running)) {
                for (Object name : running) {
                    if (!host.services.containsKey(name)) System.out.println("service stopped " + name);
                }
                for (Object name : host.services.keySet()) {
                    if (!running.contains(name)) System.out.println("service started " + name);
                }
                running = new java.util.HashSet<>(host.services.keySet());
            }
            System.out.flush();
        }
        host.stop();
    }
}
