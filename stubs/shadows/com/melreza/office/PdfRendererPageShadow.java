/* Stand-in for android.graphics.pdf.PdfRenderer.Page (Robolectric has no PDF engine): a Robolectric
 * shadow that gives the page's size in points and renders it with Apache PDFBox's PDFRenderer,
 * stretched over the whole bitmap and drawn over the bitmap's own pixels, as Android does. */
package com.melreza.office;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class PdfRendererPageShadow {
    @RealObject private PdfRenderer.Page real;
    private PdfRendererShadow renderer;
    private int index;
    private float w, h;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
        renderer = Shadow.extract(owner);
        this.index = index;
        PDPage page = renderer.doc.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        w = turned ? box.getHeight() : box.getWidth();
        h = turned ? box.getWidth() : box.getHeight();
    }

    @Implementation
    protected int getWidth() { return (int) w; }

    @Implementation
    protected int getHeight() { return (int) h; }

    @Implementation
    protected void render(Bitmap dest, Rect destClip, Matrix transform, int renderMode) {
        if (renderer.open != real) throw new IllegalStateException("Already closed");
        // Any bitmap config is accepted in this stub; Android throws IllegalArgumentException
        // unless it is ARGB_8888.
        int bw = dest.getWidth(), bh = dest.getHeight();
        BufferedImage page = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = page.createGraphics();
        g.setBackground(new java.awt.Color(0, true));
        try {
            // destClip and transform are ignored, so the page always fills the whole bitmap,
            // whereas Android applies the matrix and clips to destClip.
            renderer.engine.renderPageToGraphics(index, g, bw / w, bh / h,
                renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        finally { g.dispose(); }
        int[] px = new int[bw * bh];
        dest.getPixels(px, 0, bw, 0, 0, bw, bh);
        BufferedImage under = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        under.setRGB(0, 0, bw, bh, px, 0, bw);
        Graphics2D u = under.createGraphics();
        u.drawImage(page, 0, 0, null);
        u.dispose();
        under.getRGB(0, 0, bw, bh, px, 0, bw);
        dest.setPixels(px, 0, bw, 0, 0, bw, bh);
    }

    @Implementation
    protected void close() { if (renderer.open == real) renderer.open = null; }
}
