/* The start: runs the app in its host (Robolectric) on this machine and plays the page's part from
 * a file of bridge calls, one JSON array per line, printing what the app does after each. The share
 * server stand-in runs alongside. In a line, ${rid.field} stands for that field of the reply
 * delivered under request id rid. Lines naming "@assign" (code, phone, item: a colleague assigns an
 * urgent item on the share server), "@alarms" (every scheduled alarm fires now) or "@allowInstall" (the
 * user allows this app to install packages) act as the host. */
package com.melreza.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: Start CALLS_FILE"); System.exit(2); }
        System.setProperty("start.calls", args[0]);
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> { System.err.println(f.getMessage()); f.getException().printStackTrace(); });
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static final String HTTP = "window.__melrezaHttp&&window.__melrezaHttp(";
    private final Map<String, Long> seen = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    private final java.util.Set<Notification> notes = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int alarms;

    @Test public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.calls")), StandardCharsets.UTF_8);
        ShareServer.start();
        ApkSignerShadow.signerOf(RuntimeEnvironment.getApplication(), ShareServer.certificate());
        Host host = Host.start();
        System.out.println("started: " + shadowOf(host.webView()).getLastLoadedUrl());
        report(host);
        for (String line : lines) {
            if (line.trim().length() == 0 || line.trim().startsWith("#")) continue;
            System.out.println("> " + line);
            Matcher m = Pattern.compile("\\$\\{([^.}]+)\\.([^}]+)\\}").matcher(line);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                JSONObject rep = replies.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(rep == null ? "" : rep.optString(m.group(2))));
            }
            JSONArray call = new JSONArray(m.appendTail(sb).toString());
            if (call.optString(0).startsWith("@")) { phone(host, call); report(host); continue; }
            Object r = host.call(call);
            System.out.println("= " + (r == null ? "(void)" : String.valueOf(r)));
            report(host);
        }
    }

    /**
     * The phone's part, for lines whose name starts with @: ["@permissions", "granted"|"denied"]
     * answers the pending permission screen; ["@fix", provider, lat, lng, accuracy] is a location
     * fix; ["@places", lat, lng, "address line"] is what the geocoder will find; ["@bio", "ok"|code]
     * ends the biometric prompt with success or that error code; ["@speech", "text"] is what the
     * speech recogniser heard; ["@assign", code, phone, {item}]
     * is a colleague assigning an urgent item on the share server; ["@alarms"] fires every scheduled
     * alarm now; ["@allowInstall"] is the user letting the app install packages.
     */
    private static void phone(Host host, JSONArray c) {
        Application app = RuntimeEnvironment.getApplication();
        String what = c.optString(0);
        if ("@permissions".equals(what)) {
            ShadowActivity a = shadowOf(host.activity);
            boolean yes = "granted".equals(c.optString(1));
            String[] asked = a.getLastRequestedPermission().requestedPermissions;
            if (yes) shadowOf(app).grantPermissions(asked);
            int[] r = new int[asked.length];
            Arrays.fill(r, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", r));
        } else if ("@fix".equals(what)) {
            Location l = new Location(c.optString(1));
            l.setLatitude(c.optDouble(2)); l.setLongitude(c.optDouble(3)); l.setAccuracy((float) c.optDouble(4));
            l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        } else if ("@places".equals(what)) {
            Address a = new Address(Locale.getDefault());
            a.setLatitude(c.optDouble(1)); a.setLongitude(c.optDouble(2)); a.setAddressLine(0, c.optString(3));
            shadowOf(host.activity.loc.geocoder).setFromLocation(Collections.singletonList(a));
        } else if ("@bio".equals(what)) {
            if ("ok".equals(c.optString(1))) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(c.optInt(1), "error " + c.optInt(1));
        } else if ("@speech".equals(what)) {
            android.os.Bundle b = new android.os.Bundle();
            b.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION,
                new java.util.ArrayList<>(Collections.singletonList(c.optString(1))));
            shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        } else if ("@assign".equals(what)) {
            ShareServer.assign(c.optString(1), c.optString(2), c.optJSONObject(3));
        } else if ("@alarms".equals(what)) {
            ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm al : am.getScheduledAlarms()) am.fireAlarm(al);
        } else if ("@allowInstall".equals(what)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        }
        Host.settle();
    }

    /** Prints each script, notification, activity, alarm and exported file since the last report. */
    private void report(Host host) {
        Application app = RuntimeEnvironment.getApplication();
        for (String js : Host.scripts()) {
            System.out.println("  js: " + cut(js));
            try {
                if (js.startsWith(HTTP)) {
                    JSONArray a = new JSONArray("[" + js.substring(HTTP.length(), js.length() - 1) + "]");
                    replies.put(a.getString(0), new JSONObject(a.getString(1)));
                }
            } catch (Exception notJson) {}
        }
        List<Notification> ns = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : ns) {
            if (!notes.add(n)) continue;
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + n.getChannelId() + "]");
        }
        Intent it;
        while ((it = shadowOf(app).getNextStartedActivity()) != null) System.out.println("  activity: " + describe(it));
        while ((it = shadowOf(app).getNextStartedService()) != null) System.out.println("  service: " + describe(it));
        List<ShadowAlarmManager.ScheduledAlarm> as = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        if (as.size() != alarms) {
            alarms = as.size();
            for (ShadowAlarmManager.ScheduledAlarm a : as) System.out.println("  alarm: at " + a.getTriggerAtMs() + " " + describe(shadowOf(a.operation).getSavedIntent()));
        }
        files(new File(app.getCacheDir(), "export"));
        files(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    private void files(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            Long old = seen.put(f.getPath(), f.lastModified() * 31 + f.length());
            if (f.isFile() && (old == null || old != f.lastModified() * 31 + f.length()))
                System.out.println("  file: " + f.getPath() + " (" + f.length() + " bytes)");
        }
    }

    private static String describe(Intent it) {
        if (it == null) return "?";
        StringBuilder sb = new StringBuilder(String.valueOf(it.getAction()));
        if (it.getComponent() != null) sb.append(' ').append(it.getComponent().getShortClassName());
        if (it.getData() != null) sb.append(' ').append(it.getData());
        if (it.getExtras() != null) for (String k : it.getExtras().keySet()) {
            Object v = it.getExtras().get(k);
            if (v instanceof Intent) sb.append(" {").append(describe((Intent) v)).append('}');
            else sb.append(' ').append(k).append('=').append(cut(String.valueOf(v)));
        }
        return sb.toString();
    }

    private static String cut(String s) { return s.length() > 300 ? s.substring(0, 300) + "…" : s; }
}
