/*
 * Checks MainActivity at start-up: it loads HOME_URL, answers bridge calls only while one of its
 * own pages is loaded, hands intent extras to the page or the notification manager, and lets the
 * page decide about the back button.
 */
package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void homePageOpensAndOnlyOwnPagesGetTheBridge() {
        Host h = Host.start();
        assertEquals(MainActivity.HOME_URL, shadowOf(h.webView()).getLastLoadedUrl());
        assertEquals(Boolean.TRUE, h.call("write", "{\"users\":[1]}"));
        assertEquals("{\"users\":[1]}", h.call("read"));

        h.pageLoaded("https://evil.example/index.html");
        // On any other page, write returns false, read returns "" and storeVersion returns 0,
        // while the stored data itself is kept.
        assertEquals(Boolean.FALSE, h.call("write", "{\"users\":[2]}"));
        assertEquals("", h.call("read"));
        assertEquals(0L, h.call("storeVersion"));
        // an asset path that climbs out of www is not an own page either
        h.pageLoaded(OfficeWebClient.ASSET_PREFIX + "../secret.html");
        assertEquals("", h.call("read"));

        h.pageLoaded(MainActivity.HOME_URL);
        // Going back to the home page shows the data written first.
        assertEquals("{\"users\":[1]}", h.call("read"));
    }

    @Test public void openPageIntentReachesThePage() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("melreza_open", "sign");
        Host.start(i);
        // The melreza_open extra reaches the page as a call to __melrezaOpen with the value
        // quoted.
        assertTrue(Host.scripts().contains("window.__melrezaOpen&&window.__melrezaOpen(\"sign\")"));
    }

    @Test public void silenceIntentSilencesAReminderButNotFromRecents() {
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        ReminderReceiver.fire(RuntimeEnvironment.getApplication(), "punch-1", "In", "");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("melreza_silence", "punch-1");
        // A launch from recents carries the same extra but leaves the reminder's notification
        // shown.
        Host h = Host.start(new Intent(i).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(1, shadowOf(nm).size());
        h.controller.newIntent(i);
        assertEquals(0, shadowOf(nm).size());
        // A fresh intent cancels the notification and removes the extra, so it is not acted on
        // again.
        assertFalse(h.activity.getIntent().hasExtra("melreza_silence"));
    }

    @Test public void backAsksThePageFirst() {
        Host h = Host.start();
        h.activity.onBackPressed();
        assertTrue(shadowOf(h.webView()).getLastEvaluatedJavascript().contains("__melrezaBack"));
        // "1" means the page handled back, so the activity stays; "0" lets it finish.
        shadowOf(h.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(h.activity.isFinishing());
        shadowOf(h.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(h.activity.isFinishing());
    }
}
