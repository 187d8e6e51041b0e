/*
 * Lays out a per-worker report as an A4-sized PDF from one JSON object, moving a vertical cursor y
 * down the page and breaking to a new page whenever the next block would cross BOTTOM_LIMIT. write
 * runs render twice over the same data, and page breaks depend only on text measurement, so the
 * measuring pass counts the same pages the drawing pass produces. Every drawing helper returns
 * early in the measuring pass, where no PdfDocument or Canvas exists. The Paint objects are shared
 * and their text size is set just before each measurement or draw, so the order of those calls
 * matters.
 */
package com.melreza.office;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* Render del PDF de jornada: un bloque por trabajador con cabecera, datos,
   tabla de columnas con peso w, wrap por anchura medida y salto de página
   con cabecera repetida. Dos pases: el 1º "dry" solo cuenta las páginas
   totales para el pie "página x / n"; el 2º dibuja en PdfDocument nativo. */
final class JornadaPdf {

    /**
     * Page size in PostScript points; CONTENT_WIDTH is 595 - 2*34 = 527, and content must end 50
     * points above the bottom edge to clear the footer drawn by newPage.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 34;
    private static final float CONTENT_WIDTH = PAGE_WIDTH - MARGIN * 2;
    private static final float BOTTOM_LIMIT = PAGE_HEIGHT - 50;
    private static final float PADDING = 3;

    private final JSONObject data;
    private final boolean dry;
    private final int total;
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bold = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint();
    private final Paint fill = new Paint();

    private PdfDocument doc;
    private PdfDocument.Page page;
    private Canvas canvas;
    /**
     * Page count so far, 1-based once the first page starts; write reads it from the measuring
     * pass to supply the total for the footer.
     */
    int pages;
    /**
     * Top of the next block, measured downward from the page top; newPage resets it to MARGIN.
     */
    private float y;

