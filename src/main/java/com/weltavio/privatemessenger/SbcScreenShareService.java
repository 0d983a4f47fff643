/*
 * Streams the device screen as a series of JPEG images to one WebSocket client on the loopback
 * interface, running as a foreground media-projection service. A caller calls prepareStartWait,
 * starts the service with the projection grant in the intent, then blocks in awaitStartResult
 * until onStartCommand reports the ws URL and capture size, or an error, through
 * completeStartWait. Frames flow from a VirtualDisplay into an ImageReader on the capture
 * HandlerThread. There they become a Bitmap, are compressed, and are written as binary frames
 * under wsWriteLock, while a heartbeat on the same thread resends the last image when the screen
 * is idle. The running and stopping flags are read by every thread, and cleanupResources tears
 * everything down for stop requests, projection stop, start failures and onDestroy.
 */
package com.weltavio.privatemessenger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.IntentCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Only one session exists at a time: each start command first clears any previous session before
 * building a new one.
 */
public class SbcScreenShareService extends Service {
    private static final String TAG = "SbcScreenShareService";
    public static final String CHANNEL_SCREEN_SHARE = "sbc_screen_share";
    private static final int NOTIF_ID = 9004;
    private static final int STOP_REQ_CODE = 9005;
    /**
     * Fixed GUID from the WebSocket protocol, appended to the client's key before hashing to form
     * the Sec-WebSocket-Accept value.
     */
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Longest side of the captured image; larger screens are scaled down by computeScaledSize,
     * smaller ones are kept as they are.
     */
    private static final int MAX_SIDE_PX = 960;
    private static final int JPEG_QUALITY = 68;
    /**
     * Throttle for the image listener: at most one JPEG per 75 ms, about 13 frames a second.
     */
    private static final long MIN_FRAME_INTERVAL_MS = 75L;
    /**
     * The heartbeat fires every 700 ms and resends the cached JPEG only when nothing was sent in
     * the last 650 ms; because the stale limit is below the interval, an idle screen is resent on
     * every tick.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 700L;
    private static final long HEARTBEAT_STALE_MS = 650L;
    public static final String ACTION_START = "com.weltavio.privatemessenger.action.SCREEN_SHARE_START";
    public static final String ACTION_STOP = "com.weltavio.privatemessenger.action.SCREEN_SHARE_STOP";
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_DATA = "resultData";
    /**
     * Guards the latch and result pair that hands the start outcome from onStartCommand to a
     * waiting caller thread.
     */
    private static final Object PENDING_LOCK = new Object();
    private static volatile CountDownLatch pendingStartLatch = null;
    private static volatile StartResult pendingStartResult = null;
    /**
     * Static so other components can call isRunning without a service instance; set only after
     * capture is fully set up, and cleared by cleanupResources.
     */
    private static volatile boolean running = false;

    /**
     * Outcome of one start attempt: on success started is true with the ws URL and the scaled
     * capture size; on failure started is false, the URL is null, sizes are 0 and error carries a
     * message.
     */
    public static final class StartResult {
        public final boolean started;
        public final String wsUrl;
        public final int width;
        public final int height;
        public final String error;

