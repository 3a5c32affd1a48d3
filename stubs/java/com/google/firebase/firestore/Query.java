// Stand-in for Cloud Firestore's query (see FirebaseFirestore in this package). Equality filters
// and a sort order on top-level fields are applied to the in-memory store when get() is called;
// the sort field holds numbers, compared by value whatever their Java type.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collection;
    private final Map<String, Object> filters;
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, new LinkedHashMap<>(), null, null);
    }

    private Query(FirebaseFirestore firestore, String collection, Map<String, Object> filters,
                  String orderField, Direction direction) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(filters);
        more.put(field, value);
        return new Query(firestore, collection, more, orderField, direction);
    }

    /**
     * Replaces any earlier sort field, whereas Firestore keeps a second orderBy as a tie-breaker.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, collection, filters, field, direction);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(collection).entrySet()) {
            if (matches(doc.getValue())) {
                DocumentReference ref = new DocumentReference(firestore, collection, doc.getKey());
                matches.add(new QueryDocumentSnapshot(ref, doc.getValue()));
            }
        }
        if (orderField != null) {
            // A document that lacks the sort field makes this comparison throw, whereas Firestore
            // leaves such documents out of an ordered query.
            matches.sort((a, b) -> {
                int c = Long.compare(((Number) a.data.get(orderField)).longValue(),
                        ((Number) b.data.get(orderField)).longValue());
                return direction == Direction.DESCENDING ? -c : c;
            });
        }
        return Tasks.forResult(new QuerySnapshot(matches));
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            // Objects.equals makes an Integer filter miss a stored Long, whereas Firestore matches
            // equal numbers.
            if (!Objects.equals(data.get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }
}
