/*
 * Shows and posts the comments of one post stored in a Firebase Realtime Database. onCreate reads
 * the signed-in user and the POST_ID extra and closes the screen if either is missing, then starts
 * a live listener on the post's comments node. Sending first reads the post's userId to find its
 * owner, pushes the comment under posts/<postId>/comments, and only when the commenter is not the
 * owner looks up the commenter's name and pushes a notification under that owner's users entry.
 * Each comment row is built in code, then filled in by its own read of the author's name and
 * photo.
 */
package com.lanvarex.bondi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class CommentsActivity extends AppCompatActivity {

    private EditText commentInput;
    private Button sendCommentButton;
    /**
     * Holds one row per comment. It is cleared and rebuilt on every change to the comments node,
     * so it only ever shows the latest snapshot.
     */
    private LinearLayout commentsContainer;

    /**
     * rootReference is the database root, postsReference and usersReference are its posts and
     * users children, and commentsReference is posts/<postId>/comments. They are assigned only
     * after both IDs pass the checks in onCreate.
     */
    private DatabaseReference rootReference;
    private DatabaseReference postsReference;
    private DatabaseReference commentsReference;
    private DatabaseReference usersReference;

    /**
     * The live comments listener, kept so it can be detached when the screen is destroyed.
     */
    private ValueEventListener commentsListener;

    /**
     * UID of the signed-in user. It is saved as the author of new comments and as senderId of
     * notifications, and is compared with the post owner to skip self-notifications.
     */
    private String userId;
    /**
     * Taken from the POST_ID intent extra. It selects both the comments node and the post whose
     * userId is read as the owner.
     */
    private String postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        commentInput = findViewById(R.id.commentInput);
        sendCommentButton = findViewById(R.id.sendCommentButton);
        commentsContainer = findViewById(R.id.commentsContainer);

        // getCurrentUser gives null when nobody is signed in. The else branch keeps userId null so
        // the check below rejects it.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {
            userId = currentUser.getUid();
        } else {
            userId = null;
        }

        // A missing extra gives null, which the blank check below treats the same as an empty
        // string.
        postId = getIntent().getStringExtra("POST_ID");

        // Whitespace-only IDs count as missing. finish() does not end onCreate, so the return is
        // needed to avoid building references from a null ID.
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "User ID পাওয়া যায়নি",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        if (postId == null || postId.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Post ID পাওয়া যায়নি",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        // The database is picked by an explicit URL, and every reference below hangs off this
        // instance.
        rootReference = FirebaseDatabase
                .getInstance("https://your-project-id-default-rtdb.firebaseio.com/")
                .getReference();

        postsReference = rootReference.child("posts");
        usersReference = rootReference.child("users");

        // Comments are nested inside the post node, the same node whose userId field sendComment
        // reads as the owner.
        commentsReference = postsReference
                .child(postId)
                .child("comments");

        // The listener is attached before the click handler, so the list or the empty message
        // appears without any user action.
        loadComments();

        sendCommentButton.setOnClickListener(v -> sendComment());
    }

    /**
     * Validates the text, disables the button, and reads the post owner's ID once. On success it
     * hands off to saveComment, which then re-enables the button. The trimmed text is captured
     * before the async read, so edits made to the field meanwhile do not change what is saved.
     */
    private void sendComment() {

        String commentText = commentInput.getText()
                .toString()
                .trim();

        // Text of only spaces trims to empty and is rejected here with an inline error, before any
        // database access.
        if (commentText.isEmpty()) {

            commentInput.setError("Comment লিখুন");
            commentInput.requestFocus();

            return;
        }

        // Blocks repeated taps while the owner read and the comment write are in flight. Every
        // failure branch below and in saveComment turns it back on.
        sendCommentButton.setEnabled(false);

        postsReference
                .child(postId)
                .child("userId")
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(
                            DataSnapshot snapshot
                    ) {

                        String postOwnerId = snapshot.getValue(
                                String.class
                        );

                        // A post with no userId, or a blank one, is rejected, so no comment is
                        // written when there is no owner to attach it to.
                        if (postOwnerId == null
                                || postOwnerId.trim().isEmpty()) {

                            sendCommentButton.setEnabled(true);

                            Toast.makeText(
                                    CommentsActivity.this,
                                    "Post owner পাওয়া যায়নি",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        saveComment(postOwnerId, commentText);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                        // A cancelled owner read writes nothing. It only restores the button and
                        // reports the database error.
                        sendCommentButton.setEnabled(true);

                        Toast.makeText(
                                CommentsActivity.this,
                                "Post owner load error: "
                                        + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * Pushes a new child under the comments node. push() makes the key on the device, so getKey is
     * known before any network write and is also stored inside the record as commentId. For
     * example, user u1 commenting "hi" saves {commentId: key, userId: u1, text: "hi", timestamp:
     * now in ms}.
     */
    private void saveComment(
            String postOwnerId,
            String commentText
    ) {

        DatabaseReference newCommentReference =
                commentsReference.push();

        String commentId = newCommentReference.getKey();

        // Defensive branch: without a key there is no node to write. It restores the button and
        // stops before any data is sent.
        if (commentId == null) {

            sendCommentButton.setEnabled(true);

            Toast.makeText(
                    this,
                    "Comment ID তৈরি করা যায়নি",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        Map<String, Object> commentData =
                new HashMap<>();

        commentData.put("commentId", commentId);
        commentData.put("userId", userId);
        commentData.put("text", commentText);
        // Device clock in milliseconds. loadComments sorts by this field, so comments show in the
        // order of these values.
        commentData.put("timestamp", System.currentTimeMillis());

        newCommentReference
                .setValue(commentData)
                .addOnSuccessListener(unused -> {

                    // The input is cleared only on success, so text that failed to save stays in
                    // the field for another try.
                    sendCommentButton.setEnabled(true);
                    commentInput.setText("");

                    Toast.makeText(
                            CommentsActivity.this,
                            "Comment added",
                            Toast.LENGTH_SHORT
                    ).show();

                    // postOwnerId was checked non-null in sendComment. When u1 comments on u1's
                    // own post, equals is true and no notification is made.
                    if (!postOwnerId.equals(userId)) {

                        createCommentNotification(
                                postOwnerId,
                                commentText
                        );
                    }
                })
                .addOnFailureListener(e -> {

                    sendCommentButton.setEnabled(true);

                    Toast.makeText(
                            CommentsActivity.this,
                            "Comment error: "
                                    + e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    /**
     * Reads the commenter's name once from users/<userId>/name. A missing or blank name, or a
     * cancelled read, falls back to "User", so a notification is written in every case.
     */
    private void createCommentNotification(
            String postOwnerId,
            String commentText
    ) {

        usersReference
                .child(userId)
                .child("name")
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(
                            DataSnapshot snapshot
                    ) {

                        String senderName =
                                snapshot.getValue(
                                        String.class
                                );

                        if (senderName == null
                                || senderName.trim().isEmpty()) {

                            senderName = "User";
                        }

                        saveCommentNotification(
                                postOwnerId,
                                senderName,
                                commentText
                        );
                    }

                    @Override
                    public void onCancelled(
                            DatabaseError error
                    ) {

                        saveCommentNotification(
                                postOwnerId,
                                "User",
                                commentText
                        );
                    }
                });
    }

    /**
     * Writes one notification under users/<postOwnerId>/notifications with a pushed key, stored in
     * the record as notificationId, with read set to false and a millisecond timestamp. A null key
     * drops only the notification, because the comment is already saved by then.
     */
    private void saveCommentNotification(
            String postOwnerId,
            String senderName,
            String commentText
    ) {

        DatabaseReference notificationReference =
                usersReference
                        .child(postOwnerId)
                        .child("notifications")
                        .push();

        String notificationId =
                notificationReference.getKey();

        if (notificationId == null) {
            return;
        }

        Map<String, Object> notificationData =
                new HashMap<>();

        notificationData.put("notificationId", notificationId);
        notificationData.put("type", "comment");
        notificationData.put("senderId", userId);
        notificationData.put("senderName", senderName);
        notificationData.put("receiverId", postOwnerId);
        notificationData.put("postId", postId);
        notificationData.put("message", "commented on your post");
        notificationData.put("comment", commentText);
        notificationData.put("read", false);
        notificationData.put("timestamp", System.currentTimeMillis());

        // Only failure is reported. Success is silent because the "Comment added" toast was
        // already shown.
        notificationReference
                .setValue(notificationData)
                .addOnFailureListener(e -> {

                    Toast.makeText(
                            CommentsActivity.this,
                            "Comment notification error: "
                                    + e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    /**
     * Attaches a persistent listener ordered by timestamp. Any add, edit or removal under the
     * comments node delivers the whole snapshot again, and onDataChange rebuilds the container
     * from it. Children arrive in ascending timestamp order, so the oldest comment is drawn first.
     */
    private void loadComments() {

        commentsListener = commentsReference
                .orderByChild("timestamp")
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(
                            DataSnapshot snapshot
                    ) {

                        // Clearing first keeps rows from earlier snapshots from piling up.
                        commentsContainer.removeAllViews();

                        // A node with no children does not exist, so a post without comments shows
                        // a centred placeholder instead of an empty area.
                        if (!snapshot.exists()) {

                            TextView emptyText =
                                    new TextView(
                                            CommentsActivity.this
                                    );

                            emptyText.setText(
                                    "No comments yet"
                            );

                            emptyText.setTextSize(17);
                            emptyText.setGravity(
                                    Gravity.CENTER
                            );

                            emptyText.setPadding(
                                    20,
                                    40,
                                    20,
                                    40
                            );

                            commentsContainer.addView(
                                    emptyText
                            );

                            return;
                        }

                        for (
                                DataSnapshot item
                                : snapshot.getChildren()
                        ) {

                            String commentUserId =
                                    item
                                            .child("userId")
                                            .getValue(
                                                    String.class
                                            );

                            String commentText =
                                    item
                                            .child("text")
                                            .getValue(
                                                    String.class
                                            );

                            // Records with no userId or no text are skipped rather than drawn. A
                            // present but empty text still gets a row.
                            if (commentUserId == null
                                    || commentUserId
                                    .trim()
                                    .isEmpty()) {
                                continue;
                            }

                            if (commentText == null) {
                                continue;
                            }

                            addCommentToScreen(
                                    commentUserId,
                                    commentText
                            );
                        }
                    }

                    @Override
                    public void onCancelled(
                            DatabaseError error
                    ) {

                        // A cancelled listener leaves whatever rows were last drawn and only shows
                        // the error.
                        Toast.makeText(
                                CommentsActivity.this,
                                "Comment load error: "
                                        + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * Builds a row right away (avatar plus a rounded bubble holding name and text) and appends it,
     * so rows keep the snapshot order. The name reads "Loading..." until a single read of
     * users/<commentUserId> fills in the name and photo. That read runs once per comment on every
     * snapshot, and its callbacks write into the views captured here.
     */
    private void addCommentToScreen(
            String commentUserId,
            String commentText
    ) {

        LinearLayout commentRow =
                new LinearLayout(this);

        commentRow.setOrientation(
                LinearLayout.HORIZONTAL
        );

        commentRow.setGravity(
                Gravity.TOP
        );

        commentRow.setPadding(
                8,
                10,
                8,
                10
        );

        ImageView profileImage =
                new ImageView(this);

        // Converts 44dp to pixels, truncating. For example, at density 3.0 this gives 132 px for
        // both width and height.
        int profileImageSize =
                (int) (44 * getResources()
                        .getDisplayMetrics()
                        .density);

        LinearLayout.LayoutParams
                imageParams =
                new LinearLayout.LayoutParams(
                        profileImageSize,
                        profileImageSize
                );

        // A 10 px right margin separates the avatar from the bubble.
        imageParams.setMargins(
                0,
                0,
                10,
                0
        );

        profileImage.setLayoutParams(
                imageParams
        );

        profileImage.setScaleType(
                ImageView.ScaleType.CENTER_CROP
        );

        // The oval background gives the view a round outline. setClipToOutline below then clips
        // the default icon to a circle as well.
        GradientDrawable circleDrawable =
                new GradientDrawable();

        circleDrawable.setShape(
                GradientDrawable.OVAL
        );

        circleDrawable.setColor(
                Color.LTGRAY
        );

        profileImage.setBackground(
                circleDrawable
        );

        profileImage.setClipToOutline(
                true
        );

        profileImage.setImageResource(
                android.R.drawable
                        .ic_menu_gallery
        );

        LinearLayout commentBox =
                new LinearLayout(this);

        commentBox.setOrientation(
                LinearLayout.VERTICAL
        );

        // Padding and corner radius here are raw pixels, unlike the density-scaled avatar size.
        commentBox.setPadding(
                14,
                9,
                14,
                9
        );

        GradientDrawable commentBackground =
                new GradientDrawable();

        commentBackground.setColor(
                Color.rgb(
                        245,
                        245,
                        245
                )
        );

        commentBackground.setCornerRadius(
                28
        );

        commentBox.setBackground(
                commentBackground
        );

        // Width 0 with weight 1 lets the bubble take all the width left after the avatar and its
        // margin.
        LinearLayout.LayoutParams
                commentParams =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams
                                .WRAP_CONTENT,
                        1
                );

        commentParams.setMargins(
                0,
                0,
                4,
                0
        );

        commentBox.setLayoutParams(
                commentParams
        );

        TextView userNameText =
                new TextView(this);

        // Placeholder until the user read below replaces it with the name, or with "User" on a
        // blank name or a cancelled read.
        userNameText.setText(
                "Loading..."
        );

        userNameText.setTextSize(
                14
        );

        userNameText.setTextColor(
                Color.BLACK
        );

        userNameText.setTypeface(
                null,
                Typeface.BOLD
        );

        TextView commentMessageText =
                new TextView(this);

        commentMessageText.setText(
                commentText
        );

        commentMessageText.setTextSize(
                16
        );

        commentMessageText.setTextColor(
                Color.DKGRAY
        );

        commentMessageText.setPadding(
                0,
                4,
                0,
                0
        );

        commentBox.addView(
                userNameText
        );

        commentBox.addView(
                commentMessageText
        );

        commentRow.addView(
                profileImage
        );

        commentRow.addView(
                commentBox
        );

        // The row is added before its user data arrives, so slow reads never change the order of
        // comments.
        commentsContainer.addView(
                commentRow
        );

        // Reads the whole user node once, because both name and photo (profilePhotoUrl, else
        // profileImage) come from it.
        usersReference
                .child(commentUserId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {

                            @Override
                            public void onDataChange(
                                    DataSnapshot userSnapshot
                            ) {

                                String userName =
                                        userSnapshot
                                                .child("name")
                                                .getValue(
                                                        String.class
                                                );

                                // A missing or blank name shows as "User", the same fallback the
                                // notification path uses.
                                if (userName == null
                                        || userName
                                        .trim()
                                        .isEmpty()) {

                                    userName =
                                            "User";
                                }

                                userNameText.setText(
                                        userName
                                );

                                String profilePhotoUrl =
                                        userSnapshot
                                                .child(
                                                        userSnapshot.hasChild("profilePhotoUrl") ? "profilePhotoUrl" : "profileImage"
                                                )
                                                .getValue(
                                                        String.class
                                                );

                                if (profilePhotoUrl != null
                                        && !profilePhotoUrl
                                        .trim()
                                        .isEmpty()) {

                                    // Both caches are skipped, so each row fetches the photo again
                                    // on every rebuild. Placeholder and error keep the default
                                    // gallery icon while loading or when the load fails, and
                                    // circleCrop makes the bitmap round.
                                    Glide.with(
                                                    CommentsActivity.this
                                            )
                                            .load(
                                                    profilePhotoUrl
                                            )
                                            .diskCacheStrategy(
                                                    DiskCacheStrategy.NONE
                                            )
                                            .skipMemoryCache(
                                                    true
                                            )
                                            .placeholder(
                                                    android.R.drawable
                                                            .ic_menu_gallery
                                            )
                                            .error(
                                                    android.R.drawable
                                                            .ic_menu_gallery
                                            )
                                            .circleCrop()
                                            .into(
                                                    profileImage
                                            );

                                } else {

                                    // No photo URL means the default gallery icon set at build
                                    // time stays.
                                    profileImage.setImageResource(
                                            android.R.drawable
                                                    .ic_menu_gallery
                                    );
                                }
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {

                                // A failed user read still replaces "Loading..." so the row does
                                // not stay in its placeholder state.
                                userNameText.setText(
                                        "User"
                                );

                                profileImage.setImageResource(
                                        android.R.drawable
                                                .ic_menu_gallery
                                );
                            }
                        }
                );
    }

    @Override
    protected void onDestroy() {
        if (commentsListener != null) {
            commentsReference
                    .orderByChild("timestamp")
                    .removeEventListener(commentsListener);
            commentsListener = null;
        }
        super.onDestroy();
    }

    /**
     * Only passes back presses to the default handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
