/*
 * Saving a user session through the SbcCall plug-in must make getPushStatus report credentials,
 * and clearing it must make that report false again, all on one Robolectric-hosted MainActivity.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SbcSecurePrefsTest {
    @Test
    public void sessionTokenIsKeptUntilTheSessionIsCleared() {
        AndroidHost host = AndroidHost.start();
        host.callData("saveUserSession", new JSObject().put("userId", "u1")
            .put("serverUrl", "http://127.0.0.1:9").put("token", "t1"));
        // optBoolean also reads false when the key is missing, so an error answer from callData
        // fails this check too.
        assertTrue(host.callData("getPushStatus", new JSObject()).optBoolean("hasCredentials"));
        host.callData("clearUserSession", new JSObject());
        assertFalse(host.callData("getPushStatus", new JSObject()).optBoolean("hasCredentials"));
        host.stop();
    }
}
