/*
 * STAND-IN ONLY (no Firebase counterpart): the in-memory engine behind this package's stand-in for
 * Firebase Realtime Database. It holds the one data tree of the process, the attached listeners and
 * the recorded onDisconnect operations. reset() drops all three; tests and the start host call it
 * between runs. Nodes in the tree are never changed once built (a write copies the maps on its
 * path), so an unchanged subtree keeps its identity and snapshots can share nodes safely.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DatabaseStandIn {

    static final Object LOCK = new Object();
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static final List<Object[]> disconnectOps = new ArrayList<>();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    private DatabaseStandIn() {
    }

    /** Drops the data tree, every listener (queued deliveries included) and onDisconnect operations. */
    public static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) {
                r.active = false;
            }
            registrations.clear();
            disconnectOps.clear();
        }
    }

    /** One attached listener with the view it was last told about. */
    static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        volatile boolean active = true;
        Object lastView;
        List<Map.Entry<String, Object>> lastChildren;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    // ---- paths ----

    static String joinPath(String base, String child) {
        StringBuilder sb = new StringBuilder();
        for (String part : (base + "/" + child).split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + child
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    static String[] segments(String path) {
        return "/".equals(path) ? new String[0] : path.substring(1).split("/");
    }

    static Object nodeAt(Object node, String path) {
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map
                ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null) {
            copy.remove(path[i]);
        } else {
            copy.put(path[i], child);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    // ---- values ----

    /**
     * Turns a caller's value into a tree node; ServerValue markers become now, the one server time of
     * the write, or are kept when now is null.
     */
    static Object normalize(Object v, Long now) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) <= 9.007199254740992E15 && !(d == 0 && 1 / d < 0)
                    ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        }
        Map<String, Object> out = new HashMap<>();
        if (v instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) v;
            // Only the timestamp marker is recognised; a ServerValue.increment marker, which
            // Firebase applies on the server, falls through to the loop below and fails the key
            // check because of its ".sv" key.
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) {
                return now != null ? (Object) now : Collections.unmodifiableMap(
                        new HashMap<>(in));
            }
            for (Map.Entry<?, ?> e : in.entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) e.getKey();
                if (key.isEmpty() || key.matches(".*[/.#$\\[\\]].*")) {
                    throw new DatabaseException("Invalid key: " + key
                            + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                }
                putChild(out, key, normalize(e.getValue(), now));
            }
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) v) {
                putChild(out, String.valueOf(i++), normalize(item, now));
            }
        } else if (v.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            for (Map.Entry<String, Object> e : beanProperties(v).entrySet()) {
                putChild(out, e.getKey(), normalize(e.getValue(), now));
            }
        }
        return out.isEmpty() ? null : Collections.unmodifiableMap(out);
    }

    private static void putChild(Map<String, Object> out, String key, Object value) {
        if (value != null) {
            out.put(key, value);
        }
    }

    /** Replaces ServerValue markers left in a node by normalize(v, null). */
    static Object resolve(Object node, long now) {
        return node instanceof Map ? normalize(toPlain(node, false), now) : node;
    }

    private static Map<String, Object> beanProperties(Object bean) {
        Map<String, Object> props = new HashMap<>();
        try {
            for (Field f : bean.getClass().getFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                    props.put(f.getName(), f.get(bean));
                }
            }
            for (Method m : bean.getClass().getMethods()) {
                String n = m.getName();
                int cut = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                if (cut == 0 || n.length() == cut || m.getParameterCount() != 0
                        || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                        || (cut == 2 && m.getReturnType() != boolean.class && m.getReturnType() != Boolean.class)) {
                    continue;
                }
                // @Exclude and @PropertyName are not honoured when reading properties, unlike
                // Firebase's serializer.
                props.put(Character.toLowerCase(n.charAt(cut)) + n.substring(cut + 1), m.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object: " + e);
        }
        return props;
    }

    /** The value as Firebase's getValue() gives it: HashMap, ArrayList for array-like maps, or a leaf. */
    static Object toPlain(Object node, boolean lists) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (lists) {
            int max = -1;
            boolean array = true;
            for (Object k : map.keySet()) {
                Integer index = Query.intKey((String) k);
                if (index == null || index < 0) {
                    array = false;
                    break;
                }
                max = Math.max(max, index);
            }
            if (array && max < 2 * map.size()) {
                List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    list.set(Integer.parseInt((String) e.getKey()), toPlain(e.getValue(), true));
                }
                return list;
            }
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), toPlain(e.getValue(), lists));
        }
        return out;
    }

    // ---- writes ----

    /** Applies node values at absolute paths as one write, then tells the listeners. */
    static void write(Map<String, Object> nodesByPath) {
        synchronized (LOCK) {
            Object before = root;
            for (Map.Entry<String, Object> e : nodesByPath.entrySet()) {
                root = put(root, segments(e.getKey()), 0, e.getValue());
            }
            notifyListeners(before, root);
        }
    }

    static void write(String path, Object node) {
        write(Collections.singletonMap(path, node));
    }

    static Object read(String path) {
        synchronized (LOCK) {
            return nodeAt(root, path);
        }
    }

    /** Writes node at path only if the data there is still expected (compare-and-set). */
    static boolean writeIfUnchanged(String path, Object expected, Object node) {
        synchronized (LOCK) {
            if (nodeAt(root, path) != expected) {
                return false;
            }
            write(path, node);
            return true;
        }
    }

    static String pushKey() {
        synchronized (LOCK) {
            // Keys use the local clock; Firebase adds its estimated server-time offset, so its key
            // order follows server time.
            long now = System.currentTimeMillis();
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            char[] id = new char[20];
            for (int i = 7; i >= 0; i--) {
                id[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            if (!sameTime) {
                for (int i = 0; i < 12; i++) {
                    lastRandom[i] = RANDOM.nextInt(64);
                }
            } else {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) {
                    lastRandom[i--] = 0;
                }
                if (i >= 0) {
                    lastRandom[i]++;
                }
            }
            for (int i = 0; i < 12; i++) {
                id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
            }
            return new String(id);
        }
    }

    // ---- onDisconnect ----

    static void addDisconnectOp(String path, Map<String, Object> nodesByPath) {
        synchronized (LOCK) {
            disconnectOps.add(new Object[] {path, nodesByPath});
        }
    }

    static void cancelDisconnectOps(String path) {
        synchronized (LOCK) {
            String prefix = "/".equals(path) ? "/" : path + "/";
            disconnectOps.removeIf(op -> op[0].equals(path) || ((String) op[0]).startsWith(prefix));
        }
    }

    @SuppressWarnings("unchecked")
    static void runDisconnectOps() {
        // These writes run only when this method is called; Firebase's server applies them when it
        // loses the client's connection and fills timestamps with server time, where here the
        // local clock at this call is used.
        synchronized (LOCK) {
            List<Object[]> ops = new ArrayList<>(disconnectOps);
            long now = System.currentTimeMillis();
            disconnectOps.clear();
            for (Object[] op : ops) {
                Map<String, Object> resolved = new HashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) op[1]).entrySet()) {
                    resolved.put(e.getKey(), resolve(e.getValue(), now));
                }
                write(resolved);
            }
        }
    }

    // ---- listeners ----

    static void add(Registration r) {
        synchronized (LOCK) {
            Object node = nodeAt(root, r.query.path);
            r.lastView = r.query.view(node);
            registrations.add(r);
            if (r.listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), r.lastView, r.query);
                post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            } else {
                List<Map.Entry<String, Object>> children = r.query.children(r.lastView);
                r.lastChildren = children;
                post(r, () -> childEvents(r, Collections.emptyList(), children));
            }
        }
    }

    static void remove(Query query, Object listener) {
        synchronized (LOCK) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.listener == listener && r.query.path.equals(query.path)
                        && (!query.hasParams() || r.query.spec().equals(query.spec()))) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void notifyListeners(Object before, Object after) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.once || nodeAt(before, r.query.path) == nodeAt(after, r.query.path)) {
                continue;
            }
            Object view = r.query.view(nodeAt(after, r.query.path));
            if (Objects.equals(view, r.lastView)) {
                continue;
            }
            r.lastView = view;
            if (r.listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), view, r.query);
                post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            } else {
                List<Map.Entry<String, Object>> old = r.lastChildren;
                List<Map.Entry<String, Object>> now = r.query.children(view);
                r.lastChildren = now;
                post(r, () -> childEvents(r, old, now));
            }
        }
    }

    private static void post(Registration r, Runnable delivery) {
        postMain(() -> {
            if (!r.active) {
                return;
            }
            if (r.once) {
                synchronized (LOCK) {
                    registrations.remove(r);
                }
                r.active = false;
            }
            delivery.run();
        });
    }

    /** Tells a child listener what changed between two ordered child lists, in Firebase's order. */
    private static void childEvents(Registration r, List<Map.Entry<String, Object>> old,
                                    List<Map.Entry<String, Object>> now) {
        ChildEventListener l = (ChildEventListener) r.listener;
        DatabaseReference ref = r.query.getRef();
        Map<String, Object> oldMap = new HashMap<>();
        Map<String, String> oldPrev = new HashMap<>();
        String prev = null;
        for (Map.Entry<String, Object> e : old) {
            oldMap.put(e.getKey(), e.getValue());
            oldPrev.put(e.getKey(), prev);
            prev = e.getKey();
        }
        Map<String, Object> nowMap = new HashMap<>();
        for (Map.Entry<String, Object> e : now) {
            nowMap.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Object> e : old) {
            if (r.active && !nowMap.containsKey(e.getKey())) {
                l.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
            }
        }
        prev = null;
        List<Object[]> changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : now) {
            String key = e.getKey();
            DataSnapshot s = new DataSnapshot(ref.child(key), e.getValue(), null);
            if (!oldMap.containsKey(key)) {
                if (r.active) {
                    l.onChildAdded(s, prev);
                }
            } else if (!oldMap.get(key).equals(e.getValue())) {
                changed.add(new Object[] {s, prev, !Objects.equals(prev, oldPrev.get(key))
                        && !r.query.sameRank(oldMap.get(key), e.getValue())});
            }
            prev = key;
        }
        for (Object[] c : changed) {
            if (r.active && (Boolean) c[2]) {
                l.onChildMoved((DataSnapshot) c[0], (String) c[1]);
            }
        }
        for (Object[] c : changed) {
            if (r.active) {
                l.onChildChanged((DataSnapshot) c[0], (String) c[1]);
            }
        }
    }

    /** Runs on the main looper, as Firebase calls back; runs at once where no main looper exists. */
    static void postMain(Runnable run) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            run.run();
        } else {
            new Handler(main).post(run);
        }
    }
}
