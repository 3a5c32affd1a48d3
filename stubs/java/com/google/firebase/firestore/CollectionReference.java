// Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore in this package).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection);
    }

    /** A reference to a new document with a random 20-character id; nothing is written yet. */
    public DocumentReference document() {
        return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(firestore, collection, documentId);
    }

    /** Writes data as a new document. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        // Written at once; Firestore's task completes later.
        DocumentReference ref = document();
        ref.set(data);
        return Tasks.forResult(ref);
    }
}
