/*
 * Keeps a voice call, or watch-party playback in "media" mode, running while the app is in the
 * background: a foreground service with its own ongoing notification on the sbc_active_call
 * channel that MainActivity creates. In call mode the notification carries a hang-up action that
 * reaches the page through SbcCallPlugin.notifyHangupFromService.
 */
package com.weltavio.privatemessenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * The mode and title travel as Intent extras set in start(); any mode other than MODE_MEDIA,
 * including a missing one, is treated as call mode. The hang-up press does not go through start()
 * but re-enters onStartCommand directly with ACTION_HANGUP.
 */
public class SbcCallService extends Service {
    private static final String TAG = "SbcCallService";
    public static final String CHANNEL_ACTIVE_CALL = "sbc_active_call";
    public static final String ACTION_HANGUP = "com.weltavio.privatemessenger.action.CALL_HANGUP";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "title";
    public static final String MODE_CALL = "call";
    public static final String MODE_MEDIA = "media";
    /**
     * NOTIF_ID is both the foreground notification id and the request code of the open-app
     * PendingIntent; the hang-up PendingIntent uses HANGUP_REQ_CODE.
     */
    private static final int NOTIF_ID = 7302;
    private static final int HANGUP_REQ_CODE = 7303;

    /** Starts the service in call mode. */
    public static void start(Context context) {
        // Call mode passes a null title, which buildNotification ignores outside media mode.
        start(context, MODE_CALL, null);
    }

    /** Starts the service in the given mode; title is shown in media mode and may be null. */
    public static void start(Context context, String mode, String title) {
        if (context == null) return;
        Intent intent = new Intent(context, SbcCallService.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_TITLE, title);
        // Any exception is logged and swallowed, so a caller gets no signal that the service did
        // not start; onStartCommand must then reach startForeground, which startForegroundService
        // requires.
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start call service", e);
        }
    }

    /** Stops the service; a null context does nothing. */
    public static void stop(Context context) {
        if (context == null) return;
        try {
            // Stopping runs onDestroy, which takes the ongoing notification down with the
            // foreground state.
            context.stopService(new Intent(context, SbcCallService.class));
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop call service", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's hang-up PendingIntent lands here: the page is told first, then the
        // service stops without building or posting any notification.
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            SbcCallPlugin.notifyHangupFromService(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent or a missing mode falls back to call mode with no title.
        String mode = intent != null ? intent.getStringExtra(EXTRA_MODE) : null;
        boolean media = MODE_MEDIA.equals(mode);
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        // On Android O and later the channel has to exist before the notification that names it is
        // posted.
        createNotificationChannel();
        try {
            int types = 0;
            // Service types are passed only from Android R on, and 0 below it; media mode claims
            // media playback and call mode claims the microphone, so the two modes need matching
            // foreground service permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                types = media
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(media, title), types);
        } catch (Exception e) {
            Log.e(TAG, "Failed to enter the foreground", e);
            // Without this stop the service would stay started but out of the foreground after a
            // failed startForeground.
            stopSelf();
        }
        // START_NOT_STICKY: after the system kills the process the service is not recreated, and a
        // call must be restarted through start().
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // STOP_FOREGROUND_REMOVE removes the ongoing notification as well, so no stale call notice
        // is left once the service ends.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; below it the builder's priority applies
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so the settings below take effect only when the
        // channel is first created here.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ACTIVE_CALL) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ACTIVE_CALL,
            "Активный звонок SBC",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Поддержание голосового звонка SBC Messenger в фоне");
        channel.setShowBadge(false);
        // Sound and vibration are off so that the ongoing notice never rings over the call itself.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification(boolean media, String title) {
        Intent openIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward instead of stacking a
        // new copy of it.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            NOTIF_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ACTIVE_CALL)
            .setSmallIcon(R.drawable.ic_stat_sbc)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setContentIntent(contentIntent);
        if (media) {
            return builder
                .setContentTitle("Совместный просмотр SBC")
                .setContentText(title != null && !title.isEmpty() ? title : "Идёт воспроизведение")
                .build();
        }
        // The hang-up intent targets this service itself, so a press reaches onStartCommand even
        // while the page is in the background.
        Intent hangupIntent = new Intent(this, SbcCallService.class);
        hangupIntent.setAction(ACTION_HANGUP);
        PendingIntent hangupPendingIntent = PendingIntent.getService(
            this,
            HANGUP_REQ_CODE,
            hangupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return builder
            .setContentTitle("Звонок SBC")
            .setContentText("Идёт голосовой звонок")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .addAction(0, "Завершить", hangupPendingIntent)
            .build();
    }
}
