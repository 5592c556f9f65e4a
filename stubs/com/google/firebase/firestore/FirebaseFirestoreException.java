// Stand-in for the Firebase SDK's FirebaseFirestoreException (Cloud Firestore): the error type
// handed to snapshot listeners of the in-process FirebaseFirestore replacement.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** An error reported by the in-process document store. */
public class FirebaseFirestoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public FirebaseFirestoreException(@NonNull String message) {
        super(message);
    }

    public FirebaseFirestoreException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
