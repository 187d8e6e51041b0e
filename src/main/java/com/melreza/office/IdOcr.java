/*
 * Runs on-device ML Kit Latin text recognition on a base64 photo and delivers a JSON result to
 * act.loc.deliverHttp under the caller's id. A single-thread executor runs one recognition at a
 * time, in submission order. The image is downsampled before recognition, and the bitmap and
 * recognizer are released whatever the outcome.
 */
package com.melreza.office;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Reconoce localmente el texto impreso de una foto de documento de identidad
 *  y lo devuelve por filas en un JSON. */
final class IdOcr {
  private static final ExecutorService ONE = Executors.newSingleThreadExecutor();
  private static final int LONG_SIDE = 2200;

  private IdOcr() {}

  static void start(final MainActivity act, final String id, final String b64) {
    ONE.execute(new Runnable() { public void run() {
      String result; try { result = work(act, b64); }
      catch (Throwable t) { result = MlTranslate.err("fail"); }
      act.loc.deliverHttp(id, result);
    }});
  }

  private static String work(MainActivity act, String data) throws Exception {
    if (!MlTranslate.hasGms(act)) return MlTranslate.err("no_gms");
    if (data == null) data = "";
    int comma = data.indexOf(',');
    // Drops a "data:" URL prefix, keeping what follows the first comma.
    if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);
    byte[] raw = Base64.decode(data, Base64.DEFAULT);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
    int sample = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > LONG_SIDE * 3 / 2) sample *= 2;
    BitmapFactory.Options full = new BitmapFactory.Options(); full.inSampleSize = sample;
    Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, full);
    if (bitmap == null) return MlTranslate.err("fail");
    TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    try {
      Text text;
      try {
        text = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)), 60, TimeUnit.SECONDS);
      } catch (ExecutionException executionError) {
        // A missing recognition model is reported as "model"; other execution failures propagate
        // to start.
        if (executionError.getCause() instanceof MlKitException &&
            ((MlKitException) executionError.getCause()).getErrorCode() == MlKitException.UNAVAILABLE)
          return MlTranslate.err("model");
        throw executionError;
      }
      return new JSONObject().put("ok", true).put("text", OcrDoc.rows(text)).toString();
    } finally {
      bitmap.recycle();
      try { recognizer.close(); } catch (Exception ignored) {}
    }
  }
}
