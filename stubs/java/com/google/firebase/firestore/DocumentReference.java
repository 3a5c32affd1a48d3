// Stand-in for Cloud Firestore's document reference (see FirebaseFirestore in this package).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Replaces the document (creating it if needed) with data: a Map, or an object's getters. */
    public Task<Void> set(Object data) {
        write(data);
        return Tasks.forResult(null);
    }

    /**
     * Changes the named top-level fields, keeping the others; fails with a Task exception if the
     * document does not exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore.store) {
            Map<String, Object> current = firestore.documents(collection).get(id);
            if (current == null) {
                return Tasks.forException(notFound());
            }
            Map<String, Object> updated = Values.copyMap(current);
            for (Map.Entry<String, Object> field : data.entrySet()) {
                Values.apply(updated, field.getKey(), field.getValue());
            }
            firestore.documents(collection).put(id, updated);
        }
        return Tasks.forResult(null);
    }

    /** update() with alternating field names and values after the first pair. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Field names and values must come in pairs");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            if (!(moreFieldsAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("Field name must be a String: " + moreFieldsAndValues[i]);
            }
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    /** Removes the document; removing a missing document also succeeds. */
    public Task<Void> delete() {
        synchronized (firestore.store) {
            firestore.documents(collection).remove(id);
        }
        return Tasks.forResult(null);
    }

    void write(Object data) {
        if (data == null) {
            throw new IllegalArgumentException("Document data must not be null");
        }
        Map<String, Object> fields = Values.fieldsOf(data);
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Values.apply(stored, field.getKey(), field.getValue());
        }
        synchronized (firestore.store) {
            firestore.documents(collection).put(id, stored);
        }
    }

    private Exception notFound() {
        return new Exception("NOT_FOUND: No document to update: " + collection + "/" + id);
    }
}
