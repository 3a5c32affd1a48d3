// Stand-in for Cloud Firestore's document reference (see FirebaseFirestore in this package).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collection;
    final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    /** Replaces the document (creating it if needed) with data. */
    public Task<Void> set(Map<String, Object> data) {
        firestore.documents(collection).put(id, new LinkedHashMap<>(data));
        return Tasks.forResult(null);
    }

    /**
     * Changes the named top-level fields (alternating names and values after the first pair),
     * keeping the others; a FieldValue is applied to the field's current value. Fails with a Task
     * exception if the document does not exist.
     */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> current = firestore.documents(collection).get(id);
        if (current == null) {
            return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + collection + "/" + id));
        }
        Map<String, Object> updated = new LinkedHashMap<>(current);
        // A dotted name becomes one top-level key here; Firestore reads it as a path into nested
        // maps.
        updated.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            updated.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        for (Map.Entry<String, Object> entry : updated.entrySet()) {
            if (entry.getValue() instanceof FieldValue) {
                entry.setValue(((FieldValue) entry.getValue()).applyTo(current.get(entry.getKey())));
            }
        }
        firestore.documents(collection).put(id, updated);
        return Tasks.forResult(null);
    }

    /** Removes the document; removing a missing document also succeeds. */
    public Task<Void> delete() {
        firestore.documents(collection).remove(id);
        return Tasks.forResult(null);
    }
}
