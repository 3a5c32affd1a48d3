// Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore in this package).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class CollectionReference extends Query {

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection);
    }

    /** A reference to a new document with a random 20-character id; nothing is written yet. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return new DocumentReference(firestore, collection, id.toString());
    }

    public DocumentReference document(String documentId) {
        if (documentId == null || documentId.isEmpty() || documentId.contains("/")) {
            throw new IllegalArgumentException("Invalid document id: " + documentId);
        }
        return new DocumentReference(firestore, collection, documentId);
    }

    /** Writes data (a Map, or an object read through its getters) as a new document. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        ref.write(data);
        return Tasks.forResult(ref);
    }
}
