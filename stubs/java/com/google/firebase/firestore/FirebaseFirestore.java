// Stand-in for Cloud Firestore (a hosted database that tests cannot reach). Documents live in one
// in-memory store shared by the whole process; every operation is applied at once and answered
// with an already-completed play-services Task, so callers' addOn...Listener callbacks run on the
// main thread as with the real client.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection name -> (document id -> fields). */
    private final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Any string is taken as one flat name; Firestore parses slashes as a path.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The documents of one collection, created on first use. */
    Map<String, Map<String, Object>> documents(String collection) {
        return store.computeIfAbsent(collection, name -> new LinkedHashMap<>());
    }
}
