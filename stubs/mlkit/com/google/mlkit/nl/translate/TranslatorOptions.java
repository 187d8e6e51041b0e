/* Stand-in for ML Kit (runs only on a phone with Google Play services): TranslatorOptions. */
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    final String source, target;
    TranslatorOptions(String source, String target) { this.source = source; this.target = target; }
    public static class Builder {
        private String source, target;
        public Builder setSourceLanguage(String s) { source = s; return this; }
        public Builder setTargetLanguage(String t) { target = t; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
