/*
 * Carries native results back to the web page, and runs location, geocoding, the notification
 * permission request and biometric prompts. Every answer ends in deliverHttp, which calls the
 * page's result hook by id on the UI thread and parks bodies longer than BIG_CHARS in BIG.
 * Location has two modes that share activity fields. A one-fix request is tracked by once and
 * activity.locTimeout, and a continuous watch is tracked by activity.locListener and reported
 * under WATCH_ID. Errors are JSON objects built by locErr. Geocoding runs on the network executor,
 * and biometrics go through BioPrompt28.
 */
package com.melreza.office;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Results to the page, location, geocoding, notification permission and biometrics. */
final class MainLoc {
    /** Results too big for one script, parked until the page takes them with takeResult(id). */
    static final ConcurrentHashMap<String, String> BIG = new ConcurrentHashMap<>();
    /**
     * Park time of each BIG entry, under the same key. Both maps are static, so all instances
     * share them.
     */
    static final ConcurrentHashMap<String, Long> BIG_AT = new ConcurrentHashMap<>();
    /** A body longer than this is parked in BIG instead of being passed in the script. */
    static final int BIG_CHARS = 256 * 1024;
    /** Parked results that nobody takes are dropped after this long. */
    static final long BIG_KEEP_MS = 5 * 60_000L;
    /** watchLocation sends every fix (and its errors) to the page under this fixed id. */
    static final String WATCH_ID = "loc-watch";
    /** getLocation answers at once with a last-known fix no older than this. */
    static final long LAST_MAX_AGE_MS = 2 * 60_000L;
    /** A request for one new fix that gets none in this time answers timeout. */
    static final long FIX_TIMEOUT_MS = 20_000L;
    /** A watch takes at most one fix every this many ms per provider. */
    static final long WATCH_MIN_MS = 2000L;
    final MainActivity activity;
    /** One geocoder for the activity's lifetime. */
    final Geocoder geocoder;
    volatile boolean freshReq;
    /** Listener of the pending one-fix request (UI thread only); null when none is pending. */
    private LocationListener once;

    MainLoc(MainActivity activity) { this.activity = activity; geocoder = new Geocoder(activity); }

