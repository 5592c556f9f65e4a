// Stand-in for the Firebase SDK's FirebaseUser (Firebase Auth): the signed-in user of the
// in-process FirebaseAuth replacement.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

/** A signed-in user, known by uid. */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }
}
