/*
 * Checks every way the page can reach outside the app: bridge calls that start dial, view and
 * share intents, the WebView client's choice to override a navigation, its request interception,
 * and clipboard copy and read. Each test starts its own Host and takes the client from that Host's
 * WebView. Started intents are read off the activity shadow in the order they were started, and a
 * null next activity proves that nothing left the app.
 */
package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Takes the next started activity and checks its action and data string. Each call uses up one
     * intent, so a run of calls checks intents in start order. A null data argument matches an
     * intent that has no data.
     */
    private static Intent started(Host h, String action, String data) {
        Intent i = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
        return i;
    }

    /**
     * Only the URL and the main-frame flag vary. The request is always a GET with a gesture, no
     * redirect and no headers, so the client's decision can depend only on the URL and the frame.
     */
    private static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void phoneChatLinksAndClipboard() {
        Host h = Host.start();
        h.call("dial", "+34600111222");
        started(h, Intent.ACTION_DIAL, "tel:+34600111222");
        // Spaces and dashes are dropped before dialing, so " +34 600-11-22-33" dials
        // tel:+34600112233.
        h.call("openContact", "tel", " +34 600-11-22-33");
        started(h, Intent.ACTION_DIAL, "tel:+34600112233");
        // For wa, the leading 00 becomes the country code with no plus sign, and brackets and dots
        // go. So "0034 (600) 11.22.33" opens a wa link ending in 34600112233, marked browsable.
        h.call("openContact", "wa", "0034 (600) 11.22.33");
        assertTrue(started(h, Intent.ACTION_VIEW, "https://wa.me/34600112233").hasCategory(Intent.CATEGORY_BROWSABLE));
        h.call("openUrl", " https://example.org/a ");
        started(h, Intent.ACTION_VIEW, "https://example.org/a");
        WebView w = h.webView();
        WebViewClient c = shadowOf(w).getWebViewClient();
        // True means the WebView does not load the mail link itself; another app gets it as a
        // browsable VIEW intent.
        assertTrue(c.shouldOverrideUrlLoading(w, req("mailto:a@example.org", true)));
        assertTrue(started(h, Intent.ACTION_VIEW, "mailto:a@example.org").hasCategory(Intent.CATEGORY_BROWSABLE));
        // False lets pages under ASSET_PREFIX load inside the WebView.
        assertFalse(c.shouldOverrideUrlLoading(w, req(OfficeWebClient.ASSET_PREFIX + "b.html", true)));

        h.call("copyText", "hola");
        assertEquals("hola", h.call("readClipboard"));
        h.call("shareText", "hola");
        Intent send = started(h, Intent.ACTION_CHOOSER, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hola", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void onlyValidNumbersAndUserSchemesLeaveTheApp() {
        Host h = Host.start();
        WebView w = h.webView();
        WebViewClient c = shadowOf(w).getWebViewClient();
        // None of these calls starts anything: an empty number, a number with no country code, a
        // wa number that is too short, the sms kind, an intent: URL (refused both by openUrl and
        // as a navigation) and a blank share text. The null next activity below confirms it.
        h.call("dial", "");
        h.call("openContact", "tel", "0600112233");
        h.call("openContact", "wa", "+34 1234");
        h.call("openContact", "sms", "+34600112233");
        h.call("openUrl", "intent://x#Intent;end");
        assertTrue(c.shouldOverrideUrlLoading(w, req("intent://x#Intent;end", true)));
        h.call("shareText", "  ");
        // a subframe never goes to another app, and only own pages load in it
        assertTrue(c.shouldOverrideUrlLoading(w, req("https://example.org", false)));
        assertFalse(c.shouldOverrideUrlLoading(w, req(OfficeWebClient.ASSET_PREFIX + "f.html", false)));
        assertNull(shadowOf(h.activity).getNextStartedActivity());

        // 5000 characters go in and only the first 2000 come back from readClipboard.
        h.call("copyText", "0123456789".repeat(500));
        assertEquals("0123456789".repeat(200), h.call("readClipboard"));
    }

    @Test public void pageReadsOnlyItsOwnAssetsAndDocs() {
        Host h = Host.start();
        WebView w = h.webView();
        WebViewClient c = shadowOf(w).getWebViewClient();
        String docs = h.activity.docs.docsDir().getAbsolutePath();
        // Null from shouldInterceptRequest lets the WebView load the request itself: an app asset,
        // a file in the docs directory, and a remote https script.
        for (String u : new String[]{OfficeWebClient.ASSET_PREFIX + "app.js", "file://" + docs + "/a1", "https://example.org/x.js"})
            assertNull(u, c.shouldInterceptRequest(w, req(u, false)));
        // A path climbing out of ASSET_PREFIX with "..", the app's own files outside docs, and an
        // android_asset file URL all get a 403 response instead of null.
        for (String u : new String[]{OfficeWebClient.ASSET_PREFIX + "../../data/x",
                "file://" + h.activity.getFilesDir() + "/office.json", "file:///android_asset/x.html"}) {
            WebResourceResponse r = c.shouldInterceptRequest(w, req(u, false));
            assertEquals(u, 403, r.getStatusCode());
        }
    }
}
