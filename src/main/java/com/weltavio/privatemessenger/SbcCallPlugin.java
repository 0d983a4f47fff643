/*
 * Bridges a Capacitor web app to native Android features: in-call audio routing and focus,
 * proximity-driven earpiece playback of voice notes, screen-share startup, window, orientation and
 * system-bar control, push-service status and settings shortcuts, chunked saving of files into
 * Downloads, and verified download of APK and OTA update archives. Each @PluginMethod resolves its
 * PluginCall inline, on the UI thread, or on one of several single-thread executors, and
 * asynchronous state changes reach JavaScript through notifyListeners events. isCallActive is the
 * shared gate: while it is true, voice-note features refuse to start and stop paths leave the
 * audio mode alone. Voice-note playback needs startVoiceNoteProximity first, media saves go begin,
 * append, finish, and a new update download cancels any running one.
 */
package com.weltavio.privatemessenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.PlaybackParams;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Rational;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@CapacitorPlugin(name = "SbcCall")
public class SbcCallPlugin extends Plugin {
    /**
     * Last route id asked for: "speaker", "earpiece", "wired" or "bluetooth". startCall and
     * setAudioRoute write it, getAudioRoutes and startCall downgrade it to "speaker" when the
     * named headset is gone, and pending reassertion runnables compare against it to detect a
     * newer choice.
     */
    private String currentRoute = "speaker";
    /**
     * Built once, lazily, on API 26+ by requestVoiceFocus and then reused, so abandonVoiceFocus
     * releases the very request that was granted; it stays null on older releases, which use the
     * listener-based focus calls instead.
     */
    private AudioFocusRequest focusRequest = null;
    /**
     * Created on first need by updateProximityWakeLock and kept for reuse; it is shared by the
     * call earpiece route and voice-note earpiece playback, which is why voice-note teardown
     * releases it only when no call is active.
     */
    private PowerManager.WakeLock proximityWakeLock = null;
    /**
     * Volatile because it is read from sensor callbacks, the focus listener, executor threads and
     * the static isInActiveCall, not only from the thread that sets it.
     */
    private volatile boolean isCallActive = false;
    /**
     * Weak reference to the most recently loaded or call-starting instance, so static entry points
     * used by services can reach the plugin without keeping it alive; it is refreshed in load,
     * startCall and startScreenShare.
     */
    private static volatile WeakReference<SbcCallPlugin> activeInstance = null;
    /**
     * Set together with pipVideoActive by setWatchPartyActive and cleared in handleOnDestroy;
     * endCall and cleanupCallResources read it to decide whether the service keeps running in
     * media mode after a call.
     */
    private static volatile boolean mediaPlaybackActive = false;
    private static volatile boolean pipVideoActive = false;
    /**
     * Main-looper handler used for the voice-note progress ticks, route reassertions, the live OTA
     * watchdog and focus-loss teardown, so these all run on the UI thread regardless of who
     * schedules them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the reassertion runnables posted by scheduleRouteReassertion so they can be removed as
     * a group; each runnable also removes itself when it runs, keeping the list to the ones still
     * queued.
     */
    private final List<Runnable> pendingRouteRunnables =
        Collections.synchronizedList(new ArrayList<>());

    // Voice note proximity earpiece playback
    private SensorManager sensorManager = null;
    /**
     * Cached default proximity sensor; looked up once and reused by every later
     * startVoiceNoteProximity.
     */
    private Sensor proximitySensor = null;
    /**
     * Non-null only while a proximity session is registered; cleared by
     * stopVoiceNoteProximityInternal and replaced by each new startVoiceNoteProximity.
     */
    private SensorEventListener voiceNoteProximityListener = null;
    /**
     * True between a successful startVoiceNoteProximity and the next proximity teardown;
     * playVoiceNoteEarpiece refuses to start without it.
     */
    private volatile boolean voiceNoteProximityWatching = false;
    /**
     * Last proximity state acted upon; the sensor listener only does work when a reading flips it,
     * and playVoiceNoteEarpiece requires it to be true.
     */
    private volatile boolean voiceNoteNear = false;
    /**
     * Id of the voice note the proximity session belongs to; copied into every event and used to
     * ignore stop or play requests for a different note.
     */
    private volatile String activeVoiceNoteId = null;
    /**
     * Guards the hand-off of voiceNotePlayer, voiceNoteTempFile and voiceNoteEarpieceActive, and
     * makes the eligibility checks in playVoiceNoteEarpiece atomic with the teardown in
     * stopVoiceNoteProximityInternal.
     */
    private final Object voiceNoteLock = new Object();
    // Bumped whenever a voice-note session starts or is torn down. A decode that finishes
    // after this has changed belongs to a stale session and must NOT start playback.
    private final AtomicInteger voiceNoteSessionSeq = new AtomicInteger(0);
    /**
     * Owned by the current earpiece playback. Whoever swaps it out under voiceNoteLock becomes
     * responsible for stopping and releasing it, which is done outside the lock.
     */
    private MediaPlayer voiceNotePlayer = null;
    /**
     * Decoded audio written to the cache directory for the current player; deleted by whoever
     * takes it out under the lock, together with the player.
     */
    private File voiceNoteTempFile = null;
    /**
     * True only while a started player is installed; the progress runnable keeps rescheduling
     * itself while this stays true.
     */
    private volatile boolean voiceNoteEarpieceActive = false;

    /**
     * Reacts only to permanent or transient focus loss; ducking and gain are ignored. Outside a
     * call, an active voice-note session is torn down on the main thread and JavaScript receives a
     * voiceNoteProximityChanged event with near false, the stop position and interrupted true.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (!isCallActive && (voiceNoteEarpieceActive || voiceNoteProximityWatching)) {
                // Captured before posting because the teardown clears activeVoiceNoteId, and the
                // event must still name the interrupted note.
                final String noteId = activeVoiceNoteId != null ? activeVoiceNoteId : "";
                mainHandler.post(() -> {
                    // Re-checked on the main thread because a call may have started between the
                    // focus callback and this posted runnable running.
                    if (isCallActive) {
                        return;
                    }
                    if (voiceNoteEarpieceActive || voiceNoteProximityWatching) {
                        int pos = stopVoiceNoteProximityInternal(getContext());
                        JSObject evt = new JSObject();
                        evt.put("id", noteId);
                        evt.put("near", false);
                        evt.put("positionMs", pos);
                        evt.put("interrupted", true);
                        notifyListeners("voiceNoteProximityChanged", evt);
                    }
                });
            }
        }
    };

    /**
     * Single thread, so base64 decoding and MediaPlayer.prepare run off the calling thread and two
     * play requests are processed one after the other.
     */
    private final ExecutorService voiceNoteExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every 200 ms, emits voiceNoteEarpieceProgress with position and duration. Player, id and
     * active flag are snapshotted under voiceNoteLock; player calls run outside the lock and any
     * exception from a player released in the meantime is swallowed.
     */
    private final Runnable voiceNoteProgressRunnable = new Runnable() {
        @Override
        public void run() {
            MediaPlayer player;
            String noteId;
            boolean active;
            synchronized (voiceNoteLock) {
                player = voiceNotePlayer;
                noteId = activeVoiceNoteId;
                active = voiceNoteEarpieceActive;
            }
            if (active && player != null) {
                try {
                    // A paused or not-yet-running player emits nothing, but the loop keeps
                    // rescheduling while the session is active.
                    if (player.isPlaying()) {
                        JSObject evt = new JSObject();
                        evt.put("id", noteId != null ? noteId : "");
                        evt.put("positionMs", player.getCurrentPosition());
                        evt.put("durationMs", player.getDuration());
                        notifyListeners("voiceNoteEarpieceProgress", evt);
                    }
                } catch (Exception ignored) {
                }
                // Reads the live field rather than the snapshot, so a stop that happened during
                // this tick ends the loop instead of posting one more.
                if (voiceNoteEarpieceActive) {
                    mainHandler.postDelayed(this, 200);
                }
            }
        }
    };

    /**
     * Single thread, so begin, append and finish requests for the same saveId run in submission
     * order and chunks land in the file in the order JavaScript sent them.
     */
    private final ExecutorService mediaSaveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the blocking wait for the screen-share service result, keeping it off the thread that
     * delivers the activity result.
     */
    private final ExecutorService screenShareExecutor = Executors.newSingleThreadExecutor();
    /**
     * Open save sessions keyed by the UUID that beginMediaSave returns; finishMediaSave removes
     * the entry, and handleOnDestroy aborts whatever remains.
     */
    private final ConcurrentHashMap<String, MediaSaveSession> mediaSaveSessions =
        new ConcurrentHashMap<>();

    /**
     * Single thread, so at most one update download and verification runs at a time; each new
     * download first cancels the previous one.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    /**
     * The timeouts apply to connecting and to each individual read, not to the whole transfer, so
     * a large archive that keeps arriving slowly is not cut off by the 60-second read limit.
     */
    private final OkHttpClient updateHttpClient = new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        // Sized for the parallel HTTP range downloads of OTA/APK updates.
        .connectionPool(new ConnectionPool(6, 2, TimeUnit.MINUTES))
        .followRedirects(true)
        .followSslRedirects(true)
        .build();
    /**
     * Every in-flight OkHttp call of the current download (HEAD probe, range segments or single
     * stream) so a cancel can abort them at once. Its monitor also serialises registerActiveCall
     * with cancelActiveDownloadInternal.
     */
    private final List<Call> activeDownloadCalls =
        Collections.synchronizedList(new ArrayList<>());
    /**
     * Cancel flag of the current download. Each download gets a fresh flag after the previous one
     * is set, so cancelling an old download never marks a newer one as cancelled.
     */
    private volatile AtomicBoolean activeCancelFlag = null;
    /**
     * Set only after a download passes all checks and is renamed into place; installDownloadedApk
     * prefers it over the fixed cache path and re-validates it either way.
     */
    private volatile File pendingApkFile = null;
    /**
     * Posted 12 s after an OTA bundle is activated to roll back if JavaScript has not confirmed;
     * confirmOtaReady and rollbackOta remove it.
     */
    private Runnable liveOtaWatchdogRunnable = null;

    /**
     * State of one chunked save. Exactly one destination is used: mediaUri for a MediaStore row on
     * API 29+ or targetFile for a plain file, so finish and abort know whether to publish or scan,
     * and what to delete. displayPath is the location shown to the user.
     */
    private static final class MediaSaveSession {
        final String id;
        final OutputStream out;
        final Uri mediaUri;
        final File targetFile;
        final String fileName;
        final String mimeType;
        final String displayPath;

        MediaSaveSession(
            String id,
            OutputStream out,
            Uri mediaUri,
            File targetFile,
            String fileName,
            String mimeType,
            String displayPath
        ) {
            this.id = id;
            this.out = out;
            this.mediaUri = mediaUri;
            this.targetFile = targetFile;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.displayPath = displayPath;
        }
    }

    /**
     * Reads through the weak instance, so it reports false once no plugin instance is alive even
     * if a call was never ended.
     */
    public static boolean isInActiveCall() {
        SbcCallPlugin plugin = activeInstance != null ? activeInstance.get() : null;
        return plugin != null && plugin.isCallActive;
    }

    public static boolean isMediaPlaybackActive() {
        return mediaPlaybackActive;
    }

    public static boolean isPipVideoActive() {
        return pipVideoActive;
    }

    @Override
    public void load() {
        super.load();
        activeInstance = new WeakReference<>(this);
    }

    /**
     * Called from outside the plugin when the user hangs up via the service. With a live plugin it
     * releases call resources first and then asks JavaScript to hang up; with none it only stops
     * the service using the given context.
     */
    public static void notifyHangupFromService(Context context) {
        SbcCallPlugin plugin = activeInstance != null ? activeInstance.get() : null;
        if (plugin != null) {
            // Falls back to the plugin's own context when the caller passes null.
            Context ctx = context != null ? context : plugin.getContext();
            plugin.cleanupCallResources(ctx);
            plugin.notifyListeners("callHangupRequested", new JSObject());
        } else {
            SbcCallService.stop(context);
        }
    }

