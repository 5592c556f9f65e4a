// Stand-in for the Firebase SDK's DocumentReference (Cloud Firestore): a document path in the
// in-process FirebaseFirestore replacement, with set/get/addSnapshotListener served from memory.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import java.util.Map;

/** A document path such as {@code operators/u1/requests/r1}. */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** The sub-collection at {@code collectionPath} (relative, slash-separated) under this document. */
    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.joinPath(path, collectionPath, false));
    }

    /**
     * Replaces the whole document with {@code data}. Every {@link FieldValue#serverTimestamp()}
     * (also inside nested maps) becomes the Timestamp of this write.
     */
    @NonNull
    public Task<Void> set(@NonNull Map<String, Object> data) {
        return firestore.write(path, data);
    }

    /** The current document (a non-existing snapshot when nothing is stored at this path). */
    @NonNull
    public Task<DocumentSnapshot> get() {
        return firestore.read(path);
    }

    /**
     * Delivers the current document, then the document after every later write to this path,
     * on the main thread, until the returned registration is removed.
     */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, listener);
    }
}
