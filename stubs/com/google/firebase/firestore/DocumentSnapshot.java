// Stand-in for the Firebase SDK's DocumentSnapshot (Cloud Firestore): an immutable read of one
// document from the in-process FirebaseFirestore replacement.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Map;

/** A document as it was at one moment; it may not exist. */
public class DocumentSnapshot {
    private final String id;
    @Nullable
    private final Map<String, Object> data;

    /** {@code data} must already be a private copy that nobody mutates; null for a missing document. */
    DocumentSnapshot(String id, @Nullable Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    /** The last segment of the document path. */
    @NonNull
    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** A fresh copy of all fields, or null when the document does not exist. */
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirebaseFirestore.copyValue(data);
    }

    /**
     * The value of {@code field} (a copy for maps and lists), or null when absent. Dots address
     * nested map fields, e.g. {@code "usage.ttsChars"}.
     */
    @Nullable
    public Object get(@NonNull String field) {
        if (data == null) {
            return null;
        }
        Object value = data;
        for (String segment : field.split("\\.", -1)) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(segment);
        }
        return FirebaseFirestore.copyValue(value);
    }

    /** The value of {@code field}, or null when absent or not a String. */
    @Nullable
    public String getString(@NonNull String field) {
        Object value = get(field);
        return value instanceof String ? (String) value : null;
    }
}
