/*
 * Handles the activity's output side: toasts, sharing files, saving text to Downloads, printing,
 * and reminder alarms. A file is either shared through a FileProvider chooser or written to the
 * public Downloads folder on a background thread. Older systems take a permission round trip
 * through the activity's pending export fields. Printing wraps either an off-screen WebView or a
 * PDF file in a PrintDocumentAdapter; printJob and activity.printView track the latest HTML job
 * until the framework finishes it. The static reminder methods keep the page's list in
 * preferences, turn it into AlarmManager alarms, and cancel the alarms of ids that dropped out.
 */
package com.melreza.office;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Toasts, exports, printing and reminder alarms. */
final class MainPay {
    final MainActivity activity;
    /** True from doPrint until the print framework finishes with that job. */
    private volatile boolean printJob;

    MainPay(MainActivity activity) { this.activity = activity; }

    /** Shows a short toast; callable from any thread. */
    void toast(String text) {
        // Posting to the UI thread lets background exports report results without a Looper of
        // their own.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    /** Shares file through the FileProvider, with a read grant, in a chooser titled "Export: name". */
    void exportFrom(String name, File file, String mime) {
        final Intent chooser;
        try {
            // A file outside the FileProvider's configured paths makes this throw, which lands in
            // the catch as the exportFail toast.
            Uri uri = FileProvider.getUriForFile(activity, "com.melreza.office.fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime == null || mime.length() == 0 ? "*/*" : mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TITLE, name);
            // The grant travels with the ClipData, so the app picked in the chooser can read it.
            send.setClipData(ClipData.newRawUri(name, uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser title is the "exportTo" text followed directly by name, with nothing
            // added between them.
            chooser = Intent.createChooser(send, Tr.s(activity, "exportTo") + name);
            // The grant is set on the chooser too, not only on the inner send intent.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) { toast(Tr.s(activity, "exportFail")); return; }
        // The intent is built on the calling thread, but the chooser is started on the UI thread.
        // If no activity can start it, the user gets the exportFail toast.
        activity.runOnUiThread(() -> {
            try { activity.startActivity(chooser); }
            catch (Exception e) { toast(Tr.s(activity, "exportFail")); }
        });
    }

    /**
     * Saves the page's text as a file in the public Downloads folder. Up to Android 9 that needs the
     * storage permission: it is asked first and onRequestPermissionsResult calls writeExportFile.
     */
    void startExport(String name, String content, String mime) {
        // Applies to API 28 and below only; later systems write to Downloads without this
        // permission.
        if (Build.VERSION.SDK_INT <= 28 && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Kept on the activity for the permission callback. A second startExport before the
            // answer overwrites these values.
            activity.pendingExportName = name;
            activity.pendingExportText = content;
            activity.pendingExportMime = mime;
            activity.runOnUiThread(() -> activity.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.WRITE_PERM_REQUEST));
            return;
        }
        writeExportFile(name, content, mime);
    }

    /** Writes the file off the UI thread; a denied permission ends as "export failed". */
    void writeExportFile(String name, String content, String mime) {
        Bg.WORK.execute(() -> {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // DocExport.safeName falls back to "export.txt".
            File out = new File(dir, DocExport.safeName(name, "export.txt"));
            try {
                // A missing folder that cannot be created is thrown as an IOException, so it ends
                // in the same toast as a failed write.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("dir");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    // FileOutputStream truncates an existing file of the same name, so the new
                    // text replaces it.
                    fos.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) { toast(Tr.s(activity, "exportFail")); return; }
            // The scan lists the new file in the system's Downloads view.
            MediaScannerConnection.scanFile(activity, new String[]{out.getAbsolutePath()},
                new String[]{mime == null || mime.length() == 0 ? "text/plain" : mime}, null);
            toast(Tr.s(activity, "exported") + ": " + out.getName());
        });
    }

    /**
     * True from doPrint until the latest HTML job ends or its renderer dies; printPdf never sets
     * it.
     */
    boolean printing() { return printJob; }

    /**
     * Prints HTML: loads it into printView, an off-screen WebView with its own client, and hands
     * its print adapter to the PrintManager once loaded. Runs on the UI thread.
     */
    void doPrint(String html, String jobName) {
        // A null or empty job name becomes "SUOFI"; printPdf uses the same default.
        final String job = jobName == null || jobName.length() == 0 ? "SUOFI" : jobName;
        // An earlier job keeps its own WebView until the print framework is done with it.
        WebView v = new WebView(activity);
        // Replacing printView is how an earlier page still loading learns in onPageFinished that
        // it was superseded.
        activity.printView = v;
        printJob = true;
        v.setWebViewClient(new WebViewClient() {
            private boolean sent;
            @Override public void onPageFinished(WebView view, String url) {
                // onPageFinished may come more than once for one load; one job is printed.
                if (sent) return;
                sent = true;
                // A newer doPrint took over before this page loaded.
                if (view != activity.printView) { view.destroy(); return; }
                // If the PrintManager refuses the job, onFinish will never come, so the view is
                // ended right here.
                if (!print(job, htmlAdapter(view, job))) endPrint(view);
            }
            @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail d) {
                // Only the latest job clears the flag. Returning true tells WebView the crash was
                // handled, so the app process is not killed.
                if (view == activity.printView) printJob = false;
                activity.onRendererGone(view);
                return true;
            }
        });
        // With no base URL, relative links in the HTML have nothing to resolve against; null html
        // prints an empty page.
        v.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }

    /** Prints a PDF file through an adapter that writes the file's bytes. */
    void printPdf(File pdf, String name) {
        final String job = name == null || name.length() == 0 ? "SUOFI" : name;
        print(job, new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs, CancellationSignal cancel,
                                           LayoutResultCallback cb, Bundle extras) {
                // A cancelled layout is reported as cancelled, not as finished.
                if (cancel != null && cancel.isCanceled()) { cb.onLayoutCancelled(); return; }
                // The page count is left unknown because the PDF is not parsed. true marks the
                // layout as changed, so the framework asks for a write.
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(job)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor dest, CancellationSignal cancel,
                                          WriteResultCallback cb) {
                // Copies the PDF to the descriptor as-is, checking for cancel before each 64 KiB
                // chunk.
                try (InputStream in = new FileInputStream(pdf);
                     OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                    byte[] b = new byte[65536]; int r;
                    while ((r = in.read(b)) > 0) {
                        if (cancel != null && cancel.isCanceled()) { cb.onWriteCancelled(); return; }
                        out.write(b, 0, r);
                    }
                } catch (Exception e) { cb.onWriteFailed(e.getMessage()); return; }
                // Reports all pages whatever range was asked for, since the whole file was
                // written.
                cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        });
    }

    /** Hands adapter to the PrintManager; false (after telling the user) when that fails. */
    private boolean print(String job, PrintDocumentAdapter adapter) {
        try {
            PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // Default attributes, so paper size and other settings are left to the system print
            // dialog.
            pm.print(job, adapter, new PrintAttributes.Builder().build());
            return true;
        } catch (Exception e) {
            toast(Tr.s(activity, "cantPrint"));
            return false;
        }
    }

    /** The WebView's adapter, ending the HTML job when the print framework is done with it. */
    private PrintDocumentAdapter htmlAdapter(WebView view, String job) {
        // The WebView's own adapter does the work; the wrapper only adds endPrint after onFinish.
        final PrintDocumentAdapter a = view.createPrintDocumentAdapter(job);
        return new PrintDocumentAdapter() {
            @Override public void onStart() { a.onStart(); }
            @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
                                           LayoutResultCallback cb, Bundle e) { a.onLayout(o, n, c, cb, e); }
            @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c,
                                          WriteResultCallback cb) { a.onWrite(p, d, c, cb); }
            @Override public void onFinish() { a.onFinish(); endPrint(view); }
        };
    }

    /** An HTML job is over: its WebView goes, and timers may pause again if it was the latest. */
    private void endPrint(WebView view) {
        // An older job only destroys its own view and leaves the newer job's printView and flag
        // alone.
        if (view == activity.printView) {
            activity.printView = null;
            printJob = false;
        }
        view.destroy();
    }

    /**
     * Sets the alarm of reminder id to fire ReminderReceiver at triggerAt, exact where ExactAlarm
     * allows it, else allowed while idle. A new alarm for the same id replaces the old one.
     */
    static void scheduleOne(Context ctx, String id, String title, String text, long triggerAt) {
        // An empty or null id is ignored, since the id identifies the alarm.
        if (id == null || id.length() == 0) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = ReminderReceiver.intent(ctx, ReminderReceiver.ACTION_REMIND, id)
            .putExtra("title", title == null ? "" : title)
            .putExtra("text", text == null ? "" : text);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, so rescheduling an
        // id updates its title and text. FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent p = PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // RTC_WAKEUP reads triggerAt as epoch milliseconds on the wall clock and wakes the
            // device.
            if (ExactAlarm.allowed(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, p);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, p);
        } catch (SecurityException se) {
            // If the exact call is refused anyway, the inexact idle-allowed alarm is set instead.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, p);
        }
    }

    /**
     * Keeps the page's reminder list as given: a JSON array of {id, title, text, at}, at in epoch
     * milliseconds. Null keeps an empty list.
     */
    static void saveReminderList(Context ctx, String json) {
        // commit writes before returning, so a rescheduleSaved call right after reads the new
        // list.
        OfficeStore.prefs(ctx).edit().putString("remind_list", json == null ? "[]" : json).commit();
    }

    /**
     * Sets an alarm for each entry of the kept list still ahead, and cancels the alarms of the ids
     * that were in the list last time and left it ("remind_ids"). Also runs after a reboot.
     */
    static void rescheduleSaved(Context ctx) {
        SharedPreferences sp = OfficeStore.prefs(ctx);
        JSONArray list = UrgentCheck.arr(sp.getString("remind_list", "[]"));
        JSONArray before = UrgentCheck.arr(sp.getString("remind_ids", "[]"));
        long now = System.currentTimeMillis();
        HashSet<String> ids = new HashSet<>();
        JSONArray keep = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            String id = r == null ? "" : r.optString("id", "");
            // Skips empty ids and repeats, so the first entry wins. For example, with
            // [{"id":"a","at":T1},{"id":"a","at":T2}], only T1 is scheduled.
            if (id.length() == 0 || !ids.add(id)) continue;
            keep.put(id);
            long at = r.optLong("at", 0);
            // An entry whose time has passed, or that has no at, gets no new alarm. It still stays
            // in keep, so its alarm is not cancelled below.
            if (at > now) scheduleOne(ctx, id, r.optString("title", ""), r.optString("text", ""), at);
        }
        for (int i = 0; i < before.length(); i++) {
            String id = before.optString(i, "");
            // Only ids that were scheduled last time and are missing now have their alarms
            // cancelled.
            if (id.length() > 0 && !ids.contains(id)) ReminderReceiver.cancelAlarm(ctx, id);
        }
        // keep becomes the "before" list of the next run.
        sp.edit().putString("remind_ids", keep.toString()).commit();
    }
}
