// Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore in this package): a copy
// of one document's fields taken when it was read.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /** The field's value (a copy), or null when the field is absent. */
    public Object get(String field) {
        return data == null ? null : Values.normalise(data.get(field));
    }

    /** The field as a String, or null when absent; a field of another type throws. */
    public String getString(String field) {
        return typed(field, String.class);
    }

    /** The field as a Boolean, or null when absent; a field of another type throws. */
    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName()
                    + " (it holds a " + value.getClass().getName() + ")");
        }
        return type.cast(value);
    }

    /**
     * A new instance of valueType (through its public no-argument constructor) with each stored
     * field written through a public setter (setName, matched ignoring case), else a public field
     * of that name, else a private field of that name that has a public getter (getName/isName).
     * Numbers are converted to the target's numeric type, lists and maps are copied. Fields the
     * class cannot take are skipped. Null when the document does not exist.
     */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        T bean;
        try {
            Constructor<T> constructor = valueType.getConstructor();
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + valueType.getName()
                    + " does not define a public no-argument constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + valueType.getName(), e);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String property = entry.getKey();
            try {
                Method setter = findSetter(valueType, property);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0], property));
                    continue;
                }
                Field field = findField(valueType, property);
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getGenericType(), property));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not set '" + property + "' on " + valueType.getName(), e);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> type, String property) {
        for (Method method : type.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && method.getName().equalsIgnoreCase("set" + property)) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String property) {
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                    && field.getName().equals(property)) {
                return field;
            }
        }
        if (!hasGetter(type, property)) {
            return null;
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && field.getName().equals(property)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static boolean hasGetter(Class<?> type, String property) {
        for (Method method : type.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                    && (method.getName().equalsIgnoreCase("get" + property)
                    || method.getName().equalsIgnoreCase("is" + property))) {
                return true;
            }
        }
        return false;
    }

    private static Object convert(Object value, Type target, String property) {
        Class<?> raw = rawClass(target);
        if (value == null) {
            if (raw.isPrimitive()) {
                throw new RuntimeException("Cannot store null in primitive property '" + property + "'");
            }
            return null;
        }
        if (value instanceof Number && (raw.isPrimitive() || Number.class.isAssignableFrom(raw))) {
            Number number = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                long whole = wholeNumber(number, property);
                if (whole < Integer.MIN_VALUE || whole > Integer.MAX_VALUE) {
                    throw new RuntimeException("Value of '" + property + "' does not fit in an int: " + whole);
                }
                return (int) whole;
            }
            if (raw == long.class || raw == Long.class) {
                return wholeNumber(number, property);
            }
            if (raw == double.class || raw == Double.class) {
                return number.doubleValue();
            }
            if (raw == float.class || raw == Float.class) {
                return number.floatValue();
            }
            if (raw == short.class || raw == Short.class) {
                return (short) wholeNumber(number, property);
            }
            if (raw == byte.class || raw == Byte.class) {
                return (byte) wholeNumber(number, property);
            }
            if (raw.isInstance(value)) {
                return value;
            }
        }
        if ((raw == boolean.class || raw == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (value instanceof List && (raw.isAssignableFrom(ArrayList.class) || raw == Collection.class)) {
            Type elementType = typeArgument(target, 0);
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(convert(item, elementType, property));
            }
            return list;
        }
        if (value instanceof Map && raw.isAssignableFrom(LinkedHashMap.class)) {
            Type valueType = typeArgument(target, 1);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), valueType, property));
            }
            return map;
        }
        if (raw.isInstance(value)) {
            return value;
        }
        throw new RuntimeException("Cannot convert a " + value.getClass().getName() + " to "
                + target.getTypeName() + " for property '" + property + "'");
    }

    private static long wholeNumber(Number number, String property) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (d != Math.rint(d) || Double.isInfinite(d)) {
                throw new RuntimeException("Value of '" + property + "' is not a whole number: " + d);
            }
        }
        return number.longValue();
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }
}
