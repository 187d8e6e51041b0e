/* Stand-in for ML Kit (runs only on a phone with Google Play services): RemoteModelManager. */
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    public static RemoteModelManager getInstance() { return INSTANCE; }
    public Task<Boolean> isModelDownloaded(RemoteModel model) { return Tasks.forResult(false); }
}
