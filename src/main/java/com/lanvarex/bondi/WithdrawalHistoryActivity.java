/*
 * Shows the signed-in user's withdrawal requests as a scrollable list of cards, built entirely in
 * code with no layout resource. onCreate builds the empty screen first, then checks for a
 * signed-in user and runs a one-time query on the "withdrawals" node for records whose userId
 * matches. Each matching record is copied into a WithdrawalItem through tolerant readers that
 * substitute defaults for missing or mistyped fields. The items are then sorted newest first and
 * rendered into historyContainer, which is the only view rebuilt after startup.
 */
package com.lanvarex.bondi;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WithdrawalHistoryActivity extends AppCompatActivity {

    /**
     * Points at the top-level "withdrawals" node; each child there is read as one withdrawal
     * record keyed by its own fields, not by user.
     */
    private DatabaseReference withdrawalsReference;
    private String userId;
    /**
     * Created in createScreen and cleared and refilled by the load callbacks, so createScreen must
     * run before loadWithdrawalHistory or those calls would hit a null field.
     */
    private LinearLayout historyContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is built before the login check, so the activity has a content view even when
        // it finishes straight away.
        createScreen();

        withdrawalsReference =
                FirebaseDatabase.getInstance().getReference("withdrawals");

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        // Without a signed-in user there is no uid to filter by, so the activity shows a toast and
        // closes; the return keeps userId unset and skips the load.
        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(
                    this,
                    "User login \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        userId = firebaseAuth.getCurrentUser().getUid();

        loadWithdrawalHistory();
    }

    private void createScreen() {
        ScrollView scrollView = new ScrollView(this);
        // Fill viewport stretches the content to the screen height even when the list is short, so
        // the empty message still sits on the grey background.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(245, 245, 245));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(20));

        TextView title = new TextView(this);
        title.setText("📜 Withdrawal History");
        title.setTextSize(24);
        title.setTextColor(Color.rgb(17, 17, 17));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(0, 0, 0, dp(16));
        root.addView(title);

        TextView subTitle = new TextView(this);
        subTitle.setText("আপনার সব withdrawal request-এর status এখানে দেখুন");
        subTitle.setTextSize(14);
        subTitle.setTextColor(Color.rgb(100, 100, 100));
        subTitle.setPadding(0, 0, 0, dp(16));
        root.addView(subTitle);

        historyContainer = new LinearLayout(this);
        historyContainer.setOrientation(LinearLayout.VERTICAL);

        root.addView(
                historyContainer,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        scrollView.addView(root);
        setContentView(scrollView);
    }

    private void loadWithdrawalHistory() {
        // Guards against being called before userId is set, since the query and the filter below
        // both depend on it.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // Clears any earlier cards or messages so a repeated load never stacks a second list under
        // the first.
        historyContainer.removeAllViews();

        TextView loadingText = new TextView(this);
        loadingText.setText("Withdrawal history loading...");
        loadingText.setTextSize(16);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, dp(30), 0, dp(30));
        historyContainer.addView(loadingText);

        // The database filters on the userId child, and the listener fires once, so the screen
        // does not update when a status later changes; showing new data needs another call to this
        // method.
        withdrawalsReference
                .orderByChild("userId")
                .equalTo(userId)
                .addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Removes the loading text before anything else is added, whichever branch
                        // follows.
                        historyContainer.removeAllViews();

                        List<WithdrawalItem> items = new ArrayList<>();

                        // Keep only the current user's withdrawals
                        for (DataSnapshot child : snapshot.getChildren()) {
                            String withdrawalUserId = getString(child, "userId");

                            // Rechecks the owner on the client; records whose userId is missing
                            // come back as an empty string from getString and are skipped here
                            // too.
                            if (!userId.equals(withdrawalUserId)) {
                                continue;
                            }

                            WithdrawalItem item = new WithdrawalItem();
                            item.withdrawalId = getString(child, "withdrawalId");
                            item.userId = withdrawalUserId;
                            // A missing or non-numeric amount becomes 0 and is shown as "$ 0.00"
                            // rather than causing the record to be skipped.
                            item.amount = getDouble(child, "amount");
                            item.paymentMethod = getString(child, "paymentMethod");
                            item.accountNumber = getString(child, "accountNumber");
                            item.status = getString(child, "status");
                            item.createdAt = getLong(child, "createdAt");

                            items.add(item);
                        }

                        // Newest first
                        Collections.sort(
                                items,
                                new Comparator<WithdrawalItem>() {
                                    @Override
                                    public int compare(
                                            WithdrawalItem first,
                                            WithdrawalItem second
                                    ) {
                                        // Arguments are reversed for descending order: createdAt
                                        // 200 sorts before 100, and records with no timestamp
                                        // (read as 0) end up last.
                                        return Long.compare(
                                                second.createdAt,
                                                first.createdAt
                                        );
                                    }
                                }
                        );

                        // An empty list, whether there were no children or none passed the owner
                        // check, gets a single placeholder instead of cards.
                        if (items.isEmpty()) {
                            showEmptyMessage();
                            return;
                        }

                        for (WithdrawalItem item : items) {
                            addWithdrawalCard(item);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // Only the loading text is removed; the container stays blank and the
                        // error is reported by toast alone, with no retry.
                        historyContainer.removeAllViews();

                        Toast.makeText(
                                WithdrawalHistoryActivity.this,
                                "History load failed: "
                                        + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
        );
    }

    private void showEmptyMessage() {
        TextView emptyText = new TextView(this);
        emptyText.setText("📭 এখনো কোনো withdrawal request নেই");
        emptyText.setTextSize(17);
        emptyText.setTextColor(Color.rgb(80, 80, 80));
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(dp(20), dp(40), dp(20), dp(40));

        historyContainer.addView(emptyText);
    }

    /**
     * Builds one card and attaches it to historyContainer before filling it, so cards appear in
     * the order this method is called, which is the sorted order.
     */
    private void addWithdrawalCard(WithdrawalItem item) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        cardParams.setMargins(0, 0, 0, dp(10));
        historyContainer.addView(card, cardParams);

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(topRow);

        TextView amountText = new TextView(this);
        amountText.setText(
                String.format(Locale.getDefault(), "$ %.2f", item.amount)
        );
        amountText.setTextSize(22);
        amountText.setTextColor(Color.rgb(17, 17, 17));
        amountText.setTypeface(null, android.graphics.Typeface.BOLD);

        // Zero width with weight 1 gives the amount all the space the status label does not use,
        // which pushes the status to the right edge.
        topRow.addView(
                amountText,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                )
        );

        TextView statusText = new TextView(this);
        // Normalized once so the label, its color and the message below always agree on the same
        // status.
        String normalizedStatus = normalizeStatus(item.status);
        statusText.setText(getStatusText(normalizedStatus));
        statusText.setTextSize(15);
        statusText.setTypeface(null, android.graphics.Typeface.BOLD);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(dp(10), dp(7), dp(10), dp(7));
        statusText.setTextColor(getStatusColor(normalizedStatus));

        topRow.addView(statusText);

        View line = new View(this);
        line.setBackgroundColor(Color.rgb(225, 225, 225));

        LinearLayout.LayoutParams lineParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(1)
                );

        lineParams.setMargins(0, dp(12), 0, dp(12));
        card.addView(line, lineParams);

        card.addView(createInfoText("💳 Payment: " + safeText(item.paymentMethod)));
        card.addView(createInfoText("📱 Account: " + safeText(item.accountNumber)));
        // formatDate turns a missing or zero timestamp into a readable placeholder instead of a
        // 1970 date.
        card.addView(createInfoText("🕒 Date: " + formatDate(item.createdAt)));

        TextView messageText = new TextView(this);
        messageText.setText(getStatusMessage(normalizedStatus));
        messageText.setTextSize(14);
        messageText.setTextColor(Color.rgb(90, 90, 90));
        messageText.setPadding(0, dp(10), 0, 0);

        card.addView(messageText);
    }

    private TextView createInfoText(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(15);
        textView.setTextColor(Color.rgb(55, 55, 55));
        textView.setPadding(0, dp(3), 0, dp(3));
        return textView;
    }

    /**
     * Expects a value already passed through normalizeStatus; anything other than approved or
     * rejected shows as pending.
     */
    private String getStatusText(String status) {
        if ("approved".equals(status)) {
            return "🟢 Approved";
        }

        if ("rejected".equals(status)) {
            return "🔴 Rejected";
        }

        return "🟡 Pending";
    }

    /**
     * Same three-way split as getStatusText: green for approved, red for rejected, amber for
     * everything else.
     */
    private int getStatusColor(String status) {
        if ("approved".equals(status)) {
            return Color.rgb(20, 130, 60);
        }

        if ("rejected".equals(status)) {
            return Color.rgb(200, 40, 40);
        }

        return Color.rgb(190, 130, 0);
    }

    /**
     * Uses the same fallback rule, so an unknown status reads as still under review.
     */
    private String getStatusMessage(String status) {
        if ("approved".equals(status)) {
            return "Payment approved হয়েছে।";
        }

        if ("rejected".equals(status)) {
            return "Withdrawal request rejected হয়েছে।";
        }

        return "আপনার withdrawal request এখনো review করা হচ্ছে।";
    }

    /**
     * Collapses any stored status to one of three values: " Approved " becomes "approved", while
     * an empty value or an unlisted word such as "paid" becomes "pending".
     */
    private String normalizeStatus(String status) {
        if (TextUtils.isEmpty(status)) {
            return "pending";
        }

        String value = status.trim().toLowerCase(Locale.getDefault());

        if ("approved".equals(value)) {
            return "approved";
        }

        if ("rejected".equals(value)) {
            return "rejected";
        }

        return "pending";
    }

    /**
     * Never returns null: a missing child gives an empty string, and non-string values are turned
     * into text with String.valueOf, so a stored number 123 yields "123".
     */
    private String getString(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();

        if (value == null) {
            return "";
        }

        return String.valueOf(value);
    }

    /**
     * Accepts any numeric type the database returns, whole or decimal; strings, booleans and
     * missing values all give 0.
     */
    private double getDouble(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        return 0;
    }

    /**
     * Decimal numbers are truncated by longValue, and non-numeric or missing values give 0, which
     * formatDate treats as unknown.
     */
    private long getLong(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();

        if (value instanceof Number) {
            return ((Number) value).longValue();
        }

        return 0;
    }

    /**
     * The value is handed to Date as milliseconds since the epoch; zero and negative values are
     * treated as absent.
     */
    private String formatDate(long createdAt) {
        if (createdAt <= 0) {
            return "Unknown date";
        }

        // A new formatter is made per call, using 12-hour time with an AM/PM marker in the device
        // locale.
        SimpleDateFormat format =
                new SimpleDateFormat(
                        "dd MMM yyyy, hh:mm a",
                        Locale.getDefault()
                );

        return format.format(new Date(createdAt));
    }

    /**
     * Both null and empty strings show a placeholder, so a card never shows a bare label with
     * nothing after it.
     */
    private String safeText(String value) {
        if (TextUtils.isEmpty(value)) {
            return "Not provided";
        }

        return value;
    }

    /**
     * Converts density-independent units to pixels and truncates toward zero; with density 2.75,
     * dp(16) gives 44.
     */
    private int dp(int value) {
        return (int) (
                value * getResources().getDisplayMetrics().density
        );
    }

    /**
     * Holds one record's fields as read by the helper methods, so no field is ever null for
     * strings and numeric fields default to 0.
     */
    private static class WithdrawalItem {
        String withdrawalId;
        String userId;
        double amount;
        String paymentMethod;
        String accountNumber;
        String status;
        long createdAt;
    }
}
