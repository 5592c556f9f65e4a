// Stand-in for the Firebase SDK's CollectionReference (Cloud Firestore): a collection path in the
// in-process FirebaseFirestore replacement.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/** A collection path such as {@code operators/u1/requests}. */
public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** The document at {@code documentPath} (relative, slash-separated) under this collection. */
    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.joinPath(path, documentPath, true));
    }
}
