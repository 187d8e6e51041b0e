/* Stand-in for Paint.measureText and breakText (Robolectric measures a string as its number of
 * characters, and fits all of them in any width): the width of the text in the standard font that
 * the PDF page canvas stand-in shows it in, so the app's PDF layout (wrapping, right alignment,
 * centring) comes out as it would on a phone. */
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

    /** How many leading characters fit in maxWidth; the app only measures forwards. */
    @Implementation
    protected int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth) {
        // measureForwards is never read, so this always counts leading characters, while Android's
        // Paint counts trailing characters when it is false.
        int n = 0;
        while (n < text.length() && measureText(text.substring(0, n + 1)) <= maxWidth) n++;
        if (measuredWidth != null) measuredWidth[0] = measureText(text.substring(0, n));
        return n;
    }
}
