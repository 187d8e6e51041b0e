/*
 * Draws the style-dependent parts of an invoice page onto the canvas held by an InvoicePdf, using
 * one of five layouts picked from the invoice JSON. Each public method reads the current vertical
 * position p.y and the invoice object p.o. top sets p.y just below the header, while total returns
 * its height instead of moving p.y. The Paint objects here are reused by every call, and the
 * shared p.line is recoloured for accent rules and then reset to black.
 */
package com.melreza.office;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.json.JSONObject;

/**
 * Cinco estilos visuales del PDF de factura. El JSON sólo trae {"tpl","color"}.
 */
final class InvoiceTpl {
    /**
     * Always one of the five accepted names, because the constructor falls back to "bloques".
     */
    final String style;
    private final int accent;

    /**
     * Created once and reused by every drawing call; only the text size of whiteB is changed
     * later, in the "banda" header.
     */
    private final Paint white = new Paint(Paint.ANTI_ALIAS_FLAG), whiteB = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accT = new Paint(Paint.ANTI_ALIAS_FLAG), dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final int DARK = 0xFF18181B, TINT = 0xFFE8ECF4, SOFT = 0xFFF1F5F9, ROW = 0xFFF4F4F5;

    InvoiceTpl(JSONObject o) {
        String t = o.optString("tpl", "");
        // Any unknown or missing name gives the "bloques" layout, so "foo" or an absent key both
        // draw bloques.
        this.style = t.matches("classic|minimal|banda|bloques|moderno") ? t : "bloques";
        int c = 0xFF1F2937;
        // Color.parseColor throws on unparseable strings such as "azul-ish"; the catch keeps the
        // dark default already in c.
        try { c = Color.parseColor(o.optString("color", "#1f2937")); } catch (Exception ignored) { /* color inválido → oscuro */ }
        this.accent = c;

        white.setColor(0xFFFFFFFF);
        whiteB.setColor(0xFFFFFFFF); whiteB.setTypeface(Typeface.DEFAULT_BOLD);
        accT.setColor(accent); accT.setTypeface(Typeface.DEFAULT_BOLD);
        dim.setColor(0xFFA1A1AA);
        box.setStyle(Paint.Style.FILL);
    }

    /**
     * Does nothing when p.dry is set or there is no canvas, so callers can still advance their
     * coordinates without painting.
     */
    private void fill(InvoicePdf p, float l, float t, float r, float b, int color, float radius) {
        if (p.dry || p.c == null) return;
        box.setColor(color);
        if (radius > 0) p.c.drawRoundRect(new RectF(l, t, r, b), radius, radius, box);
        else p.c.drawRect(l, t, r, b, box);
    }

    private void outline(InvoicePdf p, float l, float t, float r, float b) {
        // Always ends with the colour set back to black so later p.line rules are unaffected; the
        // stroke width is left at 0.6.
        p.line.setStrokeWidth(0.6f); p.line.setColor(0xFF9CA3AF);
        if (!p.dry && p.c != null) p.c.drawRect(l, t, r, b, p.line);
        p.line.setColor(Color.BLACK);
    }

    /** Escribe las líneas: la primera con first/firstSize, el resto con rest/restSize. Devuelve la y siguiente. */
    private float lines(InvoicePdf p, String[] ls, float x, float y, Paint first, Paint rest, float firstSize, float restSize) {
        // Each line advances y by its own font size plus 3: one 14pt line and two 9pt lines return
        // y + 17 + 12 + 12.
        for (int i = 0; i < ls.length; i++) {
            if (i == 0) { p.text(ls[0], x, y, first, firstSize); y += firstSize + 3; }
            else { p.text(ls[i], x, y, rest, restSize); y += restSize + 3; }
        }
        return y;
    }

    /** Franja lateral (solo "banda"). */
    void page(InvoicePdf p) {
        // The strip runs the full page height.
        if ("banda".equals(style)) fill(p, 0, 0, 12, InvoicePdf.H, accent, 0);
    }

