/*
 * Keeps a foreground service holding one Socket.IO-over-WebSocket connection to the chat server,
 * so incoming messages, voice-room activity, friend requests and watch-party invites become system
 * notifications while the app is in the background. Static methods called from the UI store
 * credentials, report whether the app is visible and start the service with an action;
 * onStartCommand then reloads credentials, checks socket health, or reconnects. Socket frames go
 * through handleSocketMessage, which replies to pings, authenticates, and sends events to the
 * notification builders. A watchdog runnable, an elapsed-realtime alarm, a network callback and
 * backoff reconnects all call connectWebSocket, which is guarded so only one live socket exists.
 */
package com.weltavio.privatemessenger;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service is started only, never bound. Most of its state lives on the main-looper Handler
 * thread, but OkHttp listener and HTTP callbacks run on OkHttp threads. Fields they share are
 * therefore volatile, concurrent maps, or guarded by the service monitor or the seen-id set.
 */
public class SbcPushService extends Service {

    private static final String TAG = "SbcPushService";
    /**
     * Fixed id of the ongoing foreground notification. It sits below the 10000 floor of the
     * per-room message ids, so it cannot collide with them.
     */
    private static final int SERVICE_NOTIFICATION_ID = 9001;

    /**
     * Channel ids are public so other app code can post to the same channels. Once a channel
     * exists, later calls cannot change its sound or vibration.
     */
    public static final String CHANNEL_SERVICE = "sbc_service";
    public static final String CHANNEL_MESSAGES = "sbc_messages";
    public static final String CHANNEL_CALLS = "sbc_calls";

    private static final String DEFAULT_SERVER_URL = "https://beta.messenger.example";

    private static final String PREFS_NAME = "sbc_prefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SERVER_URL = "server_url";

    // Persisted timestamp of the last message the app has synced up to.
    private static final String KEY_PUSH_LAST_SYNC_TS = "push_last_sync_ts";

    /**
     * The three actions select the branches of onStartCommand. An intent with no action, or with
     * any other action, falls through to the plain start path.
     */
    private static final String ACTION_RELOAD_CREDENTIALS = "RELOAD_CREDENTIALS";
    private static final String ACTION_ENSURE_CONNECTED = "ENSURE_CONNECTED";
    public static final String ACTION_HEARTBEAT = "HEARTBEAT";

    /**
     * Request code of the heartbeat PendingIntent. Scheduling and cancelling must use the same
     * code, intent target and action, otherwise cancelHeartbeatAlarm finds nothing to cancel.
     */
    private static final int HEARTBEAT_REQUEST_CODE = 9005;

    // Interval of the elapsed-realtime heartbeat alarm that keeps the socket checked while idle.
    private static final long HEARTBEAT_INTERVAL_MS = 4 * 60 * 1000L;

    // Duplicate watch-party invite suppression window.
    private static final long WP_INVITE_DEDUP_WINDOW_MS = 60000L;

    // Watchdog that runs every 30 seconds to check socket health.
    private static final long WATCHDOG_INTERVAL_MS = 30_000L;

    /**
     * Static and volatile so the UI can write them and any thread can read them without holding
     * the service instance. Notifications are suppressed only while the activity is resumed and
     * the web view reports itself visible.
     */
    private static volatile boolean isActivityResumed = false;
    private static volatile boolean isWebVisible = true;
    private static volatile String currentActiveRoomId = null;
    private static volatile boolean serviceRunning = false;
    /**
     * Health flags visible to callers even when no service instance is running. socketConnected
     * turns true only after the Socket.IO "40" connect ack, not when the TCP/WebSocket opens.
     */
    private static volatile boolean socketConnected = false;
    private static volatile long lastConnectedAt = 0L;
    private static volatile String lastError = null;

    /**
     * A single non-reference-counted partial wake lock, reused for every short burst. A later
     * acquire replaces the remaining timeout instead of stacking.
     */
    private PowerManager.WakeLock wakeLock = null;

    private ConnectivityManager connectivityManager = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * The default network the socket was last opened on. Together with networkWasLost it decides
     * whether onAvailable means a switch or a restore, which forces a rebuild, or just an existing
     * network reported again.
     */
    private volatile android.net.Network activeNetwork = null;
    private volatile boolean networkWasLost = false;

    /**
     * Request code of the one-shot restart broadcast scheduled in onTaskRemoved. It differs from
     * the heartbeat code so the two alarms never replace each other.
     */
    private static final int RESTART_REQUEST_CODE = 9004;

    /**
     * Recent notification lines per room, at most six each. It is static so
     * cancelMessageNotification, called without a service instance, can forget a room's lines once
     * the user opens it. Lists are replaced as whole copies and never changed in place, under the
     * map's own monitor.
     */
    private static final ConcurrentHashMap<String, List<String>> pendingRoomLines = new ConcurrentHashMap<>();
    private OkHttpClient okHttpClient = null;
    private WebSocket webSocket = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set at the start of onDestroy and checked by every runnable and callback. Work queued before
     * destruction then becomes a no-op instead of reopening a socket.
     */
    private volatile boolean isDestroyed = false;

    private String currentUserId = null;
    private String currentServerUrl = null;
    private String currentAuthToken = null;

    /**
     * Becomes true when the server refuses the token. While true, connectWebSocket,
     * scheduleReconnect and the network callback all do nothing. Only loadCredentials clears it.
     */
    private volatile boolean authRejected = false;

    /**
     * Index into RECONNECT_DELAYS_MS. It grows by one on each scheduled retry, with a ceiling at
     * the array length, and returns to 0 after a successful Socket.IO connect or an explicit
     * reconnect request. Example: five failures wait 2, 4, 8, 15 and 30 s; every later failure
     * waits 30 s.
     */
    private volatile int reconnectAttempt = 0;
    private static final long[] RECONNECT_DELAYS_MS = { 2000, 4000, 8000, 15000, 30000 };

    /**
     * Elapsed-realtime stamp of the latest connect attempt. While socketConnected is false, the
     * watchdog (after 20 s) and the ENSURE_CONNECTED path (after 15 s) use it to spot a stalled
     * handshake.
     */
    private volatile long connectAttemptElapsedMs = 0L;

    /**
     * Defaults used until the Engine.IO open packet supplies the server's values. Both feed the
     * silence thresholds, so a server with longer pings does not trigger false reconnects.
     */
    private volatile long serverPingIntervalMs = 25000L;
    private volatile long serverPingTimeoutMs = 20000L;

