/*
 * Rebuilds a stored PDF page by page as images so that signature images can be drawn onto it, and
 * writes the result to the cache export folder. PdfRenderer rasterises each page into a white
 * bitmap, which is scaled back into a PdfDocument page of the original point size. Every spot
 * whose page index matches is then drawn over that page. The output is written only after every
 * spot has been placed. On any failure the renderer, descriptor and document are closed and null
 * is returned.
 */
package com.melreza.office;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** A stored PDF with the page's placed signatures drawn over it. */
final class SignedPdf {
    private SignedPdf() {}

    /** About 200 dpi against PDF's 72 points per inch, the first print scale PdfSplit uses. */
    private static final float PRINT_SCALE = 2.7777777f;

    /**
     * Writes cache/export/signed-&lt;id&gt;.pdf: every page of the stored PDF rendered at print
     * resolution into a page of the same size in points, with each spot's signature over it.
     * spots is a JSON list of {"page","x","y","w","h","img"}: x, y, w, h normalised to the page
     * (as SignDetect gives them) and img the signature image as a data URL, stretched over the
     * box. Returns null when the PDF or any signature can't be used, so no spot is lost silently.
     */
    static File write(MainDocs docs, String id, String spots) {
        File src = new File(docs.docsDir(), docs.safeDocId(id));
        // An id that reduces to nothing, or a doc that isn't a regular file, gives null before
        // anything is opened.
        if (docs.safeDocId(id).length() == 0 || !src.isFile()) return null;
        File dir = new File(docs.activity.getCacheDir(), "export");
        File out = new File(dir, "signed-" + docs.safeDocId(id) + ".pdf");
        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        PdfDocument pdf = new PdfDocument();
        boolean began = false, ok = false;
        try {
            JSONArray list = new JSONArray(spots == null ? "[]" : spots);
            pfd = ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pfd);
            int pages = renderer.getPageCount(), placed = 0;
            for (int i = 0; i < pages; i++) {
                PdfRenderer.Page pg = renderer.openPage(i);
                int pw = pg.getWidth(), ph = pg.getHeight();
                // An A4 page of 595 × 842 points becomes a 1653 × 2339 bitmap, about 15.5 MB at
                // four bytes a pixel. max(1, …) keeps a degenerate page from asking for a
                // zero-size bitmap.
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(pw * PRINT_SCALE)),
                    Math.max(1, Math.round(ph * PRINT_SCALE)), Bitmap.Config.ARGB_8888);
                // Starting from opaque white keeps areas the page leaves unpainted from coming out
                // transparent.
                bmp.eraseColor(0xFFFFFFFF);
                // PdfRenderer allows only one open page at a time, so the page is closed right
                // after rendering, even when render throws.
                try { pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT); }
                finally { pg.close(); }
                PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(pw, ph, i + 1).create());
                Canvas c = page.getCanvas();
                // The bitmap is drawn into the page's point box, so the page keeps its size while
                // carrying the higher-resolution image. Recycling it at once keeps only one page
                // bitmap alive.
                c.drawBitmap(bmp, null, new RectF(0, 0, pw, ph), null);
                bmp.recycle();
                for (int k = 0; k < list.length(); k++) {
                    JSONObject s = list.optJSONObject(k);
                    // Every spot is checked against every page and drawn on the page whose index
                    // equals its page value.
                    if (s == null || s.optInt("page", -1) != i) continue;
                    Bitmap sig = image(s.optString("img", ""));
                    // A signature that won't decode aborts the whole export rather than leaving
                    // its box empty.
                    if (sig == null) return null;
                    // Normalised values scale by page points: x 0.5, y 0.8, w 0.3, h 0.1 on a 595
                    // × 842 page give the box from (297.5, 673.6) to (476, 757.8).
                    float x = (float) s.optDouble("x", 0) * pw, y = (float) s.optDouble("y", 0) * ph;
                    c.drawBitmap(sig, null, new RectF(x, y, x + (float) s.optDouble("w", 0) * pw,
                        y + (float) s.optDouble("h", 0) * ph), null);
                    sig.recycle();
                    placed++;
                }
                pdf.finishPage(page);
            }
            // A spot on a page the PDF doesn't have, or one that is not an object, is not placed.
            if (placed != list.length()) return null;
            if (!dir.isDirectory()) dir.mkdirs();
            // began is set just before the file is opened for writing, so an earlier failure never
            // deletes a file a previous export left.
            began = true;
            try (FileOutputStream os = new FileOutputStream(out)) { pdf.writeTo(os); }
            ok = true;
            return out;
        } catch (Throwable t) {
            // Throwable also covers an OutOfMemoryError from a large page bitmap and the exception
            // from malformed base64.
            return null;
        } finally {
            pdf.close();
            if (renderer != null) try { renderer.close(); } catch (Exception ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
            // A file this call began and did not finish is not left behind for a later export to
            // pick up; one an earlier call wrote whole stays.
            if (began && !ok) out.delete();
        }
    }

    /** The image of a data URL (or bare base64), or null when it doesn't decode. */
    private static Bitmap image(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        // Only for a data URL is the part after the first comma taken as the payload; anything
        // else is decoded whole.
        String b64 = dataUrl.startsWith("data:") && comma > 0 ? dataUrl.substring(comma + 1) : dataUrl;
        // Base64.decode throws on malformed input, and write's catch turns that into null.
        byte[] b = Base64.decode(b64, Base64.DEFAULT);
        return b.length == 0 ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
