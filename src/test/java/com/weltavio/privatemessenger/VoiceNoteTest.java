/*
 * Drives earpiece playback of voice notes. It covers a proximity session for a note id, proximity
 * readings from AndroidHost's sensor (0 near, 5 far), base64 WAV playback at a clamped rate, the
 * audio mode switched for the earpiece and restored, and the session ending on moving away, focus
 * loss, a lifecycle pause or a running call. Listeners are registered in setUp so every SbcCall
 * event is recorded in order.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;
import com.weltavio.privatemessenger.stubs.ShadowDeviceMediaPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {
    private AndroidHost host;
    private AudioManager audio;

    @Before
    public void setUp() {
        host = AndroidHost.start();
        host.listenToSbcCallEvents();
        audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A WAV file of silence, 8 kHz mono 8-bit, of the given length. */
    static String wav(int ms) {
        // At 8000 one-byte mono samples a second there are 8 bytes per ms, so wav(1000) has 8000
        // data bytes after a 44-byte header.
        int size = 8 * ms;
        byte[] out = new byte[44 + size];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // These are little-endian fields of a PCM header: RIFF size 36 + data (8036 for 1000 ms),
        // format 1, one channel, 8000 Hz, 8000 bytes per second, block align 1 and 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
            .put("data".getBytes()).putInt(size);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private JSONObject play(String base64, double rate) {
        return host.callData("playVoiceNoteEarpiece", new JSObject().put("id", "n1").put("base64", base64)
            .put("mimeType", "audio/wav").put("playbackRate", rate));
    }

    private void startNear() {
        JSONObject started = host.callData("startVoiceNoteProximity", new JSObject().put("id", "n1"));
        assertTrue(started.optBoolean("active"));
        // Reading 0 puts the ear near, which playback needs.
        host.proximity(0f);
    }

    @Test
    public void voiceNotePlaysAtTheEarAndReportsItsPositionUntilTheEnd() {
        startNear();
        assertEquals("n1", host.events("voiceNoteProximityChanged").get(0).optString("id"));
        assertTrue(host.events("voiceNoteProximityChanged").get(0).optBoolean("near"));
        assertTrue(play(wav(1000), 1.0).optBoolean("started"));
        // At the ear the call audio mode is set and the speaker stays off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(host.waitFor(() -> !host.events("voiceNoteEarpieceProgress").isEmpty(), 3000));
        assertTrue(host.events("voiceNoteEarpieceProgress").get(0).optInt("positionMs") > 0);
        // The reported duration matches the 1000 ms that wav wrote.
        assertEquals(1000, host.events("voiceNoteEarpieceProgress").get(0).optInt("durationMs"));
        assertTrue(host.waitFor(() -> !host.events("voiceNoteEarpieceEnded").isEmpty(), 5000));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void playbackNeedsTheNoteAndTheEarAndClampsItsRate() {
        host.callData("startVoiceNoteProximity", new JSObject().put("id", "n1"));
        // Proximity is active but nothing is near yet, so playback is refused.
        assertFalse(play(wav(1000), 1.0).optBoolean("started"));
        host.proximity(0f);
        // The ear is near now, but a call without base64 is refused too.
        assertFalse(host.callData("playVoiceNoteEarpiece", new JSObject().put("id", "n1")).optBoolean("started"));
        assertTrue(play(wav(1000), 3.0).optBoolean("started"));
        // 3.0 is clamped down to 2.5 and, below, 0.2 up to 0.5; the shadow player records the last
        // speed set.
        assertEquals(2.5f, ShadowDeviceMediaPlayer.lastSpeed, 0.001f);
        assertTrue(play(wav(1000), 0.2).optBoolean("started"));
        assertEquals(0.5f, ShadowDeviceMediaPlayer.lastSpeed, 0.001f);
    }

    @Test
    public void movingAwayStopsPlaybackAndGivesTheRouteBack() {
        startNear();
        assertTrue(play(wav(5000), 1.0).optBoolean("started"));
        // The condition never holds, so this only pumps for 400 ms to let playback advance.
        host.waitFor(() -> false, 400);
        host.proximity(5f);
        JSONObject far = host.events("voiceNoteProximityChanged").get(1);
        assertFalse(far.optBoolean("near"));
        assertTrue(far.optInt("positionMs") > 0);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Moving away already stopped playback, so stop reports -1.
        assertEquals(-1, host.callData("stopVoiceNoteEarpiece", new JSObject()).optInt("positionMs"));
    }

    @Test
    public void losingFocusOrLeavingTheAppEndsTheSession() {
        startNear();
        assertTrue(play(wav(5000), 1.0).optBoolean("started"));
        // Calls the listener of the last focus request directly, as the system does on a permanent
        // loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.pump();
        assertTrue(host.events("voiceNoteProximityChanged").get(1).optBoolean("interrupted"));
        startNear();
        host.controller.pause();
        host.pump();
        // Index 3 holds the pause: the second session added its near event at 2, and the pause its
        // end at 3.
        assertTrue(host.events("voiceNoteProximityChanged").get(3).optBoolean("pausedByLifecycle"));
        host.controller.resume();
    }

    @Test
    public void aCallInProgressRefusesTheVoiceNote() {
        host.callData("startCall", new JSObject().put("route", "speaker"));
        JSONObject refused = host.callData("startVoiceNoteProximity", new JSObject().put("id", "n1"));
        assertFalse(refused.optBoolean("active"));
        assertEquals("call_active", refused.optString("reason"));
        host.callData("endCall", new JSObject());
    }
}
