/* Stand-in for the Google Play services code scanner (a camera and a screen): GmsBarcodeScannerOptions. */
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    final int[] formats;
    GmsBarcodeScannerOptions(int[] formats) { this.formats = formats; }
    public static class Builder {
        private int[] formats = new int[0];
        public Builder setBarcodeFormats(int format, int... more) {
            formats = new int[more.length + 1]; formats[0] = format;
            System.arraycopy(more, 0, formats, 1, more.length); return this;
        }
        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(formats); }
    }
}
