/* Stand-in for ML Kit (runs only on a phone with Google Play services): TranslateRemoteModel. */
package com.google.mlkit.nl.translate;

import com.google.mlkit.common.model.RemoteModel;

public class TranslateRemoteModel extends RemoteModel {
    private final String language;
    TranslateRemoteModel(String language) { this.language = language; }
    public String getLanguage() { return language; }
    @Override public String getModelName() { return language; }
    public static class Builder {
        private final String language;
        public Builder(String language) { this.language = language; }
        public TranslateRemoteModel build() { return new TranslateRemoteModel(language); }
    }
}
