package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/** Stand-in for Google Play services' task failure callback. */
public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
