/* Stand-in for android.graphics.pdf.PdfRenderer (Robolectric has no PDF engine): a Robolectric
 * shadow that opens the descriptor's PDF with Apache PDFBox, counts its pages and opens one page
 * at a time (PdfRendererPageShadow draws it). Closing it closes the descriptor, as on Android. */
package com.melreza.office;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererShadow {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    PDDocument doc;
    PDFRenderer engine;
    PdfRenderer.Page open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Read through the descriptor without closing it: the renderer owns it until close().
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        doc = PDDocument.load(IOUtils.toByteArray(in));
        engine = new PDFRenderer(doc);
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        if (doc == null) throw new IllegalStateException("Already closed");
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (doc == null) throw new IllegalStateException("Already closed");
        if (open != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        open = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        return open;
    }

    @Implementation
    protected void close() {
        // Closing twice returns quietly here, and an open page does not stop the close, whereas
        // Android's PdfRenderer.close throws IllegalStateException in both cases.
        if (doc == null) return;
        try { doc.close(); } catch (IOException ignored) {}
        try { input.close(); } catch (IOException ignored) {}
        doc = null; engine = null; open = null;
    }
}
