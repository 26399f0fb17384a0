/*
 * Shows the signed-in user's coin balance from a rewards backend and runs a daily check-in that
 * pays out only after a rewarded ad. A check-in goes through these steps: Firebase ID token,
 * timezone lookup (and save if the backend has none), claim request, then showing the one
 * preloaded ad with the backend's claim token attached as server-side verification data. The ad's
 * dismissal reloads the balance and preloads the next ad. The fields rewardedAd, isLoading,
 * isShowing and isClaimRequestRunning are the shared state that stops overlapping loads, shows and
 * claims. Every HTTP call goes through one OkHttpClient, and its callbacks post UI changes back
 * with runOnUiThread.
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarnCoinsActivity extends AppCompatActivity {

    private static final String TAG = "BondiEarnCoins";

    // Daily Check-in uses AdMob Rewarded Ad + HTTPS Backend SSV.
    // Android-এ ca-app-pub-...~... app id নয়। এখানে ad unit id দিতে হয়।
    private static final String REWARDED_AD_UNIT = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Base path for every backend call; the methods below append /timezone, /daily-streak/claim,
     * /history and /balance and send the Firebase ID token as a Bearer header.
     */
    private static final String REWARD_API = ServerSetting.url("https://203.0.113.10/api/rewards");

    /**
     * One client is shared by all requests, so they use the same OkHttp connection pool and
     * dispatcher instead of creating new ones per call.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private TextView balanceText;
    private TextView statusText;
    /**
     * The single cached ad; null means none is ready. It is set in onAdLoaded and cleared when the
     * ad is taken for showing, dismissed or fails to show, and loadRewardedAd refuses to load
     * while it is non-null.
     */
    private RewardedAd rewardedAd;
    /**
     * Claim token returned by the backend for the current check-in; it becomes the custom data of
     * the ad's server-side verification and is cleared when the ad cannot be shown.
     */
    private String pendingClaimToken;
    /**
     * True from the start of RewardedAd.load until either load callback runs, so only one load is
     * in flight.
     */
    private boolean isLoading = false;
    /**
     * True while the ad is full screen; startDailyCheckIn ignores taps in this state.
     */
    private boolean isShowing = false;
    /**
     * True from the start of a check-in until any branch of the token, timezone or claim chain
     * finishes; each failure path and the claim response reset it.
     */
    private boolean isClaimRequestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_coins);

        statusText = findViewById(R.id.rewardStatusText);
        balanceText = findViewById(R.id.rewardCoinBalance);
        // The six watch-ad buttons below only show a notice, and only the check-in and history
        // buttons start backend work.
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        // Watch Ads এবং normal reward button disabled। Backend এখন এই flow সমর্থন করে না।
        findViewById(R.id.watchAd3Button).setOnClickListener(v -> showWatchAdsNotReady());
        findViewById(R.id.watchAd4Button).setOnClickListener(v -> showWatchAdsNotReady());
        findViewById(R.id.watchAd5Button).setOnClickListener(v -> showWatchAdsNotReady());
        findViewById(R.id.watchAd10Button).setOnClickListener(v -> showWatchAdsNotReady());
        findViewById(R.id.watchAd23Button).setOnClickListener(v -> showWatchAdsNotReady());
        findViewById(R.id.watchAd30Button).setOnClickListener(v -> showWatchAdsNotReady());
        findViewById(R.id.checkInButton).setOnClickListener(v -> startDailyCheckIn());
        findViewById(R.id.rewardHistoryButton).setOnClickListener(v -> loadRewardHistory());

        balanceText.setText("লোড হচ্ছে...");
        // The balance is requested here and again in onResume, so the first display of the screen
        // sends two balance requests.
        loadCoinBalance();
        statusText.setText("বিজ্ঞাপন লোড হচ্ছে...");

        // Ads are requested only after the Mobile Ads SDK reports initialization, and the load is
        // moved to the main thread because it touches the shared ad fields and views.
        MobileAds.initialize(this, initializationStatus -> runOnUiThread(this::loadRewardedAd));
    }

    private void loadRewardedAd() {
        // Nothing happens if the screen is closing, a load is already running or an ad is already
        // cached, so repeated calls from dismissal, failure or check-in are harmless.
        if (isFinishing() || isLoading || rewardedAd != null) return;
        isLoading = true;

        RewardedAd.load(
                this,
                REWARDED_AD_UNIT,
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        isLoading = false;
                        rewardedAd = ad;

                        // The full-screen callback is attached to each newly loaded ad, so every
                        // ad instance reports its own show, dismissal and failure.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                isShowing = true;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The field must be cleared before loadRewardedAd on the next
                                // lines, because that method returns early while an ad is still
                                // cached.
                                rewardedAd = null;
                                isShowing = false;
                                statusText.setText("বিজ্ঞাপন শেষ। সার্ভারের Reward যাচাইয়ের অপেক্ষায়।");
                                // The credit is granted by the backend after verification, so the
                                // balance is re-read here and may not include the reward yet.
                                loadCoinBalance();
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                rewardedAd = null;
                                isShowing = false;
                                statusText.setText("বিজ্ঞাপন দেখানো যায়নি। আবার চেষ্টা করুন।");
                                Log.e(TAG, "Ad show failed: " + adError.getMessage());
                                loadRewardedAd();
                            }
                        });

                        statusText.setText("বিজ্ঞাপন প্রস্তুত। Watch Ad চাপুন।");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing the loading flag lets a later check-in tap retry the load
                        // through startDailyCheckIn.
                        isLoading = false;
                        rewardedAd = null;
                        String detailedError = "AdMob Error Code: " + loadAdError.getCode() +
                                               "\nDomain: " + loadAdError.getDomain() +
                                               "\nMessage: " + loadAdError.getMessage();
                        Log.e(TAG, "Rewarded Ad failed to load: " + detailedError);
                        // The status text and toast include the AdMob error code and message,
                        // while the log also records the error domain.
                        runOnUiThread(() -> {
                            if (statusText != null) {
                                statusText.setText("বিজ্ঞাপন লোড হয়নি। Error "
                                        + loadAdError.getCode() + ": " + loadAdError.getMessage());
                            }
                            Toast.makeText(EarnCoinsActivity.this, "AdMob Error " + loadAdError.getCode(), Toast.LENGTH_LONG).show();
                        });
                    }
                });
    }

    private void showRewardedAd() {
        // Watch Ads এখন disabled।
        showWatchAdsNotReady();
    }

    private void showWatchAdsNotReady() {
        statusText.setText("এই Watch Ads reward-এর Backend rule এখনো যুক্ত হয়নি।");
        Toast.makeText(this, "ভুল Coin credit ঠেকাতে এই reward আপাতত বন্ধ আছে।", Toast.LENGTH_LONG).show();
    }

    private void startDailyCheckIn() {
        // A second tap during a running claim chain or while the ad is on screen is ignored, so
        // two claims cannot run at once.
        if (isClaimRequestRunning || isShowing) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            statusText.setText("Check-in করতে আগে Login করুন।");
            return;
        }

        // The ad is checked before any network call, so a claim token is only requested when an ad
        // is already cached; otherwise a load is started and the user must tap again.
        if (rewardedAd == null) {
            statusText.setText("বিজ্ঞাপন প্রস্তুত হচ্ছে। একটু পরে আবার চাপুন।");
            loadRewardedAd();
            return;
        }

        // The flag is set before the asynchronous token request, and every exit path of the chain
        // below clears it again.
        isClaimRequestRunning = true;
        statusText.setText("Daily Check-in যাচাই হচ্ছে...");
        // Passing false lets Firebase return its cached ID token unless it has expired, rather
        // than forcing a refresh.
        user.getIdToken(false)
        .addOnSuccessListener(result -> {
            String token = result.getToken();
            if (token == null || token.isEmpty()) {
                isClaimRequestRunning = false;
                statusText.setText("Login token পাওয়া যায়নি।");
                return;
            }
            ensureTimezoneThenClaim(token);
        })
        .addOnFailureListener(e -> {
            isClaimRequestRunning = false;
            Log.e(TAG, "Firebase token failed", e);
            statusText.setText("Authentication সমস্যা হয়েছে।");
        });
    }

    /**
     * Reads the timezone the backend has stored for the user. An empty value leads to
     * saveTimezoneThenClaim, and any other value goes straight to claimDailyStreak.
     */
    private void ensureTimezoneThenClaim(String firebaseIdToken) {
        Request request = new Request.Builder()
        .url(REWARD_API + "/timezone")
        .header("Authorization", "Bearer " + firebaseIdToken)
        .get()
        .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    isClaimRequestRunning = false;
                    Log.e(TAG, "Timezone GET failed", e);
                    statusText.setText("Timezone API-তে সংযোগ হয়নি। HTTPS পরীক্ষা করুন।");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code;
                String body;
                // Try-with-resources closes the response after the whole body has been read into a
                // string, and a missing body becomes "".
                try (Response r = response) {
                    code = r.code();
                    body = r.body() != null ? r.body().string() : "";
                }
                // Any status outside 200–299 ends the chain here and shows the code; the raw body
                // only goes to the log.
                if (code < 200 || code >= 300) {
                    runOnUiThread(() -> {
                        isClaimRequestRunning = false;
                        Log.e(TAG, "Timezone HTTP " + code + ": " + body);
                        statusText.setText("Timezone পড়া যায়নি (HTTP " + code + ")।");
                    });
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    String timezone = json.optString("timezone", "").trim();
                    // This runs on an OkHttp thread; both branches only enqueue the next request,
                    // and the UI is touched later through runOnUiThread.
                    if (timezone.isEmpty()) saveTimezoneThenClaim(firebaseIdToken);
                    else claimDailyStreak(firebaseIdToken);
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        isClaimRequestRunning = false;
                        Log.e(TAG, "Timezone response parse failed", e);
                        statusText.setText("Timezone response পড়তে সমস্যা হয়েছে।");
                    });
                }
            }
        });
    }

    private void saveTimezoneThenClaim(String firebaseIdToken) {
        try {
            JSONObject payload = new JSONObject();
            // The device's default zone ID, such as a "Region/City" identifier, is sent as JSON
            // {"timezone": ...} so the backend can judge the user's calendar day.
            payload.put("timezone", TimeZone.getDefault().getID());
            Request request = new Request.Builder()
                    .url(REWARD_API + "/timezone")
                    .header("Authorization", "Bearer " + firebaseIdToken)
                    .post(RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    runOnUiThread(() -> {
                        isClaimRequestRunning = false;
                        Log.e(TAG, "Timezone save failed", e);
                        statusText.setText("Timezone সংরক্ষণ করা যায়নি।");
                    });
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    int code;
                    String body;
                    try (Response r = response) {
                        code = r.code();
                        body = r.body() != null ? r.body().string() : "";
                    }
                    // A failed save stops the chain; the claim is made only after the backend
                    // accepts the timezone.
                    if (code < 200 || code >= 300) {
                        runOnUiThread(() -> {
                            isClaimRequestRunning = false;
                            Log.e(TAG, "Timezone save HTTP " + code + ": " + body);
                            statusText.setText("Timezone সংরক্ষণ হয়নি (HTTP " + code + ")।");
                        });
                        return;
                    }
                    // A successful save continues straight into the claim with the same ID token.
                    claimDailyStreak(firebaseIdToken);
                }
            });
        } catch (Exception e) {
            isClaimRequestRunning = false;
            Log.e(TAG, "Timezone payload failed", e);
            statusText.setText("Timezone তৈরি করা যায়নি।");
        }
    }

    /**
     * Asks the backend whether today's check-in is allowed; the POST body is an empty JSON object
     * because the user is identified by the Bearer token.
     */
    private void claimDailyStreak(String firebaseIdToken) {
        Request request = new Request.Builder()
        .url(REWARD_API + "/daily-streak/claim")
        .header("Authorization", "Bearer " + firebaseIdToken)
        .post(RequestBody.create("{}", MediaType.get("application/json; charset=utf-8")))
        .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    isClaimRequestRunning = false;
                    Log.e(TAG, "Daily claim failed", e);
                    statusText.setText("Check-in API-তে সংযোগ হয়নি।");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code;
                String body;
                try (Response r = response) {
                    code = r.code();
                    body = r.body() != null ? r.body().string() : "";
                }
                // The whole response is handled on the main thread, and the flag is cleared first
                // so every branch, including a parse exception, leaves it reset.
                runOnUiThread(() -> {
                    isClaimRequestRunning = false;
                    try {
                        // The body is parsed before the status check, so a non-2xx response whose
                        // body is not JSON lands in the catch and shows the parse message instead
                        // of the HTTP code.
                        JSONObject json = new JSONObject(body);
                        if (code < 200 || code >= 300) {
                            Log.w(TAG, "Claim HTTP " + code + ": " + body);
                            // The message uses the "error" field first, then "reason", then the
                            // default text, with the HTTP code appended, for example "limit (HTTP
                            // 429)" when only error is "limit".
                            statusText.setText(json.optString("error", json.optString("reason", "Check-in এখন সম্ভব নয়।")) + " (HTTP " + code + ")");
                            return;
                        }
                        JSONObject claim = json.optJSONObject("claim");
                        // Accepts the claim fields either nested under "claim" or at the top level
                        // of the response.
                        if (claim == null) claim = json;

                        // A missing "eligible" counts as eligible; only an explicit false stops
                        // the check-in, and the reason falls back to already_claimed.
                        boolean eligible = claim.optBoolean("eligible", true);
                        if (!eligible) {
                            statusText.setText("আজ Check-in করা যাবে না: " + claim.optString("reason", "already_claimed"));
                            return;
                        }

                        // optString gives "" for a missing token, so the empty check covers both
                        // absent and blank values.
                        pendingClaimToken = claim.optString("claimToken", "");
                        if (pendingClaimToken.isEmpty()) {
                            statusText.setText("Backend claim token দেয়নি।");
                            return;
                        }

                        // Claim token পাওয়া গেছে; এখন SSV সহ Ad দেখানো হবে।
                        showDailyCheckInAd();
                    } catch (Exception e) {
                        Log.e(TAG, "Claim response parse failed", e);
                        statusText.setText("Check-in response পড়তে সমস্যা হয়েছে।");
                    }
                });
            }
        });
    }

    private void showDailyCheckInAd() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // State is checked again after the network round trip; on failure the pending token is
        // dropped so it is never attached to a later ad, and a new load is started.
        if (user == null || rewardedAd == null || pendingClaimToken == null) {
            pendingClaimToken = null;
            statusText.setText("বিজ্ঞাপন বা claim token প্রস্তুত নেই। আবার চেষ্টা করুন।");
            loadRewardedAd();
            return;
        }

        // The ad is taken out of the field before showing, so it cannot be shown twice; the
        // dismissal or failure callback then loads the next one.
        RewardedAd ad = rewardedAd;
        rewardedAd = null;
        // The Firebase uid and the claim token go into AdMob server-side verification, which
        // passes them to the backend's verification callback; the backend matches the token to the
        // claim and grants the coins.
        ad.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
                .setUserId(user.getUid())
                .setCustomData(pendingClaimToken)
                .build());

        // onUserEarnedReward এখানে credit করে না। শুধু UI message দেয়।
        ad.show(this, rewardItem -> runOnUiThread(() -> {
            statusText.setText("বিজ্ঞাপন দেখা হয়েছে। সার্ভারের SSV যাচাইয়ের অপেক্ষায়।");
        }));
    }

    /**
     * Fetches the user's reward records with a fresh ID token and shows them in a dialog, or an
     * empty-history dialog when there are none.
     */
    private void loadRewardHistory() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            statusText.setText("History দেখতে আগে Login করুন।");
            return;
        }

        statusText.setText("Reward History লোড হচ্ছে...");
        user.getIdToken(false).addOnSuccessListener(result -> {
            String token = result.getToken();
            if (token == null || token.isEmpty()) {
                statusText.setText("Authentication token পাওয়া যায়নি।");
                return;
            }

            Request request = new Request.Builder()
                    .url(REWARD_API + "/history")
                    .header("Authorization", "Bearer " + token)
                    .get()
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    runOnUiThread(() -> statusText.setText("Reward History লোড হয়নি।"));
                    Log.e(TAG, "History API failed", e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    int code;
                    String body;
                    try (Response r = response) {
                        code = r.code();
                        body = r.body() != null ? r.body().string() : "";
                    }
                    runOnUiThread(() -> {
                        // Non-2xx responses only set the status text, and the body goes to the
                        // log.
                        if (code < 200 || code >= 300) {
                            Log.e(TAG, "History HTTP " + code + ": " + body);
                            statusText.setText("Reward History পাওয়া যায়নি (HTTP " + code + ")।");
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(body);
                            JSONArray history = json.optJSONArray("history");
                            // A missing "history" array is treated the same as an empty one.
                            if (history == null || history.length() == 0) {
                                new AlertDialog.Builder(EarnCoinsActivity.this)
                                        .setTitle("Reward History")
                                        .setMessage("এখনো কোনো Reward লেনদেন নেই।")
                                        .setPositiveButton("ঠিক আছে", null)
                                        .show();
                                return;
                            }
                            StringBuilder message = new StringBuilder();
                            // One formatter is built for the whole loop, using a medium date with
                            // a short time in the device locale.
                            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                            for (int i = 0; i < history.length(); i++) {
                                JSONObject item = history.optJSONObject(i);
                                // Entries that are not JSON objects are skipped without breaking
                                // the rest of the list.
                                if (item == null) continue;
                                // Each entry becomes one block; for example
                                // {"coins":5,"type":"daily","status":"credited"} gives "5 Coins —
                                // daily ( credited )", with defaults 0, reward and unknown for
                                // missing fields.
                                message.append(item.optInt("coins", 0)).append(" Coins — ")
                                        .append(item.optString("type", "reward"))
                                        .append(" ( ").append(item.optString("status", "unknown")).append(" )");
                                long createdAt = item.optLong("createdAt", 0L);
                                // createdAt is read as epoch milliseconds; a missing, zero or
                                // negative value leaves out the date line.
                                if (createdAt > 0) message.append("\n").append(df.format(new Date(createdAt)));
                                message.append("\n\n");
                            }
                            new AlertDialog.Builder(EarnCoinsActivity.this)
                                    .setTitle("Reward History")
                                    .setMessage(message.toString().trim())
                                    .setPositiveButton("ঠিক আছে", null)
                                    .show();
                        } catch (Exception e) {
                            Log.e(TAG, "History parse failed", e);
                            statusText.setText("Reward History response পড়তে সমস্যা হয়েছে।");
                        }
                    });
                }
            });
        }).addOnFailureListener(e -> statusText.setText("Authentication সমস্যা হয়েছে।"));
    }

    /**
     * Shows the balance returned by /balance. Token, network, HTTP and parse failures each set
     * their own text in the balance view instead of a number.
     */
    private void loadCoinBalance() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            balanceText.setText("লগইন প্রয়োজন");
            return;
        }

        user.getIdToken(false).addOnSuccessListener(result -> {
            String token = result.getToken();
            if (token == null || token.isEmpty()) {
                balanceText.setText("Token পাওয়া যায়নি");
                return;
            }

            Request request = new Request.Builder()
            .url(REWARD_API + "/balance")
            .header("Authorization", "Bearer " + token)
            .get()
            .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    runOnUiThread(() -> balanceText.setText("ব্যালান্স লোড হয়নি"));
                    Log.e(TAG, "Balance API failed", e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The body is read before the success check so the response is closed on every
                    // path, and parse errors fall into the catch below.
                    try (Response r = response) {
                        String body = r.body() != null ? r.body().string() : "";
                        if (!r.isSuccessful()) {
                            runOnUiThread(() -> balanceText.setText("ব্যালান্স পাওয়া যায়নি"));
                            Log.e(TAG, "Balance HTTP " + r.code());
                            return;
                        }
                        // A missing "balance" field shows as 0 Coins rather than an error.
                        int coins = new JSONObject(body).optInt("balance", 0);
                        runOnUiThread(() -> balanceText.setText(coins + " Coins"));
                    } catch (Exception e) {
                        Log.e(TAG, "Balance response error", e);
                        runOnUiThread(() -> balanceText.setText("ডেটা পড়তে সমস্যা হয়েছে"));
                    }
                }
            });
        }).addOnFailureListener(e -> {
            balanceText.setText("Authentication সমস্যা");
            Log.e(TAG, "Firebase token failed", e);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is reloaded every time the screen comes back to the foreground, for example
        // after returning from another screen.
        if (balanceText != null) loadCoinBalance();
    }
}
