/*
 * Holds one preloaded interstitial for the end of a call, shared process-wide through a lazily
 * created singleton. loadAd starts at most one load at a time and does nothing while an ad is
 * already held. showIfAvailable takes the held ad, shows it, and then starts loading the next one.
 * The caller's onFinished runs when no ad can be shown, when the ad is dismissed, or when showing
 * fails. The ad and the isLoading and isShowing flags are read and written under this instance's
 * monitor.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BondiCallEndAdManager {

    private static final String TAG = "BondiCallEndAdManager";
    private static final String AD_UNIT_ID =
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile BondiCallEndAdManager instance;

    /**
     * Single use: showIfAvailable nulls it as soon as it takes the ad.
     */
    private InterstitialAd interstitialAd;
    private boolean isLoading = false;
    private boolean isShowing = false;

    private BondiCallEndAdManager() {
    }

    public static BondiCallEndAdManager getInstance() {
        if (instance == null) {
            synchronized (BondiCallEndAdManager.class) {
                if (instance == null) {
                    instance = new BondiCallEndAdManager();
                }
            }
        }

        return instance;
    }

    public void loadAd(Context context) {
        // The check and the set happen under one lock, so two concurrent calls cannot both start a
        // load. The load itself runs outside the lock.
        synchronized (this) {
            if (isLoading || interstitialAd != null) {
                return;
            }

            isLoading = true;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        // Uses the application context so the pending load does not hold on to an activity.
        InterstitialAd.load(
                context.getApplicationContext(),
                AD_UNIT_ID,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        synchronized (BondiCallEndAdManager.this) {
                            interstitialAd = loadedAd;
                            isLoading = false;
                        }

                        Log.d(TAG, "Call-end interstitial preloaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing isLoading lets a later loadAd retry. That retry comes from
                        // showIfAvailable when it finds no ad, or after a shown ad finishes.
                        synchronized (BondiCallEndAdManager.this) {
                            interstitialAd = null;
                            isLoading = false;
                        }

                        Log.w(
                                TAG,
                                "Call-end interstitial load failed: "
                                        + loadAdError.getMessage()
                        );
                    }
                }
        );
    }

    public void showIfAvailable(Activity activity, Runnable onFinished) {
        // An activity that is going away cannot host the ad, so the caller continues at once and
        // any held ad is kept for the next call.
        if (
                activity.isFinishing()
                        || activity.isDestroyed()
        ) {
            onFinished.run();
            return;
        }

        boolean alreadyShowing;
        InterstitialAd ad;

        // Taking the ad and nulling the field in one lock means two racing calls cannot show the
        // same ad. isShowing is set only when an ad was actually taken.
        synchronized (this) {
            alreadyShowing = isShowing;
            if (alreadyShowing) {
                ad = null;
            } else {
                ad = interstitialAd;
                interstitialAd = null;

                if (ad != null) {
                    isShowing = true;
                }
            }
        }

        if (alreadyShowing) {
            onFinished.run();
            return;
        }

        // With no ad ready, a load is started for next time and the caller is not kept waiting.
        if (ad == null) {
            loadAd(activity.getApplicationContext());
            onFinished.run();
            return;
        }

        // Dismissal, failure to show and an exception from show() can each reach finishOnce.
        // compareAndSet lets only the first one through, so the reload and onFinished happen once.
        AtomicBoolean finished = new AtomicBoolean(false);

        Runnable finishOnce = () -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }

            synchronized (this) {
                isShowing = false;
            }

            // isShowing is cleared before reloading, so a call arriving now sees no ad rather than
            // an ad still showing.
            loadAd(activity.getApplicationContext());
            onFinished.run();
        };

        ad.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        finishOnce.run();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(
                            AdError adError
                    ) {
                        Log.w(
                                TAG,
                                "Call-end interstitial failed to show: "
                                        + adError.getMessage()
                        );

                        finishOnce.run();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "Call-end interstitial shown");
                    }
                }
        );

        // An exception thrown by show() is handled the same way as a failure reported through the
        // callback.
        try {
            ad.show(activity);
        } catch (Exception exception) {
            Log.e(
                    TAG,
                    "Could not show call-end interstitial",
                    exception
            );

            finishOnce.run();
        }
    }
}
