// Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore in this package): a copy
// of one document's fields taken when it was read.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    final Map<String, Object> data = new LinkedHashMap<>();

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        // lists are copied too, so changing what toObject returns leaves the store alone
        data.forEach((field, value) -> this.data.put(field, value instanceof List ? new ArrayList<>((List<?>) value) : value));
    }

    public String getId() {
        return reference.id;
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** The field as a String, or null when absent. */
    public String getString(String field) {
        return (String) data.get(field);
    }

    /** The field as a Boolean, or null when absent. */
    public Boolean getBoolean(String field) {
        return (Boolean) data.get(field);
    }

    /**
     * A new instance of valueType (through its public no-argument constructor) with each stored
     * field written through a public setter (setName, matched ignoring case), else through the
     * private field of that name when the class has a public getter (getName) for it. Numbers are
     * converted to int or long as the target needs. Fields the class cannot take are skipped.
     */
    public <T> T toObject(Class<T> valueType) {
        try {
            T bean = valueType.getConstructor().newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Method setter = method(valueType, "set" + entry.getKey(), 1);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                } else if (method(valueType, "get" + entry.getKey(), 0) != null) {
                    Field field = valueType.getDeclaredField(entry.getKey());
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not read the document into " + valueType.getName(), e);
        }
    }

    private static Method method(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() == parameterCount && method.getName().equalsIgnoreCase(name)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Only int and long are converted; Firestore also turns numbers into double and rejects values
     * outside int range, which intValue here silently cuts.
     */
    private static Object convert(Object value, Class<?> target) {
        if (target == int.class) {
            return ((Number) value).intValue();
        }
        if (target == long.class) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
