/*
 * Receives two app-defined broadcast actions and forwards them to SbcPushService: the restart
 * action calls ensureRunning and the heartbeat action calls triggerHeartbeat. Each call is made
 * only when hasCredentials returns true. Other actions, including a null action, fall through with
 * no effect.
 */
package com.weltavio.privatemessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SbcRestartReceiver extends BroadcastReceiver {
    private static final String TAG = "SbcRestartReceiver";

    public static final String ACTION_RESTART_PUSH = "com.weltavio.privatemessenger.ACTION_RESTART_PUSH";


    public static final String ACTION_HEARTBEAT_PUSH = "com.weltavio.privatemessenger.ACTION_HEARTBEAT_PUSH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        try {
            // The early return keeps a restart broadcast from also being handled as a heartbeat.
            if (ACTION_RESTART_PUSH.equals(action)) {
                if (SbcPushService.hasCredentials(context)) {
                    SbcPushService.ensureRunning(context);
                }
                return;
            }

            if (ACTION_HEARTBEAT_PUSH.equals(action)) {
                if (SbcPushService.hasCredentials(context)) {
                    SbcPushService.triggerHeartbeat(context);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged with the action instead of escaping onReceive, where they
            // would crash the process.
            Log.e(TAG, "Failed to handle SbcPushService receiver action=" + action, e);
        }
    }
}
