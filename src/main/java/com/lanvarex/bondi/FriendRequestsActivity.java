/*
 * Shows the signed-in user's pending friend requests as cards built in code and lets the user
 * accept or reject each one through FriendRequestManager. A live listener on
 * friendRequests/{currentUserId} rebuilds the whole list on every change. When an accept sets a
 * status to "accepted" or a reject deletes the node, that card disappears on the next update. Each
 * card first shows the name stored in the request, and a one-time read of the sender's profile
 * then replaces it with the current name and photo. The listener is attached in onCreate and
 * detached in onDestroy.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FriendRequestsActivity extends AppCompatActivity {

    private static final String DATABASE_URL =
            "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";

    private LinearLayout requestContainer;
    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * Set in onCreate only after sign-in is confirmed; the card buttons and the inbox path rely on
     * it being set.
     */
    private String currentUserId;

    private DatabaseReference usersReference;
    private DatabaseReference requestsReference;

    /**
     * Kept so that onDestroy can detach the same listener instance that was attached.
     */
    private ValueEventListener requestsListener;

    private FriendRequestManager requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_requests);

        requestContainer =
                findViewById(R.id.friendRequestContainer);

        progressBar =
                findViewById(R.id.friendRequestProgressBar);

        emptyText =
                findViewById(R.id.emptyFriendRequestText);

        FirebaseUser currentUser =
                FirebaseAuth.getInstance().getCurrentUser();

        // With no signed-in user there is no inbox path to watch, so the screen closes before any
        // listener or reference is set.
        if (currentUser == null) {
            finish();
            return;
        }

        currentUserId = currentUser.getUid();

        FirebaseDatabase database =
                FirebaseDatabase.getInstance(DATABASE_URL);

        usersReference =
                database.getReference("users");

        requestManager =
                new FriendRequestManager(this);

        // The current user's inbox. Its children are keyed by sender ID, matching the
        // friendRequests/{receiver}/{sender} layout written by FriendRequestManager.
        requestsReference =
                database.getReference("friendRequests")
                        .child(currentUserId);

        loadRequests();
    }

    private void loadRequests() {

        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // addValueEventListener fires once with the current data and again after every change
        // under the inbox until the listener is removed.
        requestsListener = new ValueEventListener() {

            @Override
            public void onDataChange(
                    DataSnapshot snapshot
            ) {

                progressBar.setVisibility(View.GONE);

                // Clearing first turns each callback into a full rebuild, so accepted or deleted
                // requests vanish without tracking individual cards.
                requestContainer.removeAllViews();

                boolean found = false;

                for (
                        DataSnapshot child :
                        snapshot.getChildren()
                ) {

                    String status =
                            child.child("status")
                                    .getValue(String.class);

                    // Accepted records stay in the inbox after acceptance, so only pending ones
                    // become cards; a record with no status is skipped too.
                    if (!"pending".equals(status)) {
                        continue;
                    }

                    found = true;

                    addRequestCard(child);

                }

                // The empty message covers both an empty inbox and an inbox holding only
                // non-pending records.
                if (!found) {

                    emptyText.setVisibility(View.VISIBLE);

                    emptyText.setText(
                            "No friend requests"
                    );

                } else {

                    emptyText.setVisibility(View.GONE);

                }

            }

            @Override
            public void onCancelled(
                    DatabaseError error
            ) {

                // After a cancel the listener gets no further updates, so the error message stays
                // until the activity is created again.
                progressBar.setVisibility(View.GONE);

                emptyText.setVisibility(View.VISIBLE);

                emptyText.setText(
                        "Failed to load requests"
                );

            }

        };

        requestsReference.addValueEventListener(
                requestsListener
        );

    }

    /**
     * Builds a vertical card with a profile row and Accept and Reject buttons, then appends it to
     * requestContainer, with all sizes converted through dp. senderId is "" when the record lacks
     * it. The buttons still appear, but FriendRequestManager refuses the empty ID with a toast.
     */
    private void addRequestCard(
            DataSnapshot requestSnapshot
    ) {

        String senderId =
                getString(
                        requestSnapshot,
                        "senderId"
                );

        String senderName =
                getString(
                        requestSnapshot,
                        "senderName"
                );

        // getString never returns null, so only a blank stored name needs the fallback.
        if (senderName.trim().isEmpty()) {

            senderName =
                    "Bondi User";

        }

        LinearLayout card =
                new LinearLayout(this);

        card.setOrientation(
                LinearLayout.VERTICAL
        );

        card.setPadding(
                dp(12),
                dp(12),
                dp(12),
                dp(12)
        );

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        cardParams.setMargins(
                dp(8),
                dp(6),
                dp(8),
                dp(6)
        );

        card.setLayoutParams(cardParams);

        LinearLayout userRow =
                new LinearLayout(this);

        userRow.setOrientation(
                LinearLayout.HORIZONTAL
        );

        userRow.setGravity(
                Gravity.CENTER_VERTICAL
        );

        ImageView profileImage =
                new ImageView(this);

        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(
                        dp(55),
                        dp(55)
                );

        profileImage.setLayoutParams(
                imageParams
        );

        profileImage.setScaleType(
                ImageView.ScaleType.CENTER_CROP
        );

        profileImage.setImageResource(
                android.R.drawable.ic_menu_myplaces
        );

        userRow.addView(profileImage);

        LinearLayout infoLayout =
                new LinearLayout(this);

        infoLayout.setOrientation(
                LinearLayout.VERTICAL
        );

        infoLayout.setGravity(
                Gravity.CENTER_VERTICAL
        );

        // Width 0 with weight 1 lets the text column take the space left beside the 55 dp image.
        LinearLayout.LayoutParams infoParams =
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                );

        infoParams.setMargins(
                dp(12),
                0,
                0,
                0
        );

        infoLayout.setLayoutParams(
                infoParams
        );

        TextView nameText =
                new TextView(this);

        nameText.setText(
                senderName
        );

        nameText.setTextSize(
                18
        );

        TextView subtitleText =
                new TextView(this);

        subtitleText.setText(
                "sent you a friend request"
        );

        subtitleText.setTextSize(
                14
        );

        infoLayout.addView(nameText);

        infoLayout.addView(subtitleText);

        userRow.addView(infoLayout);

        card.addView(userRow);

        LinearLayout buttonRow =
                new LinearLayout(this);

        buttonRow.setOrientation(
                LinearLayout.HORIZONTAL
        );

        buttonRow.setGravity(
                Gravity.CENTER_VERTICAL
        );

        LinearLayout.LayoutParams buttonRowParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        buttonRowParams.setMargins(
                0,
                dp(10),
                0,
                0
        );

        buttonRow.setLayoutParams(
                buttonRowParams
        );

        Button acceptButton =
                new Button(this);

        acceptButton.setText(
                "Accept"
        );

        // Both buttons use width 0 and weight 1 so they split the row equally, with a 4 dp margin
        // on each side of the gap.
        LinearLayout.LayoutParams acceptParams =
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                );

        acceptParams.setMargins(
                0,
                0,
                dp(4),
                0
        );

        acceptButton.setLayoutParams(
                acceptParams
        );

        acceptButton.setOnClickListener(
                v -> {

                    // Disabling the button blocks repeat taps while the write runs. The card
                    // itself goes away only when the inbox listener sees the change.
                    acceptButton.setEnabled(
                            false
                    );

                    requestManager.acceptFriendRequest(
                            currentUserId,
                            senderId
                    );

                }
        );

        buttonRow.addView(acceptButton);

        Button rejectButton =
                new Button(this);

        rejectButton.setText(
                "Reject"
        );

        LinearLayout.LayoutParams rejectParams =
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                );

        rejectParams.setMargins(
                dp(4),
                0,
                0,
                0
        );

        rejectButton.setLayoutParams(
                rejectParams
        );

        rejectButton.setOnClickListener(
                v -> {

                    rejectButton.setEnabled(
                            false
                    );

                    requestManager.rejectFriendRequest(
                            currentUserId,
                            senderId
                    );

                }
        );

        buttonRow.addView(rejectButton);

        card.addView(buttonRow);

        requestContainer.addView(card);

        // Without a sender ID there is no profile to read, so the card keeps the stored name and
        // the placeholder icon, and its row gets no click.
        if (
                senderId == null ||
                        senderId.trim().isEmpty()
        ) {
            return;
        }

        // Refresh name and photo from the sender's current profile
        usersReference.child(senderId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {

                            @Override
                            public void onDataChange(
                                    DataSnapshot snapshot
                            ) {

                                // A read that returns after the screen is gone draws nothing:
                                // Glide refuses a load for a destroyed activity.
                                if (
                                        isFinishing() ||
                                                isDestroyed()
                                ) {
                                    return;
                                }

                                String profilePhotoUrl =
                                        snapshot.child(
                                                        snapshot.hasChild("profilePhotoUrl") ? "profilePhotoUrl" : "profileImage"
                                                )
                                                .getValue(
                                                        String.class
                                                );

                                String currentName =
                                        snapshot.child(
                                                        "name"
                                                )
                                                .getValue(
                                                        String.class
                                                );

                                // Only a non-blank profile name replaces the stored one, and a
                                // blank photo URL leaves the placeholder icon.
                                if (
                                        currentName != null &&
                                                !currentName.trim().isEmpty()
                                ) {

                                    nameText.setText(
                                            currentName
                                    );

                                }

                                if (
                                        profilePhotoUrl != null &&
                                                !profilePhotoUrl
                                                        .trim()
                                                        .isEmpty()
                                ) {

                                    // Glide loads the image asynchronously and crops it to a
                                    // circle inside the 55 dp ImageView.
                                    Glide.with(
                                                    FriendRequestsActivity.this
                                            )
                                            .load(
                                                    profilePhotoUrl
                                            )
                                            .circleCrop()
                                            .into(
                                                    profileImage
                                            );

                                }

                                // The row becomes clickable only after the profile read succeeds.
                                // onCancelled does nothing, so after a read error the row stays
                                // unclickable.
                                userRow.setOnClickListener(
                                        v -> openUserProfile(
                                                senderId
                                        )
                                );

                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {
                            }

                        }
                );

    }

    /**
     * Starts ProfileActivity with the viewer's ID in USER_ID and the target's ID in
     * PROFILE_USER_ID. It reads the signed-in user again, so a sign-out since onCreate stops the
     * navigation.
     */
    private void openUserProfile(
            String targetUserId
    ) {

        if (
                targetUserId == null ||
                        targetUserId.trim().isEmpty()
        ) {
            return;
        }

        FirebaseUser currentUser =
                FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser == null) {
            return;
        }

        Intent intent =
                new Intent(
                        FriendRequestsActivity.this,
                        ProfileActivity.class
                );

        intent.putExtra(
                "USER_ID",
                currentUser.getUid()
        );

        intent.putExtra(
                "PROFILE_USER_ID",
                targetUserId
        );

        startActivity(
                intent
        );

    }

    private String getString(
            DataSnapshot snapshot,
            String key
    ) {

        String value =
                snapshot.child(key)
                        .getValue(String.class);

        return value == null
                ? ""
                : value;

    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel: at density 2.75, dp(12) is
     * (int)(33 + 0.5) = 33, and at density 1.5, dp(55) is (int)(82.5 + 0.5) = 83.
     */
    private int dp(int value) {

        return (int) (
                value *
                        getResources()
                                .getDisplayMetrics()
                                .density +
                        0.5f
        );

    }

    @Override
    protected void onDestroy() {

        // Both checks are needed because onCreate can finish early before either field is set.
        // Without the removal, the listener would keep firing into the views of the destroyed
        // activity.
        if (
                requestsReference != null &&
                        requestsListener != null
        ) {

            requestsReference.removeEventListener(
                    requestsListener
            );

            requestsListener = null;

        }

        super.onDestroy();

    }

}
