/*
 * Shows a post's comments in a bottom-anchored dialog backed by Firebase Realtime Database, and
 * lets the signed-in user add, reply to, like, edit, delete and report them. show() builds the
 * view tree, then starts two reads: a one-time read of the current user for the input hint and
 * avatar, and a live listener on posts/{postId}/comments that rebuilds every comment row on each
 * change. Each row adds its own live listener on that comment's likes and a one-time read of the
 * commenter's profile. Writes go straight to the database, and the live listener redraws the list.
 * Reply state lives in two fields that are set by a row's Reply action and cleared when a send
 * succeeds.
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class CommentsBottomSheet {

    /**
     * Both references below come from the database instance at this URL, so every read and write
     * in this class targets that one database.
     */
    private static final String DATABASE_URL =
            "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";

    private final Context context;
    private final String postId;
    private final String userId;

    private final DatabaseReference postsReference;
    private final DatabaseReference usersReference;

    /**
     * A new Dialog and a new view tree are built on each show() call, so the view fields below
     * always point at the most recently built tree.
     */
    private Dialog dialog;
    private LinearLayout commentsContainer;
    private LinearLayout rootView;
    private View inputAreaView;
    /**
     * Bottom padding of the root, captured once after layout; keyboard handling adds the keyboard
     * height to this base and never to the current padding.
     */
    private int rootBottomPadding;
    private TextView currentUserName;
    private TextView commentCountTitle;
    private EditText commentInput;
    private ImageView currentUserImage;
    private ScrollView commentsScrollView;
    /**
     * The live listener on posts/{postId}/comments, kept so the dismiss listener can detach it;
     * null while nothing is attached.
     */
    private ValueEventListener commentsListener;
    /**
     * The live likes listener of each shown row, mapped to the reference it is attached to.
     */
    private final Map<ValueEventListener, DatabaseReference> likesListeners = new HashMap<>();
    /**
     * Null means the next send is a top-level comment; when set, sendComment writes it as
     * parentCommentId together with replyToUserName.
     */
    private String replyToCommentId = null;
    private String replyToUserName = "";

    /**
     * Only stores the arguments and resolves the two top-level references; no reads start until
     * show() runs.
     */
    public CommentsBottomSheet(Context context, String postId, String userId) {
        this.context = context;
        this.postId = postId;
        this.userId = userId;

        FirebaseDatabase database = FirebaseDatabase.getInstance(DATABASE_URL);
        this.postsReference = database.getReference("posts");
        this.usersReference = database.getReference("users");
    }

    /**
     * Ignores repeat calls while a dialog is already visible. The view tree must be built before
     * loadComments runs, because that method returns early while commentsContainer is null.
     */
    public void show() {
        if (dialog != null && dialog.isShowing()) return;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = createRoot();
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);

        // Window settings run in the show callback because the window exists and is attached by
        // then. The height is 82% of the screen, so a 2400px-tall display gives a 1968px sheet.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window == null) return;

            window.setBackgroundDrawable(createTransparentBackground());
            window.setGravity(Gravity.BOTTOM);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.82f);
            params.gravity = Gravity.BOTTOM;
            params.dimAmount = 0.28f;

            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
            // ALWAYS_HIDDEN keeps the keyboard closed when the sheet opens. ADJUST_RESIZE asks the
            // window to shrink for the keyboard, and installKeyboardHandling pads the root when it
            // does not.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );

            // Runs here rather than in createRoot, because the root needs real screen coordinates
            // that only exist once the window is shown.
            installKeyboardHandling(rootView);
        });

        // Detaches the live comments listener so a closed sheet stops rebuilding rows, and the
        // per-row likes listeners as well.
        dialog.setOnDismissListener(dialogInterface -> {
            if (commentsListener != null) {
                postsReference.child(postId).child("comments").removeEventListener(commentsListener);
                commentsListener = null;
            }
            removeLikesListeners();
        });

        // The reads start before dialog.show(); their callbacks come later on the main thread and
        // only touch views that already exist.
        loadCurrentUser();
        loadComments();

        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // Reapply the window settings after show().
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (context.getResources().getDisplayMetrics().heightPixels * 0.82f)
            );

            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.28f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }

        if (rootView != null) {
            // Posted so the layout pass runs after the window attributes above have been applied.
            rootView.post(rootView::requestLayout);
        }
    }

    /**
     * Builds the vertical sheet from top to bottom: drag handle, top bar with close, title and
     * count, sort label, weighted scroll area, and input row. As a side effect it sets rootView,
     * commentCountTitle, commentsScrollView, commentsContainer and inputAreaView.
     */
    private LinearLayout createRoot() {
        LinearLayout root = new LinearLayout(context);
        rootView = root;
        root.setOrientation(LinearLayout.VERTICAL);
        // Only the top corners are rounded (22dp); the transparent window background set in show()
        // lets them appear.
        root.setBackground(createRoundedBackground(Color.WHITE, 22, 22, 0, 0));

        View handle = new View(context);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(Color.rgb(190, 190, 190));
        handleBg.setCornerRadius(dp(10));
        handle.setBackground(handleBg);

        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(45), dp(5));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = dp(10);
        handleParams.bottomMargin = dp(8);
        root.addView(handle, handleParams);

        LinearLayout topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(12), dp(4), dp(12), dp(4));

        TextView closeButton = new TextView(context);
        closeButton.setText("×");
        closeButton.setTextSize(30f);
        closeButton.setTextColor(Color.BLACK);
        closeButton.setGravity(Gravity.CENTER);
        // Closing through dismiss() fires the dismiss listener, which removes the comments
        // listener.
        closeButton.setOnClickListener(v -> dialog.dismiss());

        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(45), dp(48));
        topBar.addView(closeButton, closeParams);

        LinearLayout titleWrap = new LinearLayout(context);
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        titleWrap.setGravity(Gravity.CENTER);

        TextView title = new TextView(context);
        title.setText("Comments");
        title.setTextSize(20f);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        titleWrap.addView(title);

        // Starts as a single space so the line keeps its height until loadComments writes the
        // count.
        commentCountTitle = new TextView(context);
        commentCountTitle.setText(" ");
        commentCountTitle.setTextSize(12f);
        commentCountTitle.setTextColor(Color.rgb(101, 103, 107));
        titleWrap.addView(commentCountTitle);

        // Weight 1 with zero width lets the title take all space between the two fixed 45dp
        // buttons, which keeps it centred.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(48), 1f);
        topBar.addView(titleWrap, titleParams);

        TextView menuButton = new TextView(context);
        menuButton.setText("☷");
        menuButton.setTextSize(23f);
        menuButton.setTextColor(Color.BLACK);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setOnClickListener(v -> {
        });
        topBar.addView(menuButton, new LinearLayout.LayoutParams(dp(45), dp(48)));

        root.addView(topBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(58)
        ));

        TextView sortText = new TextView(context);
        sortText.setText("Most relevant  ▾");
        sortText.setTextSize(14f);
        sortText.setTextColor(Color.DKGRAY);
        sortText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        sortText.setPadding(dp(18), dp(6), dp(18), dp(10));
        root.addView(sortText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(38)
        ));

        commentsScrollView = new ScrollView(context);
        // setFillViewport lets the short empty-state message fill the visible area instead of
        // collapsing to its own height.
        commentsScrollView.setFillViewport(true);

        commentsContainer = new LinearLayout(context);
        commentsContainer.setOrientation(LinearLayout.VERTICAL);
        commentsContainer.setPadding(dp(12), dp(5), dp(12), dp(15));

        commentsScrollView.addView(commentsContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Zero height with weight 1 makes the list take whatever height is left after the header
        // and input row, so the input row stays pinned at the bottom.
        root.addView(commentsScrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        inputAreaView = createInputArea();
        root.addView(inputAreaView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        return root;
    }

    /**
     * Builds the row of avatar, rounded input box with emoji button, GIF label and send button,
     * and stores currentUserImage and commentInput for later use by the user load, reply and send
     * code.
     */
    private View createInputArea() {
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setPadding(dp(10), dp(8), dp(8), dp(10));

        currentUserImage = new ImageView(context);
        currentUserImage.setImageResource(android.R.drawable.ic_menu_myplaces);
        wrap.addView(currentUserImage, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout inputBox = new LinearLayout(context);
        inputBox.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.rgb(242, 243, 245));
        inputBg.setCornerRadius(dp(25));
        inputBox.setBackground(inputBg);

        commentInput = new EditText(context);
        // Default hint; loadCurrentUser replaces it with the user's name or email once the profile
        // read returns.
        commentInput.setHint("Comment as Bondi User");
        commentInput.setTextSize(15f);
        commentInput.setSingleLine(false);
        commentInput.setMaxLines(3);
        // When the field gains focus the keyboard is about to change the visible frame, so a
        // posted relayout lets the keyboard padding logic run again.
        commentInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && rootView != null) {
                rootView.post(rootView::requestLayout);
            }
        });
        commentInput.setBackgroundColor(Color.TRANSPARENT);
        commentInput.setPadding(dp(14), dp(5), dp(5), dp(5));
        inputBox.addView(commentInput, new LinearLayout.LayoutParams(0, dp(45), 1f));

        TextView emojiButton = new TextView(context);
        emojiButton.setText("☺");
        emojiButton.setTextSize(22f);
        emojiButton.setGravity(Gravity.CENTER);
        emojiButton.setPadding(dp(4), 0, dp(8), 0);
        emojiButton.setOnClickListener(v -> {
            // getSelectionStart returns -1 when the field has no cursor, so the max() puts the
            // emoji at position 0 in that case.
            int start = commentInput.getSelectionStart();
            commentInput.getText().insert(Math.max(start, 0), "😊");
        });
        inputBox.addView(emojiButton, new LinearLayout.LayoutParams(dp(42), dp(45)));

        wrap.addView(inputBox, new LinearLayout.LayoutParams(0, dp(45), 1f));

        TextView gif = new TextView(context);
        gif.setText("GIF");
        gif.setTextSize(11f);
        gif.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        gif.setTextColor(Color.DKGRAY);
        gif.setGravity(Gravity.CENTER);
        wrap.addView(gif, new LinearLayout.LayoutParams(dp(38), dp(45)));

        TextView send = new TextView(context);
        send.setText("➤");
        send.setTextSize(25f);
        send.setTextColor(Color.rgb(24, 119, 242));
        send.setGravity(Gravity.CENTER);
        send.setOnClickListener(v -> sendComment());
        wrap.addView(send, new LinearLayout.LayoutParams(dp(48), dp(45)));

        View divider = new View(context);
        divider.setBackgroundColor(Color.rgb(225, 227, 230));

        wrap.setBackgroundColor(Color.WHITE);
        return wrap;
    }

    /**
     * Adds a global layout listener that sets the root's bottom padding to the base padding plus
     * the keyboard height, so the input row stays above the keyboard even when the dialog window
     * does not resize. The first post waits for layout so the base padding and position are real.
     */
    private void installKeyboardHandling(LinearLayout root) {
        if (root == null) return;

        root.post(() -> {
            rootBottomPadding = root.getPaddingBottom();

            ViewTreeObserver observer = root.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(() -> {
                // Layout callbacks can arrive during or after dismissal; they are ignored unless
                // the dialog is still showing.
                if (dialog == null || !dialog.isShowing()) return;

                Rect visibleFrame = new Rect();
                root.getWindowVisibleDisplayFrame(visibleFrame);

                int[] location = new int[2];
                root.getLocationOnScreen(location);

                // Treat an overlap of at least 120dp as the soft keyboard and pad the root by it.
                int rootBottom = location[1] + root.getHeight();
                int keyboardHeight = Math.max(0, rootBottom - visibleFrame.bottom);
                int minimumKeyboardThreshold = dp(120);

                // Overlaps below the threshold, such as a navigation bar, add nothing. For
                // example, a root bottom at y=2000 with a visible frame bottom at 1200 gives
                // 800px, which is above dp(120), so the padding grows by 800.
                int extraBottom = keyboardHeight >= minimumKeyboardThreshold ? keyboardHeight : 0;
                int targetBottomPadding = rootBottomPadding + extraBottom;

                // setPadding triggers another layout, which calls this listener again; comparing
                // first stops it from looping once the padding matches the target.
                if (root.getPaddingBottom() != targetBottomPadding) {
                    root.setPadding(
                            root.getPaddingLeft(),
                            root.getPaddingTop(),
                            root.getPaddingRight(),
                            targetBottomPadding
                    );
                }
            });
        });
    }

    /**
     * One-time read of users/{userId}, used only for the input hint and the avatar beside the
     * input; it does nothing when no userId was passed in.
     */
    private void loadCurrentUser() {
        if (TextUtils.isEmpty(userId)) return;

        usersReference.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Name falls back from name to email to the fixed label; blank and whitespace-only
                // values are skipped by firstNonEmpty.
                String name = firstNonEmpty(
                        snapshot.child("name").getValue(String.class),
                        snapshot.child("email").getValue(String.class),
                        "Bondi User"
                );
                // Tries four photo field names in order; an empty result keeps the built-in icon
                // because Glide is never called.
                String photo = firstNonEmpty(
                        snapshot.child("profileImage").getValue(String.class),
                        snapshot.child("profilePhoto").getValue(String.class),
                        snapshot.child("profilePhotoUrl").getValue(String.class),
                        snapshot.child("photoUrl").getValue(String.class)
                );

                // currentUserName is only updated when it has been assigned; the view tree built
                // by createRoot does not set it.
                if (currentUserName != null) {
                    currentUserName.setText(name);
                }
                if (commentInput != null) {
                    commentInput.setHint("Comment as " + name);
                }

                if (!TextUtils.isEmpty(photo)) {
                    Glide.with(context)
                            .load(photo)
                            .placeholder(android.R.drawable.ic_menu_myplaces)
                            .error(android.R.drawable.ic_menu_myplaces)
                            .circleCrop()
                            .into(currentUserImage);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Attaches a live listener that clears and rebuilds the whole list on every change to the
     * comments node, so edits, deletes and likes written elsewhere in this class show up without
     * local bookkeeping.
     */
    private void loadComments() {
        if (commentsContainer == null || TextUtils.isEmpty(postId)) return;

        commentsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                removeLikesListeners();
                commentsContainer.removeAllViews();

                if (commentCountTitle != null) {
                    // The count comes from the raw number of children, so it also counts entries
                    // that addCommentToScreen skips for having no text. For example, 1 child gives
                    // "1 comment" and 3 give "3 comments".
                    commentCountTitle.setText(snapshot.exists()
                            ? snapshot.getChildrenCount() + (snapshot.getChildrenCount() == 1 ? " comment" : " comments")
                            : "No comments");
                }

                if (!snapshot.exists()) {
                    TextView empty = new TextView(context);
                    empty.setText("No comments yet.\nBe the first to comment.");
                    empty.setTextSize(15f);
                    empty.setTextColor(Color.GRAY);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(dp(20), dp(40), dp(20), dp(40));
                    commentsContainer.addView(empty);
                    return;
                }

                // Rows are added in the order the snapshot yields children; a reply is indented
                // but stays in that order and is not moved under its parent.
                for (DataSnapshot commentSnapshot : snapshot.getChildren()) {
                    addCommentToScreen(commentSnapshot);
                }

                if (commentsScrollView != null) {
                    // Posted so the scroll happens after the new rows are measured; scrolling
                    // right away would stop at the old content height.
                    commentsScrollView.post(() -> {
                        if (commentsScrollView != null) {
                            commentsScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("BONDI_COMMENT", "Failed to load comments for postId=" + postId, error.toException());
                Toast.makeText(context, "Comments could not load: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        postsReference.child(postId).child("comments").addValueEventListener(commentsListener);
    }

    /**
     * Builds one row for a comment and adds it to commentsContainer. Rows start with placeholder
     * name and avatar, then update from a live likes listener and a one-time profile read.
     * Comments whose text resolves to empty get no row at all.
     */
    private void addCommentToScreen(DataSnapshot commentSnapshot) {
        String text = getCommentText(commentSnapshot);
        if (TextUtils.isEmpty(text)) return;

        String commentId = commentSnapshot.getKey();
        // Comments written by sendComment carry both userId and uid; either one is enough to find
        // the author.
        String commentUserId = firstNonEmpty(
                commentSnapshot.child("userId").getValue(String.class),
                commentSnapshot.child("uid").getValue(String.class)
        );
        String parentCommentId = commentSnapshot.child("parentCommentId").getValue(String.class);
        Long timestamp = commentSnapshot.child("timestamp").getValue(Long.class);
        // A missing timestamp becomes 0, and formatTimeAgo shows an empty label for it.
        long createdAt = timestamp == null ? 0L : timestamp;

        LinearLayout commentRow = new LinearLayout(context);
        commentRow.setOrientation(LinearLayout.HORIZONTAL);
        commentRow.setGravity(Gravity.TOP);
        commentRow.setPadding(0, dp(5), 0, dp(5));

        // Any non-empty parentCommentId marks the row as a reply and indents it by 38dp; the
        // parent is not looked up.
        if (!TextUtils.isEmpty(parentCommentId)) {
            commentRow.setPadding(dp(38), dp(4), 0, dp(4));
        }

        ImageView avatar = new ImageView(context);
        avatar.setImageResource(android.R.drawable.ic_menu_myplaces);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setColor(Color.rgb(235, 236, 238));
        avatarBg.setShape(GradientDrawable.OVAL);
        avatar.setBackground(avatarBg);
        avatar.setClipToOutline(true);

        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        commentRow.addView(avatar, avatarParams);

        LinearLayout contentWrap = new LinearLayout(context);
        contentWrap.setOrientation(LinearLayout.VERTICAL);
        contentWrap.setPadding(dp(8), 0, dp(4), 0);

        TextView userName = new TextView(context);
        // Placeholder until the profile read below replaces it. A Reply tapped before that read
        // returns will use this placeholder in the @ prefix.
        userName.setText("Bondi User");
        userName.setTextSize(14f);
        userName.setTextColor(Color.BLACK);
        userName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        contentWrap.addView(userName);

        TextView commentText = new TextView(context);
        commentText.setText(text);
        commentText.setTextSize(15f);
        commentText.setTextColor(Color.rgb(30, 30, 30));
        commentText.setPadding(dp(13), dp(8), dp(13), dp(8));
        GradientDrawable bubbleBg = new GradientDrawable();
        bubbleBg.setColor(Color.rgb(239, 240, 242));
        bubbleBg.setCornerRadius(dp(18));
        commentText.setBackground(bubbleBg);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentWrap.addView(commentText, textParams);

        LinearLayout actionRow = new LinearLayout(context);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView time = new TextView(context);
        time.setText(formatTimeAgo(createdAt));
        time.setTextSize(11f);
        time.setTextColor(Color.GRAY);
        time.setPadding(dp(5), dp(4), dp(8), dp(2));
        actionRow.addView(time);

        TextView reply = new TextView(context);
        reply.setText("Reply");
        reply.setTextSize(13f);
        reply.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        reply.setTextColor(Color.DKGRAY);
        reply.setPadding(dp(7), dp(4), dp(8), dp(2));
        // Stores the target comment and puts "@Name " in front of the existing text once. Because
        // startsWith is checked first, tapping Reply twice on the same author does not double the
        // prefix. It then moves the cursor to the end and asks for the keyboard.
        reply.setOnClickListener(v -> {
            replyToCommentId = commentId;
            replyToUserName = userName.getText().toString();

            String currentInput = commentInput.getText().toString();
            String prefix = "@" + replyToUserName + " ";

            if (!currentInput.startsWith(prefix)) {
                commentInput.setText(prefix + currentInput);
            }

            commentInput.setSelection(commentInput.getText().length());
            commentInput.requestFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        actionRow.addView(reply);

        TextView like = new TextView(context);
        like.setText("♡ Like");
        like.setTextSize(12f);
        like.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        like.setTextColor(Color.DKGRAY);
        like.setPadding(dp(5), dp(4), dp(5), dp(2));
        actionRow.addView(like);
        contentWrap.addView(actionRow);

        commentRow.addView(contentWrap, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        commentsContainer.addView(commentRow);

        // Likes are stored as posts/{postId}/comments/{commentId}/likes/{uid} = true, so the
        // number of children is the like count.
        DatabaseReference likesRef = postsReference.child(postId)
                .child("comments").child(commentId).child("likes");

        // Keeps the label in sync with the database. For example, 3 likes including the current
        // user give "♥ Unlike 3" in blue, and 0 likes with no match give plain "♡ Like".
        ValueEventListener likesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot likesSnapshot) {
                long likeCount = likesSnapshot.getChildrenCount();
                FirebaseAuth auth = FirebaseAuth.getInstance();
                boolean likedByMe = auth.getCurrentUser() != null
                        && likesSnapshot.hasChild(auth.getCurrentUser().getUid());

                String likeText = likedByMe ? "♥ Unlike" : "♡ Like";

                if (likeCount > 0) {
                    likeText += " " + likeCount;
                }

                like.setText(likeText);
                like.setTextColor(likedByMe ? Color.rgb(24, 119, 242) : Color.DKGRAY);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        likesRef.addValueEventListener(likesListener);
        likesListeners.put(likesListener, likesRef);

        // Toggles by reading the user's own like entry once and then removing it or writing true.
        // The label does not change here; it changes when the live likes listener sees the write.
        like.setOnClickListener(v -> {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            if (auth.getCurrentUser() == null) return;

            DatabaseReference myLikeRef = likesRef.child(auth.getCurrentUser().getUid());
            myLikeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot likeSnapshot) {
                    if (likeSnapshot.exists()) {
                        myLikeRef.removeValue();
                    } else {
                        myLikeRef.setValue(true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        });

        // Long press opens the action menu; returning true marks the event as handled.
        commentRow.setOnLongClickListener(v -> {
            showCommentActions(commentId, commentUserId, text);
            return true;
        });

        if (!TextUtils.isEmpty(commentUserId)) {
            usersReference.child(commentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot userSnapshot) {
                    // Unlike the current-user lookup, the comment's own stored userName is also
                    // tried before the fixed label, so an author with no profile still shows the
                    // email saved with the comment.
                    String commenterName = firstNonEmpty(
                            userSnapshot.child("name").getValue(String.class),
                            userSnapshot.child("email").getValue(String.class),
                            commentSnapshot.child("userName").getValue(String.class),
                            "Bondi User"
                    );
                    String commenterPhoto = firstNonEmpty(
                            userSnapshot.child("profileImage").getValue(String.class),
                            userSnapshot.child("profilePhoto").getValue(String.class),
                            userSnapshot.child("profilePhotoUrl").getValue(String.class),
                            userSnapshot.child("photoUrl").getValue(String.class)
                    );

                    userName.setText(commenterName);

                    if (!TextUtils.isEmpty(commenterPhoto)) {
                        Glide.with(context)
                                .load(commenterPhoto)
                                .placeholder(android.R.drawable.ic_menu_myplaces)
                                .error(android.R.drawable.ic_menu_myplaces)
                                .circleCrop()
                                .into(avatar);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    /**
     * Offers Edit and Delete only when the signed-in uid equals the comment's stored author id;
     * everyone else, including a signed-out user whose uid is treated as empty, gets only Report.
     */
    private void showCommentActions(String commentId, String ownerUserId, String text) {
        if (TextUtils.isEmpty(commentId)) return;

        FirebaseAuth auth = FirebaseAuth.getInstance();
        String myUid = auth.getCurrentUser() != null ? auth.getCurrentUser().getUid() : "";
        boolean isMine = !TextUtils.isEmpty(myUid) && myUid.equals(ownerUserId);

        String[] options = isMine
                ? new String[]{"Edit comment", "Delete comment"}
                : new String[]{"Report comment"};

        new AlertDialog.Builder(context)
                .setItems(options, (dialog, which) -> {
                    // which is the index into options, so for the owner 0 means edit and any other
                    // index means delete.
                    if (isMine) {
                        if (which == 0) {
                            editComment(commentId, text);
                        } else {
                            deleteComment(commentId);
                        }
                    } else {
                        reportComment(commentId);
                    }
                })
                .show();
    }

    /**
     * Opens a prefilled editor and, on Save, overwrites only the text child of the comment. Other
     * fields such as timestamp and parentCommentId stay as they were. Trimmed empty input closes
     * the dialog without writing.
     */
    private void editComment(String commentId, String currentText) {
        EditText editInput = new EditText(context);
        editInput.setText(currentText);
        editInput.setSelectAllOnFocus(true);
        editInput.setSingleLine(false);
        editInput.setMaxLines(4);
        editInput.setPadding(dp(18), dp(12), dp(18), dp(12));

        new AlertDialog.Builder(context)
                .setTitle("Edit comment")
                .setView(editInput)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    String newText = editInput.getText().toString().trim();
                    if (TextUtils.isEmpty(newText)) return;

                    postsReference.child(postId)
                            .child("comments")
                            .child(commentId)
                            .child("text")
                            .setValue(newText);
                })
                .show();
    }

    /**
     * Asks for confirmation, then removes the whole comment node, including its likes child; the
     * live list listener then drops the row.
     */
    private void deleteComment(String commentId) {
        new AlertDialog.Builder(context)
                .setTitle("Delete comment?")
                .setMessage("This comment will be permanently deleted.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> {
                    postsReference.child(postId)
                            .child("comments")
                            .child(commentId)
                            .removeValue();
                })
                .show();
    }

    /**
     * Writes the report time under commentReports/{commentId}/{uid}, so a repeat report by the
     * same user overwrites that entry instead of adding a new one. The thank-you dialog only
     * appears after the write succeeds.
     */
    private void reportComment(String commentId) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) return;

        String uid = auth.getCurrentUser().getUid();

        postsReference.child(postId)
                .child("commentReports")
                .child(commentId)
                .child(uid)
                .setValue(System.currentTimeMillis())
                .addOnSuccessListener(unused -> {
                    new AlertDialog.Builder(context)
                            .setMessage("Thanks. The comment has been reported.")
                            .setPositiveButton("OK", null)
                            .show();
                });
    }

    /**
     * Writes a new comment under a push key created on the device. Empty or whitespace-only text
     * and a signed-out user both end the method without any write or message.
     */
    private void sendComment() {
        if (commentInput == null) return;

        String text = commentInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) return;

        String uid = auth.getCurrentUser().getUid();
        String userEmail = auth.getCurrentUser().getEmail();
        DatabaseReference commentRef = postsReference.child(postId).child("comments");
        String commentId = commentRef.push().getKey();
        if (commentId == null) return;

        Map<String, Object> commentData = new HashMap<>();
        // The key is also stored inside the record, and the author is stored under both userId and
        // uid, matching the two names addCommentToScreen reads.
        commentData.put("commentId", commentId);
        commentData.put("userId", uid);
        commentData.put("uid", uid);
        commentData.put("userName", userEmail == null ? "Bondi User" : userEmail);
        commentData.put("text", text);
        commentData.put("timestamp", System.currentTimeMillis());
        // Reply fields are added only while a Reply target is set; otherwise the comment is
        // top-level.
        if (!TextUtils.isEmpty(replyToCommentId)) {
            commentData.put("parentCommentId", replyToCommentId);
            commentData.put("replyToUserName", replyToUserName);
        }

        // Input and reply state are cleared only on success, so after a failed write the text and
        // reply target remain for another try.
        commentRef.child(commentId).setValue(commentData)
                .addOnSuccessListener(unused -> {
                    commentInput.setText("");
                    commentInput.clearFocus();
                    replyToCommentId = null;
                    replyToUserName = "";

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e("BONDI_COMMENT", "Comment write failed. postId=" + postId + " uid=" + uid + " commentId=" + commentId, e);
                    Toast.makeText(context, "Comment save failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Returns the first non-empty text found: the node itself when it is a plain string, then the
     * text, comment and message children; otherwise an empty string, which makes
     * addCommentToScreen skip the row.
     */
    private String getCommentText(DataSnapshot commentSnapshot) {
        Object rawValue = commentSnapshot.getValue();
        if (rawValue instanceof String) return (String) rawValue;

        String text = commentSnapshot.child("text").getValue(String.class);
        if (!TextUtils.isEmpty(text)) return text;

        text = commentSnapshot.child("comment").getValue(String.class);
        if (!TextUtils.isEmpty(text)) return text;

        text = commentSnapshot.child("message").getValue(String.class);
        if (!TextUtils.isEmpty(text)) return text;

        return "";
    }

    /**
     * Turns a millisecond timestamp into a short age using whole-unit integer division and 30-day
     * months. For example, 90 seconds gives "1m", 5000 seconds gives 83 minutes and so "1h", and
     * 400 days gives 13 months and so "1y". Zero or negative input gives an empty string.
     */
    private String formatTimeAgo(long timestamp) {
        if (timestamp <= 0) return "";

        // A timestamp ahead of the device clock gives a negative difference, which falls into the
        // "now" case.
        long diffSeconds = (System.currentTimeMillis() - timestamp) / 1000;
        if (diffSeconds < 60) return "now";

        long minutes = diffSeconds / 60;
        if (minutes < 60) return minutes + "m";

        long hours = minutes / 60;
        if (hours < 24) return hours + "h";

        long days = hours / 24;
        if (days < 30) return days + "d";

        long months = days / 30;
        if (months < 12) return months + "mo";

        return (months / 12) + "y";
    }

    private void removeLikesListeners() {
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : likesListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        likesListeners.clear();
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, so " Ann " gives "Ann";
     * if none qualify, it returns an empty string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Corner sizes are given in dp and converted here. setCornerRadii takes an x and y radius for
     * each corner in the order top-left, top-right, bottom-right, bottom-left, so each value
     * appears twice.
     */
    private GradientDrawable createRoundedBackground(
            int color,
            float topLeft,
            float topRight,
            float bottomRight,
            float bottomLeft
    ) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadii(new float[]{
                dp(topLeft), dp(topLeft),
                dp(topRight), dp(topRight),
                dp(bottomRight), dp(bottomRight),
                dp(bottomLeft), dp(bottomLeft)
        });
        return background;
    }

    /**
     * Used as the window background so the root's rounded top corners show instead of the default
     * dialog frame.
     */
    private GradientDrawable createTransparentBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        return background;
    }

    /**
     * Converts dp to pixels and rounds to the nearest integer; at density 2.75, dp(45) is 45 *
     * 2.75 + 0.5 = 124.25, which truncates to 124.
     */
    private int dp(float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
