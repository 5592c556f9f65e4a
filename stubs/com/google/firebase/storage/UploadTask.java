// Stand-in for the Firebase SDK's UploadTask (Cloud Storage for Firebase): an upload into the
// in-process FirebaseStorage replacement that reads the file on a background thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * One upload. It succeeds once the file is read and stored, or fails with the read error or
 * with a CancellationException after {@link #cancel()}. Listeners run on the main thread, also
 * when added after completion.
 */
public class UploadTask {
    private static final int RUNNING = 0;
    private static final int SUCCEEDED = 1;
    private static final int FAILED = 2;

    private final StorageReference reference;
    private final Uri uri;
    private final StorageMetadata metadata;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Guarded by this.
    private int state = RUNNING;
    private TaskSnapshot snapshot;
    private Exception failure;
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    UploadTask(StorageReference reference, Uri uri, StorageMetadata metadata) {
        this.reference = reference;
        this.uri = uri;
        this.metadata = metadata;
    }

    void start() {
        Thread thread = new Thread(this::upload, "storage-upload " + reference.getPath());
        thread.setDaemon(true);
        thread.start();
    }

    private void upload() {
        byte[] bytes;
        try {
            bytes = readFile();
        } catch (IOException | RuntimeException e) {
            finish(FAILED, null, e);
            return;
        }
        synchronized (this) {
            if (state != RUNNING) {
                return; // cancelled while reading: store nothing
            }
            reference.storage().put(reference.relativePath(), bytes, metadata);
            finish(SUCCEEDED, new TaskSnapshot(bytes.length, reference), null);
        }
    }

    private byte[] readFile() throws IOException {
        if (!"file".equals(uri.getScheme())) {
            throw new IOException("Only file:// Uris can be uploaded: " + uri);
        }
        String filePath = uri.getPath();
        if (filePath == null || filePath.isEmpty()) {
            throw new IOException("Uri has no file path: " + uri);
        }
        try (InputStream in = new FileInputStream(filePath)) {
            return in.readAllBytes();
        }
    }

    /** Moves a running task to its final state and posts the matching listeners. */
    private synchronized boolean finish(int newState, TaskSnapshot result, Exception error) {
        if (state != RUNNING) {
            return false;
        }
        state = newState;
        snapshot = result;
        failure = error;
        if (newState == SUCCEEDED) {
            for (OnSuccessListener<? super TaskSnapshot> listener : successListeners) {
                postSuccess(listener, result);
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                postFailure(listener, error);
            }
        }
        successListeners.clear();
        failureListeners.clear();
        return true;
    }

    /** Called with the snapshot on the main thread once the upload has succeeded. */
    @NonNull
    public synchronized UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        if (state == RUNNING) {
            successListeners.add(listener);
        } else if (state == SUCCEEDED) {
            postSuccess(listener, snapshot);
        }
        return this;
    }

    /** Called with the error on the main thread once the upload has failed or been cancelled. */
    @NonNull
    public synchronized UploadTask addOnFailureListener(@NonNull OnFailureListener listener) {
        if (state == RUNNING) {
            failureListeners.add(listener);
        } else if (state == FAILED) {
            postFailure(listener, failure);
        }
        return this;
    }

    /**
     * Cancels an upload that has not finished: it then fails with a CancellationException and
     * stores nothing. Returns false when the upload had already finished.
     */
    public boolean cancel() {
        return finish(FAILED, null, new CancellationException("The upload to " + reference.getPath() + " was cancelled"));
    }

    private void postSuccess(OnSuccessListener<? super TaskSnapshot> listener, TaskSnapshot result) {
        mainHandler.post(() -> listener.onSuccess(result));
    }

    private void postFailure(OnFailureListener listener, Exception error) {
        mainHandler.post(() -> listener.onFailure(error));
    }

    /** The state of a finished upload. */
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final StorageReference storage;

        TaskSnapshot(long bytesTransferred, StorageReference storage) {
            this.bytesTransferred = bytesTransferred;
            this.storage = storage;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** The reference the file was uploaded to. */
        @NonNull
        public StorageReference getStorage() {
            return storage;
        }
    }
}
