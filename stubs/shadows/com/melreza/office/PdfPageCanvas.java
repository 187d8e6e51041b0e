/* Stand-in for the page canvas of android.graphics.pdf.PdfDocument (Robolectric has no PDF engine):
 * turns the text, rectangles, rounded rectangles, lines and bitmaps the app draws on a page into
 * Apache PDFBox drawing on one PDF page. Android's y grows downward from the page top; PDF's grows
 * upward from the bottom, so every y is flipped against the page height. */
package com.melreza.office;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

final class PdfPageCanvas extends Canvas {
    /** Bezier handle length for a quarter ellipse, as a fraction of its radius. */
    private static final float K = 0.5523f;
    private final PDDocument doc;
    private final PDPageContentStream cs;
    private final float h;

    PdfPageCanvas(PDDocument doc, PDPage page) throws IOException {
        this.doc = doc;
        this.cs = new PDPageContentStream(doc, page);
        this.h = page.getMediaBox().getHeight();
    }

    /** Ends the page's drawing; nothing may be drawn after. */
    void finish() throws IOException { cs.close(); }

    /** The standard font that text drawn with paint is shown in (Robolectric's isBold() is always false). */
    static PDType1Font font(Paint paint) {
        Typeface tf = paint.getTypeface();
        // Every typeface is drawn as Helvetica, bold or regular by the typeface's style alone,
        // whereas Android draws with the typeface's own glyphs.
        return tf != null && (tf.getStyle() & Typeface.BOLD) != 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
    }

    @Override public void drawText(String text, float x, float y, Paint paint) {
        PDType1Font font = font(paint);
        try {
            color(paint.getColor(), false);
            cs.beginText();
            cs.setFont(font, paint.getTextSize());
            // The x is always the text's left edge, and the text is always filled; Android applies
            // the paint's text alignment and style and the canvas's matrix and clip, which this
            // stub does not.
            cs.newLineAtOffset(x, h - y);
            cs.showText(encodable(font, text));
            cs.endText();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Override public void drawRect(float l, float t, float r, float b, Paint paint) {
        try { cs.addRect(l, h - b, r - l, b - t); paint(paint); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        float l = rect.left, r = rect.right, t = h - rect.top, b = h - rect.bottom;
        rx = Math.min(rx, rect.width() / 2); ry = Math.min(ry, rect.height() / 2);
        try {
            cs.moveTo(l + rx, b);
            cs.lineTo(r - rx, b);
            cs.curveTo(r - rx + K * rx, b, r, b + ry - K * ry, r, b + ry);
            cs.lineTo(r, t - ry);
            cs.curveTo(r, t - ry + K * ry, r - rx + K * rx, t, r - rx, t);
            cs.lineTo(l + rx, t);
            cs.curveTo(l + rx - K * rx, t, l, t - ry + K * ry, l, t - ry);
            cs.lineTo(l, b + ry);
            cs.curveTo(l, b + ry - K * ry, l + rx - K * rx, b, l + rx, b);
            cs.closePath();
            paint(paint);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        try {
            color(paint.getColor(), true);
            cs.setLineWidth(paint.getStrokeWidth());
            cs.moveTo(x1, h - y1);
            cs.lineTo(x2, h - y2);
            cs.stroke();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The bitmap's pixels (or the src part of them) as a lossless image stretched over dst. */
    @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        int w = bitmap.getWidth(), bh = bitmap.getHeight();
        int[] px = new int[w * bh];
        bitmap.getPixels(px, 0, w, 0, 0, w, bh);
        boolean alpha = false;
        for (int p : px) if (p >>> 24 != 255) { alpha = true; break; }
        BufferedImage img = new BufferedImage(w, bh, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, bh, px, 0, w);
        if (src != null) img = img.getSubimage(src.left, src.top, src.width(), src.height());
        // The paint is ignored here, so its alpha and filtering have no effect, unlike Android.
        try { cs.drawImage(LosslessFactory.createFromImage(doc, img), dst.left, h - dst.bottom, dst.width(), dst.height()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Fills, strokes or both the current path as the paint's style says. */
    private void paint(Paint paint) throws IOException {
        Paint.Style s = paint.getStyle();
        color(paint.getColor(), s != Paint.Style.FILL);
        if (s == Paint.Style.FILL) { cs.fill(); return; }
        cs.setLineWidth(paint.getStrokeWidth());
        if (s == Paint.Style.STROKE) cs.stroke(); else cs.fillAndStroke();
    }

    private void color(int c, boolean stroke) throws IOException {
        // The colour's alpha byte is dropped, so translucent paint draws opaque, unlike Android.
        float r = (c >> 16 & 255) / 255f, g = (c >> 8 & 255) / 255f, b = (c & 255) / 255f;
        if (stroke) cs.setStrokingColor(r, g, b);
        cs.setNonStrokingColor(r, g, b);
    }

    /** The standard fonts cover WinAnsi only; any other character is shown as '?'. */
    static String encodable(PDType1Font font, String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i); String ch = new String(Character.toChars(cp)); i += ch.length();
            try { font.encode(ch); out.append(ch); } catch (IllegalArgumentException | IOException e) { out.append('?'); }
        }
        return out.toString();
    }
}
