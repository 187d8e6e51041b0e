/* Stand-in for android.graphics.pdf.PdfDocument (Robolectric has no PDF engine): a Robolectric
 * shadow that builds the document with Apache PDFBox. Each started page is a PDFBox page of the
 * PageInfo's size in points, drawn through a PdfPageCanvas; writeTo saves the PDF. */
package com.melreza.office;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    private PDDocument doc;
    private PdfPageCanvas current;

    @Implementation
    protected void __constructor__() { doc = new PDDocument(); }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (doc == null) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        // Only the page size is taken in this stub; the PageInfo's content rect, which on Android
        // clips and offsets what is drawn, is ignored.
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        doc.addPage(page);
        try { current = new PdfPageCanvas(doc, page); } catch (IOException e) { throw new UncheckedIOException(e); }
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, current), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (doc == null) throw new IllegalStateException("document is closed!");
        if (page == null || page.getCanvas() != current) throw new IllegalStateException("invalid page");
        try { current.finish(); } catch (IOException e) { throw new UncheckedIOException(e); }
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (doc == null) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Current page not finished!");
        // PDFBox closes the stream it saves to; the caller's stream stays open, as on Android.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        doc.save(b);
        b.writeTo(out);
    }

    @Implementation
    protected void close() {
        if (doc == null) return;
        try { doc.close(); } catch (IOException ignored) {}
        doc = null; current = null;
    }
}
