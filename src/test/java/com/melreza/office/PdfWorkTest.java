/*
 * Runs the app's PDF features through Host.call and checks the files they leave, reading them back
 * with PDFBox for text, page counts and rendered pixels. The invoice and jornada helpers build the
 * JSON payloads the export calls take. export and doc point at where results land: the cache
 * export folder for exports, the docs folder for stored documents. Calls that answer
 * asynchronously are read with reply, which scans the scripts sent to the page for the
 * __melrezaHttp callback carrying a request id. ink turns a rendered page into a dark-pixel share,
 * so page order and placed images can be compared without reading pixels one by one.
 */
package com.melreza.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** PDFs the app makes and works on: invoices, the work-time record, page images and signature
 *  spots, payroll split, the signed PDF and the invoice zip. */
@RunWith(RobolectricTestRunner.class)
public class PdfWorkTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets a fresh Host.
     */
    private final Host h = Host.start();

    /**
     * Only the number of lines changes with rows; sums and totals stay at 12,10 whatever rows is,
     * so these payloads test layout and paging, not arithmetic.
     */
    static String invoice(String tpl, int rows) {
        JSONArray lines = new JSONArray();
        // Each line is a five-cell array, so line i prints "Línea i" followed by the cells 1,
        // 10,00, 21% and 10,00.
        for (int i = 1; i <= rows; i++) lines.put(new JSONArray().put("Línea " + i).put("1").put("10,00").put("21%").put("10,00"));
        // lines is joined in through JSONArray.toString, while tpl goes in unescaped, so a
        // template name must not hold a quote.
        return "{\"tpl\":\"" + tpl + "\",\"color\":\"#1e40af\",\"title\":\"FACTURA\",\"number\":\"F-2024-07\",\"date\":\"01/07/2024\","
            + "\"seller\":[\"Talleres Rivas SL\",\"B12345678\"],\"client\":[\"Ana López\",\"12345678Z\"],\"lines\":" + lines
            + ",\"sums\":[[\"10,00\",\"21%\",\"2,10\"]],\"totals\":[[\"Total\",\"12,10 €\"]],\"total\":\"12,10 €\",\"foot\":\"Talleres Rivas SL\"}";
    }

    /** A work-time record: one worker per entry of rows, with that many days; signature boxes last. */
    static String jornada(int... rows) {
        // Workers are joined by hand with a comma before every entry but the first; jornada(3, 60)
        // gives Persona 1 with days 1 to 3 and Persona 2 with days 1 to 60.
        StringBuilder w = new StringBuilder();
        for (int k = 0; k < rows.length; k++) {
            w.append(k > 0 ? "," : "").append("{\"info\":[[\"Trabajador\",\"Persona ").append(k + 1).append("\"]],\"rows\":[");
            for (int i = 1; i <= rows[k]; i++) w.append(i > 1 ? "," : "").append("{\"c\":[\"Día ").append(i).append("\",\"08:00\",\"16:00\"]}");
            w.append("]}");
        }
        // In pageFmt, {0} is the page number and {1} the page total, which the tests read back as
        // "Página 1 de 3".
        return "{\"title\":\"Registro de jornada\",\"pageFmt\":\"Página {0} de {1}\",\"cols\":[{\"h\":\"Día\"},{\"h\":\"Entrada\"},{\"h\":\"Salida\"}],"
            + "\"signs\":[\"Firma de la empresa\",\"Firma del trabajador\"],\"workers\":[" + w + "]}";
    }

    /**
     * Export calls write their file under cacheDir/export/name, which is where this helper looks.
     */
    File export(String name) { return new File(h.activity.getCacheDir(), "export/" + name); }
    /**
     * Stored documents live in the docs folder under their id, with no extension added.
     */
    File doc(String id) { return new File(h.activity.docs.docsDir(), id); }

    static String text(File pdf) throws Exception {
        try (PDDocument d = PDDocument.load(pdf)) { return new PDFTextStripper().getText(d); }
    }

    static int pages(File pdf) throws Exception {
        try (PDDocument d = PDDocument.load(pdf)) { return d.getNumberOfPages(); }
    }

    /**
     * The bytes go in as a base64 data URL carrying the mime type, and saveDoc must answer "ok"
     * before the test goes on.
     */
    void save(String id, String mime, byte[] b) {
        assertEquals("ok", h.call("saveDoc", id, mime, "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(b)));
    }

    /** The body the app delivered to the page under id. */
    static String reply(String id) throws Exception {
        for (String js : Host.scripts()) {
            // Only scripts holding the callback name count, and the first one whose id matches
            // wins; null means no reply came.
            int at = js.indexOf("__melrezaHttp(");
            if (at < 0) continue;
            // 14 is the length of "__melrezaHttp(", and the last character is taken to be the
            // closing parenthesis; wrapping the rest in brackets turns the call's arguments into a
            // JSON array of id and body.
            JSONArray a = new JSONArray("[" + js.substring(at + 14, js.length() - 1) + "]");
            if (a.getString(0).equals(id)) return a.getString(1);
        }
        return null;
    }

    /** Share of inked pixels of a page rendered at 36 dpi. */
    static double ink(File pdf, int page) throws Exception {
        try (PDDocument d = PDDocument.load(pdf)) {
            BufferedImage img = new PDFRenderer(d).renderImageWithDPI(page, 36);
            int dark = 0;
            // Only the low byte, the blue channel, is tested, so a pure red pixel counts as ink as
            // well as black; a pixel is dark below 200.
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) & 0xFF) < 200) dark++;
            return dark / (double) (img.getWidth() * img.getHeight());
        }
    }

    @Test public void invoicePdfInEveryTemplateAndAcrossPages() throws Exception {
        // Each template is paired with text only its layout prints, so a template that falls back
        // to another layout fails here.
        String[][] marks = {{"classic", "FACTURAR A"}, {"minimal", "Número"}, {"banda", "TR"}, {"bloques", "EMISOR"}, {"moderno", "TOTAL A PAGAR"}};
        for (String[] m : marks) {
            h.call("exportInvoicePdf", m[0] + ".pdf", invoice(m[0], 2));
            String t = text(export(m[0] + ".pdf"));
            assertEquals(1, pages(export(m[0] + ".pdf")));
            // With two rows every template must fit one page and show the number, the client, the
            // last line and a one-page footer.
            for (String s : new String[]{m[1], "F-2024-07", "Ana López", "Línea 2", "Página 1 / 1"}) assertTrue(m[0] + " " + s, t.contains(s));
        }
        // 70 rows break pages: the header is repeated and every footer counts the same total.
        h.call("exportInvoicePdf", "larga.pdf", invoice("bloques", 70));
        File big = export("larga.pdf");
        int n = pages(big);
        assertTrue(n >= 2);
        String t = text(big);
        // Pages after the first repeat the header with "(cont.)" after the number.
        assertTrue(t.contains("F-2024-07 (cont.)"));
        for (int i = 1; i <= n; i++) assertTrue(t.contains("Página " + i + " / " + n));
        // The trailing space stops "Línea 1" from matching inside "Línea 10", so each of the 70
        // rows must print on its own.
        for (int i = 1; i <= 70; i++) assertTrue("row " + i, t.contains("Línea " + i + " "));

        // stored as a doc: "ok" to the page, and a PDF under the id; JSON that doesn't parse gives ""
        h.call("invoicePdfDoc", "r1", "inv1", invoice("classic", 1));
        assertEquals("ok", reply("r1"));
        assertTrue(text(doc("inv1")).contains("F-2024-07"));
        // Payload JSON that fails to parse still gets a reply, "", and leaves no document behind.
        h.call("invoicePdfDoc", "r2", "inv2", "{oops");
        assertEquals("", reply("r2"));
        assertFalse(doc("inv2").exists());
    }

    @Test public void workTimeRecordPdf() throws Exception {
        // The 3 short days of Persona 1 and the 60 of Persona 2 must spread to exactly 3 pages.
        h.call("exportJornadaPdf", "jornada.pdf", jornada(3, 60));
        File f = export("jornada.pdf");
        assertEquals(3, pages(f));
        String t = text(f);
        // The second worker carries on under a heading with two spaces before "(cont.)", and the
        // footer total of 3 must be known on page 1.
        for (String s : new String[]{"Persona 1", "Persona 2  (cont.)", "Día 60", "Firma del trabajador", "Página 1 de 3", "Página 3 de 3"})
            assertTrue(s, t.contains(s));
        // A payload that is a JSON array and not an object leaves no file at all.
        h.call("exportJornadaPdf", "mala.pdf", "[not an object]");
        assertFalse(export("mala.pdf").exists());
    }

    @Test public void pageImagesAndSignSpots() throws Exception {
        // 33 days push the signature boxes into the last third of the page, where SignDetect looks.
        h.call("exportJornadaPdf", "j.pdf", jornada(33));
        save("j", "application/pdf", Files.readAllBytes(export("j.pdf").toPath()));
        // renderPdf answers a page count and the render size; 848 by 1200 keeps the 595 by 842
        // point page ratio, about 0.707.
        assertEquals("{\"ok\":true,\"pages\":1,\"w\":848,\"h\":1200}", h.call("renderPdf", "j"));
        BufferedImage img = ImageIO.read(new File((String) h.call("pdfPagePath", "j", 0)));
        assertEquals(848, img.getWidth());
        // Asking for page 1 of a one-page PDF gives "" and not a path.
        assertEquals("", h.call("pdfPagePath", "j", 1));
        // Spots come back as fractions of the page size, with y measured from the top.
        JSONArray spots = new JSONArray((String) h.call("suggestSignSpots", "j"));
        assertEquals(2, spots.length());
        // one spot just above each signature label (baseline 611 of 842 points), left and right
        for (int i = 0; i < 2; i++) {
            JSONObject s = spots.getJSONObject(i);
            assertEquals(0, s.getInt("page"));
            assertEquals(i == 0 ? 0.04 : 0.52, s.getDouble("x"), 1e-9);
            // The bottom edge y + h must sit near 611 / 842 ≈ 0.726 of the page height, within
            // 0.015, about 13 points.
            assertEquals(0.725, s.getDouble("y") + s.getDouble("h"), 0.015);
        }
        // An unknown id gives error "missing"; a stored file that does not parse as a PDF gives
        // "pdf".
        assertEquals("{\"ok\":false,\"error\":\"missing\"}", h.call("renderPdf", "nope"));
        save("txt", "text/plain", "not a pdf".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"ok\":false,\"error\":\"pdf\"}", h.call("renderPdf", "txt"));
    }

    @Test public void payrollThumbsSplitInOrderAndClean() throws Exception {
        // Persona 1 with 2 days and Persona 2 with 30 days give two pages that carry very
        // different amounts of ink.
        h.call("exportJornadaPdf", "n.pdf", jornada(2, 30));
        File src = export("n.pdf");
        save("pay", "application/pdf", Files.readAllBytes(src.toPath()));
        h.call("payrollJob", "t", "thumbs", "pay", "");
        JSONObject th = new JSONObject(reply("t"));
        assertEquals(2, th.getInt("pages"));
        for (int i = 0; i < 2; i++) {
            BufferedImage img = ImageIO.read(new File(th.getJSONArray("paths").getString(i)));
            // Thumbnails are 360 wide; 360 × 842 / 595 ≈ 509.4, which rounds down to the 509
            // height.
            assertEquals(360, img.getWidth());
            assertEquals(509, img.getHeight());
        }
        // pages kept in the order asked; a page the PDF lacks is dropped
        h.call("payrollJob", "s", "split", "pay", "[{\"id\":\"pay-b\",\"pages\":[1,0,7]}]");
        assertEquals("{\"ok\":true,\"done\":[\"pay-b\"]}", reply("s"));
        File out = doc("pay-b");
        assertEquals(2, pages(out));
        // The split is only tested in a meaningful way if the two source pages differ in ink, so
        // the 30-day page must carry more than three times the ink of the 2-day page.
        assertTrue(ink(src, 1) > ink(src, 0) * 3);
        // Page 1 of the source is page 0 of the output and the other way round, proving the order
        // of [1,0] was kept.
        assertEquals(ink(src, 1), ink(out, 0), 0.01);
        assertEquals(ink(src, 0), ink(out, 1), 0.01);
        // When every page asked for is missing, the job fails with "write" and no document is
        // made.
        h.call("payrollJob", "x", "split", "pay", "[{\"id\":\"pay-c\",\"pages\":[5]}]");
        assertEquals("{\"ok\":false,\"error\":\"write\"}", reply("x"));
        assertFalse(doc("pay-c").exists());

        // clean removes the stored PDF and its thumbnails, so a later thumbs job for the same id
        // reports "missing".
        h.call("payrollJob", "c", "clean", "pay", "");
        assertEquals("{\"ok\":true}", reply("c"));
        assertFalse(doc("pay").exists() || new File(th.getJSONArray("paths").getString(0)).exists());
        h.call("payrollJob", "m", "thumbs", "pay", "");
        assertEquals("{\"ok\":false,\"error\":\"missing\"}", reply("m"));
    }

    @Test public void signedPdfHasTheSignatureWherePlaced() throws Exception {
        h.call("exportInvoicePdf", "s.pdf", invoice("minimal", 1));
        save("c1", "application/pdf", Files.readAllBytes(export("s.pdf").toPath()));
        // a red bar with a transparent margin around it
        BufferedImage sig = new BufferedImage(100, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sig.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(20, 10, 60, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sig, "png", png);
        String img = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        // On the 595 by 842 page, x 0.5 and w 0.3 give 297.5 to 476, and y 0.85 and h 0.08 give
        // 715.7 to 783, measured from the top.
        String spot = "{\"page\":0,\"x\":0.5,\"y\":0.85,\"w\":0.3,\"h\":0.08,\"img\":\"" + img + "\"}";
        h.call("exportSignedPdf", "c1", "Contrato", "[" + spot + "]");
        File f = export("signed-c1.pdf");
        try (PDDocument d = PDDocument.load(f)) {
            assertEquals(1, d.getNumberOfPages());
            assertEquals(595, d.getPage(0).getMediaBox().getWidth(), 0.01);
            assertEquals(842, d.getPage(0).getMediaBox().getHeight(), 0.01);
            // At 72 dpi one pixel is one point, so the box edges above can be used as pixel
            // coordinates.
            BufferedImage p = new PDFRenderer(d).renderImageWithDPI(0, 72);
            // box 297.5..476 x 715.7..783: red in the middle, the page through the margin
            assertEquals(0xFF0000, p.getRGB(387, 749) & 0xFFFFFF, 0x202020);
            // (300, 718) is inside the box but within both margins, so the page shows through;
            // (387, 700) lies above the box.
            assertEquals(0xFFFFFF, p.getRGB(300, 718) & 0xFFFFFF);
            assertEquals(0xFFFFFF, p.getRGB(387, 700) & 0xFFFFFF);
        }
        // the original page under it: its ink plus the bar's 107 x 33.7 points
        assertEquals(ink(export("s.pdf"), 0) + 107 * 33.7 / (595 * 842), ink(f, 0), 0.002);
        // a spot on a page the PDF lacks, or an image that doesn't decode (null, as on a phone): no signed
        // PDF, and the first export's file, which the chosen app may still be reading, stays as it was
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        byte[] first = Files.readAllBytes(f.toPath());
        int toasts = ShadowToast.shownToastCount();
        // The first bad spot names page 3 of a one-page PDF; the second carries image data that
        // does not decode.
        for (String bad : new String[]{spot.replace("\"page\":0", "\"page\":3"), spot.replace(img, "data:image/png;base64,AAAA")}) {
            h.call("exportSignedPdf", "c1", "Contrato", "[" + bad + "]");
            // Each failure shows exactly one more toast, with the exportFail text, and the earlier
            // signed file keeps its bytes.
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals(Tr.s(h.activity, "exportFail"), ShadowToast.getTextOfLatestToast());
            assertArrayEquals(first, Files.readAllBytes(f.toPath()));
        }
    }

    @Test public void invoiceZipHoldsEveryEntry() throws Exception {
        save("n1", "text/plain", "Hola".getBytes(StandardCharsets.UTF_8));
        // The stored doc n1 is copied, the invoice entry is rendered to a PDF, text entries are
        // written as given, the id nope matches no stored doc, and a second nota.txt repeats a
        // name.
        String entries = "[{\"name\":\"nota.txt\",\"id\":\"n1\"},{\"name\":\"F-1.pdf\",\"invoice\":" + invoice("banda", 1) + "},"
            + "{\"name\":\"libro.csv\",\"text\":\"a;b\\n1;2\"},{\"name\":\"ida.pdf\",\"id\":\"nope\"},{\"name\":\"nota.txt\",\"text\":\"x\"}]";
        h.call("exportInvoiceZip", entries, "julio/2024.zip");
        List<String> names = new ArrayList<>();
        // The slash in the requested zip name becomes an underscore in the file name.
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(export("julio_2024.zip")))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                names.add(e.getName());
                byte[] b = z.readAllBytes();
                if (e.getName().equals("F-1.pdf")) {
                    // The PDF entry is written out to a file first because text() loads from a
                    // File.
                    File pdf = new File(h.activity.getCacheDir(), "z.pdf");
                    Files.write(pdf.toPath(), b);
                    assertTrue(text(pdf).contains("F-2024-07"));
                } else assertEquals(e.getName().equals("nota.txt") ? "Hola" : e.getName().equals("libro.csv") ? "a;b\n1;2" : "x", new String(b, StandardCharsets.UTF_8));
            }
        }
        // Entries keep the order they were asked in, the entry whose doc is missing is left out,
        // and the repeated name gets a -2 suffix.
        assertEquals(List.of("nota.txt", "F-1.pdf", "libro.csv", "nota-2.txt"), names);
    }
}
