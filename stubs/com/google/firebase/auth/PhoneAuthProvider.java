/*
 * Stand-in for Firebase Auth's PhoneAuthProvider: verifyPhoneNumber checks the number (E.164),
 * "sends" a 6-digit code by SMS (logged and kept in AuthStandIn's outbox) and reports through the
 * callbacks on the main thread: onCodeSent at once, onCodeAutoRetrievalTimeOut when the timeout
 * ends (no SMS is ever read automatically). getCredential pairs the verification id with a code.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

public class PhoneAuthProvider {

    public static final String PROVIDER_ID = "phone";

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        if (options.activity == null) {
            main.post(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthMissingActivityForRecaptchaException()));
            return;
        }
        if (!options.phoneNumber.matches("\\+[0-9]{8,15}")) {
            main.post(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect. Please enter"
                                    + " the phone number in E.164 format: [+][country code]"
                                    + "[subscriber number].")));
            return;
        }
        String verificationId = FirebaseAuth.sendSmsCode(options.phoneNumber);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        main.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId),
                options.timeoutMillis);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Handed to onCodeSent; passing it back asks for the code to be sent again. */
    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
