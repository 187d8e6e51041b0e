/* The start: runs the app in its host (Robolectric) on this machine and plays the page's part from
 * a file of bridge calls, one JSON array per line, printing what the app does after each. The share
 * server stand-in runs alongside. In a line, ${rid.field} stands for that field of the reply
 * delivered under request id rid. Lines naming "@assign" (code, phone, item: a colleague assigns an
 * urgent item on the share server), "@alarms" (every scheduled alarm fires now) or "@allowInstall" (the
 * user allows this app to install packages) act as the host. */
package com.melreza.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlarmManager;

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
    private int notes, alarms;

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
            Object r = call.optString(0).startsWith("@") ? act(call) : host.call(call);
            System.out.println("= " + (r == null ? "(void)" : String.valueOf(r)));
            report(host);
        }
    }

    private static String act(JSONArray call) {
        Application app = RuntimeEnvironment.getApplication();
        if ("@assign".equals(call.optString(0))) ShareServer.assign(call.optString(1), call.optString(2), call.optJSONObject(3));
        if ("@alarms".equals(call.optString(0))) {
            ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) am.fireAlarm(a);
        }
        if ("@allowInstall".equals(call.optString(0))) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Host.settle();
        return null;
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
        for (; notes < ns.size(); notes++) {
            Notification n = ns.get(notes);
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