    private JornadaPdf(JSONObject data, boolean dry, int total) {
        this.data = data;
        this.dry = dry;
        this.total = total;
        txt.setTypeface(Typeface.DEFAULT);
        txt.setColor(0xFF111111);
        bold.setTypeface(Typeface.DEFAULT_BOLD);
        bold.setColor(0xFF000000);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(0.6f);
        line.setColor(0xFF333333);
        fill.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns null on any exception, including JSON parse or file errors. Math.max keeps the
     * footer total at least 1. The last page must be finished through endPage before writeTo, and
     * the document is closed even when writing fails.
     */
    static File write(File dir, String name, String json) {
        try {
            JSONObject data = new JSONObject(json == null ? "{}" : json);
            JornadaPdf dry = new JornadaPdf(data, true, 0);
            dry.render();
            JornadaPdf pdf = new JornadaPdf(data, false, Math.max(1, dry.pages));
            pdf.doc = new PdfDocument();
            try {
                pdf.render();
                pdf.endPage();
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(out)) { pdf.doc.writeTo(os); }
                return out;
            } finally {
                pdf.doc.close();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private void render() {
        JSONArray workers = data.optJSONArray("workers");
        // With no workers, the output is a single page holding the title and head pairs.
        if (workers == null || workers.length() == 0) {
            newPage();
            title();
            kv(pairs(data.optJSONArray("head")));
            return;
        }
        for (int i = 0; i < workers.length(); i++) {
            JSONObject worker = workers.optJSONObject(i);
            if (worker != null) worker(worker);
        }
    }

    private void worker(JSONObject worker) {
        // Each worker starts on a fresh page, and the shared head pairs are repeated for every
        // worker.
        newPage();
        title();
        kv(pairs(data.optJSONArray("head")));
        y += 4;
        String[][] info = pairs(worker.optJSONArray("info"));
        kv(info);
        y += 6;

        JSONArray cols = data.optJSONArray("cols");
        int nc = cols == null ? 0 : cols.length();
        float[] widths = new float[nc];
        String[] headers = new String[nc];
        float total = 0;
        for (int i = 0; i < nc; i++) {
            JSONObject col = cols.optJSONObject(i);
            // Column weights are normalized to the content width. For example, weights 1 and 3
            // give 131.75 and 395.25 points. If the weights sum to zero or less, the columns are
            // split equally.
            widths[i] = col == null ? 1 : (float) col.optDouble("w", 1);
            headers[i] = col == null ? "" : col.optString("h", "");
            total += widths[i];
        }
        for (int i = 0; i < nc; i++) widths[i] = total > 0 ? widths[i] / total * CONTENT_WIDTH : CONTENT_WIDTH / Math.max(1, nc);

        // The value of the first info pair labels the continuation header after a page break.
        String workerName = info.length > 0 ? info[0][1] : "";
        row(headers, widths, 7, true, 0xFFE4E4E4);
        JSONArray rows = worker.optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String[] cells = strings(row.optJSONArray("c"), nc);
            int mark = row.optInt("mark", 0);
            // The row's wrapped height is checked before drawing. On overflow the row moves to a
            // new page under a continuation label and repeated column headers.
            if (y + rowHeight(cells, widths, 7, txt) > BOTTOM_LIMIT) {
                newPage();
                text(workerName + "  (cont.)", MARGIN, y + 9, bold, 9);
                y += 14;
                row(headers, widths, 7, true, 0xFFE4E4E4);
            }
            // Mark 1 and mark 2 select two different fills; any other value passes 0, which rect
            // treats as no fill.
            row(cells, widths, 7, false, mark == 1 ? 0xFFFFF2C2 : mark == 2 ? 0xFFF3F3F3 : 0);
        }

        y += 8;
        String[][] totals = pairs(worker.optJSONArray("totals"));
        // Estimates 13 points per totals pair so the block tends to stay together; kv still breaks
        // per pair if a row wraps taller.
        if (y + totals.length * 13 + 4 > BOTTOM_LIMIT) newPage();
        kv(totals);
        JSONArray notes = worker.optJSONArray("notes");
        for (int i = 0; notes != null && i < notes.length(); i++) {
            para(notes.optString(i, ""), 7, i == 0 ? 6 : 1);
        }
        signatures();
    }

    private void signatures() {
        JSONArray signs = data.optJSONArray("signs");
        String legal = data.optString("legal", "");
        // Measures the legal text without drawing it. The extra 74 points covers the 62-point
        // boxes plus spacing, so the boxes and the text move to a new page together.
        float need = para(legal, 6.8f, 0, true) + 74;
        if (y + 12 + need > BOTTOM_LIMIT) newPage();
        y += 12;
        // Two boxes of (527 - 20) / 2 = 253.5 points, separated by a 20-point gap.
        float width = (CONTENT_WIDTH - 20) / 2;
        for (int i = 0; i < 2; i++) {
            float x = MARGIN + i * (width + 20);
            rect(x, y, width, 62, 0);
            text(signs == null ? "" : signs.optString(i, ""), x + 5, y + 11, bold, 8);
            // This is drawn straight to the canvas, so it needs its own dry check; canvas is null
            // in the measuring pass.
            if (!dry) canvas.drawLine(x + 8, y + 62 - 14, x + width - 8, y + 62 - 14, line);
        }
        y += 68;
        para(legal, 6.8f, 0);
    }

    private void title() {
        String value = data.optString("title", "");
        bold.setTextSize(13);
        float width = bold.measureText(value);
        // The title is centered from its measured width, but never starts left of the margin.
        text(value, Math.max(MARGIN, (PAGE_WIDTH - width) / 2), y + 13, bold, 13);
        y += 22;
    }

    private void kv(String[][] pairs) {
        if (pairs.length == 0) return;
        // The two widths add up to 527, the full content width.
        float[] cols = {158.1f, 368.9f};
        for (String[] pair : pairs) {
            // The key is measured in bold, as cell draws it.
            float h = Math.max(rowHeight(pair, cols, 7.6f, txt), rowHeight(new String[]{pair[0]}, cols, 7.6f, bold));
            if (y + h > BOTTOM_LIMIT) newPage();
            rect(MARGIN, y, cols[0], h, 0xFFF0F0F0);
            rect(MARGIN + cols[0], y, cols[1], h, 0);
            cell(pair[0], MARGIN, cols[0], 7.6f, bold);
            cell(pair[1], MARGIN + cols[0], cols[1], 7.6f, txt);
            y += h;
        }
    }

    private void row(String[] cells, float[] widths, float size, boolean bold, int fillColor) {
        Paint paint = bold ? this.bold : txt;
        // The tallest wrapped cell sets the height for every cell in the row.
        float h = rowHeight(cells, widths, size, paint);
        float x = MARGIN;
        for (int i = 0; i < widths.length; i++) {
            rect(x, y, widths[i], h, fillColor);
            cell(i < cells.length ? cells[i] : "", x, widths[i], size, paint);
            x += widths[i];
        }
        y += h;
    }

    private float rowHeight(String[] cells, float[] widths, float size, Paint paint) {
        int n = 1;
        for (int i = 0; i < widths.length && i < cells.length; i++) {
            n = Math.max(n, wrap(cells[i], paint, size, widths[i] - PADDING * 2).size());
        }
        // Example: at size 7 with a two-line cell, 2 * 8.75 + 6 = 23.5 points.
        return n * size * 1.25f + PADDING * 2;
    }

    private void cell(String value, float x, float width, float size, Paint paint) {
        List<String> lines = wrap(value, paint, size, width - PADDING * 2);
        // The first baseline sits one font size below the top padding.
        float ty = y + PADDING + size;
        for (String line : lines) {
            text(line, x + PADDING, ty, paint, size);
            ty += size * 1.25f;
        }
    }

    private float para(String value, float size, float gap) {
        return para(value, size, gap, false);
    }

    private float para(String value, float size, float gap, boolean measure) {
        List<String> lines = wrap(value, txt, size, CONTENT_WIDTH);
        float h = lines.size() * size * 1.3f + gap;
        // In measure mode this returns the height without moving y. An empty or null value returns
        // 0 and adds no gap.
        if (measure || value == null || value.length() == 0) return measure ? h : 0;
        y += gap;
        for (String line : lines) {
            // Page breaks are checked line by line, so a long paragraph can span pages.
            if (y + size * 1.3f > BOTTOM_LIMIT) newPage();
            text(line, MARGIN, y + size, txt, size);
            y += size * 1.3f;
        }
        return h;
    }

    private void rect(float x, float y, float w, float h, int fillColor) {
        if (dry) return;
        // Fill color 0 means outline only.
        if (fillColor != 0) {
            fill.setColor(fillColor);
            canvas.drawRect(x, y, x + w, y + h, fill);
        }
        canvas.drawRect(x, y, x + w, y + h, line);
    }

    private void text(String value, float x, float y, Paint paint, float size) {
        if (dry || value == null || value.length() == 0) return;
        // The shared Paint's size is set here because wrap and other calls change it.
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    private static List<String> wrap(String value, Paint paint, float size, float width) {
        List<String> lines = new ArrayList<>();
        paint.setTextSize(size);
        // The split keeps trailing empty segments, so each newline yields its own line, even at
        // the end of the text.
        for (String raw : (value == null ? "" : value).split("\n", -1)) {
            String rest = raw;
            while (rest.length() > 0 && paint.measureText(rest) > width) {
                int count = paint.breakText(rest, true, Math.max(1, width), null);
                if (count <= 0) count = 1;
                // Backs up to the last space at or before the measured break. For "abc def" with a
                // break count of 5, the space at index 3 gives "abc" and leaves "def". A word with
                // no earlier space is cut mid-word.
                int cut = rest.lastIndexOf(' ', count);
                if (cut > 0 && count < rest.length()) count = cut;
                lines.add(rest.substring(0, count).trim());
                rest = rest.substring(count).trim();
            }
            lines.add(rest);
        }
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    private void newPage() {
        // Finishing the open page first keeps at most one page open at a time, as PdfDocument
        // expects.
        endPage();
        pages++;
        y = MARGIN;
        if (dry) return;
        page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pages).create());
        canvas = page.getCanvas();
        // {0} becomes this page's number and {1} becomes the total counted in the measuring pass.
        String footer = data.optString("pageFmt", "{0} / {1}")
                .replace("{0}", String.valueOf(pages))
                .replace("{1}", String.valueOf(total));
        String small = data.optString("foot", "");
        txt.setTextSize(7);
        float width = txt.measureText(footer);
        text(small, MARGIN, PAGE_HEIGHT - 28, txt, 7);
        text(footer, PAGE_WIDTH - MARGIN - width, PAGE_HEIGHT - 28, txt, 7);
        canvas.drawLine(MARGIN, PAGE_HEIGHT - 38, PAGE_WIDTH - MARGIN, PAGE_HEIGHT - 38, line);
    }

    private void endPage() {
        // The null check makes the first call, and the extra call in write, do nothing when no
        // page is open.
        if (!dry && page != null) {
            doc.finishPage(page);
            page = null;
            canvas = null;
        }
    }

    private static String[][] pairs(JSONArray array) {
        if (array == null) return new String[0][];
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONArray pair = array.optJSONArray(i);
            // Entries that are not arrays are skipped; missing key or value strings become "".
            if (pair != null) out.add(new String[] {pair.optString(0, ""), pair.optString(1, "")});
        }
        return out.toArray(new String[0][]);
    }

    private static String[] strings(JSONArray array, int count) {
        String[] out = new String[count];
        // Always returns exactly count cells, padding missing ones with "", so each data row lines
        // up with the header columns.
        for (int i = 0; i < count; i++) out[i] = array == null ? "" : array.optString(i, "");
        return out;
    }
}
