// Stand-in for the Firebase SDK's FieldValue (Cloud Firestore): the serverTimestamp() sentinel that
// the in-process FirebaseFirestore replacement turns into the Timestamp of the write.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/** Sentinel values for {@link DocumentReference#set}. */
public abstract class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
        @Override
        public String toString() {
            return "FieldValue.serverTimestamp()";
        }
    };

    FieldValue() {
    }

    /** A value replaced by the write time (as a Timestamp) when the document is written. */
    @NonNull
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
