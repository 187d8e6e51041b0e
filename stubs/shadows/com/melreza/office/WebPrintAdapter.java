/* Stand-in for the print adapter of a WebView (WebView.createPrintDocumentAdapter; the WebView
 * renderer is not rebuilt): the loaded HTML's visible text, tags dropped, laid out as plain lines on
 * A4 pages through android.graphics.pdf.PdfDocument. RecordingWebView hands it out. */
package com.melreza.office;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

final class WebPrintAdapter extends PrintDocumentAdapter {
    /** A4 in points, a margin all round, 11 pt text on 15 pt lines. */
    private static final int W = 595, H = 842, MARGIN = 40, LEAD = 15;
    private static final int PER_PAGE = (H - 2 * MARGIN) / LEAD;
    private final String name;
    private final Paint paint = new Paint();
    private final List<String> lines = new ArrayList<>();

    WebPrintAdapter(String name, String html) {
        this.name = name;
        paint.setTextSize(11);
        // head, script and style hold nothing that shows
        String visible = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", "");
        String text = Html.fromHtml(visible, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        for (String para : text.split("\n")) wrap(para.trim());
    }

    /** Breaks a paragraph into lines that fit between the margins, at spaces. */
    private void wrap(String para) {
        String line = "";
        for (String word : para.split(" +")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && paint.measureText(next) > W - 2 * MARGIN) { lines.add(line); next = word; }
            line = next;
        }
        lines.add(line);
    }

    private int pages() { return Math.max(1, (lines.size() + PER_PAGE - 1) / PER_PAGE); }

    /**
     * newAttrs is never read, so pages are always A4, whereas the WebView adapter lays out to the
     * media size it is given.
     */
    @Override public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs, CancellationSignal cancel,
                                   LayoutResultCallback cb, Bundle extras) {
        if (cancel != null && cancel.isCanceled()) { cb.onLayoutCancelled(); return; }
        cb.onLayoutFinished(new PrintDocumentInfo.Builder(name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages()).build(), true);
    }

    /**
     * ranges and the cancel signal are never read: every page is written and ALL_PAGES reported,
     * where the WebView adapter writes only the requested pages.
     */
    @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor dest, CancellationSignal cancel,
                                  WriteResultCallback cb) {
        PdfDocument doc = new PdfDocument();
        try {
            for (int p = 0; p < pages(); p++) {
                PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(W, H, p + 1).create());
                for (int i = p * PER_PAGE, y = MARGIN + LEAD; i < Math.min(lines.size(), (p + 1) * PER_PAGE); i++, y += LEAD)
                    page.getCanvas().drawText(lines.get(i), MARGIN, y, paint);
                doc.finishPage(page);
            }
            doc.writeTo(new FileOutputStream(dest.getFileDescriptor()));
        } catch (Exception e) { cb.onWriteFailed(e.getMessage()); return; }
        finally { doc.close(); }
        cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }
}
