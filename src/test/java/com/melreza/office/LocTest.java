/*
 * Exercises the location, geocoding, biometric, notification-permission and big-result paths of
 * the activity under Robolectric. Results reach the page as window.__melrezaHttp scripts that
 * carry an id and a JSON string body. Each test reads these through Host.scripts() once
 * Host.settle() has let the main thread run. Permissions are granted up front or answered through
 * the activity shadow. Fixes are fed through the shadow LocationManager, and counting its update
 * listeners shows when a request has stopped listening.
 */
package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocTest {
    /**
     * Fine and coarse are always handled as a pair: granted together in granted() and answered
     * together in answer().
     */
    static final String[] LOC = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The grant comes before Host.start so the activity finds the permissions already held. The
     * Host.scripts() call then empties anything sent during start-up, so a test's first script
     * assertion sees only its own output.
     */
    static Host granted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        Host h = Host.start();
        Host.scripts();
        return h;
    }

    static ShadowLocationManager lm(Host h) {
        return shadowOf((LocationManager) h.activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Back-dates the elapsed-realtime stamp to give the fix its age: ageMs 60_000 sets it
     * 60,000,000,000 ns before now. Accuracy is always 8, which is the acc value the page
     * receives.
     */
    static Location at(String provider, double lat, double lng, long ageMs) {
        Location l = new Location(provider);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8f);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
        return l;
    }

    /**
     * The body is pasted in raw, so callers pass it already quoted as a JS string, or, for the
     * big-result case, an empty quoted string followed by ,true.
     */
    static String page(String id, String body) {
        return "window.__melrezaHttp&&window.__melrezaHttp(\"" + id + "\"," + body + ")";
    }

    /** The system's permission screen answers the pending request with result for every permission. */
    static void answer(Host h, String[] perms, int result) {
        // There must be a pending permission request started for a result, so answer() is only
        // called after a bridge call that asked.
        Intent asked = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        int[] r = new int[perms.length];
        Arrays.fill(r, result);
        // The two extras carry the requested names and one result per name, all set to the same
        // value by the fill above.
        shadowOf(h.activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", r));
        Host.settle();
    }

    /** Simulates a fix and lets the main thread deliver it. */
    static void fix(Host h, Location l) { lm(h).simulateLocation(l); Host.settle(); }

    @Test public void aFixReachesThePage() {
        Host h = granted();
        h.call("getLocation", "l1");
        // Nothing is sent yet: with no last-known fix, getLocation waits for a new one.
        assertEquals(Collections.emptyList(), Host.scripts());
        fix(h, at(LocationManager.GPS_PROVIDER, 40.5, -3.5, 0));
        // lat and lng come straight from the fix; acc is the 8 set in at().
        assertEquals(Arrays.asList(page("l1", "\"{\\\"ok\\\":true,\\\"lat\\\":40.5,\\\"lng\\\":-3.5,\\\"acc\\\":8}\"")), Host.scripts());
        // answered once: the request listens no more
        assertEquals(0, lm(h).getLocationUpdateListeners().size());
    }

    @Test public void lastKnownFreshTimeoutAndOff() {
        Host h = granted();
        lm(h).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A network fix 60 s old is on record, so getLocation answers at once from it without any
        // new fix.
        lm(h).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 1, 2, 60_000));
        h.call("getLocation", "recent");
        assertTrue(Host.scripts().get(0).contains("\\\"lat\\\":1,"));
        // a fresh fix ignores the last-known one and times out without a new one
        h.call("getFreshLocation", "fresh");
        assertEquals(Collections.emptyList(), Host.scripts());
        // Running the main thread 20 s ahead passes the fresh request's timeout, which therefore
        // lies at most 20 s out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Arrays.asList(page("fresh", "\"{\\\"ok\\\":false,\\\"error\\\":\\\"timeout\\\"}\"")), Host.scripts());
        assertEquals(0, lm(h).getLocationUpdateListeners().size());
        // a last-known fix older than 2 minutes is not used
        lm(h).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 1, 2, 121_000));
        h.call("getLocation", "old");
        assertEquals(Collections.emptyList(), Host.scripts());
        // a second request replaces the pending one: only it is answered
        h.call("getLocation", "again");
        // One fix answers only the latest id. The earlier "old" request gets nothing, which the
        // size check of 1 shows.
        fix(h, at(LocationManager.NETWORK_PROVIDER, 5, 6, 0));
        List<String> s = Host.scripts();
        assertEquals(1, s.size());
        assertTrue(s.get(0).contains("(\"again\",") && s.get(0).contains("\\\"lat\\\":5,"));
        lm(h).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm(h).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, getLocation and watchLocation both answer off at once, with no
        // waiting. The watch always reports under the fixed id loc-watch.
        h.call("getLocation", "off");
        h.call("watchLocation");
        assertEquals(Arrays.asList(page("off", "\"{\\\"ok\\\":false,\\\"error\\\":\\\"off\\\"}\""),
            page("loc-watch", "\"{\\\"ok\\\":false,\\\"error\\\":\\\"off\\\"}\"")), Host.scripts());
    }

    @Test public void deniedAndGrantedAfterAsking() {
        Host h = Host.start();
        Host.scripts();
        h.call("getFreshLocation", "d1");
        // Without the permission, getFreshLocation asks for it under LOC_PERM_REQUEST and holds
        // the request until the answer.
        assertEquals(MainActivity.LOC_PERM_REQUEST, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        answer(h, LOC, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(page("d1", "\"{\\\"ok\\\":false,\\\"error\\\":\\\"denied\\\"}\"")), Host.scripts());
        // granted: the fresh request asked for is started
        h.call("getFreshLocation", "d2");
        // The application-level grant goes in before the answer, so a later permission check
        // agrees with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        answer(h, LOC, PackageManager.PERMISSION_GRANTED);
        fix(h, at(LocationManager.GPS_PROVIDER, 3, 4, 0));
        assertTrue(Host.scripts().get(0).startsWith("window.__melrezaHttp&&window.__melrezaHttp(\"d2\",\"{\\\"ok\\\":true"));
    }

    @Test public void watchFollowsPausesAndStops() {
        Host h = granted();
        h.call("watchLocation");
        // A second watchLocation adds no second listener; exactly one stays registered.
        h.call("watchLocation");
        assertEquals(1, lm(h).getLocationUpdateListeners().size());
        fix(h, at(LocationManager.GPS_PROVIDER, 1, 1, 0));
        fix(h, at(LocationManager.GPS_PROVIDER, 2, 2, 0));
        List<String> s = Host.scripts();
        assertEquals(2, s.size());
        assertTrue(s.get(1).startsWith("window.__melrezaHttp&&window.__melrezaHttp(\"loc-watch\",\"{\\\"ok\\\":true,\\\"lat\\\":2,"));
        // Pausing the activity removes the watch listener and resuming registers it again, so a
        // running watch outlives a pause.
        h.controller.pause();
        assertEquals(0, lm(h).getLocationUpdateListeners().size());
        h.controller.resume();
        assertEquals(1, lm(h).getLocationUpdateListeners().size());
        // After stopLocationWatch a fix sends nothing, and a later pause and resume does not
        // register the listener again.
        h.call("stopLocationWatch");
        Host.scripts();
        fix(h, at(LocationManager.GPS_PROVIDER, 3, 3, 0));
        assertEquals(Collections.emptyList(), Host.scripts());
        h.controller.pause().resume();
        assertEquals(0, lm(h).getLocationUpdateListeners().size());
    }

    @Test public void geocodeGivesPlaces() {
        Host h = Host.start();
        Address a = new Address(Locale.US);
        a.setLatitude(40.25); a.setLongitude(-3.75); a.setAddressLine(0, "Calle Mayor 1, Madrid");
        Address noCoords = new Address(Locale.US);
        // The geocoder returns two addresses. The second has no coordinates and is left out of
        // places, so only one place reaches the page.
        shadowOf(h.activity.loc.geocoder).setFromLocation(Arrays.asList(a, noCoords));
        Host.scripts();
        h.call("geocode", "Calle Mayor 1", "g1");
        assertEquals(Arrays.asList(page("g1",
            "\"{\\\"ok\\\":true,\\\"places\\\":[{\\\"lat\\\":40.25,\\\"lng\\\":-3.75,\\\"address\\\":\\\"Calle Mayor 1, Madrid\\\"}]}\"")),
            Host.scripts());
        // A geocoder error reaches the page as error fail, not as the geocoder's own message.
        shadowOf(h.activity.loc.geocoder).setErrorMessage("io");
        h.call("geocode", "x", "g2");
        assertEquals(Arrays.asList(page("g2", "\"{\\\"ok\\\":false,\\\"error\\\":\\\"fail\\\"}\"")), Host.scripts());
    }

    @Test public void biometricSuccessAndCancel() {
        Host h = Host.start();
        Host.scripts();
        h.call("bioAuth", "b1");
        // bioAuth uses the default title Tr.s gives for bioEnter; bioAuthFor uses the title it is
        // given.
        assertEquals(Tr.s(h.activity, "bioEnter"), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Host.settle();
        assertEquals(Arrays.asList(page("b1", "\"{\\\"ok\\\":true}\"")), Host.scripts());
        h.call("bioAuthFor", "b2", "Firmar");
        assertEquals("Firmar", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        // A user cancel is reported to the page as error cancel.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x");
        Host.settle();
        assertEquals(Arrays.asList(page("b2", "\"{\\\"ok\\\":false,\\\"error\\\":\\\"cancel\\\"}\"")), Host.scripts());
    }

    @Test public void notificationPermissionAskedOnceReminderSetUnlessGranted() {
        Host h = Host.start();
        // The first reminder sync asks for POST_NOTIFICATIONS under NOTIFY_PERM_REQUEST. Once that
        // is granted, a second sync opens no permission screen.
        h.call("syncReminders", "[{\"id\":\"r1\"}]");
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(h.activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(MainActivity.NOTIFY_PERM_REQUEST, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(h, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PackageManager.PERMISSION_GRANTED);
        h.call("syncReminders", "[{\"id\":\"r2\"}]");
        assertEquals(null, shadowOf(h.activity).getNextStartedActivityForResult());
    }

    @Test public void bigResultIsTakenOnce() {
        Host h = Host.start();
        Host.scripts();
        // One character over MainLoc.BIG_CHARS is the smallest body that takes the big-result
        // path.
        char[] c = new char[MainLoc.BIG_CHARS + 1];
        Arrays.fill(c, 'x');
        String body = new String(c);
        h.activity.loc.deliverHttp("big", body);
        Host.settle();
        // A body this big is not put in the script: the page gets an empty body plus true and has
        // to fetch the text with takeResult.
        assertEquals(Arrays.asList(page("big", "\"\",true")), Host.scripts());
        // takeResult hands the body over once; a second take for the same id returns the empty
        // string.
        assertEquals(body, h.call("takeResult", "big"));
        assertEquals("", h.call("takeResult", "big"));
    }
}
