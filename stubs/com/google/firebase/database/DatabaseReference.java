/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree of
 * DatabaseStandIn. Writes apply at once, listeners hear of them on the main looper, and the
 * returned tasks are already complete.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("Can't pass null or empty path for child()");
        }
        return new DatabaseReference(DatabaseStandIn.joinPath(path, pathString));
    }

    public DatabaseReference push() {
        return child(DatabaseStandIn.pushKey());
    }

    public String getKey() {
        return "/".equals(path) ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        return "/".equals(path) ? null : new DatabaseReference(DatabaseStandIn.joinPath("/", path.substring(0, path.lastIndexOf('/'))));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference("/");
    }

    public Task<Void> setValue(Object value) {
        DatabaseStandIn.write(path, DatabaseStandIn.normalize(value, System.currentTimeMillis()));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        DatabaseStandIn.write(nodesByPath(path, update, System.currentTimeMillis()));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    /** Runs handler on the data here, retrying while other writers change it, then reports. */
    public void runTransaction(Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        boolean aborted = false;
        Object current = null;
        for (int tries = 0; tries < 25 && !committed && !aborted && error == null; tries++) {
            current = DatabaseStandIn.read(path);
            try {
                // doTransaction runs on the caller's thread against the value in the tree;
                // Firebase runs it on a background thread and may first call it with null before
                // the data is cached.
                Transaction.Result result = handler.doTransaction(new MutableData(current));
                aborted = !result.success;
                if (aborted) {
                    break;
                }
                Object next = DatabaseStandIn.normalize(result.data.value(), System.currentTimeMillis());
                if (DatabaseStandIn.writeIfUnchanged(path, current, next)) {
                    committed = true;
                    current = next;
                }
            } catch (RuntimeException e) {
                error = DatabaseError.fromException(e);
            }
        }
        if (!committed && !aborted && error == null) {
            error = new DatabaseError(DatabaseError.MAX_RETRIES, "The transaction had too many retries");
        }
        DatabaseError reported = error;
        boolean done = committed;
        DataSnapshot snapshot = error == null ? new DataSnapshot(this, current, null) : null;
        DatabaseStandIn.postMain(() -> handler.onComplete(reported, done, snapshot));
    }

    static Map<String, Object> nodesByPath(String base, Map<String, Object> update, Long now) {
        Map<String, Object> nodes = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            nodes.put(DatabaseStandIn.joinPath(base, e.getKey()),
                    DatabaseStandIn.normalize(e.getValue(), now));
        }
        for (String p : nodes.keySet()) {
            for (String q = p; q.lastIndexOf('/') > 0; ) {
                q = q.substring(0, q.lastIndexOf('/'));
                if (nodes.containsKey(q)) {
                    throw new DatabaseException("Path '" + q + "' is an ancestor of '" + p + "' in an update.");
                }
            }
        }
        return nodes;
    }

    @Override
    public String toString() {
        // The host is fixed in this stub; Firebase uses the app's database URL.
        return "https://local-database.firebaseio.com" + ("/".equals(path) ? "" : path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && path.equals(((DatabaseReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
