package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;
import com.weltavio.privatemessenger.stubs.ShadowScreenProjection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ScreenShareTest {
    private final AndroidHost host = AndroidHost.start();
    private final ComponentName service = new ComponentName(host.activity, SbcScreenShareService.class);

    @After
    public void tearDown() {
        host.stop();
    }

    /** A viewer of the stream: whole binary messages, and whether the server has closed. */
    private static final class Viewer implements WebSocket.Listener {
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
            closed.complete(null);
        }
    }

    private static CompletableFuture<WebSocket> connect(String url, Viewer viewer) {
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), viewer);
    }

    private JSONObject start() throws Exception {
        host.listenToSbcCallEvents();
        JSONObject started = host.callData("startScreenShare", new JSObject());
        assertTrue(started.toString(), started.getBoolean("started"));
        return started;
    }

    private Viewer watch(String wsUrl) throws Exception {
        Viewer viewer = new Viewer();
        connect(wsUrl, viewer).get(5, TimeUnit.SECONDS);
        assertTrue(host.waitFor(() -> viewer.frames.size() >= 2, 5000));
        return viewer;
    }

    @Test
    public void screenStreamsScaledJpegFramesToTheTokenHolderUntilStopped() throws Exception {
        JSONObject started = start();
        // 1080x2400 pixels scale to a longest side of 960.
        assertEquals(432, started.getInt("width"));
        assertEquals(960, started.getInt("height"));
        String wsUrl = started.getString("wsUrl");
        assertTrue(wsUrl, wsUrl.matches("ws://127\\.0\\.0\\.1:\\d+/\\?token=[0-9a-f]{48}"));

        try {
            connect(wsUrl.replaceAll("token=.*", "token=" + "0".repeat(48)), new Viewer()).get(5, TimeUnit.SECONDS);
            throw new AssertionError("a wrong token was let in");
        } catch (ExecutionException refused) {
            assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
        }

        Viewer viewer = watch(wsUrl);
        byte[] jpeg = viewer.frames.get(0);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(432, image.getWidth());
        assertEquals(960, image.getHeight());

        assertTrue(host.callData("stopScreenShare", new JSObject()).getBoolean("stopped"));
        assertTrue(host.waitFor(() -> host.events("screenShareStopped").size() == 1, 5000));
        viewer.closed.get(5, TimeUnit.SECONDS);
        assertFalse(host.services.containsKey(service));
        assertFalse(SbcScreenShareService.isRunning());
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
        assertFalse(answer.optBoolean("started", true));
        assertTrue(answer.optBoolean("cancelled"));
        host.pump();
        assertFalse(host.services.containsKey(service));
    }
}
