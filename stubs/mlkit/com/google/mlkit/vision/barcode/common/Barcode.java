/* Stand-in for ML Kit (runs only on a phone with Google Play services): Barcode. */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;
    private final String raw;
    public Barcode(String raw) { this.raw = raw; }
    public String getRawValue() { return raw; }
}
