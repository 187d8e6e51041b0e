/* Stand-in for ML Kit (runs only on a phone with Google Play services): TextRecognition. The image
 * goes to Debian's tesseract (`tesseract IMG - -l eng+spa tsv`, found on the PATH) and its TSV word
 * rows become blocks (block_num) and lines (par_num, line_num) with their bounding boxes; without
 * tesseract the task fails with MlKitException UNAVAILABLE. */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognition {
    /** Recognition runs off the caller's thread, one image at a time. */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor();

    private TextRecognition() {}

    /**
     * The options are ignored, and the image's rotation degrees are never applied, unlike ML Kit,
     * which reads the image as turned upright by them; close here releases nothing.
     */
    public static TextRecognizer getClient(Object options) {
        return new TextRecognizer() {
            @Override public Task<Text> process(final InputImage image) {
                return Tasks.call(ONE, () -> recognize(image.getBitmapInternal()));
            }
            @Override public void close() {}
        };
    }

    private static Text recognize(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process p;
            try {
                p = new ProcessBuilder("tesseract", png.getPath(), "-", "-l", "eng+spa", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            } catch (IOException e) {
                throw new MlKitException("tesseract is not installed", MlKitException.UNAVAILABLE);
            }
            String tsv;
            try (InputStream in = p.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                tsv = b.toString(StandardCharsets.UTF_8);
            }
            if (p.waitFor() != 0) throw new MlKitException("tesseract failed", MlKitException.INTERNAL);
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /**
     * TSV columns: level page_num block_num par_num line_num word_num left top width height conf
     * text. Word rows (level 5) with text are joined by spaces into their line; a line's box is
     * the union of its words' boxes.
     */
    private static Text parse(String tsv) {
        Map<String, Map<String, Object[]>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0]) || f[11].trim().isEmpty()) continue;
            int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            Object[] line = blocks.computeIfAbsent(f[1] + "/" + f[2], k -> new LinkedHashMap<>())
                .computeIfAbsent(f[3] + "/" + f[4], k -> new Object[]{new StringBuilder(), new Rect(box)});
            StringBuilder words = (StringBuilder) line[0];
            if (words.length() > 0) words.append(' ');
            words.append(f[11].trim());
            ((Rect) line[1]).union(box);
        }
        List<Text.TextBlock> out = new ArrayList<>();
        for (Map<String, Object[]> block : blocks.values()) {
            List<Text.Line> lines = new ArrayList<>();
            for (Object[] line : block.values()) lines.add(new Text.Line(line[0].toString(), (Rect) line[1]));
            out.add(new Text.TextBlock(lines));
        }
        return new Text(out);
    }
}
