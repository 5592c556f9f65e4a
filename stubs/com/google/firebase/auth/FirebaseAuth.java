// Stand-in for the Firebase SDK's FirebaseAuth (Firebase Auth): an in-process replacement with a
// single session per process, signed in directly by uid instead of through a sign-in provider.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The sign-in state of this process: no user until {@link #signIn(String)}. */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private String emulatorHost;
    private int emulatorPort = -1;

    private FirebaseAuth() {
    }

    /** The one auth instance of this process. */
    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Records the emulator host and port. */
    public synchronized void useEmulator(@NonNull String host, int port) {
        emulatorHost = host;
        emulatorPort = port;
    }

    /** The signed-in user, or null when nobody is signed in. */
    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs {@code uid} in, replacing any earlier session, and returns the new current user.
     *
     * @throws IllegalArgumentException when uid is null or blank
     */
    @NonNull
    public synchronized FirebaseUser signIn(@NonNull String uid) {
        if (uid == null || uid.trim().isEmpty()) {
            throw new IllegalArgumentException("uid must be a non-blank string");
        }
        currentUser = new FirebaseUser(uid);
        return currentUser;
    }

    /** Ends the session: {@link #getCurrentUser()} is null afterwards. */
    public synchronized void signOut() {
        currentUser = null;
    }
}
