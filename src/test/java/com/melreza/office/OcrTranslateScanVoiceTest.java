/*
 * Drives text recognition of stored images and PDFs and of data-URL photos, translation with its
 * model-download rules, QR scanning and voice dictation through the bridge, then checks the JSON
 * bodies each posts back. Inputs are built on the JVM: text drawn with AWT and saved by ImageIO, a
 * one-page PDF made with PDFBox, and a QR code from ZXing. body() gathers every script seen so far
 * into the page list, so a test can look a body up by id more than once and also search for other
 * scripts.
 */
package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class OcrTranslateScanVoiceTest {
    private static final String HTTP = "window.__melrezaHttp&&window.__melrezaHttp(";
    /**
     * Draining Host.scripts() empties it, so everything drained stays here for the whole test and
     * later lookups still find earlier results.
     */
    private final List<String> page = new ArrayList<>();

    /** The last body the page got under id. */
    private String body(String id) throws Exception {
        // New scripts are appended after the ones already kept, so order is preserved and the last
        // match for an id is the newest.
        page.addAll(Host.scripts());
        String out = null;
        for (String s : page) {
            if (!s.startsWith(HTTP)) continue;
            // HTTP already ends in the opening bracket, so cutting it and the final ")" leaves the
            // call's arguments. Wrapping them in square brackets makes a JSON array, for example
            // ["o1","{...}"], whose index 0 is the id and index 1 the body string.
            JSONArray a = new JSONArray("[" + s.substring(HTTP.length(), s.length() - 1) + "]");
            // Later matches overwrite earlier ones; an id never seen leaves out as null.
            if (id.equals(a.getString(0))) out = a.getString(1);
        }
        return out;
    }

    private JSONObject json(String id) throws Exception { return new JSONObject(body(id)); }

    /** Printed text, one line per {text, x, y}, as PNG or JPEG. */
    private static byte[] printed(String format, Object[]... lines) throws Exception {
        // A 1400×700 white canvas with 48-point bold black sans text. Each line's x and y give
        // where its baseline starts.
        BufferedImage img = new BufferedImage(1400, 700, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1400, 700);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        for (Object[] l : lines) g.drawString((String) l[0], (Integer) l[1], (Integer) l[2]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // format is an ImageIO writer name such as png or jpg; called with no lines, it yields a
        // blank page.
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static String dataUrl(String mime, byte[] b) {
        return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(b);
    }

    @Test public void ocrDocReadsAStoredImage() throws Exception {
        Host h = Host.start();
        // The first two pieces share baseline y 120 (x 60 and x 1100) and come back joined by a
        // space as one line. The piece at y 400 becomes the second line.
        byte[] png = printed("png", new Object[]{"INVOICE 4821", 60, 120},
            new Object[]{"PAID", 1100, 120}, new Object[]{"TOTAL 350 EUR", 60, 400});
        // saveDoc returns ok directly from the call, not through a script.
        assertEquals("ok", h.call("saveDoc", "scan.png", "image/png", dataUrl("image/png", png)));
        h.call("ocrDoc", "o1", "scan.png", "image/png");
        JSONObject r = json("o1");
        assertEquals(r.toString(), true, r.getBoolean("ok"));
        assertEquals(1, r.getInt("pages"));
        assertEquals("INVOICE 4821 PAID\nTOTAL 350 EUR", r.getString("text"));
    }

    @Test public void ocrDocReadsAStoredPdf() throws Exception {
        Host h = Host.start();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage p = new PDPage(PDRectangle.A4);
            doc.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA_BOLD, 30);
                cs.newLineAtOffset(60, 700);
                cs.showText("PAYSLIP MARCH 2024");
                cs.endText();
            }
            doc.save(pdf);
        }
        h.call("saveDoc", "pay", "application/pdf", dataUrl("application/pdf", pdf.toByteArray()));
        // no mime given: the %PDF head decides
        h.call("ocrDoc", "o2", "pay", null);
        JSONObject r = json("o2");
        // pages counts the pages read; the PDF built above has one.
        assertEquals(r.toString(), 1, r.getInt("pages"));
        assertEquals("PAYSLIP MARCH 2024", r.getString("text"));
    }

    @Test public void ocrImageReadsAPhoto() throws Exception {
        Host h = Host.start();
        byte[] jpg = printed("jpg", new Object[]{"MARIA LOPEZ", 60, 200}, new Object[]{"ID 12345678", 60, 320});
        h.call("ocrImage", "i1", dataUrl("image/jpeg", jpg));
        assertEquals("MARIA LOPEZ\nID 12345678", json("i1").getString("text"));
    }

    @Test public void ocrErrors() throws Exception {
        Host h = Host.start();
        h.call("saveDoc", "scan.png", "image/png", dataUrl("image/png", printed("png")));
        // Once this package is removed, recognition of input that does exist reports no_gms.
        shadowOf(h.activity.getPackageManager()).removePackage("com.google.android.gms");
        // a missing file is told before the missing services
        h.call("ocrDoc", "e2", "nothing.png", "image/png");
        assertEquals("no_file", json("e2").getString("error"));
        h.call("ocrDoc", "e3", "scan.png", "image/png");
        assertEquals("no_gms", json("e3").getString("error"));
        h.call("ocrImage", "e4", dataUrl("image/png", printed("png")));
        assertEquals("no_gms", json("e4").getString("error"));
    }

    @Test public void translateDownloadsOnceAndKeepsBlankLines() throws Exception {
        Host h = Host.start();
        // The es to de pair is refused with bad_lang; only pairs involving en are shown to work.
        h.call("translate", "t1", "es", "de", "Hola", "cell");
        assertEquals("bad_lang", json("t1").getString("error"));
        // the phone is on a metered network and the es model is not there yet
        h.call("translate", "t2", "es", "en", "Hola", null);
        assertEquals("need_wifi", json("t2").getString("error"));
        h.call("translate", "t3", "es", "en", "Hola\n\n  \nadiós", "cell");
        // With cell the download goes ahead, and the page first gets a __melrezaTrNote "download"
        // notice under the same id. Blank and whitespace-only lines pass through untouched; each
        // other line comes back on its own with an "[en] " prefix.
        assertEquals("[en] Hola\n\n  \n[en] adiós", json("t3").getString("text"));
        assertTrue(page.contains("window.__melrezaTrNote&&window.__melrezaTrNote(\"t3\",\"download\")"));
        // downloaded now: no Wi-Fi needed any more
        h.call("translate", "t4", "en", "es", "Good morning", null);
        // The null argument that failed for t2 now succeeds, because the needed model is already
        // present.
        assertEquals("[es] Good morning", json("t4").getString("text"));
    }

    @Test public void scanQrReadsTheCodeOrIsCancelled() throws Exception {
        Host h = Host.start();
        // The ZXing bit matrix is copied pixel by pixel: a set bit becomes black (0), a clear bit
        // white.
        BitMatrix m = new QRCodeWriter().encode("https://melreza.example/join?c=42", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = File.createTempFile("qrcode", ".png");
        ImageIO.write(img, "png", f);
        // The scanner.image property points the scan at this file. It is cleared in finally, even
        // if the call throws, so q2 runs with no image and comes back as cancel.
        System.setProperty("scanner.image", f.getPath());
        try {
            h.call("scanQr", "q1");
        } finally {
            System.clearProperty("scanner.image");
            f.delete();
        }
        // The slashes in the decoded text appear as \/ in the body string.
        assertEquals("{\"state\":\"ok\",\"text\":\"https:\\/\\/melreza.example\\/join?c=42\"}", body("q1"));
        h.call("scanQr", "q2");
        assertEquals("{\"state\":\"cancel\",\"text\":\"\"}", body("q2"));
    }

    private static void heard(String text) {
        Bundle b = new Bundle();
        // The heard text comes first in the results list, followed by a second alternative; only
        // the first reaches the page.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "other")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        Host.settle();
    }

    @Test public void voiceDictationAsksForTheMicrophone() throws Exception {
        Host h = Host.start();
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        h.call("voiceStart", "v1");
        // Without the microphone permission, voiceStart asks for it under VOICE_PERM_REQUEST.
        // Listening begins only when the granted result is delivered below.
        assertEquals(MainActivity.VOICE_PERM_REQUEST, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        shadowOf(h.activity).grantPermissions(mic);
        h.activity.onRequestPermissionsResult(MainActivity.VOICE_PERM_REQUEST, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        // No lang is written in this test, and the recognizer intent asks for zh-CN.
        assertEquals("zh-CN", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        heard("hola mundo");
        assertEquals("{\"state\":\"ok\",\"text\":\"hola mundo\"}", body("v1"));
        // stop: the final text goes under the stop's id
        h.call("voiceStart", "v2");
        h.call("voiceStop", "v3");
        heard("buenos días");
        // v2 gets no body: the stop took over the session.
        assertNull(body("v2"));
        assertEquals("{\"state\":\"ok\",\"text\":\"buenos días\"}", body("v3"));

        shadowOf(h.activity).denyPermissions(mic);
        h.call("voiceStart", "v4");
        // A denied result answers the pending start with state denied and empty text, after the
        // settle runs.
        h.activity.onRequestPermissionsResult(MainActivity.VOICE_PERM_REQUEST, mic, new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle();
        assertEquals("{\"state\":\"denied\",\"text\":\"\"}", body("v4"));
    }
}
