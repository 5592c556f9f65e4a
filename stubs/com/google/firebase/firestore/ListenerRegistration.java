// Stand-in for the Firebase SDK's ListenerRegistration (Cloud Firestore): the handle of a snapshot
// listener registered on the in-process FirebaseFirestore replacement; remove() stops delivery.
package com.google.firebase.firestore;

/** Handle of a snapshot listener; {@link #remove()} stops further deliveries. */
public interface ListenerRegistration {
    /** Stops the listener; events already queued for it are dropped. Calling it again is a no-op. */
    void remove();
}
