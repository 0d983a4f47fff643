/*
 * Stand-in for the device's installed WebView package, which Robolectric does not provide:
 * Capacitor's Bridge asks for its version before loading the page. Everything else is
 * Robolectric's own WebView shadow.
 */
package com.weltavio.privatemessenger.stubs;

import android.content.pm.PackageInfo;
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
}
