/*
 * A process-wide singleton that preloads one app-open ad and shows it over a given activity at
 * most once per four-hour interval. loadAd keeps at most one load in flight or one ad cached.
 * showAdIfAvailable checks the activity state, the suppression flag and the interval, then either
 * takes the cached ad or starts a load. Every read and write of the shared fields happens while
 * holding the instance's lock. The interval is timed from when the ad is dismissed; a failed show
 * resets it so the next call may show again.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Owns the persistent singleton AppOpenAd instance.
 */
public final class BondiAppOpenAdManager {

    private static final String TAG = "BondiAppOpenAd";
    private static final String APP_OPEN_AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000ms.
     */
    private static final long MIN_AD_INTERVAL_MS = 4 * 60 * 60 * 1000L; // 4 hours

    private static BondiAppOpenAdManager instance;

    private final Context appContext;
    private AppOpenAd appOpenAd;
    /**
     * True while a load is pending, so loadAd does not start a second request.
     */
    private boolean isLoading = false;
    /**
     * True from the moment an ad is handed out until it is dismissed or fails, so overlapping
     * calls cannot show two ads.
     */
    private boolean isShowing = false;
    /**
     * While true, showAdIfAvailable returns before the interval check and does not start a load.
     */
    private boolean adSuppressed = false;
    /**
     * An elapsedRealtime value in milliseconds; 0 means no interval is running and the next
     * available ad may show.
     */
    private long lastAdShownTime = 0;

    private BondiAppOpenAdManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized BondiAppOpenAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new BondiAppOpenAdManager(context);
        }
        return instance;
    }

    /** Preloads an AppOpenAd if one is not loading or already available. */
    public synchronized void loadAd() {
        if (isLoading || appOpenAd != null) return;

        isLoading = true;

        AdRequest request = new AdRequest.Builder().build();
        // The callbacks take the instance lock themselves because they run after loadAd's lock has
        // been released.
        AppOpenAd.load(
                appContext,
                APP_OPEN_AD_UNIT_ID,
                request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        synchronized (BondiAppOpenAdManager.this) {
                            isLoading = false;
                            appOpenAd = ad;
                        }
                        Log.d(TAG, "App Open Ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        synchronized (BondiAppOpenAdManager.this) {
                            isLoading = false;
                            appOpenAd = null;
                        }
                        Log.e(TAG, "App Open Ad load failed: " + loadAdError.getMessage());
                    }
                }
        );
    }

    /**
     * Shows the loaded AppOpenAd if available, not suppressed and not
     * already showing; otherwise starts loading one.
     */
    public void showAdIfAvailable(final Activity activity) {
        AppOpenAd adToShow;
        synchronized (this) {
            // These skip paths return without loading, so a suppressed or busy state does not
            // fetch a new ad.
            if (activity.isFinishing() || activity.isDestroyed() || isShowing || adSuppressed) {
                Log.d(TAG, "App Open Ad skipped");
                return;
            }

            // Frequency check (4 hr minimum)
            long now = android.os.SystemClock.elapsedRealtime();
            // elapsedRealtime is not affected by wall-clock changes; for example an ad dismissed
            // at 1,000,000ms allows the next show only once now reaches 15,400,000ms.
            if (lastAdShownTime != 0 && (now - lastAdShownTime) < MIN_AD_INTERVAL_MS) {
                return;
            }

            adToShow = appOpenAd;
            if (adToShow == null) {
                // loadAd is synchronized on the same instance, and the lock is re-entrant, so
                // calling it while already holding the lock is allowed.
                loadAd();
                return;
            }

            appOpenAd = null; // null out immediately to prevent double-show
            isShowing = true;
            // Marks the interval as started at show time; dismissal later moves it to the close
            // time.
            lastAdShownTime = now;
        }

        // The callback is set and show is called outside the lock, so the SDK call does not run
        // while holding the monitor.
        adToShow.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "App Open Ad displayed");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                synchronized (BondiAppOpenAdManager.this) {
                    isShowing = false;
                    lastAdShownTime = android.os.SystemClock.elapsedRealtime(); // start frequency interval when ad closes
                }
                loadAd(); // preload next one
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                synchronized (BondiAppOpenAdManager.this) {
                    isShowing = false;
                    lastAdShownTime = 0; // reset frequency timer
                }
                Log.e(TAG, "App Open Ad show failed: " + adError.getMessage());
                loadAd(); // try loading fresh
            }
        });

        // A thrown exception undoes the showing state in the same way as the show-failure callback
        // and starts a fresh load.
        try {
            adToShow.show(activity);
        } catch (Exception e) {
            synchronized (BondiAppOpenAdManager.this) {
                isShowing = false;
                lastAdShownTime = 0;
            }
            Log.e(TAG, "Could not show App Open Ad", e);
            loadAd();
        }
    }

    /** Set to true to prevent AppOpenAd display. */
    public synchronized void setAdSuppressed(boolean suppressed) {
        this.adSuppressed = suppressed;
        Log.d(TAG, "App Open Ad suppressed: " + suppressed);
    }

    /** Returns the current suppression state. */
    public synchronized boolean isAdSuppressed() {
        return adSuppressed;
    }

    /** Returns true if an ad is loaded and available to show. */
    public synchronized boolean isAdAvailable() {
        return appOpenAd != null;
    }

    /** Returns true if an ad is currently being displayed. */
    public synchronized boolean isAdShowing() {
        return isShowing;
    }
}
