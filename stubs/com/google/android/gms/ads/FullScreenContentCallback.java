/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback: the events of a full-screen ad
 * (rewarded, interstitial, app open), called on the main looper.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
