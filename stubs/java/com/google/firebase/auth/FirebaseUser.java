// Stand-in for Firebase Authentication's user record (see FirebaseAuth in this package).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String displayName;

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    /** Null for anonymous users, as with the real service. */
    public String getDisplayName() {
        return displayName;
    }
}