        public StartResult(boolean started, String wsUrl, int width, int height, String error) {
            this.started = started;
            this.wsUrl = wsUrl;
            this.width = width;
            this.height = height;
            this.error = error;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Must be called before the service is started; it arms a fresh latch and clears any stale
     * result so awaitStartResult waits for this attempt only.
     */
    public static void prepareStartWait() {
        synchronized (PENDING_LOCK) {
            pendingStartLatch = new CountDownLatch(1);
            pendingStartResult = null;
        }
    }

    /**
     * Returns the stored result at once if it already arrived, otherwise waits up to timeoutMs on
     * the latch. Returns null on timeout, on interruption (with the interrupt flag restored), or
     * when prepareStartWait was never called and no result is stored. A consumed result and its
     * latch are cleared, so each result is handed out once.
     */
    public static StartResult awaitStartResult(long timeoutMs) {
        CountDownLatch latch;
        synchronized (PENDING_LOCK) {
            if (pendingStartResult != null) {
                StartResult result = pendingStartResult;
                pendingStartResult = null;
                pendingStartLatch = null;
                return result;
            }
            latch = pendingStartLatch;
        }
        if (latch == null) return null;
        boolean completed;
        try {
            completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (!completed) return null;
        synchronized (PENDING_LOCK) {
            StartResult result = pendingStartResult;
            pendingStartResult = null;
            pendingStartLatch = null;
            return result;
        }
    }

    /**
     * Stores the result even when no latch is armed, so a later awaitStartResult still picks it up
     * through its fast path.
     */
    private static void completeStartWait(StartResult result) {
        synchronized (PENDING_LOCK) {
            pendingStartResult = result;
            if (pendingStartLatch != null) {
                pendingStartLatch.countDown();
            }
        }
    }

    /**
     * A null context is ignored and a failure to stop is only logged.
     */
    public static void stop(Context context) {
        if (context == null) return;
        try {
            context.stopService(new Intent(context, SbcScreenShareService.class));
        } catch (Exception error) {
            Log.w(TAG, "Unable to stop SbcScreenShareService: " + error.getMessage());
        }
    }

    /**
     * wsWriteLock serializes every write to the client and every swap of clientSocket and
     * clientOut; bitmapLock keeps the frame bitmaps from being recycled while a frame is converted
     * and compressed.
     */
    private final Object wsWriteLock = new Object();
    private final Object bitmapLock = new Object();
    private volatile ServerSocket serverSocket = null;
    private volatile Thread acceptThread = null;
    private volatile Socket clientSocket = null;
    private volatile OutputStream clientOut = null;
    private volatile String wsUrl = null;
    private volatile String authToken = null;
    /**
     * The capture thread runs the image listener, heartbeat, resize tasks and projection
     * callbacks, so none of these ever run at the same time.
     */
    private HandlerThread captureThread = null;
    private Handler captureHandler = null;
    private MediaProjection mediaProjection = null;
    private MediaProjection.Callback projectionCallback = null;
    private ImageReader imageReader = null;
    private VirtualDisplay virtualDisplay = null;
    private int captureWidth = 0;
    private int captureHeight = 0;
    private int captureDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
    /**
     * Buffers reused from frame to frame to avoid allocating per image; they are touched only
     * under bitmapLock.
     */
    private Bitmap reusableBitmap = null;
    private Bitmap reusableCroppedBitmap = null;
    private Canvas reusableCropCanvas = null;
    private final Rect reusableSrcRect = new Rect();
    private final Rect reusableDstRect = new Rect();
    private byte[] compactRowBuffer = null;
    private final ByteArrayOutputStream jpegStream = new ByteArrayOutputStream(64 * 1024);
    /**
     * Latest encoded JPEG, shared with the heartbeat and with new clients, which receive it right
     * after the handshake.
     */
    private volatile byte[] lastJpegBytes = null;
    /**
     * Time of the last send in elapsedRealtime milliseconds, used by both the frame throttle and
     * the heartbeat.
     */
    private volatile long lastFrameSentAtMs = 0L;
    /**
     * Set at the start of cleanup and checked by every loop and callback, so work in flight exits
     * instead of touching released objects.
     */
    private volatile boolean stopping = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action from the notification button ends the session and tells the plugin.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopAndNotify(true);
            return START_NOT_STICKY;
        }

        createNotificationChannel();

        // The projection grant arrives as an activity result code plus data; anything but
        // RESULT_OK with data fails the start.
        int resultCode = intent != null ? intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED) : Activity.RESULT_CANCELED;
        Intent resultData = intent != null ? IntentCompat.getParcelableExtra(intent, EXTRA_RESULT_DATA, Intent.class) : null;

        if (resultCode != Activity.RESULT_OK || resultData == null) {
            completeStartWait(new StartResult(false, null, 0, 0, "Разрешение на запись экрана не получено"));
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification notification = buildNotification();
        try {
            // The service must be in the foreground with the media-projection type before
            // getMediaProjection is called, so this step comes first.
            int types = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                : 0;
            ServiceCompat.startForeground(this, NOTIF_ID, notification, types);
        } catch (Exception error) {
            Log.e(TAG, "Failed to start foreground screen share service", error);
            completeStartWait(new StartResult(false, null, 0, 0, "Не удалось запустить службу демонстрации экрана"));
            stopSelf();
            return START_NOT_STICKY;
        }

        // Releases whatever a previous start left behind; that sets stopping, so the flag is
        // cleared right after to let the new session's loops run.
        cleanupResources(false);
        stopping = false;

        try {
            // The server starts first so wsUrl and the token exist before any frame can be
            // produced.
            startWebSocketServer();

            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("MediaProjectionManager недоступен");
            }
            mediaProjection = manager.getMediaProjection(resultCode, resultData);
            if (mediaProjection == null) {
                throw new IllegalStateException("Не удалось получить MediaProjection");
            }

            captureThread = new HandlerThread("sbc_screen_capture");
            captureThread.start();
            captureHandler = new Handler(captureThread.getLooper());

            // The callback is registered before createVirtualDisplay, which newer Android versions
            // require; onStop ends the session when the projection is stopped from outside.
            projectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopAndNotify(true);
                }

