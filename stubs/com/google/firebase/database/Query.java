/*
 * Stand-in for Firebase Realtime Database's Query: a location plus an ordering (by key, or by a
 * child's value) and an equalTo filter over the in-memory tree of DatabaseStandIn. Listeners added
 * here see the children inside the query's window, in Firebase's order.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final String path;
    private final String orderChild;
    private final boolean filtered;
    private final Object equalValue;

    Query(String path, String orderChild, boolean filtered, Object equalValue) {
        this.path = path;
        this.orderChild = orderChild;
        this.filtered = filtered;
        this.equalValue = equalValue;
    }

    /**
     * Package-private here, whereas Firebase's Query.getRef() is public.
     */
    DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * The child path is not checked here, unlike Firebase, which rejects paths containing
     * characters such as '.', '#', '$', '[' or ']'.
     */
    public Query orderByChild(String child) {
        if (orderChild != null) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        return new Query(path, DatabaseStandIn.joinPath("/", child), filtered, equalValue);
    }

    public Query equalTo(String value) {
        return filter(value);
    }

    public Query equalTo(boolean value) {
        return filter(value);
    }

    private Query filter(Object value) {
        if (filtered) {
            throw new IllegalArgumentException("Filter already set");
        }
        return new Query(path, orderChild, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        DatabaseStandIn.add(new DatabaseStandIn.Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseStandIn.add(new DatabaseStandIn.Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        DatabaseStandIn.add(new DatabaseStandIn.Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        DatabaseStandIn.remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        DatabaseStandIn.remove(this, listener);
    }

    /** Reads the data now; the returned task is already complete. */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(getRef(), view(DatabaseStandIn.read(path)), this));
    }

    // ---- ordering and windows, used by DatabaseStandIn and DataSnapshot ----

    boolean hasParams() {
        return orderChild != null || filtered;
    }

    String spec() {
        return orderChild + "|" + filtered + "|" + equalValue;
    }

    /** The part of the node at this location that this query sees. */
    Object view(Object node) {
        if (!hasParams() || !(node instanceof Map)) {
            return hasParams() ? null : node;
        }
        Map<String, Object> window = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children(node)) {
            window.put(e.getKey(), e.getValue());
        }
        return window.isEmpty() ? null : Collections.unmodifiableMap(window);
    }

    /** The children of node inside the window, in the query's order. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> children(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (!(node instanceof Map)) {
            return list;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (!filtered || compareValues(rankValue(e.getValue()), equalValue) == 0) {
                list.add(e);
            }
        }
        list.sort((a, b) -> {
            int c = compareValues(rankValue(a.getValue()), rankValue(b.getValue()));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        return list;
    }

    boolean sameRank(Object a, Object b) {
        return compareValues(rankValue(a), rankValue(b)) == 0;
    }

    private Object rankValue(Object child) {
        return orderChild == null ? null : DatabaseStandIn.nodeAt(child, orderChild);
    }

    static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long v = Long.parseLong(key);
        return v == (int) v ? (int) v : null;
    }

    /** Firebase's key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return Integer.compare(ia, ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    /** Firebase's value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(typeRank(a), typeRank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int typeRank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
