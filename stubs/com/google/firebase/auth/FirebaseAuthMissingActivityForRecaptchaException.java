/*
 * Stand-in for Firebase Auth's FirebaseAuthMissingActivityForRecaptchaException: phone verification
 * was started without an Activity, which the app check before an SMS needs.
 */
package com.google.firebase.auth;

public class FirebaseAuthMissingActivityForRecaptchaException extends FirebaseAuthException {

    public FirebaseAuthMissingActivityForRecaptchaException() {
        super("ERROR_MISSING_ACTIVITY", "Phone verification needs an Activity to verify the app.");
    }
}
