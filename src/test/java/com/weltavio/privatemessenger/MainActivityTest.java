package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSbcCallRegisteredAndBuiltInBundle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("SbcCall"));
        assertEquals("com.weltavio.privatemessenger.beta", activity.getPackageName());
        assertEquals("public", activity.getBridge().getServerBasePath());
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // The activity is destroyed so that the bridge it started does not outlive the test.
        controller.destroy();
    }
}
