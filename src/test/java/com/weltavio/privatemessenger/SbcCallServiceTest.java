/*
 * Checks that SbcCallService follows the plugin. startCall runs it with the call notification, the
 * notification's hang-up action sends callHangupRequested to the page and stops the service, and
 * endCall stops it too. Watch-party playback runs it in media mode with the party title until the
 * party is marked inactive.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SbcCallServiceTest {
    private final AndroidHost host = AndroidHost.start();
    private final ComponentName service = new ComponentName(host.activity, SbcCallService.class);

    @After
    public void tearDown() {
        host.stop();
    }

    private String lastNotification() {
        // Entries read "channel | title | text", and the last one is the newest.
        return host.notifications.get(host.notifications.size() - 1);
    }

    @Test
    public void callStartsServiceAndItsHangUpActionReachesThePage() throws Exception {
        host.listenToSbcCallEvents();
        host.callData("startCall", new JSObject());
        // pump runs the queued service start so that it shows up in host.services.
        host.pump();
        assertTrue(host.services.containsKey(service));
        assertEquals("sbc_active_call | Звонок SBC | Идёт голосовой звонок", lastNotification());

        assertTrue(host.pressNotificationAction("Завершить"));
        // The hang-up path runs asynchronously, so the event and the stop are awaited for up to
        // three seconds each.
        assertTrue(host.waitFor(() -> !host.events("callHangupRequested").isEmpty(), 3000));
        assertTrue(host.waitFor(() -> !host.services.containsKey(service), 3000));

        host.callData("startCall", new JSObject());
        host.pump();
        assertTrue(host.services.containsKey(service));
        host.callData("endCall", new JSObject());
        host.pump();
        assertFalse(host.services.containsKey(service));
    }

    @Test
    public void watchPartyPlaybackRunsTheServiceInMediaModeUntilInactive() {
        // The title "Film" becomes the media notification's text.
        host.callData("setWatchPartyActive", new JSObject().put("active", true).put("hasVideo", true)
            .put("playing", true).put("title", "Film"));
        host.pump();
        assertTrue(host.services.containsKey(service));
        assertEquals("sbc_active_call | Совместный просмотр SBC | Film", lastNotification());
        host.callData("setWatchPartyActive", new JSObject().put("active", false));
        host.pump();
        assertFalse(host.services.containsKey(service));
    }
}
