// Stand-in for the Firebase SDK's StorageMetadata (Cloud Storage for Firebase): the content type
// and custom metadata kept with each object by the in-process FirebaseStorage replacement.
package com.google.firebase.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable object metadata; build it with {@link Builder}. */
public class StorageMetadata {
    @Nullable
    private final String contentType;
    private final Map<String, String> customMetadata;

    private StorageMetadata(@Nullable String contentType, Map<String, String> customMetadata) {
        this.contentType = contentType;
        this.customMetadata = customMetadata;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    /** The custom value under {@code key}, or null when not set. */
    @Nullable
    public String getCustomMetadata(@NonNull String key) {
        return customMetadata.get(key);
    }

    public static class Builder {
        @Nullable
        private String contentType;
        private final Map<String, String> customMetadata = new LinkedHashMap<>();

        public Builder() {
        }

        @NonNull
        public Builder setContentType(@Nullable String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** Sets a custom value; a null value removes the key. */
        @NonNull
        public Builder setCustomMetadata(@NonNull String key, @Nullable String value) {
            if (key == null) {
                throw new IllegalArgumentException("key must not be null");
            }
            if (value == null) {
                customMetadata.remove(key);
            } else {
                customMetadata.put(key, value);
            }
            return this;
        }

        @NonNull
        public StorageMetadata build() {
            return new StorageMetadata(contentType, new LinkedHashMap<>(customMetadata));
        }
    }
}
