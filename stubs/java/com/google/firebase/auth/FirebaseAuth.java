// Stand-in for Firebase Authentication (a hosted sign-in service that tests cannot reach). It
// keeps one signed-in user per process: none until signInAnonymously() is called, which creates a
// user with a fresh random uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in a new anonymous user (no display name) and makes it the current user. */
    public Task<AuthResult> signInAnonymously() {
        // Unlike Firebase, sign-in is done before this returns; the real task completes later.
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        currentUser = new FirebaseUser(uid, null);
        return Tasks.forResult(new AuthResult());
    }
}
