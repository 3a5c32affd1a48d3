// Stand-in for Cloud Firestore's field transforms (see FirebaseFirestore in this package): the
// array union and array remove markers, applied to a list field when a write is stored.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class FieldValue {

    private final boolean union;
    private final List<Object> elements;

    private FieldValue(boolean union, Object[] elements) {
        this.union = union;
        this.elements = new ArrayList<>();
        for (Object element : elements) {
            this.elements.add(Values.normalise(element));
        }
    }

    /** Adds each element not already present; a missing or non-list field becomes the elements. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(true, elements);
    }

    /** Removes every occurrence of each element; a missing or non-list field becomes empty. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(false, elements);
    }

    /** The field's new value given its current one (null when absent). */
    Object applyTo(Object current) {
        List<Object> result = new ArrayList<>();
        if (current instanceof List) {
            result.addAll(Values.copyList((List<?>) current));
        }
        if (union) {
            for (Object element : elements) {
                if (!contains(result, element)) {
                    result.add(Values.normalise(element));
                }
            }
        } else {
            result.removeIf(existing -> contains(elements, existing));
        }
        return result;
    }

    private static boolean contains(List<Object> list, Object value) {
        for (Object item : list) {
            if (Values.valuesEqual(item, value)) {
                return true;
            }
        }
        return false;
    }
}