                @Override
                public void onCapturedContentResize(int width, int height) {
                    // Resize reports are acted on only from API 34.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        handleCapturedContentResize(width, height);
                    }
                }
            };
            mediaProjection.registerCallback(projectionCallback, captureHandler);

            // dims holds width, height and density; only the size is scaled, and the density is
            // passed through unchanged.
            int[] dims = queryScreenSizeAndDensity();
            int[] scaled = computeScaledSize(dims[0], dims[1]);
            captureWidth = scaled[0];
            captureHeight = scaled[1];
            captureDensityDpi = dims[2];

            // Two buffers let the display fill one image while the listener still holds the other.
            imageReader = ImageReader.newInstance(captureWidth, captureHeight, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(imageAvailableListener, captureHandler);

            // AUTO_MIRROR makes the virtual display mirror the default display into the reader's
            // surface at the scaled size.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "SbcScreenShare",
                captureWidth,
                captureHeight,
                captureDensityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(),
                null,
                captureHandler
            );

            // running is set only after every part is in place, so the listener and heartbeat drop
            // work until then; the send time starts at now so the first timing checks measure from
            // the start.
            running = true;
            lastFrameSentAtMs = SystemClock.elapsedRealtime();
            captureHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
            completeStartWait(new StartResult(true, wsUrl, captureWidth, captureHeight, null));
            return START_NOT_STICKY;
        } catch (Throwable error) {
            Log.e(TAG, "Failed to start screen share capture", error);
            cleanupResources(false);
            completeStartWait(new StartResult(
                false,
                null,
                0,
                0,
                error.getMessage() != null ? error.getMessage() : "Ошибка захвата экрана"
            ));
            try {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            } catch (Exception ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Handler handler = captureHandler;
        if (!running || stopping || handler == null) return;
        handler.post(() -> {
            if (!running || stopping) return;
            int[] dims = queryScreenSizeAndDensity();
            resizeCaptureIfNeeded(dims[0], dims[1], dims[2]);
        });
    }

    /**
     * Resizes to the captured content size reported by the projection, keeping the current
     * density; non-positive sizes are ignored.
     */
    private void handleCapturedContentResize(int width, int height) {
        Handler handler = captureHandler;
        if (!running || stopping || handler == null || width <= 0 || height <= 0) return;
        handler.post(() -> {
            if (!running || stopping) return;
            resizeCaptureIfNeeded(width, height, captureDensityDpi);
        });
    }

    /**
     * Returns early if the scaled size and density are unchanged. Otherwise a new reader is
     * created and wired first, then the display is resized and pointed at the new surface. The old
     * reader is closed last, and only if it was actually replaced, so the display never writes
     * into a closed surface.
     */
    private void resizeCaptureIfNeeded(int srcWidth, int srcHeight, int densityDpi) {
        int[] scaled = computeScaledSize(srcWidth, srcHeight);
        int nextWidth = scaled[0];
        int nextHeight = scaled[1];
        if (nextWidth == captureWidth && nextHeight == captureHeight && densityDpi == captureDensityDpi) {
            return;
        }

        captureWidth = nextWidth;
        captureHeight = nextHeight;
        captureDensityDpi = densityDpi;

        ImageReader oldReader = imageReader;
        try {
            ImageReader nextReader = ImageReader.newInstance(captureWidth, captureHeight, PixelFormat.RGBA_8888, 2);
            nextReader.setOnImageAvailableListener(imageAvailableListener, captureHandler);
            imageReader = nextReader;
            if (virtualDisplay != null) {
                virtualDisplay.resize(captureWidth, captureHeight, captureDensityDpi);
                virtualDisplay.setSurface(nextReader.getSurface());
            }
        } catch (Exception error) {
            Log.w(TAG, "Resize screen capture failed: " + error.getMessage());
        } finally {
            if (oldReader != null && oldReader != imageReader) {
                try { oldReader.setOnImageAvailableListener(null, null); } catch (Exception ignored) {}
                try { oldReader.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Starts from 1080x1920 and the resource density, using 160 if that is not positive, then
     * overrides these with real screen bounds. From API R it uses maximum window metrics and keeps
     * the resource density; before R it uses the real display metrics, including their density.
     * Any exception leaves the values gathered so far.
     */
    private int[] queryScreenSizeAndDensity() {
        int width = 1080;
        int height = 1920;
        int density = getResources().getDisplayMetrics().densityDpi;
        if (density <= 0) density = DisplayMetrics.DENSITY_DEFAULT;

        try {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Rect bounds = manager.getMaximumWindowMetrics().getBounds();
                    if (bounds.width() > 0 && bounds.height() > 0) {
                        width = bounds.width();
                        height = bounds.height();
                    }
                } else {
                    Display display = manager.getDefaultDisplay();
                    if (display != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getRealMetrics(metrics);
                        if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
                            width = metrics.widthPixels;
                            height = metrics.heightPixels;
                        }
                        if (metrics.densityDpi > 0) {
                            density = metrics.densityDpi;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        return new int[] { width, height, density };
    }

    /**
     * Scales so the longer side is at most MAX_SIDE_PX, then rounds each side down to an even
     * number of at least 2. Example: 1080x2340 gives a ratio of 960/2340, about 0.410, so width
     * 443 becomes 442 and height is 960. An 800x600 screen stays 800x600, and non-positive input
     * yields 540x960.
     */
    private static int[] computeScaledSize(int srcWidth, int srcHeight) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return new int[] { 540, 960 };
        }
        int maxSide = Math.max(srcWidth, srcHeight);
        double ratio = maxSide > MAX_SIDE_PX ? (double) MAX_SIDE_PX / maxSide : 1.0d;
        int width = (int) Math.round(srcWidth * ratio);
        int height = (int) Math.round(srcHeight * ratio);
        width = Math.max(2, width & ~1);
        height = Math.max(2, height & ~1);
        return new int[] { width, height };
    }

    /**
     * Generates a fresh 48-character hex token from 24 random bytes, binds on a system-chosen
     * loopback port, builds the URL from that port and token, and starts a daemon accept thread.
     */
    private void startWebSocketServer() throws IOException {
        byte[] tokenBytes = new byte[24];
        new SecureRandom().nextBytes(tokenBytes);
        StringBuilder tokenHex = new StringBuilder(tokenBytes.length * 2);
        for (byte tokenByte : tokenBytes) {
            tokenHex.append(String.format(Locale.US, "%02x", tokenByte & 0xFF));
        }
        authToken = tokenHex.toString();

        ServerSocket nextServerSocket = new ServerSocket();
        nextServerSocket.setReuseAddress(true);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        nextServerSocket.bind(new InetSocketAddress(loopback, 0));
        serverSocket = nextServerSocket;
        wsUrl = "ws://127.0.0.1:" + nextServerSocket.getLocalPort() + "/?token=" + authToken;

        Thread thread = new Thread(() -> runAcceptLoop(nextServerSocket), "sbc_ws_screen_accept");
        thread.setDaemon(true);
        acceptThread = thread;
        thread.start();
    }

    /**
     * Accepts one connection at a time and runs its handshake on this thread. Closing the server
     * socket in cleanup makes accept throw, and the loop exits because stopping is set or the
     * socket is closed. Other I/O errors only drop that connection, and the loop goes on.
     */
    private void runAcceptLoop(ServerSocket serverSocket) {
        while (!stopping && !serverSocket.isClosed()) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                if (stopping) {
                    closeQuietly(socket);
                    return;
                }
                handleClientHandshake(socket);
            } catch (IOException error) {
                if (socket != null) closeQuietly(socket);
                if (stopping || serverSocket.isClosed()) return;
            }
        }
    }

    /**
     * Reads the upgrade request under a 5 s timeout. A non-GET request or a missing key gets 400
     * and a wrong token gets 403; otherwise the socket is answered with 101 and becomes the
     * current client. A newer client replaces and closes the previous one, and any exception
     * closes the socket.
     */
    private void handleClientHandshake(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(5000);
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream(), 4096);
            String headerText = readHttpHeaders(input);
            if (headerText == null) {
                closeQuietly(socket);
                return;
            }

            String[] lines = headerText.split("\r\n");
            if (lines.length == 0 || !lines[0].startsWith("GET ")) {
                writeHttpError(socket, "400 Bad Request");
                return;
            }

            String[] requestLine = lines[0].split(" ");
            String path = requestLine.length >= 2 ? requestLine[1] : "";
            String token = extractQueryToken(path);
            String expectedToken = authToken;
            // MessageDigest.isEqual compares without stopping at the first differing byte; a
            // missing token, or an authToken already cleared by cleanup, is rejected.
            if (expectedToken == null || token == null || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), expectedToken.getBytes(StandardCharsets.UTF_8))) {
                writeHttpError(socket, "403 Forbidden");
                return;
            }

            String secKey = null;
            // Header names match case-insensitively and the first Sec-WebSocket-Key wins; lines
            // with no name before a colon are skipped.
            for (int index = 1; index < lines.length; index++) {
                String line = lines[index];
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String name = line.substring(0, colon).trim();
                if ("Sec-WebSocket-Key".equalsIgnoreCase(name)) {
                    secKey = line.substring(colon + 1).trim();
                    break;
                }
            }
            if (secKey == null || secKey.isEmpty()) {
                writeHttpError(socket, "400 Bad Request");
                return;
            }

            // The accept value is the Base64 of SHA-1 over the client key followed by the fixed
            // GUID.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((secKey + WS_GUID).getBytes(StandardCharsets.ISO_8859_1));
            String accept = Base64.encodeToString(digest, Base64.NO_WRAP);

            OutputStream output = socket.getOutputStream();
            String response =
                "HTTP/1.1 101 Switching Protocols\r\n" +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: " + accept + "\r\n\r\n";
            Socket oldSocket;
            // The 101 reply and the client swap happen under wsWriteLock, so no frame reaches the
            // new socket before the handshake reply. The read timeout is removed because the
            // reader then waits indefinitely for client frames.
            synchronized (wsWriteLock) {
                oldSocket = clientSocket;
                output.write(response.getBytes(StandardCharsets.ISO_8859_1));
                output.flush();
                socket.setSoTimeout(0);
                clientSocket = socket;
                clientOut = output;
            }
            if (oldSocket != null && oldSocket != socket) {
                closeQuietly(oldSocket);
            }

            // Sending the cached JPEG at once gives a new viewer an image without waiting for the
            // screen to change.
            byte[] cached = lastJpegBytes;
            if (cached != null) {
                sendBinaryFrame(cached);
            }

            // The reader keeps the same buffered stream, since it may already hold bytes read past
            // the headers.
            Thread reader = new Thread(() -> runClientReaderLoop(socket, input), "sbc_ws_screen_read");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception error) {
            closeQuietly(socket);
        }
    }

    /**
     * Parses client frames only to answer pings and to detect a close; other opcodes, text
     * included, are read and dropped. The finally block clears the current client only if it is
     * still this socket, so a replaced connection's reader cannot disconnect its successor.
     */
    private void runClientReaderLoop(Socket socket, InputStream input) {
        try {
            while (!stopping && !socket.isClosed()) {
                int byte1 = input.read();
                if (byte1 == -1) break;
                int byte2 = input.read();
                if (byte2 == -1) break;

                int opcode = byte1 & 0x0F;
                boolean masked = (byte2 & 0x80) != 0;
                // The 7-bit length value 126 means a 16-bit length follows and 127 a 64-bit one,
                // both big-endian.
                long payloadLength = byte2 & 0x7F;
                if (payloadLength == 126L) {
                    int high = input.read();
                    int low = input.read();
                    if (high == -1 || low == -1) break;
                    payloadLength = ((high & 0xFF) << 8) | (low & 0xFF);
                } else if (payloadLength == 127L) {
                    payloadLength = 0L;
                    for (int index = 0; index < 8; index++) {
                        int value = input.read();
                        if (value == -1) return;
                        payloadLength = (payloadLength << 8) | (value & 0xFF);
                    }
                }

                // A 64-bit length with the top bit set reads as negative; that, or anything over 1
                // MiB, ends the connection before any buffer is allocated.
                if (payloadLength < 0 || payloadLength > 1024 * 1024) {
                    break;
                }

                byte[] mask = null;
                if (masked) {
                    mask = new byte[4];
                    if (!readFully(input, mask, 4)) break;
                }

                int payloadSize = (int) payloadLength;
                byte[] payload = new byte[payloadSize];
                if (payloadSize > 0 && !readFully(input, payload, payloadSize)) {
                    break;
                }

                // Client payloads are unmasked by XOR with the 4-byte key, cycling every four
                // bytes.
                if (masked && mask != null) {
                    for (int index = 0; index < payloadSize; index++) {
                        payload[index] ^= mask[index % 4];
                    }
                }

                // Opcode 0x8 is close; 0x9 is ping and is answered with a pong, 0xA, carrying the
                // same payload.
                if (opcode == 0x8) {
                    break;
                }
                if (opcode == 0x9) {
                    sendControlFrame(0xA, payload);
                }
            }
        } catch (IOException ignored) {}
        finally {
            synchronized (wsWriteLock) {
                if (clientSocket == socket) {
                    clientSocket = null;
                    clientOut = null;
                }
            }
            closeQuietly(socket);
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; false means the stream ended first.
     */
    private static boolean readFully(InputStream input, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = input.read(buffer, total, length - total);
            if (read == -1) return false;
            total += read;
        }
        return true;
    }

    /**
     * Reads byte by byte so nothing past the blank line is consumed. Returns null on end of
     * stream, or if no CRLF CRLF appears within 8192 bytes.
     */
    private static String readHttpHeaders(InputStream input) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream(512);
        // Counts progress through the CRLF CRLF sequence that ends the header block.
        int state = 0;
        while (headers.size() < 8192) {
            int value = input.read();
            if (value == -1) return null;
            headers.write(value);
            if (state == 0 && value == '\r') {
                state = 1;
            } else if (state == 1 && value == '\n') {
                state = 2;
            } else if (state == 2 && value == '\r') {
                state = 3;
            } else if (state == 3 && value == '\n') {
                state = 4;
                break;
            } else {
                // A carriage return that breaks the sequence restarts it at state 1 instead of 0,
                // so it can still begin the terminator.
                state = value == '\r' ? 1 : 0;
            }
        }
        if (state != 4) return null;
        return headers.toString(StandardCharsets.ISO_8859_1.name());
    }

    /**
     * Returns the raw value of the first token pair, with no URL decoding; pairs without '=' or
     * with an empty name are skipped, and a path without '?' gives null.
     */
    private static String extractQueryToken(String path) {
        int queryStart = path.indexOf('?');
        if (queryStart < 0) return null;
        String queryString = path.substring(queryStart + 1);
        String[] parts = queryString.split("&");
        for (String part : parts) {
            int equal = part.indexOf('=');
            if (equal <= 0) continue;
            String name = part.substring(0, equal);
            if ("token".equals(name)) {
                return part.substring(equal + 1);
            }
        }
        return null;
    }

    /**
     * Writes a bare status response and closes the socket even if the write fails.
     */
    private static void writeHttpError(Socket socket, String status) {
        try {
            OutputStream output = socket.getOutputStream();
            String response = "HTTP/1.1 " + status + "\r\nConnection: close\r\n\r\n";
            output.write(response.getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
        } catch (IOException ignored) {}
        finally {
            closeQuietly(socket);
        }
    }

    /**
     * Runs on the capture thread every HEARTBEAT_INTERVAL_MS and reschedules itself while the
     * session is live. Example: a frame is sent at t=0 and none after; the tick at 700 sees 700 ≥
     * 650 and resends, moving the send time to 700, so the tick at 1400 resends again. Nothing is
     * sent before a first frame is cached.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running || stopping) return;
            long nowMs = SystemClock.elapsedRealtime();
            byte[] cached = lastJpegBytes;
            if (cached != null && nowMs - lastFrameSentAtMs >= HEARTBEAT_STALE_MS) {
                lastFrameSentAtMs = nowMs;
                sendBinaryFrame(cached);
            }
            Handler handler = captureHandler;
            if (running && !stopping && handler != null) {
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        }
    };

    /**
     * Takes the image that a throttled imageAvailableListener call left queued, once the frame
     * interval ends. One shared instance, so throttled calls keep a single retry pending however
     * many images arrive, and it reads the current reader, so none is left on one a resize closed.
     */
    private final Runnable throttledFrameRetry = () -> {
        ImageReader reader = imageReader;
        if (reader != null) this.imageAvailableListener.onImageAvailable(reader);
    };

    /**
     * Runs on the capture thread whenever the display produces an image. acquireLatestImage drops
     * older queued images so the stream stays current. Within MIN_FRAME_INTERVAL_MS of the last
     * send, except before the first frame is cached, the image stays queued and is taken when the
     * interval ends, so the last change before the screen goes still is sent too. The image is
     * closed in finally on every path, since the reader holds only two.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = reader -> {
        if (!running || stopping) return;
        Image image = null;
        try {
            long nowMs = SystemClock.elapsedRealtime();
            if (lastJpegBytes != null && nowMs - lastFrameSentAtMs < MIN_FRAME_INTERVAL_MS) {
                Handler handler = captureHandler;
                if (handler != null) {
                    handler.removeCallbacks(throttledFrameRetry);
                    handler.postDelayed(throttledFrameRetry, MIN_FRAME_INTERVAL_MS - (nowMs - lastFrameSentAtMs));
                }
                return;
            }

            image = reader.acquireLatestImage();
            if (image == null) return;

            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length == 0) return;

            int width = image.getWidth();
            int height = image.getHeight();
            if (width <= 0 || height <= 0) return;

            Image.Plane plane = planes[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            if (buffer == null || pixelStride <= 0) return;

            byte[] frameBytes;
            // Conversion and compression run under bitmapLock, and the flags are checked again, so
            // cleanup cannot recycle the bitmaps mid-frame.
            synchronized (bitmapLock) {
                if (!running || stopping) return;
                Bitmap frame = null;
                // Rows in the RGBA plane may be longer than width times pixelStride; the three
                // branches handle no padding, whole-pixel padding and other padding.
                int rowPadding = rowStride - pixelStride * width;
                if (rowPadding <= 0) {
                    frame = ensureBitmap(reusableBitmap, width, height);
                    reusableBitmap = frame;
                    buffer.rewind();
                    frame.copyPixelsFromBuffer(buffer);
                } else if (rowPadding % pixelStride == 0) {
                    int paddedWidth = width + rowPadding / pixelStride;
                    Bitmap padded = ensureBitmap(reusableBitmap, paddedWidth, height);
                    reusableBitmap = padded;
                    buffer.rewind();
                    padded.copyPixelsFromBuffer(buffer);
                    Bitmap cropped = ensureBitmap(reusableCroppedBitmap, width, height);
                    // The canvas is rebuilt only when the cropped bitmap was replaced or no canvas
                    // exists yet.
                    if (cropped != reusableCroppedBitmap || reusableCropCanvas == null) {
                        reusableCropCanvas = new Canvas(cropped);
                    }
                    reusableCroppedBitmap = cropped;
                    reusableSrcRect.set(0, 0, width, height);
                    reusableDstRect.set(0, 0, width, height);
                    reusableCropCanvas.drawBitmap(padded, reusableSrcRect, reusableDstRect, null);
                    frame = cropped;
                } else {
                    int rowBytes = pixelStride * width;
                    int compactSize = rowBytes * height;
                    if (compactRowBuffer == null || compactRowBuffer.length != compactSize) {
                        compactRowBuffer = new byte[compactSize];
                    }
                    buffer.rewind();
                    for (int row = 0; row < height; row++) {
                        buffer.position(row * rowStride);
                        buffer.get(compactRowBuffer, row * rowBytes, rowBytes);
                    }
                    frame = ensureBitmap(reusableBitmap, width, height);
                    reusableBitmap = frame;
                    frame.copyPixelsFromBuffer(ByteBuffer.wrap(compactRowBuffer));
                }

                // jpegStream is reused, so it is reset before each encode; a failed compress drops
                // the frame.
                jpegStream.reset();
                if (!frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpegStream)) {
                    return;
                }
                frameBytes = jpegStream.toByteArray();
            }

            // The send happens outside bitmapLock, so a slow socket does not hold up bitmap
            // cleanup.
            if (frameBytes.length == 0) return;
            lastJpegBytes = frameBytes;
            lastFrameSentAtMs = nowMs;
            sendBinaryFrame(frameBytes);
        } catch (Throwable error) {
            Log.w(TAG, "Frame capture error: " + error.getMessage());
        } finally {
            if (image != null) {
                try { image.close(); } catch (Exception ignored) {}
            }
        }
    };

    /**
     * Returns current if it is live and the right size; otherwise recycles it and creates a new
     * ARGB_8888 bitmap, which callers must store back in their field.
     */
    private static Bitmap ensureBitmap(Bitmap current, int width, int height) {
        if (current != null && !current.isRecycled() && current.getWidth() == width && current.getHeight() == height) {
            return current;
        }
        if (current != null && !current.isRecycled()) {
            current.recycle();
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 0x82 is a final binary frame.
     */
    private void sendBinaryFrame(byte[] payload) {
        if (payload == null) return;
        sendFrame(0x82, payload);
    }

    /**
     * Sets the final-frame bit over the low four opcode bits; a null payload is sent as empty.
     */
    private void sendControlFrame(int opcode, byte[] payload) {
        sendFrame(0x80 | (opcode & 0x0F), payload != null ? payload : new byte[0]);
    }

    /**
     * Writes one unmasked frame to the current client, or does nothing when there is none. Lengths
     * up to 125 go in the second byte, up to 65535 as 126 plus two bytes, and larger ones as 127
     * plus eight big-endian bytes. Example: a 40000-byte JPEG gets the header 0x82, 126, 0x9C,
     * 0x40. A write error drops and closes the client.
     */
    private void sendFrame(int opcode, byte[] payload) {
        synchronized (wsWriteLock) {
            OutputStream output = clientOut;
            Socket socket = clientSocket;
            if (output == null || socket == null || socket.isClosed()) return;
            try {
                int length = payload.length;
                byte[] header;
                if (length <= 125) {
                    header = new byte[] { (byte) opcode, (byte) length };
                } else if (length <= 65535) {
                    header = new byte[] { (byte) opcode, 126, (byte) ((length >> 8) & 0xFF), (byte) (length & 0xFF) };
                } else {
                    header = new byte[10];
                    header[0] = (byte) opcode;
                    header[1] = 127;
                    long longLength = length;
                    for (int index = 0; index < 8; index++) {
                        header[9 - index] = (byte) ((longLength >>> (8 * index)) & 0xFF);
                    }
                }
                output.write(header);
                if (length > 0) {
                    output.write(payload);
                }
                output.flush();
            } catch (IOException error) {
                clientOut = null;
                clientSocket = null;
                closeQuietly(socket);
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (Exception ignored) {}
    }

    /**
     * The stopping guard turns repeated calls into no-ops, for example when the notification
     * action and the projection's onStop both arrive.
     */
    private void stopAndNotify(boolean notifyPlugin) {
        if (stopping) return;
        cleanupResources(notifyPlugin);
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        stopSelf();
    }

    /**
     * Tears down in order: heartbeat, virtual display, reader, projection, capture thread, client,
     * server, then shared data and bitmaps. The display is released before its reader closes, and
     * the callback is unregistered before the projection is stopped. Closing the server socket
     * unblocks the accept thread. Every part is null-checked, so partial setups are handled too.
     */
    private void cleanupResources(boolean notifyPlugin) {
        stopping = true;
        // wasRunning limits the plugin notification to a session that actually started, and to the
        // first cleanup after it, since running is now false.
        boolean wasRunning = running;
        running = false;

        Handler handler = captureHandler;
        if (handler != null) {
            handler.removeCallbacks(heartbeatRunnable);
        }

        VirtualDisplay displayToRelease = virtualDisplay;
        virtualDisplay = null;
        if (displayToRelease != null) {
            try { displayToRelease.release(); } catch (Exception ignored) {}
        }

        ImageReader readerToClose = imageReader;
        imageReader = null;
        if (readerToClose != null) {
            try { readerToClose.setOnImageAvailableListener(null, null); } catch (Exception ignored) {}
            try { readerToClose.close(); } catch (Exception ignored) {}
        }

        MediaProjection projection = mediaProjection;
        MediaProjection.Callback callback = projectionCallback;
        mediaProjection = null;
        projectionCallback = null;
        if (projection != null) {
            if (callback != null) {
                try { projection.unregisterCallback(callback); } catch (Exception ignored) {}
            }
            try { projection.stop(); } catch (Exception ignored) {}
        }

        HandlerThread thread = captureThread;
        captureThread = null;
        captureHandler = null;
        if (thread != null) {
            // quitSafely lets tasks already due finish; those see stopping and return.
            try { thread.quitSafely(); } catch (Exception ignored) {}
        }

        // Closing first ends a write that is blocked on a client that stopped reading, so the
        // lock that the write holds comes free.
        closeQuietly(clientSocket);
        synchronized (wsWriteLock) {
            closeQuietly(clientSocket);
            clientSocket = null;
            clientOut = null;
        }

        ServerSocket serverToClose = serverSocket;
        serverSocket = null;
        if (serverToClose != null) {
            try { serverToClose.close(); } catch (Exception ignored) {}
        }
        acceptThread = null;

        wsUrl = null;
        authToken = null;
        lastJpegBytes = null;

        synchronized (bitmapLock) {
            if (reusableCroppedBitmap != null) {
                try { reusableCroppedBitmap.recycle(); } catch (Exception ignored) {}
                reusableCroppedBitmap = null;
            }
            reusableCropCanvas = null;
            if (reusableBitmap != null) {
                try { reusableBitmap.recycle(); } catch (Exception ignored) {}
                reusableBitmap = null;
            }
            compactRowBuffer = null;
        }

        if (notifyPlugin && wasRunning) {
            SbcCallPlugin.notifyScreenShareStopped();
        }
    }

    /**
     * Runs cleanup again; after an earlier stop, running is already false, so the plugin is not
     * told twice.
     */
    @Override
    public void onDestroy() {
        cleanupResources(true);
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A low-importance channel with no sound, vibration or badge, created only from Android O,
     * where channels are required.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_SCREEN_SHARE,
            "Демонстрация экрана SBC",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Показывается во время трансляции экрана в голосовом звонке SBC");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Tapping the notification opens MainActivity, and the stop action sends ACTION_STOP back to
     * this service; both pending intents are immutable.
     */
    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            NOTIF_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent stopIntent = new Intent(this, SbcScreenShareService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this,
            STOP_REQ_CODE,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_SCREEN_SHARE)
            .setContentTitle("Демонстрация экрана SBC")
            .setContentText("Идёт трансляция экрана")
            .setSmallIcon(R.drawable.ic_stat_sbc)
            .setColor(0xFF00E676)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .addAction(0, "Остановить", stopPendingIntent)
            .build();
    }
}
