/* Stand-in for ML Kit (runs only on a phone with Google Play services): Translation. */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private Translation() {}
    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override public Task<Void> downloadModelIfNeeded(DownloadConditions c) { return Tasks.forResult(null); }
            @Override public Task<String> translate(String text) { return Tasks.forResult(text); }
            @Override public void close() {}
        };
    }
}
