/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: every getInstance(), whatever URL it
 * names, gives the one instance over DatabaseStandIn's in-memory tree. goOffline() ends the app's
 * connection, which applies the recorded onDisconnect operations.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public static FirebaseDatabase getInstance(String url) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("/");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(DatabaseStandIn.joinPath("/", path));
    }

    public void goOffline() {
        DatabaseStandIn.runDisconnectOps();
    }

    public void goOnline() {
    }
}
