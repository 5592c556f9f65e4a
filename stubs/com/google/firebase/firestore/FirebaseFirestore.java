// Stand-in for the Firebase SDK's FirebaseFirestore (Cloud Firestore): an in-process replacement
// that keeps documents in memory, one store per process, and serves set/get/snapshot listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An in-memory document store keyed by slash paths ({@code operators/u1/requests/r1}). Writes
 * replace whole documents; snapshot listeners get their events on the main thread.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Stored documents by path; each value is a private copy that is never mutated. */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<String, List<Registration>> listeners = new HashMap<>();
    private Handler mainHandler;
    private boolean started;
    private String emulatorHost;
    private int emulatorPort = -1;

    private FirebaseFirestore() {
    }

    /** The one store of this process. */
    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Records the emulator host and port. Like the real SDK, this is only allowed before the
     * instance is first used for reads, writes or listeners.
     *
     * @throws IllegalStateException when the instance has already been used
     */
    public synchronized void useEmulator(@NonNull String host, int port) {
        if (started) {
            throw new IllegalStateException(
                    "Cannot call useEmulator() after the FirebaseFirestore instance has been used");
        }
        emulatorHost = host;
        emulatorPort = port;
    }

    /** The top-level (or slash-separated nested) collection at {@code collectionPath}. */
    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(this, joinPath("", collectionPath, false));
    }

    // ---- store, used by DocumentReference ----

    Task<Void> write(String path, Map<String, Object> data) {
        if (data == null) {
            throw new IllegalArgumentException("Document data must not be null");
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            started = true;
            Timestamp now = Timestamp.now();
            @SuppressWarnings("unchecked")
            Map<String, Object> stored = (Map<String, Object>) resolve(data, now, false);
            documents.put(path, stored);
            DocumentSnapshot snapshot = new DocumentSnapshot(lastSegment(path), stored);
            List<Registration> registered = listeners.get(path);
            if (registered != null) {
                // Posting while holding the lock keeps events in write order across threads.
                for (Registration registration : registered) {
                    deliver(registration, snapshot);
                }
            }
        }
        source.setResult(null);
        return source.getTask();
    }

    Task<DocumentSnapshot> read(String path) {
        DocumentSnapshot snapshot;
        synchronized (this) {
            started = true;
            snapshot = new DocumentSnapshot(lastSegment(path), documents.get(path));
        }
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        source.setResult(snapshot);
        return source.getTask();
    }

    synchronized ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        started = true;
        Registration registration = new Registration(path, listener);
        List<Registration> registered = listeners.get(path);
        if (registered == null) {
            registered = new ArrayList<>();
            listeners.put(path, registered);
        }
        registered.add(registration);
        deliver(registration, new DocumentSnapshot(lastSegment(path), documents.get(path)));
        return registration;
    }

    private synchronized void unregister(Registration registration) {
        List<Registration> registered = listeners.get(registration.path);
        if (registered != null) {
            registered.remove(registration);
            if (registered.isEmpty()) {
                listeners.remove(registration.path);
            }
        }
    }

    /** Queues one event on the main thread; it is dropped if the listener is removed first. */
    private void deliver(Registration registration, DocumentSnapshot snapshot) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            if (registration.active.get()) {
                registration.listener.onEvent(snapshot, null);
            }
        });
    }

    private final class Registration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        final AtomicBoolean active = new AtomicBoolean(true);

        Registration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void remove() {
            if (active.getAndSet(false)) {
                unregister(this);
            }
        }
    }

    // ---- paths and values ----

    /**
     * Appends the slash-separated {@code relative} path to {@code base} and checks that the result
     * names a document (even number of segments) or a collection (odd number).
     */
    static String joinPath(String base, String relative, boolean document) {
        if (relative == null || relative.isEmpty()) {
            throw new IllegalArgumentException("Path must be a non-empty string");
        }
        String[] segments = relative.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (empty segment): " + relative);
            }
        }
        String joined = base.isEmpty() ? relative : base + "/" + relative;
        int count = joined.split("/").length;
        if (document && count % 2 != 0) {
            throw new IllegalArgumentException(
                    "Invalid document path (needs an even number of segments): " + joined);
        }
        if (!document && count % 2 == 0) {
            throw new IllegalArgumentException(
                    "Invalid collection path (needs an odd number of segments): " + joined);
        }
        return joined;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A private deep copy of a value to store: server timestamps become {@code now}, smaller
     * integers become Long and Float becomes Double, as Firestore stores them.
     */
    private static Object resolve(Object value, Timestamp now, boolean inList) {
        if (value instanceof FieldValue) {
            if (inList) {
                throw new IllegalArgumentException(
                        "FieldValue.serverTimestamp() is not supported inside lists");
            }
            return now;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be strings: " + entry.getKey());
                }
                copy.put((String) entry.getKey(), resolve(entry.getValue(), now, false));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(resolve(item, now, true));
            }
            return copy;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    /** A fresh mutable deep copy of a stored value, so readers cannot change the store. */
    static Object copyValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) entry.getKey(), copyValue(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        return value;
    }
}
