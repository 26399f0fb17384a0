/*
 * Stand-in for Firebase Auth's AdditionalUserInfo: tells whether the sign-in created the account.
 */
package com.google.firebase.auth;

public interface AdditionalUserInfo {

    boolean isNewUser();
}
