package com.melreza.office;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/** JS interface exposed to the WebView (bars, store, reminders, location, biometrics, docs and export). */
final class MainBridge extends BridgeUpdate {
    // Last reminder list passed to syncReminders; an identical list skips the whole pass.
    private static volatile String lastReminders;
    MainBridge(MainActivity activity) { super(activity); }

    @JavascriptInterface public boolean sysDark() {
        // Anything other than UI_MODE_NIGHT_NO counts as dark, including UI_MODE_NIGHT_UNDEFINED.
        return (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO;
    }

    @JavascriptInterface public void setBars(String color, boolean physicalDark) {
        if (!isTrusted()) return; int c; try { c = Color.parseColor(color); } catch (Exception e) { return; }
        // Alpha is forced to opaque whatever the page sends, so "#80112233" becomes 0xFF112233 and
        // the bars are never drawn see-through.
        activity.applyBars(0xFF000000 | c, physicalDark);
    }

    @JavascriptInterface public void setBarsSee(String color, boolean screenDark) {
        if (!isTrusted()) return; int c; try { c = Color.parseColor(color); } catch (Exception e) { return; }
        activity.applyBarsSee(0xFF000000 | c, screenDark);
    }

    /**
     * Gated calls read as an empty store rather than null.
     */
    @JavascriptInterface public String read() { return isTrusted() ? OfficeStore.readText(activity) : ""; }
    @JavascriptInterface public boolean write(String json) { return isTrusted() && OfficeStore.writeText(activity, json); }

    /** Version of the shared store (see OfficeStore.version). */
    @JavascriptInterface public long storeVersion() { return isTrusted() ? OfficeStore.version() : 0; }

    /** On-device translation (see MlTranslate). */
    @JavascriptInterface public void translate(String reqId, String srcLang, String tgtLang,
                                               String srcText, String network) {
        if (!isTrusted()) return;
        // Without a request id the result would have no callback, so the call is dropped.
        if (reqId != null) MlTranslate.start(activity, reqId, srcLang, tgtLang, srcText, network);
    }
    /** On-device OCR of a stored document (see OcrDoc). */
    @JavascriptInterface public void ocrDoc(String reqId, String docId, String mime) {
        if (!isTrusted()) return;
        // A null request id drops the request.
        if (reqId != null) OcrDoc.start(activity, reqId, docId, mime);
    }

    /** Schedule an exact alarm that posts a reminder notification. */
    @JavascriptInterface public void schedule(String id, String title, String text, long triggerAt) {
        if (!isTrusted()) return;
        // The permission prompt is posted to the UI thread, so the alarm is scheduled without
        // waiting for the user's answer.
        askNotify();
        MainPay.scheduleOne(activity, id, title, text, triggerAt);
    }
    @JavascriptInterface public void cancel(String id) { if (isTrusted()) ReminderReceiver.silence(activity, id); }

    /** Persist the reminder list and reschedule them all, off the Binder thread. Skips the
        whole pass if the list is identical to the last one. */
    @JavascriptInterface public void syncReminders(String json) {
        // A null list is never skipped, because the equality test only runs on a non-null string.
        if (!isTrusted() || json != null && json.equals(lastReminders)) return;
        // The marker is set before the background save runs, so a repeat of the same list is
        // skipped even while the first pass is still queued.
        lastReminders = json;
        if (json != null && json.indexOf('{') >= 0) askNotify();   // at least one reminder in the list
        // The application context is captured so the queued task does not reach into the activity.
        final Context app = activity.getApplicationContext();
        Bg.SERIAL.execute(() -> {
            // Save comes first because rescheduleSaved reads back the stored list, not the json
            // passed here.
            MainPay.saveReminderList(app, json);
            MainPay.rescheduleSaved(app);
        });
    }

    @JavascriptInterface public boolean exactAlarmOk() { return isTrusted() && ExactAlarm.allowed(activity); }
    @JavascriptInterface public boolean fullScreenOk() { return isTrusted() && ExactAlarm.fullScreenAllowed(activity); }
    @JavascriptInterface public boolean overlayOk() { return isTrusted() && ExactAlarm.overlayAllowed(activity); }
    /** Open the matching system settings screen. */
    @JavascriptInterface public void openOverlaySettings() {
        // JavascriptInterface methods are called off the UI thread, so anything that starts an
        // activity or touches views is posted to it.
        if (!isTrusted()) return; activity.runOnUiThread(() -> ExactAlarm.openOverlaySettings(activity));
    }
    @JavascriptInterface public void openFullScreenSettings() {
        if (!isTrusted()) return; activity.runOnUiThread(() -> ExactAlarm.openFullScreenSettings(activity));
    }
    @JavascriptInterface public void openExactAlarmSettings() {
        if (!isTrusted()) return; activity.runOnUiThread(() -> ExactAlarm.openSettings(activity));
    }

    /** Ask for notification permission on the UI thread. */
    private void askNotify() {
        activity.runOnUiThread(() -> activity.loc.askNotifyPermission());
    }

    /** Export a generated file. */
    @JavascriptInterface public void exportFile(String name, String content, String mime) {
        if (!isTrusted()) return; activity.pay.startExport(name, content, mime); }

    /** Print an HTML document through the system print framework, on the UI thread. */
    @JavascriptInterface public void printHtml(String html, String jobName) {
        if (!isTrusted()) return; activity.runOnUiThread(() -> activity.pay.doPrint(html, jobName)); }

    /** Open the system DIALER for a number. ACTION_DIAL needs no CALL_PHONE permission:
        it lands on the dial pad with the number filled in, the user still taps call. */
    @JavascriptInterface public void dial(String tel) {
        if (!isTrusted()) return;
        // An empty number would open a bare dial pad, so it is ignored.
        if (tel == null || tel.length() == 0) return;
        Intent i = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + tel));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    /** Open the device contacts app with this contact pre-filled. */
    @JavascriptInterface public void openContact(String tel, String name) {
        if (!isTrusted()) return; ContactOpen.open(activity, tel, name); }

