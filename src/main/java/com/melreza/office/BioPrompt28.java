/*
 * Shows the platform biometric prompt and reports the outcome through Result on the activity's
 * main executor. The caller's CancellationSignal can dismiss it, and the credential flag decides
 * whether device PIN or pattern is offered instead of a cancel button.
 */
package com.melreza.office;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/**
 * 系统 BiometricPrompt 封装（API 28+）。credential 时：30+ 允许生物识别或设备凭据，
 * 29 允许设备凭据；其余显示取消按钮。
 */
final class BioPrompt28 {
    /**
     * ok on success; fail with cancel, unavailable, error, or the system's error message text.
     */
    interface Result {
        void ok();
        void fail(String kind);
    }

    static void start(Activity a, CancellationSignal cancel, String title, String sub,
            final boolean credential, final Result result) {
        // Below API 28 no prompt is built and the caller gets unavailable at once.
        if (Build.VERSION.SDK_INT < 28) { result.fail("unavailable"); return; }
        Executor ex = a.getMainExecutor();
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
                .setTitle(title == null || title.length() == 0 ? "SUOFI" : title)
                .setSubtitle(sub == null || sub.length() == 0 ? "" : sub);
        if (credential && Build.VERSION.SDK_INT >= 30) {
            // 设备凭据 | 弱生物识别
            b.setAllowedAuthenticators(Authenticators.DEVICE_CREDENTIAL | Authenticators.BIOMETRIC_WEAK);
        } else if (credential && Build.VERSION.SDK_INT == 29) {
            b.setDeviceCredentialAllowed(true);
        } else { // 不允许凭据或系统不支持：显示本地化取消按钮。
            // The platform requires a negative button unless device credentials are allowed, so
            // this path sets one.
            b.setNegativeButton(Tr.s(a, "cancel"), ex, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { result.fail("cancel"); }
            });
        }
        b.build().authenticate(cancel, ex, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                result.ok();
            }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
                String k = msg == null ? "error" : String.valueOf(msg);
                // User, button and system cancellations all become cancel; other errors pass the
                // message text through.
                if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                        || code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON
                        || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                    k = "cancel";
                }
                result.fail(k);
            }
            // A single rejected attempt leaves the prompt open for a retry, so nothing is
            // reported.
            @Override public void onAuthenticationFailed() {}
        });
    }
}
