/*
 * Stand-in for Firebase Auth's GetTokenResult: holds an ID token that FirebaseAuth.uidForIdToken
 * maps back to its account.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