    /**
     * The event is dropped when no plugin instance is alive; nothing is queued for later.
     */
    public static void notifyScreenShareStopped() {
        SbcCallPlugin plugin = activeInstance != null ? activeInstance.get() : null;
        if (plugin != null) {
            plugin.notifyListeners("screenShareStopped", new JSObject());
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); older releases report
     * true, and a null context reports false.
     */
    private boolean hasBluetoothConnectPermission(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses a PROXIMITY_SCREEN_OFF wake lock so the screen blanks while the phone is at the ear.
     * The lock is created only if the device supports that level; otherwise enabling does nothing.
     * Disabling only releases, never discards, the lock.
     */
    private void updateProximityWakeLock(Context ctx, boolean enable) {
        if (ctx == null) {
            return;
        }
        try {
            if (enable) {
                if (proximityWakeLock == null) {
                    PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                        proximityWakeLock = power.newWakeLock(
                            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "sbc:call_proximity"
                        );
                        // Not reference counted, so repeated enables followed by one disable fully
                        // release it.
                        proximityWakeLock.setReferenceCounted(false);
                    }
                }
                if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                    // Timed acquire of 30 × 60 × 1000 = 1,800,000 ms, so the lock lapses after 30
                    // minutes even if no release happens.
                    proximityWakeLock.acquire(30 * 60 * 1000L);
                }
            } else {
                releaseProximityWakeLock();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wired, headphone and USB headsets count regardless of permission. Bluetooth counts only with
     * BLUETOOTH_CONNECT: before S it is found in the output device list, from S on in the
     * communication device list. Any exception yields false.
     */
    private boolean isExternalHeadsetConnected(Context ctx, AudioManager am) {
        if (ctx == null || am == null) {
            return false;
        }
        boolean permission = hasBluetoothConnectPermission(ctx);
        try {
            AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo dev : outputs) {
                int t = dev.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
                if (permission && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                    isBluetoothAudioType(t)) {
                    return true;
                }
            }
            if (permission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices()) {
                    if (isBluetoothAudioType(dev.getType())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Stops only earpiece playback; proximity watching stays as it is. Returns the playback
     * position in ms, -1 when no player existed, or 0 when the position could not be read. Player
     * and file are taken out under the lock and released outside it so a slow release never blocks
     * other threads.
     */
    private int stopVoiceNoteEarpieceInternal(Context ctx) {
        // Invalidate any decode still in flight so it cannot start a MediaPlayer after teardown.
        voiceNoteSessionSeq.incrementAndGet();
        mainHandler.removeCallbacks(voiceNoteProgressRunnable);
        MediaPlayer player;
        File tempFile;
        synchronized (voiceNoteLock) {
            voiceNoteEarpieceActive = false;
            player = voiceNotePlayer;
            voiceNotePlayer = null;
            tempFile = voiceNoteTempFile;
            voiceNoteTempFile = null;
        }
        // -1 tells callers that nothing was playing, as distinct from position 0.
        int pos = -1;
        if (player != null) {
            pos = 0;
            try {
                pos = Math.max(0, player.getCurrentPosition());
            } catch (Exception ignored) {
            }
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                player.reset();
                player.release();
            } catch (Exception ignored) {
            }
        }
        if (tempFile != null) {
            try {
                tempFile.delete();
            } catch (Exception ignored) {
            }
        }
        // During a call the call owns the audio mode, route and focus, so they are restored to
        // normal only when no call is active.
        if (!isCallActive && ctx != null) {
            try {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            am.clearCommunicationDevice();
                        } catch (Exception ignored) {
                        }
                    }
                    am.setSpeakerphoneOn(false);
                    am.setMode(AudioManager.MODE_NORMAL);
                    abandonVoiceFocus(am);
                }
            } catch (Exception ignored) {
            }
        }
        return pos;
    }

    /**
     * Full voice-note teardown: clears the watch state, unregisters the sensor listener, stops
     * earpiece playback and, outside a call, releases the proximity wake lock. Returns the
     * position from stopVoiceNoteEarpieceInternal, or -1 if nothing played.
     */
    private int stopVoiceNoteProximityInternal(Context ctx) {
        synchronized (voiceNoteLock) {
            // Bump the session first so any in-flight playVoiceNoteEarpiece sees it is stale
            // even before it tries to acquire this lock.
            voiceNoteSessionSeq.incrementAndGet();
            voiceNoteProximityWatching = false;
            voiceNoteNear = false;
            activeVoiceNoteId = null;
        }
        if (sensorManager != null && voiceNoteProximityListener != null) {
            try {
                sensorManager.unregisterListener(voiceNoteProximityListener);
            } catch (Exception ignored) {
            }
        }
        voiceNoteProximityListener = null;
        int pos = stopVoiceNoteEarpieceInternal(ctx);
        // The wake lock also serves an active call on the earpiece route, so it is left held while
        // a call runs.
        if (!isCallActive) {
            releaseProximityWakeLock();
        }
        return pos;
    }

    /** Stop voice-note earpiece playback when the app is backgrounded/locked. */
    private void handleLifecyclePauseForVoiceNote() {
        if (isCallActive) {
            return;
        }
        // Watching and note id are read under the lock before teardown, since the teardown clears
        // the id that the event has to carry; positionMs is -1 if the note was only being watched
        // and never played.
        final boolean watching;
        final String noteId;
        synchronized (voiceNoteLock) {
            watching = voiceNoteProximityWatching || voiceNoteEarpieceActive;
            noteId = activeVoiceNoteId != null ? activeVoiceNoteId : "";
        }
        if (!watching) {
            return;
        }
        int pos = stopVoiceNoteProximityInternal(getContext());
        JSObject evt = new JSObject();
        evt.put("id", noteId);
        evt.put("near", false);
        evt.put("positionMs", pos);
        evt.put("pausedByLifecycle", true);
        notifyListeners("voiceNoteProximityChanged", evt);
    }

    @Override
    protected void handleOnPause() {
        // Both onPause and onStop call this; on the second call the flags are already cleared, so
        // it returns without a second event.
        handleLifecyclePauseForVoiceNote();
        super.handleOnPause();
    }

    @Override
    protected void handleOnStop() {
        handleLifecyclePauseForVoiceNote();
        super.handleOnStop();
    }

    /**
     * Begins a proximity session for one voice note without playing anything. It refuses during a
     * call (reason "call_active"), discards any earlier listener and playback, registers the
     * sensor listener and resolves active and hasSensor. Playback starts only when JavaScript
     * later calls playVoiceNoteEarpiece while near is true.
     */
    @PluginMethod
    public void startVoiceNoteProximity(PluginCall call) {
        Context ctx = getContext();
        JSObject response = new JSObject();
        if (isCallActive) {
            response.put("active", false);
            response.put("reason", "call_active");
            call.resolve(response);
            return;
        }
        if (ctx == null) {
            response.put("active", false);
            call.resolve(response);
            return;
        }
        String noteId = call.getString("id", "");
        if (sensorManager != null && voiceNoteProximityListener != null) {
            try {
                sensorManager.unregisterListener(voiceNoteProximityListener);
            } catch (Exception ignored) {
            }
            voiceNoteProximityListener = null;
        }
        // Also bumps voiceNoteSessionSeq, so a decode still running for a previous note cannot
        // start playback into this new session.
        stopVoiceNoteEarpieceInternal(ctx);
        // Each session starts as far; the first near reading is what flips it.
        voiceNoteNear = false;
        activeVoiceNoteId = noteId;
        try {
            if (sensorManager == null) {
                sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            }
            if (proximitySensor == null && sensorManager != null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            if (sensorManager == null || proximitySensor == null) {
                response.put("active", false);
                response.put("hasSensor", false);
                call.resolve(response);
                return;
            }
            // Captured once so the listener compares readings against the range of this sensor.
            final float maxRange = proximitySensor.getMaximumRange();
            voiceNoteProximityWatching = true;
            voiceNoteProximityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (!voiceNoteProximityWatching || isCallActive ||
                        event.values == null || event.values.length == 0) {
                        return;
                    }
                    float distance = event.values[0];
                    // Near means below 5 and below the sensor's maximum range. Example: a sensor
                    // with maximum range 5 reporting 0 or 5 gives near for 0 and far for 5; one
                    // with range 8 gives near for 3 and far for 8.
                    boolean near = distance < 5f && distance < maxRange;
                    // Only transitions matter; repeated readings with the same state are ignored.
                    if (near == voiceNoteNear) {
                        return;
                    }
                    Context localCtx = getContext();
                    AudioManager am = localCtx != null
                        ? (AudioManager) localCtx.getSystemService(Context.AUDIO_SERVICE)
                        : null;
                    // voiceNoteNear is not updated here, so the next near reading re-checks the
                    // headset and may still switch to the earpiece after it is unplugged.
                    if (near && isExternalHeadsetConnected(localCtx, am)) {
                        // Keep system routing while headphones are plugged in.
                        return;
                    }
                    voiceNoteNear = near;
                    final String currentNoteId = activeVoiceNoteId != null ? activeVoiceNoteId : "";
                    // Near: the wake lock blanks the screen and JavaScript is told which note is
                    // at the ear, which makes playVoiceNoteEarpiece eligible.
                    if (near) {
                        updateProximityWakeLock(localCtx, true);
                        JSObject evt = new JSObject();
                        evt.put("id", currentNoteId);
                        evt.put("near", true);
                        notifyListeners("voiceNoteProximityChanged", evt);
                    } else {
                        int pos = stopVoiceNoteEarpieceInternal(localCtx);
                        if (!isCallActive) {
                            releaseProximityWakeLock();
                        }
                        JSObject evt = new JSObject();
                        evt.put("id", currentNoteId);
                        evt.put("near", false);
                        evt.put("positionMs", pos);
                        notifyListeners("voiceNoteProximityChanged", evt);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            sensorManager.registerListener(
                voiceNoteProximityListener,
                proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL
            );
            response.put("active", true);
            response.put("hasSensor", true);
            call.resolve(response);
        } catch (Exception ex) {
            voiceNoteProximityWatching = false;
            response.put("active", false);
            call.resolve(response);
        }
    }

    /**
     * Stops the whole proximity session. When both the request id and the active id are non-empty
     * and differ, the request is treated as stale and ignored. Example: active "b", stop for "a"
     * gives stopped false; stop with no id or an empty id always stops.
     */
    @PluginMethod
    public void stopVoiceNoteProximity(PluginCall call) {
        String expectedId = call.getString("id", null);
        JSObject response = new JSObject();
        if (expectedId != null && !expectedId.isEmpty() &&
            activeVoiceNoteId != null && !expectedId.equals(activeVoiceNoteId)) {
            response.put("stopped", false);
            call.resolve(response);
            return;
        }
        stopVoiceNoteProximityInternal(getContext());
        response.put("stopped", true);
        call.resolve(response);
    }

    /**
     * Starts earpiece playback of a base64 voice note. Eligibility is checked and a session token
     * taken on the calling thread; decoding, file writing and prepare run on voiceNoteExecutor;
     * the player is installed and started only if the session is still current. The call resolves
     * started true or false and never rejects.
     */
    @PluginMethod
    public void playVoiceNoteEarpiece(PluginCall call) {
        Context ctx = getContext();
        String noteId = call.getString("id", "");
        String base64 = call.getString("base64", "");
        String mimeType = call.getString("mimeType", "audio/webm");
        Integer posArg = call.getInt("positionMs", 0);
        Double rateArg = call.getDouble("playbackRate", 1.0);
        // Negative positions are clamped to 0 and a missing rate defaults to 1.0.
        int startPositionMs = posArg != null ? Math.max(0, posArg) : 0;
        double playbackRate = rateArg != null ? rateArg : 1.0;

        // Eligibility checks and the session token are taken under voiceNoteLock, so they are atomic
        // with stopVoiceNoteProximityInternal, which bumps the same token under the same lock. A stop
        // issued during the decode leaves the captured token stale and playback is not started.
        // The base64 decode and prepare() run outside the lock, on the background thread.
        int sessionSeq;
        synchronized (voiceNoteLock) {
            if (ctx == null || isCallActive || !voiceNoteNear || !voiceNoteProximityWatching ||
                base64 == null || base64.isEmpty()) {
                JSObject response = new JSObject();
                response.put("started", false);
                call.resolve(response);
                return;
            }
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // With a headset plugged in the system route is kept, so earpiece playback is refused.
            if (isExternalHeadsetConnected(ctx, am)) {
                JSObject response = new JSObject();
                response.put("started", false);
                call.resolve(response);
                return;
            }
            // This call's own token; any stop or new start bumps the counter further, which the
            // post-decode check detects.
            sessionSeq = voiceNoteSessionSeq.incrementAndGet();
        }

        voiceNoteExecutor.execute(() -> {
            File tmp = null;
            MediaPlayer player = null;
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                String ext = ".webm";
                // Extension is picked from substrings of the MIME type, defaulting to .webm.
                // Example: "audio/ogg; codecs=opus" gives .ogg, "audio/aac" gives .m4a,
                // "audio/mpeg" gives .mp3.
                String lower = mimeType != null ? mimeType.toLowerCase() : "";
                if (lower.contains("ogg") || lower.contains("opus")) {
                    ext = ".ogg";
                } else if (lower.contains("mp4") || lower.contains("m4a") || lower.contains("aac")) {
                    ext = ".m4a";
                } else if (lower.contains("mpeg") || lower.contains("mp3")) {
                    ext = ".mp3";
                } else if (lower.contains("wav")) {
                    ext = ".wav";
                }
                tmp = File.createTempFile("sbc_vn_", ext, ctx.getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    fos.write(data);
                }
                player = new MediaPlayer();
                // Voice-communication attributes put the audio on the call stream, so it follows
                // the earpiece route set below instead of the media speaker.
                player.setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                );
                player.setDataSource(tmp.getAbsolutePath());
                player.prepare();
                // A rate within 0.01 of 1.0 is left untouched. Otherwise it is clamped to
                // 0.5..2.5, so 3.0 plays at 2.5; if the device rejects the parameters, playback
                // continues at normal speed.
                if (Math.abs(playbackRate - 1.0) > 0.01) {
                    try {
                        PlaybackParams params = player.getPlaybackParams();
                        params.setSpeed((float) Math.max(0.5, Math.min(2.5, playbackRate)));
                        player.setPlaybackParams(params);
                    } catch (Exception ignored) {
                    }
                }
                // Resumes 200 ms before the saved position so a word cut off at the stop is heard
                // again. Example: 5000 seeks to 4800; anything up to 200 starts from the
                // beginning.
                int seekTo = Math.max(0, startPositionMs - 200);
                if (seekTo > 0) {
                    player.seekTo(seekTo);
                }
                final String finalNoteId = noteId != null ? noteId : "";
                MediaPlayer oldPlayer;
                File oldTmp;
                // Re-checks everything under the lock after the slow decode: a call starting, the
                // phone moving away, a stop or a newer play (stale token), or a different active
                // note all discard the prepared player.
                synchronized (voiceNoteLock) {
                    String currentNoteId = activeVoiceNoteId != null ? activeVoiceNoteId : "";
                    if (isCallActive || !voiceNoteNear || !voiceNoteProximityWatching ||
                        sessionSeq != voiceNoteSessionSeq.get() ||
                        (noteId != null && !noteId.isEmpty() && !noteId.equals(currentNoteId))) {
                        try {
                            player.reset();
                            player.release();
                        } catch (Exception ignored) {
                        }
                        tmp.delete();
                        JSObject response = new JSObject();
                        response.put("started", false);
                        call.resolve(response);
                        return;
                    }
                    // Takes over ownership of any previous player and file; they are stopped and
                    // deleted outside the lock.
                    oldPlayer = voiceNotePlayer;
                    oldTmp = voiceNoteTempFile;
                    voiceNotePlayer = player;
                    voiceNoteTempFile = tmp;
                    voiceNoteEarpieceActive = true;
                }
                if (oldPlayer != null) {
                    try {
                        if (oldPlayer.isPlaying()) {
                            oldPlayer.stop();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        oldPlayer.reset();
                        oldPlayer.release();
                    } catch (Exception ignored) {
                    }
                }
                if (oldTmp != null) {
                    try {
                        oldTmp.delete();
                    } catch (Exception ignored) {
                    }
                }
                // Focus, communication mode and earpiece route are applied only after the swap, so
                // a discarded request never changes audio settings.
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    requestVoiceFocus(am);
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    applyAudioRoute(ctx, am, "earpiece");
                    try {
                        int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        int current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        // A muted call stream is raised to half. Example: max 15, current 0 gives
                        // 7; any non-zero volume is kept.
                        if (max > 0 && current == 0) {
                            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.max(1, max / 2), 0);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Natural end and playback errors both run the full proximity teardown, so
                // JavaScript must call startVoiceNoteProximity again before the next earpiece
                // playback.
                player.setOnCompletionListener(mp -> {
                    stopVoiceNoteProximityInternal(getContext());
                    JSObject evt = new JSObject();
                    evt.put("id", finalNoteId);
                    notifyListeners("voiceNoteEarpieceEnded", evt);
                });
                player.setOnErrorListener((mp, what, extra) -> {
                    stopVoiceNoteProximityInternal(getContext());
                    JSObject evt = new JSObject();
                    evt.put("id", finalNoteId);
                    evt.put("message", "playback_error");
                    notifyListeners("voiceNoteEarpieceError", evt);
                    return true;
                });
                // Last check under the lock: a stop between the swap and here would have cleared
                // voiceNotePlayer or the active flag. Starting inside the lock keeps a concurrent
                // stop from interleaving with start.
                synchronized (voiceNoteLock) {
                    if (voiceNotePlayer != player || !voiceNoteEarpieceActive || isCallActive) {
                        try {
                            player.reset();
                            player.release();
                        } catch (Exception ignored) {
                        }
                        JSObject response = new JSObject();
                        response.put("started", false);
                        call.resolve(response);
                        return;
                    }
                    player.start();
                }
                // First progress tick comes 200 ms after playback starts; a loop left by an
                // earlier play is removed first.
                mainHandler.removeCallbacks(voiceNoteProgressRunnable);
                mainHandler.postDelayed(voiceNoteProgressRunnable, 200);
                JSObject response = new JSObject();
                response.put("started", true);
                call.resolve(response);
            } catch (Exception ex) {
                if (player != null) {
                    try {
                        player.reset();
                        player.release();
                    } catch (Exception ignored) {
                    }
                }
                if (tmp != null) {
                    try {
                        tmp.delete();
                    } catch (Exception ignored) {
                    }
                }
                stopVoiceNoteEarpieceInternal(ctx);
                JSObject response = new JSObject();
                response.put("started", false);
                response.put("error", ex.getMessage());
                call.resolve(response);
            }
        });
    }

    /**
     * Stops playback only; the proximity session continues. positionMs is -1 when nothing was
     * playing.
     */
    @PluginMethod
    public void stopVoiceNoteEarpiece(PluginCall call) {
        int pos = stopVoiceNoteEarpieceInternal(getContext());
        JSObject response = new JSObject();
        response.put("positionMs", pos);
        call.resolve(response);
    }

    private void releaseProximityWakeLock() {
        try {
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Iterates inside the list's own monitor, as required when walking a synchronizedList, so a
     * reassertion runnable removing itself cannot clash with this loop.
     */
    private void cancelPendingRouteReassertions() {
        synchronized (pendingRouteRunnables) {
            for (Runnable r : pendingRouteRunnables) {
                mainHandler.removeCallbacks(r);
            }
            pendingRouteRunnables.clear();
        }
    }

    /**
     * Same teardown as endCall, but with no PluginCall to resolve; used when the hangup comes from
     * the service. While media playback is active the service is started in media mode instead of
     * being stopped.
     */
    private void cleanupCallResources(Context ctx) {
        isCallActive = false;
        cancelPendingRouteReassertions();
        releaseProximityWakeLock();
        try {
            if (mediaPlaybackActive) {
                SbcCallService.start(ctx, "media", null);
            } else {
                SbcCallService.stop(ctx);
            }
        } catch (Exception ignored) {
        }
        if (getActivity() != null) {
            // Audio and window work is moved to the UI thread when an activity exists.
            getActivity().runOnUiThread(() -> resetAudioAndWindow(ctx));
        } else {
            resetAudioAndWindow(ctx);
        }
    }

    /**
     * Undoes what startCall applied: clears the communication device, turns Bluetooth SCO off when
     * permission allows, turns the speakerphone off, sets normal mode, abandons focus, and on the
     * UI thread clears keep-screen-on and gives the volume keys back to the music stream.
     * Exceptions are only printed.
     */
    private void resetAudioAndWindow(Context ctx) {
        try {
            if (ctx != null) {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            am.clearCommunicationDevice();
                        } catch (Exception ignored) {}
                    }
                    if (hasBluetoothConnectPermission(ctx)) {
                        try {
                            am.setBluetoothScoOn(false);
                            am.stopBluetoothSco();
                        } catch (Exception ignored) {}
                    }
                    am.setSpeakerphoneOn(false);
                    am.setMode(AudioManager.MODE_NORMAL);
                    abandonVoiceFocus(am);
                }
            }
            if (getActivity() != null) {
                Activity act = getActivity();
                act.runOnUiThread(() -> {
                    act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts the device into call audio. Voice notes are torn down first because the call takes over
     * mode, route and wake lock. The requested route (default: the current one) is validated
     * against connected devices. Without an activity audio is set up immediately with no
     * reassertion and no window changes; with one, everything runs on the UI thread and
     * reassertions follow.
     */
    @PluginMethod
    public void startCall(PluginCall call) {
        activeInstance = new WeakReference<>(this);
        stopVoiceNoteProximityInternal(getContext());
        String route = call.getString("route", currentRoute);
        if (route != null && !route.isEmpty()) {
            currentRoute = route;
        }
        // Set before the service and audio changes so every voice-note guard already sees the
        // call.
        isCallActive = true;
        Context ctx = getContext();
        try {
            SbcCallService.start(ctx);
        } catch (Exception ignored) {
        }
        if (getActivity() == null) {
            if (ctx != null) {
                try {
                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        currentRoute = validateRouteForAvailableDevices(ctx, am, currentRoute);
                        requestVoiceFocus(am);
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        applyAudioRoute(ctx, am, currentRoute);
                    }
                    // The proximity wake lock is taken only for the earpiece route, so the screen
                    // blanks at the ear but not on speaker or headset.
                    updateProximityWakeLock(ctx, "earpiece".equals(currentRoute));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            call.resolve();
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Context localCtx = getContext();
                if (localCtx != null) {
                    AudioManager am = (AudioManager) localCtx.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        currentRoute = validateRouteForAvailableDevices(localCtx, am, currentRoute);
                        requestVoiceFocus(am);
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        applyAudioRoute(localCtx, am, currentRoute);
                        // Reapplies the route shortly after the mode switch, in case the system
                        // changes it in the meantime.
                        scheduleRouteReassertion(currentRoute);
                    }
                    updateProximityWakeLock(localCtx, "earpiece".equals(currentRoute));
                }
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Volume keys now adjust the call stream instead of media until
                // resetAudioAndWindow restores it.
                getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            call.resolve();
        });
    }

    /**
     * Ends call audio: pending reassertions are cancelled and the wake lock released first, then
     * the service is switched to media mode or stopped, and audio and window are reset before the
     * call resolves.
     */
    @PluginMethod
    public void endCall(PluginCall call) {
        Context ctx = getContext();
        isCallActive = false;
        cancelPendingRouteReassertions();
        releaseProximityWakeLock();
        try {
            if (mediaPlaybackActive) {
                SbcCallService.start(ctx, "media", null);
            } else {
                SbcCallService.stop(ctx);
            }
        } catch (Exception ignored) {
        }
        if (getActivity() == null) {
            resetAudioAndWindow(ctx);
            call.resolve();
            return;
        }
        getActivity().runOnUiThread(() -> {
            resetAudioAndWindow(ctx);
            call.resolve();
        });
    }

    /**
     * Asks for the system's screen-capture consent. The result is delivered to
     * handleScreenShareResult, which is looked up by the name string passed here, so renaming that
     * method requires changing the string too.
     */
    @PluginMethod
    public void startScreenShare(PluginCall call) {
        activeInstance = new WeakReference<>(this);
        Context ctx = getContext();
        if (ctx == null) {
            JSObject err = new JSObject();
            err.put("started", false);
            err.put("error", "Context unavailable");
            call.resolve(err);
            return;
        }
        try {
            MediaProjectionManager mgr =
                (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mgr == null) {
                JSObject err = new JSObject();
                err.put("started", false);
                err.put(
                    "error",
                    "Захват экрана не поддерживается на этом устройстве"
                );
                call.resolve(err);
                return;
            }
            startActivityForResult(
                call,
                mgr.createScreenCaptureIntent(),
                "handleScreenShareResult"
            );
        } catch (Exception ex) {
            JSObject err = new JSObject();
            err.put("started", false);
            err.put(
                "error",
                ex.getMessage() != null
                    ? ex.getMessage()
                    : "Не удалось запросить захват экрана"
            );
            call.resolve(err);
        }
    }

    /**
     * A missing result, a non-OK code or missing data resolves started false with cancelled true.
     * Otherwise the capture service is started with the consent data and the resolution waits for
     * the service to report back.
     */
    @ActivityCallback
    private void handleScreenShareResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("started", false);
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        final Context ctx = getContext();
        if (ctx == null) {
            JSObject err = new JSObject();
            err.put("started", false);
            err.put("error", "Context unavailable");
            call.resolve(err);
            return;
        }
        final int resultCode = result.getResultCode();
        final Intent resultData = result.getData();
        // prepareStartWait is called before the service intent is sent, and awaitStartResult only
        // afterwards on the executor.
        SbcScreenShareService.prepareStartWait();
        try {
            Intent svc = new Intent(ctx, SbcScreenShareService.class);
            svc.setAction("com.weltavio.privatemessenger.action.SCREEN_SHARE_START");
            svc.putExtra("resultCode", resultCode);
            svc.putExtra("resultData", resultData);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(ctx, svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Exception ex) {
            JSObject err = new JSObject();
            err.put("started", false);
            err.put(
                "error",
                ex.getMessage() != null
                    ? ex.getMessage()
                    : "Не удалось запустить службу захвата экрана"
            );
            call.resolve(err);
            return;
        }
        screenShareExecutor.execute(() -> {
            SbcScreenShareService.StartResult startResult =
                SbcScreenShareService.awaitStartResult(6000);
            JSObject out = new JSObject();
            // Both an explicit failure and a missing wsUrl count as not started; a null result
            // (nothing reported in time) gets the timeout message.
            if (startResult == null || !startResult.started || startResult.wsUrl == null) {
                out.put("started", false);
                out.put(
                    "error",
                    startResult != null && startResult.error != null
                        ? startResult.error
                        : "Истекло время ожидания захвата экрана"
                );
            } else {
                out.put("started", true);
                out.put("wsUrl", startResult.wsUrl);
                out.put("width", startResult.width);
                out.put("height", startResult.height);
            }
            call.resolve(out);
        });
    }

    /**
     * Always resolves stopped true, including when there was no context to stop anything with.
     */
    @PluginMethod
    public void stopScreenShare(PluginCall call) {
        Context ctx = getContext();
        if (ctx != null) {
            SbcScreenShareService.stop(ctx);
        }
        JSObject out = new JSObject();
        out.put("stopped", true);
        call.resolve(out);
    }

    @PluginMethod
    public void setScreenOrientation(PluginCall call) {
        // "landscape" maps to sensor landscape (either landscape direction), "portrait" to fixed
        // portrait, case-insensitively; any other value, null included, releases the orientation
        // lock.
        String mode = call.getString("orientation", "unspecified");
        final int requested;
        if ("landscape".equalsIgnoreCase(mode)) {
            requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if ("portrait".equalsIgnoreCase(mode)) {
            requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        final android.app.Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                activity.setRequestedOrientation(requested);
            } catch (Exception ignored) {
            }
            call.resolve();
        });
    }

    /**
     * Enabled hides the status and navigation bars; a swipe brings them back briefly. Disabled
     * shows them again. Failures are ignored and the call always resolves.
     */
    @PluginMethod
    public void setFullscreenImmersive(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        final android.app.Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                if (window != null) {
                    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                        window,
                        window.getDecorView()
                    );
                    if (controller != null) {
                        if (enabled) {
                            controller.setSystemBarsBehavior(
                                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                            );
                            controller.hide(WindowInsetsCompat.Type.systemBars());
                        } else {
                            controller.show(WindowInsetsCompat.Type.systemBars());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            call.resolve();
        });
    }

    /**
     * Records watch-party playback for the static getters and drives the service: active and
     * playing starts it in media mode, inactive stops it, and active but paused leaves it as it
     * is. During a call the service is left alone because the call owns it. PiP needs video as
     * well as playback.
     */
    @PluginMethod
    public void setWatchPartyActive(PluginCall call) {
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        boolean hasVideo = Boolean.TRUE.equals(call.getBoolean("hasVideo", false));
        boolean isPlaying = Boolean.TRUE.equals(call.getBoolean("playing", false));
        String roomName = call.getString("title", null);
        mediaPlaybackActive = active && isPlaying;
        pipVideoActive = active && hasVideo && isPlaying;
        Context ctx = getContext();
        if (ctx != null) {
            if (active && isPlaying) {
                if (!isInActiveCall()) {
                    SbcCallService.start(ctx, "media", roomName);
                }
            } else if (!active) {
                if (!isInActiveCall()) {
                    SbcCallService.stop(ctx);
                }
            }
        }
        call.resolve();
    }

    /**
     * Requests picture-in-picture at 16:9. Before API 26 or without an activity it resolves
     * entered false; a finishing or destroyed activity also yields false.
     */
    @PluginMethod
    public void enterPipMode(PluginCall call) {
        android.app.Activity activity = getActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            JSObject result = new JSObject();
            result.put("entered", false);
            call.resolve(result);
            return;
        }
        activity.runOnUiThread(() -> {
            boolean entered = false;
            try {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    PictureInPictureParams params =
                        new PictureInPictureParams.Builder()
                            .setAspectRatio(new Rational(16, 9))
                            .build();
                    entered = activity.enterPictureInPictureMode(params);
                }
            } catch (Exception ignored) {
            }
            JSObject result = new JSObject();
            result.put("entered", entered);
            call.resolve(result);
        });
    }

    /**
     * Colors status bar, navigation bar and window background with one color. An empty or
     * unparsable string falls back to the built-in default. darkIcons true switches both bars to
     * the light appearance, which draws dark icons.
     */
    @PluginMethod
    public void setSystemBarColors(PluginCall call) {
        String colorStr = call.getString("color", "#050b16");
        boolean darkIcons = Boolean.TRUE.equals(call.getBoolean("darkIcons", false));
        int color;
        try {
            color = Color.parseColor(colorStr != null && !colorStr.trim().isEmpty()
                ? colorStr.trim()
                : "#050b16");
        } catch (IllegalArgumentException ignored) {
            color = Color.parseColor("#050b16");
        }
        final android.app.Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        final int finalColor = color;
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(finalColor);
                    window.setStatusBarColor(finalColor);
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        decorView.setBackgroundColor(finalColor);
                    }
                    WindowInsetsControllerCompat insetsController =
                        decorView != null
                            ? WindowCompat.getInsetsController(window, decorView)
                            : null;
                    if (insetsController != null) {
                        insetsController.setAppearanceLightNavigationBars(darkIcons);
                        insetsController.setAppearanceLightStatusBars(darkIcons);
                    }
                }
            } catch (Exception ignored) {
            }
            call.resolve();
        });
    }

    /**
     * Requests transient voice-communication focus with delayed gain accepted. The result is not
     * checked, so playback or call setup proceeds even when focus is denied.
     */
    private void requestVoiceFocus(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
                }
                am.requestAudioFocus(focusRequest);
            } else {
                am.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * If no request object was ever built, the listener-based abandon is used, even on API 26+.
     */
    private void abandonVoiceFocus(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                am.abandonAudioFocusRequest(focusRequest);
            } else {
                am.abandonAudioFocus(audioFocusListener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * BLE headsets are counted only on API 31+, where that device type exists.
     */
    private static boolean isBluetoothAudioType(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /**
     * Only "bluetooth" and "wired" are checked against connected devices; "speaker", "earpiece"
     * and unknown ids pass through unchanged, and null or empty becomes "speaker". A named headset
     * that is not connected also falls back to "speaker".
     */
    private String validateRouteForAvailableDevices(Context ctx, AudioManager am, String route) {
        if (am == null || route == null || route.isEmpty()) {
            return "speaker";
        }
        if ("bluetooth".equals(route) || "wired".equals(route)) {
            boolean hasBt = false;
            boolean hasWired = false;
            boolean permission = hasBluetoothConnectPermission(ctx);
            try {
                AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo dev : outputs) {
                    int type = dev.getType();
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        hasWired = true;
                    } else if (permission && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                        isBluetoothAudioType(type)) {
                        hasBt = true;
                    }
                }
                if (permission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices()) {
                        if (isBluetoothAudioType(dev.getType())) {
                            hasBt = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if ("bluetooth".equals(route) && !hasBt) {
                return "speaker";
            }
            if ("wired".equals(route) && !hasWired) {
                return "speaker";
            }
        }
        return route;
    }

    /**
     * Lists speaker and earpiece unconditionally once the device scan finishes, adding wired and
     * Bluetooth only when detected, with the Bluetooth label taken from the device's product name
     * when it has one. The active route is downgraded to "speaker" when its headset is gone, and
     * that downgrade persists in currentRoute.
     */
    @PluginMethod
    public void getAudioRoutes(PluginCall call) {
        JSArray routes = new JSArray();
        boolean hasBt = false;
        boolean hasWired = false;
        String bluetoothLabel = "Bluetooth-гарнитура";
        try {
            Context localCtx = getContext();
            AudioManager am = localCtx != null ? (AudioManager) localCtx.getSystemService(Context.AUDIO_SERVICE) : null;
            boolean permission = hasBluetoothConnectPermission(localCtx);
            if (am != null) {
                for (AudioDeviceInfo dev : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    int type = dev.getType();
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        hasWired = true;
                    } else if (permission && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                        isBluetoothAudioType(type)) {
                        hasBt = true;
                        CharSequence name = dev.getProductName();
                        if (name != null && name.length() > 0) {
                            bluetoothLabel = "Bluetooth: " + name;
                        }
                    }
                }
                // From S on, Bluetooth is read from communication devices and the first match
                // gives the label; before S the last matching output in the loop above wins.
                if (permission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices()) {
                            if (isBluetoothAudioType(dev.getType())) {
                                hasBt = true;
                                CharSequence name = dev.getProductName();
                                if (name != null && name.length() > 0) {
                                    bluetoothLabel = "Bluetooth: " + name;
                                }
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            JSObject speaker = new JSObject();
            speaker.put("id", "speaker");
            speaker.put("label", "Динамик (громкая связь)");
            routes.put(speaker);

            JSObject earpiece = new JSObject();
            earpiece.put("id", "earpiece");
            earpiece.put("label", "Разговорный динамик (ухо)");
            routes.put(earpiece);
            if (hasWired) {
                JSObject wired = new JSObject();
                wired.put("id", "wired");
                wired.put("label", "Проводные наушники");
                routes.put(wired);
            }
            if (hasBt) {
                JSObject bt = new JSObject();
                bt.put("id", "bluetooth");
                bt.put("label", bluetoothLabel);
                routes.put(bt);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the catch, so even a failed scan downgrades the route using whatever the
        // flags reached.
        if ("bluetooth".equals(currentRoute) && !hasBt) {
            currentRoute = "speaker";
        } else if ("wired".equals(currentRoute) && !hasWired) {
            currentRoute = "speaker";
        }
        JSObject res = new JSObject();
        res.put("routes", routes);
        res.put("active", currentRoute);
        call.resolve(res);
    }

    /**
     * Switches the route immediately without checking which devices exist, unlike startCall, and
     * sets communication mode whether or not a call is active. The wake lock is held only for the
     * earpiece during a call.
     */
    @PluginMethod
    public void setAudioRoute(PluginCall call) {
        String route = call.getString("route", "speaker");
        if (route == null || route.isEmpty()) {
            route = "speaker";
        }
        currentRoute = route;
        if (getActivity() == null) {
            Context ctx = getContext();
            if (ctx != null) {
                try {
                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        applyAudioRoute(ctx, am, route);
                    }
                    updateProximityWakeLock(ctx, isCallActive && "earpiece".equals(route));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            call.resolve();
            return;
        }
        final String routeToApply = route;
        getActivity().runOnUiThread(() -> {
            try {
                Context localCtx = getContext();
                if (localCtx != null) {
                    AudioManager am = (AudioManager) localCtx.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        applyAudioRoute(localCtx, am, routeToApply);
                        scheduleRouteReassertion(routeToApply);
                    }
                    updateProximityWakeLock(localCtx, isCallActive && "earpiece".equals(routeToApply));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            call.resolve();
        });
    }

    /**
     * Re-applies the route 450 ms and 1200 ms later. Earlier pending reassertions are cancelled
     * first, so only the latest pair is queued. Each runnable acts only if a call is still active
     * and the route is still the current one.
     */
    private void scheduleRouteReassertion(String route) {
        cancelPendingRouteReassertions();
        int[] delays = new int[] { 450, 1200 };
        for (int delay : delays) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Removes itself first, so the list only holds runnables that have not run
                    // yet.
                    pendingRouteRunnables.remove(this);
                    if (isCallActive && route != null && route.equals(currentRoute)) {
                        try {
                            Context localCtx = getContext();
                            if (localCtx != null) {
                                AudioManager am = (AudioManager) localCtx.getSystemService(Context.AUDIO_SERVICE);
                                if (am != null) {
                                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    applyAudioRoute(localCtx, am, route);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            };
            pendingRouteRunnables.add(action);
            mainHandler.postDelayed(action, delay);
        }
    }

    /**
     * On S+ it picks a communication device for the route and clears the selection when none
     * matches. On every release it then sets the speakerphone and Bluetooth SCO flags. For the
     * speaker route it also raises the call volume to 80% of max if it is below 72%.
     */
    @SuppressLint({"MissingPermission", "InlinedApi"})
    private void applyAudioRoute(Context ctx, AudioManager am, String route) {
        boolean permission = hasBluetoothConnectPermission(ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                List<AudioDeviceInfo> comms = am.getAvailableCommunicationDevices();
                AudioDeviceInfo target = null;
                if ("bluetooth".equals(route)) {
                    if (permission) {
                        // Bluetooth priority is BLE headset, then SCO, then A2DP; without
                        // permission nothing is selected and the communication device is cleared.
                        for (int wanted : new int[] { AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }) {
                            for (AudioDeviceInfo dev : comms) {
                                if (dev.getType() == wanted) {
                                    target = dev;
                                    break;
                                }
                            }
                            if (target != null) {
                                break;
                            }
                        }
                    }
                } else if ("wired".equals(route)) {
                    // Wired priority is USB headset, then wired headset, then wired headphones; no
                    // permission is needed for these.
                    for (int wanted : new int[] { AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES }) {
                        for (AudioDeviceInfo dev : comms) {
                            if (dev.getType() == wanted) {
                                target = dev;
                                break;
                            }
                        }
                        if (target != null) {
                            break;
                        }
                    }
                } else {
                    for (AudioDeviceInfo dev : comms) {
                        int type = dev.getType();
                        if ("speaker".equals(route) && type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            target = dev;
                            break;
                        }
                        if ("earpiece".equals(route) && type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            target = dev;
                            break;
                        }
                    }
                }
                if (target != null) {
                    am.setCommunicationDevice(target);
                } else {
                    am.clearCommunicationDevice();
                }
            } catch (Exception ignored) {
            }
        }
        try {
            if ("bluetooth".equals(route)) {
                am.setSpeakerphoneOn(false);
                if (permission) {
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                }
            } else {
                if (permission) {
                    try {
                        am.setBluetoothScoOn(false);
                        am.stopBluetoothSco();
                    } catch (Exception ignored) {
                    }
                }
                am.setSpeakerphoneOn("speaker".equals(route));
            }
            if ("speaker".equals(route)) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                int current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                // Example: max 15 gives desired ceil(12.0) = 12 and minimum ceil(10.8) = 11, so
                // volume 10 becomes 12 and 11 is kept. Max 7 gives desired and minimum both 6.
                int desired = (int) Math.ceil(max * 0.8);
                int minAcceptable = (int) Math.ceil(max * 0.72);
                if (max > 0 && current < minAcceptable) {
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.min(max, desired), 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Credentials are forwarded only when a context and a non-empty userId exist; serverUrl and
     * token are passed even when null.
     */
    @PluginMethod
    public void saveUserSession(PluginCall call) {
        String userId = call.getString("userId");
        String serverUrl = call.getString("serverUrl");
        String token = call.getString("token");
        Context ctx = getContext();
        if (ctx != null && userId != null && !userId.isEmpty()) {
            SbcPushService.updateCredentials(ctx, userId, serverUrl, token);
        }
        call.resolve();
    }

    @PluginMethod
    public void clearUserSession(PluginCall call) {
        Context ctx = getContext();
        if (ctx != null) {
            SbcPushService.updateCredentials(ctx, null, null, null);
        }
        call.resolve();
    }

    /**
     * A missing inForeground counts as foreground. When a room is open and SbcPushService reports
     * effective foreground, that room's message notification is cancelled.
     */
    @PluginMethod
    public void setAppState(PluginCall call) {
        Boolean foreground = call.getBoolean("inForeground", true);
        String activeRoomId = call.getString("activeRoomId", null);
        SbcPushService.setWebAppState(Boolean.TRUE.equals(foreground), activeRoomId);
        if (activeRoomId != null && !activeRoomId.isEmpty() && SbcPushService.isEffectivelyForeground()) {
            SbcPushService.cancelMessageNotification(getContext(), activeRoomId);
        }
        call.resolve();
    }

    @PluginMethod
    public void clearRoomNotifications(PluginCall call) {
        String roomId = call.getString("roomId", null);
        Context ctx = getContext();
        if (ctx != null && roomId != null && !roomId.isEmpty()) {
            SbcPushService.cancelMessageNotification(ctx, roomId);
        }
        call.resolve();
    }

    /**
     * Before Android 13 no runtime permission exists, so it is reported granted; with a null
     * context permission and battery exemption read as true and notificationsEnabled as false.
     */
    private JSObject buildPushStatus(Context ctx) {
        JSObject res = new JSObject();
        boolean hasNotif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ctx == null ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        boolean notificationsEnabled = false;
        if (ctx != null) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    notificationsEnabled = nm.areNotificationsEnabled();
                }
            } catch (Exception ignored) {}
        }
        boolean ignoringBatteryOpt = true;
        if (ctx != null) {
            try {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    ignoringBatteryOpt = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
                }
            } catch (Exception ignored) {}
        }
        res.put("hasNotificationPermission", hasNotif);
        res.put("notificationsEnabled", notificationsEnabled);
        res.put("isIgnoringBatteryOptimizations", ignoringBatteryOpt);
        res.put("isServiceRunning", SbcPushService.isServiceRunning());
        res.put("isSocketConnected", SbcPushService.isSocketConnected());
        res.put("hasCredentials", SbcPushService.hasCredentials(ctx));
        res.put("lastConnectedAt", SbcPushService.getLastConnectedAt());
        String lastError = SbcPushService.getLastError();
        if (lastError != null) {
            res.put("lastError", lastError);
        }
        return res;
    }

    @PluginMethod
    public void getPushStatus(PluginCall call) {
        call.resolve(buildPushStatus(getContext()));
    }

    @PluginMethod
    public void ensurePushService(PluginCall call) {
        Context ctx = getContext();
        if (ctx != null && SbcPushService.hasCredentials(ctx)) {
            SbcPushService.ensureRunning(ctx);
        }
        call.resolve(buildPushStatus(ctx));
    }

    /**
     * Tries each intent in order and stops at the first that starts without throwing; null entries
     * are skipped. NEW_TASK is added only when starting from a non-activity context, which
     * requires it.
     */
    private void launchSettingsIntentWithFallback(Context ctx, Intent... intents) {
        if (ctx == null || intents == null) {
            return;
        }
        Runnable launch = () -> {
            for (Intent intent : intents) {
                if (intent == null) {
                    continue;
                }
                try {
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    }
                    return;
                } catch (Exception ignored) {
                }
            }
        };
        if (getActivity() != null) {
            getActivity().runOnUiThread(launch);
        } else {
            launch.run();
        }
    }

    @PluginMethod
    public void openBatteryOptimizationSettings(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context unavailable");
            return;
        }
        // Order: the direct exemption request for this package, then the general battery
        // optimisation list, then the app details page.
        Intent ignoreBatteryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.getPackageName()));
        Intent batteryOptimizationListIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
        launchSettingsIntentWithFallback(ctx, ignoreBatteryIntent, batteryOptimizationListIntent, appDetailsIntent);
        call.resolve();
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context unavailable");
            return;
        }
        // Stays null before API 26 and is skipped, leaving only the app details page.
        Intent notificationIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        }
        Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
        launchSettingsIntentWithFallback(ctx, notificationIntent, appDetailsIntent);
        call.resolve();
    }

    /**
     * Trims, then replaces backslash, slash, colon, asterisk, question mark, quote, angle
     * brackets, pipe and control characters with underscores and strips leading dots. Example:
     * "../a:b.txt" becomes ".._a_b.txt" and then "_a_b.txt". An empty result becomes a timestamped
     * name.
     */
    private static String sanitizeMediaFileName(String rawName) {
        String fileName = rawName != null ? rawName.trim() : "";
        if (fileName.isEmpty()) {
            fileName = "sbc_file_" + System.currentTimeMillis();
        }
        fileName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        while (fileName.startsWith(".")) {
            fileName = fileName.substring(1);
        }
        if (fileName.isEmpty()) {
            fileName = "sbc_file_" + System.currentTimeMillis();
        }
        return fileName;
    }

    /**
     * Keeps the name if free, else tries "base (1).ext" up to "base (500).ext". Example:
     * "photo.jpg" taken gives "photo (1).jpg". A dot at index 0 counts as no extension. After 500
     * tries it prefixes a timestamp.
     */
    private static File pickUniqueFile(File dir, String fileName) {
        File candidate = new File(dir, fileName);
        if (!candidate.exists()) {
            return candidate;
        }
        int dotIndex = fileName.lastIndexOf('.');
        String base = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String ext = dotIndex > 0 ? fileName.substring(dotIndex) : "";
        for (int i = 1; i <= 500; i++) {
            candidate = new File(dir, base + " (" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return new File(dir, System.currentTimeMillis() + "_" + fileName);
    }

    /**
     * Opens a save and returns its saveId and display path. On API 29+ a pending MediaStore row
     * under Downloads/SBC is used; before that a file in public Downloads/SBC; if that is not
     * writable, the app's own Downloads directory. Every stream gets a 64 KiB buffer, so small
     * chunks are batched before reaching storage.
     */
    @PluginMethod
    public void beginMediaSave(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context unavailable");
            return;
        }
        String fileName = sanitizeMediaFileName(call.getString("fileName", ""));
        String mimeType = call.getString("mimeType", "application/octet-stream");
        if (mimeType == null || mimeType.trim().isEmpty()) {
            mimeType = "application/octet-stream";
        } else {
            mimeType = mimeType.trim();
        }
        final String finalMimeType = mimeType;
        mediaSaveExecutor.execute(() -> {
            try {
                String saveId = UUID.randomUUID().toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = ctx.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, finalMimeType);
                    values.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/SBC"
                    );
                    // Pending rows are hidden from other apps until finishMediaSave clears the
                    // flag.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        call.reject("Не удалось создать файл в Загрузки/SBC");
                        return;
                    }
                    OutputStream out = resolver.openOutputStream(uri, "w");
                    if (out == null) {
                        try {
                            // The empty row is removed so a failed open leaves nothing behind in
                            // Downloads.
                            resolver.delete(uri, null, null);
                        } catch (Exception ignored) {
                        }
                        call.reject("Не удалось открыть поток записи файла");
                        return;
                    }
                    BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 65536);
                    String displayPath = "Загрузки/SBC/" + fileName;
                    mediaSaveSessions.put(
                        saveId,
                        new MediaSaveSession(saveId, bufferedOut, uri, null, fileName, finalMimeType, displayPath)
                    );
                    JSObject res = new JSObject();
                    res.put("saveId", saveId);
                    res.put("path", displayPath);
                    call.resolve(res);
                    return;
                }
                try {
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    );
                    File sbcDir = new File(downloadsDir, "SBC");
                    if (sbcDir.exists() || sbcDir.mkdirs()) {
                        File targetFile = pickUniqueFile(sbcDir, fileName);
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        BufferedOutputStream bufferedOut = new BufferedOutputStream(fos, 65536);
                        String displayPath = "Загрузки/SBC/" + targetFile.getName();
                        mediaSaveSessions.put(
                            saveId,
                            new MediaSaveSession(
                                saveId,
                                bufferedOut,
                                null,
                                targetFile,
                                targetFile.getName(),
                                finalMimeType,
                                displayPath
                            )
                        );
                        JSObject res = new JSObject();
                        res.put("saveId", saveId);
                        res.put("path", displayPath);
                        call.resolve(res);
                        return;
                    }
                } catch (SecurityException | IOException ignored) {
                    // Fall through to app-scoped Downloads when public Downloads is not writable.
                }
                // The app-specific external directory may be null when external storage is
                // unavailable; then internal files/Downloads is used.
                File filesDownloadsDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (filesDownloadsDir == null) {
                    filesDownloadsDir = new File(ctx.getFilesDir(), "Downloads");
                }
                File sbcDir = new File(filesDownloadsDir, "SBC");
                if (!sbcDir.exists() && !sbcDir.mkdirs()) {
                    call.reject("Не удалось создать каталог для сохранения файла");
                    return;
                }
                File targetFile = pickUniqueFile(sbcDir, fileName);
                FileOutputStream fos = new FileOutputStream(targetFile);
                BufferedOutputStream bufferedOut = new BufferedOutputStream(fos, 65536);
                String displayPath = "Файлы SBC/Downloads/SBC/" + targetFile.getName();
                mediaSaveSessions.put(
                    saveId,
                    new MediaSaveSession(
                        saveId,
                        bufferedOut,
                        null,
                        targetFile,
                        targetFile.getName(),
                        finalMimeType,
                        displayPath
                    )
                );
                JSObject res = new JSObject();
                res.put("saveId", saveId);
                res.put("path", displayPath);
                call.resolve(res);
            } catch (Exception ex) {
                call.reject("Ошибка подготовки сохранения файла: " + ex.getMessage());
            }
        });
    }

    /**
     * Runs on the save executor, so it queues behind the beginMediaSave that created the id. An
     * empty chunk resolves without writing. A write error rejects but leaves the session open, so
     * the caller still has to finish it, normally with abort.
     */
    @PluginMethod
    public void appendMediaChunk(PluginCall call) {
        String saveId = call.getString("saveId", "");
        String chunkBase64 = call.getString("chunkBase64", "");
        if (saveId == null || saveId.isEmpty()) {
            call.reject("Не указан saveId");
            return;
        }
        mediaSaveExecutor.execute(() -> {
            MediaSaveSession session = mediaSaveSessions.get(saveId);
            if (session == null) {
                call.reject("Сессия сохранения не найдена");
                return;
            }
            try {
                if (chunkBase64 != null && !chunkBase64.isEmpty()) {
                    byte[] chunk = Base64.decode(chunkBase64, Base64.DEFAULT);
                    session.out.write(chunk);
                }
                call.resolve();
            } catch (Exception ex) {
                call.reject("Ошибка записи фрагмента файла: " + ex.getMessage());
            }
        });
    }

    /**
     * Removes the session first, so later chunks for the same id fail with "not found". Aborting a
     * missing session resolves, which makes repeated aborts harmless; a normal finish of a missing
     * one rejects. Flush and close errors count only when not aborting, and the first one wins.
     */
    @PluginMethod
    public void finishMediaSave(PluginCall call) {
        String saveId = call.getString("saveId", "");
        boolean abort = Boolean.TRUE.equals(call.getBoolean("abort", false));
        Context ctx = getContext();
        if (saveId == null || saveId.isEmpty()) {
            call.reject("Не указан saveId");
            return;
        }
        mediaSaveExecutor.execute(() -> {
            MediaSaveSession session = mediaSaveSessions.remove(saveId);
            if (session == null) {
                if (abort) {
                    call.resolve();
                } else {
                    call.reject("Сессия сохранения не найдена");
                }
                return;
            }
            Exception writeError = null;
            try {
                if (!abort) {
                    session.out.flush();
                }
            } catch (Exception ex) {
                if (!abort) {
                    writeError = ex;
                }
            } finally {
                try {
                    session.out.close();
                } catch (Exception ex) {
                    if (!abort && writeError == null) {
                        writeError = ex;
                    }
                }
            }
            // Aborted or failed saves delete the partial row or file.
            if (abort) {
                cleanupAbortedMediaSave(ctx, session);
                call.resolve();
                return;
            }
            if (writeError != null) {
                cleanupAbortedMediaSave(ctx, session);
                String detail =
                    writeError.getMessage() != null && !writeError.getMessage().isEmpty()
                        ? writeError.getMessage()
                        : "Ошибка записи файла на устройство";
                call.reject("Не удалось сохранить файл: " + detail, writeError);
                return;
            }
            // Success publishes the result: a MediaStore row has its pending flag cleared and its
            // display name re-read, since the provider may have renamed it to avoid a clash; a
            // plain file is passed to the media scanner. The uri field is left out when neither
            // applies.
            try {
                String displayPath = session.displayPath;
                String uriStr = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    session.mediaUri != null &&
                    ctx != null) {
                    ContentResolver resolver = ctx.getContentResolver();
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(session.mediaUri, done, null, null);
                    uriStr = session.mediaUri.toString();
                    try {
                        Cursor cursor = resolver.query(
                            session.mediaUri,
                            new String[] { MediaStore.MediaColumns.DISPLAY_NAME },
                            null,
                            null,
                            null
                        );
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    String displayName = cursor.getString(0);
                                    if (displayName != null && !displayName.isEmpty()) {
                                        displayPath = "Загрузки/SBC/" + displayName;
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else if (session.targetFile != null && ctx != null) {
                    uriStr = Uri.fromFile(session.targetFile).toString();
                    try {
                        MediaScannerConnection.scanFile(
                            ctx,
                            new String[] { session.targetFile.getAbsolutePath() },
                            new String[] { session.mimeType },
                            null
                        );
                    } catch (Exception ignored) {
                    }
                }
                JSObject out = new JSObject();
                out.put("path", displayPath);
                if (!uriStr.isEmpty()) {
                    out.put("uri", uriStr);
                }
                call.resolve(out);
            } catch (Exception ex) {
                call.reject("Ошибка завершения сохранения файла: " + ex.getMessage());
            }
        });
    }

    /**
     * Deletes the MediaStore row or the partial file; errors are swallowed so cleanup never
     * replaces the original outcome.
     */
    private void cleanupAbortedMediaSave(Context ctx, MediaSaveSession session) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                session.mediaUri != null &&
                ctx != null) {
                ctx.getContentResolver().delete(session.mediaUri, null, null);
            } else if (session.targetFile != null && session.targetFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                session.targetFile.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Before API 26 there is no per-app install permission to check, so it reports true.
     */
    private boolean canInstallPackages(Context ctx) {
        if (ctx == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return ctx.getPackageManager().canRequestPackageInstalls();
            } catch (Exception ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fixed path cache/updates/SBC-update.apk; a failed mkdirs only surfaces later, when the file
     * is written.
     */
    private File getUpdatesApkFile(Context ctx) {
        File cacheDir = new File(ctx.getCacheDir(), "updates");
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
        return new File(cacheDir, "SBC-update.apk");
    }

    private void emitApkProgress(String state, long downloaded, long total, int percent, String error) {
        emitApkProgress(state, downloaded, total, percent, 0, error);
    }

    /**
     * speedBytesPerSec is included only when positive and error only when non-null, so JavaScript
     * can test for their presence.
     */
    private void emitApkProgress(String state, long downloaded, long total, int percent, long speedBytesPerSec, String error) {
        JSObject evt = new JSObject();
        evt.put("state", state);
        evt.put("downloadedBytes", downloaded);
        evt.put("totalBytes", total);
        evt.put("percent", percent);
        if (speedBytesPerSec > 0) {
            evt.put("speedBytesPerSec", speedBytesPerSec);
        }
        if (error != null) {
            evt.put("error", error);
        }
        notifyListeners("apkDownloadProgress", evt);
    }

    /**
     * Sets the flag and cancels the calls inside the same monitor as registerActiveCall, so every
     * call is either registered before this runs and cancelled here, or refused by
     * registerActiveCall afterwards.
     */
    private void cancelActiveDownloadInternal() {
        synchronized (activeDownloadCalls) {
            AtomicBoolean flag = activeCancelFlag;
            if (flag != null) {
                flag.set(true);
            }
            for (Call c : activeDownloadCalls) {
                try {
                    c.cancel();
                } catch (Exception ignored) {
                }
            }
            activeDownloadCalls.clear();
        }
    }

    /**
     * Two lowercase hex digits per byte; the mask avoids sign extension. Example: 0x0A gives "0a"
     * and 0xFF gives "ff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Streams the file through SHA-256 in 64 KiB reads. A missing file or read error returns "",
     * which never equals a valid 64-character expected hash.
     */
    private static String computeFileSha256Hex(File file) {
        if (file == null || !file.exists()) {
            return "";
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = fis.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            return bytesToHex(digest.digest());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * On API 28+: with several signers the current content signers are returned, otherwise the
     * certificate history of the single signer, which includes earlier certificates after a key
     * rotation. Older releases use the plain signatures array.
     */
    private static Signature[] extractPackageSignatures(PackageInfo info) {
        if (info == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) {
                return null;
            }
            if (info.signingInfo.hasMultipleSigners()) {
                return info.signingInfo.getApkContentsSigners();
            }
            return info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /**
     * Compares SHA-256 digests of each certificate's encoding and returns true on the first
     * overlap between the two sets; null entries are skipped, and an empty or null set gives
     * false.
     */
    private static boolean hasMatchingSigningCertificate(
        Signature[] expected,
        Signature[] actual
    ) {
        if (expected == null || expected.length == 0 || actual == null || actual.length == 0) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            List<byte[]> expectedHashes = new ArrayList<>();
            for (Signature signature : expected) {
                if (signature != null) {
                    digest.reset();
                    expectedHashes.add(digest.digest(signature.toByteArray()));
                }
            }
            for (Signature signature : actual) {
                if (signature == null) {
                    continue;
                }
                digest.reset();
                byte[] actualHash = digest.digest(signature.toByteArray());
                for (byte[] expectedHash : expectedHashes) {
                    if (Arrays.equals(expectedHash, actualHash)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * True only for http or https URLs whose host is a loopback name or address; anything
     * unparsable gives false.
     */
    private static boolean isLocalDevUrl(String urlStr) {
        if (urlStr == null || urlStr.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = URI.create(urlStr.trim());
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return false;
            }
            return "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host) || "::1".equals(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isAllowedApkUpdateUrl(Context ctx, String urlStr) {
        final String defaultServerUrl = "https://server.example";
        if (ctx == null || urlStr == null || urlStr.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = URI.create(urlStr.trim());
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
            if (host.isEmpty()) {
                return false;
            }
            boolean localDev = "localhost".equals(host) || "127.0.0.1".equals(host);
            if (!"https".equals(scheme) && !("http".equals(scheme) && localDev)) {
                return false;
            }
            String saved = ctx.getSharedPreferences("sbc_prefs", Context.MODE_PRIVATE).getString("server_url", defaultServerUrl);
            String configured = saved != null && !saved.trim().isEmpty() ? saved : defaultServerUrl;
            URI base = URI.create(configured.trim());
            String baseScheme = base.getScheme() != null ? base.getScheme().toLowerCase(Locale.US) : "";
            String baseHost = base.getHost() != null ? base.getHost().toLowerCase(Locale.US) : "";
            // Absent ports default by scheme, 443 for https and 80 otherwise, so explicit and
            // implicit default ports compare equal.
            int uriPort = uri.getPort() > 0 ? uri.getPort() : ("https".equals(scheme) ? 443 : 80);
            int basePort = base.getPort() > 0 ? base.getPort() : ("https".equals(baseScheme) ? 443 : 80);
            return scheme.equals(baseScheme) && host.equals(baseHost) && uriPort == basePort;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns package info only if the file is at least 100 KiB (102,400 bytes), starts with "PK",
     * has a ZIP end-of-central-directory record, parses as a package with this app's package name,
     * carries signatures, and shares at least one certificate with the installed app; otherwise
     * null.
     */
    private PackageInfo getValidatedArchiveInfo(Context ctx, File file) {
        if (ctx == null || file == null || !file.exists() || file.length() < 100 * 1024) {
            return null;
        }
        byte[] head = new byte[2];
        try (FileInputStream fis = new FileInputStream(file)) {
            if (fis.read(head) != 2 || head[0] != 'P' || head[1] != 'K') {
                return null;
            }
        } catch (Exception ignored) {
            return null;
        }
        if (!hasZipEocdSignature(file)) {
            return null;
        }
        try {
            int flags;
            // GET_SIGNING_CERTIFICATES fills signingInfo on API 28+; older releases fill the
            // legacy signatures array instead, matching what extractPackageSignatures reads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                @SuppressWarnings("deprecation")
                int legacyFlags = PackageManager.GET_SIGNATURES;
                flags = legacyFlags;
            }
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
            if (info == null || !ctx.getPackageName().equals(info.packageName)) {
                return null;
            }
            Signature[] archiveSignatures = extractPackageSignatures(info);
            if (archiveSignatures == null || archiveSignatures.length == 0) {
                return null;
            }
            PackageInfo installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), flags);
            Signature[] installedSignatures = extractPackageSignatures(installed);
            if (!hasMatchingSigningCertificate(installedSignatures, archiveSignatures)) {
                return null;
            }
            return info;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The end-of-central-directory record is at least 22 bytes and may be followed by a comment of
     * up to 65,535 bytes, so only the last min(length, 65,557) bytes are scanned backwards for its
     * signature. Example: a 1 MB file reads its final 65,557 bytes and starts checking at index
     * 65,535.
     */
    private boolean hasZipEocdSignature(File file) {
        long length = file.length();
        if (length < 22) {
            return false;
        }
        int scan = (int) Math.min(length, 22L + 65535L);
        byte[] tail = new byte[scan];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(length - scan);
            raf.readFully(tail);
        } catch (Exception ignored) {
            return false;
        }
        for (int i = tail.length - 22; i >= 0; i--) {
            if (tail[i] == 0x50 && tail[i + 1] == 0x4b && tail[i + 2] == 0x05 && tail[i + 3] == 0x06) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidApkArchive(Context ctx, File file) {
        return getValidatedArchiveInfo(ctx, file) != null;
    }

    /**
     * The file is shared through a FileProvider URI with the authority package name plus
     * ".fileprovider", with a read grant for the installer.
     */
    private void launchApkInstaller(Context ctx, File apk) {
        Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> getActivity().startActivity(installIntent));
        } else {
            ctx.startActivity(installIntent);
        }
    }

    /**
     * Reports installed version info, or fallback values if the package lookup fails, plus install
     * permission, OTA status appended by SbcOtaManager, and whether the cached APK passes full
     * validation together with its version.
     */
    @PluginMethod
    public void getAppVersion(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        if (ctx != null) {
            String fallbackName = "2.0 beta 25";
            if (fallbackName.isEmpty()) {
                fallbackName = "2.0.1";
            }
            try {
                PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
                out.put("versionName", info.versionName != null ? info.versionName : fallbackName);
                out.put("versionCode", versionCode);
                out.put("packageName", ctx.getPackageName());
            } catch (Exception ignored) {
                out.put("versionName", fallbackName);
                out.put("versionCode", 72);
                out.put("packageName", ctx.getPackageName());
            }
            out.put("canInstall", canInstallPackages(ctx));
            out.put("otaSupported", true);
            SbcOtaManager.appendStatusToJson(ctx, out);
            File cached = getUpdatesApkFile(ctx);
            PackageInfo cachedInfo = getValidatedArchiveInfo(ctx, cached);
            boolean hasCached = cachedInfo != null;
            out.put("hasCachedApk", hasCached);
            if (hasCached) {
                long cachedVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? cachedInfo.getLongVersionCode()
                    : cachedInfo.versionCode;
                out.put("cachedVersionCode", cachedVersionCode);
                out.put("cachedVersionName", cachedInfo.versionName != null ? cachedInfo.versionName : "");
            }
        }
        call.resolve(out);
    }

    @PluginMethod
    public void canRequestPackageInstalls(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        out.put("allowed", canInstallPackages(ctx));
        call.resolve(out);
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context unavailable");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + ctx.getPackageName())
                );
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> getActivity().startActivity(intent));
                } else {
                    ctx.startActivity(intent);
                }
            }
            call.resolve();
        } catch (Exception ex) {
            call.reject("Не удалось открыть настройки разрешений: " + ex.getMessage());
        }
    }

    /**
     * Emits a cancelled event immediately, even when no download is running; a running download
     * also emits its own cancelled event when it notices the flag.
     */
    @PluginMethod
    public void cancelApkDownload(PluginCall call) {
        cancelActiveDownloadInternal();
        emitApkProgress("cancelled", 0, 0, 0, null);
        call.resolve();
    }

    /**
     * Uses the last verified download, or the fixed cache path after a restart, and re-validates
     * the file before installing. Without install permission it resolves permission_required with
     * the file path instead of rejecting.
     */
    @PluginMethod
    public void installDownloadedApk(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context unavailable");
            return;
        }
        File apk = pendingApkFile != null ? pendingApkFile : getUpdatesApkFile(ctx);
        if (!isValidApkArchive(ctx, apk)) {
            call.reject("Скачанный файл обновления не найден или повреждён");
            return;
        }
        if (!canInstallPackages(ctx)) {
            emitApkProgress("permission_required", apk.length(), apk.length(), 100, null);
            JSObject out = new JSObject();
            out.put("status", "permission_required");
            out.put("filePath", apk.getAbsolutePath());
            call.resolve(out);
            return;
        }
        try {
            launchApkInstaller(ctx, apk);
            emitApkProgress("installing", apk.length(), apk.length(), 100, null);
            JSObject out = new JSObject();
            out.put("status", "installing");
            out.put("filePath", apk.getAbsolutePath());
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("Не удалось запустить установщик: " + ex.getMessage());
        }
    }

    private void cancelLiveOtaWatchdog() {
        if (liveOtaWatchdogRunnable != null) {
            mainHandler.removeCallbacks(liveOtaWatchdogRunnable);
            liveOtaWatchdogRunnable = null;
        }
    }

    /**
     * Probes with HEAD and downloads in four parallel ranges when the server advertises byte
     * ranges and the size is at least 2 MiB (2,097,152 bytes); otherwise, or when the probe or
     * parallel download fails without cancellation, it streams in one request. Returns the byte
     * count, or -1 after it has already resolved or rejected the call.
     */
    private long downloadAndVerifyArchive(
        PluginCall call,
        String url,
        File part,
        String expectedSha256,
        String expectedSignature,
        AtomicBoolean cancelFlag,
        String invalidSumMessage
    ) throws Exception {
        long downloadedTotal = 0;
        boolean usedParallel = false;
        long totalBytes = 0;
        try {
            Request headRequest = new Request.Builder()
                .url(url)
                .head()
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "SBC-Android-Updater")
                .build();
            Call headCall = updateHttpClient.newCall(headRequest);
            if (!registerActiveCall(headCall, cancelFlag)) {
                throw new Exception("Загрузка отменена");
            }
            try (Response headResponse = headCall.execute()) {
                String acceptRanges = headResponse.header("Accept-Ranges", "");
                String contentLength = headResponse.header("Content-Length", "0");
                // A non-numeric Content-Length throws here and is caught below, which leads to the
                // single-stream path.
                long contentLen = Long.parseLong(contentLength != null ? contentLength : "0");
                if (headResponse.isSuccessful() && acceptRanges != null
                    && acceptRanges.toLowerCase().contains("bytes") && contentLen >= 2 * 1024 * 1024) {
                    totalBytes = contentLen;
                    usedParallel = downloadParallelRangeApk(url, part, totalBytes, cancelFlag,
                        new ProgressTracker(this));
                    if (usedParallel) {
                        downloadedTotal = totalBytes;
                    }
                }
            } finally {
                activeDownloadCalls.remove(headCall);
            }
        } catch (Exception ex) {
            if (cancelFlag.get()) {
                throw ex;
            }
        }

        // Discards whatever the parallel attempt left, including its pre-sized file, before
        // streaming from scratch.
        if (!usedParallel && !cancelFlag.get()) {
            if (part.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
            downloadedTotal = downloadSingleStreamApk(url, part, cancelFlag, new ProgressTracker(this));
            totalBytes = downloadedTotal;
        }

        if (cancelFlag.get()) {
            if (part.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
            emitApkProgress("cancelled", downloadedTotal, totalBytes, 0, null);
            JSObject out = new JSObject();
            out.put("status", "cancelled");
            call.resolve(out);
            return -1;
        }

        emitApkProgress("verifying", downloadedTotal, Math.max(totalBytes, downloadedTotal), 100, null);
        // Requires exactly 64 lowercase hex characters; callers lowercase the argument first, so
        // uppercase input is accepted.
        if (expectedSha256 == null || !expectedSha256.matches("^[a-f0-9]{64}$")) {
            if (part.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
            emitApkProgress("error", downloadedTotal, totalBytes, 0, invalidSumMessage);
            call.reject(invalidSumMessage);
            return -1;
        }
        String actualSha256 = computeFileSha256Hex(part);
        if (!expectedSha256.equals(actualSha256)) {
            if (part.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
            emitApkProgress("error", downloadedTotal, totalBytes, 0, invalidSumMessage);
            call.reject(invalidSumMessage);
            return -1;
        }

        // The archive must also pass SbcOtaManager.verifyFileSignature with the expected
        // signature, in addition to the SHA-256 match.
        if (!SbcOtaManager.verifyFileSignature(part, expectedSignature)) {
            if (part.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
            emitApkProgress("error", downloadedTotal, totalBytes, 0, "Недействительная цифровая подпись обновления");
            call.reject("Недействительная цифровая подпись обновления");
            return -1;
        }

        return downloadedTotal;
    }

    /**
     * Turns raw byte counts into throttled apkDownloadProgress events with a smoothed speed.
     * report is synchronized because all parallel segments share one tracker.
     */
    private static final class ProgressTracker {
        private final long startedAt = System.currentTimeMillis();
        private long lastSampleAt = startedAt;
        private long lastSampleBytes = 0;
        private double smoothedBps = 0;
        private long lastEmitAt = 0;
        private int lastPercent = -1;
        private final SbcCallPlugin plugin;

        ProgressTracker(SbcCallPlugin plugin) {
            this.plugin = plugin;
        }

        synchronized void report(long downloaded, long total) {
            long now = System.currentTimeMillis();
            long sampleElapsed = now - lastSampleAt;
            if (sampleElapsed >= 400) {
                double instantBps = (downloaded - lastSampleBytes) * 1000.0 / sampleElapsed;
                // Speed is sampled at most every 400 ms and blended 65% old and 35% new. Example:
                // old 1,000,000 B/s and 600,000 bytes in 400 ms (1,500,000 B/s) give 1,175,000
                // B/s.
                smoothedBps = smoothedBps > 0 ? (smoothedBps * 0.65 + instantBps * 0.35) : instantBps;
                lastSampleAt = now;
                lastSampleBytes = downloaded;
            } else if (smoothedBps == 0 && now > startedAt) {
                smoothedBps = downloaded * 1000.0 / Math.max(1, now - startedAt);
            }
            // Percent is capped at 99 so 100 comes only from the verifying or ready events.
            // Example: 3,000,000 of 12,000,000 gives 25; an unknown total gives 0.
            int percent = total > 0 ? (int) Math.min(99, downloaded * 100 / total) : 0;
            // At most one event per 120 ms, and only when percent changed or a new speed sample
            // was taken; 99% bypasses the throttle.
            boolean due = now - lastEmitAt >= 120 && (percent != lastPercent || sampleElapsed >= 400);
            if (due || percent >= 99) {
                lastPercent = percent;
                lastEmitAt = now;
                plugin.emitApkProgress("downloading", downloaded, total, percent, Math.round(smoothedBps), null);
            }
        }
    }

    /**
     * A call created after cancellation is cancelled at once and refused, so no request runs once
     * the flag is set.
     */
    private boolean registerActiveCall(Call call, AtomicBoolean cancelFlag) {
        synchronized (activeDownloadCalls) {
            if (cancelFlag.get()) {
                try {
                    call.cancel();
                } catch (Exception ignored) {
                }
                return false;
            }
            activeDownloadCalls.add(call);
            return true;
        }
    }

    /**
     * Splits the file into four ranges of ceil(total / 4) bytes written at their offsets into a
     * pre-sized file. Example: total 10,000,001 gives chunk 2,500,001 and a last range
     * 7,500,003..10,000,000. Returns false on any non-206 reply so the caller can stream instead.
     */
    private boolean downloadParallelRangeApk(String url, File part, long totalBytes, AtomicBoolean cancelFlag, ProgressTracker tracker) throws Exception {
        final int parts = 4;
        long chunk = (totalBytes + parts - 1) / parts;
        AtomicLong globalDownloaded = new AtomicLong(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            raf.setLength(totalBytes);
        }

        ExecutorService partExecutor = Executors.newFixedThreadPool(parts);
        try {
            List<Callable<Void>> tasks = new ArrayList<>();
            for (int i = 0; i < parts; i++) {
                long start = i * chunk;
                long end = Math.min(totalBytes - 1, (i + 1) * chunk - 1);
                // Guards against empty ranges, which only occur when the total is smaller than the
                // number of parts.
                if (start > end) {
                    continue;
                }
                tasks.add(() -> {
                    long partLength = end - start + 1;
                    long downloaded = 0;
                    int attempt = 0;
                    byte[] buffer = new byte[128 * 1024];
                    // A segment is re-requested from where it stopped when its stream ends early.
                    while (attempt < 3 && downloaded < partLength && !cancelFlag.get() && !failed.get()) {
                        long from = start + downloaded;
                        Request partRequest = new Request.Builder()
                            .url(url)
                            .header("Range", "bytes=" + from + "-" + end)
                            .header("Cache-Control", "no-cache")
                            .header("User-Agent", "SBC-Android-Updater")
                            .build();
                        Call partCall = updateHttpClient.newCall(partRequest);
                        if (!registerActiveCall(partCall, cancelFlag)) {
                            return null;
                        }
                        // Each attempt opens its own RandomAccessFile, so segments never share a
                        // file pointer.
                        try (Response partResponse = partCall.execute(); RandomAccessFile partFile = new RandomAccessFile(part, "rw")) {
                            if (partResponse.code() != 206 || partResponse.body() == null) {
                                failed.set(true);
                                return null;
                            }
                            partFile.seek(from);
                            InputStream bodyIn = partResponse.body().byteStream();
                            int len;
                            while (downloaded < partLength && (len = bodyIn.read(buffer)) != -1) {
                                if (cancelFlag.get() || failed.get()) {
                                    return null;
                                }
                                // Caps the write at the segment end in case the server sends more
                                // than the requested range.
                                int toWrite = (int) Math.min(len, partLength - downloaded);
                                partFile.write(buffer, 0, toWrite);
                                downloaded += toWrite;
                                tracker.report(globalDownloaded.addAndGet(toWrite), totalBytes);
                            }
                            attempt++;
                        } finally {
                            activeDownloadCalls.remove(partCall);
                        }
                    }
                    if (!cancelFlag.get() && !failed.get() && downloaded != partLength) {
                        throw new Exception("Сегмент APK не загружен полностью");
                    }
                    return null;
                });
            }
            // invokeAll waits for every segment; get rethrows the first segment exception, wrapped
            // in an ExecutionException, to the caller.
            for (Future<Void> f : partExecutor.invokeAll(tasks)) {
                f.get();
            }
        } finally {
            partExecutor.shutdownNow();
        }
        // Success also requires the summed byte count to equal the advertised size.
        return !failed.get() && !cancelFlag.get() && globalDownloaded.get() == totalBytes;
    }

    /**
     * Overwrites the file in one request. Returns 0 when the call was refused after cancellation,
     * or the partial count when cancelled mid-stream, leaving the caller to check the flag. An
     * unknown length (-1) disables the truncation check.
     */
    private long downloadSingleStreamApk(String url, File part, AtomicBoolean cancelFlag, ProgressTracker tracker) throws Exception {
        Request streamRequest = new Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "SBC-Android-Updater")
            .build();
        Call streamCall = updateHttpClient.newCall(streamRequest);
        if (!registerActiveCall(streamCall, cancelFlag)) {
            return 0;
        }
        try (Response streamResponse = streamCall.execute()) {
            ResponseBody body = streamResponse.body();
            if (!streamResponse.isSuccessful() || body == null) {
                throw new Exception("Сервер вернул ошибку HTTP " + streamResponse.code());
            }
            long totalBytes = body.contentLength();
            long downloadedTotal = 0;
            try (InputStream bodyIn = body.byteStream();
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(part), 256 * 1024)) {
                byte[] buffer = new byte[128 * 1024];
                int len;
                while ((len = bodyIn.read(buffer)) != -1) {
                    if (cancelFlag.get()) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    downloadedTotal += len;
                    tracker.report(downloadedTotal, totalBytes);
                }
                out.flush();
            }
            if (!cancelFlag.get() && totalBytes > 0 && downloadedTotal != totalBytes) {
                throw new IOException("Truncated APK download");
            }
            return downloadedTotal;
        } finally {
            activeDownloadCalls.remove(streamCall);
        }
    }

    /**
     * Downloads a web bundle archive, verifies hash, signature and ZIP structure, stages it via
     * SbcOtaManager and activates it live. A missing or unparsable versionCode becomes 0.
     */
    @PluginMethod
    public void downloadAndApplyOta(PluginCall call) {
        final String url = call.getString("url", "");
        final String expectedSha = call.getString("expectedSha256", "");
        final String sha = expectedSha != null ? expectedSha.trim().toLowerCase(Locale.US) : "";
        final String expectedSignatureArg = call.getString("expectedSignature", "");
        final String expectedSignature = expectedSignatureArg != null ? expectedSignatureArg.trim() : "";
        final String version = call.getString("version", "");
        long parsedVersionCode = 0L;
        try {
            Integer code = call.getInt("versionCode");
            if (code != null) {
                parsedVersionCode = code.longValue();
            }
        } catch (Exception ignored) {
        }
        final long versionCode = parsedVersionCode;
        final Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context unavailable");
            return;
        }
        if (!isAllowedApkUpdateUrl(ctx, url)) {
            call.reject("Недопустимый URL OTA-обновления");
            return;
        }
        // The previous download's flag is set before the new one replaces it, so the old worker
        // sees its own cancellation.
        cancelActiveDownloadInternal();
        activeCancelFlag = new AtomicBoolean(false);
        final AtomicBoolean cancelFlag = activeCancelFlag;
        updateExecutor.execute(() -> {
            // Fixed staging name, so a leftover from an interrupted run is deleted before
            // starting.
            File part = new File(ctx.getCacheDir(), "sbc-ota-staging.zip.part");
            if (part.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
            long bytes;
            emitApkProgress("downloading", 0, 0, 0, 0, null);
            try {
                bytes = downloadAndVerifyArchive(call, url, part, sha, expectedSignature, cancelFlag,
                        "Контрольная сумма OTA-архива не совпала");
                if (bytes < 0) {
                    return;
                }
                if (!hasZipEocdSignature(part)) {
                    part.delete();
                    emitApkProgress("error", bytes, bytes, 0, "Загруженный OTA-архив повреждён или неполный");
                    call.reject("Загруженный OTA-архив повреждён или неполный");
                    return;
                }
                File bundleDir = SbcOtaManager.extractAndStageBundle(ctx, part, version, versionCode);
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                cancelLiveOtaWatchdog();
                // The watchdog is armed before activation, so a bundle that never calls
                // confirmOtaReady within 12 s is rolled back.
                liveOtaWatchdogRunnable = () -> SbcOtaManager.rollbackIfUnconfirmed(
                    ctx,
                    getBridge(),
                    "live_switch_timeout"
                );
                mainHandler.postDelayed(liveOtaWatchdogRunnable, 12000);
                SbcOtaManager.activateBundle(ctx, getBridge(), bundleDir, version, versionCode);
                emitApkProgress("ready", bytes, bytes, 100, null);
                JSObject out = new JSObject();
                out.put("status", "applied");
                out.put("version", version);
                out.put("versionCode", versionCode);
                call.resolve(out);
            } catch (Exception ex) {
                if (part.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                }
                if (cancelFlag.get()) {
                    emitApkProgress("cancelled", 0, 0, 0, null);
                    JSObject out = new JSObject();
                    out.put("status", "cancelled");
                    call.resolve(out);
                } else {
                    String message = ex.getMessage() != null ? ex.getMessage() : "Ошибка загрузки OTA-обновления";
                    emitApkProgress("error", 0, 0, 0, message);
                    call.reject(message);
                }
            }
        });
    }

    /**
     * Cancels the rollback watchdog before confirming the new bundle to SbcOtaManager.
     */
    @PluginMethod
    public void confirmOtaReady(PluginCall call) {
        cancelLiveOtaWatchdog();
        SbcOtaManager.confirmReady(getContext());
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * Cancels the watchdog so it cannot fire after the reset to the built-in bundle.
     */
    @PluginMethod
    public void rollbackOta(PluginCall call) {
        cancelLiveOtaWatchdog();
        SbcOtaManager.resetToBuiltIn(getContext(), getBridge());
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * Downloads and verifies an APK like the OTA path, then requires a valid same-package archive
     * signed by a certificate shared with the installed app, replaces the cached APK and either
     * launches the installer or reports that install permission is needed.
     */
    @PluginMethod
    public void downloadAndInstallApk(PluginCall call) {
        final String url = call.getString("url", "");
        final String expectedSha = call.getString("expectedSha256", "");
        final String sha = expectedSha != null ? expectedSha.trim().toLowerCase(Locale.US) : "";
        final String expectedSignatureArg = call.getString("expectedSignature", "");
        final String expectedSignature = expectedSignatureArg != null ? expectedSignatureArg.trim() : "";
        final Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context unavailable");
            return;
        }
        if (!isAllowedApkUpdateUrl(ctx, url)) {
            call.reject("Недопустимый URL обновления");
            return;
        }
        cancelActiveDownloadInternal();
        activeCancelFlag = new AtomicBoolean(false);
        final AtomicBoolean cancelFlag = activeCancelFlag;
        updateExecutor.execute(() -> {
            File apkFile = getUpdatesApkFile(ctx);
            File part = new File(apkFile.getParentFile(), "SBC-update.apk.part");
            if (part.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
            long bytes;
            emitApkProgress("downloading", 0, 0, 0, 0, null);
            try {
                bytes = downloadAndVerifyArchive(call, url, part, sha, expectedSignature, cancelFlag,
                        "Контрольная сумма APK не совпала");
                if (bytes < 0) {
                    return;
                }
                if (!isValidApkArchive(ctx, part)) {
                    part.delete();
                    emitApkProgress("error", bytes, bytes, 0, "Загруженный APK файл повреждён или неполный");
                    call.reject("Загруженный APK файл повреждён или неполный");
                    return;
                }
                if (apkFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    apkFile.delete();
                }
                // The part file sits next to the target, so the rename stays within one directory.
                if (!part.renameTo(apkFile)) {
                    part.delete();
                    emitApkProgress("error", bytes, bytes, 0, "Не удалось сохранить файл обновления");
                    call.reject("Не удалось сохранить файл обновления");
                    return;
                }
                pendingApkFile = apkFile;
                long downloaded = apkFile.length();
                if (!canInstallPackages(ctx)) {
                    emitApkProgress("permission_required", downloaded, downloaded, 100, null);
                    JSObject permOut = new JSObject();
                    permOut.put("status", "permission_required");
                    permOut.put("filePath", apkFile.getAbsolutePath());
                    call.resolve(permOut);
                    return;
                }
                launchApkInstaller(ctx, apkFile);
                emitApkProgress("installing", downloaded, downloaded, 100, null);
                JSObject out = new JSObject();
                out.put("status", "installing");
                out.put("filePath", apkFile.getAbsolutePath());
                call.resolve(out);
            } catch (Exception ex) {
                if (part.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                }
                if (cancelFlag.get()) {
                    emitApkProgress("cancelled", 0, 0, 0, null);
                    JSObject out = new JSObject();
                    out.put("status", "cancelled");
                    call.resolve(out);
                } else {
                    String message = ex.getMessage() != null ? ex.getMessage() : "Ошибка загрузки обновления";
                    emitApkProgress("error", 0, 0, 0, message);
                    call.reject(message);
                }
            }
        });
    }

    /**
     * Clears call and media flags first so callbacks fired during teardown see no active call.
     * Voice notes are stopped before their executor is shut down, audio is reset only if a call
     * was running, services are stopped, open saves are closed and deleted as aborted, and
     * downloads are cancelled before the HTTP pool is emptied.
     */
    @Override
    protected void handleOnDestroy() {
        boolean callWasActive = isCallActive;
        isCallActive = false;
        mediaPlaybackActive = false;
        pipVideoActive = false;
        cancelPendingRouteReassertions();
        stopVoiceNoteProximityInternal(getContext());
        voiceNoteExecutor.shutdownNow();
        releaseProximityWakeLock();
        if (callWasActive) {
            resetAudioAndWindow(getContext());
        }
        try {
            SbcCallService.stop(getContext());
        } catch (Exception ignored) {
        }
        try {
            SbcScreenShareService.stop(getContext());
        } catch (Exception ignored) {
        }
        screenShareExecutor.shutdownNow();
        for (MediaSaveSession session : mediaSaveSessions.values()) {
            try {
                session.out.close();
            } catch (Exception ignored) {
            }
            cleanupAbortedMediaSave(getContext(), session);
        }
        mediaSaveSessions.clear();
        mediaSaveExecutor.shutdownNow();
        cancelLiveOtaWatchdog();
        cancelActiveDownloadInternal();
        updateExecutor.shutdownNow();
        try {
            updateHttpClient.connectionPool().evictAll();
            updateHttpClient.dispatcher().executorService().shutdown();
        } catch (Exception ignored) {
        }
        super.handleOnDestroy();
    }
}
