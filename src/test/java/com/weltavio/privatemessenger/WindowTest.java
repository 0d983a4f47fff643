/*
 * Checks how MainActivity's window follows the page and the system. Orientation, bar colours,
 * immersive mode and picture-in-picture are set by SbcCall calls, and the tests also cover
 * picture-in-picture on leaving during watch-party video, which origins get camera and microphone,
 * notification extras forwarded to the page, and back leaving the page's fullscreen video. What
 * the page was told is read from host.scripts, the scripts the bridge asked it to run.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private final AndroidHost host = AndroidHost.start();

    @After
    public void tearDown() {
        // Clears the watch-party state before stop pauses and destroys the activity.
        host.callData("setWatchPartyActive", new JSObject().put("active", false));
        host.stop();
    }

    @Test
    public void orientationAndSystemBarsFollowThePage() {
        // Mixed case still maps to sensor landscape, while an unknown value such as sideways falls
        // back to unspecified.
        host.callData("setScreenOrientation", new JSObject().put("orientation", "Landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        host.callData("setScreenOrientation", new JSObject().put("orientation", "sideways"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());

        host.callData("setSystemBarColors", new JSObject().put("color", "#112233").put("darkIcons", true));
        assertEquals(Color.parseColor("#112233"), host.activity.getWindow().getStatusBarColor());
        host.callData("setSystemBarColors", new JSObject().put("color", "not a colour"));
        // An unparsable colour leaves the navigation bar at the fallback #050b16.
        assertEquals(Color.parseColor("#050b16"), host.activity.getWindow().getNavigationBarColor());
        host.callData("setFullscreenImmersive", new JSObject().put("enabled", true));
        assertTrue(host.callData("enterPipMode", new JSObject()).optBoolean("entered"));
        assertTrue(host.activity.isInPictureInPictureMode());
    }

    @Test
    public void pictureInPictureOnRequestAndOnLeavingDuringVideo() {
        host.callData("setWatchPartyActive", new JSObject().put("active", true).put("hasVideo", false).put("playing", true));
        // Leaving the app while the watch party has no video must not enter picture-in-picture.
        host.controller.userLeaving();
        assertFalse(host.activity.isInPictureInPictureMode());
        host.callData("setWatchPartyActive", new JSObject().put("active", true).put("hasVideo", true).put("playing", true));
        host.controller.userLeaving();
        assertTrue(host.activity.isInPictureInPictureMode());
        // pump reports the mode change to the activity, which must then tell the page.
        assertTrue(host.waitFor(() -> pageSawPictureInPicture(true), 3000));
        host.expandFromPictureInPicture();
        assertTrue(host.waitFor(() -> pageSawPictureInPicture(false), 3000));
        // Cleared so the next wait can only match a script sent after the manual entry.
        host.scripts.clear();
        assertTrue(host.callData("enterPipMode", new JSObject()).optBoolean("entered"));
        assertTrue(host.waitFor(() -> pageSawPictureInPicture(true), 3000));
    }

    private boolean pageSawPictureInPicture(boolean active) {
        // The same script must hold the event name and "active: " with the value followed by a
        // space.
        return host.scripts.stream().anyMatch(s -> s.contains("sbc:pip-mode-changed") && s.contains("active: " + active + " "));
    }

    @Test
    public void pageCameraAndMicrophoneOnlyForTheAppAndTheSavedServer() {
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String media = PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID;
        // Audio and video are granted in request order and the protected-media id is dropped; a
        // request for that id alone is denied outright.
        assertArrayEquals(new String[] {audio, video}, host.requestPagePermission("https://localhost", audio, media, video));
        assertNull(host.requestPagePermission("https://localhost", media));
        // Without a saved server only the app's own origin is allowed, so a file origin is denied.
        assertNull(host.requestPagePermission("file:///android_asset", audio));
        // commit writes synchronously, so the next request already sees the saved server.
        host.activity.getSharedPreferences("sbc_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "https://chat.example.org").commit();
        // The host matches regardless of case, but the scheme must be https and the host exactly
        // the saved one.
        assertArrayEquals(new String[] {video}, host.requestPagePermission("https://CHAT.example.org", video));
        assertNull(host.requestPagePermission("http://chat.example.org", video));
        assertNull(host.requestPagePermission("https://server.example", video));
    }

    @Test
    public void notificationTapOpensTheRoomAndWatchPartyInThePage() {
        // The extras roomId, join_voice and watchPartyId become open_room and open_watch_party
        // events in the page.
        host.controller.newIntent(new Intent(host.activity, MainActivity.class)
            .putExtra("roomId", "r1").putExtra("join_voice", true).putExtra("watchPartyId", "w1"));
        assertTrue(host.waitFor(() -> host.scripts.stream().anyMatch(s -> s.contains("sbc:open_room")
            && s.contains("{ roomId: \"r1\", joinVoice: true }")), 3000));
        assertTrue(host.scripts.stream().anyMatch(s -> s.contains("sbc:open_watch_party") && s.contains("\"w1\"")));
    }

    @Test
    public void backLeavesThePagesFullscreenVideo() {
        AtomicBoolean hidden = new AtomicBoolean();
        WebChromeClient chrome = shadowOf(host.activity.getBridge().getWebView()).getWebChromeClient();
        // A page element entering fullscreen forces sensor landscape, and back must call the hide
        // callback and restore unspecified orientation.
        chrome.onShowCustomView(new View(host.activity), () -> hidden.set(true));
        host.pump();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.pump();
        assertTrue(hidden.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    }
}
