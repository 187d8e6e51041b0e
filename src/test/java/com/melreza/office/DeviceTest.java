/*
 * Robolectric tests of device bridge calls. They cover status bar and page colours with dark-mode
 * detection, and permission checks that open their settings screens only when a permission is
 * missing. They also cover the WebView client's recovery when a renderer process dies. Each test
 * drives the activity through Host and checks the window, the started intents and the injected
 * scripts.
 */
package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Checks the status bar colour, the WebView background, and whether the light-status-bar flag,
     * which means dark icons, is set.
     */
    private static void bars(Host h, int status, int page, boolean darkText) {
        Window w = h.activity.getWindow();
        assertEquals(status, w.getStatusBarColor());
        assertEquals(page, shadowOf(h.webView()).getBackgroundColor());
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        assertEquals(darkText ? light : 0, w.getInsetsController().getSystemBarsAppearance() & light);
    }

    @Test public void barsAndDarkMode() {
        Host h = Host.start();
        assertEquals(false, h.call("sysDark"));
        h.call("setBars", "#80112233", true);
        // The alpha of "#80112233" is dropped: bar and page both get opaque 0xFF112233.
        bars(h, 0xFF112233, 0xFF112233, true);
        h.call("setBars", "not a colour", false);
        // An unparsable colour changes nothing, not even the text flag.
        bars(h, 0xFF112233, 0xFF112233, true);
        h.call("setBarsSee", "#336699", false);
        // setBarsSee makes the status bar transparent (0) while the page still takes the colour.
        bars(h, 0, 0xFF336699, false);
        RuntimeEnvironment.setQualifiers("+night");
        // The night qualifier applies to a newly started activity, hence a fresh Host.
        assertEquals(true, Host.start().call("sysDark"));
    }

    private static void settings(Host h, String action) {
        Intent i = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(action, i.getAction());
        // Each settings screen is opened for this package through a package: URI.
        assertEquals("package:com.melreza.office", i.getDataString());
    }

    @Test public void permissionChecksOpenTheirSettingsOnlyWhenMissing() {
        Host h = Host.start();
        PowerManager pm = h.activity.getSystemService(PowerManager.class);
        // Runs once denied, then once allowed; the shadow switches are set before each round of
        // checks.
        for (boolean allowed : new boolean[]{false, true}) {
            ShadowAlarmManager.setCanScheduleExactAlarms(allowed);
            ShadowSettings.setCanDrawOverlays(allowed);
            shadowOf(pm).setIgnoringBatteryOptimizations(h.activity.getPackageName(), allowed);
            assertEquals(allowed, h.call("exactAlarmOk"));
            assertEquals(allowed, h.call("overlayOk"));
            assertEquals(!allowed, h.call("batteryRestricted"));
            h.call("openExactAlarmSettings");
            if (!allowed) settings(h, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            h.call("openOverlaySettings");
            if (!allowed) settings(h, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // No further activity was started: when allowed, the open calls do nothing, and when
            // denied, each opened exactly one screen.
            assertNull(shadowOf(h.activity).getNextStartedActivity());
        }
        // the host's NotificationManager never grants full-screen intents
        assertEquals(false, h.call("fullScreenOk"));
        h.call("openFullScreenSettings");
        settings(h, "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
    }

    @Test public void lostRendererRebuildsTheActivity() {
        Host.scripts();
        Host h = Host.start();
        // Among the scripts injected at start-up is the one that sets the --safe-top property.
        assertTrue(Host.scripts().stream().anyMatch(s -> s.contains("r.style.setProperty('--safe-top'")));
        h.call("setBars", "#224466", true);
        WebView main = h.webView();
        OfficeWebClient client = (OfficeWebClient) shadowOf(main).getWebViewClient();
        WebView print = new WebView(h.activity);
        h.activity.printView = print;
        // Losing the print view's renderer is handled by dropping printView, and an unknown view
        // is handled too. Neither touches the main WebView or the activity.
        assertTrue(client.onRenderProcessGone(print, null));
        assertTrue(client.onRenderProcessGone(new WebView(h.activity), null));
        assertNull(h.activity.printView);
        assertSame(main, h.webView());
        assertSame(h.activity, h.controller.get());

        // Losing the main renderer drops the WebView and clears trusted, and the activity is
        // recreated once the looper settles.
        assertTrue(client.onRenderProcessGone(main, null));
        assertNull(h.webView());
        assertFalse(h.activity.trusted);
        Host.settle();
        MainActivity now = h.controller.get();
        assertNotSame(h.activity, now);
        assertEquals(MainActivity.HOME_URL, shadowOf(now.webView).getLastLoadedUrl());
        // The new activity reloads the home page and keeps the last bar colour, "#224466" made
        // opaque.
        assertEquals(0xFF224466, now.getWindow().getStatusBarColor());
    }
}
