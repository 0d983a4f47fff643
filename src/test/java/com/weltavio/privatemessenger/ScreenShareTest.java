/*
 * Runs screen sharing end to end. Once AndroidHost answers the capture consent, startScreenShare
 * reports the scaled frame size and a loopback WebSocket URL with a token, and java.net.http
 * clients act as Viewers that collect whole binary JPEG messages.
 * ShadowScreenProjection.screenColor is static and sets what the capture sees, so tearDown
 * restores it for the next test.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;
import com.weltavio.privatemessenger.stubs.ShadowScreenProjection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers give 360 by 800 dp at xxhdpi, 3 pixels per dp, so the screen is 1080 by 2400
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ScreenShareTest {
    private final AndroidHost host = AndroidHost.start();
    private final ComponentName service = new ComponentName(host.activity, SbcScreenShareService.class);

    @After
    public void tearDown() {
        host.stop();
        ShadowScreenProjection.screenColor = 0xFF1E88E5;
    }

    /** A viewer of the stream: whole binary messages, and whether the server has closed. */
    private static final class Viewer implements WebSocket.Listener {
        /**
         * Frames are added on the HttpClient's listener thread while the test thread polls them,
         * hence a copy-on-write list.
         */
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        private final ByteArrayOutputStream part = new ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            part.write(bytes, 0, bytes.length);
            if (last) {
                frames.add(part.toByteArray());
                part.reset();
            }
            // The WebSocket delivers nothing further until more messages are requested, so without
            // this the viewer would stall after one fragment.
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
            closed.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            // A broken connection counts as closed too, so a test waiting on closed does not hang
            // until its timeout.
            closed.complete(null);
        }
    }

    /**
     * Fails with a WebSocketHandshakeException inside an ExecutionException when the upgrade is
     * refused.
     */
    private static CompletableFuture<WebSocket> connect(String url, Viewer viewer) {
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), viewer);
    }

    private JSONObject start() throws Exception {
        // AndroidHost.events only reports events whose callback id was registered by addListener,
        // so the listeners must be in place before the share starts.
        host.listenToSbcCallEvents();
        JSONObject started = host.callData("startScreenShare", new JSObject());
        assertTrue(started.toString(), started.getBoolean("started"));
        return started;
    }

    private Viewer watch(String wsUrl) throws Exception {
        Viewer viewer = new Viewer();
        connect(wsUrl, viewer).get(5, TimeUnit.SECONDS);
        // Returns only once two whole frames have arrived, so newestShows always finds a frame.
        assertTrue(host.waitFor(() -> viewer.frames.size() >= 2, 5000));
        return viewer;
    }

    @Test
    public void screenStreamsScaledJpegFramesToTheTokenHolderUntilStopped() throws Exception {
        JSONObject started = start();
        // 1080x2400 pixels scale to a longest side of 960.
        assertEquals(432, started.getInt("width"));
        // 960 / 2400 = 0.4, and 1080 × 0.4 = 432 for the short side.
        assertEquals(960, started.getInt("height"));
        String wsUrl = started.getString("wsUrl");
        assertTrue(wsUrl, wsUrl.matches("ws://127\\.0\\.0\\.1:\\d+/\\?token=[0-9a-f]{48}"));

        try {
            // The token is replaced by 48 zeros, so it keeps the expected format and only its
            // value is wrong.
            connect(wsUrl.replaceAll("token=.*", "token=" + "0".repeat(48)), new Viewer()).get(5, TimeUnit.SECONDS);
            throw new AssertionError("a wrong token was let in");
        } catch (ExecutionException refused) {
            // The handshake failure carries the HTTP response, and the server must refuse with
            // 403.
            assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
        }

        Viewer viewer = watch(wsUrl);
        byte[] jpeg = viewer.frames.get(0);
        // 0xFF 0xD8 opens every JPEG; the mask undoes Java's signed bytes, where 0xFF would read
        // as -1.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(432, image.getWidth());
        assertEquals(960, image.getHeight());

        assertTrue(host.callData("stopScreenShare", new JSObject()).getBoolean("stopped"));
        assertTrue(host.waitFor(() -> host.events("screenShareStopped").size() == 1, 5000));
        viewer.closed.get(5, TimeUnit.SECONDS);
        // pump removes and destroys services that were stopped or stopped themselves, so an absent
        // key means the service is gone.
        assertFalse(host.services.containsKey(service));
        assertFalse(SbcScreenShareService.isRunning());
    }

    /** Whether the centre of the newest frame shows color, within JPEG's error. */
    private static boolean newestShows(Viewer viewer, int color) {
        try {
            byte[] jpeg = viewer.frames.get(viewer.frames.size() - 1);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            int pixel = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
            // Shifts 0, 8 and 16 compare the blue, green and red bytes and skip alpha. Each may
            // differ by up to 16, so 0xFFF80AF5 still matches 0xFFFF00FF with differences of 7, 10
            // and 10.
            for (int shift = 0; shift <= 16; shift += 8) {
                if (Math.abs((pixel >> shift & 0xFF) - (color >> shift & 0xFF)) > 16) return false;
            }
            return true;
        } catch (Exception unreadable) {
            return false;
        }
    }

    @Test
    public void aChangeRightAfterAFrameIsSentOnceTheScreenGoesStill() throws Exception {
        Viewer viewer = watch(start().getString("wsUrl"));
        ShadowScreenProjection.screenColor = 0xFFFF00FF;
        assertTrue(host.waitFor(() -> newestShows(viewer, 0xFFFF00FF), 5000));
        // Nothing pumps during the sleep, so the app's clock stands and the change falls within
        // the frame interval after the last send.
        ShadowScreenProjection.screenColor = 0xFF00FF00;
        Thread.sleep(300);
        assertTrue(host.waitFor(() -> newestShows(viewer, 0xFF00FF00), 3000));
    }

    /**
     * Takes a snapshot of the thread's stack and is true while any frame is a method named
     * sendFrame.
     */
    private static boolean inWrite(Thread thread) {
        return Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("sendFrame"));
    }

    @Test
    public void stopIsNotHeldUpByAViewerThatStoppedReading() throws Exception {
        URI url = URI.create(start().getString("wsUrl"));
        // A raw socket with a small receive buffer does the upgrade by hand and then never reads,
        // so the server's writes to it back up.
        Socket stalled = new Socket();
        stalled.setReceiveBufferSize(4096);
        stalled.connect(new InetSocketAddress(url.getHost(), url.getPort()));
        stalled.getOutputStream().write(("GET /?" + url.getQuery() + " HTTP/1.1\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        Thread capture = Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.getName().equals("sbc_screen_capture")).findFirst().get();
        // The heartbeat resends the frame each time the clock moves on, until the capture thread
        // stays in a write.
        boolean blocked = false;
        for (int round = 1; round < 5000 && !blocked; round++) {
            // Each round moves the app's clock 700 ms, giving the heartbeat its chance to resend;
            // at most 4999 rounds run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            Thread.sleep(2);
            blocked = inWrite(capture);
            if (blocked) {
                // A second look after 100 ms tells a write that is stuck from one that was only
                // passing through.
                Thread.sleep(100);
                blocked = inWrite(capture);
            }
        }
        assertTrue(blocked);
        // Should the stop hang, closing the viewer after 5 s frees it, and the test fails.
        CompletableFuture<Void> rescued = CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(5000);
                stalled.close();
            } catch (Exception ignored) {
            }
        });
        assertTrue(host.callData("stopScreenShare", new JSObject()).getBoolean("stopped"));
        // Stop must return before the rescue task closes the socket at 5 s.
        assertFalse(rescued.isDone());
        assertTrue(host.waitFor(() -> host.events("screenShareStopped").size() == 1, 5000));
        stalled.close();
    }

    @Test
    public void projectionEndedByTheSystemStopsTheShare() throws Exception {
        Viewer viewer = watch(start().getString("wsUrl"));
        ShadowScreenProjection.stopAll();
        assertTrue(host.waitFor(() -> host.events("screenShareStopped").size() == 1 && !host.services.containsKey(service), 5000));
        viewer.closed.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void cancelledConsentStartsNothing() {
        host.consentGiven = false;
        JSONObject answer = host.callData("startScreenShare", new JSObject());
        // The default of true makes a missing "started" key fail the check.
        assertFalse(answer.optBoolean("started", true));
        assertTrue(answer.optBoolean("cancelled"));
        host.pump();
        assertFalse(host.services.containsKey(service));
    }
}