    /** Cabecera con título, número, fecha y bloques del emisor/cliente según el estilo. Deja p.y debajo. */
    void top(InvoicePdf p) {
        String[] sLines = p.strings(p.o.optJSONArray("seller"));
        String[] cLines = p.strings(p.o.optJSONArray("client"));
        String title = p.o.optString("title", "FACTURA");
        String number = p.o.optString("number", "");
        String date = p.o.optString("date", "");
        float y = p.y;
        // "FACTURA" (7 chars) uses 22pt, while a 16-char title like "FACTURA PROFORMA" drops to
        // 16pt.
        float ht = title.length() > 10 ? 16 : 22; // títulos largos, letra menor

        if ("classic".equals(style)) {
            // The band grows with the seller lines but never below y + 60 plus 10 padding: at y =
            // 40, four lines give max(106, 100) + 10 = 116, and one line gives 110.
            float h = Math.max(y + 30 + (sLines.length - 1) * 12, 60 + y) + 10;
            fill(p, 0, 0, InvoicePdf.W, h, accent, 0);
            lines(p, sLines, 40, y + 14, whiteB, white, 14, 9);
            p.textRight(title, 555, y + 20, whiteB, ht);
            p.textRight("Nº " + number, 555, y + 40, whiteB, 11);
            p.textRight("Fecha " + date, 555, y + 54, white, 10);
            p.text("FACTURAR A", 40, h + 22, p.grey, 8);
            p.y = lines(p, cLines, 40, h + 37, p.bold, p.txt, 11, 9) + 8;

        } else if ("minimal".equals(style)) {
            // The default title is shown as "Factura" at 30pt; any custom title uses 18pt.
            p.text("FACTURA".equals(title) ? "Factura" : title, 40, y + 28, p.txt, "FACTURA".equals(title) ? 30 : 18);
            float ry = y + 12;
            for (int i = 0; i < sLines.length; i++) { p.textRight(sLines[i], 555, ry, i == 0 ? p.bold : p.grey, i == 0 ? 10 : 8.5f); ry += 12; }
            // Keeps the number/date row at least 58 below y even with few seller lines.
            float ly = Math.max(ry, y + 40) + 18;
            p.text("Número", 40, ly, p.grey, 8); p.text(number, 40, ly + 13, p.txt, 10);
            p.text("Fecha", 160, ly, p.grey, 8); p.text(date, 160, ly + 13, p.txt, 10);
            p.text("Cliente", 280, ly, p.grey, 8);
            p.y = lines(p, cLines, 280, ly + 13, p.bold, p.txt, 10, 8.5f) + 10;

        } else if ("banda".equals(style)) {
            fill(p, 40, y, 74, y + 34, accent, 6);
            String ini = initials(sLines.length > 0 ? sLines[0] : "");
            // measureText uses the paint's current size, so the size is set to 13 first to centre
            // the initials on x = 57, the middle of the 40–74 badge.
            whiteB.setTextSize(13); p.text(ini, 57 - whiteB.measureText(ini) / 2, y + 22, whiteB, 13);
            p.text(sLines.length > 0 ? sLines[0] : "", 84, y + 14, p.bold, 13);
            p.text(sLines.length > 1 ? sLines[1] + (sLines.length > 2 ? " · " + sLines[2] : "") : "", 84, y + 28, p.grey, 8.5f);
            p.textRight(title, 555, y + 24, accT, ht);
            // Max(1, …) keeps room for one client line when the list is empty; three lines give ch
            // = cy + 66.
            float cy = y + 48, ch = cy + 18 + 12 * Math.max(1, cLines.length) + 12;
            fill(p, 40, cy, 395, ch, SOFT, 8);
            fill(p, 405, cy, 555, ch, SOFT, 8);
            p.text("CLIENTE", 50, cy + 14, p.grey, 7.5f); lines(p, cLines, 50, cy + 28, p.bold, p.txt, 10.5f, 9);
            p.text("Nº " + number, 415, cy + 16, p.bold, 10); p.text("Fecha " + date, 415, cy + 30, p.txt, 9);
            p.y = ch + 14;

        } else if ("moderno".equals(style)) {
            String from = sLines.length > 0 ? sLines[0] : "";
            p.text(from, 40, y + 12, p.bold, 12);
            p.textRight(("FACTURA".equals(title) ? "Factura" : title) + " Nº " + number, 555, y + 12, p.grey, 9.5f);
            float py = y + 24;
            // Seller rows are capped at 3 after the name: five seller lines and two client lines
            // give max(3, 1) = 3, so ph = py + 88.
            int rows = Math.max(1, Math.max(Math.min(sLines.length - 1, 3), cLines.length - 1));
            float ph = py + 30 + 12 * rows + 22;
            fill(p, 40, py, 555, ph, DARK, 12);
            float cx = 54, px = 225.66667f;
            Paint onDark = new Paint(white); onDark.setColor(0xFFE4E4E7);
            p.text("DE", cx, py + 18, dim, 7.5f);
            // At most four seller lines are drawn, matching the three-row cap used for the panel
            // height.
            lines(p, java.util.Arrays.copyOf(sLines, Math.min(sLines.length, 4)), cx, py + 32, whiteB, onDark, 10, 8.5f);
            p.text("PARA", px, py + 18, dim, 7.5f);
            lines(p, cLines, px, py + 32, whiteB, onDark, 10, 8.5f);
            p.textRight("TOTAL A PAGAR", 541, py + 18, dim, 7.5f);
            // In this style the total also appears in the header panel.
            p.textRight(p.o.optString("total", ""), 541, py + 40, accT, 18);
            p.textRight(date, 541, py + 54, onDark, 8.5f);
            p.y = ph + 16;

        } else {
            p.text(sLines.length > 0 ? sLines[0] : "", 40, y + 14, p.bold, 13);
            p.textRight(title, 555, y + 16, accT, title.length() > 10 ? 14 : 20);
            p.line.setColor(accent); p.hline(40, 555, y + 24, 2); p.line.setColor(Color.BLACK);
            // Each box is half minus 10 wide: 40 to 292.5 and 302.5 to 555.
            float by = y + 34, half = 262.5f;
            // Height follows the longer of the two lists: three seller lines give 30 + 24 = 54,
            // and zero or one line gives 42.
            float bh = 30 + 12 * Math.max(Math.max(sLines.length, cLines.length) - 1, 1);
            String[][] sections = {sLines, cLines};
            String[] titles = {"EMISOR", "CLIENTE"};
            for (int si = 0; si < 2; si++) {
                float bx = 40 + si * half;
                fill(p, bx, by, bx + half - 10, by + 14, accent, 0);
                p.text(titles[si], bx + 6, by + 10, whiteB, 7.5f);
                outline(p, bx, by, bx + half - 10, by + bh);
                lines(p, sections[si], bx + 6, by + 27, p.bold, p.txt, 10, 8.5f);
            }
            float sy = by + bh + 8;
            outline(p, 40, sy, 555, sy + 20);
            p.text("Nº  " + number, 46, sy + 14, p.bold, 9.5f);
            p.text("Fecha  " + date, 46 + half, sy + 14, p.bold, 9.5f);
            p.y = sy + 32;
        }
    }

