/*
 * Stand-in for Google Mobile Ads' AdRequest: a default request; the stand-in loads need nothing
 * from it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
