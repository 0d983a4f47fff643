/*
 * Hosts the Capacitor bridge WebView and adds native glue around it. It registers the call plugin
 * and arms an update watchdog. Camera and microphone are granted only to allowed origins, and
 * fullscreen web video is shown in an overlay on the decor view. Safe-area insets,
 * picture-in-picture changes and notification taps are passed into the page as CSS variables or
 * window CustomEvents through evaluateJavascript, so each such path first checks that the bridge
 * and its WebView are non-null. Permission results lead into a one-time battery-optimization
 * prompt.
 */
package com.weltavio.privatemessenger;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * The same preferences file that isTrustedWebViewOrigin opens by its literal name; here it holds
   * the one-time battery-prompt flag.
   */
  private static final String PREFS_NAME = "sbc_prefs";
  private static final String KEY_ASKED_BATTERY_OPT = "asked_battery_opt";
  /**
   * Links onRequestPermissionsResult back to requestMediaPermissions; results for any other code
   * go only to super.
   */
  private static final int REQ_MEDIA_PERMISSIONS = 1001;
  /**
   * Non-null exactly while a fullscreen video is shown: onShowCustomView refuses a second video
   * while it is set, and hideCustomVideoView returns at once while it is null.
   */
  private View customVideoView = null;
  private WebChromeClient.CustomViewCallback customVideoViewCallback = null;
  /** Полноэкранный показ поверх WebView на уровне DecorView. */
  private FrameLayout customVideoContainer = null;
  /**
   * Captured just before landscape is forced for video, and restored when the video is hidden.
   */
  private int savedOrientationBeforeVideo = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  /**
   * Enabled only while the video overlay is up, so Back closes the video instead of leaving the
   * activity.
   */
  private OnBackPressedCallback customViewBackCallback = null;
  /**
   * Last applied insets in dp. The value -1 means none received yet, which makes
   * pushSafeAreaInsetsToWebView(true) do nothing and makes the first real values count as a
   * change.
   */
  private int lastInsetTopDp = -1;
  private int lastInsetBottomDp = -1;
  /**
   * Main-looper handler that owns the watchdog, so onCreate can schedule it and onDestroy can
   * cancel it.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Runs 12 seconds after onCreate when an update awaits confirmation. It does nothing if the
   * activity is finishing or destroyed or the bridge is gone; otherwise it passes the bridge to
   * SbcOtaManager.rollbackIfUnconfirmed with the reason cold_boot_timeout.
   */
  private final Runnable otaWatchdogRunnable = () -> {
    if (isFinishing() || isDestroyed() || bridge == null) return;
    SbcOtaManager.rollbackIfUnconfirmed(MainActivity.this, bridge, "cold_boot_timeout");
  };

  private boolean isTrustedWebViewOrigin(Uri uri) {
    if (uri == null) return false;
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (host == null || host.isEmpty()) return false;
    String hostLower = host.toLowerCase();
    if ("localhost".equals(hostLower) || "127.0.0.1".equals(hostLower)) {
      return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "capacitor".equalsIgnoreCase(scheme);
    }
    try {
      // The saved URL is read on every request, so a changed server applies to the next permission
      // request.
      SharedPreferences prefs = getSharedPreferences("sbc_prefs", Context.MODE_PRIVATE);
      String serverUrl = prefs.getString("server_url", "https://server.example");
      if (serverUrl == null || serverUrl.trim().isEmpty()) return false;
      Uri server = Uri.parse(serverUrl.trim());
      String serverHost = server.getHost();
      if (serverHost == null) return false;
      if (!serverHost.equalsIgnoreCase(host)) return false;
      String serverScheme = server.getScheme();
      return serverScheme != null && serverScheme.equalsIgnoreCase(scheme);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The bridge is built inside super.onCreate, so OTA preparation and plugin registration are
    // done before that call.
    SbcOtaManager.prepareBeforeBridgeInit(this);
    registerPlugin(SbcCallPlugin.class);
    super.onCreate(savedInstanceState);
    // The watchdog is armed only while an update awaits confirmation; removing it first keeps at
    // most one pending copy.
    if (SbcOtaManager.isPendingConfirm(this) && bridge != null) {
      mainHandler.removeCallbacks(otaWatchdogRunnable);
      mainHandler.postDelayed(otaWatchdogRunnable, 12000L);
    }
    applyDefaultSystemBarTheme();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    createNotificationChannels();
    requestMediaPermissions();
    // Starts disabled; onShowCustomView enables it and hideCustomVideoView disables it again.
    customViewBackCallback = new OnBackPressedCallback(false) {
      @Override
      public void handleOnBackPressed() {
        hideCustomVideoView();
      }
    };
    getOnBackPressedDispatcher().addCallback(this, customViewBackCallback);
    // The push service starts only when credentials are stored; onResume repeats the same check.
    if (SbcPushService.hasCredentials(this)) {
      SbcPushService.ensureRunning(this);
    }
    if (bridge != null && bridge.getWebView() != null) {
      WebView webView = bridge.getWebView();
      // Lets page media start without a tap.
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      webView.getSettings().setDomStorageEnabled(true);
      setupWindowInsetsListener();
      // Two delayed re-sends give the page time to load. Because requireInsets is true, they do
      // nothing until the insets listener has stored values.
      webView.postDelayed(() -> pushSafeAreaInsetsToWebView(true), 450);
      webView.postDelayed(() -> pushSafeAreaInsetsToWebView(true), 1500);
      webView.setWebChromeClient(
        new BridgeWebChromeClient(bridge) {
          @Override
          public void onPermissionRequest(PermissionRequest request) {
            if (request == null) return;
            // Handled on the UI thread. The origin is checked first, then only audio and video
            // capture are kept. For example, a request for audio, video and protected media gets
            // only the first two, and a request with neither is denied.
            MainActivity.this.runOnUiThread(() -> {
              try {
                if (!isTrustedWebViewOrigin(request.getOrigin())) {
                  request.deny();
                  return;
                }
                String[] requested = request.getResources();
                List<String> granted = new ArrayList<>();
                if (requested != null) {
                  for (String resource : requested) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ||
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                      granted.add(resource);
                    }
                  }
                }
                if (granted.isEmpty()) {
                  request.deny();
                } else {
                  request.grant(granted.toArray(new String[0]));
                }
              } catch (IllegalStateException ignored) {}
            });
          }

          @Override
          public void onShowCustomView(View view, CustomViewCallback callback) {
            if (view == null) return;
            MainActivity.this.runOnUiThread(() -> {
              // A second fullscreen request while one is showing is answered at once with
              // onCustomViewHidden; the current video stays.
              if (customVideoView != null) {
                // Already in a fullscreen video — reject new request
                if (callback != null) {
                  try {
                    callback.onCustomViewHidden();
                  } catch (Exception ignored) {}
                }
                return;
              }
              // Saved before landscape is set at the end of this block, so hideCustomVideoView can
              // restore it.
              savedOrientationBeforeVideo = getRequestedOrientation();
              customVideoView = view;
              customVideoViewCallback = callback;
              Window win = MainActivity.this.getWindow();
              // A black frame on the decor view covers the WebView and the system bar areas.
              FrameLayout overlay = new FrameLayout(MainActivity.this);
              overlay.setBackgroundColor(Color.BLACK);
              overlay.addView(
                customVideoView,
                new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT
                )
              );
              customVideoContainer = overlay;
              // If the decor view is not a ViewGroup, the overlay is recorded but never attached
              // and the bars stay visible.
              if (win != null && win.getDecorView() instanceof ViewGroup) {
                ((ViewGroup) win.getDecorView()).addView(
                  overlay,
                  new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                  )
                );
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(win, win.getDecorView());
                if (controller != null) {
                  // Bars are hidden, but a swipe still shows them for a moment.
                  controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                  controller.hide(WindowInsetsCompat.Type.systemBars());
                }
              }
              if (customViewBackCallback != null) customViewBackCallback.setEnabled(true);
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            });
          }

          @Override
          public void onHideCustomView() {
            // All teardown goes through hideCustomVideoView on the UI thread, the same path the
            // Back callback uses.
            MainActivity.this.runOnUiThread(() -> hideCustomVideoView());
          }
        }
      );
    }
    handleNotificationIntent(getIntent());
  }

  /**
   * Exposes the status/navigation bar insets (in dp) to the WebView as CSS safe-area variables.
   */
  private void setupWindowInsetsListener() {
    // Both early returns leave the insets at -1, so every later pushSafeAreaInsetsToWebView(true)
    // call stays a no-op.
    Window window = getWindow();
    if (window == null) return;
    View decor = window.getDecorView();
    if (decor == null) return;

    // The top inset combines the status bar and display cutout; the bottom uses the navigation bar
    // alone. Pixels become dp by dividing by density and rounding: a 63 px status bar at density
    // 2.625 gives 24 dp.
    ViewCompat.setOnApplyWindowInsetsListener(decor, (view, insets) -> {
      Insets bars = insets.getInsets(
        WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()
      );
      Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

      float density = getResources().getDisplayMetrics().density;
      // Guards the division against a zero or negative density.
      if (density <= 0) density = 1f;
      int topDp = Math.max(0, Math.round(bars.top / density));
      int bottomDp = Math.max(0, Math.round(nav.bottom / density));

      // Sends JavaScript only when a value actually changed.
      if (topDp != lastInsetTopDp || bottomDp != lastInsetBottomDp) {
        lastInsetTopDp = topDp;
        lastInsetBottomDp = bottomDp;
        pushSafeAreaInsetsToWebView(true);
      }

      // Passes the insets on so child views still receive them.
      return ViewCompat.onApplyWindowInsets(view, insets);
    });
    // Asks for an insets pass so the listener fires even if insets were already dispatched.
    ViewCompat.requestApplyInsets(decor);
  }

  private void pushSafeAreaInsetsToWebView(boolean requireInsets) {
    // With requireInsets false, unset -1 values would be clamped to 0 px by the lines below.
    if (requireInsets && (lastInsetTopDp < 0 || lastInsetBottomDp < 0)) return;
    if (bridge == null || bridge.getWebView() == null) return;
    int top = Math.max(0, lastInsetTopDp);
    int bottom = Math.max(0, lastInsetBottomDp);
    WebView webView = bridge.getWebView();
    // Sets CSS custom properties on the root element, for example --safe-area-inset-top:24px,
    // which page styles can read.
    String js =
      "try{" +
      "var s=document.documentElement.style;" +
      "s.setProperty('--safe-area-inset-top','" + top + "px');" +
      "s.setProperty('--safe-area-inset-bottom','" + bottom + "px');" +
      "}catch(e){}";
    // Posted to the WebView's queue, so evaluateJavascript runs on the UI thread whatever thread
    // called this method.
    webView.post(() -> {
      try {
        webView.evaluateJavascript(js, null);
      } catch (Exception ignored) {}
    });
  }

  /**
   * Paints the status bar, the navigation bar and the decor background one color, with the
   * light-appearance flags off so bar icons are drawn light. Any failure is ignored and the system
   * defaults stay.
   */
  private void applyDefaultSystemBarTheme() {
    try {
      int barColor = Color.parseColor("#050b16");
      Window window = getWindow();
      if (window == null) return;
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setNavigationBarColor(barColor);
      window.setStatusBarColor(barColor);
      View decor = window.getDecorView();
      if (decor != null) {
        decor.setBackgroundColor(barColor);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
        if (controller != null) {
          controller.setAppearanceLightNavigationBars(false);
          controller.setAppearanceLightStatusBars(false);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Returns at once when no video is shown, so a second call does nothing. The window steps are
   * wrapped so that a failure there does not stop the state reset, the bar restore or the
   * orientation restore.
   */
  private void hideCustomVideoView() {
    if (customVideoView == null) return;
    try {
      Window win = MainActivity.this.getWindow();
      if (win != null && win.getDecorView() instanceof ViewGroup && customVideoContainer != null) {
        customVideoContainer.removeAllViews();
        ((ViewGroup) win.getDecorView()).removeView(customVideoContainer);
      }
    } catch (Exception ignored) {}
    try {
      if (customVideoViewCallback != null) {
        // Tells the WebView its fullscreen view is gone.
        customVideoViewCallback.onCustomViewHidden();
      }
    } catch (Exception ignored) {}
    // All three video fields are cleared together, which lets the next onShowCustomView proceed.
    customVideoView = null;
    customVideoViewCallback = null;
    customVideoContainer = null;
    if (customViewBackCallback != null) customViewBackCallback.setEnabled(false);
    try {
      Window win = MainActivity.this.getWindow();
      if (win != null) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(win, win.getDecorView());
        if (controller != null) {
          controller.show(WindowInsetsCompat.Type.systemBars());
        }
      }
    } catch (Exception ignored) {}
    setRequestedOrientation(savedOrientationBeforeVideo);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see this one.
    setIntent(intent);
    handleNotificationIntent(intent);
  }

  /**
   * Each extra is removed once read, so a later pass over the same intent dispatches nothing. One
   * intent can trigger both a watch party and a room.
   */
  private void handleNotificationIntent(Intent intent) {
    if (intent == null) return;
    String watchPartyId = intent.getStringExtra("watchPartyId");
    if (watchPartyId != null && !watchPartyId.isEmpty()) {
      intent.removeExtra("watchPartyId");
      dispatchOpenWatchPartyWhenReady(watchPartyId, 0);
    }
    String roomId = intent.getStringExtra("roomId");
    // join_voice defaults to false and is used only when a roomId is present.
    boolean joinVoice = intent.getBooleanExtra("join_voice", false);
    if (roomId != null && !roomId.isEmpty()) {
      intent.removeExtra("roomId");
      intent.removeExtra("join_voice");
      dispatchOpenRoomWhenReady(roomId, joinVoice, 0);
    }
  }

  /**
   * Polls until the page reports window.__sbcMobileMounted. The first check runs after 150 ms and
   * later ones every 300 ms, up to 26 checks (attempt 0 to 25, about 7.65 s in total); after that
   * it stops with no dispatch.
   */
  private void dispatchOpenWatchPartyWhenReady(String watchPartyId, int attempt) {
    if (bridge == null || bridge.getWebView() == null) return;
    bridge.getWebView().postDelayed(() -> {
      if (bridge == null || bridge.getWebView() == null) return;
      WebView webView = bridge.getWebView();
      webView.evaluateJavascript("Boolean(window.__sbcMobileMounted)", result -> {
        // evaluateJavascript returns the result as JSON text, so a mounted page yields the string
        // true.
        if ("true".equals(result)) {
          String js =
            "window.dispatchEvent(new CustomEvent('sbc:open_watch_party', { detail: { watchPartyId: " +
            JSONObject.quote(watchPartyId) +
            " } }));";
          webView.evaluateJavascript(js, null);
        } else if (attempt < 25) {
          dispatchOpenWatchPartyWhenReady(watchPartyId, attempt + 1);
        }
      });
    }, attempt == 0 ? 150 : 300);
  }

  /**
   * Polls the same way as dispatchOpenWatchPartyWhenReady; joinVoice is inserted as a bare true or
   * false literal.
   */
  private void dispatchOpenRoomWhenReady(String roomId, boolean joinVoice, int attempt) {
    if (bridge == null || bridge.getWebView() == null) return;
    bridge.getWebView().postDelayed(() -> {
      if (bridge == null || bridge.getWebView() == null) return;
      WebView webView = bridge.getWebView();
      webView.evaluateJavascript("Boolean(window.__sbcMobileMounted)", result -> {
        if ("true".equals(result)) {
          String js =
            "window.dispatchEvent(new CustomEvent('sbc:open_room', { detail: { roomId: " +
            JSONObject.quote(roomId) +
            ", joinVoice: " + joinVoice + " } }));";
          webView.evaluateJavascript(js, null);
        } else if (attempt < 25) {
          dispatchOpenRoomWhenReady(roomId, joinVoice, attempt + 1);
        }
      });
    }, attempt == 0 ? 150 : 300);
  }

  /**
   * Push channels come from SbcPushService; the active-call channel is created here with no sound,
   * no vibration and no badge.
   */
  private void createNotificationChannels() {
    SbcPushService.createNotificationChannels(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        NotificationChannel activeCallChannel = new NotificationChannel(
          "sbc_active_call",
          "Активный звонок SBC",
          NotificationManager.IMPORTANCE_DEFAULT
        );
        activeCallChannel.setDescription("Поддержание голосового звонка SBC Messenger в фоне");
        activeCallChannel.setShowBadge(false);
        activeCallChannel.setSound(null, null);
        activeCallChannel.enableVibration(false);
        notificationManager.createNotificationChannel(activeCallChannel);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reports the resumed state to SbcPushService; onPause, onStop and onDestroy report false.
    SbcPushService.setActivityResumed(true);
    if (SbcPushService.hasCredentials(this)) {
      SbcPushService.ensureRunning(this);
    }
    if (bridge != null && bridge.getWebView() != null) {
      // Re-sends the last known insets, for example after returning from picture-in-picture.
      bridge.getWebView().post(() -> pushSafeAreaInsetsToWebView(true));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    SbcPushService.setActivityResumed(false);
    // Keep WebView JS timers alive during active calls, media playback or screen sharing when the Activity goes to PiP or background.
    if (
      (SbcCallPlugin.isInActiveCall() || SbcCallPlugin.isMediaPlaybackActive() || SbcScreenShareService.isRunning()) &&
      bridge != null && bridge.getWebView() != null
    ) {
      // Called after super.onPause, so the timers run again after the base pause. This happens
      // only while a call, media playback or screen share is active; resumeTimers affects all
      // WebViews in the process.
      bridge.getWebView().resumeTimers();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    SbcPushService.setActivityResumed(false);
    // Re-assert during onStop
    if (
      (SbcCallPlugin.isInActiveCall() || SbcCallPlugin.isMediaPlaybackActive() || SbcScreenShareService.isRunning()) &&
      bridge != null && bridge.getWebView() != null
    ) {
      // Same check as onPause, repeated after super.onStop.
      bridge.getWebView().resumeTimers();
    }
  }

  /**
   * Enter Picture-in-Picture mode when the user leaves the app
   * while SbcCallPlugin.isPipVideoActive().
   */
  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SbcCallPlugin.isPipVideoActive()) {
      // Uses a fixed 16:9 aspect ratio; failures such as a device without picture-in-picture
      // support are ignored.
      try {
        PictureInPictureParams params = new PictureInPictureParams.Builder()
          .setAspectRatio(new Rational(16, 9))
          .build();
        enterPictureInPictureMode(params);
      } catch (Exception ignored) {}
    }
  }

  /** Notify the WebView JS when PiP mode enters or exits. */
  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    if (bridge != null && bridge.getWebView() != null) {
      final WebView wv = bridge.getWebView();
      // The event's detail.active is true on enter and false on exit.
      final String js = "window.dispatchEvent(new CustomEvent('sbc:pip-mode-changed', { detail: { active: "
        + isInPictureInPictureMode + " } }));";
      wv.post(() -> {
        try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
      });
    }
  }

  @Override
  public void onDestroy() {
    // Cancels the pending watchdog so the handler no longer refers to this activity.
    mainHandler.removeCallbacks(otaWatchdogRunnable);
    SbcPushService.setActivityResumed(false);
    SbcPushService.clearActiveRoom();
    super.onDestroy();
  }

  /**
   * Adds Bluetooth connect from API 31 and notification posting from API 33, then requests only
   * the permissions not yet granted. If all are already granted, the battery prompt runs at once;
   * otherwise it waits for onRequestPermissionsResult.
   */
  private void requestMediaPermissions() {
    List<String> permissions = new ArrayList<>();
    permissions.add(Manifest.permission.RECORD_AUDIO);
    permissions.add(Manifest.permission.CAMERA);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permissions.add(Manifest.permission.POST_NOTIFICATIONS);
    }

    List<String> missing = new ArrayList<>();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (!missing.isEmpty()) {
      ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_MEDIA_PERMISSIONS);
      return;
    }
    maybePromptBatteryOptimization();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_MEDIA_PERMISSIONS) {
      return;
    }
    // The push service starts whenever credentials exist, whatever the user granted.
    if (SbcPushService.hasCredentials(this)) {
      SbcPushService.start(this);
    }
    maybePromptBatteryOptimization();
  }

  /**
   * Shows the system battery-exemption dialog at most once. The flag is also set without a prompt
   * when the app is already exempt. A null PowerManager returns without setting it, so a later
   * call tries again. The flag is written before startActivity, so a failed launch is not retried.
   */
  private void maybePromptBatteryOptimization() {
    try {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      boolean asked = prefs.getBoolean(KEY_ASKED_BATTERY_OPT, false);
      if (asked) {
        return;
      }
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
          prefs.edit().putBoolean(KEY_ASKED_BATTERY_OPT, true).apply();
        }
        return;
      }
      prefs.edit().putBoolean(KEY_ASKED_BATTERY_OPT, true).apply();
      Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + getPackageName()));
      startActivity(intent);
    } catch (Exception ignored) {}
  }
}
