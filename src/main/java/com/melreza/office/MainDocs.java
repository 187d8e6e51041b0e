/*
 * Stores documents that a WebView hands over as base64 data URLs in an app-private docs folder,
 * with a sidecar ".mime" file per document, and returns them in the same data-URL form. The other
 * helpers work on that same folder: renderPdfPages caches JPEG page images next to each PDF, with
 * a ".src" marker that decides cache hits; docPaths and docMtime report on stored files; and
 * openDocFile passes a file to another app through a FileProvider. Each id goes through safeDocId
 * before a path is built, so file names keep only letters, digits, dot, underscore and dash. The
 * class also builds https share links and posts sign-request notifications.
 */
package com.melreza.office;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** 云盘文件读写、PDF 页图渲染、待签通知与分享链接。
 *  文件以 base64 data-URL 在 WebView 与本机 files/docs/ 之间传递。
 */
final class MainDocs {

    static final String SERVER_IP = "203.0.113.10";
    /**
     * Used when no port is given, and shareUrl swaps it for TLS_PORT; any other port passes
     * through unchanged.
     */
    static final int HTTP_PORT = 19876;
    static final int TLS_PORT = 19877;

    /**
     * Supplies filesDir for the docs folder and the Context for toasts and activity launches.
     */
    final MainActivity activity;

    MainDocs(MainActivity activity) {
        this.activity = activity;
    }

    /** 把签名页地址做成推送链接：去协议/路径 → https:// + 端口(19876→19877 / 显式端口直用) + 路径。 */
    static String shareUrl(String base, int port, String path) {
        String h = base == null ? "" : base.trim();
        if (h.length() == 0) return "";
        if (h.regionMatches(true, 0, "http://", 0, 7)) h = h.substring(7);
        if (h.regionMatches(true, 0, "https://", 0, 8)) h = h.substring(8);
        // Everything from the first slash is dropped, so only host and optional port remain.
        int sl = h.indexOf('/');
        if (sl >= 0) h = h.substring(0, sl);
        if (h.length() == 0) return "";
        // 含冒号却没有点号的主机（无域名的主机:端口等）不接受。
        if (h.indexOf(':') >= 0 && h.indexOf('.') < 0) return "";
        int p = port > 0 ? port : HTTP_PORT;
        int c = h.lastIndexOf(':');
        // A port written inside base overrides the port argument; if it does not parse, p keeps
        // its earlier value and the ":suffix" stays in h.
        if (c > 0) {
            try { p = Integer.parseInt(h.substring(c + 1).trim()); h = h.substring(0, c).trim(); }
            catch (Exception ignored) {}
        }
        int tls = p == HTTP_PORT ? TLS_PORT : p;
        return "https://" + h + ":" + tls + (path.startsWith("/") ? path : "/" + path);
    }

