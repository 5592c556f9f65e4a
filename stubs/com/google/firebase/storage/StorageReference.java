// Stand-in for the Firebase SDK's StorageReference (Cloud Storage for Firebase): a path in the
// in-process FirebaseStorage replacement, with uploads from files and read-back of stored objects.
package com.google.firebase.storage;

import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.FileNotFoundException;
import java.io.IOException;

/** An object path in the bucket; the root has the empty path. */
public class StorageReference {
    private final FirebaseStorage storage;
    /** Segments joined with '/', without a leading slash; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /**
     * The reference at {@code pathString} below this one. Empty segments (leading, trailing or
     * doubled slashes) are dropped.
     */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder joined = new StringBuilder(path);
        if (pathString != null) {
            for (String segment : pathString.split("/")) {
                if (!segment.isEmpty()) {
                    if (joined.length() > 0) {
                        joined.append('/');
                    }
                    joined.append(segment);
                }
            }
        }
        if (joined.length() == path.length()) {
            throw new IllegalArgumentException("childName must be a non-empty path: " + pathString);
        }
        return new StorageReference(storage, joined.toString());
    }

    /** The path from the bucket root with a leading slash, e.g. {@code /calls/c/t/x.ogg}; "/" for the root. */
    @NonNull
    public String getPath() {
        return "/" + path;
    }

    /**
     * Starts uploading the file of a {@code file://} Uri on a background thread; on success its
     * bytes and {@code metadata} are stored under this path.
     */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri, @Nullable StorageMetadata metadata) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot upload to the root reference");
        }
        StorageMetadata stored = metadata != null ? metadata : new StorageMetadata.Builder().build();
        UploadTask task = new UploadTask(this, uri, stored);
        task.start();
        return task;
    }

    /** The stored bytes; fails when nothing is stored here or the object exceeds {@code maxDownloadSizeBytes}. */
    @NonNull
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        FirebaseStorage.StoredObject object = storage.get(path);
        if (object == null) {
            source.setException(new FileNotFoundException("Object does not exist at location " + getPath()));
        } else if (object.bytes.length > maxDownloadSizeBytes) {
            source.setException(new IOException("Object " + getPath() + " is " + object.bytes.length
                    + " bytes, more than the maximum of " + maxDownloadSizeBytes));
        } else {
            source.setResult(object.bytes.clone());
        }
        return source.getTask();
    }

    /** The metadata stored with the object; fails when nothing is stored here. */
    @NonNull
    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        FirebaseStorage.StoredObject object = storage.get(path);
        if (object == null) {
            source.setException(new FileNotFoundException("Object does not exist at location " + getPath()));
        } else {
            source.setResult(object.metadata);
        }
        return source.getTask();
    }

    FirebaseStorage storage() {
        return storage;
    }

    String relativePath() {
        return path;
    }
}
