/*
 * Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: reported for an account that does
 * not exist (or was deleted).
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
