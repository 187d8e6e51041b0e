/* The start: runs the app in its host (Robolectric) on this machine and plays the page's part from
 * a file of bridge calls, one JSON array per line, printing what the app does after each. The share
 * server stand-in runs alongside. In a line, ${rid.field} stands for that field of the reply
 * delivered under request id rid. Lines whose name starts with "@" play the phone's and the world's
 * part (see phone()). As on a phone, the services the app starts run, activities started for
 * MainActivity reach it as a new intent, and a notification's full-screen intent shows its screen. */
package com.melreza.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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
    private int alarms, toasts, startId;
    private String ringing, bars;
    /** The services running, by class; the screen shown last (a full-screen intent's activity). */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Activity shown;

    @Test public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.calls")), StandardCharsets.UTF_8);
        ShareServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ApkSignerShadow.signerOf(app, ShareServer.certificate());
        // the phone's alarm and notification sounds, 20 s each
        for (int type : new int[]{RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)),
                new ShadowMediaPlayer.MediaInfo(20_000, 0));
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
     * alarm now; ["@allowInstall"] is the user letting the app install packages. ["@tap", "text"]
     * opens the notification whose title or text holds text; ["@button", "text", "label"] presses
     * that notification's action button; ["@press", "label"] presses that button on the screen shown
     * last; ["@boot"] the phone restarted; ["@back", "1"|"0"] the user pressed Back and the page
     * answers whether it handled it; ["@crash"] the home page's renderer died; ["@page", url] the
     * WebView reports url loaded (the home page without url); ["@file", capture] the page's file
     * input opens the chooser; ["@photo"] the camera app takes a photo; ["@picked", uri] the picker
     * returns uri, or without uri the user backed out.
     */
    private void phone(Host host, JSONArray c) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String what = c.optString(0);
        ShadowActivity a = shadowOf(host.activity);
        if ("@permissions".equals(what)) {
            boolean yes = "granted".equals(c.optString(1));
            String[] asked = a.getLastRequestedPermission().requestedPermissions;
            // Every permission asked is granted, or every one denied, together; a phone's dialog
            // lets the user answer each in turn.
            if (yes) shadowOf(app).grantPermissions(asked);
            int[] r = new int[asked.length];
            Arrays.fill(r, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            a.receiveResult(pending(a, q -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(q.intent.getAction())).intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", r));
        } else if ("@fix".equals(what)) {
            Location l = new Location(c.optString(1));
            l.setLatitude(c.optDouble(2)); l.setLongitude(c.optDouble(3)); l.setAccuracy((float) c.optDouble(4));
            l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        } else if ("@places".equals(what)) {
            Address ad = new Address(Locale.getDefault());
            ad.setLatitude(c.optDouble(1)); ad.setLongitude(c.optDouble(2)); ad.setAddressLine(0, c.optString(3));
            // The geocoder returns this one address whatever coordinates the app looks up, unlike
            // a phone's, whose answer depends on the place.
            shadowOf(host.activity.loc.geocoder).setFromLocation(Collections.singletonList(ad));
        } else if ("@bio".equals(what)) {
            if ("ok".equals(c.optString(1))) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(c.optInt(1), "error " + c.optInt(1));
        } else if ("@speech".equals(what)) {
            android.os.Bundle b = new android.os.Bundle();
            b.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION,
                new java.util.ArrayList<>(Collections.singletonList(c.optString(1))));
            // One recognised text is delivered with no confidence scores, where a phone's
            // recogniser may add these and other candidates.
            shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        } else if ("@assign".equals(what)) {
            ShareServer.assign(c.optString(1), c.optString(2), c.optJSONObject(3));
        } else if ("@alarms".equals(what)) {
            ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Every scheduled alarm fires at once whatever its trigger time; a phone fires each
            // only when it is due.
            for (ShadowAlarmManager.ScheduledAlarm al : am.getScheduledAlarms()) am.fireAlarm(al);
        } else if ("@allowInstall".equals(what)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        } else if ("@tap".equals(what) || "@button".equals(what)) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification sbn = null;
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                Notification n = s.getNotification();
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(c.optString(1))
                    || String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(c.optString(1))) sbn = s;
            }
            if (sbn == null) { System.out.println("  no notification holds " + c.optString(1)); return; }
            Notification n = sbn.getNotification();
            PendingIntent pi = null;
            if ("@tap".equals(what)) {
                pi = n.contentIntent;
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
            } else if (n.actions != null) {
                for (Notification.Action ac : n.actions) if (c.optString(2).equals(String.valueOf(ac.title))) pi = ac.actionIntent;
            }
            if (pi == null) { System.out.println("  nothing to press"); return; }
            // an activity's intent is started, and reaches MainActivity in report(); a broadcast is sent
            pi.send();
        } else if ("@press".equals(what)) {
            Button b = shown == null ? null : button(shown.getWindow().getDecorView(), c.optString(1));
            if (b == null) { System.out.println("  no button " + c.optString(1)); return; }
            b.performClick();
        } else if ("@boot".equals(what)) {
            // a restart drops every alarm; the app's boot receivers set theirs again
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Only alarms are dropped, and the app's process, activity and notifications live on,
            // where a real restart ends the process and clears notifications.
            for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms()) am.cancel(al.operation);
            alarms = -1;
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        } else if ("@back".equals(what)) {
            host.activity.onBackPressed();
            // The page's answer to the back query is handed straight to the last evaluated
            // script's callback, with no script running in any page.
            shadowOf(host.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + c.optString(1) + "\"");
            System.out.println("  back: " + (host.activity.isFinishing() ? "the activity closes" : "the page handled it"));
        } else if ("@crash".equals(what)) {
            WebView w = host.webView();
            // The detail argument is null here; on a phone the system always passes a
            // RenderProcessGoneDetail.
            shadowOf(w).getWebViewClient().onRenderProcessGone(w, null);
            Host.settle();
            host.rebuilt();
            System.out.println("  rebuilt: " + shadowOf(host.webView()).getLastLoadedUrl());
        } else if ("@page".equals(what)) {
            host.pageLoaded(c.length() > 1 ? c.optString(1) : MainActivity.HOME_URL);
        } else if ("@file".equals(what)) {
            shadowOf(host.webView()).getWebChromeClient().onShowFileChooser(host.webView(),
                uris -> System.out.println("  file input: " + (uris == null ? "nothing" : Arrays.toString(uris))),
                Host.chooser(c.optBoolean(1)));
        } else if ("@photo".equals(what)) {
            ShadowActivity.IntentForResult cam = pending(a, q -> MediaStore.ACTION_IMAGE_CAPTURE.equals(q.intent.getAction()));
            Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera result carries a 64 by 48 single-colour JPEG written to the EXTRA_OUTPUT
            // URI, and no data intent.
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF3A6EA5);
            try (OutputStream os = app.getContentResolver().openOutputStream(out)) { photo.compress(Bitmap.CompressFormat.JPEG, 90, os); }
            a.receiveResult(cam.intent, Activity.RESULT_OK, null);
        } else if ("@picked".equals(what)) {
            ShadowActivity.IntentForResult pick = pending(a, q -> q.requestCode == MainActivity.FILE_CHOOSER_REQUEST);
            if (c.length() > 1) a.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(c.optString(1))));
            else a.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        }
        Host.settle();
    }

    /** The activity asked for a result that matches, skipping (and dropping) those before it. */
    private static ShadowActivity.IntentForResult pending(ShadowActivity a, Predicate<ShadowActivity.IntentForResult> match) {
        for (ShadowActivity.IntentForResult q; (q = a.getNextStartedActivityForResult()) != null; ) if (match.test(q)) return q;
        throw new IllegalStateException("nothing of that kind is open");
    }

    private static Button button(View v, String label) {
        if (v instanceof Button && label.equals(String.valueOf(((Button) v).getText()))) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** The texts a screen shows, buttons in brackets. */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(v instanceof Button ? " [" : " | ").append(((TextView) v).getText()).append(v instanceof Button ? "]" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * Prints each script, notification, activity, service, ring, toast, bar change, alarm, print job
     * and exported file since the last report. Activities started for MainActivity reach it as a new
     * intent (it is singleTask), services run, and a full-screen intent shows its screen at once, as on
     * a locked phone; what they do is reported in turn.
     */
    private void report(Host host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (boolean more = true; more; ) {
            more = false;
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
                if (n.fullScreenIntent == null) continue;
                Intent it = shadowOf(n.fullScreenIntent).getSavedIntent();
                // Every full-screen intent opens its activity at once; a phone does so only while
                // the screen is off or locked, and shows a heads-up notification otherwise.
                shown = Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
                StringBuilder sb = new StringBuilder();
                texts(shown.getWindow().getDecorView(), sb);
                System.out.println("  screen: " + it.getComponent().getShortClassName() + sb);
            }
            Intent it;
            while ((it = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("  activity: " + describe(it));
                if (it.getComponent() != null && MainActivity.class.getName().equals(it.getComponent().getClassName())) {
                    // Only activities started for MainActivity are delivered; any other activity
                    // is printed and never opened, so its screen does not run here as it would on
                    // a phone.
                    host.controller.newIntent(it);
                    more = true;
                }
            }
            while ((it = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("  service: " + describe(it));
                run(it);
                more = true;
            }
            if (more) Host.settle();
        }
        String id = ReflectionHelpers.getStaticField(AlarmPlayer.class, "ringingId");
        if (AlarmPlayer.isPlaying() && !id.equals(ringing)) System.out.println("  ringing: " + (ringing = id));
        else if (!AlarmPlayer.isPlaying() && ringing != null) { System.out.println("  ring stopped"); ringing = null; }
        List<Toast> ts = shadowOf(app).getShownToasts();
        for (; toasts < ts.size(); toasts++)
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(ts.get(toasts)), "text"));
        Window w = host.activity.getWindow();
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        String now = String.format("status #%08X, navigation #%08X, %s", w.getStatusBarColor(), w.getNavigationBarColor(),
            (w.getInsetsController().getSystemBarsAppearance() & light) != 0 ? "light (dark icons)" : "dark (light icons)");
        if (bars != null && !bars.equals(now)) System.out.println("  bars: " + now);
        bars = now;
        List<ShadowAlarmManager.ScheduledAlarm> as = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        if (as.size() != alarms) {
            alarms = as.size();
            for (ShadowAlarmManager.ScheduledAlarm a : as) System.out.println("  alarm: at " + a.getTriggerAtMs() + " " + describe(shadowOf(a.operation).getSavedIntent()));
        }
        for (String job : PaperPrinter.take()) System.out.println("  printed: " + job);
        files(new File(app.getCacheDir(), "export"));
        files(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    /** Runs a service the app started as the phone would: one instance until it stops itself. */
    private void run(Intent it) throws Exception {
        String cls = it.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.get(cls);
        // Only a service that stopped itself is destroyed and rebuilt; a stopService call from the
        // app does not end it here as it would on a phone.
        if (sc != null && shadowOf(sc.get()).isStoppedBySelf()) { sc.destroy(); sc = null; }
        if (sc == null) services.put(cls, sc = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), it).create());
        sc.withIntent(it).startCommand(0, ++startId);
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
