/* Stand-in for the Google Play services code scanner (a camera and a screen): GmsBarcodeScanning. */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> new TaskCompletionSource<com.google.mlkit.vision.barcode.common.Barcode>().getTask();
    }
}
