/*
 * Builds a screen that checks whether one user meets four monetization thresholds and lets them
 * apply when all four pass. onCreate resolves the user id and builds the views in code. It then
 * starts a chain of asynchronous steps: a read of the user's database record, a query of their
 * reel posts, a Firebase ID token request, and an HTTP GET for a watch-time summary. Each step
 * passes the counts it has so far to the next. The chain ends in updateScreen or in one of the
 * error methods, and only updateScreen can reveal the apply button. The apply button writes a
 * pending application under the user's record.
 */
package com.lanvarex.bondi;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MonetizationActivity extends AppCompatActivity {

    /**
     * Thresholds that updateScreen compares against with >=. The "Required" labels in createScreen
     * are separate string literals, so changing a value here does not change the text shown before
     * the data arrives.
     */
    private static final long REQUIRED_REELS = 500;
    private static final long REQUIRED_VIEWS = 10000;
    private static final long REQUIRED_FOLLOWERS = 1000;

    /**
     * Shown in the "Last N Days" text while checking and after errors. It is also the periodDays
     * fallback when the server response omits that key.
     */
    private static final long REQUIRED_WATCH_TIME_DAYS = 250;
    /**
     * Compared in onResponse together with the server's own eligibility flag. It is also the
     * fallback for the displayed required hours.
     */
    private static final double REQUIRED_WATCH_TIME_HOURS = 2000.0;

    /**
     * Built once when the class loads, through ServerSetting.url. Each request to it is a GET that
     * carries the user's ID token as a bearer token.
     */
    private static final String WATCH_TIME_SUMMARY_API =
            ServerSetting.url("http://203.0.113.1:3002/api/watch-time/250-day-summary");

    /**
     * Set in onCreate from the intent extra, or failing that from the signed-in user. The method
     * finishes before any other setup if the id is still empty. It is the database key for the
     * user record and the filter for the posts query.
     */
    private String userId;

    /**
     * These text views are created in createScreen and rewritten by updateScreen and the error
     * methods, so they are null until createScreen has run.
     */
    private TextView reelsText;
    private TextView viewsText;
    private TextView followersText;
    private TextView watchTimeText;
    private TextView statusText;

    /**
     * Starts as GONE. updateScreen makes it visible only when all four checks pass, and every
     * error path and the success of an application hide it again.
     */
    private Button applyButton;

    /**
     * Roots of the users and posts trees. They are set in onCreate before loading starts and are
     * read by the loading methods and applyForMonetization.
     */
    private DatabaseReference usersReference;
    private DatabaseReference postsReference;

    /**
     * One client per activity instance. A connect, read or write that exceeds its timeout (15, 30
     * and 15 seconds) ends in the request's onFailure callback.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The intent extra takes priority. The signed-in user's uid is only used when the extra is
        // missing or empty.
        userId = getIntent().getStringExtra("USER_ID");

        if (TextUtils.isEmpty(userId)) {

            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            if (firebaseUser != null) {
                userId = firebaseUser.getUid();
            }
        }

        // Without an id there is nothing to look up, so the activity closes here. In that case the
        // views and database references are never created.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "User ID পাওয়া যায়নি", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        usersReference =
                FirebaseDatabase.getInstance()
                        .getReference("users");

        postsReference =
                FirebaseDatabase.getInstance()
                        .getReference("posts");

        // The order matters: createScreen must run first, because every loading callback writes
        // into the views it creates.
        createScreen();
        loadMonetizationData();
    }

    /**
     * Lays out the screen entirely in code: a vertical LinearLayout inside a ScrollView, with a
     * title, a hint, four requirement cards, a status line and a hidden apply button.
     */
    private void createScreen() {

        ScrollView scrollView = new ScrollView(this);

        LinearLayout root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted to pixels by dp(), so the spacing scales with
        // screen density.
        root.setPadding(dp(18), dp(18), dp(18), dp(30));
        root.setBackgroundColor(Color.rgb(245, 245, 245));

        scrollView.addView(root);

        TextView title = new TextView(this);

        title.setText("💰 Monetization");
        title.setTextSize(26);
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(10), 0, dp(20));

        root.addView(title);

        TextView info = new TextView(this);

        info.setText(
                "Monetization Apply করার জন্য নিচের ৪টি শর্ত পূরণ করতে হবে।"
        );

        info.setTextSize(15);
        info.setTextColor(Color.DKGRAY);
        info.setGravity(Gravity.CENTER);
        info.setPadding(dp(5), 0, dp(5), dp(20));

        root.addView(info);

        // These placeholder cards show only the required amounts until updateScreen replaces their
        // text with the actual counts.
        reelsText = createRequirementText(
                "🎬 Reels",
                "500"
        );

        viewsText = createRequirementText(
                "👁 Video Views",
                "10,000"
        );

        followersText = createRequirementText(
                "👥 Followers",
                "1,000"
        );

        watchTimeText = createRequirementText(
                "⏱ Qualified Watch Time",
                "2,000 Hours / 250 Days"
        );

        root.addView(reelsText);
        root.addView(viewsText);
        root.addView(followersText);
        root.addView(watchTimeText);

        statusText = new TextView(this);

        statusText.setText("Checking eligibility...");
        statusText.setTextSize(18);
        statusText.setTypeface(null, android.graphics.Typeface.BOLD);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(dp(10), dp(25), dp(10), dp(15));

        root.addView(statusText);

        applyButton = new Button(this);

        applyButton.setText("💰 Apply for Monetization");
        applyButton.setAllCaps(false);
        applyButton.setTextSize(16);
        // GONE rather than INVISIBLE, so the button takes no space until the user is found
        // eligible.
        applyButton.setVisibility(View.GONE);

        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        buttonParams.setMargins(0, dp(10), 0, dp(10));

        applyButton.setLayoutParams(buttonParams);

        root.addView(applyButton);

        applyButton.setOnClickListener(v -> applyForMonetization());

        setContentView(scrollView);
    }

    /**
     * Returns a white, bold, full-width card whose text is the title on one line and "Required: "
     * plus the value on the next. The caller adds the card to the layout.
     */
    private TextView createRequirementText(
            String title,
            String requiredValue
    ) {

        TextView textView = new TextView(this);

        textView.setText(
                title +
                        "\nRequired: " +
                        requiredValue
        );

        textView.setTextSize(17);
        textView.setTextColor(Color.DKGRAY);
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
        textView.setPadding(dp(15), dp(18), dp(15), dp(18));
        textView.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        params.setMargins(0, dp(5), 0, dp(5));

        textView.setLayoutParams(params);

        return textView;
    }

    /**
     * First step of the chain: a one-time read of users/<userId>, whose callbacks run on the main
     * thread. Its results are passed to checkReelsAndViews.
     */
    private void loadMonetizationData() {

        usersReference
                .child(userId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {

                            @Override
                            public void onDataChange(
                                    DataSnapshot snapshot
                            ) {

                                // getLong returns 0 when the key is missing.
                                long followersCount =
                                        getLong(snapshot, "followersCount");

                                // A stored 0 is treated the same as a missing value, and the code
                                // falls back to counting the children under "followers". For
                                // example, a record with no followersCount and three follower
                                // entries gives 3.
                                if (followersCount == 0) {

                                    followersCount =
                                            snapshot
                                                    .child("followers")
                                                    .getChildrenCount();
                                }

                                // These stored totals are not used on their own. They act as
                                // floors that the counts from the posts query can raise.
                                long savedReelCount =
                                        getLong(snapshot, "reelCount");

                                long savedTotalVideoViews =
                                        getLong(snapshot, "totalVideoViews");

                                checkReelsAndViews(
                                        savedReelCount,
                                        savedTotalVideoViews,
                                        followersCount
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {

                                // A database read error ends the chain here. The requirement cards
                                // keep their placeholder text, and the button stays hidden.
                                showToast("Monetization data load failed");

                                showDataLoadError();
                            }
                        }
                );
    }

    /**
     * Second step: counts the user's reels and sums their views from the posts tree. It then
     * merges these with the saved totals and passes the result on to
     * loadQualifiedWatchTimeFromAws.
     */
    private void checkReelsAndViews(
            long savedReelCount,
            long savedTotalVideoViews,
            long followersCount
    ) {

        // The query only returns posts whose userId child equals this user's id.
        postsReference.orderByChild("userId").equalTo(userId).addListenerForSingleValueEvent(
                new ValueEventListener() {

                    @Override
                    public void onDataChange(
                            DataSnapshot snapshot
                    ) {

                        long reelCount = 0;

                        long totalVideoViews = 0;

                        for (DataSnapshot reelSnapshot :
                                snapshot.getChildren()) {

                            String reelUserId =
                                    reelSnapshot
                                            .child("userId")
                                            .getValue(String.class);

                            // Each post is checked again here. A post is skipped if its userId
                            // differs or if its postType is not "reel"; a missing postType also
                            // means it is skipped.
                            if (!userId.equals(reelUserId)
                                    || !"reel".equals(reelSnapshot.child("postType").getValue(String.class))) {
                                continue;
                            }

                            reelCount++;

                            // A reel with no "views" value is still counted but adds nothing to
                            // the views total.
                            Long views =
                                    reelSnapshot
                                            .child("views")
                                            .getValue(Long.class);

                            if (views != null) {
                                totalVideoViews += views;
                            }
                        }

                        // Each total is the larger of the counted and the saved value. For
                        // example, 12 counted reels against a saved reelCount of 20 gives 20, and
                        // 3,400 counted views against a saved 1,000 gives 3,400.
                        reelCount = Math.max(reelCount, savedReelCount);
                        totalVideoViews = Math.max(totalVideoViews, savedTotalVideoViews);

                        loadQualifiedWatchTimeFromAws(
                                reelCount,
                                totalVideoViews,
                                followersCount
                        );
                    }

                    @Override
                    public void onCancelled(
                            DatabaseError error
                    ) {

                        // If the posts query is cancelled, the chain continues with the saved
                        // totals instead of stopping, so the watch-time check still runs.
                        loadQualifiedWatchTimeFromAws(
                                savedReelCount,
                                savedTotalVideoViews,
                                followersCount
                        );
                    }
                }
        );
    }

    /**
     * Third step: fetches a Firebase ID token and then calls the watch-time endpoint with it.
     * Every outcome ends in either updateScreen or showWatchTimeError, and both receive the three
     * counts gathered so far.
     */
    private void loadQualifiedWatchTimeFromAws(
            long reelCount,
            long totalVideoViews,
            long followersCount
    ) {

        // This resets the screen to the checking state and hides the button before any network
        // result arrives. When called from a Firebase callback, which is already on the main
        // thread, runOnUiThread runs the block immediately.
        runOnUiThread(() -> {

            watchTimeText.setText(
                    "⏱ Qualified Watch Time\n" +
                            "Checking server...\n" +
                            "Last " +
                            REQUIRED_WATCH_TIME_DAYS +
                            " Days"
            );

            statusText.setText("Checking eligibility...");

            applyButton.setVisibility(View.GONE);
        });

        FirebaseUser firebaseUser =
                FirebaseAuth.getInstance().getCurrentUser();

        // userId may have come from the intent even though nobody is signed in. Without a
        // signed-in user there is no token to send, so the check stops with an error.
        if (firebaseUser == null) {

            showWatchTimeError(
                    reelCount,
                    totalVideoViews,
                    followersCount,
                    "Login session পাওয়া যায়নি"
            );

            return;
        }

        // Passing false lets Firebase reuse a cached token unless it has expired. The completion
        // listener runs on the main thread.
        firebaseUser.getIdToken(false)
                .addOnCompleteListener(
                        new OnCompleteListener<
                                GetTokenResult>() {

                            @Override
                            public void onComplete(
                                    Task<GetTokenResult> task
                            ) {

                                // A failed task and a missing result both end in the same error
                                // path, so getResult() below is only reached after a successful
                                // task.
                                if (
                                        !task.isSuccessful() ||
                                                task.getResult() == null
                                ) {

                                    showWatchTimeError(
                                            reelCount,
                                            totalVideoViews,
                                            followersCount,
                                            "Authentication token পাওয়া যায়নি"
                                    );

                                    return;
                                }

                                String token =
                                        task.getResult().getToken();

                                if (TextUtils.isEmpty(token)) {

                                    showWatchTimeError(
                                            reelCount,
                                            totalVideoViews,
                                            followersCount,
                                            "Authentication token খালি"
                                    );

                                    return;
                                }

                                // The token is sent as "Authorization: Bearer <token>", and the
                                // request asks for a JSON response.
                                Request request =
                                        new Request.Builder()
                                                .url(
                                                        WATCH_TIME_SUMMARY_API
                                                )
                                                .get()
                                                .addHeader(
                                                        "Authorization",
                                                        "Bearer " +
                                                                token
                                                )
                                                .addHeader(
                                                        "Accept",
                                                        "application/json"
                                                )
                                                .build();

                                // enqueue returns at once. OkHttp runs the callbacks on its own
                                // worker thread, so every view change below goes through
                                // runOnUiThread, either here or inside showWatchTimeError.
                                httpClient
                                        .newCall(request)
                                        .enqueue(
                                                new Callback() {

                                                    @Override
                                                    public void onFailure(
                                                            Call call,
                                                            IOException e
                                                    ) {

                                                        showWatchTimeError(
                                                                reelCount,
                                                                totalVideoViews,
                                                                followersCount,
                                                                "Watch Time server-এর সাথে যোগাযোগ করা যায়নি"
                                                        );
                                                    }

                                                    @Override
                                                    public void onResponse(
                                                            Call call,
                                                            Response response
                                                    )
                                                            throws IOException {

                                                        // The body is read before the status check. A null
                                                        // body becomes an empty string, which fails JSON
                                                        // parsing below and lands in the catch block.
                                                        String body =
                                                                response.body() != null
                                                                        ? response.body().string()
                                                                        : "";

                                                        // Any non-2xx status stops the check here. For
                                                        // example, a 401 response shows the message "Watch
                                                        // Time API error: HTTP 401".
                                                        if (!response.isSuccessful()) {

                                                            showWatchTimeError(
                                                                    reelCount,
                                                                    totalVideoViews,
                                                                    followersCount,
                                                                    "Watch Time API error: HTTP " +
                                                                            response.code()
                                                            );

                                                            return;
                                                        }

                                                        // A body that is not a JSON object makes the
                                                        // JSONObject constructor throw, which is handled by
                                                        // the catch block below.
                                                        try {

                                                            JSONObject json =
                                                                    new JSONObject(
                                                                            body
                                                                    );

                                                            // Missing keys fall back to defaults rather than
                                                            // failing. A response without
                                                            // qualifiedWatchTimeHours shows 0.0000 hours and is
                                                            // therefore not eligible.
                                                            double qualifiedHours =
                                                                    json.optDouble(
                                                                            "qualifiedWatchTimeHours",
                                                                            0
                                                                    );

                                                            long qualifiedSeconds =
                                                                    json.optLong(
                                                                            "qualifiedWatchTimeSeconds",
                                                                            0
                                                                    );

                                                            long periodDays =
                                                                    json.optLong(
                                                                            "periodDays",
                                                                            REQUIRED_WATCH_TIME_DAYS
                                                                    );

                                                            // The required hours from the response are only
                                                            // displayed. The eligibility test below uses the
                                                            // local constant instead.
                                                            double requiredHours =
                                                                    json.optDouble(
                                                                            "requiredWatchTimeHours",
                                                                            REQUIRED_WATCH_TIME_HOURS
                                                                    );

                                                            boolean apiEligible =
                                                                    json.optBoolean(
                                                                            "watchTimeEligible",
                                                                            false
                                                                    );

                                                            // Both conditions must hold. For example, the server
                                                            // flag is true but the response reports 1,999.5
                                                            // hours: not eligible. Or the response reports 2,100
                                                            // hours but the flag is missing: also not eligible,
                                                            // because the flag defaults to false.
                                                            boolean watchTimeEligible =
                                                                    apiEligible &&
                                                                            qualifiedHours >=
                                                                                    REQUIRED_WATCH_TIME_HOURS;

                                                            // updateScreen changes views, so it has to run on
                                                            // the main thread rather than on the OkHttp worker
                                                            // thread.
                                                            runOnUiThread(() ->
                                                                    updateScreen(
                                                                            reelCount,
                                                                            totalVideoViews,
                                                                            followersCount,
                                                                            qualifiedHours,
                                                                            watchTimeEligible,
                                                                            qualifiedSeconds,
                                                                            periodDays,
                                                                            requiredHours
                                                                    )
                                                            );

                                                        } catch (
                                                                Exception e
                                                        ) {

                                                            // The catch covers JSONException and any other
                                                            // exception thrown while the response is parsed.
                                                            showWatchTimeError(
                                                                    reelCount,
                                                                    totalVideoViews,
                                                                    followersCount,
                                                                    "Watch Time response সঠিক নয়"
                                                            );
                                                        }
                                                    }
                                                }
                                        );
                            }
                        }
                );
    }

    /**
     * Final step: writes each count as "actual / required" with a check mark when it passes. It
     * shows the overall verdict and sets the button's visibility to match.
     */
    private void updateScreen(
            long reelCount,
            long totalVideoViews,
            long followersCount,
            double qualifiedWatchTimeHours,
            boolean watchTimeEligible,
            long qualifiedWatchTimeSeconds,
            long periodDays,
            double requiredWatchTimeHours
    ) {

        boolean reelsOk =
                reelCount >= REQUIRED_REELS;

        boolean viewsOk =
                totalVideoViews >= REQUIRED_VIEWS;

        boolean followersOk =
                followersCount >= REQUIRED_FOLLOWERS;

        // For example, 512 reels is written as "512 / 500  ✓", while 480 reels is written as "480
        // / 500" with no mark.
        reelsText.setText(
                "🎬 Reels\n" +
                        reelCount +
                        " / " +
                        REQUIRED_REELS +
                        (reelsOk ? "  ✓" : "")
        );

        viewsText.setText(
                "👁 Video Views\n" +
                        totalVideoViews +
                        " / " +
                        REQUIRED_VIEWS +
                        (viewsOk ? "  ✓" : "")
        );

        followersText.setText(
                "👥 Followers\n" +
                        followersCount +
                        " / " +
                        REQUIRED_FOLLOWERS +
                        (followersOk ? "  ✓" : "")
        );

        // The hours are shown to four decimals and the requirement to none. For example, 1523.25
        // against 2000.0 reads "1523.2500 / 2000 Hours". Locale.US keeps the decimal point a dot
        // on every device.
        watchTimeText.setText(
                "⏱ Qualified Watch Time\n" +
                        String.format(
                                Locale.US,
                                "%.4f / %.0f Hours",
                                qualifiedWatchTimeHours,
                                requiredWatchTimeHours
                        ) +
                        "\nLast " +
                        periodDays +
                        " Days" +
                        (
                                watchTimeEligible
                                        ? "  ✓"
                                        : ""
                        )
        );

        // The verdict needs all four checks, and the watch-time check already combines the server
        // flag with the local hour threshold.
        boolean eligible =
                reelsOk &&
                        viewsOk &&
                        followersOk &&
                        watchTimeEligible;

        if (eligible) {

            statusText.setText(
                    "✅ ELIGIBLE\n\n" +
                            "আপনি Monetization Apply করতে পারবেন।"
            );

            statusText.setTextColor(
                    Color.rgb(0, 140, 0)
            );

            // This is the only place where the apply button becomes visible.
            applyButton.setVisibility(View.VISIBLE);

        } else {

            statusText.setText(
                    "❌ NOT ELIGIBLE\n\n" +
                            "সব শর্ত পূরণ হলে Monetization Apply করা যাবে।"
            );

            statusText.setTextColor(
                    Color.rgb(200, 0, 0)
            );

            applyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Can be called from any thread, because it wraps all its view work in runOnUiThread. It marks
     * the watch-time card as having no server data and sets an orange status. It hides the button
     * and shows errorMessage in a short toast.
     */
    private void showWatchTimeError(
            long reelCount,
            long totalVideoViews,
            long followersCount,
            String errorMessage
    ) {

        runOnUiThread(() -> {

            watchTimeText.setText(
                    "⏱ Qualified Watch Time\n" +
                            "Server data পাওয়া যায়নি\n" +
                            "Last " +
                            REQUIRED_WATCH_TIME_DAYS +
                            " Days"
            );

            statusText.setText(
                    "⚠ Watch Time verification failed\n\n" +
                            "Server থেকে Qualified Watch Time পাওয়া যায়নি।"
            );

            statusText.setTextColor(
                    Color.rgb(200, 120, 0)
            );

            applyButton.setVisibility(View.GONE);

            // Inside a lambda, "this" is the activity itself, which the toast uses as its context.
            Toast.makeText(
                    this,
                    errorMessage,
                    Toast.LENGTH_SHORT
            ).show();
        });
    }

    /**
     * Used only when the user record cannot be read. It sets the status line and hides the button,
     * and leaves the requirement cards at their "Required" text.
     */
    private void showDataLoadError() {

        runOnUiThread(() -> {

            statusText.setText(
                    "⚠ Monetization data load failed"
            );

            statusText.setTextColor(
                    Color.rgb(200, 0, 0)
            );

            applyButton.setVisibility(View.GONE);
        });
    }

    /**
     * Writes a pending application for the current user. It can only be reached through the apply
     * button, which only becomes visible after updateScreen finds the user eligible.
     */
    private void applyForMonetization() {

        if (TextUtils.isEmpty(userId)) {
            return;
        }

        Map<String, Object> application =
                new HashMap<>();

        application.put(
                "userId",
                userId
        );

        application.put(
                "status",
                "pending"
        );

        application.put(
                "timestamp",
                System.currentTimeMillis()
        );

        // updateChildren writes only these three keys under users/<userId>/monetization and leaves
        // any other children of that node in place. Applying again sets status back to "pending"
        // and replaces the timestamp.
        usersReference
                .child(userId)
                .child("monetization")
                .updateChildren(application)
                .addOnSuccessListener(aVoid -> {

                    // Firebase task listeners run on the main thread, so the views can be updated
                    // here directly.
                    applyButton.setVisibility(
                            View.GONE
                    );

                    statusText.setText(
                            "⏳ APPLICATION SUBMITTED\n\n" +
                                    "Admin আপনার application review করবেন।"
                    );

                    statusText.setTextColor(
                            Color.rgb(220, 130, 0)
                    );

                    showToast(
                            "Monetization Apply সফল হয়েছে"
                    );
                })
                .addOnFailureListener(e ->
                        showToast(
                                "Apply failed: " +
                                        e.getMessage()
                        )
                );
    }

    /**
     * Reads a numeric child as a long and returns 0 when the child is missing or null. A
     * fractional number loses its fraction through longValue; for example, 12.9 becomes 12.
     */
    private long getLong(
            DataSnapshot snapshot,
            String key
    ) {

        Number value =
                snapshot
                        .child(key)
                        .getValue(Number.class);

        if (value == null) {
            return 0;
        }

        return value.longValue();
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating the result. For
     * example, at a density of 2.75, dp(18) is 49.5, which becomes 49.
     */
    private int dp(int value) {

        return (int)
                (
                        value *
                                getResources()
                                        .getDisplayMetrics()
                                        .density
                );
    }

    /**
     * Shows a long toast. Its callers in this file are Firebase listeners and a database cancel
     * callback, which run on the main thread.
     */
    private void showToast(String message) {

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();
    }
}
