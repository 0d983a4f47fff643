/*
 * Robolectric tests of the SbcCall plugin's call audio, driven through the AndroidHost stub and
 * checked against the activity's AudioManager. Starting a call switches to communication mode on
 * the requested route, setAudioRoute toggles the speakerphone, and endCall restores normal mode
 * with the speaker off.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host, which tearDown
     * stops.
     */
    private final AndroidHost host = AndroidHost.start();
    private final AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void callRoutesAudioWhereAskedUntilItEnds() {
        host.callData("startCall", new JSObject().put("route", "earpiece"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("earpiece", host.callData("getAudioRoutes", new JSObject()).optString("active"));
        // The test expects exactly two routes to be reported for this call.
        assertEquals(2, host.callData("getAudioRoutes", new JSObject()).optJSONArray("routes").length());

        host.callData("setAudioRoute", new JSObject().put("route", "speaker"));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("speaker", host.callData("getAudioRoutes", new JSObject()).optString("active"));

        host.callData("endCall", new JSObject());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void aHeadsetRouteWithoutTheHeadsetFallsBackToTheSpeaker() {
        // A bluetooth route is requested with no bluetooth device present, so the call ends up on
        // the speaker, and getAudioRoutes reports that route.
        host.callData("startCall", new JSObject().put("route", "bluetooth"));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("speaker", host.callData("getAudioRoutes", new JSObject()).optString("active"));
        host.callData("endCall", new JSObject());
    }
}
