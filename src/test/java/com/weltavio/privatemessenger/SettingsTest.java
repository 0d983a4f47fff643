/*
 * Checks three SbcCall features of MainActivity. The settings shortcuts are checked by the intents
 * the activity started, clearing one room's notifications through the system NotificationManager,
 * and version and push status by whether AndroidHost started SbcPushService once a session exists.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AndroidHost host = AndroidHost.start();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void settingsShortcutsOpenTheAppsOwnPages() {
        // Drops activities started earlier, so the next started activity is the one this call
        // opens.
        shadowOf(host.activity).clearNextStartedActivities();
        host.callData("openBatteryOptimizationSettings", new JSObject());
        Intent battery = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery page is asked for this package through a package: data URI, and the
        // notification page through the package extra.
        assertEquals("package:com.weltavio.privatemessenger.beta", battery.getDataString());
        host.callData("openNotificationSettings", new JSObject());
        Intent notifications = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.weltavio.privatemessenger.beta", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void clearingARoomCancelsOnlyItsMessageNotification() {
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(host.activity, "sbc_messages").setSmallIcon(R.drawable.ic_stat_sbc).build();
        // Both notifications share one body, and only the ids from getMessageNotificationId tell
        // the rooms apart, so clearing must derive the same id from r1.
        manager.notify(SbcPushService.getMessageNotificationId("r1"), n);
        manager.notify(SbcPushService.getMessageNotificationId("r2"), n);
        host.callData("clearRoomNotifications", new JSObject().put("roomId", "r1"));
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals(SbcPushService.getMessageNotificationId("r2"), manager.getActiveNotifications()[0].getId());
    }

    @Test
    public void statusReportsVersionAndStartsThePushServiceOnlyWithCredentials() {
        JSONObject version = host.callData("getAppVersion", new JSObject());
        // These pin the build's version name and code.
        assertEquals("2.0 beta 25", version.optString("versionName"));
        assertEquals(72, version.optInt("versionCode"));
        // With no saved session the call reports no credentials and no service may start.
        assertEquals(false, host.callData("ensurePushService", new JSObject()).optBoolean("hasCredentials"));
        assertTrue(host.services.isEmpty());
        host.callData("saveUserSession", new JSObject().put("userId", "u1").put("serverUrl", "http://127.0.0.1:9").put("token", "t"));
        JSONObject status = host.callData("ensurePushService", new JSObject());
        assertTrue(status.optBoolean("hasCredentials"));
        // The service start reaches AndroidHost's services map only when pump runs, so this polls
        // for up to 3 s.
        assertTrue(host.waitFor(() -> host.services.containsKey(
            new android.content.ComponentName(host.activity, SbcPushService.class)), 3000));
    }
}
