/*
 * Stand-in for Google Mobile Ads' LoadAdError: the error handed to a failed load. The stand-in's
 * loads always succeed, so it exists for the callbacks' signatures.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