    private static String initials(String from) {
        StringBuilder initials = new StringBuilder();
        // Takes the first letter of at most two words, ignoring extra spaces: "  north star
        // supplies" gives "NS", and an empty string gives "".
        for (String word : from.trim().split("\\s+"))
            if (word.length() > 0 && initials.length() < 2) initials.append(Character.toUpperCase(word.charAt(0)));
        return initials.toString();
    }

    /** Encabezado de tabla según estilo. Devuelve el Paint para el texto. */
    Paint tableHead(InvoicePdf p) {
        float y = p.y;
        if ("classic".equals(style)) {
            p.line.setColor(accent); p.hline(40, 555, y, 2);
            p.line.setColor(0xFFD1D5DB); p.hline(40, 555, y + 18, 0.6f); p.line.setColor(Color.BLACK);
            return p.bold;
        }
        // Minimal draws only a thin rule under the header row and uses grey header text.
        if ("minimal".equals(style)) { p.hline(40, 555, y + 18, 0.8f); return p.grey; }
        // The header bar is filled with the accent, so its text is white bold.
        if ("banda".equals(style)) { fill(p, 40, y, 555, y + 18, accent, 4); return whiteB; }
        if ("moderno".equals(style)) return p.grey;
        fill(p, 40, y, 555, y + 18, TINT, 0); outline(p, 40, y, 555, y + 18); return p.bold;
    }

    /** Fondo de fila (solo "moderno"). Devuelve false si ya dibujó el fondo. */
    boolean row(InvoicePdf p, float h) {
        if (!"moderno".equals(style)) return true;
        // Inset one unit top and bottom so neighbouring rounded rows stay visually separated.
        fill(p, 40, p.y + 1, 555, p.y + h - 1, ROW, 6);
        return false;
    }

    /** Bloque de total según estilo. Devuelve la altura usada. */
    float total(InvoicePdf p, float x, float right) {
        String total = p.o.optString("total", "");
        float y = p.y;
        if ("banda".equals(style) || "bloques".equals(style)) {
            // Padding of 6 left and 2 right around the column span; only "banda" rounds the
            // corners.
            fill(p, x - 6, y + 4, right + 2, y + 26, accent, "banda".equals(style) ? 6 : 0);
            p.text("TOTAL", x, y + 19, whiteB, 12); p.textRight(total, right - 4, y + 19, whiteB, 13);
            // Filled styles report 34, rule-based styles 32.
            return 34;
        }
        if ("classic".equals(style)) p.line.setColor(accent);
        if ("moderno".equals(style)) p.line.setColor(0xFFE4E4E7);
        // Classic gets a 2-wide accent rule, moderno a thin light grey one, and minimal a thin
        // black one; the colour is reset to black afterwards.
        p.hline(x, right, y + 3, "classic".equals(style) ? 2 : 0.8f); p.line.setColor(Color.BLACK);
        String tl = ("minimal".equals(style) || "moderno".equals(style)) ? "Total" : "TOTAL";
        p.text(tl, x, y + 19, p.bold, 13);
        // Only minimal shows the amount in the accent colour.
        p.textRight(total, right, y + 19, "minimal".equals(style) ? accT : p.bold, 13);
        return 32;
    }
}
