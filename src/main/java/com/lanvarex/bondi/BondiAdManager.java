/*
 * A process-wide singleton that loads one AdMob rewarded ad at a time, shows it over the current
 * activity and credits coins when the reward fires. initialize starts the Mobile Ads SDK and makes
 * the first load. loadRewardedAd keeps at most one load in flight or one ad cached, and after a
 * failed load it retries with a growing delay on a main-looper handler. showRewardedAd needs a
 * live activity from setActivity; it takes the cached ad, runs either the reward or the failure
 * callback, and starts the next load when the ad closes. On reward, creditTestCoins adds a
 * transaction record and increases wallets/<uid>/coinBalance in Firebase.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdMob rewarded ad loader and display manager.
 */
public class BondiAdManager {

    private static final String TAG = "BONDI_AD";
    /**
     * Coins credited for each earned reward.
     */
    private static final int REWARD_COINS = 10;
    private static final String REWARDED_AD_UNIT =
            "YOUR_REWARDED_AD_UNIT_ID";

    private static BondiAdManager instance;
    /**
     * The application context, so the singleton holds no reference to any activity.
     */
    private final Context appContext;
    /**
     * The cached ad; null when none is ready and again as soon as showRewardedAd takes it.
     */
    private RewardedAd rewardedAd;
    /**
     * True while a load request is pending, so overlapping calls to loadRewardedAd do nothing.
     */
    private boolean loading = false;
    /**
     * Weak so the singleton does not keep a finished activity alive; a cleared reference makes
     * showRewardedAd report failure.
     */
    private java.lang.ref.WeakReference<Activity> activityRef;

    /**
     * Retries are posted to the main looper, so the retry runnable runs on the main thread.
     */
    private final android.os.Handler adHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Consecutive failed loads; chooses the next retry delay and is reset to 0 on a successful
     * load.
     */
    private int retryAttempt = 0;
    /**
     * Stops a second retry from being queued while one is already waiting.
     */
    private boolean retryScheduled = false;
    /**
     * Clears the flag before loading so a failure of this retry can schedule the next one.
     */
    private final Runnable retryLoadRunnable = () -> {
        retryScheduled = false;
        loadRewardedAd();
    };

