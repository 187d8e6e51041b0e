/*
 * Turns PDFs stored in the docs directory into per-page JPEG thumbnails and into new PDFs holding
 * chosen pages, each result returned as a small JSON string with an ok flag. Both entry points
 * open the source read-only with PdfRenderer, handle one page at a time and close renderer and
 * descriptor in finally blocks. Split output is rebuilt from scratch: each kept page is rasterized
 * to JPEG and wrapped in a hand-written PDF 1.4 file. A counting stream supplies the byte offsets
 * for its cross-reference table, and the file is renamed into place only once complete.
 */
package com.melreza.office;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** PDF缩略图与拆分导出。 */
final class PdfSplit {
    private PdfSplit() {}

    static final int THUMB_W = 360;
    /**
     * Caps both the pages thumbnailed and the thumbnail files looked up for deletion.
     */
    static final int MAX_PAGES = 300;

    /**
     * Yields "<id>.t<page>.jpg" beside the document with pages counted from zero, so page 0 of doc
     * "a" is "a.t0.jpg".
     */
    static File thumbFile(MainDocs docs, String id, int page) {
        return new File(docs.docsDir(), docs.safeDocId(id) + ".t" + page + ".jpg");
    }

    /**
     * Overwrites earlier thumbnails and returns {ok, pages, paths} with absolute paths in page
     * order. A missing file, zero pages or any throwable, out-of-memory included, yields an error
     * JSON instead.
     */
    static String thumbs(MainDocs docs, String id) {
        File src = new File(docs.docsDir(), docs.safeDocId(id));
        if (!src.isFile()) return "{\"ok\":false,\"error\":\"missing\"}";
        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        Bitmap bmp = null;
        try {
            pfd = ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pfd);
            int pages = Math.min(MAX_PAGES, renderer.getPageCount());
            if (pages < 1) return "{\"ok\":false,\"error\":\"empty\"}";
            JSONArray paths = new JSONArray();
            for (int i = 0; i < pages; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // 等比缩略图：360px宽、按页面原始比例算高。
                int tw = THUMB_W;
                float thumbScale = tw / (float) Math.max(1, page.getWidth());
                // For a 612 x 792 point page the scale is 360/612 ≈ 0.588 and the height round(792
                // × 0.588) = 466. Both Math.max calls keep a zero-sized page from dividing by zero
                // or requesting an empty bitmap.
                int th = Math.max(1, Math.round(page.getHeight() * thumbScale));
                try {
                    bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                    // Fills white first so areas the page leaves transparent come out white, not
                    // black, once JPEG drops the alpha channel.
                    bmp.eraseColor(0xFFFFFFFF);
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    File out = thumbFile(docs, id, i);
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    }
                    paths.put(out.getAbsolutePath());
                } finally {
                    // The page is closed before the next is opened, as PdfRenderer allows only one
                    // open page at a time.
                    if (bmp != null) { bmp.recycle(); bmp = null; }
                    page.close();
                }
            }
            JSONObject resp = new JSONObject();
            resp.put("ok", true);
            resp.put("pages", pages);
            resp.put("paths", paths);
            return resp.toString();
        } catch (Throwable e) {
            return "{\"ok\":false,\"error\":\"pdf\"}";
        } finally {
            if (renderer != null) try { renderer.close(); } catch (Exception ig) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ig) {}
        }
    }

    /** 拆分/删页结果按页渲染为JPEG后重新写出为单一PDF。 */
    static String split(MainDocs docs, String id, String jobsJson) {
        File src = new File(docs.docsDir(), docs.safeDocId(id));
        if (!src.isFile()) return "{\"ok\":false,\"error\":\"missing\"}";
        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        try {
            // Jobs are a JSON array of {id, pages} objects with zero-based page indexes; a null
            // argument counts as an empty list and returns ok with nothing done.
            JSONArray jobs = new JSONArray(jobsJson == null ? "[]" : jobsJson);
            pfd = ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pfd);
            int srcPages = renderer.getPageCount();
            JSONArray done = new JSONArray();
            for (int ji = 0; ji < jobs.length(); ji++) {
                JSONObject job = jobs.optJSONObject(ji);
                String outId = job == null ? "" : docs.safeDocId(job.optString("id", ""));
                JSONArray want = job == null ? null : job.optJSONArray("pages");
                // Jobs with no object, an empty id or no pages are skipped without error and left
                // out of done.
                if (outId.length() == 0 || want == null || want.length() == 0) continue;
                ArrayList<Integer> keep = new ArrayList<>();
                for (int i = 0; i < want.length(); i++) {
                    int p = want.optInt(i, -1);
                    // Negative, non-numeric (read as -1) or out-of-range indexes are dropped while
                    // duplicates stay, so [0, 0, 9] on a 5-page source keeps page 0 twice.
                    if (p >= 0 && p < srcPages) keep.add(p);
                }
                if (keep.isEmpty() || !writePdf(docs, renderer, keep, outId)) {
                    // A job with no valid page, or a failed write, aborts the whole call; outputs
                    // of earlier jobs stay on disk but go unreported.
                    return "{\"ok\":false,\"error\":\"write\"}";
                }
                done.put(outId);
            }
            JSONObject resp = new JSONObject();
            resp.put("ok", true);
            resp.put("done", done);
            return resp.toString();
        } catch (Throwable e) {
            return "{\"ok\":false,\"error\":\"pdf\"}";
        } finally {
            if (renderer != null) try { renderer.close(); } catch (Exception ig) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ig) {}
        }
    }

    /**
     * Deletes thumbnails from page 0 upward and stops at the first missing index, so a gap leaves
     * later ones in place. It then removes the document and always reports ok.
     */
    static String clean(MainDocs docs, String id) {
        for (int i = 0; i < MAX_PAGES; i++) {
            File t = thumbFile(docs, id, i);
            if (!t.exists()) break;
            t.delete();
        }
        docs.deleteDocFile(id);
        return "{\"ok\":true}";
    }

    /** 渲染缩放档位，相对PDF的72点每英寸约为200/150/100 dpi，依次尝试。 */
    private static final float[] RENDER_SCALES = {2.7777777f, 2.0833333f, 1.3888888f};

    /**
     * Object numbers are fixed up front: 1 catalog, 2 page tree, and for page i 3+3i the page,
     * 4+3i its content stream, 5+3i its image, so obj() calls must keep exactly this order.
     * Returns false when no scale fits in memory or the rename fails; either way the .part file is
     * deleted.
     */
    private static boolean writePdf(MainDocs docs, PdfRenderer renderer,
                                    ArrayList<Integer> keep, String outId) throws Exception {
        File docsDir = docs.docsDir();
        File part = new File(docsDir, outId + ".part");
        Out out = new Out(new BufferedOutputStream(new FileOutputStream(part), 65536));
        boolean ok = false;
        try {
            ArrayList<Long> xref = new ArrayList<>();
            int n = keep.size();
            StringBuilder kids = new StringBuilder();
            // For two pages the Kids list reads "3 0 R 6 0 R".
            for (int i = 0; i < n; i++) kids.append(i > 0 ? " " : "").append(3 + i * 3).append(" 0 R");
            out.write(ascii("%PDF-1.4\n"));
            obj(out, xref, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
            obj(out, xref, ascii("<< /Type /Pages /Count " + n + " /Kids [" + kids + "] >>"));
            for (int i = 0; i < n; i++) {
                PdfRenderer.Page page = renderer.openPage(keep.get(i));
                int pw = page.getWidth(), ph = page.getHeight();
                byte[] jpeg = null;
                int iw = 0, ih = 0;
                // 逐级降低分辨率渲染：OOM 时改用下一档缩放
                for (float s : RENDER_SCALES) {
                    Bitmap bmp = null;
                    try {
                        // At the first scale a 612 x 792 point page becomes 1700 x 2200 pixels,
                        // about 15 MB as ARGB_8888.
                        iw = Math.max(1, Math.round(pw * s));
                        ih = Math.max(1, Math.round(ph * s));
                        bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
                        bmp.eraseColor(0xFFFFFFFF);
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 1024);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                        jpeg = baos.toByteArray();
                        break;
                    } catch (OutOfMemoryError oom) {
                        jpeg = null;
                        System.gc();
                    } finally {
                        if (bmp != null) bmp.recycle();
                    }
                }
                page.close();   // 先释放页再分配新位图
                if (jpeg == null) return false;   // 低内存：放弃产出，源文档不动
                int base = 3 + i * 3;   // 页对象编号；内容流为 base+1，图像为 base+2
                obj(out, xref, ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph
                        + "] /Resources << /XObject << /Im " + (base + 2) + " 0 R >> >> /Contents "
                        + (base + 1) + " 0 R >>"));
                // The cm operator stretches the image's unit square over the whole MediaBox, so
                // the picture fills the page whatever its pixel size.
                byte[] content = ascii("q\n" + pw + " 0 0 " + ph + " 0 0 cm\n/Im Do\nQ\n");
                obj(out, xref, ascii("<< /Length " + content.length + " >>\nstream\n"),
                    content, ascii("\nendstream"));
                // The JPEG bytes are embedded unchanged under DCTDecode; Width and Height are the
                // rendered pixels, not page points.
                obj(out, xref, ascii("<< /Type /XObject /Subtype /Image /Width " + iw + " /Height " + ih
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
                        + jpeg.length + " >>\nstream\n"), jpeg, ascii("\nendstream"));
            }
            // Offset of the xref keyword, written after startxref so readers can locate the table.
            long xrefPos = out.count;
            // Count includes the free object 0: one page makes 5 objects and a count of 6.
            StringBuilder x = new StringBuilder("xref\n0 " + (xref.size() + 1) + "\n");
            x.append("0000000000 65535 f \n");
            for (Long o : xref) {
                String s = String.valueOf(o);
                while (s.length() < 10) s = "0" + s;
                x.append(s).append(" 00000 n \n");
            }
            x.append("trailer\n<< /Size ").append(xref.size() + 1).append(" /Root 1 0 R >>\n")
             .append("startxref\n").append(xrefPos).append("\n%%EOF\n");
            out.write(ascii(x.toString()));
            out.close();
            // Cleared so the finally block does not close the stream again.
            out = null;
            File keepFile = new File(docsDir, outId);
            if (keepFile.exists()) keepFile.delete();
            if (!part.renameTo(keepFile)) return false;
            try (FileOutputStream mo = new FileOutputStream(new File(docsDir, outId + ".mime"))) {
                mo.write(ascii("application/pdf"));
            }
            // Set only after rename and sidecar succeed, so every earlier failure deletes the
            // .part file.
            ok = true;
            return true;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ig) {}
            if (!ok) part.delete();
        }
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /**
     * Records the offset before the header; an object's number is its position in xref, so the
     * first call writes object 1.
     */
    private static void obj(Out out, ArrayList<Long> xref, byte[]... chunks) throws IOException {
        xref.add(out.count);
        out.write(ascii((xref.size()) + " 0 obj\n"));
        for (byte[] c : chunks) out.write(c);
        out.write(ascii("\nendobj\n"));
    }

    /**
     * Counts bytes written to give xref and startxref offsets; the array overload forwards whole
     * blocks instead of FilterOutputStream's byte-by-byte default.
     */
    private static final class Out extends FilterOutputStream {
        long count = 0;
        Out(OutputStream o) { super(o); }
        @Override public void write(int b) throws IOException { out.write(b); count++; }
        @Override public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len); count += len;
        }
    }

}
