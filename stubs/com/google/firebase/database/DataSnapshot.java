/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the data at one
 * location of DatabaseStandIn's tree when an event happened, read as plain values or mapped onto a
 * class the way Firebase's mapper does (public fields and setters, number types converted).
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return DatabaseStandIn.toPlain(node, true);
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(convert(node, valueType));
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, DatabaseStandIn.nodeAt(node, DatabaseStandIn.joinPath("/", path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : (order != null ? order : ref).children(node)) {
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        }
        return list;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }

    // ---- mapping onto Java types, shared with MutableData ----

    static Object convert(Object node, Type type) {
        Class<?> cls = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (node == null) {
            return null;
        }
        if (cls == Object.class) {
            return DatabaseStandIn.toPlain(node, true);
        }
        if (cls == String.class || cls == Boolean.class || cls == boolean.class) {
            if (!(cls == String.class ? node instanceof String : node instanceof Boolean)) {
                throw mismatch(node, cls);
            }
            return node;
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            return convertNumber(node, cls);
        }
        if (cls.isEnum()) {
            if (!(node instanceof String)) {
                throw mismatch(node, cls);
            }
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(node)) {
                    return constant;
                }
            }
            throw new DatabaseException("Could not find enum value of " + cls.getName() + " for value \"" + node + "\"");
        }
        Type[] args = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (Map.class.isAssignableFrom(cls) || List.class.isAssignableFrom(cls)) {
            Object plain = DatabaseStandIn.toPlain(node, true);
            boolean wantMap = Map.class.isAssignableFrom(cls);
            if (wantMap != plain instanceof Map) {
                throw new DatabaseException("Expected a " + (wantMap ? "Map" : "List")
                        + " while deserializing, but got a " + plain.getClass());
            }
            if (args == null) {
                return plain;
            }
            if (wantMap) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) {
                    out.put((String) e.getKey(), convert(((Map<?, ?>) node).get(e.getKey()), args[1]));
                }
                return out;
            }
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < ((List<?>) plain).size(); i++) {
                out.add(convert(((Map<?, ?>) node).get(String.valueOf(i)), args[0]));
            }
            return out;
        }
        if (cls.isArray() || cls.isInterface() || !(node instanceof Map)) {
            throw mismatch(node, cls);
        }
        return toBean((Map<?, ?>) node, cls);
    }

    private static Object convertNumber(Object node, Class<?> cls) {
        if (!(node instanceof Number)) {
            throw mismatch(node, cls);
        }
        Number n = (Number) node;
        if (cls == Number.class) {
            return n;
        }
        if (cls == Long.class || cls == long.class) {
            if (n instanceof Double && (n.doubleValue() < Long.MIN_VALUE || n.doubleValue() > Long.MAX_VALUE)) {
                throw new DatabaseException("Numeric value out of 64-bit long range: " + n);
            }
            return n.longValue();
        }
        if (cls == Integer.class || cls == int.class) {
            if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + n);
            }
            return n.intValue();
        }
        if (cls == Double.class || cls == double.class) {
            return n.doubleValue();
        }
        if (cls == Float.class || cls == float.class) {
            return n.floatValue();
        }
        throw new DatabaseException("Deserializing values to " + cls.getSimpleName() + " is not supported");
    }

    private static Object toBean(Map<?, ?> map, Class<?> cls) {
        try {
            Constructor<?> constructor;
            try {
                constructor = cls.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + cls.getName()
                        + " does not define a no-argument constructor.");
            }
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String name = (String) e.getKey();
                // Setters and public fields are matched only by the key's name; @PropertyName,
                // @Exclude and the extra-property annotations are not read here, unlike Firebase's
                // mapper.
                Method setter = findSetter(cls, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field;
                try {
                    field = cls.getField(name);
                } catch (NoSuchFieldException ignored) {
                    // Keys with no setter or public field are dropped without the warning Firebase
                    // logs for them.
                    continue;
                }
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object to " + cls.getName() + ": " + e);
        }
    }

    private static Method findSetter(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static DatabaseException mismatch(Object node, Class<?> cls) {
        return new DatabaseException("Failed to convert value of type "
                + DatabaseStandIn.toPlain(node, true).getClass().getName() + " to " + cls.getSimpleName());
    }
}