    // ===== 云盘文件 =====
    // 文件以 base64 data-URL 从 WebView 落到本机 filesDir/docs/<id>。
    File docsDir() {
        // Built on every call, so the folder is recreated if something has removed it.
        File d = new File(activity.getFilesDir(), "docs");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    String safeDocId(String id) {
        if (id == null) return "";
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** 写入 docs/<id> 与 docs/<id>.mime。返回 "ok" 或 "fail"。 */
    String writeDocFile(String id, String mime, String dataUrl) {
        try {
            String fid = safeDocId(id);
            if (fid.length() == 0 || dataUrl == null) return "fail";
            int comma = dataUrl.indexOf(',');
            // Input with a "data:" prefix and a comma keeps only the part after the comma; any
            // other input is decoded whole as base64.
            String b64 = dataUrl.startsWith("data:") && comma > 0 ? dataUrl.substring(comma + 1) : dataUrl;
            // Malformed base64 makes decode throw, and the catch below turns that into "fail".
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) return "fail";
            // 先写临时文件并 sync 落盘，长度核对无误后再重命名为正式文件，
            // 避免留下半截的正式文件。
            File tmp = new File(docsDir(), fid + ".part");
            FileOutputStream tfos = new FileOutputStream(tmp);
            try {
                tfos.write(bytes);
                tfos.getFD().sync();
            } finally {
                tfos.close();
            }
            File dest = new File(docsDir(), fid);
            // A short write is caught here before the existing file is touched.
            if (tmp.length() != bytes.length) { tmp.delete(); return "fail"; }
            if (!tmp.renameTo(dest)) {
                // 重命名失败时删掉旧文件再试一次
                if (!dest.delete() || !tmp.renameTo(dest)) { tmp.delete(); return "fail"; }
            }
            // The mime sidecar is written only after the data file is in place; a null mime is
            // stored as an empty file, and readDocFile then falls back to
            // application/octet-stream.
            try (FileOutputStream ofos = new FileOutputStream(new File(docsDir(), fid + ".mime"))) {
                ofos.write((mime == null ? "" : mime).getBytes(StandardCharsets.UTF_8));
            }
            return "ok";
        } catch (Exception e) {
            return "fail";
        }
    }

    /** 读回文件，返回 data-URL；文件不存在或过大返回空串。 */
    String readDocFile(String id) {
        try {
            String fid = safeDocId(id);
            File f = new File(docsDir(), fid);
            // Files over 1,200,000 bytes return "", the same result as a missing file.
            if (!f.exists() || f.length() > 1_200_000L) return "";
            String mime = "application/octet-stream";
            File mimeFile = new File(docsDir(), fid + ".mime");
            if (mimeFile.exists()) {
                try (FileInputStream mfis = new FileInputStream(mimeFile)) {
                    byte[] mb = new byte[(int) mimeFile.length()];
                    int rm = mfis.read(mb);
                    if (rm > 0) mime = new String(mb, 0, rm, StandardCharsets.UTF_8).trim();
                }
            }
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] bytes = new byte[(int) f.length()];
                int r = fis.read(bytes);
                // A single read call is used, so an empty file gives "".
                if (r <= 0) return "";
                // NO_WRAP keeps line breaks out of the data URL.
                String b64 = Base64.encodeToString(bytes, 0, r, Base64.NO_WRAP);
                return "data:" + mime + ";base64," + b64;
            }
        } catch (Exception e) {
            return "";
        }
    }

    void deleteDocFile(String id) {
        String fid = safeDocId(id);
        if (fid.length() == 0) return;
        File f = new File(docsDir(), fid); File m = new File(docsDir(), fid + ".mime");
        // Only the data and mime files are removed; cached page images and their .src markers
        // stay.
        if (f.exists()) f.delete(); if (m.exists()) m.delete();
    }

    /** 云盘文件 id 的最近修改时间（ms），无则 0。 */
    long docMtime(String id) {
        String fid = safeDocId(id);
        if (fid.length() == 0) return 0;
        File f = new File(docsDir(), fid);
        return f.exists() ? f.lastModified() : 0;
    }

    /** 批量取云盘文件本机绝对路径：{"<docId>":"<path>",...}，不存在给空串。 */
    String docPaths(String idsJson) {
        JSONObject out = new JSONObject();
        try {
            // A null argument acts as an empty list, and malformed JSON ends in the catch,
            // returning whatever was collected so far.
            JSONArray ids = new JSONArray(idsJson == null ? "[]" : idsJson);
            File dir = docsDir();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, "");
                if (id.length() == 0) continue;
                File f = new File(dir, safeDocId(id));
                // Keys are the ids as passed in, not their sanitized file names.
                out.put(id, f.exists() ? f.getAbsolutePath() : "");
            }
        } catch (Exception ignored) {}
        return out.toString();
    }

    // ===== PDF 原生渲染缓存 =====
    // 用系统 PdfRenderer 把 PDF 转成页图，缓存到 filesDir/docs/<docId>.p<N>.jpg。
    File pdfPageFile(String docId, int page) {
        String fid = safeDocId(docId);
        if (fid.length() == 0) return null;
        // Example: docId "a b", page 2 gives "a_b.p2.jpg".
        return new File(docsDir(), fid + ".p" + page + ".jpg");
    }

    /**
     * 把 docId 对应的 PDF 渲染成页图缓存（已缓存的页跳过），返回 JSON：
     *   {"ok":true,"pages":N,"w":W,"h":H}  或  {"ok":false,"error":"..."}
     * 按长边约 1200px 缩放（缩放比限制在 1 到 2 之间），最多渲染 20 页。
     * 每页旁写 <页图>.src 记录 PDF 长度与所用缩小档位，原尺寸渲染的页才算缓存命中。
     * 内存不足时以一半尺寸重试一次，仍失败则返回 error="memory"。
     */
    String renderPdfPages(String docId) {
        File pdf = new File(docsDir(), safeDocId(docId));
        if (!pdf.exists()) return "{\"ok\":false,\"error\":\"missing\"}";
        // Compared below with each page image's mtime, so replacing the PDF invalidates its cache.
        long pdfMtime = pdf.lastModified();
        ParcelFileDescriptor pfd = null; PdfRenderer pr = null;
        try {
            pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            pr = new PdfRenderer(pfd);
            int pages = pr.getPageCount();
            if (pages < 1) return "{\"ok\":false,\"error\":\"empty\"}";
            if (pages > 20) pages = 20;
            int outW = 0, outH = 0;
            for (int i = 0; i < pages; i++) {
                PdfRenderer.Page pg = pr.openPage(i);
                int w = pg.getWidth(), h = pg.getHeight();
                // Scale examples: a 612x792 page gives s≈1.515, so 927x1200; a 300x400 page gives
                // 3, clamped to 2, so 600x800; a 2000x3000 page gives 0.4, raised to 1.
                float s = 1200f / Math.max(w, h); if (s > 2f) s = 2f; if (s < 1f) s = 1f;
                int tw = Math.max(1, Math.round(w * s)), th = Math.max(1, Math.round(h * s));
                // The reported size comes from page 0 only and is set before the cache check, so
                // it is returned even when every page is cached.
                if (i == 0) { outW = tw; outH = th; }
                File jpg = pdfPageFile(docId, i);
                File src = new File(jpg.getPath() + ".src");
                // A hit needs a non-empty image newer than the PDF and a marker equal to "<pdf
                // length>:0"; a page rendered at half size has marker ":1", so it is rendered
                // again on the next call.
                if (jpg.exists() && jpg.length() > 0 && jpg.lastModified() > pdfMtime
                        && (pdf.length() + ":0").equals(readSmall(src))) {  // 已按原尺寸缓存且比 PDF 新 → 跳过
                    pg.close();
                    continue;
                }
                // 先按目标尺寸渲染；内存不足时回收位图、GC 后以一半尺寸重试。
                Bitmap bmp = null;
                int tried;
                for (tried = 0; tried < 2 && bmp == null; tried++) {
                    // The first attempt uses full size; the second shifts both sides right by one,
                    // halving them.
                    int sw = Math.max(1, tw >> tried), sh = Math.max(1, th >> tried);
                    try {
                        bmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                        // JPEG has no alpha channel, so the white fill sets the page background.
                        bmp.eraseColor(0xFFFFFFFF);   // 白底
                        pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } catch (OutOfMemoryError oom) {
                        // bmp is non-null here when allocation succeeded but render ran out of
                        // memory.
                        if (bmp != null) bmp.recycle();
                        System.gc();
                        bmp = null;
                    }
                }
                pg.close();
                if (bmp == null) {    // 两档都失败 → 返回内存不足
                    try { pr.close(); } catch (Exception ignored) {}
                    if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
                    return "{\"ok\":false,\"error\":\"memory\"}";
                }
                // The marker is deleted before the image is rewritten, so an interrupted write
                // leaves no marker and the page is not seen as cached.
                src.delete();
                try (FileOutputStream os = new FileOutputStream(jpg)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 78, os);
                }
                bmp.recycle();
                try (FileOutputStream so = new FileOutputStream(src)) {
                    // tried is incremented once more after the successful attempt, so success on
                    // the first try leaves tried=1 and writes ":0".
                    so.write((pdf.length() + ":" + (tried - 1)).getBytes(StandardCharsets.UTF_8));
                }
            }
            return "{\"ok\":true,\"pages\":" + pages + ",\"w\":" + outW + ",\"h\":" + outH + "}";
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"pdf\"}";
        } finally {
            if (pr != null) try { pr.close(); } catch (Exception ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    /** 读小文本文件（≤64 字节），不存在/过大/出错返回空串。 */
    static String readSmall(File f) {
        try { if (f.isFile() && f.length() <= 64) return new String(readFileBytes(f), StandardCharsets.UTF_8).trim(); } catch (Exception ignored) {}
        return "";
    }

    /** 交由 SignDetect 查找文档中的签名位置。 */
    String findSignSpots(String docId) {
        return SignDetect.find(this, docId);
    }

    static byte[] readFileBytes(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            int n = (int) f.length(); byte[] b = new byte[n]; int off = 0;
            // Reads until n bytes or end of stream; on an early end the rest of the array stays
            // zero.
            while (off < n) { int r = in.read(b, off, n - off); if (r < 0) break; off += r; }
            return b;
        }
    }

    /** 把名称整理成 PDF 文件名：非法字符换成空格，≤60 字符，缺省 sign.pdf。 */
    static String pdfFileName(String name) {
        // Example: "a/b:c" becomes "a b c.pdf"; names are cut to 60 characters before ".pdf" is
        // added.
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", " ").trim();
        if (n.length() == 0) n = "sign";
        if (n.length() > 60) n = n.substring(0, 60);
        return n + ".pdf";
    }

    /** 发待签通知；点按打开应用，按 id 前缀决定打开的页面。 */
    static void postSignNotify(Context ctx, String id, String fromName, String docName) {
        ReminderReceiver.ensureChannels(ctx);
        // The same id always gives the same notification id, so a repeat notice replaces the
        // earlier one; it also serves as the PendingIntent request code.
        int nid = Math.abs(("sign-" + id).hashCode());
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Ids starting with "pay-" open "home", "adv-" opens "adv", and all others, including
        // null, open "sign".
        i.putExtra("melreza_open", id != null && id.startsWith("pay-") ? "home" : (id != null && id.startsWith("adv-") ? "adv" : "sign"));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        PendingIntent pi = PendingIntent.getActivity(ctx, nid, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From API 26, notifications need a channel, which ensureChannels above creates.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, ReminderReceiver.CH_QUIET) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify).setContentTitle(fromName)
            .setContentText(docName).setAutoCancel(true).setContentIntent(pi).setPriority(Notification.PRIORITY_HIGH);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(nid, b.build());
    }

    /** 用系统应用打开云盘文件，经 FileProvider 共享。 */
    void openDocFile(String id, String mime) {
        try {
            File f = new File(docsDir(), safeDocId(id));
            if (!f.exists()) { Toast.makeText(activity, Tr.s(activity, "fileGone"), Toast.LENGTH_SHORT).show(); return; }
            // The authority string has to match the FileProvider declared for the app, or
            // getUriForFile throws and the cantOpen toast is shown.
            Uri uri = FileProvider.getUriForFile(activity, "com.melreza.office.fileprovider", f);
            String type = (mime == null || mime.length() == 0) ? "*/*" : mime;
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, type);
            // Without this grant the receiving app could not read the content URI.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(it, Tr.s(activity, "open")));
        } catch (Exception e) { Toast.makeText(activity, Tr.s(activity, "cantOpen"), Toast.LENGTH_SHORT).show(); }
    }
}
