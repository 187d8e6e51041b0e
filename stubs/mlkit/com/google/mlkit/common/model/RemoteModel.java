/* Stand-in for ML Kit (runs only on a phone with Google Play services): RemoteModel. */
package com.google.mlkit.common.model;

public abstract class RemoteModel {
    public abstract String getModelName();
}
