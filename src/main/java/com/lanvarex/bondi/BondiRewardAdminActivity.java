/*
 * Runs an admin screen that edits video-reward settings and a T-shirt challenge campaign through
 * an HTTP API, after confirming admin rights in the Firebase Realtime Database. onCreate binds the
 * views and buttons, then checkAdminAccess reads the signed-in user's record; only if that
 * succeeds does adminVerified turn true and the reward dashboard and campaign settings load. Every
 * load and save first obtains a Firebase ID token and sends it as a Bearer header on an OkHttp
 * call to a path under API_BASE. OkHttp callbacks arrive on a background thread, so their view
 * updates go through runOnUiThread, while the token listeners update views directly on the main
 * thread.
 */
package com.lanvarex.bondi;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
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

public class BondiRewardAdminActivity extends AppCompatActivity {
    /**
     * Every request path, including the history query string, is appended to this base as it
     * stands.
     */
    private static final String API_BASE = ServerSetting.url("https://rewards.example/api/reward-admin");
    /**
     * Content type for the JSON bodies posted by both save methods.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client serves every request in this screen, so all calls share its connection pool and
     * dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Checked first in every load and save, so button taps before checkAdminAccess finishes do
     * nothing; it is written only by the database callbacks.
     */
    private boolean adminVerified = false;

