// Stand-in for Cloud Firestore (a hosted database that tests cannot reach). Documents live in one
// in-memory store shared by the whole process; every operation is applied at once and answered
// with an already-completed play-services Task, so callers' addOn...Listener callbacks run on the
// main thread as with the real client. Stored values are copies normalised the way Firestore keeps
// them: whole numbers as Long, fractions as Double, lists as lists and maps as maps.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection name -> (document id -> fields); guarded by itself. */
    final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null || collectionPath.isEmpty() || collectionPath.contains("/")) {
            throw new IllegalArgumentException("Invalid collection path: " + collectionPath);
        }
        return new CollectionReference(this, collectionPath);
    }

    /** The documents of one collection, created on first use. Callers hold the store lock. */
    Map<String, Map<String, Object>> documents(String collection) {
        return store.computeIfAbsent(collection, name -> new LinkedHashMap<>());
    }
}
