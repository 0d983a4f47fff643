package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** SbcPushService against the messenger server stand-in, logged in as alice (u1). */
@RunWith(RobolectricTestRunner.class)
public class SbcPushServiceTest {
    private static final String ALICE = "token-alice";
    private static final String BOB = "token-bob";
    private static final String CALL = "sbc_calls | Входящий звонок / Голосовой канал | Присоединиться к разговору в «Bob»";

    private MessengerServer server;
    private AndroidHost host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = MessengerServer.start(Files.createTempDirectory("files").toFile());
        host = AndroidHost.start();
        context = RuntimeEnvironment.getApplication();
        // As the page when hidden: notifications are suppressed while the app is in front.
        host.callData("setAppState", new JSObject().put("inForeground", false));
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    private void login(String token) {
        host.callData("saveUserSession", new JSObject().put("userId", "u1").put("serverUrl", server.url()).put("token", token));
    }

    private void loginAndConnect() {
        login(ALICE);
        assertTrue(host.waitFor(SbcPushService::isSocketConnected, 10000));
        // The first room fetch records the catch-up baseline.
        assertTrue(host.waitFor(() -> prefs().getLong("push_last_sync_ts", 0) > 0, 10000));
    }

    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences("sbc_prefs", Context.MODE_PRIVATE);
    }

    private List<String> active() {
        List<String> lines = new ArrayList<>();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            lines.add(n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return lines;
    }

    private boolean shows(String line) {
        return host.waitFor(() -> active().contains(line), 10000);
    }

    private boolean gone(String line) {
        return host.waitFor(() -> !active().contains(line), 10000);
    }

    /** Bob's action on the server; returns the id in its answer, if any. */
    private String bob(String method, String path, String json) {
        String answer = server.act(BOB, method, path, json);
        // An empty answer gives ""; watch paths read partyId and all others read id, so POST
        // /api/watch-parties returns the new party's id.
        return answer.isEmpty() ? "" : AndroidHost.parse(answer).optString(path.contains("watch") ? "partyId" : "id");
    }

    /** The system kills the service, as after the process went down. */
    private void killService() {
        // Removing the service and destroying it imitates a kill by the system; the socket must be
        // down afterwards.
        host.services.remove(new ComponentName(context, SbcPushService.class)).destroy();
        assertFalse(SbcPushService.isSocketConnected());
    }

    @Test
    public void loginConnectsAndPeerMessageNotifies() {
        loginAndConnect();
        JSONObject status = host.callData("getPushStatus", new JSObject());
        assertTrue(status.optBoolean("isSocketConnected"));
        assertTrue(status.optBoolean("isServiceRunning"));
        bob("POST", "/api/rooms/r1/messages", "{\"text\":\"Hi Alice\"}");
        assertTrue(shows("sbc_messages | Bob | Hi Alice"));
    }

    @Test
    public void voiceRoomWithParticipantsRingsAndEmptyRoomCancels() {
        loginAndConnect();
        bob("POST", "/api/rooms/r1/voice/join", "{}");
        assertTrue(shows(CALL));
        bob("POST", "/api/rooms/r1/voice/leave", "{}");
        assertTrue(gone(CALL));
    }

    @Test
    public void friendRequestAndWatchPartyInviteNotifyAndClosedPartyCancels() throws Exception {
        loginAndConnect();
        bob("POST", "/api/friends/requests", "{\"toUserId\":\"u1\"}");
        assertTrue(shows("sbc_messages | \uD83E\uDD1D Новая заявка в друзья | @bob хочет добавить вас в друзья"));
        String invite = "sbc_messages | \uD83C\uDFAC Приглашение в Кинозал | Bob зовёт в «Movie night»";
        String party = bob("POST", "/api/watch-parties", "{\"name\":\"Movie night\",\"inviteeIds\":[\"u1\"]}");
        assertTrue(shows(invite));
        bob("DELETE", "/api/watch-parties/" + party, null);
        assertTrue(gone(invite));
    }

    @Test
    public void addedRoomIsJoinedRenamedAndDeletedRoomCancels() {
        loginAndConnect();
        String room = bob("POST", "/api/rooms", "{\"name\":\"Plans\",\"memberIds\":[\"u1\"]}");
        // room:added is answered by room:join_socket, after which the room's messages reach the socket.
        host.waitFor(() -> false, 1000);
        // This r1 message is checked at the end: deleting the new room cancels only that room's
        // notifications.
        bob("POST", "/api/rooms/r1/messages", "{\"text\":\"first\"}");
        bob("POST", "/api/rooms/" + room + "/messages", "{\"text\":\"lunch?\"}");
        assertTrue(shows("sbc_messages | Plans • Bob | lunch?"));
        bob("PATCH", "/api/rooms/" + room, "{\"name\":\"Trips\"}");
        // Half a second for the rename to reach the service before the next message is sent.
        host.waitFor(() -> false, 500);
        bob("POST", "/api/rooms/" + room + "/messages", "{\"text\":\"where?\"}");
        assertTrue(shows("sbc_messages | Trips • Bob | where?"));
        bob("DELETE", "/api/rooms/" + room, null);
        assertTrue(gone("sbc_messages | Trips • Bob | where?"));
        assertTrue(active().contains("sbc_messages | Bob | first"));
    }

    @Test
    public void catchUpAfterReconnectNotifiesUnreadMessageOnce() {
        loginAndConnect();
        killService();
        bob("POST", "/api/rooms/r1/messages", "{\"text\":\"while you were away\"}");
        host.callData("ensurePushService", new JSObject());
        assertTrue(shows("sbc_messages | Bob | while you were away"));
        // The seen ids are persisted so the next catch-up skips this message.
        assertTrue(prefs().getString("push_seen_msg_ids", "").contains("msg-"));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        killService();
        host.callData("ensurePushService", new JSObject());
        assertTrue(host.waitFor(SbcPushService::isSocketConnected, 10000));
        // The expected result is a timeout: after reconnecting, the message already seen is not
        // notified again.
        assertFalse(host.waitFor(() -> active().stream().anyMatch(l -> l.startsWith("sbc_messages")), 2000));
    }

    @Test
    public void invalidTokenClearsToken() {
        login("forged-token");
        // The server refuses the forged token, and the service drops the credentials, including
        // the stored token.
        assertTrue(host.waitFor(() -> !SbcPushService.hasCredentials(context), 10000));
        assertNull(SbcSecurePrefs.getAuthToken(context));
        JSONObject status = host.callData("getPushStatus", new JSObject());
        assertFalse(status.optBoolean("isSocketConnected"));
        assertTrue(status.optString("lastError").contains("INVALID_TOKEN"));
    }

    @Test
    public void restartReceiverReachesServiceOnlyWithCredentials() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Before any login, neither broadcast starts a service.
        for (String action : new String[] {SbcRestartReceiver.ACTION_HEARTBEAT_PUSH, SbcRestartReceiver.ACTION_RESTART_PUSH}) {
            context.sendBroadcast(new Intent(action).setClass(context, SbcRestartReceiver.class));
        }
        host.pump();
        assertTrue(host.services.isEmpty());

        loginAndConnect();
        killService();
        ShadowAlarmManager.ScheduledAlarm heartbeat = null;
        // The heartbeat alarm scheduled after connecting is found by its action; if several match,
        // the last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (SbcRestartReceiver.ACTION_HEARTBEAT_PUSH.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                heartbeat = alarm;
            }
        }
        alarms.fireAlarm(heartbeat);
        assertTrue(host.waitFor(SbcPushService::isSocketConnected, 10000));
    }

    @Test
    public void swipingTheAppAwayRestartsThePushServiceThroughTheAlarmOnlyWithASession() {
        login("forged-token");
        assertTrue(host.waitFor(() -> !SbcPushService.hasCredentials(context), 10000));
        // With the credentials already cleared, swiping the app away brings no service back within
        // three seconds.
        host.swipeAway();
        killService();
        assertFalse(host.waitFor(() -> !host.services.isEmpty(), 3000));

        loginAndConnect();
        host.swipeAway();
        // The process goes down with the task; the restart alarm 2 s later brings the service back.
        killService();
        assertTrue(host.waitFor(SbcPushService::isSocketConnected, 10000));
        // Exactly one service runs after the restart, so the alarm did not start a second one.
        assertEquals(1, host.services.size());
    }
}
