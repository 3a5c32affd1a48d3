// Stand-in for Cloud Firestore's field transforms (see FirebaseFirestore in this package): the
// array union and array remove markers, applied to a list field by DocumentReference.update.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldValue {

    private final boolean union;
    private final List<Object> elements;

    private FieldValue(boolean union, Object[] elements) {
        this.union = union;
        this.elements = Arrays.asList(elements);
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
        List<Object> result = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        if (union) {
            for (Object element : elements) {
                // Java equals is used, so Integer 1 and Long 1 differ here, unlike in Firestore.
                if (!result.contains(element)) {
                    result.add(element);
                }
            }
        } else {
            result.removeAll(elements);
        }
        return result;
    }
}
