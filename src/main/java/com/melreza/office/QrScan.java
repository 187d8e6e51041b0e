/*
 * Launches the Google Play services QR scanner on the UI thread and returns the outcome for a
 * request id through activity.loc.deliverHttp. The reply is JSON with a state of ok, cancel or
 * fail, plus the scanned text.
 */
package com.melreza.office;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONObject;

/** ML Kit 扫码。 */
final class QrScan {
    private QrScan() {}

    /** 扫码模块不可用或出错时回传 fail。 */
    static void start(MainActivity activity, String reqId) {
        activity.runOnUiThread(() -> {
            // An exception while building the client or starting the scan is reported as fail,
            // like a failed scan.
            try {
                GmsBarcodeScannerOptions opts = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
                GmsBarcodeScanning.getClient(activity, opts).startScan()
                    .addOnSuccessListener(code -> activity.loc.deliverHttp(reqId,
                        result("ok", code == null ? "" : code.getRawValue())))
                    .addOnCanceledListener(() -> activity.loc.deliverHttp(reqId, result("cancel", "")))
                    .addOnFailureListener(e -> activity.loc.deliverHttp(reqId, result("fail", "")));
            } catch (Throwable t) {
                activity.loc.deliverHttp(reqId, result("fail", ""));
            }
        });
    }

    /**
     * Treats null text as empty and keeps at most the first 200 characters, so a 250-character
     * code returns its first 200.
     */
    static String result(String state, String text) {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            String v = text == null ? "" : text;
            o.put("text", v.length() > 200 ? v.substring(0, 200) : v);
        } catch (Exception ig) {}
        return o.toString();
    }
}
