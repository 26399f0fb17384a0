/*
 * Stand-in for Firebase Auth's PhoneAuthOptions: what PhoneAuthProvider.verifyPhoneNumber needs,
 * set through its Builder.
 */
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public class PhoneAuthOptions {

    String phoneNumber;
    long timeoutMillis = 60_000L;
    Activity activity;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthOptions() {
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        // The auth argument is ignored in this stub.
        return new Builder();
    }

    public static class Builder {

        private final PhoneAuthOptions options = new PhoneAuthOptions();

        public Builder setPhoneNumber(String phoneNumber) {
            options.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setTimeout(Long timeout, TimeUnit unit) {
            options.timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder setActivity(Activity activity) {
            options.activity = activity;
            return this;
        }

        public Builder setCallbacks(
                PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            options.callbacks = callbacks;
            return this;
        }

        public Builder setForceResendingToken(PhoneAuthProvider.ForceResendingToken token) {
            // The token is ignored in this stub; Firebase uses it to send the code again.
            return this;
        }

        public PhoneAuthOptions build() {
            if (options.phoneNumber == null || options.callbacks == null) {
                throw new NullPointerException("Phone number and callbacks are required");
            }
            return options;
        }
    }
}
