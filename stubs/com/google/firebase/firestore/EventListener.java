// Stand-in for the Firebase SDK's EventListener (Cloud Firestore): the callback interface of the
// in-process FirebaseFirestore replacement's snapshot listeners.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

/** Receives snapshot events: exactly one of {@code value} and {@code error} is non-null. */
public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
