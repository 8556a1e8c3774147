// Stand-in for the Firebase Realtime Database (in-memory, for running the app under Robolectric).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An immutable copy of a location's (or a query's) data. */
public class DataSnapshot {
    private final DatabaseReference ref;
    final Object node;                // a tree node; never changed by later writes
    private final List<String> order; // children in query order, or null for key order

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** null, String, Long, Double, Boolean, or a Map (nested Maps) for an object node. */
    public Object getValue() {
        // An object node always comes back as a Map here, while the real SDK gives a List when the
        // keys look like array indices.
        return toPlain(node, childKeys());
    }

    public <T> T getValue(Class<T> type) {
        @SuppressWarnings("unchecked")
        T value = (T) convert(getValue(), type);
        return value;
    }

    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.split(path);
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(node, segments), null);
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(node, FirebaseDatabase.split(path)) != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : childKeys()) {
            children.add(new DataSnapshot(ref.child(key), FirebaseDatabase.asMap(node).get(key), null));
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    List<String> childKeys() {
        if (!(node instanceof Map)) {
            return new ArrayList<>();
        }
        return order != null ? order : new ArrayList<>(FirebaseDatabase.asMap(node).keySet());
    }

    private static Object toPlain(Object node, List<String> keys) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) {
            Object child = FirebaseDatabase.asMap(node).get(key);
            out.put(key, toPlain(child, child instanceof Map
                    ? new ArrayList<>(FirebaseDatabase.asMap(child).keySet()) : null));
        }
        return out;
    }

    private static DatabaseException cannotConvert(Object value, Class<?> type) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + type.getName());
    }

    /** Converts a plain value (see getValue()) to the requested type, like the real SDK's mapper. */
    static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new DatabaseException("Cannot set null to primitive " + type.getName());
            }
            return null;
        }
        Class<?> t = box(type);
        if (t == Long.class || t == Integer.class || t == Double.class || t == Float.class) {
            if (!(value instanceof Number)) {
                throw cannotConvert(value, type);
            }
            Number n = (Number) value;
            if (t == Long.class) {
                return n.longValue();
            }
            if (t == Integer.class) {
                if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) {
                    throw new DatabaseException("Numeric value out of 32-bit integer range: " + n);
                }
                return n.intValue();
            }
            return t == Double.class ? (Object) n.doubleValue() : (Object) n.floatValue();
        }
        if (t.isInstance(value)) {
            return value;
        }
        if (!(value instanceof Map) || t == String.class || t == Boolean.class || Number.class.isAssignableFrom(t)
                || t.isInterface() || t.isArray() || t.isEnum() || Modifier.isAbstract(t.getModifiers())) {
            throw cannotConvert(value, type);
        }
        return toBean((Map<?, ?>) value, t);
    }

    private static Object toBean(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor;
            try {
                constructor = type.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor");
            }
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            // A key with no matching setter or field is skipped silently here; the real mapper
            // logs a warning for it.
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                Method setter = findSetter(type, key);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new DatabaseException("Could not deserialize " + type.getName() + ": " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + type.getName() + ": " + e);
        }
    }

    private static Method findSetter(Class<?> type, String key) {
        String exact = "set" + key;
        String capitalized = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if ((m.getName().equals(exact) || m.getName().equals(capitalized))
                        && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String key) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(key) && !Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;   // short, byte, char: not supported, conversion will fail
    }
}
