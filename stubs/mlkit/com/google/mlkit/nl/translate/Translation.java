/* Stand-in for ML Kit (runs only on a phone with Google Play services): Translation. No served
 * package translates between zh, es and en offline, so a plain stand-in: downloadModelIfNeeded
 * marks the source and target models downloaded with RemoteModelManager, and translate returns the
 * text marked with the target language ("[es] " + text). */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Translation {
    /** Downloads and translations run off the caller's thread. */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor();

    private Translation() {}

    public static Translator getClient(final TranslatorOptions options) {
        return new Translator() {
            @Override public Task<Void> downloadModelIfNeeded(final DownloadConditions c) {
                return Tasks.call(ONE, () -> {
                    RemoteModelManager m = RemoteModelManager.getInstance();
                    m.download(new TranslateRemoteModel.Builder(options.source).build(), c);
                    m.download(new TranslateRemoteModel.Builder(options.target).build(), c);
                    return null;
                });
            }
            // This works whether or not downloadModelIfNeeded ran, unlike ML Kit, whose translate
            // fails while the needed models are not downloaded.
            @Override public Task<String> translate(final String text) {
                return Tasks.call(ONE, () -> "[" + options.target + "] " + text);
            }
            @Override public void close() {}
        };
    }
}
