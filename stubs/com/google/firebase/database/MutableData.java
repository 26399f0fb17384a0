/*
 * Stand-in for Firebase Realtime Database's MutableData: the data a transaction handler reads and
 * replaces, kept as a tree node of the in-memory database.
 */
package com.google.firebase.database;

public class MutableData {

    private Object node;

    MutableData(Object node) {
        this.node = node;
    }

    Object value() {
        return node;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(DataSnapshot.convert(node, valueType));
    }

    public void setValue(Object value) {
        node = DatabaseStandIn.normalize(value, null);
    }
}
