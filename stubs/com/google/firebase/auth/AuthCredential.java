/*
 * Stand-in for Firebase Auth's AuthCredential: what signInWithCredential checks. A Google
 * credential holds the Google ID token (an unsigned JWT made by the credential provider stand-in).
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