    /** Put text on the system clipboard. */
    @JavascriptInterface public void copyText(String text) {
        if (!isTrusted()) return;
        // A null argument clears the clipboard to empty text rather than failing.
        final String t = (text == null) ? "" : text;
        activity.runOnUiThread(() -> {
            try {
                android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // "SUOFI" is only the clip's label; the copied text is t.
                if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("SUOFI", t));
            } catch (Exception ignore) {}
        });
    }

    /** Forward-geocode a free-text address. */
    @JavascriptInterface public void geocode(String query, String reqId) {
        if (!isTrusted()) return; activity.loc.geocode(query == null ? "" : query, reqId); }

    /** Current position for the JS callback reqId; asks for location permission when missing. */
    @JavascriptInterface public void getLocation(String reqId) {
        // The id is stored on the activity rather than passed along, because when permission is
        // missing the location is only started from the permission result; a second call before
        // then replaces the id.
        if (!isTrusted()) return; activity.pendingLocId = reqId == null ? "" : reqId;
        activity.runOnUiThread(() -> {
        // Either fine or coarse permission is enough; the request is made only when both are
        // missing.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
         && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // freshReq records which kind of fix to start once permission comes back.
            activity.loc.freshReq = false; activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOC_PERM_REQUEST);
        } else activity.loc.startLoc(activity.pendingLocId, false);
        });
    }

    /** Like getLocation, but asks for a fresh fix. */
    @JavascriptInterface public void getFreshLocation(String reqId) {
        if (!isTrusted()) return; activity.pendingLocId = reqId == null ? "" : reqId;
        activity.runOnUiThread(() -> {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
         && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.loc.freshReq = true; activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOC_PERM_REQUEST);
        } else activity.loc.startLoc(activity.pendingLocId, true);
        });
    }

    /** Start following the position live. */
    @JavascriptInterface public void watchLocation() {
        // The wish to watch is recorded even when permission must be asked first.
        if (!isTrusted()) return; activity.locWantWatch = true;
        activity.runOnUiThread(() -> {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
             && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOC_PERM_REQUEST);
            } else activity.loc.startWatch();
        });
    }

    @JavascriptInterface public void stopLocationWatch() {
        if (!isTrusted()) return; activity.runOnUiThread(() -> activity.loc.stopWatch()); }

    /** Open a URL in the system handler. */
    @JavascriptInterface public void openUrl(String url) {
        if (!isTrusted() || url == null || url.length() == 0) return;
        /* Not a generic Android launcher: only user-facing schemes are allowed. */
        String u = url.trim().toLowerCase(Locale.US);
        if (!(u.startsWith("https://") || u.startsWith("http://")
                || u.startsWith("mailto:") || u.startsWith("tel:"))) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url.trim()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) { activity.pay.toast(Tr.s(activity, "cantOpen")); }
    }

    @JavascriptInterface public boolean bioAvailable() {
        if (!isTrusted()) return false;
        try {
            // BiometricManager exists from Android Q; older devices only count enrolled
            // fingerprints.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final BiometricManager bm = activity.getSystemService(BiometricManager.class);
                return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
            final FingerprintManager fp = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            return fp != null && fp.isHardwareDetected() && fp.hasEnrolledFingerprints();
        } catch (Throwable t) { return false; }
    }

    /** Request a biometric check and deliver the result back via the JS callback `reqId` */
    @JavascriptInterface public void bioAuth(String reqId) {
        if (!isTrusted()) return; activity.runOnUiThread(() -> activity.loc.startBiometric(reqId == null ? "" : reqId)); }

    /** Can this device authenticate at all (biometrics OR a secure device lock)? */
    @JavascriptInterface public boolean canDeviceAuth() {
        if (!isTrusted()) return false;
        if (bioAvailable()) return true;                 // fingerprint/face path
        // Below API 29 a device with only a screen lock reports false, since the lock check is not
        // attempted.
        try { if (Build.VERSION.SDK_INT >= 29) {
            final KeyguardManager km = activity.getSystemService(KeyguardManager.class);
            return km != null && km.isDeviceSecure();    // fallback: device lock set → can auth
        } } catch (Throwable ignore) {}
        return false;
    }

    /** Ask the user to authenticate with this device, showing the given reason. */
    @JavascriptInterface public void bioAuthFor(String reqId, String reason) {
        if (!isTrusted()) return;
        activity.runOnUiThread(() -> activity.loc.startBiometric(reqId == null ? "" : reqId, reason, true));
    }

    /** Store a library doc in app-owned storage. */
    @JavascriptInterface public String saveDoc(String id, String mime, String dataUrl) {
        if (!isTrusted()) return ""; return activity.docs.writeDocFile(id, mime, dataUrl); }

    /** ABSOLUTE path of the stored copy. Empty = not stored. */
    @JavascriptInterface public String docPath(String id) {
        if (!isTrusted()) return "";
        File f = new File(activity.docs.docsDir(), activity.docs.safeDocId(id));
        return f.exists() ? f.getAbsolutePath() : "";
    }
    /** Paths of the stored copies for a whole list of ids in one bridge call. */
    @JavascriptInterface public String docPaths(String idsJson) {
        // An empty JSON object keeps the page's parser working when the bridge is gated.
        if (!isTrusted()) return "{}";
        return activity.docs.docPaths(idsJson);
    }
    /** Last-write time of the stored copy. */
    @JavascriptInterface public long docMtime(String id) {
        if (!isTrusted()) return 0L;
        return activity.docs.docMtime(id);
    }

    @JavascriptInterface public String readDoc(String id) {
        if (!isTrusted()) return ""; return activity.docs.readDocFile(id); }

    @JavascriptInterface public void deleteDoc(String id) {
        if (!isTrusted()) return; activity.docs.deleteDocFile(id); }

    /** Open a stored doc outside the app. */
    @JavascriptInterface public void openDoc(String id, String mime) {
        if (!isTrusted()) return;
        activity.runOnUiThread(() -> activity.docs.openDocFile(id, mime));
    }

    /** Render the pages of a stored PDF. */
    @JavascriptInterface public String renderPdf(String id) {
        if (!isTrusted()) return ""; return activity.docs.renderPdfPages(id); }

    /** ABSOLUTE path of one rendered page. Empty when that page is missing. */
    @JavascriptInterface public String pdfPagePath(String id, int page) {
        if (!isTrusted()) return "";
        File f = activity.docs.pdfPageFile(id, page);
        // pdfPageFile may return null, which is reported like a missing page.
        return (f != null && f.exists()) ? f.getAbsolutePath() : "";
    }

    /** Suggested signature spots for a stored PDF. */
    @JavascriptInterface public String suggestSignSpots(String id) {
        if (!isTrusted()) return "";
        return activity.docs.findSignSpots(id);
    }

    /** Export the signed PDF (the stored original + the placed spots stamped by SignedPdf). */
    @JavascriptInterface public void exportSignedPdf(String id, String name, String spots) {
        if (!isTrusted()) return;
        Bg.WORK.execute(() -> {
            File out = SignedPdf.write(activity.docs, id, spots);
            if (out != null && out.exists()) activity.pay.exportFrom(MainDocs.pdfFileName(name), out, "application/pdf");
            else activity.pay.toast(Tr.s(activity, "exportFail"));
        });
    }

    /** Print the signed PDF through the system print framework. */
    @JavascriptInterface public void printSignedPdf(String id, String name, String spots) {
        if (!isTrusted()) return;
        Bg.WORK.execute(() -> {
            File pdf = SignedPdf.write(activity.docs, id, spots);
            // The Toast is created here because the PDF was written on a worker thread.
            activity.runOnUiThread(() -> {
                if (pdf != null && pdf.exists()) activity.pay.printPdf(pdf,
                    (name == null || name.length() == 0) ? "SUOFI" : name);
                else Toast.makeText(activity, Tr.s(activity, "cantPrint"), Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** Post the app's own signature notification. */
    @JavascriptInterface public void notifyNow(String id, String title, String body) {
        if (!isTrusted()) return;
        // Null arguments are replaced so the notification code never sees null.
        final String fId = id == null ? "" : id;
        final String t = title == null ? "SUOFI" : title;
        final String b = body == null ? "" : body;
        activity.runOnUiThread(() -> MainDocs.postSignNotify(activity, fId, t, b));
    }

    /** Export a library doc that is already stored in app-owned storage. */
    @JavascriptInterface public void exportSavedDoc(String id, String name, String mime) {
        if (!isTrusted()) return;
        DocExport.share(activity, id, name, mime);
    }

    /** Export several stored library docs at once (DocExport.shareMany). */
    @JavascriptInterface public void exportSavedDocs(String ids, String base) {
        if (!isTrusted()) return;
        DocExport.shareMany(activity, ids, base);
    }

    /** Export the invoice data in one zip (InvoiceZip). */
    @JavascriptInterface public void exportInvoiceZip(String docs, String base) {
        if (!isTrusted()) return;
        InvoiceZip.run(activity, docs, base);
    }

    /** Local PDF work for payroll (PdfSplit): split, clean or thumbnails. The JSON reply
        lands through deliverHttp. Off the UI thread. */
    @JavascriptInterface public void payrollJob(String reqId, String kind, String doc, String plan) {
        if (!isTrusted()) return;
        Bg.WORK.execute(() -> {
            String json;
            try {
                // Any kind other than "split" or "clean" runs thumbs.
                if ("split".equals(kind))       json = PdfSplit.split(activity.docs, doc, plan);
                else if ("clean".equals(kind))  json = PdfSplit.clean(activity.docs, doc);
                else                            json = PdfSplit.thumbs(activity.docs, doc);
            } catch (Throwable t) { json = "{\"ok\":false,\"error\":\"fail\"}"; }
            activity.loc.deliverHttp(reqId, json);
        });
    }

    /** Invoice export as a PDF (InvoicePdf), off the UI thread. */
    @JavascriptInterface public void exportInvoicePdf(String filename, String json) {
        if (!isTrusted()) return;
        Bg.WORK.execute(() -> {
            String fn = DocExport.safeName(filename, "factura.pdf");
            File out = InvoicePdf.write(new File(activity.getCacheDir(), "export"), fn, json);
            if (out != null && out.exists()) activity.pay.exportFrom(fn, out, "application/pdf");
            else activity.pay.toast(Tr.s(activity, "exportFail"));
        });
    }

    /** Same InvoicePdf render as exportInvoicePdf, but the bytes are stored as a library doc
        under docId; "ok" or "" goes back through deliverHttp. */
    @JavascriptInterface public void invoicePdfDoc(String reqId, String docId, String json) {
        if (!isTrusted()) return;
        Bg.WORK.execute(() -> {
            // Stays "" on any failure, which the page reads as not stored.
            String ok = "";
            try {
                File out = InvoicePdf.write(new File(activity.getCacheDir(), "export"), "factura-doc.pdf", json);
                if (out != null && out.exists()) {
                    // The cast assumes the rendered PDF is under 2 GB; if the file is shorter than
                    // its reported length, readFully throws and the reply stays "".
                    byte[] b = new byte[(int) out.length()];
                    DataInputStream in = new DataInputStream(new FileInputStream(out));
                    try { in.readFully(b); } finally { in.close(); }
                    // The bytes are wrapped as a base64 data URL so they take the same
                    // writeDocFile path as saveDoc; NO_WRAP keeps the URL on one line, and only an
                    // exact "ok" reply counts as success.
                    if ("ok".equals(activity.docs.writeDocFile(docId, "application/pdf",
                            "data:application/pdf;base64," + Base64.encodeToString(b, Base64.NO_WRAP))))
                        ok = "ok";
                }
            } catch (Throwable ignore) {}
            // Always called exactly once, with "ok" or "", so the page callback is never left
            // waiting.
            activity.loc.deliverHttp(reqId, ok);
        });
    }

    /** Certificate handling on-device (CertTool). Bytes cross the bridge as base64.
     *  certCheck validates and returns the page's json; certInstall opens the system installer. */
    @JavascriptInterface public String certCheck(String b64, String pwd) {
        if (!isTrusted()) return "{\"ok\":false,\"err\":\"bad\"}";
        // Bound the input before Base64.decode allocates.
        if (b64 == null || b64.length() > 400 * 1024) return "{\"ok\":false,\"err\":\"bad\"}";
        try { return CertTool.check(Base64.decode(b64, Base64.DEFAULT), pwd); }
        catch (Throwable t) { return "{\"ok\":false,\"err\":\"bad\"}"; }
    }
    @JavascriptInterface public boolean certInstall(String b64, String name) {
        if (!isTrusted()) return false;
        // Same bound as certCheck.
        if (b64 == null || b64.length() > 400 * 1024) return false;
        // Decoding happens on the calling thread, so bad base64 returns false at once; true only
        // means the installer was queued, and a failed install surfaces as a toast.
        final byte[] data; try { data = Base64.decode(b64, Base64.DEFAULT); } catch (Throwable t) { return false; }
        activity.runOnUiThread(() -> { if (!CertTool.install(activity, data, name)) activity.pay.toast(Tr.s(activity, "exportFail")); });
        return true;
    }

    /** Export base64 file content built by the page, off the UI thread. */
    @JavascriptInterface public void exportBase64(String filename, String b64, String mime) {
        if (!isTrusted()) return;
        // 16 * 1024 * 1024 base64 characters cap the decoded file at about 12,582,912 bytes; an
        // oversized payload returns silently with no toast.
        if (b64 == null || b64.length() > 16 * 1024 * 1024) return;
        Bg.WORK.execute(() -> {
            String fn = DocExport.safeName(filename, "export.pdf");
            File dir = new File(activity.getCacheDir(), "export");
            File out = new File(dir, fn);
            try {
                // The export folder is created on first use; failure is reported like any other
                // write error.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("dir");
                byte[] img = Base64.decode(b64, Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(out);
                try { fos.write(img); } finally { fos.close(); }
            } catch (Throwable t) { activity.pay.toast(Tr.s(activity, "exportFail")); return; }
            // Reached only after the file is fully written, since any earlier failure returns from
            // the catch; an empty or null mime falls back to application/pdf.
            activity.pay.exportFrom(fn, out, (mime != null && mime.length() != 0) ? mime : "application/pdf");
        });
    }

    /** Work-time record export as a PDF (JornadaPdf), off the UI thread. */
    @JavascriptInterface public void exportJornadaPdf(String filename, String json) {
        if (!isTrusted()) return;
        Bg.WORK.execute(() -> {
            String fn = DocExport.safeName(filename, "registro-jornada.pdf");
            File out = JornadaPdf.write(new File(activity.getCacheDir(), "export"), fn, json);
            if (out != null && out.exists()) activity.pay.exportFrom(fn, out, "application/pdf");
            else activity.pay.toast(Tr.s(activity, "exportFail"));
        });
    }
}
