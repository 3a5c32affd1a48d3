// Stand-in for Cloud Firestore's query (see FirebaseFirestore in this package). Equality filters
// and sort orders on top-level fields are applied to the in-memory store when get() is called. As in Firestore,
// results are ordered by the orderBy fields and then by document id, documents without an
// orderBy field are left out, and numbers compare by value whatever their Java type.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final class Filter {
        final String field;
        final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collection;
    private final List<Filter> filters;
    private final List<Order> orders;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, new ArrayList<>(), new ArrayList<>());
    }

    private Query(FirebaseFirestore firestore, String collection, List<Filter> filters, List<Order> orders) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, Values.normalise(value)));
        return new Query(firestore, collection, more, orders);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(field, direction));
        return new Query(firestore, collection, filters, more);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        synchronized (firestore.store) {
            for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(collection).entrySet()) {
                if (matches(doc.getValue())) {
                    DocumentReference ref = new DocumentReference(firestore, collection, doc.getKey());
                    matches.add(new QueryDocumentSnapshot(ref, Values.copyMap(doc.getValue())));
                }
            }
        }
        Collections.sort(matches, comparator());
        return Tasks.forResult(new QuerySnapshot(matches));
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            if (!data.containsKey(filter.field) || !Values.valuesEqual(data.get(filter.field), filter.value)) {
                return false;
            }
        }
        for (Order order : orders) {
            if (!data.containsKey(order.field)) {
                return false;
            }
        }
        return true;
    }

    private Comparator<DocumentSnapshot> comparator() {
        return (a, b) -> {
            Direction last = Direction.ASCENDING;
            for (Order order : orders) {
                int c = Values.compare(a.get(order.field), b.get(order.field));
                if (c != 0) {
                    return order.direction == Direction.DESCENDING ? -c : c;
                }
                last = order.direction;
            }
            int c = a.getId().compareTo(b.getId());
            return last == Direction.DESCENDING ? -c : c;
        };
    }
}
