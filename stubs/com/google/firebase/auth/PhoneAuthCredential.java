/*
 * Stand-in for Firebase Auth's PhoneAuthCredential: a verification id with the SMS code the user
 * typed; checked when it is used.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super(null);
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
