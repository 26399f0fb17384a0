/*
 * Builds an admin-only screen that lists withdrawal requests from the Firebase Realtime Database
 * and lets the admin approve or reject pending ones. onCreate needs a signed-in user and then
 * calls verifyAdmin, which reads users/<uid>/role once. Only a role equal to "admin" (any case)
 * leads to createScreen and then loadWithdrawals, in that order, because loadWithdrawals needs the
 * container that createScreen makes. loadWithdrawals reads the whole withdrawals node once and
 * renders one card per child through addWithdrawalCard. The card buttons call
 * updateWithdrawalStatus, which writes the status field and, on success, reloads the list so the
 * decided card is drawn again without buttons.
 */
package com.lanvarex.bondi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdminWithdrawalActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    private DatabaseReference usersReference;
    /**
     * Top-level withdrawals node; each child key is a withdrawal ID, and updateWithdrawalStatus
     * uses that key as the path to write status.
     */
    private DatabaseReference withdrawalsReference;

    /**
     * Set only after a signed-in user is confirmed; verifyAdmin reads the role under this ID.
     */
    private String userId;

    /**
     * Null until createScreen runs, so loadWithdrawals returns early if it is called before the
     * admin check passes; cards, loading, empty and error messages all go here and are cleared
     * with removeAllViews.
     */
    private LinearLayout withdrawalContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();

        usersReference =
                FirebaseDatabase.getInstance()
                        .getReference("users");

        withdrawalsReference =
                FirebaseDatabase.getInstance()
                        .getReference("withdrawals");

        FirebaseUser currentUser =
                firebaseAuth.getCurrentUser();

        // With no signed-in user there is no uid to check, so the activity closes before any
        // database read; the return keeps getUid from being called on a null user.
        if (currentUser == null) {

            Toast.makeText(
                    this,
                    "Login required",
                    Toast.LENGTH_SHORT
            ).show();

            finish();

            return;
        }

        userId = currentUser.getUid();

        // The role check is asynchronous and no content view is set until it succeeds, so the
        // window stays blank until the read returns.
        verifyAdmin();
    }

    /**
     * Uses a single-value read rather than a lasting listener, so a role change after the screen
     * opens does not close or rebuild it.
     */
    private void verifyAdmin() {

        usersReference.child(userId)
                .child("role")
                .addListenerForSingleValueEvent(

                        new ValueEventListener() {

                            @Override
                            public void onDataChange(
                                    @NonNull DataSnapshot snapshot
                            ) {

                                // Null when the role node is absent; equalsIgnoreCase(null)
                                // returns false, so a missing role falls into the denial branch.
                                String role =
                                        snapshot.getValue(String.class);

                                if ("admin".equalsIgnoreCase(role)) {

                                    // createScreen must come first: loadWithdrawals returns
                                    // without doing anything while withdrawalContainer is still
                                    // null.
                                    createScreen();

                                    loadWithdrawals();

                                } else {

                                    Toast.makeText(
                                            AdminWithdrawalActivity.this,
                                            "Admin access denied",
                                            Toast.LENGTH_LONG
                                    ).show();

                                    finish();
                                }
                            }

                            // A cancelled or rejected read is handled like a denial, so the screen
                            // never opens without a confirmed role.
                            @Override
                            public void onCancelled(
                                    @NonNull DatabaseError error
                            ) {

                                Toast.makeText(
                                        AdminWithdrawalActivity.this,
                                        "Admin verification failed",
                                        Toast.LENGTH_LONG
                                ).show();

                                finish();
                            }
                        }
                );
    }

    /**
     * Builds the whole view tree in code without a layout resource; fillViewport lets a short list
     * still stretch the grey background over the full screen.
     */
    private void createScreen() {

        ScrollView scrollView =
                new ScrollView(this);

        scrollView.setFillViewport(true);

        scrollView.setBackgroundColor(
                Color.rgb(245, 245, 245)
        );

        LinearLayout root =
                new LinearLayout(this);

        root.setOrientation(
                LinearLayout.VERTICAL
        );

        root.setPadding(
                dp(16),
                dp(20),
                dp(16),
                dp(20)
        );

        TextView title =
                new TextView(this);

        title.setText(
                "💰 Withdrawal Management"
        );

        title.setTextSize(25);

        title.setTextColor(
                Color.rgb(17, 17, 17)
        );

        title.setTypeface(
                null,
                Typeface.BOLD
        );

        title.setPadding(
                0,
                0,
                0,
                dp(20)
        );

        root.addView(title);

        // Holds only the dynamic content, so reloads can clear it without removing the title.
        withdrawalContainer =
                new LinearLayout(this);

        withdrawalContainer.setOrientation(
                LinearLayout.VERTICAL
        );

        root.addView(withdrawalContainer);

        scrollView.addView(root);

        // Replaces the blank window that was shown while the role check ran.
        setContentView(scrollView);
    }

    /**
     * Called once after the admin check and again after every successful status update; each call
     * shows a loading line, then replaces it with cards, an empty message or an error.
     */
    private void loadWithdrawals() {

        if (withdrawalsReference == null) {
            return;
        }

        if (withdrawalContainer == null) {
            return;
        }

        // Clears earlier cards so a reload does not append a second copy of the list.
        withdrawalContainer.removeAllViews();

        TextView loading =
                new TextView(this);

        loading.setText(
                "Loading withdrawals..."
        );

        loading.setTextSize(16);

        loading.setTextColor(
                Color.GRAY
        );

        loading.setPadding(
                0,
                dp(20),
                0,
                dp(20)
        );

        withdrawalContainer.addView(loading);

        // One-time read of the whole node: changes made elsewhere appear only on the next reload,
        // not live.
        withdrawalsReference.addListenerForSingleValueEvent(

                new ValueEventListener() {

                    @Override
                    public void onDataChange(
                            @NonNull DataSnapshot snapshot
                    ) {

                        // Removes the loading line before any result is drawn.
                        withdrawalContainer.removeAllViews();

                        // A missing withdrawals node has no children to render, so the empty
                        // message is shown directly.
                        if (!snapshot.exists()) {

                            showEmptyMessage();

                            return;
                        }

                        // Counts only rendered cards; if every child is skipped the count stays 0
                        // and the empty message is shown instead of a blank list.
                        int count = 0;

                        for (
                                DataSnapshot withdrawalItem :
                                snapshot.getChildren()
                        ) {

                            String withdrawalId =
                                    withdrawalItem.getKey();

                            if (
                                    TextUtils.isEmpty(withdrawalId)
                            ) {
                                continue;
                            }

                            addWithdrawalCard(
                                    withdrawalItem
                            );

                            count++;
                        }

                        if (count == 0) {

                            showEmptyMessage();
                        }
                    }

                    @Override
                    public void onCancelled(
                            @NonNull DatabaseError error
                    ) {

                        // Swaps the loading line for red text that includes the database error
                        // message, so the admin sees why the list failed.
                        withdrawalContainer.removeAllViews();

                        TextView errorText =
                                new TextView(
                                        AdminWithdrawalActivity.this
                                );

                        errorText.setText(
                                "Withdrawal load failed:\n" +
                                        error.getMessage()
                        );

                        errorText.setTextSize(16);

                        errorText.setTextColor(
                                Color.RED
                        );

                        errorText.setPadding(
                                0,
                                dp(20),
                                0,
                                dp(20)
                        );

                        withdrawalContainer.addView(errorText);
                    }
                }
        );
    }

    /**
     * Appends a centred grey message; both callers clear the container first, so it is the only
     * child shown.
     */
    private void showEmptyMessage() {

        TextView empty =
                new TextView(this);

        empty.setText(
                "\u0995\u09cb\u09a8\u09cb withdrawal \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964"
        );

        empty.setTextSize(17);

        empty.setTextColor(
                Color.GRAY
        );

        empty.setGravity(
                Gravity.CENTER
        );

        empty.setPadding(
                0,
                dp(30),
                0,
                dp(30)
        );

        withdrawalContainer.addView(empty);
    }

    /**
     * Reads one withdrawal child, fills in defaults for missing fields, and builds a white card of
     * text rows; approve and reject buttons are added only when the status is pending.
     */
    private void addWithdrawalCard(
            DataSnapshot withdrawalItem
    ) {

        String withdrawalId =
                withdrawalItem.getKey();

        String withdrawalUserId =
                withdrawalItem.child("userId")
                        .getValue(String.class);

        // Goes through getValueAsString so a number or a string amount both display, and a missing
        // amount shows as "0".
        String amount =
                getValueAsString(
                        withdrawalItem.child("amount")
                );

        String method =
                withdrawalItem.child("paymentMethod")
                        .getValue(String.class);

        String status =
                withdrawalItem.child("status")
                        .getValue(String.class);

        // Read as Long and passed to formatTime as epoch milliseconds.
        Long timestamp =
                withdrawalItem.child("createdAt")
                        .getValue(Long.class);

        // A missing payment method is shown as "Unknown" rather than an empty label.
        if (TextUtils.isEmpty(method)) {
            method = "Unknown";
        }

        // A missing status is treated as pending, so such a record is shown with approve and
        // reject buttons and gets a status written when one is pressed.
        if (TextUtils.isEmpty(status)) {
            status = "pending";
        }

        LinearLayout card =
                new LinearLayout(this);

        card.setOrientation(
                LinearLayout.VERTICAL
        );

        card.setPadding(
                dp(16),
                dp(16),
                dp(16),
                dp(16)
        );

        card.setBackgroundColor(
                Color.WHITE
        );

        // Full-width cards with a 12dp bottom margin, so consecutive cards are visually separated.
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        cardParams.setMargins(
                0,
                0,
                0,
                dp(12)
        );

        TextView title =
                new TextView(this);

        title.setText(
                "💰 Withdrawal"
        );

        title.setTextSize(19);

        title.setTextColor(
                Color.rgb(17, 17, 17)
        );

        title.setTypeface(
                null,
                Typeface.BOLD
        );

        card.addView(title);

        TextView amountText =
                new TextView(this);

        amountText.setText(
                "Amount: " + amount
        );

        amountText.setTextSize(18);

        amountText.setTextColor(
                Color.rgb(30, 130, 70)
        );

        amountText.setTypeface(
                null,
                Typeface.BOLD
        );

        amountText.setPadding(
                0,
                dp(10),
                0,
                dp(6)
        );

        card.addView(amountText);

        TextView userText =
                new TextView(this);

        userText.setText(
                "User ID: " +
                        (
                                TextUtils.isEmpty(withdrawalUserId)
                                        ? "Unknown"
                                        : withdrawalUserId
                        )
        );

        userText.setTextSize(14);

        userText.setTextColor(
                Color.DKGRAY
        );

        card.addView(userText);

        TextView methodText =
                new TextView(this);

        // The accountNumber child is read twice, once for the empty test and once for display; a
        // missing value shows as "Unknown".
        methodText.setText(
                "Method: " + method + "\nAccount: "
                        + (TextUtils.isEmpty(withdrawalItem.child("accountNumber").getValue(String.class))
                                ? "Unknown"
                                : withdrawalItem.child("accountNumber").getValue(String.class))
        );

        methodText.setTextSize(15);

        methodText.setTextColor(
                Color.DKGRAY
        );

        methodText.setPadding(
                0,
                dp(5),
                0,
                dp(5)
        );

        card.addView(methodText);

        TextView statusText =
                new TextView(this);

        statusText.setText(
                "Status: " + status
        );

        statusText.setTextSize(16);

        statusText.setTypeface(
                null,
                Typeface.BOLD
        );

        // Colour depends on the status text; see setStatusColor.
        setStatusColor(
                statusText,
                status
        );

        card.addView(statusText);

        // The time row is left out when createdAt is missing or not positive, so a record without
        // a timestamp has no time line rather than one showing the epoch.
        if (
                timestamp != null &&
                        timestamp > 0
        ) {

            TextView timeText =
                    new TextView(this);

            timeText.setText(
                    "Time: " +
                            formatTime(timestamp)
            );

            timeText.setTextSize(13);

            timeText.setTextColor(
                    Color.GRAY
            );

            timeText.setPadding(
                    0,
                    dp(5),
                    0,
                    dp(5)
            );

            card.addView(timeText);
        }

        TextView idText =
                new TextView(this);

        idText.setText(
                "Withdrawal ID: " +
                        withdrawalId
        );

        idText.setTextSize(12);

        idText.setTextColor(
                Color.GRAY
        );

        idText.setPadding(
                0,
                dp(5),
                0,
                0
        );

        card.addView(idText);

        // The case-insensitive check means "Pending" also gets buttons; every other status leaves
        // the card read-only.
        if (
                "pending".equalsIgnoreCase(status)
        ) {

            LinearLayout buttonLayout =
                    new LinearLayout(this);

            buttonLayout.setOrientation(
                    LinearLayout.HORIZONTAL
            );

            buttonLayout.setGravity(
                    Gravity.CENTER
            );

            buttonLayout.setPadding(
                    0,
                    dp(15),
                    0,
                    0
            );

            Button approveButton =
                    new Button(this);

            approveButton.setText(
                    "Approve"
            );

            approveButton.setTextSize(14);

            approveButton.setTextColor(
                    Color.WHITE
            );

            approveButton.setBackgroundColor(
                    Color.rgb(30, 130, 70)
            );

            // Zero width with weight 1 on both buttons makes them split the row evenly, with 6dp
            // on each side of the gap.
            LinearLayout.LayoutParams approveParams =
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1
                    );

            approveParams.setMargins(
                    0,
                    0,
                    dp(6),
                    0
            );

            buttonLayout.addView(
                    approveButton,
                    approveParams
            );

            Button rejectButton =
                    new Button(this);

            rejectButton.setText(
                    "Reject"
            );

            rejectButton.setTextSize(14);

            rejectButton.setTextColor(
                    Color.WHITE
            );

            rejectButton.setBackgroundColor(
                    Color.rgb(210, 40, 40)
            );

            LinearLayout.LayoutParams rejectParams =
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1
                    );

            rejectParams.setMargins(
                    dp(6),
                    0,
                    0,
                    0
            );

            buttonLayout.addView(
                    rejectButton,
                    rejectParams
            );

            // The listeners capture this card's ID and both buttons, so either click disables the
            // pair together.
            approveButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(
                                View v
                        ) {

                            updateWithdrawalStatus(
                                    withdrawalId,
                                    "approved",
                                    approveButton,
                                    rejectButton
                            );
                        }
                    }
            );

            rejectButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(
                                View v
                        ) {

                            updateWithdrawalStatus(
                                    withdrawalId,
                                    "rejected",
                                    approveButton,
                                    rejectButton
                            );
                        }
                    }
            );

            card.addView(buttonLayout);
        }

        withdrawalContainer.addView(
                card,
                cardParams
        );
    }

    /**
     * Writes only the status child of the given withdrawal; amount, user and other fields are left
     * as they are.
     */
    private void updateWithdrawalStatus(
            String withdrawalId,
            String newStatus,
            Button approveButton,
            Button rejectButton
    ) {

        if (
                TextUtils.isEmpty(withdrawalId)
        ) {

            Toast.makeText(
                    this,
                    "Invalid withdrawal ID",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // Both buttons are disabled before the write so a second tap cannot start another write
        // while the first is pending.
        if (approveButton != null) {

            approveButton.setEnabled(false);
        }

        if (rejectButton != null) {

            rejectButton.setEnabled(false);
        }

        withdrawalsReference
                .child(withdrawalId)
                .child("status")
                .setValue(newStatus)
                .addOnCompleteListener(
                        task -> {

                            // On success the list is reloaded; the card is rebuilt without buttons
                            // because its status is no longer pending, so the old buttons never
                            // need re-enabling.
                            if (task.isSuccessful()) {

                                Toast.makeText(
                                        this,
                                        "Withdrawal " +
                                                newStatus +
                                                " successfully",
                                        Toast.LENGTH_SHORT
                                ).show();

                                loadWithdrawals();

                            } else {

                                // On failure the buttons are enabled again so the admin can retry
                                // the same card.
                                if (approveButton != null) {

                                    approveButton.setEnabled(true);
                                }

                                if (rejectButton != null) {

                                    rejectButton.setEnabled(true);
                                }

                                // Shows the exception message when there is one, otherwise a
                                // generic failure text.
                                Toast.makeText(
                                        this,
                                        task.getException() != null
                                                ? task.getException().getMessage()
                                                : "Status update failed",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                );
    }

    /**
     * Approved uses the same green as the amount text, rejected uses red, and every other value,
     * pending included, gets an amber tone.
     */
    private void setStatusColor(
            TextView statusText,
            String status
    ) {

        if ("approved".equalsIgnoreCase(status)) {

            statusText.setTextColor(
                    Color.rgb(30, 130, 70)
            );

        } else if ("rejected".equalsIgnoreCase(status)) {

            statusText.setTextColor(
                    Color.RED
            );

        } else {

            statusText.setTextColor(
                    Color.rgb(200, 120, 0)
            );
        }
    }

    /**
     * Converts whatever type the node holds with String.valueOf; for example a Long 500 gives
     * "500" and a Double 12.5 gives "12.5"; a missing node gives "0".
     */
    private String getValueAsString(
            DataSnapshot snapshot
    ) {

        Object value =
                snapshot.getValue();

        if (value == null) {

            return "0";
        }

        return String.valueOf(value);
    }

    /**
     * Creates a new formatter on each call, using the device's default locale and time zone for
     * the month name and the AM/PM marker.
     */
    private String formatTime(
            long timestamp
    ) {

        SimpleDateFormat dateFormat =
                new SimpleDateFormat(
                        "dd MMM yyyy, hh:mm a",
                        Locale.getDefault()
                );

        return dateFormat.format(new Date(timestamp));
    }

    /**
     * Converts density-independent pixels to pixels by multiplying by the screen density and
     * truncating; for example 16 at density 2.75 gives 44, and 6 at density 1.5 gives 9.
     */
    private int dp(
            int value
    ) {

        float density =
                getResources()
                        .getDisplayMetrics()
                        .density;

        return (int) (value * density);
    }
}
