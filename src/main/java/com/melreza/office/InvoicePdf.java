/*
 * Renders invoice JSON as a multi-page A4 PDF in two passes. The first pass (dry) runs the full
 * layout with no document or canvas and only moves the cursor and counts pages. The second pass
 * then draws for real and can print "page n / total" in each footer. Both passes share one order
 * of blocks through render: template header, highlighted text, line table, tax summary, QR and
 * closing text blocks. Every drawing step reads and advances the shared cursor y. newPage must
 * start a page before anything is drawn, and the caller must finish the last page with endPage.
 */
package com.melreza.office;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renderizar una factura como PDF A4 multipagina, usando
 * android.graphics.pdf.PdfDocument.
 */
final class InvoicePdf {
	/**
	 * Page size in points, side margins, and the y where content starts on each page.
	 */
	static final int W = 595, H = 842, L = 40, R = 40, T = 36;
	/**
	 * Content must stay above 784 so the footer rule at H-44 and footer text at H-32 stay clear.
	 */
	private static final float BOTTOM = H - 58;
	private static final float[] COL = {0, 45, 70, 40, 80};  /* anchos fijos de columna (Desc toma el resto): Desc, Cant, Precio, IVA, Importe */

	final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG), bold = new Paint(Paint.ANTI_ALIAS_FLAG),
		grey = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint();
	private final Paint fill = new Paint();
	final JSONObject o;
	/**
	 * When true, every draw helper skips drawing, but text sizes are still set so measurements
	 * match the real pass.
	 */
	final boolean dry;
	/**
	 * Page count from the dry pass, used only in the footer text.
	 */
	private final int total;
	private final InvoiceTpl template;

	private PdfDocument doc;
	private PdfDocument.Page page;
	Canvas c;
	float y;
	/**
	 * Number of the current page, starting at 1; it is also the page number given to PageInfo.
	 */
	int pages;

	private InvoicePdf(JSONObject o, boolean dry, int total) {
		this.o = o;
		this.dry = dry;
		this.total = total;
		this.template = new InvoiceTpl(o);
		txt.setTypeface(Typeface.DEFAULT); txt.setColor(Color.BLACK);
		bold.setTypeface(Typeface.DEFAULT_BOLD); bold.setColor(Color.BLACK);
		grey.setTypeface(Typeface.DEFAULT); grey.setColor(0xFF555555);
		line.setStyle(Paint.Style.STROKE); line.setColor(Color.BLACK);
		fill.setStyle(Paint.Style.FILL); fill.setColor(0xFFEEEEEE);
	}

	/* Escribir la factura como .pdf en el directorio,
	 * devuelve el archivo, o null en caso de error. */
	static File write(File dir, String name, String json) {
		// Any failure, including JSON parsing or file errors, makes the method return null.
		try {
			JSONObject o = new JSONObject(json != null ? json : "{}");
			InvoicePdf d = new InvoicePdf(o, true, 0);
			d.render();
			// Second, drawing pass, which knows the total page count before any footer is written.
			InvoicePdf r = new InvoicePdf(o, false, Math.max(1, d.pages));
			r.doc = new PdfDocument();
			try {
				r.render();
				// render leaves the last page open, and it must be finished before writeTo.
				r.endPage();
				if (!dir.exists()) dir.mkdirs();
				File out = new File(dir, name);
				FileOutputStream fos = new FileOutputStream(out);
				try { r.doc.writeTo(fos); } finally { fos.close(); }
				return out;
			} finally {
				// Closing the document here releases it even when writing fails.
				r.doc.close();
			}
		} catch (Throwable e) {
			return null;
		}
	}

	private void newPage() {
		// Finishes the previous page; on the first call, pages is 0 and endPage does nothing.
		endPage();
		pages++;
		y = T;
		if (dry) return;
		page = doc.startPage(new PdfDocument.PageInfo.Builder(W, H, pages).create());
		c = page.getCanvas();
		// Lets the template draw its per-page content on each page as it starts.
		template.page(this);
	}

	private void endPage() {
		if (pages == 0 || dry || page == null) return;
		line.setStrokeWidth(0.3f); line.setColor(0xFFBBBBBB);
		c.drawLine(L, H - 44, W - R, H - 44, line);
		line.setColor(Color.BLACK);
		// Footer is the "foot" text followed by "Página n / total".
		String f = o.optString("foot", "") + " \u00b7 P\u00e1gina " + pages + " / " + total;
		grey.setTextSize(7.5f);
		// Centres the footer: x = (W - text width) / 2.
		c.drawText(f, (W - grey.measureText(f)) / 2f, H - 32, grey);
		doc.finishPage(page);
		page = null;
	}

	void text(String s, float x, float baseline, Paint p, float size) {
		p.setTextSize(size);
		// Sets the size even in the dry pass, so callers that measure afterwards use the right
		// size.
		if (!dry && c != null) c.drawText(s != null ? s : "", x, baseline, p);
	}

	void textRight(String s, float right, float baseline, Paint p, float size) {
		p.setTextSize(size);
		// Right-aligns the text by starting it at the right edge minus the text width.
		text(s, right - p.measureText(s != null ? s : ""), baseline, p, size);
	}

	void hline(float x1, float x2, float ay, float width) {
		line.setStrokeWidth(width);
		if (!dry && c != null) c.drawLine(x1, ay, x2, ay, line);
	}

	/* Ajustar la palabra automáticamente al ancho maximo */
	private List<String> wrap(String str, Paint p, float size, float maxW) {
		// Each "\n" paragraph is packed greedily word by word and always adds at least one line,
		// so empty input gives one empty line.
		p.setTextSize(size);
		List<String> lines = new ArrayList<String>();
		String s = str != null ? str : "";
		for (String raw : s.split("\n")) {
			String line = "";
			for (String w : raw.split(" ")) {
				String test = line.length() == 0 ? w : line + " " + w;
				if (p.measureText(test) <= maxW) { line = test; continue; }
				if (line.length() > 0) lines.add(line);
				/* palabra más larga que el ancho: se corta por caracteres */
				while (p.measureText(w) > maxW && w.length() > 1) {
					int n = w.length();
					while (n > 1 && p.measureText(w.substring(0, n)) > maxW) n--;
					lines.add(w.substring(0, n));
					w = w.substring(n);
				}
				// The leftover piece of the word starts the next line.
				line = w;
			}
			lines.add(line);
		}
		return lines;
	}

	String[] strings(JSONArray a) {
		int len = a != null ? a.length() : 0;
		String[] out = new String[len];
		// A null array gives an empty result, and entries are converted to strings with "" as the
		// default.
		for (int i = 0; i < len; i++) out[i] = a.optString(i, "");
		return out;
	}

	private void render() {
		// The same steps run in both passes, so the dry pass counts the same pages the real pass
		// draws.
		newPage();
		template.top(this);
		rect();
		table();
		summary();
		tail();
	}

	/* Texto destacado en negrita, sin bordes, ajustado al ancho */
	private void rect() {
		String t = o.optString("rect", "");
		if (t.length() == 0) return;
		for (String ln : wrap(t, bold, 9, W - L - R)) {
			text(ln, L, y + 10, bold, 9);
			y += 12;
		}
		y += 8;
	}

	/**
	 * With 515 pt of content width and 235 pt of fixed columns, description gets 280, so x = {40,
	 * 320, 365, 435, 475, 555}; x[i+1] is each column's right edge.
	 */
	private float[] cols() {
		float total = W - L - R, fixed = 0;
		for (int i = 1; i < COL.length; i++) fixed += COL[i];
		float[] x = new float[COL.length + 1];
		x[0] = L;
		x[1] = L + (total - fixed);
		for (int i = 2; i <= COL.length; i++) x[i] = x[i - 1] + COL[i - 1];
		return x;
	}

	private void tableHead(float[] x) {
		Paint bgp = template.tableHead(this);
		String[] head = {"Descripci\u00f3n", "Cant.", "Precio", "IVA", "Importe"};
		text(head[0], x[0] + 4, y + 12.5f, bgp, 8.5f);
		for (int i = 1; i < head.length; i++) textRight(head[i], x[i + 1] - 4, y + 12.5f, bgp, 8.5f);
		y += 18;
	}

	private void table() {
		float[] x = cols();
		tableHead(x);
		JSONArray lines = o.optJSONArray("lines");
		int len = lines != null ? lines.length() : 0;
		for (int n = 0; n < len; n++) {
			String[] r = strings(lines.optJSONArray(n));
			// Rows with fewer than five cells are skipped.
			if (r.length < 5) continue;
			List<String> desc = wrap(r[0], txt, 9, x[1] - x[0] - 8);
			// Row height is 11 pt per description line plus 6; for example, three lines give 39.
			float rh = Math.max(1, desc.size()) * 11 + 6;
			// If the row does not fit, a new page starts with a continuation title and the table
			// header repeated.
			if (y + rh > BOTTOM) {
				newPage();
				text(o.optString("title", "FACTURA") + " " + o.optString("number", "") + " (cont.)", L, y + 10, bold, 9);
				y += 18;
				tableHead(x);
			}
			// The template is given the row height before the text is drawn, and its result
			// decides whether a separator line follows.
			boolean zebra = template.row(this, rh);
			float base = y + 11;
			for (int i = 0; i < desc.size(); i++) text(desc.get(i), x[0] + 4, base + i * 11, txt, 9);
			for (int i = 1; i < 5; i++) textRight(r[i], x[i + 1] - 4, base, txt, 9);
			y += rh;
			// The line paint is shared, so its colour goes back to black for later rules.
			if (zebra) { line.setColor(0xFFBBBBBB); hline(L, W - R, y, 0.3f); line.setColor(Color.BLACK); }
		}
		y += 12;
	}

	private void summary() {
		boolean re = o.optBoolean("re", false);
		JSONArray sums = o.optJSONArray("sums");
		JSONArray tots = o.optJSONArray("totals");
		// Estimates the block height so the whole summary moves to a new page rather than
		// splitting; for example, 2 sums and 2 totals give 7*14+30 = 128 pt.
		int blockRows = 3 + (sums != null ? sums.length() : 0) + (tots != null ? tots.length() : 0);
		if (y + blockRows * 14 + 30 > BOTTOM) newPage();

		/* bloque de resumen alineado a la derecha: con RE tiene 5 columnas, si no 3 */
		float total = re ? 330 : 260;
		float x = W - R - total;
		String[] head = re ? new String[]{"Base imponible", "% IVA", "Cuota IVA", "% RE", "Cuota RE"}
			: new String[]{"Base imponible", "% IVA", "Cuota IVA"};
		// Equal column widths: 66 pt with RE, about 86.7 pt without.
		float w = total / head.length;
		if (!dry && c != null) c.drawRect(x, y, x + total, y + 16, fill);  /* primera fila sombreada */
		for (int i = 0; i < head.length; i++) textRight(head[i], x + (i + 1) * w - 4, y + 11.5f, bold, 8);
		y += 16;
		for (int n = 0; sums != null && n < sums.length(); n++) {
			String[] r = strings(sums.optJSONArray(n));
			// Cells beyond the header count are ignored.
			for (int i = 0; i < r.length && i < head.length; i++) textRight(r[i], x + (i + 1) * w - 4, y + 11, txt, 9);
			y += 14;
		}
		y += 6;
		/* TOTALES: etiqueta a la izquierda, importe alineado al margen derecho */
		for (int n = 0; tots != null && n < tots.length(); n++) {
			String[] t = strings(tots.optJSONArray(n));
			text(t.length > 0 ? t[0] : "", 295f, y + 11, txt, 10);
			textRight(t.length > 1 ? t[1] : "", W - R, y + 11, txt, 10);
			y += 14;
		}
		// The template draws under the totals and returns the height it used.
		y += template.total(this, 295f, W - R);
	}

	/* Bloque de texto con título opcional; salta de página si no cabe */
	private void block(String head, String body, Paint p, float size) {
		if (body == null || body.length() == 0) return;
		List<String> lines = wrap(body, p, size, W - L - R);
		// Checks the wrapped lines plus a heading line at 12 pt each against the page bottom.
		if (y + (lines.size() + 1) * 12 > BOTTOM) newPage();
		if (head != null) { text(head, L, y + 10, grey, 8); y += 13; }
		for (String ln : lines) { text(ln, L, y + 10, p, size); y += 12; }
		y += 8;
	}

	/* Dibuja el QR tributario a partir de filas de '0'/'1' (1 = negro) en un cuadro de 90 puntos,
	 * con el texto de "vfLine" a su derecha. */
	private void vfQr() {
		JSONArray qr = o.optJSONArray("vfQr");
		if (qr == null || qr.length() == 0) return;
		int n = qr.length();
		// Cells are square and sized so n rows fill 90 pt; for example, 30 rows give 3 pt cells.
		float cell = 90f / n, size = 90;
		if (y + size + 24 > BOTTOM) newPage();
		if (!dry && c != null) {
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.BLACK);
			for (int row = 0; row < n; row++) {
				String bits = qr.optString(row, "");
				for (int col = 0; col < bits.length(); col++)
					if (bits.charAt(col) == '1') c.drawRect(L + col * cell, y + row * cell, L + (col + 1) * cell, y + (row + 1) * cell, p);
			}
		}
		text("QR tributario", L + 102, y + 14, bold, 9);
		// The text column starts 102 pt right of the margin, beside the QR box.
		List<String> lines = wrap(o.optString("vfLine", ""), txt, 8.5f, W - R - (L + 102));
		float iy = y + 30;
		for (String l : lines) { text(l, L + 102, iy, txt, 8.5f); iy += 12; }
		// y advances by a fixed 114 pt whatever the number of text lines.
		y += size + 24;
	}

	private void tail() {
		vfQr();
		block(null, o.optString("exempt", ""), txt, 8.5f);
		/* cada entrada de "pay" es una línea del bloque de pago */
		JSONArray pay = o.optJSONArray("pay");
		StringBuilder sb = new StringBuilder();
		// Entries are joined with newlines so wrap treats each one as its own paragraph.
		for (int i = 0; pay != null && i < pay.length(); i++) sb.append(i > 0 ? "\n" : "").append(pay.optString(i, ""));
		block(null, sb.toString(), txt, 9);
		block("Observaciones", o.optString("note", ""), txt, 9);
	}
}
