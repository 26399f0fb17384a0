/*
 * Stand-in for Firebase Auth's FirebaseAuthException: an auth error with Firebase's error code
 * (ERROR_...). The message ends with the code's short form, e.g. "(auth/wrong-password)", as the
 * web SDK writes it, so callers matching message text find it.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage + " (auth/"
                + errorCode.replaceFirst("^ERROR_", "").toLowerCase().replace('_', '-') + ")");
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
