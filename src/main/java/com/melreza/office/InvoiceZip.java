/*
 * Builds one zip from a JSON list of documents off the UI thread and offers it through the share
 * chooser. run hands the work to the background executor. runNow parses the list and asks open for
 * each entry's bytes: a stored doc file, a freshly drawn invoice PDF, or UTF-8 text. It then
 * copies those bytes into a zip entry. Every invoice is drawn into the same scratch PDF in the
 * cache, so entries are handled strictly one after another and the scratch file is deleted after
 * each. The run ends in a failure toast, a nothing-exported toast, or exportFrom.
 */
package com.melreza.office;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The page's invoice data exported in one zip. */
final class InvoiceZip {
    private InvoiceZip() {}

    /**
     * docs is a JSON list of entries, each put in the zip under its "name": a stored doc
     * {"name","id"}, an invoice drawn by InvoicePdf {"name","invoice":{...}}, or a text such as a
     * CSV {"name","text"}. Zipped on the background executor, as DocExport.shareMany does.
     */
    static void run(MainActivity activity, String docs, String base) {
        Bg.WORK.execute(new Runnable() { public void run() { runNow(activity, docs, base); } });
    }

    private static void runNow(MainActivity activity, String docs, String base) {
        // A null list is read as empty, which ends at the "gone" toast. Malformed JSON stops with
        // the "fail" toast before any file is created.
        JSONArray arr; try { arr = new JSONArray(docs == null ? "[]" : docs); }
        catch (Exception e) { activity.pay.toast(DocExport.msg(activity, "fail")); return; }
        base = DocExport.safeName(base, "facturas.zip");
        File dir = new File(activity.getCacheDir(), "export"); if (!dir.exists()) dir.mkdirs();
        // Invoices are drawn to this file one at a time and removed once zipped.
        File drawn = new File(activity.getCacheDir(), "invoice-zip.pdf");
        // used is shared by every DocExport.zipName call for this one zip. n counts only the
        // entries actually written.
        File out = new File(dir, base); HashSet<String> used = new HashSet<>(); int n = 0;
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i); if (item == null) continue;
                // An entry that can't be read or drawn is left out and the rest stay in the zip.
                try (InputStream in = open(activity, item, drawn)) {
                    if (in == null) continue;
                    z.putNextEntry(new ZipEntry(DocExport.zipName(used, item.optString("name", ""))));
                    // Copies in 64 KiB chunks until read reports the end of the stream.
                    byte[] b = new byte[65536]; int r; while ((r = in.read(b)) > 0) z.write(b, 0, r);
                    z.closeEntry(); n++;
                } catch (Exception skipped) {
                } finally { drawn.delete(); }
            }
        } catch (Exception e) { activity.pay.toast(DocExport.msg(activity, "fail")); return; }
        // The list was empty or every entry was skipped, so the zip that was written is not
        // offered for sharing.
        if (n == 0) { activity.pay.toast(DocExport.msg(activity, "gone")); return; }
        activity.pay.exportFrom(base, out, "application/zip");
    }

    /** The entry's bytes, or null when it has none: a missing doc or an invoice that can't be drawn. */
    private static InputStream open(MainActivity activity, JSONObject item, File drawn) throws Exception {
        // Keys are tried in order id, invoice, text, so an entry that has both id and invoice is
        // exported as the stored doc.
        if (item.has("id")) {
            // The id passes through activity.docs.safeDocId before it is joined to the docs
            // directory.
            File src = new File(activity.docs.docsDir(), activity.docs.safeDocId(item.optString("id", "")));
            return src.isFile() ? new FileInputStream(src) : null;
        }
        if (item.has("invoice")) {
            // Always drawn to the same scratch path. runNow deletes it after each entry, so the
            // next invoice never reads leftovers.
            File pdf = InvoicePdf.write(drawn.getParentFile(), drawn.getName(), String.valueOf(item.opt("invoice")));
            return pdf == null ? null : new FileInputStream(pdf);
        }
        if (item.has("text")) return new ByteArrayInputStream(item.optString("text", "").getBytes(StandardCharsets.UTF_8));
        return null;
    }
}
