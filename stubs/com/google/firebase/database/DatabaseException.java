/*
 * Stand-in for Firebase Realtime Database's DatabaseException: thrown for invalid paths or keys and
 * for values that cannot be converted to the requested type.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
