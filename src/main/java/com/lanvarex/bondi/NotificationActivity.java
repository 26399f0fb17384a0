/*
 * Shows the signed-in user's notifications from the Realtime Database under
 * users/<uid>/notifications and rebuilds the list each time that node changes. onCreate checks the
 * views and the login, sets up the references, then starts a persistent listener in
 * loadNotifications. Each valid child becomes a row through addNotification, either directly or
 * after loadSenderNameAndAddNotification fetches users/<senderId>/name. Tapping a row writes
 * read=true and routes to a post, its comments or a profile, while Delete and Clear All remove
 * nodes and update the container. Every method relies on currentUserId and usersReference, which
 * onCreate sets before any of them can run.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Holds one child view per rendered notification, or the single empty-state text; every reload
     * clears it first.
     */
    private LinearLayout notificationContainer;
    private Button clearAllNotificationsButton;

    /**
     * Root of the database instance chosen by URL in onCreate; usersReference below is its users
     * child, the base of every read and write in this class.
     */
    private DatabaseReference rootReference;
    private DatabaseReference usersReference;

    /**
     * Uid of the signed-in user; all notification paths are built under it, and it is passed to
     * the post, comments and profile screens as USER_ID.
     */
    private String currentUserId;

    private Query notificationsQuery;
    private ValueEventListener notificationsListener;
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        notificationContainer = findViewById(R.id.notificationContainer);
        clearAllNotificationsButton = findViewById(R.id.clearAllNotificationsButton);

        // Later callbacks dereference both views, so if either is missing from the layout the
        // activity shows a toast and closes rather than running on.
        if (notificationContainer == null) {
            Toast.makeText(
                    this,
                    "notificationContainer \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();
            finish();
            return;
        }

        if (clearAllNotificationsButton == null) {
            Toast.makeText(
                    this,
                    "Clear All Button \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();
            finish();
            return;
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Without a signed-in user there is no uid to build paths from, so the screen closes
        // before any reference is created.
        if (firebaseUser == null) {
            Toast.makeText(
                    this,
                    "User login \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();
            finish();
            return;
        }

        currentUserId = firebaseUser.getUid();

        // Selects the database instance by an explicit URL rather than the default one from the
        // app configuration.
        rootReference = FirebaseDatabase
                .getInstance("https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/")
                .getReference();

        usersReference = rootReference.child("users");

        clearAllNotificationsButton.setOnClickListener(v -> clearAllNotifications());

        // Runs last because the listener uses currentUserId and usersReference, which are only set
        // on the lines above.
        loadNotifications();
    }

    /**
     * Registers a listener that fires once with the current data and again on every later change
     * to the user's notifications, with children ordered by the timestamp child in ascending
     * order; each event redraws the whole list, each row going on top, so the newest is first.
     */
    private void loadNotifications() {
        notificationsQuery = usersReference
                .child(currentUserId)
                .child("notifications")
                .orderByChild("timestamp");
        notificationsListener = notificationsQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Clearing first stops each new event from stacking its rows under the
                        // rows from the previous event.
                        notificationContainer.removeAllViews();
                        loadGeneration++;

                        if (!snapshot.exists()) {
                            showEmptyNotification();
                            return;
                        }

                        // Becomes true only once a child passes the senderId check, so a node
                        // whose children are all skipped still shows the empty text.
                        boolean hasValidNotification = false;

                        for (DataSnapshot notificationSnapshot : snapshot.getChildren()) {
                            String notificationId = notificationSnapshot.getKey();

                            if (notificationId == null) {
                                continue;
                            }

                            String senderId = notificationSnapshot
                                    .child("senderId")
                                    .getValue(String.class);

                            String senderName = notificationSnapshot
                                    .child("senderName")
                                    .getValue(String.class);

                            String message = notificationSnapshot
                                    .child("message")
                                    .getValue(String.class);

                            String notificationType = notificationSnapshot
                                    .child("type")
                                    .getValue(String.class);

                            String postId = notificationSnapshot
                                    .child("postId")
                                    .getValue(String.class);

                            Boolean read = notificationSnapshot
                                    .child("read")
                                    .getValue(Boolean.class);

                            // A missing read value arrives as null and counts as unread.
                            boolean isRead = read != null && read;

                            // A row needs a sender to open a target, so entries without senderId
                            // are dropped, while a missing message or type gets a default; for
                            // example, a child holding only senderId "a" renders as "New
                            // notification" with type profile.
                            if (senderId == null || senderId.trim().isEmpty()) {
                                continue;
                            }

                            if (message == null || message.trim().isEmpty()) {
                                message = "New notification";
                            }

                            if (notificationType == null || notificationType.trim().isEmpty()) {
                                notificationType = "profile";
                            }

                            hasValidNotification = true;

                            // With no stored senderName, the row waits for an asynchronous lookup
                            // and is appended when that lookup returns, so it can land after rows
                            // this loop adds directly.
                            if (senderName == null || senderName.trim().isEmpty()) {
                                loadSenderNameAndAddNotification(
                                        notificationId,
                                        senderId,
                                        message,
                                        isRead,
                                        notificationType,
                                        postId
                                );
                            } else {
                                addNotification(
                                        notificationId,
                                        senderId,
                                        senderName,
                                        message,
                                        isRead,
                                        notificationType,
                                        postId
                                );
                            }
                        }

                        if (!hasValidNotification) {
                            showEmptyNotification();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(
                                NotificationActivity.this,
                                "Notification load error: " + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * Reads users/<senderId>/name once and adds the row with that name, using "User" when the name
     * is missing or blank or the read is cancelled, so the row is added on every path unless the
     * list has been redrawn since the lookup started.
     */
    private void loadSenderNameAndAddNotification(
            String notificationId,
            String senderId,
            String message,
            boolean isRead,
            String notificationType,
            String postId
    ) {
        final int generation = loadGeneration;
        usersReference
                .child(senderId)
                .child("name")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        String senderName = snapshot.getValue(String.class);

                        if (senderName == null || senderName.trim().isEmpty()) {
                            senderName = "User";
                        }

                        addNotification(
                                notificationId,
                                senderId,
                                senderName,
                                message,
                                isRead,
                                notificationType,
                                postId
                        );
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        addNotification(
                                notificationId,
                                senderId,
                                "User",
                                message,
                                isRead,
                                notificationType,
                                postId
                        );
                    }
                });
    }

    /**
     * Only appends a placeholder text; the callers clear the container first where that is needed.
     */
    private void showEmptyNotification() {
        TextView emptyText = new TextView(this);
        emptyText.setText("No notifications yet");
        emptyText.setTextSize(18);
        emptyText.setPadding(24, 30, 24, 30);

        notificationContainer.addView(emptyText);
    }

    /**
     * Builds one row holding the name, message, type label, read state and a Delete button, then
     * wires its clicks; the lambdas capture this row's id, views and target data.
     */
    private void addNotification(
            String notificationId,
            String senderId,
            String senderName,
            String message,
            boolean isRead,
            String notificationType,
            String postId
    ) {
        LinearLayout notificationLayout = new LinearLayout(this);
        notificationLayout.setOrientation(LinearLayout.VERTICAL);
        notificationLayout.setPadding(24, 20, 24, 20);

        TextView nameText = new TextView(this);
        nameText.setText(senderName);
        nameText.setTextSize(18);
        nameText.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView messageText = new TextView(this);
        messageText.setText(message);
        messageText.setTextSize(16);
        messageText.setPadding(0, 8, 0, 0);

        TextView typeText = new TextView(this);

        // Only like, follow and comment get specific labels; the default type "profile" and any
        // other value show the generic label.
        if ("like".equals(notificationType)) {
            typeText.setText("Post Like Notification");
        } else if ("follow".equals(notificationType)) {
            typeText.setText("Follow Notification");
        } else if ("comment".equals(notificationType)) {
            typeText.setText("Comment Notification");
        } else {
            typeText.setText("Notification");
        }

        typeText.setTextSize(13);
        typeText.setPadding(0, 8, 0, 0);

        TextView readText = new TextView(this);

        if (isRead) {
            readText.setText("Read");
        } else {
            readText.setText("\u25cf Unread");
            nameText.setTypeface(null, android.graphics.Typeface.BOLD);
        }

        readText.setTextSize(13);
        readText.setPadding(0, 8, 0, 0);

        Button deleteNotificationButton = new Button(this);
        deleteNotificationButton.setText("Delete");
        deleteNotificationButton.setTextSize(14);

        notificationLayout.addView(nameText);
        notificationLayout.addView(messageText);
        notificationLayout.addView(typeText);
        notificationLayout.addView(readText);
        notificationLayout.addView(deleteNotificationButton);

        // Tapping the row or the name both marks it read and opens the target; the two calls run
        // independently, so navigation starts before the read write is confirmed.
        notificationLayout.setOnClickListener(v -> {
            markNotificationAsRead(notificationId, readText);
            openNotificationTarget(senderId, notificationType, postId);
        });

        nameText.setOnClickListener(v -> {
            markNotificationAsRead(notificationId, readText);
            openNotificationTarget(senderId, notificationType, postId);
        });

        // The row's own layout is passed along so that only this row is removed from the container
        // once the delete succeeds.
        deleteNotificationButton.setOnClickListener(v -> {
            deleteNotification(notificationId, notificationLayout);
        });

        notificationContainer.addView(notificationLayout, 0);
    }

    /**
     * Routes by type: like with a non-blank postId opens HomeActivity with the post and a
     * from-notification flag, comment with a postId opens CommentsActivity, and everything else,
     * including like or comment without a postId, opens the sender's profile. For example, type
     * like with postId "  " trims to empty and falls through to openSenderProfile.
     */
    private void openNotificationTarget(
            String senderId,
            String notificationType,
            String postId
    ) {
        if (senderId == null || senderId.trim().isEmpty()) {
            Toast.makeText(
                    NotificationActivity.this,
                    "Sender User ID \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if ("like".equals(notificationType)
                && postId != null
                && !postId.trim().isEmpty()) {

            Intent intent = new Intent(NotificationActivity.this, HomeActivity.class);
            intent.putExtra("USER_ID", currentUserId);
            intent.putExtra("POST_ID", postId);
            intent.putExtra("OPEN_FROM_NOTIFICATION", true);
            startActivity(intent);
            return;
        }

        if ("comment".equals(notificationType)
                && postId != null
                && !postId.trim().isEmpty()) {

            Intent intent = new Intent(NotificationActivity.this, CommentsActivity.class);
            intent.putExtra("USER_ID", currentUserId);
            intent.putExtra("POST_ID", postId);
            startActivity(intent);
            return;
        }

        if ("follow".equals(notificationType)) {
            openSenderProfile(senderId);
            return;
        }

        openSenderProfile(senderId);
    }

    /**
     * Opens ProfileActivity with the viewer's uid as USER_ID and the sender's uid as
     * PROFILE_USER_ID.
     */
    private void openSenderProfile(String senderId) {
        if (senderId == null || senderId.trim().isEmpty()) {
            Toast.makeText(
                    NotificationActivity.this,
                    "Sender User ID \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent intent = new Intent(NotificationActivity.this, ProfileActivity.class);
        intent.putExtra("USER_ID", currentUserId);
        intent.putExtra("PROFILE_USER_ID", senderId);
        startActivity(intent);
    }

    /**
     * Removes one notification node, and removes the row from the container only after the write
     * succeeds; the listener from loadNotifications also sees the removal and redraws the list.
     */
    private void deleteNotification(String notificationId, LinearLayout notificationLayout) {
        if (notificationId == null || notificationId.trim().isEmpty()) {
            return;
        }

        usersReference
                .child(currentUserId)
                .child("notifications")
                .child(notificationId)
                .removeValue()
                .addOnSuccessListener(unused -> {
                    if (notificationLayout != null) {
                        notificationContainer.removeView(notificationLayout);
                    }

                    Toast.makeText(NotificationActivity.this, "Notification deleted", Toast.LENGTH_SHORT).show();

                    // Re-reads the node once so that deleting the last row still leaves the
                    // empty-state text on screen.
                    checkNotificationsAfterDelete();
                })
                .addOnFailureListener(error -> {
                    Toast.makeText(
                            NotificationActivity.this,
                            "Delete error: " + error.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    /**
     * Deletes the whole notifications node in one write; on success the container is reset to the
     * empty state.
     */
    private void clearAllNotifications() {
        usersReference
                .child(currentUserId)
                .child("notifications")
                .removeValue()
                .addOnSuccessListener(unused -> {
                    notificationContainer.removeAllViews();
                    showEmptyNotification();

                    Toast.makeText(
                            NotificationActivity.this,
                            "All notifications cleared",
                            Toast.LENGTH_SHORT
                    ).show();
                })
                .addOnFailureListener(error -> {
                    Toast.makeText(
                            NotificationActivity.this,
                            "Clear all error: " + error.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    /**
     * Acts only when the node no longer exists; when notifications remain, the rows already shown
     * are left as they are.
     */
    private void checkNotificationsAfterDelete() {
        usersReference
                .child(currentUserId)
                .child("notifications")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (!snapshot.exists()) {
                            notificationContainer.removeAllViews();
                            showEmptyNotification();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Writes true to the row's read child and relabels the row only once the write succeeds; a
     * failure leaves the row showing Unread and shows a toast instead.
     */
    private void markNotificationAsRead(String notificationId, TextView readText) {
        if (notificationId == null || notificationId.trim().isEmpty()) {
            return;
        }

        usersReference
                .child(currentUserId)
                .child("notifications")
                .child(notificationId)
                .child("read")
                .setValue(true)
                .addOnSuccessListener(unused -> {
                    if (readText != null) {
                        readText.setText("Read");
                    }
                })
                .addOnFailureListener(error -> {
                    Toast.makeText(
                            NotificationActivity.this,
                            "Read status update error: " + error.getMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                });
    }

    @Override
    protected void onDestroy() {
        loadGeneration++;
        if (notificationsQuery != null && notificationsListener != null) {
            notificationsQuery.removeEventListener(notificationsListener);
        }
        super.onDestroy();
    }
}
