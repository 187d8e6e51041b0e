/* Host stand-in (Robolectric): a WebView shadow that keeps every script the app evaluates, in order,
 * reports a page loaded into a WebView other than the home page's as a phone would, and gives such
 * a page a print adapter (WebPrintAdapter; Robolectric's WebView has none). */
package com.melreza.office;

import android.print.PrintDocumentAdapter;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        super.evaluateJavascript(script, callback);
    }

    /** HTML loaded into a WebView without the bridge (not the home page's) reports itself loaded. */
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Here the success callbacks fire at once, before the data is even loaded; a phone's
        // WebView reports the load only once it completes.
        if (getJavascriptInterface("MelrezaOffice") == null) performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        return new WebPrintAdapter(documentName, page == null || page.data == null ? "" : page.data);
    }

    /** Takes the scripts evaluated since the last call. */
    static List<String> take() {
        synchronized (SCRIPTS) { List<String> out = new ArrayList<>(SCRIPTS); SCRIPTS.clear(); return out; }
    }
}