    /**
     * Stamp of the last frame of any kind from the server. It is static so ensureRunning can spot
     * a connected-but-silent socket without a service instance.
     */
    private static volatile long lastPacketElapsedMs = 0L;
    /**
     * Runs on the main looper every 30 s. It handles a socket that went quiet after connecting and
     * one that never finished its handshake.
     */
    private final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed) return;
            try {
                long nowElapsed = android.os.SystemClock.elapsedRealtime();

                if (webSocket != null && socketConnected) {
                    // Silence counts only after a first packet has been stamped, so a fresh socket
                    // is never judged stale.
                    long staleMs = lastPacketElapsedMs > 0 ? (nowElapsed - lastPacketElapsedMs) : 0L;
                    // With the default 25 s interval and 20 s timeout the limit is
                    // 25000+20000+20000 = 65000 ms. If the server announces 60 s and 30 s, it
                    // becomes 110000 ms.
                    long thresholdMs = Math.max(65000L, serverPingIntervalMs + serverPingTimeoutMs + 20000L);
                    if (lastPacketElapsedMs > 0 && staleMs > thresholdMs) {
                        Log.w(TAG, "Push WebSocket silent for " + staleMs + "ms; reconnecting");
                        lastError = "Connection heartbeat timeout";
                        socketConnected = false;
                        disconnectWebSocket();
                        scheduleReconnect();
                    }
                } else if (webSocket != null && !socketConnected && connectAttemptElapsedMs > 0
                        && (nowElapsed - connectAttemptElapsedMs) > 20000L) {
                    // Here the WebSocket object exists but no connect ack came within 20 s of the
                    // attempt.
                    Log.w(TAG, "Push WebSocket handshake stalled; reconnecting");
                    lastError = "Connection handshake timeout";
                    disconnectWebSocket();
                    scheduleReconnect();
                }
            } finally {
                // Reposting in finally keeps the loop alive even if a check throws. onCreate
                // removes pending copies before posting, so only one loop runs.
                if (!isDestroyed) {
                    mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Insertion-ordered, so the first element is always the oldest id; markMessageSeen relies on
     * this to evict from the front. Iteration must hold the set's monitor, as every loop here
     * does.
     */
    private final Set<String> seenMessageIds = Collections.synchronizedSet(new LinkedHashSet<String>());

    // Caches of room metadata fetched either on startup or via room:added/room:updated
    // socket events so push notifications can show friendly titles
    // (group chats are shown as "room • sender").
    private final Map<String, String> roomNames = new ConcurrentHashMap<>();
    /**
     * Room type and the last known voice-participant count per room. A count moving from 0 to at
     * least 1 is what raises an incoming-call notification.
     */
    private final Map<String, String> roomTypes = new ConcurrentHashMap<>();
    private final Map<String, Integer> roomVoiceCounts = new ConcurrentHashMap<>();

    // Duplicate watch-party invite suppression.
    private final Map<String, Long> recentWpInviteShownAt = new ConcurrentHashMap<>();

    /**
     * Starts the service with no action, which runs the plain start path of onStartCommand.
     */
    public static void start(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent(context, SbcPushService.class);
        startServiceCompat(context, intent);
    }

    /**
     * Asks the service to check its connection only when it looks unhealthy, so frequent UI calls
     * cost nothing while all is well. Without stored credentials nothing is started.
     */
    public static void ensureRunning(Context context) {
        if (context == null)
            return;
        if (!hasCredentials(context))
            return;
        // The flag says connected but nothing has arrived for over 45 s, which is longer than one
        // default ping cycle.
        boolean connectedButSilent = socketConnected
                && lastPacketElapsedMs > 0
                && (android.os.SystemClock.elapsedRealtime() - lastPacketElapsedMs) > 45_000L;
        if (!serviceRunning || !socketConnected || connectedButSilent) {
            Intent intent = new Intent(context, SbcPushService.class);
            intent.setAction(ACTION_ENSURE_CONNECTED);
            startServiceCompat(context, intent);
        }
    }

    /**
     * Unlike ensureRunning, this always sends an intent when credentials exist. onStartCommand
     * handles it on the same branch as ENSURE_CONNECTED.
     */
    public static void triggerHeartbeat(Context context) {
        if (context == null)
            return;
        if (!hasCredentials(context))
            return;
        Intent intent = new Intent(context, SbcPushService.class);
        intent.setAction(ACTION_HEARTBEAT);
        startServiceCompat(context, intent);
    }

    /**
     * From Android O on, a service must be started with startForegroundService, and onStartCommand
     * must then call startForeground promptly.
     */
    private static void startServiceCompat(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
            // The system can refuse a foreground start while the app is in the background; the
            // refusal is only logged and the caller goes on.
            Log.w(TAG, "Foreground service start not allowed right now: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service", e);
        }
    }

    /**
     * stopService triggers onDestroy, which closes the socket and, if credentials are gone,
     * cancels the heartbeat alarm.
     */
    public static void stop(Context context) {
        if (context == null)
            return;
        try {
            Intent intent = new Intent(context, SbcPushService.class);
            context.stopService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop service", e);
        }
    }

    /**
     * Both the user id and the token must be non-blank. Any read error counts as having no
     * credentials.
     */
    public static boolean hasCredentials(Context context) {
        if (context == null)
            return false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String userId = prefs.getString(KEY_USER_ID, null);
            String authToken = com.weltavio.privatemessenger.SbcSecurePrefs.getAuthToken(context);
            return userId != null && !userId.trim().isEmpty() && authToken != null && !authToken.trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when both UI signals agree. The instance version also requires the device to be
     * awake and unlocked.
     */
    public static boolean isEffectivelyForeground() {
        return isActivityResumed && isWebVisible;
    }

    /**
     * A null context, or a failing system call, leaves the answer true, so a lookup failure never
     * hides the device's locked state by accident only in the permissive direction.
     */
    public static boolean isDeviceInteractiveAndUnlocked(Context context) {
        if (context == null)
            return true;
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                return false;
            }
        } catch (Exception ignored) {
        }
        try {
            android.app.KeyguardManager km = (android.app.KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                return false;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Every notification path checks this, so a user watching a locked or dark screen still gets
     * alerts.
     */
    private boolean isEffectivelyForegroundNow() {
        return isEffectivelyForeground() && isDeviceInteractiveAndUnlocked(this);
    }

    public static void setActivityResumed(boolean resumed) {
        isActivityResumed = resumed;
    }

    /**
     * Called by the web layer with its visibility and the open room. The room id is only stored
     * here.
     */
    public static void setWebAppState(boolean webVisible, String activeRoomId) {
        isWebVisible = webVisible;
        currentActiveRoomId = activeRoomId;
    }

    /**
     * Marks the web content as not visible, which alone makes isEffectivelyForeground false.
     */
    public static void clearActiveRoom() {
        currentActiveRoomId = null;
        isWebVisible = false;
    }

    /**
     * Alias of setActivityResumed.
     */
    public static void setAppForeground(boolean resumed) {
        setActivityResumed(resumed);
    }

    /**
     * Alias of setWebAppState.
     */
    public static void setAppVisibility(boolean visible, String roomId) {
        setWebAppState(visible, roomId);
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    public static boolean isSocketConnected() {
        return socketConnected;
    }

    public static long getLastConnectedAt() {
        return lastConnectedAt;
    }

    public static String getLastError() {
        return lastError;
    }

    /**
     * Gives each room one stable message notification id in 10000..109999, so new lines replace
     * that room's entry. The sign bit is masked before the modulo, and a null or empty id uses
     * base 1, giving 10001. Example: a masked hash of 1234567 gives 10000 + 34567 = 44567.
     */
    public static int getMessageNotificationId(String roomId) {
        int base = (roomId != null && !roomId.isEmpty()) ? (roomId.hashCode() & 0x7fffffff) : 1;
        return 10000 + (base % 100000);
    }

    /**
     * Same hashing as message ids but offset to 200000..299999. Call and message notifications of
     * one room therefore never overwrite each other.
     */
    private static int getCallNotificationId(String roomId) {
        int base = (roomId != null && !roomId.isEmpty()) ? (roomId.hashCode() & 0x7fffffff) : 1;
        return 200000 + (base % 100000);
    }

    /**
     * Clears the stored lines before cancelling, so the next message for this room starts a fresh
     * one-line notification instead of adding to the cancelled one.
     */
    public static void cancelMessageNotification(Context context, String roomId) {
        if (context == null || roomId == null || roomId.isEmpty())
            return;
        synchronized (pendingRoomLines) {
            pendingRoomLines.remove(roomId);
        }
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(getMessageNotificationId(roomId));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the login to prefs first, then tells the service to reload. A blank userId means
     * logout: state is wiped, the token is cleared and the service is stopped. The order matters
     * because the service reads these same prefs in loadCredentials.
     */
    public static void updateCredentials(Context context, String userId, String serverUrl, String authToken) {
        if (context == null) return;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String oldPrefUserId = prefs.getString(KEY_USER_ID, null);
        SharedPreferences.Editor editor = prefs.edit();
        
        boolean hasLogin = userId != null && !userId.trim().isEmpty();
        String targetUserId = hasLogin ? userId.trim() : null;
        
        if (hasLogin) {
            editor.putString(KEY_USER_ID, targetUserId);
            // New login for a different user — wipe all cross-session push state so we
            // don't inherit stale timestamps that belonged to the previous account.
            boolean userChanged = oldPrefUserId == null || !oldPrefUserId.equals(targetUserId);
            // A first login, where no previous id is stored, also counts as a change. The sync
            // watermark and persisted seen ids of another account are never reused.
            if (userChanged) {
                editor.remove(KEY_PUSH_LAST_SYNC_TS);
                editor.remove(KEY_PUSH_SEEN_IDS);
                synchronized (pendingRoomLines) {
                    pendingRoomLines.clear();
                }
            }
        } else {
            // Logout — remove all per-session push state.
            editor.remove(KEY_USER_ID);
            editor.remove(KEY_PUSH_LAST_SYNC_TS);
            editor.remove(KEY_PUSH_SEEN_IDS);
            synchronized (pendingRoomLines) {
                pendingRoomLines.clear();
            }
        }
        // A blank serverUrl keeps the previously stored URL rather than erasing it.
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            editor.putString(KEY_SERVER_URL, serverUrl.trim());
        }
        editor.apply();

        // On login with a blank token the stored token is kept; it is cleared only on logout.
        if (hasLogin && authToken != null && !authToken.trim().isEmpty()) {
            com.weltavio.privatemessenger.SbcSecurePrefs.setAuthToken(context, authToken.trim());
        } else if (!hasLogin) {
            com.weltavio.privatemessenger.SbcSecurePrefs.clearAuthToken(context);
        }
        
        // The reload intent is sent only on login. A logged-out service has nothing to connect
        // with.
        if (!hasLogin) {
            stop(context);
            return;
        }

        Intent intent = new Intent(context, SbcPushService.class);
        intent.setAction(ACTION_RELOAD_CREDENTIALS);
        startServiceCompat(context, intent);
    }

    /**
     * Safe to call repeatedly, because re-creating an existing channel does not reset user
     * changes. That is why every notification path calls it again before posting. Before Android O
     * channels don't exist and this returns at once.
     */
    public static void createNotificationChannels(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        // Low importance with no sound or vibration, so the permanent foreground notification
        // stays quiet.
        NotificationChannel service = new NotificationChannel(
                CHANNEL_SERVICE,
                "Служба сообщений SBC",
                NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Поддержание фонового подключения для мгновенной доставки сообщений");
        service.setShowBadge(false);
        service.setSound(null, null);
        service.enableVibration(false);
        nm.createNotificationChannel(service);

        // Messages and calls share the default notification sound and the instant-communication
        // usage; they differ in vibration pattern and light colour.
        AudioAttributes chatAudioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build();
        Uri messageSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "Сообщения SBC",
                NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Уведомления о входящих сообщениях SBC Messenger");
        messages.enableVibration(true);
        messages.setVibrationPattern(new long[]{0, 250, 150, 250});
        messages.enableLights(true);
        messages.setLightColor(0xFF29B6F6);
        messages.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        messages.setSound(messageSoundUri, chatAudioAttributes);
        nm.createNotificationChannel(messages);

        NotificationChannel calls = new NotificationChannel(
                CHANNEL_CALLS,
                "Звонки SBC",
                NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Уведомления о входящих звонках SBC Messenger");
        calls.enableVibration(true);
        calls.setVibrationPattern(new long[]{0, 400, 200, 400});
        calls.enableLights(true);
        calls.setLightColor(0xFF00E676);
        calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        calls.setSound(messageSoundUri, chatAudioAttributes);
        nm.createNotificationChannel(calls);
    }

    /**
     * Channels must exist and startForeground must succeed before anything else. On failure,
     * startForegroundNotification has already called stopSelf, so no socket, alarm or callback is
     * created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isDestroyed = false;
        serviceRunning = true;
        createNotificationChannels(this);
        // Returning here leaves the watchdog, alarm and network callback unregistered for a
        // service that is stopping.
        if (!startForegroundNotification())
            return;
        loadSeenMessageIds();
        loadCredentials();
        registerNetworkCallback();
        // Removing first keeps a single watchdog loop even if the Handler still holds a post.
        mainHandler.removeCallbacks(watchdogRunnable);
        mainHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);
        scheduleHeartbeatAlarm(HEARTBEAT_INTERVAL_MS);
        // Without credentials the service waits; a later RELOAD_CREDENTIALS intent connects it.
        if (hasCredentials(this)) {
            connectWebSocket();
        }
    }

    /**
     * Broadcast action of the periodic heartbeat alarm, sent to SbcRestartReceiver. It differs
     * from ACTION_HEARTBEAT, which is the action of the intent given to this service.
     */
    private static final String HEARTBEAT_ACTION = "com.weltavio.privatemessenger.ACTION_HEARTBEAT_PUSH";

    /**
     * Every call builds an equal PendingIntent (same receiver, action and request code), so
     * AlarmManager replaces the pending heartbeat; there is at most one. setAndAllowWhileIdle lets
     * it fire in Doze, where plain alarms are deferred.
     */
    private void scheduleHeartbeatAlarm(long delayMs) {
        try {
            Intent i = new Intent(getApplicationContext(), SbcRestartReceiver.class);
            i.setAction(HEARTBEAT_ACTION);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), HEARTBEAT_REQUEST_CODE, i, flags);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // The delay has a 5-second floor; callers pass either the 4-minute interval or at
                // least 10 s from scheduleReconnect.
                long triggerAt = android.os.SystemClock.elapsedRealtime() + Math.max(5_000L, delayMs);
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to schedule heartbeat alarm: " + e.getMessage());
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching alarm intent exists, so nothing new is created
     * only to be cancelled.
     */
    private void cancelHeartbeatAlarm() {
        try {
            Intent i = new Intent(getApplicationContext(), SbcRestartReceiver.class);
            i.setAction(HEARTBEAT_ACTION);
            int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), HEARTBEAT_REQUEST_CODE, i, flags);
            if (pi != null) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (am != null)
                    am.cancel(pi);
                pi.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every start, whatever its action, must first re-enter the foreground, because
     * startForegroundService was used. The action then selects credential reload, health check or
     * plain start. START_STICKY asks the system to restart the service with a null intent after it
     * is killed; that intent takes the plain path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannels(this);
        if (!startForegroundNotification())
            return START_NOT_STICKY;
        serviceRunning = true;

        String action = (intent != null) ? intent.getAction() : null;

        // The previous values are saved before loadCredentials overwrites them, so the reload can
        // tell a real change from a repeated call with the same login.
        if (ACTION_RELOAD_CREDENTIALS.equals(action)) {
            String oldUserId = currentUserId;
            String oldServerUrl = currentServerUrl;
            String oldAuthToken = currentAuthToken;
            loadCredentials();
            // Credentials disappeared during the reload: alarm, socket and service are all torn
            // down.
            if (!hasCredentials(this)) {
                cancelHeartbeatAlarm();
                disconnectWebSocket();
                stopSelf();
                return START_NOT_STICKY;
            }
            scheduleHeartbeatAlarm(HEARTBEAT_INTERVAL_MS);
            // Every value must match and be non-null. A null previous value, as on the first
            // reload after onCreate connected without one, counts as a change.
            if (oldUserId != null && oldUserId.equals(currentUserId)
                    && oldServerUrl != null && oldServerUrl.equals(currentServerUrl)
                    && oldAuthToken != null && oldAuthToken.equals(currentAuthToken)
                    && webSocket != null && !authRejected) {
                // Credentials unchanged and the socket is alive: keep the existing
                // WebSocket and only refresh room metadata.
                fetchRoomsAndSyncUnreadAsync(false);
                return START_STICKY;
            }
            // Credentials actually changed (login / logout / account switch / new token).
            // Tear down and rebuild the socket so the handshake uses the fresh token.
            if (oldUserId == null || !oldUserId.equals(currentUserId)) {
                // Different user logging in — wipe the previous session's deduplication
                // state so the new account doesn't inherit the old one's message history.
                seenMessageIds.clear();
                loadSeenMessageIds();
            }
            // Room caches and queued lines belong to the old session, so they are dropped before
            // reconnecting; the next Socket.IO connect refetches rooms.
            roomNames.clear();
            roomTypes.clear();
            roomVoiceCounts.clear();
            recentWpInviteShownAt.clear();
            synchronized (pendingRoomLines) {
                pendingRoomLines.clear();
            }
            // Resetting the backoff and disconnecting before connecting matters, because
            // connectWebSocket returns early while any socket object is still held.
            reconnectAttempt = 0;
            disconnectWebSocket();
            connectWebSocket();
            return START_STICKY;
        }

        // A short wake lock keeps the CPU up long enough to judge and possibly rebuild the socket
        // after a Doze alarm.
        if (ACTION_ENSURE_CONNECTED.equals(action) || ACTION_HEARTBEAT.equals(action)) {
            acquireBriefWakeLock(8_000L);
            // Credentials are reloaded only when missing, which also clears authRejected. After a
            // token rejection currentAuthToken is null, so this reload runs; with the stored token
            // cleared, the check below stops the service.
            if (currentUserId == null || currentAuthToken == null) {
                loadCredentials();
            }
            if (!hasCredentials(this)) {
                cancelHeartbeatAlarm();
                stopSelf();
                return START_NOT_STICKY;
            }
            scheduleHeartbeatAlarm(HEARTBEAT_INTERVAL_MS);

            long nowElapsed = android.os.SystemClock.elapsedRealtime();
            // Slightly tighter than the watchdog. With defaults, 25000+20000+15000 = 60000 ms,
            // above the 55000 floor.
            long maxSilentMs = Math.max(55_000L, serverPingIntervalMs + serverPingTimeoutMs + 15_000L);
            boolean stale = webSocket != null && (
                    (socketConnected && lastPacketElapsedMs > 0 && (nowElapsed - lastPacketElapsedMs) > maxSilentMs)
                            || (!socketConnected && connectAttemptElapsedMs > 0
                            && (nowElapsed - connectAttemptElapsedMs) > 15_000L));
            // A live socket is kept. After a token rejection the service just stays up and waits,
            // since reconnecting would fail again. A connected socket still refreshes rooms and
            // catches up on missed messages.
            if ((webSocket != null && !stale) || authRejected) {
                if (socketConnected && !authRejected) {
                    fetchRoomsAndSyncUnreadAsync(true);
                }
                return START_STICKY;
            }
            reconnectAttempt = 0;
            mainHandler.removeCallbacks(reconnectRunnable);
            // A stale socket must be dropped first, because connectWebSocket does nothing while
            // webSocket is non-null. Without an existing socket only the connect runs.
            if (stale) {
                disconnectWebSocket();
            }
            connectWebSocket();
            return START_STICKY;
        }

        // Plain starts, including the null-intent restart after a kill, load credentials if needed
        // and connect only when no socket exists.
        if (currentUserId == null || currentAuthToken == null) {
            loadCredentials();
        }
        if (!hasCredentials(this)) {
            cancelHeartbeatAlarm();
            stopSelf();
            return START_NOT_STICKY;
        }
        scheduleHeartbeatAlarm(HEARTBEAT_INTERVAL_MS);
        if (webSocket == null && !authRejected) {
            connectWebSocket();
        }
        return START_STICKY;
    }

    /**
     * Swiping the app away clears the visibility flags so notifications resume at once. With
     * credentials, a one-shot broadcast 2 s later goes to SbcRestartReceiver in case the process
     * goes down with the task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        setActivityResumed(false);
        clearActiveRoom();
        if (hasCredentials(this)) {
            try {
                Intent restartIntent = new Intent(getApplicationContext(), SbcRestartReceiver.class);
                restartIntent.setAction("com.weltavio.privatemessenger.ACTION_RESTART_PUSH");
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        RESTART_REQUEST_CODE, restartIntent, flags);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (alarmManager != null) {
                    long triggerAt = android.os.SystemClock.elapsedRealtime() + 2000L;
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to schedule service restart on task removal", e);
            }
        }
    }

    /**
     * Timers are removed and isDestroyed is set before the socket closes, so the close callbacks
     * and any queued runnable cannot start a new connection.
     */
    @Override
    public void onDestroy() {
        isDestroyed = true;
        serviceRunning = false;
        socketConnected = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.removeCallbacks(watchdogRunnable);

        // With credentials the heartbeat alarm is kept, so it can still fire after this instance
        // is gone.
        if (!hasCredentials(this)) {
            cancelHeartbeatAlarm();
        }

        unregisterNetworkCallback();
        // The graceful close sends a 1000 frame instead of cancelling. Because disconnectWebSocket
        // nulls webSocket first, the listener's onClosed ignores this socket and schedules no
        // reconnect.
        disconnectWebSocket(true);
        synchronized (pendingRoomLines) {
            pendingRoomLines.clear();
        }
        recentWpInviteShownAt.clear();

        // The client is detached before it is shut down, so nothing later reuses a client whose
        // executor has been stopped.
        OkHttpClient client = okHttpClient;
        okHttpClient = null;
        if (client != null) {
            try {
                client.connectionPool().evictAll();
                client.dispatcher().executorService().shutdown();
            } catch (Exception ignored) {
            }
        }

        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * The server URL falls back to the default when no URL is stored, so currentServerUrl is never
     * null after this call. The token comes from SbcSecurePrefs, not from these prefs.
     */
    private void loadCredentials() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        currentUserId = prefs.getString(KEY_USER_ID, null);
        currentAuthToken = com.weltavio.privatemessenger.SbcSecurePrefs.getAuthToken(this);
        currentServerUrl = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        // Reloading credentials is the only way out of the rejected state.
        authRejected = false;
        Log.d(TAG, "Loaded credentials: userId=" + currentUserId
                + ", hasToken=" + (currentAuthToken != null && !currentAuthToken.isEmpty())
                + ", serverUrl=" + currentServerUrl);
    }

    /**
     * Holds a JSON array of up to 60 recent message ids, written by markMessageSeen and read once
     * in onCreate or after an account switch.
     */
    private static final String KEY_PUSH_SEEN_IDS = "push_seen_msg_ids";

    /**
     * Adds ids without clearing, so the caller decides whether old entries stay. Malformed JSON is
     * ignored and the set simply starts smaller.
     */
    private void loadSeenMessageIds() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String raw = prefs.getString(KEY_PUSH_SEEN_IDS, null);
            if (raw == null || raw.isEmpty()) return;
            JSONArray arr = new JSONArray(raw);
            synchronized (seenMessageIds) {
                for (int i = 0; i < arr.length(); i++) {
                    String id = arr.optString(i);
                    if (id != null && !id.isEmpty()) seenMessageIds.add(id);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Empty ids are never reported as seen, so messages without an id are never dropped as
     * duplicates.
     */
    private boolean hasSeenMessage(String messageId) {
        if (messageId == null || messageId.isEmpty()) return false;
        synchronized (seenMessageIds) {
            return seenMessageIds.contains(messageId);
        }
    }

    /**
     * Keeps up to 200 ids in memory and persists the newest 60. A duplicate returns before
     * anything is written.
     */
    private void markMessageSeen(String messageId) {
        if (messageId == null || messageId.isEmpty())
            return;
        synchronized (seenMessageIds) {
            if (seenMessageIds.contains(messageId))
                return;
            seenMessageIds.add(messageId);
            // Because the set keeps insertion order, iterator().next() is the oldest id. Adding
            // the 201st id evicts exactly one.
            while (seenMessageIds.size() > 200) {
                String first = seenMessageIds.iterator().next();
                seenMessageIds.remove(first);
            }
        }
        // Persist last 60 IDs so duplicate detection survives process restarts.
        try {
            // Example: with 200 ids, keepFrom is 140, so entries at positions 140..199 are saved
            // in order. With 25 ids, keepFrom is 0 and all 25 are saved.
            synchronized (seenMessageIds) {
                int total = seenMessageIds.size();
                int keepFrom = Math.max(0, total - 60);
                java.util.List<String> tail = new java.util.ArrayList<>(Math.min(60, total));
                int idx = 0;
                for (String id : seenMessageIds) {
                    if (idx++ >= keepFrom) tail.add(id);
                }
                org.json.JSONArray arr = new org.json.JSONArray(tail);
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit().putString(KEY_PUSH_SEEN_IDS, arr.toString()).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Advance the persisted incremental-sync watermark whenever a message carries a
     * server timestamp greater than what we've already stored. The watermark can only
     * move forward.
     */
    private void advanceLastSyncTs(long messageCreatedAt) {
        if (messageCreatedAt <= 0) return;
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            long prev = prefs.getLong(KEY_PUSH_LAST_SYNC_TS, 0L);
            if (messageCreatedAt > prev) {
                prefs.edit().putLong(KEY_PUSH_LAST_SYNC_TS, messageCreatedAt).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * A notification is rebuilt on every start. Only one exists, because the same id is always
     * used. Returns false after calling stopSelf when the system refuses foreground mode, and
     * callers must stop what they are doing then.
     */
    private boolean startForegroundNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent, piFlags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setContentTitle("SBC Messenger")
                .setContentText("Служба сообщений активна")
                .setSmallIcon(R.drawable.ic_stat_sbc)
                .setColor(0xFF29B6F6)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();

        try {
            // From API 34 on, startForeground needs a declared service type, and this service runs
            // as remote messaging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, SERVICE_NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to enter foreground", e);
            serviceRunning = false;
            stopSelf();
            return false;
        }
    }

    /**
     * The timeout is kept between 1 s and 15 s. Example: 8000 stays 8000, 20000 becomes 15000 and
     * 500 becomes 1000. The lock is never reference counted, so one release frees it however many
     * acquires came before.
     */
    private void acquireBriefWakeLock(long timeoutMs) {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sbc:push_burst_wake");
                    wakeLock.setReferenceCounted(false);
                }
                long boundedTimeout = Math.max(1000L, Math.min(timeoutMs, 15_000L));
                wakeLock.acquire(boundedTimeout);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error acquiring brief wake lock: " + e.getMessage());
        }
    }

    /**
     * Releases only a lock still held; a lock whose timeout has run out needs no release.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Watches the default network so a switch, for example from Wi-Fi to mobile, or a restore
     * after an outage rebuilds the socket at once instead of waiting for the watchdog. The
     * callbacks run off the main thread, so socket work is posted to mainHandler.
     */
    private void registerNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    if (isDestroyed || authRejected)
                        return;
                    // The loss flag is read and cleared in one place, so a single outage triggers
                    // only one forced reconnect.
                    boolean wasDown = networkWasLost;
                    networkWasLost = false;
                    android.net.Network previous = activeNetwork;
                    activeNetwork = network;
                    if (!hasCredentials(SbcPushService.this))
                        return;
                    // The first report after registering has no previous network and no loss, so
                    // it only connects if no socket exists; it does not tear down a working one.
                    boolean networkChanged = wasDown
                            || (previous != null && !previous.equals(network));
                    if (networkChanged) {
                        Log.d(TAG, "Network changed or restored; reconnecting push WebSocket");
                        mainHandler.post(() -> {
                            if (isDestroyed || authRejected)
                                return;
                            reconnectAttempt = 0;
                            mainHandler.removeCallbacks(reconnectRunnable);
                            disconnectWebSocket();
                            // Pooled connections may still be bound to the old network, so they
                            // are evicted before the new socket opens.
                            if (okHttpClient != null) {
                                try {
                                    okHttpClient.connectionPool().evictAll();
                                } catch (Exception ignored) {
                                }
                            }
                            connectWebSocket();
                        });
                    } else if (webSocket == null) {
                        // The same network is reported again but no socket exists, for example
                        // after a backoff; this connects now instead of waiting for the pending
                        // retry.
                        mainHandler.post(() -> {
                            if (isDestroyed || authRejected)
                                return;
                            reconnectAttempt = 0;
                            mainHandler.removeCallbacks(reconnectRunnable);
                            connectWebSocket();
                        });
                    }
                }

                @Override
                public void onLost(android.net.Network network) {
                    // A loss counts only for the network the socket uses, so a secondary network
                    // dropping does not force a reconnect.
                    if (network.equals(activeNetwork)) {
                        networkWasLost = true;
                    }
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            Log.w(TAG, "Failed to register network callback: " + e.getMessage());
        }
    }

    private void unregisterNetworkCallback() {
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {
        }
        networkCallback = null;
        connectivityManager = null;
    }

    /**
     * Synchronized so the network callback, watchdog and retry runnable cannot open two sockets at
     * once. It exits early after destruction, after a token rejection, without credentials, or
     * while any socket object exists, so callers wanting a fresh socket must disconnect first.
     */
    private synchronized void connectWebSocket() {
        if (isDestroyed || authRejected)
            return;

        if (currentUserId == null || currentUserId.trim().isEmpty()
                || currentAuthToken == null || currentAuthToken.trim().isEmpty()) {
            Log.d(TAG, "connectWebSocket: credentials not set, waiting for login");
            return;
        }

        // A non-null field may also mean a socket still in handshake; the staleness checks decide
        // when to drop it.
        if (webSocket != null)
            return;

        // Hold a partial wake lock during the TCP+TLS handshake so the radio
        // stays active long enough for the WebSocket to connect.
        acquireBriefWakeLock(8_000L);
        connectAttemptElapsedMs = android.os.SystemClock.elapsedRealtime();

        try {
            if (okHttpClient == null) {
                okHttpClient = buildOkHttpClient();
            }

            String wsUrl = buildWebSocketUrl(currentServerUrl);
            Log.d(TAG, "Connecting push WebSocket to: " + wsUrl);

            Request request = new Request.Builder().url(wsUrl).build();
            // Each listener compares its socket with the current field. Callbacks from a socket
            // that was replaced or disconnected are ignored, so they can neither clear the new
            // socket nor schedule extra reconnects.
            webSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket ws, Response response) {
                    synchronized (SbcPushService.this) {
                        if (ws != webSocket)
                            return;
                    }
                    // Opening only stamps the packet time; the connection counts as established
                    // once the server acks the Socket.IO connect.
                    lastPacketElapsedMs = android.os.SystemClock.elapsedRealtime();
                    Log.d(TAG, "Push WebSocket connected successfully");
                }

                @Override
                public void onMessage(WebSocket ws, String text) {
                    synchronized (SbcPushService.this) {
                        if (ws != webSocket)
                            return;
                    }
                    handleSocketMessage(ws, text);
                }

                @Override
                public void onClosed(WebSocket ws, int code, String reason) {
                    synchronized (SbcPushService.this) {
                        if (ws != webSocket)
                            return;
                        // The field is cleared under the lock before reconnecting, otherwise
                        // connectWebSocket would see the dead socket and return.
                        webSocket = null;
                        socketConnected = false;
                    }
                    Log.d(TAG, "Push WebSocket closed: code=" + code + ", reason=" + reason);
                    // Closes after a token rejection or during shutdown do not retry.
                    if (!authRejected && !isDestroyed) {
                        scheduleReconnect();
                    }
                }

                @Override
                public void onFailure(WebSocket ws, Throwable t, Response response) {
                    synchronized (SbcPushService.this) {
                        if (ws != webSocket)
                            return;
                        webSocket = null;
                        socketConnected = false;
                    }
                    lastError = t.getMessage() != null ? t.getMessage() : "Connection failed";
                    Log.w(TAG, "Push WebSocket connection failure: " + lastError);
                    if (!authRejected && !isDestroyed) {
                        scheduleReconnect();
                    }
                }
            });
        } catch (Exception e) {
            lastError = e.getMessage() != null ? e.getMessage() : "WebSocket init failed";
            Log.e(TAG, "Failed to initiate WebSocket connection", e);
            scheduleReconnect();
        }
    }

    private synchronized void disconnectWebSocket() {
        disconnectWebSocket(false);
    }

    /**
     * Clearing the field before closing makes the listener treat the old socket as foreign, so its
     * close or failure callback neither clears state nor schedules a reconnect. Callers that want
     * a retry must call scheduleReconnect themselves.
     */
    private synchronized void disconnectWebSocket(boolean gracefulClose) {
        socketConnected = false;
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) {
            if (gracefulClose) {
                try {
                    ws.close(1000, "Normal closure");
                } catch (Exception e) {
                    try {
                        ws.cancel();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                try {
                    ws.cancel();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Only one retry is pending at a time, because any earlier one is removed first. Example:
     * attempt 0 waits 2000 ms; attempt 2 waits 8000 ms and also moves the heartbeat alarm to
     * max(9000, 10000) = 10000 ms, so a dozing device still wakes to retry.
     */
    private void scheduleReconnect() {
        if (isDestroyed || authRejected)
            return;
        int attempt = reconnectAttempt;
        // The index has a ceiling at the last slot, so the counter may reach the array length
        // without going out of bounds.
        long baseDelay = RECONNECT_DELAYS_MS[Math.min(attempt, RECONNECT_DELAYS_MS.length - 1)];
        reconnectAttempt = Math.min(reconnectAttempt + 1, RECONNECT_DELAYS_MS.length);
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, baseDelay);
        // Delays of 4 s or more may outlast the Handler in Doze, so the wake-up alarm is brought
        // forward as a backup.
        if (baseDelay >= 4000L) {
            scheduleHeartbeatAlarm(Math.max(baseDelay + 1000L, 10000L));
        }
    }

    /**
     * Posted only by scheduleReconnect, and removed whenever a reconnect is forced or the service
     * is destroyed.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed) {
                connectWebSocket();
            }
        }
    };

    /**
     * Blank input uses the default server. Trailing slashes are stripped, then https becomes wss
     * and http becomes ws. A bare host gets wss, while a ws or wss URL is kept. The Engine.IO v4
     * WebSocket path is appended last.
     */
    private String buildWebSocketUrl(String serverUrl) {
        String url = (serverUrl != null && !serverUrl.trim().isEmpty()) ? serverUrl.trim() : DEFAULT_SERVER_URL;
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.startsWith("https://")) {
            url = "wss://" + url.substring("https://".length());
        } else if (url.startsWith("http://")) {
            url = "ws://" + url.substring("http://".length());
        } else if (!url.startsWith("wss://") && !url.startsWith("ws://")) {
            url = "wss://" + url;
        }
        return url + "/socket.io/?EIO=4&transport=websocket";
    }

    /**
     * Dispatches Engine.IO and Socket.IO frames by their leading packet-type digits. The order
     * matters: "2probe" must be tested before the generic "2" ping, and the two-digit "4x" codes
     * are never caught by the one-digit checks. Any frame, including pings, refreshes the silence
     * timer.
     */
    private void handleSocketMessage(WebSocket ws, String message) {
        if (message == null || message.isEmpty())
            return;
        lastPacketElapsedMs = android.os.SystemClock.elapsedRealtime();
        // The Engine.IO open packet carries the server's ping settings as JSON; the client must
        // reply with a Socket.IO connect ("40") whose payload carries the token.
        if (message.startsWith("0")) {
            try {
                if (message.length() > 1) {
                    JSONObject handshake = new JSONObject(message.substring(1));
                    long interval = handshake.optLong("pingInterval", 25000L);
                    long timeout = handshake.optLong("pingTimeout", 20000L);
                    // Both values are kept between 5 s and 120 s, so a bad handshake cannot make
                    // the silence thresholds tiny or huge. Example: an announced 300000 becomes
                    // 120000.
                    serverPingIntervalMs = Math.max(5000L, Math.min(120000L, interval));
                    serverPingTimeoutMs = Math.max(5000L, Math.min(120000L, timeout));
                }
            } catch (Exception ignored) {
            }
            try {
                JSONObject authPayload = new JSONObject();
                String token = currentAuthToken != null ? currentAuthToken : "";
                authPayload.put("token", token);
                authPayload.put("isPushService", true);
                // A null token is sent as an empty string; the server's "44" reply then goes
                // through the rejection branch below.
                ws.send("40" + authPayload.toString());
            } catch (Exception e) {
                Log.e(TAG, "Error sending Socket.IO CONNECT auth", e);
            }
        } else if ("2probe".equals(message)) {
            // Engine.IO upgrade probe: the server expects a 3probe reply.
            acquireBriefWakeLock(1_500L);
            ws.send("3probe");
        } else if ("1".equals(message) || message.startsWith("41")) {
            // Engine.IO close or Socket.IO disconnect: reconnect.
            socketConnected = false;
            // The server ended the session, so the socket is dropped and retried with backoff.
            disconnectWebSocket();
            scheduleReconnect();
        } else if (message.startsWith("2")) {
            // Brief wake so the radio stays up long enough to flush the Pong reply.
            acquireBriefWakeLock(1_500L);
            // Each server ping needs a "3" pong reply, or the server drops the connection after
            // its ping timeout.
            ws.send("3");
        } else if (message.startsWith("44")) {
            Log.w(TAG, "Push Socket.IO connect error: " + message);
            socketConnected = false;
            lastError = message;
            // Only these two error texts count as a bad token: the token is cleared in memory and
            // in storage and retries stop. Any other connect error is treated as temporary and
            // retried.
            if (message.contains("INVALID_TOKEN") || message.contains("AUTH_REQUIRED")) {
                authRejected = true;
                currentAuthToken = null;
                com.weltavio.privatemessenger.SbcSecurePrefs.clearAuthToken(this);
                mainHandler.removeCallbacks(reconnectRunnable);
                disconnectWebSocket();
            } else {
                disconnectWebSocket();
                scheduleReconnect();
            }
        } else if (message.startsWith("40")) {
            // This ack, not onOpen, marks the connection as usable. The backoff resets here, so
            // the next failure starts again from 2 s.
            socketConnected = true;
            lastConnectedAt = System.currentTimeMillis();
            lastError = null;
            reconnectAttempt = 0;
            Log.d(TAG, "Push Socket.IO authenticated for userId: " + currentUserId);
            // Load room metadata and surface messages missed while disconnected.
            fetchRoomsAndSyncUnreadAsync(true);
        } else if (message.startsWith("42")) {
            acquireBriefWakeLock(4_000L);
            try {
                // Event frames are JSON arrays of event name then payload. A parse error is logged
                // and the frame dropped; the socket stays up.
                JSONArray payload = new JSONArray(message.substring(2));
                String eventName = payload.getString(0);
                if ("message:new".equals(eventName) || "message:notify".equals(eventName)) {
                    handleIncomingMessage(payload.getJSONObject(1));
                } else if ("friends:updated".equals(eventName)) {
                    JSONObject body = payload.length() > 1 ? payload.optJSONObject(1) : null;
                    String payloadType = body != null ? body.optString("type") : "";
                    // Only "request" payloads raise a notification, and never while the user is
                    // looking at the app. The text prefers the @username, then the display name,
                    // then a generic line.
                    if (body != null && "request".equals(payloadType) && !isEffectivelyForegroundNow()) {
                        String fromUsername = body.optString("fromUsername");
                        String fromDisplayName = body.optString("fromDisplayName");
                        String text;
                        if (!fromUsername.isEmpty()) {
                            text = "@" + fromUsername + " хочет добавить вас в друзья";
                        } else if (!fromDisplayName.isEmpty()) {
                            text = fromDisplayName + " хочет добавить вас в друзья";
                        } else {
                            text = "Новый запрос в друзья";
                        }
                        showFriendRequestNotification(body.optString("fromUserId"), text);
                    }
                } else if ("wp:invite".equals(eventName)) {
                    JSONObject body = payload.length() > 1 ? payload.optJSONObject(1) : null;
                    if (body != null) handleWatchPartyInvite(body);
                } else if ("wp:closed".equals(eventName)) {
                    JSONObject body = payload.length() > 1 ? payload.optJSONObject(1) : null;
                    if (body != null) {
                        cancelWatchPartyInviteNotification(optCleanJsonString(body, "partyId"));
                    }
                } else if ("room:added".equals(eventName)) {
                    // A missing type defaults to "dm", so untitled rooms show only the sender
                    // name. The room is joined at once so its messages reach this socket without
                    // waiting for the next room fetch.
                    JSONObject room = payload.getJSONObject(1);
                    String roomId = room.optString("id");
                    String roomType = room.optString("type", "dm");
                    String displayName = room.optString("displayName");
                    if (displayName.isEmpty()) displayName = room.optString("name");
                    if (!roomId.isEmpty()) {
                        roomTypes.put(roomId, roomType);
                        if (!displayName.isEmpty()) roomNames.put(roomId, displayName);
                        // Join socket so we get real-time push notifications for this room.
                        JSONObject joinData = new JSONObject();
                        joinData.put("roomId", roomId);
                        JSONArray joinPayload = new JSONArray();
                        joinPayload.put("room:join_socket");
                        joinPayload.put(joinData);
                        // The join is sent as a Socket.IO event frame, "42" plus the JSON array of
                        // name and data.
                        ws.send("42" + joinPayload.toString());
                    }
                } else if ("room:updated".equals(eventName)) {
                    JSONObject room = payload.optJSONObject(1);
                    if (room != null) {
                        String roomId = room.optString("id");
                        String roomType = room.optString("type");
                        String displayName = room.optString("displayName");
                        if (displayName.isEmpty()) displayName = room.optString("name");
                        if (!roomId.isEmpty()) {
                            // Updates change only the fields present, so a partial payload does
                            // not erase a known name or type.
                            if (!roomType.isEmpty()) roomTypes.put(roomId, roomType);
                            if (!displayName.isEmpty()) roomNames.put(roomId, displayName);
                        }
                    }
                } else if ("room:deleted".equals(eventName) || "room:kicked".equals(eventName)) {
                    JSONObject removed = payload.optJSONObject(1);
                    if (removed != null) {
                        String roomId = removed.optString("roomId");
                        if (!roomId.isEmpty()) {
                            roomNames.remove(roomId);
                            roomTypes.remove(roomId);
                            roomVoiceCounts.remove(roomId);
                            // Both call and message notifications for the room are removed,
                            // together with its queued lines.
                            cancelCallNotification(roomId);
                            cancelMessageNotification(this, roomId);
                        }
                    }
                } else if ("voice:room-state".equals(eventName)) {
                    JSONObject state = payload.optJSONObject(1);
                    if (state != null) {
                        handleVoiceRoomState(state);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling event payload: " + message, e);
            }
        }
    }

    /**
     * Fetches all rooms over HTTP to refresh the name, type and voice caches. With syncMissed set,
     * it also raises notifications for unread last messages newer than the stored watermark. The
     * first run only records a baseline and notifies nothing, so a new install or account is not
     * flooded with old messages. Failures are dropped silently; the next connect or heartbeat
     * tries again.
     */
    private void fetchRoomsAndSyncUnreadAsync(final boolean syncMissed) {
        if (okHttpClient == null || currentUserId == null || currentAuthToken == null)
            return;
        try {
            String base = currentServerUrl;
            if (base == null || base.trim().isEmpty()) {
                base = DEFAULT_SERVER_URL;
            }
            base = base.trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            // The user id is URL-encoded, and the token goes in a Bearer header on the same OkHttp
            // client as the socket.
            String endpoint = base + "/api/rooms?userId=" + java.net.URLEncoder.encode(currentUserId, "UTF-8");
            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Authorization", "Bearer " + currentAuthToken)
                    .build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response body on every return path, which
                    // keeps pooled connections free.
                    try (Response r = response) {
                        if (!r.isSuccessful() || r.body() == null)
                            return;
                        String body = r.body().string();
                        JSONObject json = new JSONObject(body);
                        JSONArray rooms = json.optJSONArray("rooms");
                        if (rooms == null)
                            return;

                        long maxLastMessageTs = 0L;
                        for (int index = 0; index < rooms.length(); index++) {
                            JSONObject room = rooms.optJSONObject(index);
                            if (room == null)
                                continue;
                            String roomId = room.optString("id");
                            String roomType = room.optString("type", "dm");
                            String displayName = room.optString("displayName");
                            if (displayName.isEmpty()) displayName = room.optString("name");
                            if (!roomId.isEmpty()) {
                                roomTypes.put(roomId, roomType);
                                if (!displayName.isEmpty()) roomNames.put(roomId, displayName);
                                JSONArray voiceParticipants = room.optJSONArray("voiceParticipants");
                                int voiceCount = voiceParticipants != null ? voiceParticipants.length() : 0;
                                // put returns the previous count, so the 0→n change is found in
                                // one step. A room seen for the first time (prev null) never
                                // rings, because no earlier state exists to compare.
                                Integer prev = roomVoiceCounts.put(roomId, voiceCount);
                                // An empty voice room clears any call notification still shown for
                                // it, even one raised by an earlier fetch.
                                if (voiceCount == 0) {
                                    cancelCallNotification(roomId);
                                } else if (syncMissed
                                        && prev != null && prev == 0
                                        && !isEffectivelyForegroundNow()) {
                                    maybeNotifyVoiceCall(roomId, displayName, voiceParticipants);
                                }
                            }
                            JSONObject lastMsg = room.optJSONObject("lastMessage");
                            if (lastMsg != null) {
                                long createdAt = lastMsg.optLong("createdAt", 0);
                                if (createdAt > maxLastMessageTs)
                                    maxLastMessageTs = createdAt;
                            }
                        }

                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        long savedTs = prefs.getLong(KEY_PUSH_LAST_SYNC_TS, 0);

                        // A baseline of 1 when no room has messages makes the stored value
                        // positive, so the next run syncs normally instead of repeating the
                        // first-run path.
                        if (savedTs <= 0) {
                            // First-ever run: no baseline yet. Persist the latest known
                            // server timestamp so the *next* heartbeat does a real
                            // incremental sync, then return without notifying anything.
                            long baseline = maxLastMessageTs > 0 ? maxLastMessageTs : 1L;
                            prefs.edit().putLong(KEY_PUSH_LAST_SYNC_TS, baseline).apply();
                            return;
                        }

                        // A stored watermark more than 60 seconds ahead of the newest
                        // lastMessage timestamp is reset to that timestamp.
                        if (maxLastMessageTs > 0 && savedTs > maxLastMessageTs + 60_000L) {
                            prefs.edit().putLong(KEY_PUSH_LAST_SYNC_TS, maxLastMessageTs).apply();
                            savedTs = maxLastMessageTs;
                        }

                        // Catch-up looks only at each room's last message, and only when that room
                        // has unread messages.
                        if (syncMissed && !isEffectivelyForegroundNow()) {
                            // 5-second overlap catches messages that arrived between two
                            // consecutive heartbeats without missing any boundary message.
                            long catchUpCutoff = Math.max(0L, savedTs - 5_000L);
                            for (int idx = 0; idx < rooms.length(); idx++) {
                                JSONObject room = rooms.optJSONObject(idx);
                                if (room == null) continue;
                                int unreadCount = room.optInt("unreadCount", 0);
                                JSONObject lastMsg = room.optJSONObject("lastMessage");
                                if (unreadCount > 0 && lastMsg != null) {
                                    long lastTs = lastMsg.optLong("createdAt", 0);
                                    String senderId = lastMsg.optString("senderId");
                                    String msgId = lastMsg.optString("id");
                                    // Example: watermark 1,000,000 gives a cutoff of 995,000, so a
                                    // message at 996,000 from someone else, not yet seen, is
                                    // notified. handleIncomingMessage marks it seen, so a later
                                    // overlap will not repeat it.
                                    if (lastTs > catchUpCutoff
                                            && (currentUserId == null || !currentUserId.equals(senderId))
                                            && (msgId.isEmpty() || !hasSeenMessage(msgId))) {
                                        handleIncomingMessage(lastMsg);
                                    }
                                }
                            }
                        }
                        // The watermark never moves backwards here; it is written only when the
                        // newest timestamp is above the stored one.
                        long effectiveTs = Math.max(savedTs, maxLastMessageTs);
                        if (effectiveTs > savedTs) {
                            prefs.edit().putLong(KEY_PUSH_LAST_SYNC_TS, effectiveTs).apply();
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the room fetch, an unknown room counts as 0, so the first state update showing
     * participants can ring.
     */
    private void handleVoiceRoomState(JSONObject state) {
        try {
            String roomId = state.optString("roomId");
            if (roomId.isEmpty())
                return;
            JSONArray participants = state.optJSONArray("participants");
            int count = participants != null ? participants.length() : 0;
            Integer prev = roomVoiceCounts.put(roomId, count);
            if (prev == null)
                prev = 0;
            if (count == 0) {
                cancelCallNotification(roomId);
                return;
            }
            // Only a room going from empty to occupied rings; new joiners to an active room do not
            // repeat the alert.
            if (prev == 0 && count >= 1 && !isEffectivelyForegroundNow()) {
                maybeNotifyVoiceCall(roomId, state.optString("roomName"), participants);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling voice:room-state", e);
        }
    }

    /**
     * No ring when the current user is among the participants, because the user is already in the
     * call. The caller name comes from the first participant with a display name or username.
     */
    private void maybeNotifyVoiceCall(String roomId, String roomName, JSONArray participants) {
        boolean isSelf = false;
        String callerName = null;
        if (participants != null) {
            for (int i = 0; i < participants.length(); i++) {
                JSONObject p = participants.optJSONObject(i);
                if (p == null) continue;
                String uid = p.optString("userId");
                if (currentUserId != null && currentUserId.equals(uid)) {
                    isSelf = true;
                    break;
                }
                // An empty name from one participant lets the next one fill it, so a nameless
                // first entry does not leave the caller blank.
                if (callerName == null || callerName.isEmpty()) {
                    callerName = p.optString("displayName");
                    if (callerName.isEmpty()) callerName = p.optString("username");
                }
            }
        }
        if (isSelf) return;
        // The title fallback order is the event's room name, then the cached room name, then the
        // caller name, then a generic label.
        String title = roomName != null ? roomName : "";
        if (title.isEmpty()) title = roomNames.get(roomId);
        if (title == null || title.isEmpty()) {
            title = callerName != null && !callerName.isEmpty() ? callerName : "Голосовой канал";
        }
        showIncomingCallNotification(roomId, title);
    }

    private void cancelCallNotification(String roomId) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && roomId != null && !roomId.isEmpty()) {
                nm.cancel(getCallNotificationId(roomId));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The PendingIntent request code equals the notification id, so each room keeps its own intent
     * and extras instead of sharing one that FLAG_UPDATE_CURRENT would overwrite. The extras ask
     * the activity to open the room and join voice.
     */
    private void showIncomingCallNotification(String roomId, String roomName) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        if (!nm.areNotificationsEnabled()) {
            Log.w(TAG, "Notifications disabled by OS; skipping incoming call notification");
            return;
        }

        createNotificationChannels(this);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.putExtra("roomId", roomId);
        openIntent.putExtra("fromNotification", true);
        openIntent.putExtra("join_voice", true);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int notificationId = getCallNotificationId(roomId);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, openIntent, piFlags);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String bodyText = "Присоединиться к разговору в «" + roomName + "»";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_stat_sbc)
                .setColor(0xFF00E676)
                .setContentTitle("Входящий звонок / Голосовой канал")
                .setContentText(bodyText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyText))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 400, 200, 400})
                .setLights(0xFF00E676, 1000, 1000)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        try {
            nm.notify(notificationId, builder.build());
            holdWakeLockBriefly();
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission denied for incoming call", e);
        }
    }

    /**
     * Ids fall in 300000..349999, keyed by the sender, so repeated requests from one user replace
     * each other while different senders stack. A missing sender id uses a fixed fallback hash.
     */
    private void showFriendRequestNotification(String fromUserId, String bodyText) {
        android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (!nm.areNotificationsEnabled()) {
            Log.w(TAG, "Notifications disabled by OS; skipping friend request notification");
            return;
        }

        createNotificationChannels(this);
        // Example: a masked hash of 1234567 gives 34567 + 300000 = 334567.
        int base = (fromUserId == null || fromUserId.isEmpty()) ? "friend_req".hashCode() : fromUserId.hashCode();
        int notifId = (base & 0x7fffffff) % 50000 + 300000;

        android.content.Intent openIntent = new android.content.Intent(this, MainActivity.class);
        openIntent.putExtra("fromNotification", true);
        openIntent.putExtra("join_voice", false);
        openIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int piFlags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            piFlags |= android.app.PendingIntent.FLAG_IMMUTABLE;
        }
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(this, notifId, openIntent, piFlags);

        android.net.Uri soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_sbc)
                .setColor(0xFF29B6F6)
                .setContentTitle("\uD83E\uDD1D Новая заявка в друзья") // 🤝 emoji
                .setContentText(bodyText)
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(bodyText))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 250, 150, 250})
                .setLights(0xFF29B6F6, 1000, 1000)
                .setContentIntent(pi)
                .setAutoCancel(true);

        try {
            nm.notify(notifId, builder.build());
            holdWakeLockBriefly();
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission denied for friend request", e);
        }
    }

    /**
     * Ids fall in 400000..449999, apart from the message, call and friend-request ranges.
     * cancelWatchPartyInviteNotification can only find a notification whose key is the same
     * string.
     */
    private static int getWatchPartyInviteNotificationId(String groupKey) {
        int base = (groupKey == null || groupKey.isEmpty()) ? "wp_invite".hashCode() : groupKey.hashCode();
        return 400_000 + ((base & 0x7fffffff) % 50_000);
    }

    /**
     * Returns "" for a missing or JSON-null key; optString alone would turn null into the text
     * "null". Values are trimmed.
     */
    private static String optCleanJsonString(JSONObject obj, String key) {
        if (obj == null || key == null || obj.isNull(key)) return "";
        String value = obj.optString(key, "");
        return value == null ? "" : value.trim();
    }

    /**
     * Drops the user's own invites, then filters duplicates twice: by an id built from the invite
     * timestamp when one exists, or else by a 60-second window per party. Only then is the
     * notification shown.
     */
    private void handleWatchPartyInvite(JSONObject data) {
        try {
            String inviterId = optCleanJsonString(data, "inviterId");
            if (currentUserId != null && !inviterId.isEmpty() && currentUserId.equals(inviterId)) {
                return; // Не показывать уведомление о собственном приглашении
            }

            String partyId = optCleanJsonString(data, "partyId");
            String partyName = optCleanJsonString(data, "partyName");
            if (partyName.isEmpty()) partyName = "Кинозал";
            String inviterName = optCleanJsonString(data, "inviterName");
            if (inviterName.isEmpty()) inviterName = optCleanJsonString(data, "hostName");
            if (inviterName.isEmpty()) inviterName = "Друг";

            // With no partyId the key combines inviter and party name. The wp:closed handler
            // cancels by partyId, so it clears only invites that carried one.
            String groupKey = !partyId.isEmpty() ? partyId : (inviterName + "|" + partyName);

            // Дедупликация по сообщению.
            long inviteTimestamp = data.optLong("timestamp", 0L);
            if (inviteTimestamp <= 0) inviteTimestamp = data.optLong("invitedAt", 0L);
            if (inviteTimestamp <= 0) inviteTimestamp = data.optLong("createdAt", 0L);

            // The timestamp may come from any of three fields, taken in order. The dedup id shares
            // the seen-message set, so it counts toward the 200-id limit and may be persisted.
            if (inviteTimestamp > 0) {
                String dedupId = "wp_invite:" + groupKey + ":" + inviteTimestamp;
                if (hasSeenMessage(dedupId)) return;
                markMessageSeen(dedupId);
            }

            // Приложение на переднем плане — системное уведомление не показываем.
            if (isEffectivelyForegroundNow()) return;

            // Резервная дедупликация по времени, если timestamp отсутствует в payload.
            long nowMs = System.currentTimeMillis();
            // The window applies only without a timestamp. Example: a second untimed invite 30 s
            // after the first is dropped; one 70 s later is shown.
            if (inviteTimestamp <= 0) {
                Long prev = recentWpInviteShownAt.get(groupKey);
                if (prev != null && (nowMs - prev) < WP_INVITE_DEDUP_WINDOW_MS) return;
            }
            recentWpInviteShownAt.put(groupKey, nowMs);
            // Cleanup of expired entries once more than 100 are cached
            if (recentWpInviteShownAt.size() > 100) {
                // Entries older than 5 minutes are pruned once the map passes 100 keys. The
                // two-argument remove skips entries that changed during the loop, and iterating a
                // ConcurrentHashMap while removing from it is allowed.
                for (java.util.Map.Entry<String, Long> entry : recentWpInviteShownAt.entrySet()) {
                    if (nowMs - entry.getValue() > 5 * 60_000L) {
                        recentWpInviteShownAt.remove(entry.getKey(), entry.getValue());
                    }
                }
            }

            showWatchPartyInviteNotification(partyId, partyName, inviterName, groupKey);
        } catch (Exception e) {
            Log.e(TAG, "Error handling wp:invite", e);
        }
    }

    /**
     * Dropping the key from the window cache lets a new invite for the same party through at once.
     */
    private void cancelWatchPartyInviteNotification(String groupKey) {
        if (groupKey == null || groupKey.isEmpty()) return;
        // Удаляем запись из кеша дедупликации, чтобы следующее приглашение в тот же зал было допущено
        recentWpInviteShownAt.remove(groupKey);
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(getWatchPartyInviteNotificationId(groupKey));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other builders, this one does not create channels first and returns silently when
     * notifications are off.
     */
    private void showWatchPartyInviteNotification(String partyId, String partyName, String inviterName, String groupKey) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return;

        // The PendingIntent uses the notification id as its request code, so each party's intent
        // keeps its own watchPartyId extra.
        int notificationId = getWatchPartyInviteNotificationId(groupKey);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.putExtra("fromNotification", true);
        openIntent.putExtra("join_voice", false);
        // Передаем ID кинозала в приложение
        if (!partyId.isEmpty()) {
            openIntent.putExtra("watchPartyId", partyId);
        }
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, notificationId, openIntent, piFlags);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String bodyText = inviterName + " зовёт в «" + partyName + "»";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_sbc)
                .setColor(0xFF29B6F6)
                .setContentTitle("\uD83C\uDFAC Приглашение в Кинозал")
                .setContentText(bodyText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 250, 150, 250})
                .setLights(0xFF29B6F6, 1000, 1000)
                .setContentIntent(pi)
                .setAutoCancel(true);

        try {
            nm.notify(notificationId, builder.build());
            holdWakeLockBriefly();
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission denied for watch party invite", e);
        }
    }

    /**
     * Turns a message JSON into one notification line and room title. The order matters: own
     * messages are dropped first, duplicates next, then the watermark moves, and only then is the
     * visibility check applied. A message read in the app still counts as synced and seen.
     */
    private void handleIncomingMessage(JSONObject msg) {
        try {
            String messageId = msg.optString("id");
            String roomId = msg.optString("roomId");
            String senderId = msg.optString("senderId");

            // Own messages, echoed from another device, never notify.
            if (currentUserId != null && currentUserId.equals(senderId))
                return;

            // Marking before showing means a failure later in this method still blocks the same id
            // from retrying. The check and the mark share one lock, so a live event and a catch-up
            // sync delivering the same id at once notify only once.
            if (!messageId.isEmpty()) {
                synchronized (seenMessageIds) {
                    if (hasSeenMessage(messageId))
                        return;
                    markMessageSeen(messageId);
                }
            }

            // Advance incremental-sync watermark before the foreground guard so
            // even messages that fired while the user was in the chat are counted
            // and cannot be replayed during a future catch-up sync window.
            advanceLastSyncTs(msg.optLong("createdAt", 0L));

            if (isEffectivelyForegroundNow())
                return;

            String displayName = msg.optString("senderDisplayName");
            if (displayName.isEmpty()) {
                displayName = msg.optString("senderUsername");
            }
            if (displayName.isEmpty()) {
                displayName = "Собеседник";
            }
            String roomType = roomTypes.get(roomId);
            String roomName = roomNames.get(roomId);
            // Group and channel messages show as room name • sender. DMs, unknown rooms, and rooms
            // named after the sender show the sender only.
            if (roomType != null && !"dm".equals(roomType)
                    && roomName != null && !roomName.isEmpty()
                    && !roomName.equals(displayName)) {
                displayName = roomName + " • " + displayName;
            }
            String type = msg.optString("type", "text");
            String text = msg.optString("text", "");
            // Text with this prefix is treated as encrypted and replaced by a generic locked line
            // instead of showing ciphertext.
            boolean isE2ee = text.startsWith("e2ee:v1:");

            String line;
            if ("video_note".equals(type)) {
                line = "📹 Видеосообщение";
            } else if ("voice".equals(type)) {
                line = "🎤 Голосовое сообщение";
            } else if ("file".equals(type)) {
                String fileMime = msg.optString("fileMime", "");
                if (fileMime.startsWith("image/")) {
                    line = "🖼️ Фото";
                } else if (fileMime.startsWith("e2ee:")) {
                    line = "📎 Медиа или файл";
                } else {
                    String fileName = msg.optString("fileName", "");
                    if (fileName.isEmpty() || fileName.startsWith("e2ee:v1:") || fileName.endsWith(".enc")) {
                        line = "🔒 Зашифрованный файл";
                    } else {
                        line = "📎 " + fileName;
                    }
                }
            } else if ("poll".equals(type)) {
                line = "📊 Опрос";
            } else if (!isE2ee && !text.trim().isEmpty()) {
                // Example: a 150-character text shows its first 120 characters plus an ellipsis,
                // 121 characters in all.
                line = text.length() > 120 ? text.substring(0, 120) + "…" : text;
            } else {
                line = "🔒 Новое сообщение";
            }

            showIncomingMessageNotification(roomId, displayName, line);
        } catch (Exception e) {
            Log.e(TAG, "Error processing incoming message", e);
        }
    }

    /**
     * Appends the line to the room's list and posts one notification per room. A single line uses
     * BigTextStyle; more lines use InboxStyle with a count. Reposting under the same id, with
     * onlyAlertOnce off, makes each new message alert again.
     */
    private void showIncomingMessageNotification(String roomId, String roomTitle, String line) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        if (!nm.areNotificationsEnabled()) {
            Log.w(TAG, "Notifications disabled by OS; skipping incoming message notification");
            return;
        }

        createNotificationChannels(this);

        // Messages with no room id share a single "__default__" list, and getMessageNotificationId
        // gives them id 10001.
        String key = (roomId != null && !roomId.isEmpty()) ? roomId : "__default__";
        List<String> finalLines;
        synchronized (pendingRoomLines) {
            List<String> lines = pendingRoomLines.get(key);
            if (lines == null) {
                lines = new ArrayList<>();
            } else {
                lines = new ArrayList<>(lines);
            }
            lines.add(line);
            if (lines.size() > 6) {
                lines = new ArrayList<>(lines.subList(lines.size() - 6, lines.size()));
            }
            pendingRoomLines.put(key, lines);
            finalLines = lines;
        }
        int count = finalLines.size();

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.putExtra("roomId", roomId);
        openIntent.putExtra("fromNotification", true);
        openIntent.putExtra("join_voice", false);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int notificationId = getMessageNotificationId(roomId);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, openIntent, piFlags);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_sbc)
                .setColor(0xFF29B6F6)
                .setContentTitle(roomTitle)
                .setContentText(line)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 250, 150, 250})
                .setLights(0xFF29B6F6, 1000, 1000)
                .setNumber(count)
                .setOnlyAlertOnce(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // setNumber and the summary both use the kept count, so they never show more than 6.
        if (count > 1) {
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(roomTitle)
                    .setSummaryText(count + " новых");
            for (String l : finalLines) {
                inbox.addLine(l);
            }
            builder.setStyle(inbox);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(line));
        }

        try {
            nm.notify(notificationId, builder.build());
            holdWakeLockBriefly();
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission denied for incoming message", e);
        }
    }

    /**
     * Holds the CPU for about 3 s after posting; it takes only a partial wake lock.
     */
    private void holdWakeLockBriefly() {
        acquireBriefWakeLock(3_000L);
    }

    /**
     * OkHttp's 25-second WebSocket pings keep NAT mappings alive on top of Socket.IO pings. A read
     * timeout of 0 disables read timeouts, which a long-lived socket needs; connecting may take up
     * to 15 s.
     */
    private static OkHttpClient buildOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.pingInterval(25, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);
        }
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(0, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
