/*
 * Stand-in for the device's screen capture behind MediaProjection, which Robolectric lacks. The
 * consent's grant gives a projection whose virtual display mirrors a screen of one solid colour
 * into the surface that the app hands it until the projection stops. As a display composes only
 * when its content changes, a frame is posted first and then each time the colour changes (looked
 * at ten times a second); each image that the app's reader then acquires holds the screen's pixels
 * (RGBA_8888, one plane).
 * stopAll() is the system (or the user, from the status bar) ending every projection: each
 * registered callback hears onStop.
 */
package com.weltavio.privatemessenger.stubs;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjection.class)
public class ShadowScreenProjection {
    /** The colour that the screen shows. */
    public static volatile int screenColor = 0xFF1E88E5;
    private static final CopyOnWriteArrayList<ShadowScreenProjection> live = new CopyOnWriteArrayList<>();
    private final Map<MediaProjection.Callback, Handler> callbacks = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    /** The system's projection service: the consent's grant (RESULT_OK with data) is a projection. */
    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != android.app.Activity.RESULT_OK || resultData == null) return null;
            return new MediaProjection(RuntimeEnvironment.getApplication(), null, null);
        }
    }

    /** The display's buffer behind each image of the app's reader: the screen, in RGBA bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) {
            int width = image.getWidth(), height = image.getHeight(), color = screenColor;
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            while (pixels.hasRemaining()) {
                pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
            }
            pixels.rewind();
            Class<?> planeType = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeType, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeType, ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, width * 4), ClassParameter.from(int.class, 4),
                ClassParameter.from(ByteBuffer.class, pixels)));
            return planes;
        }
    }

    @Implementation
    protected void __constructor__(android.content.Context context, android.media.projection.IMediaProjection impl,
            DisplayManager displayManager) {
        live.add(this);
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        VirtualDisplay display = displays.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        Thread screen = new Thread(() -> {
            Integer shown = null;
            while (!stopped) {
                try {
                    Thread.sleep(100);
                    int color = screenColor;
                    if (shown != null && shown == color) continue;
                    Surface target = display.getSurface();
                    Canvas canvas = target.lockCanvas(null);
                    canvas.drawColor(color);
                    target.unlockCanvasAndPost(canvas);
                    shown = color;
                } catch (Exception gone) {
                    return;
                }
            }
        }, "screen");
        screen.setDaemon(true);
        screen.start();
        return display;
    }

    @Implementation
    protected void stop() {
        if (stopped) return;
        stopped = true;
        live.remove(this);
        for (Map.Entry<MediaProjection.Callback, Handler> entry : callbacks.entrySet()) {
            entry.getValue().post(entry.getKey()::onStop);
        }
    }

    /** As the system: ends every live projection. */
    public static void stopAll() {
        for (ShadowScreenProjection projection : live) projection.stop();
    }
}
