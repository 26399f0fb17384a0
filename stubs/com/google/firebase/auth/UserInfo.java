/*
 * Stand-in for Firebase Auth's UserInfo: one sign-in method linked to an account, named by its
 * provider id ("password", "google.com" or "phone").
 */
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
