/*
 * Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: reported for a malformed
 * or wrong credential: bad email, wrong password, bad phone number or SMS code.
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
