/* Stand-in for ML Kit (runs only on a phone with Google Play services): MlKitException. */
package com.google.mlkit.common;

public class MlKitException extends Exception {
    public static final int INTERNAL = 13;
    public static final int UNAVAILABLE = 14;
    private final int code;
    public MlKitException(String message, int code) { super(message); this.code = code; }
    public int getErrorCode() { return code; }
}
