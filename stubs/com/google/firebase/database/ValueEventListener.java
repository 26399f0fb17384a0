/*
 * Stand-in for Firebase Realtime Database's ValueEventListener: told the whole data at a location
 * (or query window) on attach and after each change, on the main looper.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
