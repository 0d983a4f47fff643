/*
 * Stand-in for the device's installed WebView package, which Robolectric does not provide:
 * Capacitor's Bridge asks for its version before loading the page. Everything else is
 * Robolectric's own WebView shadow, but that each script run in the page is handed to AndroidHost,
 * the page stand-in, and that the built-in page answers that it is mounted once it is loaded.
 */
package com.weltavio.privatemessenger.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "124.0.6367.82";
        return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if ("Boolean(window.__sbcMobileMounted)".equals(script)) {
            if (callback != null) callback.onReceiveValue(getLastLoadedUrl() != null ? "true" : "false");
            return;
        }
        AndroidHost.pageScripts.add(script);
    }
}