    /**
     * Hands body to the page's result function under id, on the UI thread, both JSON-quoted. A big
     * body is parked in BIG and the page is told (third argument true) to take it with takeResult.
     */
    void deliverHttp(String id, String body) {
        // A null id becomes "", so every result without an id shares one key in BIG.
        final String rid = id == null ? "" : id;
        String b = body == null ? "" : body;
        long now = System.currentTimeMillis();
        // Expiry is lazy: each delivery first sweeps entries older than BIG_KEEP_MS. For example,
        // a body parked at t is dropped by a delivery at t+300001 ms, but kept by one at t+300000
        // ms.
        for (Iterator<Map.Entry<String, Long>> it = BIG_AT.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > BIG_KEEP_MS) { BIG.remove(e.getKey()); it.remove(); }
        }
        // Measured in UTF-16 chars, not bytes: 262144 chars still go inline, and 262145 are
        // parked.
        boolean big = b.length() > BIG_CHARS;
        // A second big body under the same id replaces the first one before it is taken.
        if (big) { BIG.put(rid, b); BIG_AT.put(rid, now); }
        // The && guard makes the script do nothing when the page has no hook. quote escapes quotes
        // and line breaks so the values cannot break the script. A parked body is sent as an empty
        // string followed by true.
        final String js = "window.__melrezaHttp&&window.__melrezaHttp(" + JSONObject.quote(rid) + ","
            + (big ? "\"\",true" : JSONObject.quote(b)) + ")";
        activity.runOnUiThread(() -> {
            // Read when the runnable runs: if the WebView is gone by then, the result is dropped.
            WebView w = activity.webView;
            if (w != null) w.evaluateJavascript(js, null);
        });
    }

    /**
     * One fix for id, on the UI thread. Unless fresh, a last-known fix of at most LAST_MAX_AGE_MS
     * answers at once; otherwise the first new fix from any enabled provider does, or timeout after
     * FIX_TIMEOUT_MS. A new request replaces one still pending, which then gets no answer.
     */
    @SuppressLint("MissingPermission")
    void startLoc(String id, boolean fresh) {
        final String rid = id == null ? "" : id;
        final LocationManager lm = manager();
        // Cancels first, so an older pending listener or timeout can no longer answer after this
        // request takes over.
        cancelOnce(lm);
        List<String> ps = providers(lm);
        // Both GPS and network are disabled, so the page gets "off" at once.
        if (ps.isEmpty()) { locResult(rid, locErr("off")); return; }
        if (!fresh) {
            Location best = null;
            for (String p : ps) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    // Keeps the fix with the latest elapsed-realtime stamp across providers. A
                    // provider that throws SecurityException is simply left out.
                    if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) best = l;
                } catch (SecurityException ignored) {}
            }
            // Ages come from the monotonic clock, so a changed wall clock cannot make a fix look new.
            if (best != null
                    && (SystemClock.elapsedRealtimeNanos() - best.getElapsedRealtimeNanos()) / 1_000_000L <= LAST_MAX_AGE_MS) {
                locResult(rid, fix(best));
                return;
            }
        }
        final LocationListener l = new Listener() {
            @Override public void onLocationChanged(Location loc) {
                // Several providers may report; only the first fix of the pending request counts.
                if (once != this) return;
                // Unregisters before answering, and once becomes null. A fix from the other
                // provider that is already queued then fails the once check and returns.
                cancelOnce(lm);
                locResult(rid, fix(loc));
            }
        };
        // A minimum time of 0 asks for fixes as soon as they arrive. No provider accepting the
        // listener means permission is missing.
        if (!request(lm, ps, 0L, l)) { locResult(rid, locErr("denied")); return; }
        // Set only after registration succeeds, so a denied request leaves no pending state
        // behind.
        once = l;
        // The timeout checks its own listener too. If the fix already came, or a newer request
        // replaced this one, it does nothing.
        activity.locTimeout = () -> {
            if (once != l) return;
            cancelOnce(lm);
            locResult(rid, locErr("timeout"));
        };
        activity.locHandler.postDelayed(activity.locTimeout, FIX_TIMEOUT_MS);
    }

    /** Drops the pending one-fix request, its listener and its timeout. */
    private void cancelOnce(LocationManager lm) {
        // Each half is cleared independently, so calling this with nothing pending does nothing.
        if (once != null) { lm.removeUpdates(once); once = null; }
        if (activity.locTimeout != null) { activity.locHandler.removeCallbacks(activity.locTimeout); activity.locTimeout = null; }
    }

    /** {"ok":false,"error":kind}; kinds: denied, timeout, off (location), others from geocode and biometrics. */
    String locErr(String kind) {
        try {
            // If building the JSON fails, the page is sent an empty body.
            return new JSONObject().put("ok", false).put("error", kind).toString();
        } catch (Exception e) {
            return "";
        }
    }

    void locResult(String id, String json) { deliverHttp(id, json); }

    /** Follows the position until stopWatch, each fix to the page under WATCH_ID. */
    void startWatch() {
        // Already following: onResume and a second watchLocation must not add a second listener.
        if (activity.locListener != null) return;
        LocationManager lm = manager();
        List<String> ps = providers(lm);
        if (ps.isEmpty()) { locResult(WATCH_ID, locErr("off")); return; }
        LocationListener l = new Listener() {
            @Override public void onLocationChanged(Location loc) { locResult(WATCH_ID, fix(loc)); }
        };
        // A denied watch leaves locListener null, so a later startWatch tries again.
        if (!request(lm, ps, WATCH_MIN_MS, l)) { locResult(WATCH_ID, locErr("denied")); return; }
        // Stored only on success; this is the marker startWatch checks and pauseWatch clears.
        activity.locListener = l;
    }

    /** Stops the updates but keeps locWantWatch, so onResume starts them again. */
    void pauseWatch() {
        LocationListener l = activity.locListener;
        if (l == null) return;
        // Cleared before removeUpdates, so a later startWatch always registers anew.
        activity.locListener = null;
        manager().removeUpdates(l);
    }

    void stopWatch() {
        // Cleared before pausing, so onResume no longer restarts the watch.
        activity.locWantWatch = false;
        pauseWatch();
    }

    private LocationManager manager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled providers among GPS and network. */
    private static List<String> providers(LocationManager lm) {
        List<String> out = new ArrayList<>();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Enabled is not the same as permitted: request can still be refused for a provider
            // listed here.
            if (lm.isProviderEnabled(p)) out.add(p);
        }
        return out;
    }

    /**
     * Registers l on every provider it may use, fixes delivered on the UI thread. False when none
     * accepted it: with only coarse permission, older systems refuse the GPS provider.
     */
    @SuppressLint("MissingPermission")
    private static boolean request(LocationManager lm, List<String> ps, long minMs, LocationListener l) {
        boolean any = false;
        for (String p : ps) {
            try {
                // Callbacks arrive on the main looper, which is the thread once, cancelOnce and
                // the timeout all rely on.
                lm.requestLocationUpdates(p, minMs, 0f, l, Looper.getMainLooper());
                // Set once any provider accepts, so a coarse-only refusal of GPS still succeeds
                // through network.
                any = true;
            } catch (SecurityException ignored) {}
        }
        return any;
    }

    /** {"ok":true,"lat":..,"lng":..,"acc":..} with the accuracy in metres. */
    private static String fix(Location l) {
        try {
            // getAccuracy is a float; widening it makes the JSON carry it as a double.
            return new JSONObject().put("ok", true).put("lat", l.getLatitude()).put("lng", l.getLongitude())
                .put("acc", (double) l.getAccuracy()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Before API 30 these LocationListener methods have no default body. */
    private abstract static class Listener implements LocationListener {
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    }

    /**
     * Places for a free-text address, off the UI thread, under reqId:
     * {"ok":true,"places":[{"lat":..,"lng":..,"address":".."}]} (at most 5, maybe none), or
     * {"ok":false,"error":"unavailable"} without a geocoder and "fail" when the lookup fails.
     */
    @SuppressWarnings("deprecation")
    void geocode(String query, String reqId) {
        final String rid = reqId == null ? "" : reqId;
        Bg.NET.execute(() -> {
            try {
                // With no geocoder backend, the page gets "unavailable" instead of an empty list.
                if (!Geocoder.isPresent()) { deliverHttp(rid, locErr("unavailable")); return; }
                // API 33 deprecates the blocking lookup for this listener form.
                if (Build.VERSION.SDK_INT >= 33) {
                    // The listener form returns at once and answers later through its callbacks,
                    // so the NET worker is not held.
                    geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                        @Override public void onGeocode(List<Address> found) { deliverHttp(rid, places(found)); }
                        @Override public void onError(String message) { deliverHttp(rid, locErr("fail")); }
                    });
                } else {
                    // The blocking lookup runs on the NET worker, asking for at most 5 results.
                    deliverHttp(rid, places(geocoder.getFromLocationName(query, 5)));
                }
            } catch (Exception e) {
                // Covers an IOException from the blocking lookup as well as any other failure,
                // including a bad query.
                deliverHttp(rid, locErr("fail"));
            }
        });
    }

    /** Places without coordinates are left out; the address is the first address line. */
    private static String places(List<Address> found) {
        try {
            JSONArray a = new JSONArray();
            if (found != null) for (Address p : found) {
                if (!p.hasLatitude() || !p.hasLongitude()) continue;
                // getMaxAddressLineIndex is -1 for an address with no lines, which gives an empty
                // address string.
                a.put(new JSONObject().put("lat", p.getLatitude()).put("lng", p.getLongitude())
                    .put("address", p.getMaxAddressLineIndex() >= 0 ? p.getAddressLine(0) : ""));
            }
            return new JSONObject().put("ok", true).put("places", a).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Asks for POST_NOTIFICATIONS, which only API 33+ requires, when it is not granted yet. */
    void askNotifyPermission() {
        // Below API 33, posting notifications needs no runtime grant.
        if (Build.VERSION.SDK_INT < 33) return;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        // The answer arrives in the activity's permission callback under NOTIFY_PERM_REQUEST.
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.NOTIFY_PERM_REQUEST);
    }

    /**
     * Uses the default title with credential false.
     */
    void startBiometric(String reqId) { startBiometric(reqId, null, false); }

    /**
     * Runs the system prompt titled with reason (or Tr "bioEnter"), on the UI thread; the page gets
     * {"ok":true} or {"ok":false,"error":kind} under reqId, kind "cancel" when the user backed out.
     */
    void startBiometric(final String reqId, String reason, boolean credential) {
        // Every start replaces the activity's signal with a fresh one, so it always refers to the
        // latest prompt.
        activity.bioCancel = new CancellationSignal();
        // A null, empty or blank reason falls back to the translated "bioEnter" title.
        String title = reason == null || reason.trim().length() == 0 ? Tr.s(activity, "bioEnter") : reason;
        BioPrompt28.start(activity, activity.bioCancel, title, "", credential, new BioPrompt28.Result() {
            @Override public void ok() { deliverHttp(reqId, "{\"ok\":true}"); }
            // Whatever kind BioPrompt28 reports is passed through locErr unchanged.
            @Override public void fail(String kind) { deliverHttp(reqId, locErr(kind)); }
        });
    }
}
