// Part of the Cloud Firestore stand-in (see FirebaseFirestore in this package): how values are
// stored, copied, compared and read from or into plain Java objects.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Values {

    private Values() {
    }

    /**
     * A stored copy of value: whole numbers become Long, Float becomes Double, lists and arrays
     * become ArrayLists and maps LinkedHashMaps (copied deeply); any other object is stored as the
     * map of its public getters and fields.
     */
    static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof FieldValue) {
            throw new IllegalArgumentException("FieldValue can only be used as a top-level field value");
        }
        if (value instanceof List) {
            return copyList((List<?>) value);
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) {
                list.add(normalise(item));
            }
            return list;
        }
        return copyMap(fieldsOf(value));
    }

    static List<Object> copyList(List<?> list) {
        List<Object> copy = new ArrayList<>();
        for (Object item : list) {
            copy.add(normalise(item));
        }
        return copy;
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), normalise(entry.getValue()));
        }
        return copy;
    }

    /** Stores one top-level field, resolving an array union/remove against the current value. */
    static void apply(Map<String, Object> target, String field, Object value) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field name: " + field);
        }
        if (value instanceof FieldValue) {
            target.put(field, ((FieldValue) value).applyTo(target.get(field)));
        } else {
            target.put(field, normalise(value));
        }
    }

    /** The fields of a document write: a Map's entries (String keys) or an object's properties. */
    static Map<String, Object> fieldsOf(Object data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be Strings: " + entry.getKey());
                }
                fields.put((String) entry.getKey(), entry.getValue());
            }
            return fields;
        }
        try {
            for (Method method : data.getClass().getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                        || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                String property = null;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                }
                if (property != null) {
                    fields.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), method.invoke(data));
                }
            }
            for (Field field : data.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !fields.containsKey(field.getName())) {
                    fields.put(field.getName(), field.get(data));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + data.getClass().getName(), e);
        }
        return fields;
    }

    /** Firestore equality: numbers compare by value (1 equals 1L equals 1.0). */
    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (isWhole(a) && isWhole(b)) {
                return ((Number) a).longValue() == ((Number) b).longValue();
            }
            double x = ((Number) a).doubleValue();
            double y = ((Number) b).doubleValue();
            return x == y || (Double.isNaN(x) && Double.isNaN(y));
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!valuesEqual(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> x = (Map<?, ?>) a;
            Map<?, ?> y = (Map<?, ?>) b;
            if (!x.keySet().equals(y.keySet())) {
                return false;
            }
            for (Object key : x.keySet()) {
                if (!valuesEqual(x.get(key), y.get(key))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    /**
     * Firestore ordering: values of different kinds sort null, booleans, numbers, strings, lists,
     * maps; within a kind by value (lists element by element; maps are not ordered).
     */
    static int compare(Object a, Object b) {
        int ka = kind(a);
        int kb = kind(b);
        if (ka != kb) {
            return Integer.compare(ka, kb);
        }
        switch (ka) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (isWhole(a) && isWhole(b)) {
                    return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            case 4: {
                List<?> x = (List<?>) a;
                List<?> y = (List<?>) b;
                for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                    int c = compare(x.get(i), y.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(x.size(), y.size());
            }
            default:
                return 0;
        }
    }

    private static int kind(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        if (value instanceof List) {
            return 4;
        }
        return 5;
    }

    private static boolean isWhole(Object number) {
        return number instanceof Long || number instanceof Integer
                || number instanceof Short || number instanceof Byte;
    }
}
