/*
 * Extracts text from a stored document, either an image or the first pages of a PDF, with ML Kit's
 * Latin text recognizer and returns a JSON body through the activity under the request id. start
 * runs work on its own single-thread executor and turns any throwable into a fail error via
 * MlTranslate.err. work resolves the file in the docs directory and converts it to bitmaps, using
 * renderPdf for PDFs and decode for images. It runs recognition on each bitmap and joins the
 * per-page text built by rows. rows restores reading order by grouping recognized lines into
 * horizontal rows, and flush writes each row left to right.
 */
package com.melreza.office;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class OcrDoc {
    /**
     * Separate from the translation executor, so OCR and translation can run at the same time
     * while OCR requests queue behind each other.
     */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor();
    /**
     * Target length in pixels of a rendered PDF page's longer edge; decode lets images reach 1.5
     * times this before subsampling.
     */
    private static final int LONG_SIDE = 2200;
    /**
     * Only the first three PDF pages are recognized; later pages are ignored.
     */
    private static final int MAX_PAGES = 3;

    private OcrDoc() {}

    static void start(final MainActivity activity, final String id,
                      final String docId, final String mime) {
        ONE.execute(new Runnable() {
            @Override public void run() {
                String body;
                try {
                    body = work(activity, docId, mime);
                } catch (Throwable t) {
                    body = MlTranslate.err("fail");
                }
                activity.loc.deliverHttp(id, body);
            }
        });
    }

    private static String work(MainActivity activity, String docId, String mime) throws Exception {
        // The caller's docId passes through safeDocId before it becomes a file name inside
        // docsDir.
        File file = new File(activity.docs.docsDir(), activity.docs.safeDocId(docId));
        // Missing, non-regular or zero-length files return no_file before the Play services check.
        if (!file.isFile() || file.length() == 0L) return MlTranslate.err("no_file");
        if (!MlTranslate.hasGms(activity)) return MlTranslate.err("no_gms");

        List<Bitmap> frames = new ArrayList<Bitmap>();
        if (isPdf(file, mime)) {
            renderPdf(file, frames);
        } else {
            Bitmap bitmap = decode(file);
            if (bitmap != null) frames.add(bitmap);
        }
        // An undecodable image, a PDF with no pages, or a first page that ran out of memory leaves
        // no frames and gives fail.
        if (frames.isEmpty()) return MlTranslate.err("fail");

        TextRecognizer recognizer = TextRecognition.getClient(
            TextRecognizerOptions.DEFAULT_OPTIONS);
        StringBuilder out = new StringBuilder();
        try {
            for (Bitmap bitmap : frames) {
                Text result;
                try {
                    // Rotation 0 passes bitmaps as rendered or decoded, with no orientation
                    // correction.
                    result = Tasks.await(
                        recognizer.process(InputImage.fromBitmap(bitmap, 0)),
                        60, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    // An UNAVAILABLE ML Kit error maps to "model"; other failures are rethrown and
                    // become fail in start, and the finally below still runs on both paths.
                    if (e.getCause() instanceof MlKitException
                        && ((MlKitException) e.getCause()).getErrorCode()
                           == MlKitException.UNAVAILABLE) {
                        return MlTranslate.err("model");
                    }
                    throw e;
                }
                // Pages are separated by a single newline.
                if (out.length() > 0) out.append("\n");
                out.append(rows(result));
            }
        } finally {
            // Bitmaps are recycled whether recognition succeeded or not; frames.size() is still
            // usable afterwards for the pages count.
            for (Bitmap bitmap : frames) bitmap.recycle();
            try { recognizer.close(); } catch (Exception ignored) {}
        }
        return new JSONObject()
            .put("ok", true)
            .put("text", out.toString())
            .put("pages", frames.size())
            .toString();
    }

    /**
     * A mime containing "pdf" decides without reading the file; otherwise the first four bytes
     * must be "%PDF", and files shorter than four bytes or unreadable count as not PDF.
     */
    static boolean isPdf(File file, String mime) {
        if (mime != null && mime.contains("pdf")) return true;
        try {
            byte[] head = new byte[4];
            FileInputStream in = new FileInputStream(file);
            int n = in.read(head);
            in.close();
            return n == 4 && head[0] == '%' && head[1] == 'P'
                && head[2] == 'D' && head[3] == 'F';
        } catch (Exception e) {
            return false;
        }
    }

    private static void renderPdf(File file, List<Bitmap> frames) throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
            file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(descriptor);
            int pages = Math.min(MAX_PAGES, renderer.getPageCount());
            for (int i = 0; i < pages; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    // Fits the longer side to LONG_SIDE: a 612 x 792 page gives scale 2200/792,
                    // about 2.778, and a 1700 x 2200 bitmap.
                    float scale = (float) LONG_SIDE
                        / Math.max(page.getWidth(), page.getHeight());
                    Bitmap bitmap = Bitmap.createBitmap(
                        Math.max(1, Math.round(page.getWidth() * scale)),
                        Math.max(1, Math.round(page.getHeight() * scale)),
                        Bitmap.Config.ARGB_8888);
                    // A new bitmap is fully transparent, so filling it with white gives the
                    // recognizer text on a white page wherever the PDF draws no background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    frames.add(bitmap);
                } catch (OutOfMemoryError e) {
                    // Running out of memory stops at this page but keeps the pages already
                    // rendered, so OCR runs on fewer pages.
                    break;
                } finally {
                    page.close();
                }
            }
        } finally {
            // The renderer is closed before its descriptor; it stays null if the constructor
            // threw.
            if (renderer != null) try { renderer.close(); } catch (Exception ignored) {}
            try { descriptor.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads only the dimensions first, then doubles the sample size while the long side divided by
     * it exceeds 3300. An 8000 px side gives 4000 at 2, still too large, then 2000 at 4.
     */
    private static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // If the header cannot be read, the bounds stay negative, sample stays 1, and the second
        // decode returns null, leaving frames empty.
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (side / sample > LONG_SIDE + LONG_SIDE / 2) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            // Out of memory yields null, which leads work to return fail.
            return null;
        }
    }

    /**
     * Drops lines without a bounding box and sorts the rest by vertical center. A line joins the
     * current row when its center is within a band of the row's first line: half the smaller of
     * the two heights, but at least 6 px. For a row at centerY 100 with height 20, a line at 108
     * with height 18 has band 9 and joins, while one at 112 starts a new row.
     */
    static String rows(Text result) {
        List<Text.Line> lines = new ArrayList<Text.Line>();
        for (Text.TextBlock block : result.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                if (line.getBoundingBox() != null) lines.add(line);
            }
        }
        Collections.sort(lines, new Comparator<Text.Line>() {
            @Override public int compare(Text.Line a, Text.Line b) {
                return Integer.compare(a.getBoundingBox().centerY(),
                                       b.getBoundingBox().centerY());
            }
        });
        StringBuilder out = new StringBuilder();
        List<Text.Line> row = new ArrayList<Text.Line>();
        int rowY = 0;
        int rowHeight = 0;
        for (Text.Line line : lines) {
            Rect box = line.getBoundingBox();
            if (!row.isEmpty()) {
                int band = Math.max(6, Math.min(rowHeight, box.height()) / 2);
                if (Math.abs(box.centerY() - rowY) > band) {
                    flush(row, out);
                    row.clear();
                }
            }
            if (row.isEmpty()) {
                // The row's reference center and height come from its first line and stay fixed
                // until the row is flushed.
                rowY = box.centerY();
                rowHeight = box.height();
            }
            row.add(line);
        }
        // Writes the last row; with no lines at all the result is an empty string.
        flush(row, out);
        return out.toString();
    }

    /**
     * Sorts the row in place by left edge, joins its lines with two spaces, and puts a newline
     * before every row but the first.
     */
    private static void flush(List<Text.Line> row, StringBuilder out) {
        if (row.isEmpty()) return;
        Collections.sort(row, new Comparator<Text.Line>() {
            @Override public int compare(Text.Line a, Text.Line b) {
                return Integer.compare(a.getBoundingBox().left,
                                       b.getBoundingBox().left);
            }
        });
        if (out.length() > 0) out.append('\n');
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) out.append("  ");
            out.append(row.get(i).getText());
        }
    }
}
