/*
 * Stand-in for Google Mobile Ads' NativeAd: an ad made of plain texts, with no images or media.
 */
package com.google.android.gms.ads.nativead;

public class NativeAd {

    public String getHeadline() {
        return "Test ad";
    }

    public String getBody() {
        return "A stand-in ad: no ad network was reached.";
    }

    public String getCallToAction() {
        return "Learn more";
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
