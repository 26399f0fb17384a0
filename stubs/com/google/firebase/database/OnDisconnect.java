/*
 * Stand-in for Firebase Realtime Database's OnDisconnect: records writes for one location that
 * DatabaseStandIn applies when the connection ends (FirebaseDatabase.goOffline()), with
 * ServerValue.TIMESTAMP taken at that moment.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class OnDisconnect {

    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        DatabaseStandIn.addDisconnectOp(path,
                Collections.singletonMap(path, DatabaseStandIn.normalize(value, null)));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        DatabaseStandIn.addDisconnectOp(path, DatabaseReference.nodesByPath(path, update, null));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> cancel() {
        DatabaseStandIn.cancelDisconnectOps(path);
        return Tasks.forResult(null);
    }
}