    private EditText coinsInput;
    private EditText videosInput;
    private EditText dailyLimitInput;
    private Switch enabledSwitch;
    private TextView statusText;
    private TextView statsText;
    private TextView historyText;
    private EditText tshirtChallengeDaysInput;
    private EditText tshirtRequiredDaysInput;
    private EditText tshirtStartDateInput;
    private EditText tshirtEndDateInput;
    private EditText tshirtStockInput;
    private Switch tshirtCampaignEnabledSwitch;
    private TextView tshirtCampaignStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bondi_reward_admin);

        coinsInput = findViewById(R.id.coinsPerRewardInput);
        videosInput = findViewById(R.id.videosPerRewardInput);
        dailyLimitInput = findViewById(R.id.dailyLimitInput);
        enabledSwitch = findViewById(R.id.rewardEnabledSwitch);
        statusText = findViewById(R.id.rewardStatus);
        statsText = findViewById(R.id.rewardStatsText);
        historyText = findViewById(R.id.rewardHistoryText);
        tshirtChallengeDaysInput = findViewById(R.id.tshirtChallengeDays);
        tshirtRequiredDaysInput = findViewById(R.id.tshirtRequiredDays);
        tshirtStartDateInput = findViewById(R.id.tshirtStartDate);
        tshirtEndDateInput = findViewById(R.id.tshirtEndDate);
        tshirtStockInput = findViewById(R.id.tshirtStock);
        tshirtCampaignEnabledSwitch = findViewById(R.id.tshirtCampaignEnabled);
        tshirtCampaignStatus = findViewById(R.id.tshirtCampaignStatus);

        Button saveTshirtCampaignBtn = findViewById(R.id.saveTshirtCampaignButton);
        Button refreshTshirtCampaignBtn = findViewById(R.id.refreshTshirtCampaignButton);

        saveTshirtCampaignBtn.setOnClickListener(v -> saveTshirtCampaign());
        refreshTshirtCampaignBtn.setOnClickListener(v -> loadTshirtCampaign());

        Button saveBtn = findViewById(R.id.saveRewardSettingsButton);
        Button refreshBtn = findViewById(R.id.refreshRewardDashboardButton);

        saveBtn.setOnClickListener(v -> saveSettings());
        refreshBtn.setOnClickListener(v -> loadDashboard());

        // Runs last because it writes to statusText, which must already be bound; the first data
        // load is started by the admin check, not here.
        checkAdminAccess();
    }

    /**
     * Fetches settings, overview counters and recent history as three independent GETs that share
     * one token; they may finish in any order, and each fills only its own view, so one failing
     * leaves the others intact.
     */
    private void loadDashboard() {
        if (!adminVerified) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            statusText.setText("প্রথমে Firebase অ্যাকাউন্টে লগইন করুন।");
            return;
        }

        statusText.setText("Firebase authentication হচ্ছে...");

        // Passing false reuses the cached ID token unless it has expired; no request is sent until
        // this listener has a non-empty token.
        user.getIdToken(false).addOnCompleteListener(tokenTask -> {
            if (!tokenTask.isSuccessful() || tokenTask.getResult() == null) {
                statusText.setText("Firebase ID token পাওয়া যায়নি।");
                return;
            }

            String token = tokenTask.getResult().getToken();

            if (token == null || token.isEmpty()) {
                statusText.setText("Firebase token খালি।");
                return;
            }

            statusText.setText("Dashboard লোড হচ্ছে...");

            get("/settings", token, json -> {
                try {
                    // A response without a settings object still fills the form, using the
                    // defaults below (10 coins, 4 videos, limit 100, disabled).
                    JSONObject settings = json.optJSONObject("settings");

                    if (settings == null) {
                        settings = new JSONObject();
                    }

                    final JSONObject finalSettings = settings;

                    // The JSON callback runs on an OkHttp thread, so the form is filled on the UI
                    // thread.
                    runOnUiThread(() -> {
                        coinsInput.setText(String.valueOf(finalSettings.optInt("coinsPerReward", 10)));
                        videosInput.setText(String.valueOf(finalSettings.optInt("videosPerReward", 4)));
                        dailyLimitInput.setText(String.valueOf(finalSettings.optInt("dailyLimit", 100)));
                        enabledSwitch.setChecked(finalSettings.optBoolean("enabled", false));
                    });

                } catch (Exception e) {
                    showError("Settings পড়া যায়নি।");
                }
            });

            get("/overview", token, json -> {
                // Missing stats, or missing keys inside it, show as 0 rather than failing.
                JSONObject stats = json.optJSONObject("stats");

                if (stats == null) {
                    stats = new JSONObject();
                }

                // Counters are read as long, so totals past the int range still display correctly.
                String text = "মোট কয়েন: " + stats.optLong("totalCoinsAwarded", 0) + "\n"
                        + "মোট Rewards: " + stats.optLong("totalRewards", 0) + "\n"
                        + "আজকের কয়েন: " + stats.optLong("todayCoinsAwarded", 0) + "\n"
                        + "আজকের Rewards: " + stats.optLong("todayRewards", 0);

                runOnUiThread(() -> statsText.setText(text));
            });

            get("/history?limit=30", token, json -> {
                // Each entry becomes three lines (id, uid, coins) followed by a blank line; a
                // missing id or uid shows as a dash.
                JSONArray history = json.optJSONArray("history");
                StringBuilder sb = new StringBuilder();

                if (history != null) {
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject item = history.optJSONObject(i);

                        // Entries that are not JSON objects are skipped rather than failing the
                        // whole list.
                        if (item == null) continue;

                        sb.append("Reward ID: ").append(item.optString("id", "-")).append("\n");
                        sb.append("User: ").append(item.optString("uid", "-")).append("\n");
                        sb.append("Coins: ").append(item.optLong("coins", 0)).append("\n\n");
                    }
                }

                // A missing, empty or all-skipped history array shows the placeholder message
                // instead of a blank view.
                if (sb.length() == 0) {
                    sb.append("এখনো কোনো Reward History নেই।");
                }

                String finalHistoryText = sb.toString();

                runOnUiThread(() -> historyText.setText(finalHistoryText));
            });
        });
    }

    /**
     * Receives the parsed body of a successful response; it is called on an OkHttp background
     * thread.
     */
    private interface JsonCallback {
        void onSuccess(JSONObject json);
    }

    /**
     * Sends an authenticated GET to API_BASE plus path and hands the parsed JSON object to
     * callback only for a 2xx response; failures are reported in statusText and the callback is
     * not called.
     */
    private void get(String path, String token, JsonCallback callback) {
        get(path, token, statusText, callback);
    }

    /**
     * Same as the three-argument get, but failures are reported in errorView.
     */
    private void get(String path, String token, TextView errorView, JsonCallback callback) {
        Request request = new Request.Builder()
                .url(API_BASE + path)
                .header("Authorization", "Bearer " + token)
                .get()
                .build();

        // enqueue returns at once; the callbacks below run later on OkHttp's dispatcher thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures such as no connection or a timeout end here and never
                // reach the callback.
                runOnUiThread(() -> errorView.setText("API সংযোগ ব্যর্থ: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (response) {
                    // try-with-resources closes the response; a missing body is treated as an
                    // empty object so parsing still succeeds.
                    String body = response.body() != null ? response.body().string() : "{}";

                    // Non-2xx statuses show the code and server body to the admin and also log the
                    // URL for debugging.
                    if (!response.isSuccessful()) {
                        runOnUiThread(() -> errorView.setText("API error: HTTP " + response.code() + "\n" + body));
                        Log.e("RewardAdminAPI", "URL=" + call.request().url() + " HTTP=" + response.code() + " BODY=" + body);
                        return;
                    }

                    try {
                        // Any exception from parsing, or thrown inside the callback itself, is
                        // reported as a JSON read error.
                        callback.onSuccess(new JSONObject(body));
                    } catch (Exception e) {
                        runOnUiThread(() -> errorView.setText("সার্ভারের JSON পড়া যায়নি।"));
                    }
                }
            }
        });
    }

    /**
     * Validates the three numeric fields on the UI thread first, then posts them with the switch
     * state to the settings endpoint; nothing is sent when validation fails.
     */
    private void saveSettings() {
        if (!adminVerified) return;

        int coins;
        int videos;
        int dailyLimit;

        try {
            // An empty or non-numeric field makes parseInt throw NumberFormatException, caught
            // below.
            coins = Integer.parseInt(coinsInput.getText().toString().trim());
            videos = Integer.parseInt(videosInput.getText().toString().trim());
            dailyLimit = Integer.parseInt(dailyLimitInput.getText().toString().trim());

            // Each value must stay within its inclusive range, e.g. coins 0 or 10001 is rejected,
            // while coins 10, videos 4, limit 100 pass.
            if (coins < 1 || coins > 10000 || videos < 1 || videos > 1000 || dailyLimit < 1 || dailyLimit > 100000) {
                statusText.setText("সংখ্যার সীমা সঠিক নয়।");
                return;
            }
        } catch (NumberFormatException e) {
            statusText.setText("সব Settings-এ সঠিক সংখ্যা লিখুন।");
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            statusText.setText("প্রথমে লগইন করুন।");
            return;
        }

        statusText.setText("Settings সংরক্ষণ হচ্ছে...");

        // The request is built inside the token listener, so the switch state used is the one at
        // the moment the token arrives.
        user.getIdToken(false).addOnCompleteListener(tokenTask -> {
            if (!tokenTask.isSuccessful() || tokenTask.getResult() == null || tokenTask.getResult().getToken() == null) {
                statusText.setText("Firebase token পাওয়া যায়নি।");
                return;
            }

            try {
                JSONObject body = new JSONObject();
                body.put("coinsPerReward", coins);
                body.put("videosPerReward", videos);
                body.put("dailyLimit", dailyLimit);
                body.put("enabled", enabledSwitch.isChecked());

                // The body always carries all four keys; the server receives the whole settings
                // object, not partial changes.
                RequestBody requestBody = RequestBody.create(body.toString(), JSON);

                Request request = new Request.Builder()
                        .url(API_BASE + "/settings")
                        .header("Authorization", "Bearer " + tokenTask.getResult().getToken())
                        .post(requestBody)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showError("Settings সংরক্ষণ ব্যর্থ: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only the status fields are read; the body is not consumed before the
                        // response is closed.
                        try (response) {
                            runOnUiThread(() -> {
                                if (response.isSuccessful()) {
                                    statusText.setText("Settings সংরক্ষণ সফল হয়েছে।");
                                } else {
                                    statusText.setText("সংরক্ষণ ব্যর্থ: HTTP " + response.code());
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                // Catches a JSONException from put, so the failure shows in statusText instead of
                // crashing the listener.
                showError("Settings তৈরি করা যায়নি।");
            }
        });
    }

    /**
     * Safe to call from OkHttp threads because the update is posted to the UI thread.
     */
    private void showError(String message) {
        runOnUiThread(() -> statusText.setText(message));
    }

    /**
     * Same as showError but targets the campaign status view, keeping reward and campaign messages
     * apart.
     */
    private void showTshirtCampaignError(String message) {
        runOnUiThread(() -> tshirtCampaignStatus.setText(message));
    }

    /**
     * Loads campaign settings into the form; the server's millisecond timestamps are shown as UTC
     * yyyy-MM-dd dates.
     */
    private void loadTshirtCampaign() {
        if (!adminVerified) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            tshirtCampaignStatus.setText("প্রথমে Firebase অ্যাকাউন্টে লগইন করুন।");
            return;
        }

        tshirtCampaignStatus.setText("Campaign Settings লোড হচ্ছে...");

        user.getIdToken(false).addOnCompleteListener(tokenTask -> {
            if (!tokenTask.isSuccessful() || tokenTask.getResult() == null || tokenTask.getResult().getToken() == null) {
                tshirtCampaignStatus.setText("Firebase token পাওয়া যায়নি।");
                return;
            }

            get("/tshirt-campaign", tokenTask.getResult().getToken(), tshirtCampaignStatus, json -> {
                JSONObject settings = json.optJSONObject("settings");
                // Missing settings fall back to disabled, 30 challenge days, 25 required days and
                // zero stock.
                if (settings == null) settings = new JSONObject();
                final JSONObject finalSettings = settings;

                runOnUiThread(() -> {
                    tshirtCampaignEnabledSwitch.setChecked(finalSettings.optBoolean("enabled", false));
                    tshirtChallengeDaysInput.setText(String.valueOf(finalSettings.optInt("challengeDays", 30)));
                    tshirtRequiredDaysInput.setText(String.valueOf(finalSettings.optInt("requiredActiveDays", 25)));
                    tshirtStockInput.setText(String.valueOf(finalSettings.optInt("stock", 0)));
                    // A stored 0 or missing timestamp shows as an empty field, which
                    // saveTshirtCampaign turns back into null.
                    tshirtStartDateInput.setText(timestampToDate(finalSettings.optLong("startAt", 0)));
                    tshirtEndDateInput.setText(timestampToDate(finalSettings.optLong("endAt", 0)));
                    tshirtCampaignStatus.setText("Campaign Settings লোড হয়েছে।");
                });
            });
        });
    }

    /**
     * Validates counts and optional start and end dates, then posts the campaign with the switch
     * state; blank dates are sent as JSON null.
     */
    private void saveTshirtCampaign() {
        if (!adminVerified) return;

        int challengeDays;
        int requiredActiveDays;
        int stock;
        Long startAt;
        Long endAt;

        try {
            challengeDays = Integer.parseInt(tshirtChallengeDaysInput.getText().toString().trim());
            requiredActiveDays = Integer.parseInt(tshirtRequiredDaysInput.getText().toString().trim());
            stock = Integer.parseInt(tshirtStockInput.getText().toString().trim());
            // A blank date gives null, meaning no bound; a malformed one throws, and the catch
            // below reports it.
            startAt = dateToTimestamp(tshirtStartDateInput.getText().toString().trim());
            endAt = dateToTimestamp(tshirtEndDateInput.getText().toString().trim());

            // requiredActiveDays may not exceed challengeDays: 25 of 30 passes, 31 of 30 fails;
            // stock may be 0.
            if (challengeDays < 1 || challengeDays > 365 || requiredActiveDays < 1 || requiredActiveDays > challengeDays || stock < 0 || stock > 100000) {
                tshirtCampaignStatus.setText("Campaign Settings-এর সংখ্যা সঠিক নয়।");
                return;
            }

            // The order check applies only when both dates are set, so a campaign with one or no
            // bound is allowed.
            if (startAt != null && endAt != null && endAt <= startAt) {
                tshirtCampaignStatus.setText("End Date অবশ্যই Start Date-এর পরে হতে হবে।");
                return;
            }
        } catch (Exception e) {
            // Catches both NumberFormatException from the counts and ParseException from the dates
            // with one message.
            tshirtCampaignStatus.setText("তারিখ ও সংখ্যাগুলো সঠিকভাবে লিখুন।");
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            tshirtCampaignStatus.setText("প্রথমে লগইন করুন।");
            return;
        }

        tshirtCampaignStatus.setText("Campaign Settings সংরক্ষণ হচ্ছে...");

        user.getIdToken(false).addOnCompleteListener(tokenTask -> {
            if (!tokenTask.isSuccessful() || tokenTask.getResult() == null || tokenTask.getResult().getToken() == null) {
                tshirtCampaignStatus.setText("Firebase token পাওয়া যায়নি।");
                return;
            }

            try {
                JSONObject body = new JSONObject();
                body.put("enabled", tshirtCampaignEnabledSwitch.isChecked());
                body.put("challengeDays", challengeDays);
                body.put("requiredActiveDays", requiredActiveDays);
                // JSONObject.NULL keeps the key in the body as an explicit null, because org.json
                // drops a key put with a plain null.
                body.put("startAt", startAt == null ? JSONObject.NULL : startAt);
                body.put("endAt", endAt == null ? JSONObject.NULL : endAt);
                body.put("stock", stock);

                RequestBody requestBody = RequestBody.create(body.toString(), JSON);

                Request request = new Request.Builder()
                        .url(API_BASE + "/tshirt-campaign")
                        .header("Authorization", "Bearer " + tokenTask.getResult().getToken())
                        .post(requestBody)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showTshirtCampaignError("Campaign সংরক্ষণ ব্যর্থ: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try (response) {
                            // The body is read before the response closes so a failed save can
                            // show the server's error text.
                            String responseBody = response.body() != null ? response.body().string() : "{}";
                            if (response.isSuccessful()) {
                                runOnUiThread(() -> tshirtCampaignStatus.setText("T-Shirt Campaign Settings সংরক্ষণ সফল হয়েছে।"));
                            } else {
                                showTshirtCampaignError("Campaign Save ব্যর্থ: HTTP " + response.code() + "\n" + responseBody);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                showTshirtCampaignError("Campaign Request তৈরি করা যায়নি।");
            }
        });
    }

    /**
     * Formats epoch milliseconds as a yyyy-MM-dd date in UTC; zero or negative input gives an
     * empty string.
     */
    private String timestampToDate(long ts) {
        if (ts <= 0) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(ts));
    }

    /**
     * Parses yyyy-MM-dd as midnight UTC and returns epoch milliseconds; it returns null for null
     * or blank input and throws on bad text.
     */
    private Long dateToTimestamp(String date) throws Exception {
        if (date == null || date.trim().isEmpty()) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing, so out-of-range parts like month 13 or day 32 throw instead of rolling
        // into the next month or year.
        sdf.setLenient(false);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = sdf.parse(date);
        // Guards against a null result so callers always get either a timestamp, null for blank
        // input, or an exception.
        if (d == null) throw new IllegalArgumentException("Invalid date");
        return d.getTime();
    }

    /**
     * Reads the user's database record once and grants access when its admin flag is true or its
     * role equals admin, ignoring case; otherwise, or if the read fails, the screen closes.
     */
    private void checkAdminAccess() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "প্রথমে লগইন করুন।", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        statusText.setText("Admin পরিচয় যাচাই হচ্ছে...");

        // A single read, not a live listener, so later changes to the record do not affect an open
        // screen.
        FirebaseDatabase.getInstance()
                .getReference("users")
                .child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Boolean adminBoolean = snapshot.child("admin").getValue(Boolean.class);
                        String role = snapshot.child("role").getValue(String.class);

                        // Either an "admin" flag or an "admin" role grants access
                        boolean isAdmin = Boolean.TRUE.equals(adminBoolean) || "admin".equalsIgnoreCase(role);

                        // A missing record gives null for both fields and counts as not admin.
                        if (!isAdmin) {
                            adminVerified = false;
                            Toast.makeText(BondiRewardAdminActivity.this, "Admin access required", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        // The flag is set before the loads because each load returns immediately
                        // while it is false.
                        adminVerified = true;
                        statusText.setText("Admin যাচাই সফল। Dashboard লোড হচ্ছে...");
                        loadDashboard();
                        loadTshirtCampaign();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        adminVerified = false;
                        Toast.makeText(BondiRewardAdminActivity.this, "Admin যাচাই করা যায়নি। Access বন্ধ করা হয়েছে।", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
    }
}
