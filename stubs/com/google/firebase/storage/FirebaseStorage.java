// Stand-in for the Firebase SDK's FirebaseStorage (Cloud Storage for Firebase): an in-process
// replacement that keeps uploaded objects (bytes and metadata) in memory, one bucket per process.
package com.google.firebase.storage;

import androidx.annotation.NonNull;
import java.util.HashMap;
import java.util.Map;

/** An in-memory bucket: object bytes and metadata keyed by path. */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Map<String, StoredObject> objects = new HashMap<>();
    private String emulatorHost;
    private int emulatorPort = -1;

    private FirebaseStorage() {
    }

    /** The one bucket of this process. */
    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** Records the emulator host and port. */
    public synchronized void useEmulator(@NonNull String host, int port) {
        emulatorHost = host;
        emulatorPort = port;
    }

    /** The root of the bucket. */
    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    synchronized void put(String path, byte[] bytes, StorageMetadata metadata) {
        objects.put(path, new StoredObject(bytes, metadata));
    }

    /** The object at {@code path}, or null when nothing is stored there. */
    synchronized StoredObject get(String path) {
        return objects.get(path);
    }

    static final class StoredObject {
        final byte[] bytes;
        final StorageMetadata metadata;

        StoredObject(byte[] bytes, StorageMetadata metadata) {
            this.bytes = bytes;
            this.metadata = metadata;
        }
    }
}
