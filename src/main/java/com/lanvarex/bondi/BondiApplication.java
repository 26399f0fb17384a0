/*
 * Initializes the presence manager and Mobile Ads when the process starts, then watches activity
 * lifecycles to tell when the whole app comes back from the background. A counter rises as each
 * activity starts and falls as each one stops. When the counter reaches zero outside a
 * configuration change, the app is marked as backgrounded and the time is recorded. When the next
 * activity starts after that, and the app was away for at least one second and Mobile Ads has
 * finished initializing, an app-open ad is requested over that activity.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

public class BondiApplication extends Application {

    private static final String TAG = "BondiApplication";

    /**
     * Number of activities between onStart and onStop; zero means none is visible.
     */
    private int activityCount = 0;
    private boolean changingConfiguration = false;

    /**
     * Set together with backgroundStartTime when the last activity stops for real, and cleared on
     * the next return to the foreground.
     */
    private boolean appWasInBackground = false;
    private long backgroundStartTime = 0L;
    private boolean mobileAdsInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();

        BondiPresenceManager.initialize(this);

        // The completion callback flips the flag that gates ad display and preloads the first
        // app-open ad, so one can be ready by the first return.
        MobileAds.initialize(this, initializationStatus -> {
            mobileAdsInitialized = true;
            Log.d(TAG, "Mobile Ads initialized");

            BondiAppOpenAdManager.getInstance(getApplicationContext()).loadAd();
        });

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Evaluated before the increment, so it is true only for the first activity
                // started after all activities stopped. For example, pressing Home takes the count
                // from 1 to 0 and sets the flag, and reopening the app finds count 0, so this is
                // true.
                boolean returningToForeground =
                        activityCount == 0
                                && appWasInBackground
                                && !activity.isChangingConfigurations();

                activityCount++;

                if (returningToForeground) {
                    appWasInBackground = false;

                    long backgroundDuration =
                            SystemClock.elapsedRealtime() - backgroundStartTime;

                    // elapsedRealtime keeps counting during deep sleep and ignores wall-clock
                    // changes. Stopped at 50,000 ms and restarted at 50,600 ms gives 600 ms, so no
                    // ad is shown.
                    if (backgroundDuration >= 1000L && mobileAdsInitialized) {
                        BondiAppOpenAdManager
                                .getInstance(getApplicationContext())
                                .showAdIfAvailable(activity);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Keeps the counter from going negative if a stop arrives without a matching
                // start.
                if (activityCount > 0) {
                    activityCount--;
                }

                if (activityCount == 0) {
                    // A rotation stops and restarts the activity, and isChangingConfigurations is
                    // then true, so that stop does not count as leaving the app.
                    changingConfiguration =
                            activity.isChangingConfigurations();

                    if (!changingConfiguration) {
                        appWasInBackground = true;
                        backgroundStartTime = SystemClock.elapsedRealtime();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
