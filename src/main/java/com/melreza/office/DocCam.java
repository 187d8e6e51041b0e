/*
 * Bridges the WebView file chooser to a camera or document picker activity and returns the result.
 * open and openFile both start activities with FILE_CHOOSER_REQUEST, so the static out and file
 * fields record whether a photo was requested. take reads and clears them when the result arrives.
 * A second open before take overwrites them.
 */
package com.melreza.office;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;

/** Puente entre la cámara/selector del WebView y onActivityResult. */
final class DocCam {
  private static Uri out;
  private static File file;

  static boolean open(Activity act, WebChromeClient.FileChooserParams p) {
    // Returns false when the page did not ask for capture or the cache file cannot be prepared; in
    // that case no activity is started.
    if (p == null || !p.isCaptureEnabled()) return false;
    try {
      File dir = new File(act.getCacheDir(), "export");
      if (!dir.exists() && !dir.mkdirs()) return false;
      file = new File(dir, "cam.jpg");
      if (file.exists() && !file.delete()) return false;
      out = FileProvider.getUriForFile(act, "com.melreza.office.fileprovider", file);
      Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      it.putExtra(MediaStore.EXTRA_OUTPUT, out);
      it.setClipData(ClipData.newRawUri("cam", out));
      it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      act.startActivityForResult(it, MainActivity.FILE_CHOOSER_REQUEST);
      return true;
    } catch (Exception e) {
      out = null; file = null;
      return false;
    }
  }
  static void openFile(Activity a) {
    // Clearing the fields makes take treat the result as a picked document rather than a photo.
    out = null; file = null;
    Intent it = new Intent(Intent.ACTION_GET_CONTENT);
    it.addCategory(Intent.CATEGORY_OPENABLE);
    it.setType("*/*");
    a.startActivityForResult(Intent.createChooser(it, Tr.s(a, "pickFile")), MainActivity.FILE_CHOOSER_REQUEST);
  }
  /** Devuelve la foto tomada o el archivo elegido; null si se canceló o no hay resultado. */
  static Uri[] take(int code, Intent data) {
    Uri u = out; File shot = file;
    out = null; file = null;
    if (u != null) {
      // A photo counts only if the camera reported success and wrote a non-empty file; otherwise a
      // returned data URI is still accepted.
      if (code == Activity.RESULT_OK && shot != null && shot.exists() && shot.length() > 0)
        return new Uri[]{u};
      if (code == Activity.RESULT_OK && data != null && data.getData() != null)
        return new Uri[]{data.getData()};
      return null;
    }
    if (code == Activity.RESULT_OK && data != null && data.getData() != null)
      return new Uri[]{data.getData()};
    return null;
  }
}
