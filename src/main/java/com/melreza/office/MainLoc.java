package com.melreza.office;

import android.webkit.WebView;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Results to the page, location, geocoding, notification permission and biometrics. */
final class MainLoc {
    /** Results too big for one script, parked until the page takes them with takeResult(id). */
    static final ConcurrentHashMap<String, String> BIG = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Long> BIG_AT = new ConcurrentHashMap<>();
    /** A body longer than this is parked in BIG instead of being passed in the script. */
    static final int BIG_CHARS = 256 * 1024;
    /** Parked results that nobody takes are dropped after this long. */
    static final long BIG_KEEP_MS = 5 * 60_000L;
    final MainActivity activity;
    volatile boolean freshReq;

    MainLoc(MainActivity activity) { this.activity = activity; }

    /**
     * Hands body to the page's result function under id, on the UI thread, both JSON-quoted. A big
     * body is parked in BIG and the page is told (third argument true) to take it with takeResult.
     */
    void deliverHttp(String id, String body) {
        final String rid = id == null ? "" : id;
        String b = body == null ? "" : body;
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = BIG_AT.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > BIG_KEEP_MS) { BIG.remove(e.getKey()); it.remove(); }
        }
        boolean big = b.length() > BIG_CHARS;
        if (big) { BIG.put(rid, b); BIG_AT.put(rid, now); }
        final String js = "window.__melrezaHttp&&window.__melrezaHttp(" + JSONObject.quote(rid) + ","
            + (big ? "\"\",true" : JSONObject.quote(b)) + ")";
        activity.runOnUiThread(() -> {
            WebView w = activity.webView;
            if (w != null) w.evaluateJavascript(js, null);
        });
    }
    void startLoc(String id, boolean fresh) {}
    String locErr(String kind) { return ""; }
    void locResult(String id, String json) {}
    void startWatch() {}
    void pauseWatch() {}
    void stopWatch() {}
    void geocode(String query, String reqId) {}
    void askNotifyPermission() {}
    void startBiometric(String reqId) {}
    void startBiometric(String reqId, String reason, boolean credential) {}
}
