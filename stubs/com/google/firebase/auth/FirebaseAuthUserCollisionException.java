/*
 * Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: reported for an email or phone
 * number already used by another account.
 */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
