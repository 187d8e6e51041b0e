/* Host stand-in (Robolectric): a WebView shadow that keeps every script the app evaluates, in order. */
package com.melreza.office;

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

    /** Takes the scripts evaluated since the last call. */
    static List<String> take() {
        synchronized (SCRIPTS) { List<String> out = new ArrayList<>(SCRIPTS); SCRIPTS.clear(); return out; }
    }
}
