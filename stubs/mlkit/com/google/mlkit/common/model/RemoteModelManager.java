/* Stand-in for ML Kit (runs only on a phone with Google Play services): RemoteModelManager. Nothing
 * is fetched: a model counts as downloaded once download ran for it in this process. */
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    private final Set<String> downloaded = ConcurrentHashMap.newKeySet();
    public static RemoteModelManager getInstance() { return INSTANCE; }
    public Task<Boolean> isModelDownloaded(RemoteModel model) {
        return Tasks.forResult(downloaded.contains(model.getModelName()));
    }
    /**
     * Conditions are ignored, unlike ML Kit, which holds the download until conditions such as
     * Wi-Fi are met.
     */
    public Task<Void> download(RemoteModel model, DownloadConditions conditions) {
        downloaded.add(model.getModelName());
        return Tasks.forResult(null);
    }
}