    /**
     * Synchronized so concurrent first calls create only one instance; later calls ignore their
     * context argument.
     */
    public static synchronized BondiAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new BondiAdManager(context.getApplicationContext());
        }
        return instance;
    }

    private BondiAdManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Passing null clears the reference, so later shows fail at once instead of using a stale
     * activity.
     */
    public void setActivity(Activity activity) {
        this.activityRef = activity == null ? null : new java.lang.ref.WeakReference<>(activity);
    }

    /**
     * The first load waits until SDK initialization reports completion.
     */
    public void initialize() {
        MobileAds.initialize(appContext, initializationStatus -> {
            Log.d(TAG, "AdMob initialized");
            loadRewardedAd();
        });
    }

    /**
     * Returns at once when a load is pending or an ad is already cached, so at most one ad is
     * held.
     */
    public void loadRewardedAd() {
        if (loading || rewardedAd != null) {
            return;
        }

        loading = true;

        AdRequest request = new AdRequest.Builder().build();

        RewardedAd.load(
                appContext,
                REWARDED_AD_UNIT,
                request,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        loading = false;
                        retryAttempt = 0;
                        retryScheduled = false;
                        rewardedAd = ad;

                        // Handles an ad closing or failing when shown without showRewardedAd;
                        // showRewardedAd replaces this callback with its own before showing.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "Rewarded ad shown");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                rewardedAd = null;
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                rewardedAd = null;
                                loadRewardedAd();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        loading = false;
                        rewardedAd = null;

                        Log.e(
                                TAG,
                                "Rewarded load failed | code=" + loadAdError.getCode()
                                        + " | domain=" + loadAdError.getDomain()
                                        + " | message=" + loadAdError.getMessage()
                        );

                        // Exponential backoff: 5s, 10s, 20s, 40s, capped at 60s
                        if (!retryScheduled) {
                            retryScheduled = true;
                            // Doubles from 5000ms by attempt and stops doubling at the fourth
                            // failure: attempt 0 gives 5000ms, 2 gives 20000ms, and 3 or more
                            // gives 5000 × 8 = 40000ms, which is below the 60000ms limit passed to
                            // min.
                            long delayMs = Math.min(
                                    60000L,
                                    5000L * (1L << Math.min(retryAttempt, 3))
                            );
                            retryAttempt++;
                            adHandler.postDelayed(retryLoadRunnable, delayMs);
                        }
                    }
                }
        );
    }

    public boolean isRewardedAdReady() {
        return rewardedAd != null;
    }

    /**
     * Single-argument form; a missing ad or skipped reward is silently ignored.
     */
    public void showRewardedAd(Runnable onRewardEarned) {
        showRewardedAd(onRewardEarned, () -> {});
    }

    /**
     * Runs onAdFailedOrNotRewarded at once when no ad is cached or the activity is gone; otherwise
     * it runs after dismissal or a show failure unless the reward callback already fired.
     */
    public void showRewardedAd(Runnable onRewardEarned, Runnable onAdFailedOrNotRewarded) {
        RewardedAd adToShow = rewardedAd;
        if (adToShow == null) {
            Log.d(TAG, "Rewarded ad not ready; loading started");
            loadRewardedAd();
            onAdFailedOrNotRewarded.run();
            return;
        }

        Activity host = activityRef == null ? null : activityRef.get();
        if (host == null) {
            onAdFailedOrNotRewarded.run();
            return;
        }

        // The cache is cleared before showing, so a second call cannot show the same ad and the
        // loading guard lets the next load go ahead.
        rewardedAd = null;

        // A one-element array so the anonymous callback and the reward lambda can share a
        // changeable flag.
        final boolean[] rewardEarned = {false};

        adToShow.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAd = null;
                loadRewardedAd();
                if (!rewardEarned[0]) onAdFailedOrNotRewarded.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                rewardedAd = null;
                loadRewardedAd();
                if (!rewardEarned[0]) onAdFailedOrNotRewarded.run();
            }
        });

        // The reward listener credits coins before calling onRewardEarned, and marks the flag so
        // dismissal does not also report failure.
        adToShow.show(host, (RewardItem rewardItem) -> {
            rewardEarned[0] = true;
            Log.d(TAG, "Reward earned: " + rewardItem.getAmount() + " " + rewardItem.getType());
            creditTestCoins(REWARD_COINS);
            onRewardEarned.run();
        });
    }

    /**
     * Does nothing without a signed-in user; otherwise it writes a transaction record under a push
     * key and adds the coins to the balance.
     */
    private void creditTestCoins(int coins) {
        if (com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }

        String userId =
                com.google.firebase.auth.FirebaseAuth
                        .getInstance()
                        .getCurrentUser()
                        .getUid();

        com.google.firebase.database.DatabaseReference walletRef =
                com.google.firebase.database.FirebaseDatabase
                        .getInstance()
                        .getReference("wallets")
                        .child(userId);

        com.google.firebase.database.DatabaseReference transactionRef =
                walletRef.child("transactions").push();

        java.util.Map<String, Object> transactionData = new java.util.HashMap<>();
        transactionData.put("type", "rewarded_ad_test");
        transactionData.put("coins", coins);
        transactionData.put("status", "test");
        transactionData.put("createdAt", System.currentTimeMillis());
        // Formatted with Locale.US so the yyyy-MM-dd digits stay ASCII whatever the device locale.
        transactionData.put(
                "date",
                new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                        .format(new java.util.Date())
        );

        transactionRef.setValue(transactionData);

        // A database transaction, so increments from several devices are applied to the latest
        // value rather than overwriting each other.
        walletRef.child("coinBalance").runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(
                    com.google.firebase.database.MutableData currentData
            ) {
                // A missing balance counts as 0; for example 40 becomes 50 with the 10-coin
                // reward.
                Long currentBalance =
                        currentData.getValue(Long.class);

                if (currentBalance == null) {
                    currentBalance = 0L;
                }

                currentData.setValue(currentBalance + coins);

                return com.google.firebase.database.Transaction.success(currentData);
            }

            @Override
            public void onComplete(
                    com.google.firebase.database.DatabaseError error,
                    boolean committed,
                    com.google.firebase.database.DataSnapshot currentData
            ) {
            }
        });
    }
}
