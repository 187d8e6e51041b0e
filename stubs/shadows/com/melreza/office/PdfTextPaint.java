/* Stand-in for Paint.measureText (Robolectric measures a string as its number of characters): the
 * width of the text in the standard font that the PDF page canvas stand-in shows it in, so the app's
 * PDF layout (wrapping, right alignment, centring) comes out as it would on a phone. */
package com.melreza.office;

import android.graphics.Paint;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class PdfTextPaint extends ShadowPaint {
    @RealObject private Paint paint;

    @Implementation
    @Override
    protected float measureText(String text) {
        PDType1Font font = PdfPageCanvas.font(paint);
        try { return font.getStringWidth(PdfPageCanvas.encodable(font, text)) / 1000f * paint.getTextSize(); }
        catch (IOException e) { return super.measureText(text); }
    }
}
