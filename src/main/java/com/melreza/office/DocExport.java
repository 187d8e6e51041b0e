/*
 * Shares stored documents, either one by id or several packed into a zip under the cache "export"
 * folder, through activity.pay.exportFrom. Both public share methods hand their work to Bg.WORK.
 * File paths are resolved from ids through activity.docs and never taken from the page. safeName
 * and zipName turn user-supplied names into file and entry names.
 */
package com.melreza.office;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocExport {

  static void shareMany(MainActivity activity, String json, String base) {
    Bg.WORK.execute(new Runnable() { public void run() { shareManyNow(activity, json, base); } });
  }

  private static void shareManyNow(MainActivity activity, String json, String base) {
    JSONArray arr; try { arr = new JSONArray(json == null ? "[]" : json); }
    catch (Exception e) { activity.pay.toast(msg(activity, "fail")); return; }
    base = safeName(base, "docs.zip");
    File dir = new File(activity.getCacheDir(), "export"); if (!dir.exists()) dir.mkdirs();
    File out = new File(dir, base); HashSet<String> used = new HashSet<>(); int n = 0;
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
      for (int i = 0; i < arr.length(); i++) {
        JSONObject item = arr.optJSONObject(i); if (item == null) continue;
        File src = new File(activity.docs.docsDir(), activity.docs.safeDocId(item.optString("id", "")));
        if (!src.exists()) continue;
        // Un documento que falla se omite y el resto sigue en el zip.
        try {
          z.putNextEntry(new ZipEntry(zipName(used, item.optString("name", ""))));
          try (FileInputStream in = new FileInputStream(src)) {
            byte[] b = new byte[65536]; int r; while ((r = in.read(b)) > 0) z.write(b, 0, r);
          }
          z.closeEntry(); n++;
        } catch (Exception skipped) {}
      }
    } catch (Exception e) { activity.pay.toast(msg(activity, "fail")); return; }
    // If nothing was written, because ids were missing or every copy failed, the file is reported
    // as gone instead of sharing an empty zip.
    if (n == 0) { activity.pay.toast(msg(activity, "gone")); return; }
    activity.pay.exportFrom(base, out, "application/zip");
  }

  static String msg(MainActivity activity, String code) {
    // Any code other than "fail" maps to the file-gone message.
    return Tr.s(activity, "fail".equals(code) ? "exportFail" : "fileGone");
  }

  static String safeName(String value, String fallback) {
    // Characters other than letters, digits, space, dot, underscore and hyphen become "_", runs of
    // ".." collapse and leading dots are removed, so "../a.pdf" becomes "_a.pdf".
    String s = value == null ? "" : value.replaceAll("[^\\p{L}\\p{N} ._-]", "_");
    while (s.contains("..")) s = s.replace("..", ".");
    s = s.trim(); while (s.startsWith(".")) s = s.substring(1).trim();
    // Names over 80 characters are cut to 80, keeping an extension of up to 10 characters
    // including the dot. A 100-character ".pdf" name keeps its first 76 characters plus ".pdf".
    if (s.length() > 80) { int d = s.lastIndexOf('.'); String e = d > 0 && s.length() - d <= 10 ? s.substring(d) : ""; s = s.substring(0, 80 - e.length()).trim() + e; }
    return s.length() == 0 ? fallback : s;
  }

  static String zipName(HashSet<String> used, String name) {
    String base = safeName(name, "file"), out = base; int n = 2;
    // Duplicates get a counter before the extension: a second "a.pdf" becomes "a-2.pdf" and a
    // third becomes "a-3.pdf".
    while (used.contains(out)) { int d = base.lastIndexOf('.'); out = d > 0 ? base.substring(0, d) + "-" + n + base.substring(d) : base + "-" + n; n++; }
    used.add(out); return out;
  }

  /** Comparte un documento por su id: la ruta se resuelve aquí, no la da el WebView. */
  static void share(MainActivity activity, String id, String name, String attachedMime) {
    Bg.WORK.execute(new Runnable() {
      public void run() {
        File file = new File(activity.docs.docsDir(), activity.docs.safeDocId(id));
        if (!file.exists()) { activity.pay.toast(msg(activity, "gone")); return; }
        String mime = attachedMime == null || attachedMime.length() == 0 ? "*/*" : attachedMime;
        activity.pay.exportFrom(safeName(name, "file"), file, mime);
      }
    });
  }
}
