/*
 * Writes the signed-in user's online flag and server-side last-seen time under
 * users/<uid>/presence in Firebase Realtime Database. The reference is resolved once, at
 * construction. If no user is signed in, it stays null and both methods do nothing, so an instance
 * built before sign-in never writes.
 */
package com.lanvarex.bondi;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class PresenceManager {
    private final DatabaseReference presenceReference;

    public PresenceManager() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            presenceReference = null;
        } else {
            presenceReference = FirebaseDatabase
                    .getInstance("https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/")
                    .getReference("users")
                    .child(user.getUid())
                    .child("presence");
        }
    }

    /**
     * দুইটা ঘটনা:
     * 1) আমি অ্যাপে এসেছি/boot হয়েছি → online
     * 2) my connection disconnects → offline + lastSeen
     */
    public void goOnline() {
        if (presenceReference == null) return;
        // disconnect হলে অন্যরা দেখবে offline
        Map<String, Object> offline = new HashMap<>();
        offline.put("online", false);
        offline.put("lastSeen", ServerValue.TIMESTAMP);
        // Registered before the online write, so the server already holds the offline value if the
        // connection drops right after. ServerValue.TIMESTAMP is filled in by the server when the
        // disconnect is handled.
        presenceReference.onDisconnect().setValue(offline);

        Map<String, Object> online = new HashMap<>();
        online.put("online", true);
        online.put("lastSeen", ServerValue.TIMESTAMP);
        presenceReference.setValue(online);
    }

    /** Marks the user offline right away. */
    public void goOffline() {
        if (presenceReference == null) return;
        Map<String, Object> offline = new HashMap<>();
        offline.put("online", false);
        offline.put("lastSeen", ServerValue.TIMESTAMP);
        // Replaces the whole presence node. The onDisconnect handler set in goOnline stays
        // registered.
        presenceReference.setValue(offline);
    }
}
