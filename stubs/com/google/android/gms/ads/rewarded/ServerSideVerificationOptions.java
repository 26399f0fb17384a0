/*
 * Stand-in for Google Mobile Ads' ServerSideVerificationOptions: holds the user id and custom
 * data that would go to the verification callback. The stand-in never makes that call.
 */
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {

    private ServerSideVerificationOptions() {
    }

    public static final class Builder {
        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setCustomData(String customData) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
