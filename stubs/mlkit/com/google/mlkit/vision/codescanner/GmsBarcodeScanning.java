/* Stand-in for the Google Play services code scanner (a camera and a screen): GmsBarcodeScanning.
 * The scan reads the image file that the system property "scanner.image" names and decodes its QR
 * code with ZXing (for the start: JAVA_TOOL_OPTIONS=-Dscanner.image=/path/qr.png). No image set
 * means the user closed the scanner: the task is cancelled. An unreadable image fails it. */
package com.google.mlkit.vision.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GmsBarcodeScanning {
    /** The scan runs off the caller's thread, as the scanner screen does. */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor();

    private GmsBarcodeScanning() {}

    /**
     * The context and options are ignored: only QR codes are read, whatever formats were set,
     * unlike ML Kit's scanner, which looks for the formats the options name.
     */
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            final String image = System.getProperty("scanner.image");
            final CancellationTokenSource closed = new CancellationTokenSource();
            final TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>(closed.getToken());
            ONE.execute(() -> {
                if (image == null || image.isEmpty()) { closed.cancel(); return; }
                try {
                    scan.setResult(new Barcode(decode(image)));
                } catch (Exception e) {
                    scan.setException(e);
                }
            });
            return scan.getTask();
        };
    }

    private static String decode(String path) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new IOException("cannot read " + path);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
