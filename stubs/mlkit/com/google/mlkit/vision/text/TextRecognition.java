/* Stand-in for ML Kit (runs only on a phone with Google Play services): TextRecognition. */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;

public final class TextRecognition {
    private TextRecognition() {}
    public static TextRecognizer getClient(Object options) {
        return new TextRecognizer() {
            @Override public Task<Text> process(InputImage image) { return Tasks.forResult(new Text(new ArrayList<>())); }
            @Override public void close() {}
        };
    }
}
