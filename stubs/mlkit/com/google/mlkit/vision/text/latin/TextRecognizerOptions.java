/* Stand-in for ML Kit (runs only on a phone with Google Play services): TextRecognizerOptions. */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
