/*
 * Shows one Page record from Firebase Realtime Database, chosen by the "pageId" intent extra. The
 * signed-in user can follow it, message it, like it, comment on and share its posts, or, as owner,
 * edit it and publish posts. onCreate binds views and checks its inputs. loadPage then keeps a
 * live listener on pages/<pageId>, and each update refreshes the header, the owner or visitor
 * buttons, the follower listener and the Posts tab. The tabs rebuild contentContainer from
 * one-shot reads of pagePosts/<pageId>. Publishing goes from showCreatePostDialog, through the
 * media pickers and back into the dialog, to createPagePost, which uploads any media over HTTP
 * with a Firebase ID token before savePagePost writes the record.
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PageProfileActivity extends AppCompatActivity {

    /**
     * Image limit of 10 × 1024 × 1024 = 10,485,760 bytes, checked in createPagePost against the
     * length of the copied temp file, not against the source URI.
     */
    private static final long MAX_IMAGE_SIZE = 10L * 1024L * 1024L;
    /**
     * Video limit of 100 × 1024 × 1024 = 104,857,600 bytes, applied the same way as MAX_IMAGE_SIZE
     * whenever mediaType is "video".
     */
    private static final long MAX_VIDEO_SIZE = 100L * 1024L * 1024L;
    /**
     * Endpoint that receives the multipart upload in createPagePost; its JSON reply must carry the
     * media URL that is then stored in the post record.
     */
    private static final String AWS_UPLOAD_URL = ServerSetting.url("https://203.0.113.10/api/upload");

    private FirebaseAuth auth;
    /**
     * Database root; every path in this class is built from it, so all reads and writes share one
     * Firebase instance.
     */
    private DatabaseReference root;
    /**
     * Set in onCreate only after pageId and the user are checked, so the methods that use it rely
     * on onCreate having passed those checks.
     */
    private DatabaseReference pageRef;

    private String pageId;
    /**
     * Non-null once onCreate gets past its check, which is why later code calls
     * currentUserId.equals(...) without guarding against null.
     */
    private String currentUserId;
    /**
     * Null until the first loadPage snapshot arrives, then the page's "ownerId" string, or "" when
     * that child is missing; the owner checks and the notification calls read it.
     */
    private String ownerId;
    private ValueEventListener pageListener;
    private ValueEventListener followersListener;

    private ImageView coverImage;
    private ImageView profileImage;
    private TextView pageName;
    private TextView username;
    private TextView category;
    private TextView followers;
    private TextView description;
    private TextView address;
    private TextView website;
    private Button followButton;
    private Button editPageButton;
    private Button createPostButton;
    private TextView tabPosts;
    private TextView tabAbout;
    private TextView tabPhotos;
    private TextView tabReels;
    private TextView tabMentions;
    /**
     * Shared target of every tab; each show* method clears it and refills it, so only one tab's
     * content is ever present.
     */
    private LinearLayout contentContainer;

    /**
     * A single client is reused for every upload, so its connection pool and dispatcher threads
     * are shared.
     */
    private final OkHttpClient uploadHttpClient = new OkHttpClient();
    /**
     * Draft media chosen in a picker; it survives the dialog being dismissed and is cleared only
     * by clearSelectedPostMedia.
     */
    private Uri selectedPostMediaUri;
    private String selectedPostMediaType;
    /**
     * Points at the dialog being shown so the Photo and Video buttons can dismiss it before
     * launching a picker.
     */
    private AlertDialog currentPostDialog;
    /**
     * Holds the typed text while a picker is open, because the dialog and its EditText are
     * discarded and rebuilt when the picker returns.
     */
    private String pendingPostText = "";

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed, before it reaches STARTED, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> postImagePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A null URI means the user backed out of the picker; the dialog is not reopened,
                // but pendingPostText and any earlier selection are kept for the next opening.
                if (uri != null) {
                    selectedPostMediaUri = uri;
                    selectedPostMediaType = "image";
                    // Reopens the post dialog so that it shows "Selected: image" and restores the
                    // text saved before the picker launched.
                    showCreatePostDialog();
                }
            });

    private final ActivityResultLauncher<String> postVideoPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    selectedPostMediaUri = uri;
                    selectedPostMediaType = "video";
                    // Same round trip as the image picker, but tags the draft as "video", so
                    // createPagePost applies the video size limit and extension.
                    showCreatePostDialog();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_profile);

        bindViews();

        auth = FirebaseAuth.getInstance();
        root = FirebaseDatabase.getInstance().getReference();
        currentUserId = auth.getCurrentUser() != null ? auth.getCurrentUser().getUid() : null;
        pageId = getIntent().getStringExtra("pageId");

        // Without a page key or a signed-in user there is no valid database path. finish() does
        // not stop onCreate from running on, so the return is needed to avoid building references
        // from null.
        if (pageId == null || pageId.trim().isEmpty() || currentUserId == null) {
            finish();
            return;
        }

        // Every page field, as well as ownerId, is read from pages/<pageId>.
        pageRef = root.child("pages").child(pageId);

        // Tab listeners are wired before any data arrives; the Posts tab itself is filled only
        // when loadPage's first snapshot calls showPosts.
        setupTabs();
        loadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pageRef != null && pageListener != null) pageRef.removeEventListener(pageListener);
        if (followersListener != null) root.child("pageFollowers").child(pageId).removeEventListener(followersListener);
    }

    private void bindViews() {
        coverImage = findViewById(R.id.coverImage);
        profileImage = findViewById(R.id.profileImage);
        pageName = findViewById(R.id.pageName);
        username = findViewById(R.id.username);
        category = findViewById(R.id.category);
        followers = findViewById(R.id.followers);
        description = findViewById(R.id.description);
        address = findViewById(R.id.address);
        website = findViewById(R.id.website);
        followButton = findViewById(R.id.followButton);
        editPageButton = findViewById(R.id.editPageButton);
        createPostButton = findViewById(R.id.createPostButton);
        tabPosts = findViewById(R.id.tabPosts);
        tabAbout = findViewById(R.id.tabAbout);
        tabPhotos = findViewById(R.id.tabPhotos);
        tabReels = findViewById(R.id.tabReels);
        tabMentions = findViewById(R.id.tabMentions);
        contentContainer = findViewById(R.id.contentContainer);
    }

    private void loadPage() {
        // A persistent listener: it fires once with the current data and again on every change,
        // including saves from showEditPageDialog. Each firing therefore repeats the whole refresh
        // below, including rebuilding the Posts tab.
        pageListener = pageRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node, for example a page deleted while it is open, closes the screen
                // rather than leaving stale fields on show.
                if (!snapshot.exists()) {
                    Toast.makeText(PageProfileActivity.this, "Page not found", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // ownerId is read first because the visibility checks, the follower listener and
                // addPostCard all compare it with currentUserId.
                ownerId = value(snapshot, "ownerId", "");

                pageName.setText(value(snapshot, "pageName", "Unnamed Page"));
                // The "@" becomes part of the TextView text, and showMentions later searches post
                // text for this exact string, "@" included.
                username.setText("@" + value(snapshot, "username", ""));
                category.setText(value(snapshot, "category", ""));
                description.setText(value(snapshot, "description", ""));
                address.setText(value(snapshot, "address", ""));
                website.setText(value(snapshot, "website", ""));

                String profileUrl = value(snapshot, "profileImageUrl", "");
                String coverUrl = value(snapshot, "coverImageUrl", "");

                // An empty URL skips Glide, so the ImageView keeps whatever the layout gives it.
                if (!profileUrl.isEmpty()) {
                    Glide.with(PageProfileActivity.this).load(profileUrl).into(profileImage);
                }

                if (!coverUrl.isEmpty()) {
                    Glide.with(PageProfileActivity.this).load(coverUrl).into(coverImage);
                }

                // Owner mode shows Edit and Create Post and hides Follow; visitors see only
                // Follow. It is recomputed on every snapshot, so a change of ownerId flips the
                // buttons.
                boolean owner = currentUserId.equals(ownerId);
                editPageButton.setVisibility(owner ? View.VISIBLE : View.GONE);
                createPostButton.setVisibility(owner ? View.VISIBLE : View.GONE);
                followButton.setVisibility(owner ? View.GONE : View.VISIBLE);

                editPageButton.setOnClickListener(v -> showEditPageDialog());
                createPostButton.setOnClickListener(v -> showCreatePostDialog());
                // Safe to call on every snapshot because that method adds its button once, guarded
                // by a view tag; the dashboard-or-message role is fixed by the first call.
                setupPageOwnerOrVisitorActions(owner);

                // Replaces the followers listener on each page snapshot; showPosts then
                // rebuilds the Posts tab even if another tab was active.
                loadFollowerStateAndCount();
                showPosts();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // The screen stays open on a read error, with whatever the views last showed.
                Toast.makeText(PageProfileActivity.this, "Could not load Page", Toast.LENGTH_SHORT).show();
            }
        });
    }


    // Inserts a dashboard (owner) or message (visitor) button right above the tab row, once.
    private void setupPageOwnerOrVisitorActions(boolean owner) {
        // Walks the layout by position: content root, then its first ScrollView child, then that
        // view's first child, which must be a LinearLayout. Any step that does not match returns
        // silently, so a layout change drops the button instead of crashing.
        View root = findViewById(android.R.id.content);
        if (!(root instanceof ViewGroup)) return;

        ScrollView pageScroll = null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            if (child instanceof ScrollView) {
                pageScroll = (ScrollView) child;
                break;
            }
        }

        if (pageScroll == null || pageScroll.getChildCount() == 0) return;

        View first = pageScroll.getChildAt(0);
        if (!(first instanceof LinearLayout)) return;

        LinearLayout pageStack = (LinearLayout) first;
        int tabRowIndex = -1;
        for (int i = 0; i < pageStack.getChildCount(); i++) {
            View child = pageStack.getChildAt(i);
            // findViewById on a child searches the child and its descendants, so the tab row is
            // found even when tabPosts sits inside a nested container such as the horizontal
            // scroll view.
            if (child.findViewById(R.id.tabPosts) != null) {
                tabRowIndex = i;
                break;
            }
        }

        // The tag check stops repeat snapshots from inserting a second action box.
        if (tabRowIndex < 0 || pageStack.findViewWithTag("page_owner_visitor_action") != null) return;

        LinearLayout actionBox = new LinearLayout(this);
        actionBox.setOrientation(LinearLayout.HORIZONTAL);
        actionBox.setPadding(dp(12), dp(4), dp(12), dp(8));
        actionBox.setTag("page_owner_visitor_action");

        Button actionButton = new Button(this);
        actionButton.setAllCaps(false);

        if (owner) {
            actionButton.setText("Professional Dashboard");
            actionButton.setOnClickListener(v -> {
                Intent intent = new Intent(PageProfileActivity.this, PageDashboardActivity.class);
                intent.putExtra("pageId", pageId);
                startActivity(intent);
            });
        } else {
            actionButton.setText("Message Page");
            actionButton.setOnClickListener(v -> showMessagePageDialog());
        }

        actionBox.addView(actionButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(46)
        ));

        // Adding at tabRowIndex pushes the tab row down one slot, so the box lands directly above
        // it.
        pageStack.addView(actionBox, tabRowIndex);
    }

    private void showMessagePageDialog() {
        EditText input = new EditText(this);
        input.setHint("Write a message to this Page...");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(4);

        new AlertDialog.Builder(this)
                .setTitle("Message Page")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (dialog, which) -> {
                    // Whitespace-only input trims to empty and is rejected. The standard positive
                    // button closes the dialog either way, so the typed text is lost.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) {
                        Toast.makeText(this, "Message cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sendPageMessage(text);
                })
                .show();
    }

    private void sendPageMessage(String text) {
        if (currentUserId == null || pageId == null) return;

        // Messages are grouped per page and per sender: pageInbox/<pageId>/<senderUid>/<pushKey>.
        // Push keys sort by creation time.
        DatabaseReference messageRef = root.child("pageInbox")
                .child(pageId)
                .child(currentUserId)
                .push();

        Map<String, Object> message = new HashMap<>();
        message.put("senderId", currentUserId);
        message.put("pageId", pageId);
        message.put("text", text);
        message.put("createdAt", System.currentTimeMillis());
        message.put("read", false);

        messageRef.setValue(message)
                .addOnSuccessListener(unused -> {
                    // The owner is notified only after the message write succeeds, and never while
                    // ownerId is still unknown or empty.
                    if (ownerId != null && !ownerId.isEmpty()) {
                        sendPageNotification(ownerId, "New message", "Someone sent a message to your Page.");
                    }
                    Toast.makeText(PageProfileActivity.this, "Message sent", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Toast.makeText(PageProfileActivity.this, "Message failed", Toast.LENGTH_SHORT).show());
    }

    private void sendPageNotification(String receiverId, String title, String body) {
        // A blank receiver would give an empty path segment, so the call returns without writing.
        if (receiverId == null || receiverId.trim().isEmpty()) return;

        // Writes under users/<receiverId>/notifications with a push key. The returned task is not
        // observed, so a failed write passes silently.
        DatabaseReference notificationRef = root.child("users")
                .child(receiverId)
                .child("notifications")
                .push();

        Map<String, Object> notification = new HashMap<>();
        notification.put("type", "page");
        notification.put("senderId", currentUserId);
        notification.put("pageId", pageId);
        notification.put("title", title);
        notification.put("message", body);
        notification.put("createdAt", System.currentTimeMillis());
        notification.put("timestamp", System.currentTimeMillis());
        notification.put("read", false);

        notificationRef.setValue(notification);
    }

    private void loadFollowerStateAndCount() {
        // A live listener on the page's follower set, where each child key is a follower uid
        // (toggleFollow writes true under it). The count is the number of children, so 1,500
        // entries show "1.5K followers".
        DatabaseReference followersRef = root.child("pageFollowers").child(pageId);
        if (followersListener != null) followersRef.removeEventListener(followersListener);
        followersListener = followersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long count = snapshot.getChildrenCount();
                followers.setText(formatCount(count) + " followers");

                // Follow state is shown only to visitors, since the owner's Follow button is
                // hidden in loadPage.
                if (!currentUserId.equals(ownerId)) {
                    boolean following = snapshot.hasChild(currentUserId);
                    followButton.setText(following ? "Following" : "Follow");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read shows a zero count rather than the previous value.
                followers.setText("0 followers");
            }
        });

        // ownerId here comes from the snapshot loadPage just handled, so the listener is only
        // wired when that snapshot says the viewer is not the owner.
        if (!currentUserId.equals(ownerId)) {
            followButton.setOnClickListener(v -> toggleFollow());
        }
    }

    /**
     * Reads the viewer's entry once and then writes the opposite state; the live listener in
     * loadFollowerStateAndCount updates the count and button label afterwards.
     */
    private void toggleFollow() {
        if (currentUserId == null || pageId == null) return;

        DatabaseReference followRef = root.child("pageFollowers")
                .child(pageId)
                .child(currentUserId);

        followRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    followRef.removeValue().addOnSuccessListener(unused ->
                            Toast.makeText(PageProfileActivity.this, "Page unfollowed", Toast.LENGTH_SHORT).show()
                    );
                } else {
                    // true is only a presence marker; the follower count comes from the child
                    // count, not from this value.
                    followRef.setValue(true).addOnSuccessListener(unused -> {
                        if (ownerId != null && !ownerId.isEmpty()) {
                            sendPageNotification(ownerId, "New follower", "Someone started following your Page.");
                        }
                        Toast.makeText(PageProfileActivity.this, "Page followed", Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(PageProfileActivity.this, "Follow action failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupTabs() {
        // All five tabs are forced visible whatever the layout declares.
        tabPosts.setVisibility(View.VISIBLE);
        tabAbout.setVisibility(View.VISIBLE);
        tabPhotos.setVisibility(View.VISIBLE);
        tabReels.setVisibility(View.VISIBLE);
        tabMentions.setVisibility(View.VISIBLE);

        tabPosts.setOnClickListener(v -> showPosts());
        tabAbout.setOnClickListener(v -> showAbout());
        tabPhotos.setOnClickListener(v -> showMediaPosts("Photos", "image"));
        tabReels.setOnClickListener(v -> showMediaPosts("Reels", "video"));
        tabMentions.setOnClickListener(v -> showMentions());

        // Posts is highlighted first, matching the showPosts call that loadPage makes once data
        // arrives.
        setActivePageTab(tabPosts);

        View tabScroll = findViewById(R.id.pageTabsScroll);
        if (tabScroll instanceof HorizontalScrollView) {
            // post() defers the scroll until after layout, when the HorizontalScrollView has a
            // size and scrollTo has an effect.
            tabScroll.post(() -> ((HorizontalScrollView) tabScroll).scrollTo(0, 0));
        }
    }

    /**
     * Highlights one tab and resets the rest; colours are ARGB ints, and null tabs are skipped so
     * a missing view cannot throw.
     */
    private void setActivePageTab(TextView active) {
        TextView[] tabs = new TextView[]{tabPosts, tabAbout, tabPhotos, tabReels, tabMentions};
        for (TextView tab : tabs) {
            if (tab == null) continue;
            boolean selected = tab == active;
            tab.setTextColor(selected ? 0xFF1877F2 : 0xFF444444);
            tab.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            tab.setBackgroundColor(selected ? 0xFFF0F6FF : 0xFFFFFFFF);
        }
    }

    private void showPosts() {
        setActivePageTab(tabPosts);
        // The title is added before the asynchronous read, so it stays while the list loads and
        // above any error text.
        contentContainer.removeAllViews();
        TextView postsTitle = sectionTitle("Posts");
        contentContainer.addView(postsTitle);

        // orderByChild gives ascending createdAt. Firebase orders children with no createdAt
        // first, so after the reverse below they end up last.
        root.child("pagePosts").child(pageId)
                .orderByChild("createdAt")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (isFinishing() || isDestroyed() || contentContainer.getChildAt(0) != postsTitle) return;
                        if (!snapshot.exists()) {
                            contentContainer.addView(emptyText("No Page posts yet."));
                            return;
                        }

                        List<DataSnapshot> posts = new ArrayList<>();
                        for (DataSnapshot post : snapshot.getChildren()) {
                            posts.add(post);
                        }
                        // Reversing the ascending order puts the newest post at the top.
                        Collections.reverse(posts);

                        if (posts.isEmpty()) {
                            contentContainer.addView(emptyText("No Page posts yet."));
                            return;
                        }

                        for (DataSnapshot post : posts) {
                            addPostCard(post);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if (contentContainer.getChildAt(0) == postsTitle) contentContainer.addView(emptyText("Could not load Page posts."));
                    }
                });
    }

    /**
     * Builds a card and appends it to contentContainer. Both the Posts and Mentions tabs use it,
     * so the order of calls decides the order on screen.
     */
    private void addPostCard(DataSnapshot post) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackgroundColor(0xFFFFFFFF);
        card.setElevation(dp(2));

        TextView name = new TextView(this);
        // The author line copies the Page name currently in the header, not a value stored in the
        // post.
        name.setText(pageName.getText().toString());
        name.setTextSize(16);
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        name.setTextColor(0xFF111111);
        card.addView(name);

        TextView time = new TextView(this);
        // number() returns 0 for a missing or non-numeric createdAt, and formatPostTime turns 0
        // into an empty line.
        long createdAt = number(post.child("createdAt").getValue());
        time.setText(formatPostTime(createdAt));
        time.setTextSize(12);
        time.setTextColor(0xFF777777);
        time.setPadding(0, dp(2), 0, dp(8));
        card.addView(time);

        String text = value(post, "text", "");
        if (!text.isEmpty()) {
            TextView body = new TextView(this);
            body.setText(text);
            body.setTextSize(16);
            body.setTextColor(0xFF222222);
            body.setPadding(0, 0, 0, dp(10));
            card.addView(body);
        }

        String mediaUrl = value(post, "mediaUrl", "");
        // Falls back from "mediaType" to "type" and then to "text"; a post holding only type
        // "video" and a mediaUrl therefore renders as a video.
        String mediaType = value(post, "mediaType", value(post, "type", "text"));

        if (!mediaUrl.isEmpty() && "image".equalsIgnoreCase(mediaType)) {
            ImageView image = new ImageView(this);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(240)
            );
            image.setLayoutParams(imageParams);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(PageProfileActivity.this).load(mediaUrl).into(image);
            card.addView(image);
        } else if (!mediaUrl.isEmpty() && "video".equalsIgnoreCase(mediaType)) {
            VideoView video = new VideoView(this);
            LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(240)
            );
            video.setLayoutParams(videoParams);
            video.setVideoURI(Uri.parse(mediaUrl));
            video.setOnPreparedListener(mp -> mp.setLooping(false));
            // Rewinding on completion lets the next Play tap start again from the beginning.
            video.setOnCompletionListener(mp -> video.seekTo(0));
            card.addView(video);

            Button playButton = new Button(this);
            playButton.setText("\u25b6 Play Video");
            playButton.setAllCaps(false);
            // One button toggles playback; its label stays "Play Video" whether the video is
            // playing or paused.
            playButton.setOnClickListener(v -> {
                if (video.isPlaying()) video.pause();
                else video.start();
            });
            card.addView(playButton);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(6), 0, 0);

        Button like = actionButton("Like");
        Button comment = actionButton("Comment");
        Button share = actionButton("Share");

        String postId = post.getKey();
        // Live listener on the viewer's own like entry. Its label uses the like total the likes
        // listener below last counted, which starts from this card's stored likeCount.
        DatabaseReference likeRef = root.child("pagePosts").child(pageId).child(postId).child("likes").child(currentUserId);
        long[] likeTotal = {number(post.child("likeCount").getValue())};

        ValueEventListener likeListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                like.setText((snapshot.exists() ? "Liked " : "Like ") + formatCount(likeTotal[0]));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };

        // Live listener on the whole likes node: the label comes from the number of child uids, so
        // three likes including the viewer show "Liked 3". Both listeners write to the same
        // button.
        DatabaseReference likesRef = root.child("pagePosts").child(pageId).child(postId).child("likes");
        ValueEventListener likesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        boolean liked = snapshot.hasChild(currentUserId);
                        likeTotal[0] = snapshot.getChildrenCount();
                        like.setText((liked ? "Liked " : "Like ") + formatCount(likeTotal[0]));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                };

        // Both listeners stay attached only while the card is on screen.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                likeRef.addValueEventListener(likeListener);
                likesRef.addValueEventListener(likesListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                likeRef.removeEventListener(likeListener);
                likesRef.removeEventListener(likesListener);
            }
        });

        like.setOnClickListener(v -> togglePostLike(postId));
        comment.setOnClickListener(v -> showComments(postId));
        share.setOnClickListener(v -> sharePagePost(post));

        // Width 0 with weight 1 splits the row evenly: three buttons for visitors, five when Edit
        // and Delete are added.
        actions.addView(like, new LinearLayout.LayoutParams(0, dp(44), 1));
        actions.addView(comment, new LinearLayout.LayoutParams(0, dp(44), 1));
        actions.addView(share, new LinearLayout.LayoutParams(0, dp(44), 1));

        // Edit and Delete appear only when the viewer owns the Page and also wrote this post; both
        // ids must match currentUserId.
        if (currentUserId.equals(ownerId) && currentUserId.equals(value(post, "ownerId", ""))) {
            Button edit = actionButton("Edit");
            Button delete = actionButton("Delete");

            edit.setOnClickListener(v -> showEditPostDialog(post));
            delete.setOnClickListener(v -> deletePagePost(postId));

            actions.addView(edit, new LinearLayout.LayoutParams(0, dp(44), 1));
            actions.addView(delete, new LinearLayout.LayoutParams(0, dp(44), 1));
        }

        card.addView(actions);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dp(12), dp(6), dp(12), dp(8));
        card.setLayoutParams(params);

        contentContainer.addView(card);
    }

    /**
     * Zeroing both minimums (TextView's setMinHeight and View's setMinimumHeight) lets the 44dp
     * height in the row's layout params take effect instead of the button background's minimum.
     */
    private Button actionButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        return button;
    }

    /**
     * Same read-then-toggle pattern as toggleFollow, on pagePosts/<pageId>/<postId>/likes/<uid>.
     * Only failures are reported; the card's live listeners update the label.
     */
    private void togglePostLike(String postId) {
        if (postId == null || currentUserId == null) return;

        DatabaseReference likeRef = root.child("pagePosts")
                .child(pageId)
                .child(postId)
                .child("likes")
                .child(currentUserId);

        likeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    likeRef.removeValue().addOnFailureListener(e ->
                            Toast.makeText(PageProfileActivity.this, "Unlike failed: " + e.getMessage(), Toast.LENGTH_LONG).show()
                    );
                } else {
                    likeRef.setValue(true).addOnFailureListener(e ->
                            Toast.makeText(PageProfileActivity.this, "Like failed: " + e.getMessage(), Toast.LENGTH_LONG).show()
                    );
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(PageProfileActivity.this, "Like action failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog is shown straight away while comments load asynchronously into commentsBox.
     * Comments appear in ascending createdAt order, the oldest first.
     */
    private void showComments(String postId) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        box.setPadding(pad, 0, pad, 0);

        LinearLayout commentsBox = new LinearLayout(this);
        commentsBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(commentsBox);

        EditText commentInput = new EditText(this);
        commentInput.setHint("Write a comment...");
        commentInput.setMinLines(2);
        box.addView(commentInput);

        DatabaseReference commentsRef = root.child("pagePosts").child(pageId).child(postId).child("comments");
        commentsRef.orderByChild("createdAt").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot comment : snapshot.getChildren()) {
                    TextView line = new TextView(PageProfileActivity.this);
                    String text = value(comment, "text", "");
                    long commentTime = number(comment.child("createdAt").getValue());
                    // Each line shows the comment text and then its relative time; the author's
                    // userId is stored but not shown.
                    line.setText(text + "\n" + formatPostTime(commentTime));
                    line.setTextSize(14);
                    line.setPadding(0, dp(8), 0, dp(8));
                    commentsBox.addView(line);
                }

                // The placeholder is added only after the loop, so it appears exactly when the
                // node has no children.
                if (commentsBox.getChildCount() == 0) {
                    commentsBox.addView(emptyText("No comments yet."));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Comments")
                .setView(box)
                .setNegativeButton("Close", null)
                .setPositiveButton("Comment", null)
                .create();

        // Replacing the positive button's handler after show stops the automatic dismiss, so an
        // empty comment keeps the dialog open with an error on the field.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = commentInput.getText().toString().trim();
            if (text.isEmpty()) {
                commentInput.setError("Write a comment");
                return;
            }

            DatabaseReference commentRef = commentsRef.push();
            Map<String, Object> comment = new HashMap<>();
            comment.put("userId", currentUserId);
            comment.put("text", text);
            comment.put("createdAt", System.currentTimeMillis());

            // After a successful write the dialog is closed and rebuilt by calling showComments
            // again, which re-reads the list with the new comment included.
            commentRef.setValue(comment).addOnSuccessListener(unused -> {
                dialog.dismiss();
                showComments(postId);
            });
        }));

        dialog.show();
    }

    private void sharePagePost(DataSnapshot post) {
        // The shared text is the Page name, a blank line and the post text; the media URL is not
        // included.
        String text = pageName.getText().toString() + "\n\n" + value(post, "text", "");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, "Share Page post"));
    }

    private void deletePagePost(String postId) {
        new AlertDialog.Builder(this)
                .setTitle("Delete post?")
                .setMessage("This Page post will be permanently deleted.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> {
                    // Removes the whole post node, including its likes and comments children, and
                    // then rebuilds the Posts tab.
                    root.child("pagePosts").child(pageId).child(postId).removeValue()
                            .addOnSuccessListener(unused -> {
                                Toast.makeText(PageProfileActivity.this, "Post deleted", Toast.LENGTH_SHORT).show();
                                showPosts();
                            });
                })
                .show();
    }

    private void showEditPostDialog(DataSnapshot post) {
        EditText input = new EditText(this);
        input.setText(value(post, "text", ""));
        input.setMinLines(4);

        new AlertDialog.Builder(this)
                .setTitle("Edit Page post")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    // Only the text child is overwritten, with media and counters left alone. An
                    // empty field stores an empty string, and the card then omits its body line.
                    root.child("pagePosts").child(pageId).child(post.getKey()).child("text")
                            .setValue(input.getText().toString().trim())
                            .addOnSuccessListener(unused -> {
                                Toast.makeText(PageProfileActivity.this, "Post updated", Toast.LENGTH_SHORT).show();
                                showPosts();
                            });
                })
                .show();
    }

    /**
     * Firebase returns numbers as Long or Double, so any Number is narrowed with longValue();
     * anything else, including null, becomes 0.
     */
    private long number(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        return 0L;
    }

    private String formatPostTime(long timestamp) {
        // Zero or negative times, as produced by number() for missing data, show as an empty
        // string.
        if (timestamp <= 0) return "";
        // Relative to now with minute resolution, giving strings such as "5 minutes ago" instead
        // of seconds.
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }


    /**
     * Builds the About tab from the header TextViews without a database read, so it shows the last
     * loaded values, for example the already formatted "1.5K followers".
     */
    private void showAbout() {
        setActivePageTab(tabAbout);
        contentContainer.removeAllViews();
        contentContainer.addView(sectionTitle("About"));
        contentContainer.addView(infoRow("Category", category.getText().toString()));
        contentContainer.addView(infoRow("Description", description.getText().toString()));
        contentContainer.addView(infoRow("Address", address.getText().toString()));
        contentContainer.addView(infoRow("Website", website.getText().toString()));
        contentContainer.addView(infoRow("Followers", followers.getText().toString()));
    }

    /**
     * Replaces the content with a title and a message but does not change the highlighted tab.
     */
    private void showPlaceholder(String title, String message) {
        contentContainer.removeAllViews();
        contentContainer.addView(sectionTitle(title));
        contentContainer.addView(emptyText(message));
    }

    private void showMediaPosts(String title, String mediaType) {
        // Any mediaType other than "image" highlights the Reels tab.
        setActivePageTab("image".equalsIgnoreCase(mediaType) ? tabPhotos : tabReels);
        contentContainer.removeAllViews();
        TextView mediaTitle = sectionTitle(title);
        contentContainer.addView(mediaTitle);

        root.child("pagePosts").child(pageId)
                .orderByChild("createdAt")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (isFinishing() || isDestroyed() || contentContainer.getChildAt(0) != mediaTitle) return;
                        List<DataSnapshot> results = new ArrayList<>();
                        for (DataSnapshot post : snapshot.getChildren()) {
                            // Uses the same "mediaType", then "type", fallback as addPostCard, and
                            // filtering is case-insensitive, so "IMAGE" matches "image".
                            String type = value(post, "mediaType", value(post, "type", "text"));
                            if (mediaType.equalsIgnoreCase(type)) results.add(post);
                        }
                        Collections.reverse(results);

                        if (results.isEmpty()) {
                            // The title is lowercased into the message, giving "No photos yet." or
                            // "No reels yet."
                            contentContainer.addView(emptyText("No " + title.toLowerCase() + " yet."));
                            return;
                        }

                        for (DataSnapshot post : results) {
                            addMediaCard(post, mediaType);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if (contentContainer.getChildAt(0) == mediaTitle) contentContainer.addView(emptyText("Could not load " + title + "."));
                    }
                });
    }

    private void addMediaCard(DataSnapshot post, String mediaType) {
        String mediaUrl = value(post, "mediaUrl", "");
        // Posts without a URL are dropped here; if every match lacks one, the tab shows only its
        // title.
        if (mediaUrl.isEmpty()) return;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFFFFFFFF);

        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Photos get 170dp tiles and reels 230dp tiles.
        int height = "image".equalsIgnoreCase(mediaType) ? dp(170) : dp(230);
        card.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        String captionText = value(post, "text", "");
        if (!captionText.isEmpty()) {
            TextView caption = new TextView(this);
            caption.setText(captionText);
            caption.setTextSize(14);
            caption.setTextColor(0xFF222222);
            caption.setPadding(dp(10), dp(8), dp(10), dp(8));
            card.addView(caption);
        }

        if ("image".equalsIgnoreCase(mediaType)) {
            Glide.with(this).load(mediaUrl).into(preview);
        } else {
            // Reels use the same Glide load into the preview as photos, with a "Watch Reel" label
            // added below it.
            Glide.with(this).load(mediaUrl).into(preview);
            TextView play = new TextView(this);
            play.setText("\u25b6  Watch Reel");
            play.setTextSize(14);
            play.setGravity(Gravity.CENTER);
            play.setPadding(0, dp(8), 0, dp(8));
            card.addView(play);
        }

        // Tapping anywhere on the card opens the full viewer dialog for that post.
        card.setOnClickListener(v -> showPostViewer(post, mediaType));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(8), dp(6), dp(8), dp(6));
        contentContainer.addView(card, params);
    }

    private void showPostViewer(DataSnapshot post, String mediaType) {
        String mediaUrl = value(post, "mediaUrl", "");
        String captionText = value(post, "text", "");

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);

        if ("image".equalsIgnoreCase(mediaType)) {
            ImageView image = new ImageView(this);
            // CENTER_INSIDE on black shows the whole image letterboxed, unlike the cropped tile.
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setBackgroundColor(0xFF000000);
            box.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
            Glide.with(this).load(mediaUrl).into(image);
        } else {
            VideoView video = new VideoView(this);
            video.setVideoURI(Uri.parse(mediaUrl));
            // The video starts as soon as it is prepared; it has no controls, and closing the
            // dialog is the only way to stop it.
            video.setOnPreparedListener(mp -> {
                mp.setLooping(false);
                video.start();
            });
            box.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        }

        TextView caption = new TextView(this);
        caption.setText(captionText.isEmpty() ? "" : captionText);
        caption.setTextSize(16);
        caption.setPadding(dp(16), dp(12), dp(16), dp(12));
        box.addView(caption);

        new AlertDialog.Builder(this)
                .setTitle("image".equalsIgnoreCase(mediaType) ? "Photo" : "Reel")
                .setView(box)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Searches only this Page's own posts, client-side, for its handle or name in the post text.
     */
    private void showMentions() {
        setActivePageTab(tabMentions);
        contentContainer.removeAllViews();
        TextView mentionsTitle = sectionTitle("Mentions");
        contentContainer.addView(mentionsTitle);

        DatabaseReference mentionsRef = root.child("pagePosts").child(pageId);
        // This text includes the "@" that loadPage prepends, so a page with username "cafe"
        // matches only text containing "@cafe". The name match is a plain case-insensitive
        // substring.
        String searchName = username.getText().toString().trim().toLowerCase();
        String searchPage = pageName.getText().toString().trim().toLowerCase();

        mentionsRef.orderByChild("createdAt").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (isFinishing() || isDestroyed() || contentContainer.getChildAt(0) != mentionsTitle) return;
                List<DataSnapshot> mentions = new ArrayList<>();

                for (DataSnapshot post : snapshot.getChildren()) {
                    String text = value(post, "text", "").toLowerCase();
                    boolean matchUsername = searchName.length() > 1 && text.contains(searchName);
                    boolean matchPageName = !searchPage.isEmpty() && text.contains(searchPage);
                    if (matchUsername || matchPageName) {
                        mentions.add(post);
                    }
                }

                // Reversed so that the newest matching post comes first, as in showPosts.
                Collections.reverse(mentions);

                if (mentions.isEmpty()) {
                    contentContainer.addView(emptyText("No mentions yet."));
                    return;
                }

                for (DataSnapshot post : mentions) {
                    addPostCard(post);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (contentContainer.getChildAt(0) == mentionsTitle) contentContainer.addView(emptyText("Could not load mentions."));
            }
        });
    }

    /**
     * Rebuilt from scratch on every call: it restores pendingPostText with the cursor at the end
     * and shows the current media selection.
     */
    private void showCreatePostDialog() {
        EditText inputText = new EditText(this);
        inputText.setHint("Write something as this Page...");
        inputText.setGravity(Gravity.TOP);
        inputText.setMinLines(5);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputText.setText(pendingPostText);
        inputText.setSelection(inputText.getText().length());

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        box.setPadding(pad, 0, pad, 0);
        box.addView(inputText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView mediaStatus = new TextView(this);
        mediaStatus.setText(selectedPostMediaUri == null ? "No photo/video selected" : "Selected: " + selectedPostMediaType);
        mediaStatus.setTextSize(14);
        mediaStatus.setTextColor(0xFF666666);
        mediaStatus.setPadding(0, dp(10), 0, dp(10));
        box.addView(mediaStatus);

        LinearLayout mediaActions = new LinearLayout(this);
        mediaActions.setOrientation(LinearLayout.HORIZONTAL);

        Button photoButton = new Button(this);
        photoButton.setText("Photo");
        photoButton.setAllCaps(false);
        photoButton.setOnClickListener(v -> {
            // Saves the text and dismisses the dialog before launching; the picker callback
            // reopens a new dialog with that text restored.
            pendingPostText = inputText.getText().toString();
            if (currentPostDialog != null) currentPostDialog.dismiss();
            postImagePicker.launch("image/*");
        });

        Button videoButton = new Button(this);
        videoButton.setText("Video");
        videoButton.setAllCaps(false);
        videoButton.setOnClickListener(v -> {
            pendingPostText = inputText.getText().toString();
            if (currentPostDialog != null) currentPostDialog.dismiss();
            postVideoPicker.launch("video/*");
        });

        mediaActions.addView(photoButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        mediaActions.addView(videoButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        box.addView(mediaActions);

        currentPostDialog = new AlertDialog.Builder(this)
                .setTitle("Create Page Post")
                .setView(box)
                .setNegativeButton("Cancel", (dialog, which) -> clearSelectedPostMedia())
                .setPositiveButton("Post", null)
                .create();

        // The Post handler is set after show so that a failed check leaves the dialog open.
        currentPostDialog.setOnShowListener(dialogInterface -> {
            Button positive = currentPostDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> {
                String text = inputText.getText().toString().trim();
                // A post needs text or media: whitespace-only text with a picked image passes,
                // while both missing sets an error.
                if (text.isEmpty() && selectedPostMediaUri == null) {
                    inputText.setError("Write something or select a photo/video");
                    return;
                }

                // The text is cleared only once the post is accepted; the media selection is
                // passed on and cleared by savePagePost after a successful write.
                pendingPostText = "";
                currentPostDialog.dismiss();
                createPagePost(text, selectedPostMediaUri, selectedPostMediaType);
            });
        });

        currentPostDialog.show();
    }

    /**
     * Resets the whole draft. It runs on Cancel and after a successful save, so a failed save
     * keeps the picked media for another try.
     */
    private void clearSelectedPostMedia() {
        selectedPostMediaUri = null;
        selectedPostMediaType = null;
        pendingPostText = "";
        currentPostDialog = null;
    }

    /**
     * Text-only posts go straight to savePagePost. Media posts are checked, then go through an ID
     * token, a temp-file copy on a worker thread, a size check, a multipart upload and a JSON
     * parse, and are finally saved under a post key reserved here.
     */
    private void createPagePost(String text, Uri mediaUri, String mediaType) {
        if (currentUserId == null || pageId == null) {
            Toast.makeText(this, "Login or Page information missing", Toast.LENGTH_LONG).show();
            return;
        }

        if (mediaUri == null) {
            savePagePost(text, "", "text");
            return;
        }

        // Only the two tags the pickers set are accepted, so the size-limit and extension choices
        // below have just two cases.
        if (!"image".equals(mediaType) && !"video".equals(mediaType)) {
            Toast.makeText(this, "Unsupported media type", Toast.LENGTH_LONG).show();
            return;
        }

        if (auth.getCurrentUser() == null) {
            Toast.makeText(this, "Please sign in again", Toast.LENGTH_LONG).show();
            return;
        }

        // Indeterminate and not cancelable (last argument false); every exit path below dismisses
        // it.
        ProgressDialog progressDialog = ProgressDialog.show(this, "Publishing Page Post", "Uploading to Bondi server...", true, false);
        // push().getKey() generates a key locally without writing anything. It is reserved now so
        // the same id goes into the upload form and later into the saved record.
        String postId = root.child("pagePosts").child(pageId).push().getKey();
        if (postId == null) {
            progressDialog.dismiss();
            Toast.makeText(this, "Could not create post ID", Toast.LENGTH_LONG).show();
            return;
        }

        // getIdToken(false) returns the cached token unless it has expired, so most uploads avoid
        // a network refresh.
        auth.getCurrentUser().getIdToken(false)
                .addOnSuccessListener(tokenResult -> {
                    String firebaseToken = tokenResult != null ? tokenResult.getToken() : null;
                    if (TextUtils.isEmpty(firebaseToken)) {
                        progressDialog.dismiss();
                        Toast.makeText(this, "Firebase login token \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Copy the picked media to a temp file off the main thread, then upload it.
                    new Thread(() -> {
                        // Declared outside the try so the catch block can delete a partly written
                        // file.
                        File tempFile = null;
                        try {
                            String mimeType = getContentResolver().getType(mediaUri);
                            // When the resolver reports no MIME type, the tag picks a default:
                            // image/jpeg for images, video/mp4 for videos.
                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = "image".equals(mediaType) ? "image/jpeg" : "video/mp4";
                            }
                            String extension = "image".equals(mediaType) ? ".jpg" : ".mp4";
                            // A unique file in the app cache; its generated name is sent as the
                            // multipart filename.
                            tempFile = File.createTempFile("bondi_page_", extension, getCacheDir());
                            try (InputStream inputStream = getContentResolver().openInputStream(mediaUri);
                                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                                if (inputStream == null) throw new IOException("Selected media file \u09aa\u09dc\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be");
                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, read);
                            }

                            // An empty copy counts as an error, so zero-byte media never reaches
                            // the server.
                            if (!tempFile.exists() || tempFile.length() <= 0) {
                                throw new IOException("Selected media file \u0996\u09be\u09b2\u09bf \u09ac\u09be \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf");
                            }

                            long maxSize = "image".equals(mediaType) ? MAX_IMAGE_SIZE : MAX_VIDEO_SIZE;
                            // Checked after the full copy; for example a 12 MB image is 12,582,912
                            // bytes, more than 10,485,760, so it throws, and the catch below
                            // deletes the file and shows the message.
                            if (tempFile.length() > maxSize) {
                                throw new IOException("image".equals(mediaType)
                                        ? "Image \u09b8\u09b0\u09cd\u09ac\u09cb\u099a\u09cd\u099a 10MB \u09b9\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7"
                                        : "Video \u09b8\u09b0\u09cd\u09ac\u09cb\u099a\u09cd\u099a 100MB \u09b9\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7");
                            }

                            // The body reads from the temp file, which must therefore exist until
                            // OkHttp has sent it; it is deleted only in the callbacks.
                            RequestBody fileBody = RequestBody.create(tempFile, MediaType.parse(mimeType));
                            MultipartBody multipartBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("file", tempFile.getName(), fileBody)
                                    .addFormDataPart("userId", currentUserId)
                                    .addFormDataPart("postId", postId)
                                    .addFormDataPart("mediaType", mediaType)
                                    .build();

                            // The Firebase ID token goes in a Bearer Authorization header; userId,
                            // postId and mediaType go as form fields beside the file.
                            Request request = new Request.Builder()
                                    .url(AWS_UPLOAD_URL)
                                    .header("Authorization", "Bearer " + firebaseToken)
                                    .post(multipartBody)
                                    .build();

                            // A final copy is needed because tempFile is reassigned and so cannot
                            // be captured by the anonymous callback.
                            final File cleanupFile = tempFile;
                            // enqueue returns at once and the callbacks run on OkHttp's threads,
                            // so the worker thread ends here and all UI work below goes through
                            // runOnUiThread.
                            uploadHttpClient.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    if (cleanupFile.exists()) cleanupFile.delete();
                                    runOnUiThread(() -> {
                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                        Toast.makeText(PageProfileActivity.this, "AWS upload failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    });
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                    // The body is read before anything else because it can be
                                    // consumed only once; the temp file is deleted as soon as any
                                    // response arrives.
                                    String bodyText = response.body() != null ? response.body().string() : "";
                                    if (cleanupFile.exists()) cleanupFile.delete();

                                    // try-with-resources closes the response on every path,
                                    // including the early return for error codes.
                                    try (Response closableResponse = response) {
                                        if (!closableResponse.isSuccessful()) {
                                            final int code = closableResponse.code();
                                            runOnUiThread(() -> {
                                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                                // A 401 status gets an extra message appended; all
                                                // other codes show only the number.
                                                Toast.makeText(PageProfileActivity.this, "AWS server error: " + code + (code == 401 ? " \u2014 \u0986\u09ac\u09be\u09b0 Login \u0995\u09b0\u09c1\u09a8" : ""), Toast.LENGTH_LONG).show();
                                            });
                                            return;
                                        }

                                        JSONObject reply = new JSONObject(bodyText);
                                        // A missing "success" counts as success. The URL is taken
                                        // from the first non-empty key among mediaUrl, url,
                                        // fileUrl and path.
                                        boolean success = reply.optBoolean("success", true);
                                        String mediaUrl = reply.optString("mediaUrl", "");
                                        if (TextUtils.isEmpty(mediaUrl)) mediaUrl = reply.optString("url", "");
                                        if (TextUtils.isEmpty(mediaUrl)) mediaUrl = reply.optString("fileUrl", "");
                                        if (TextUtils.isEmpty(mediaUrl)) mediaUrl = reply.optString("path", "");
                                        // The URL check runs before the success check, so a failed
                                        // reply without a URL reports the missing URL rather than
                                        // the server's message.
                                        if (TextUtils.isEmpty(mediaUrl)) throw new IOException("AWS response-\u098f media URL \u09a8\u09c7\u0987");
                                        // Relative paths are served from the media host.
                                        String fullMediaUrl = mediaUrl.startsWith("/") ? ServerSetting.url("https://media.example" + mediaUrl) : mediaUrl;
                                        if (!success) throw new IOException(reply.optString("message", "AWS upload failed"));
                                        runOnUiThread(() -> {
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                            // Saving happens on the UI thread under the key
                                            // reserved before the upload, so the stored record
                                            // uses the same id that was sent to the server.
                                            savePagePost(text, fullMediaUrl, mediaType, postId);
                                        });
                                    } catch (Exception parseError) {
                                        runOnUiThread(() -> {
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                            Toast.makeText(PageProfileActivity.this, "AWS response error: " + parseError.getMessage(), Toast.LENGTH_LONG).show();
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Covers failures before enqueue: resolver errors, copy errors, the
                            // empty and size checks, and request building.
                            if (tempFile != null && tempFile.exists()) tempFile.delete();
                            runOnUiThread(() -> {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                Toast.makeText(PageProfileActivity.this, "Media file error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            });
                        }
                    }).start();
                })
                .addOnFailureListener(e -> {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    Toast.makeText(PageProfileActivity.this, "Firebase token error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    private void savePagePost(String text, String mediaUrl, String mediaType) {
        // Text-only posts reserve their key here; media posts reserve theirs earlier in
        // createPagePost.
        String postId = root.child("pagePosts").child(pageId).push().getKey();
        if (postId == null) {
            Toast.makeText(this, "Could not create post ID", Toast.LENGTH_LONG).show();
            return;
        }

        savePagePost(text, mediaUrl, mediaType, postId);
    }

    private void savePagePost(String text, String mediaUrl, String mediaType, String postId) {
        // setValue below replaces the whole node, so any likes or comments under this key would be
        // overwritten; new keys have none.
        DatabaseReference postRef = root.child("pagePosts").child(pageId).child(postId);

        Map<String, Object> post = new HashMap<>();
        post.put("ownerId", currentUserId);
        post.put("pageId", pageId);
        post.put("text", text == null ? "" : text);
        post.put("mediaUrl", mediaUrl != null ? mediaUrl : "");
        // Nulls become "text", and "type" is written with the same value, so readers that fall
        // back to "type" get the same answer.
        post.put("mediaType", mediaType == null ? "text" : mediaType);
        long now = System.currentTimeMillis();
        // createdAt is what the tabs order by; timestamp holds the same moment.
        post.put("createdAt", now);
        post.put("timestamp", now);
        post.put("type", mediaType == null ? "text" : mediaType);
        // "aws" marks any post with a non-empty media URL; text-only posts are stored as "none".
        post.put("storage", mediaUrl != null && !mediaUrl.isEmpty() ? "aws" : "none");
        post.put("likeCount", 0);
        post.put("commentCount", 0);

        postRef.setValue(post)
                .addOnSuccessListener(unused -> {
                    clearSelectedPostMedia();
                    Toast.makeText(PageProfileActivity.this, "Page post published", Toast.LENGTH_SHORT).show();
                    // Reloads the Posts tab so the new post shows at the top even when another tab
                    // was open.
                    showPosts();
                })
                .addOnFailureListener(e ->
                        Toast.makeText(PageProfileActivity.this, "Post failed: " + e.getMessage(), Toast.LENGTH_LONG).show()
                );
    }


    /**
     * Prefills from the header TextViews and saves five keys with updateChildren; username, images
     * and ownerId are left alone. loadPage's live listener then redraws the header.
     */
    private void showEditPageDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        box.setPadding(pad, 0, pad, 0);

        EditText name = field("Page name", pageName.getText().toString());
        EditText cat = field("Category", category.getText().toString());
        EditText desc = field("Description", description.getText().toString());
        EditText addr = field("Address", address.getText().toString());
        EditText web = field("Website", website.getText().toString());

        box.addView(name);
        box.addView(cat);
        box.addView(desc);
        box.addView(addr);
        box.addView(web);

        new AlertDialog.Builder(this)
                .setTitle("Edit Page")
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    Map<String, Object> updates = new HashMap<>();
                    // A cleared name is stored as "", which is a string, so loadPage shows an
                    // empty name instead of the "Unnamed Page" fallback meant for a missing key.
                    updates.put("pageName", name.getText().toString().trim());
                    updates.put("category", cat.getText().toString().trim());
                    updates.put("description", desc.getText().toString().trim());
                    updates.put("address", addr.getText().toString().trim());
                    updates.put("website", web.getText().toString().trim());

                    pageRef.updateChildren(updates)
                            .addOnSuccessListener(unused -> Toast.makeText(this, "Page updated", Toast.LENGTH_SHORT).show())
                            .addOnFailureListener(e -> Toast.makeText(this, "Update failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
                })
                .show();
    }

    /**
     * Builds a prefilled EditText whose hint doubles as its label; setSingleLine(false) lets long
     * values wrap.
     */
    private EditText field(String label, String value) {
        EditText input = new EditText(this);
        input.setHint(label);
        input.setText(value);
        input.setSingleLine(false);
        input.setPadding(0, dp(8), 0, dp(8));
        return input;
    }

    /**
     * Heading added at the top of each tab's content.
     */
    private TextView sectionTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(20);
        title.setTextColor(0xFF111111);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(dp(16), dp(16), dp(16), dp(10));
        return title;
    }

    private TextView infoRow(String label, String valueText) {
        TextView row = new TextView(this);
        // The label and value are on separate lines; a null value shows as blank.
        row.setText(label + "\n" + (valueText == null ? "" : valueText));
        row.setTextSize(16);
        row.setTextColor(0xFF333333);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        return row;
    }

    /**
     * Builds a framed TextView card with its own full-width layout params, so it can be added to
     * contentContainer directly.
     */
    private TextView postCard(String text) {
        TextView card = new TextView(this);
        card.setText(text);
        card.setTextSize(16);
        card.setTextColor(0xFF222222);
        card.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        card.setPadding(dp(16), dp(18), dp(16), dp(18));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dp(12), dp(6), dp(12), dp(6));
        card.setLayoutParams(params);

        return card;
    }

    /**
     * Centred grey message used for empty lists and load errors.
     */
    private TextView emptyText(String text) {
        TextView empty = new TextView(this);
        empty.setText(text);
        empty.setTextSize(15);
        empty.setTextColor(0xFF777777);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(20), dp(40), dp(20), dp(40));
        return empty;
    }

    private String value(DataSnapshot snapshot, String key, String fallback) {
        // Returns the fallback when the child is missing or holds null.
        String result = snapshot.child(key).getValue(String.class);
        return result != null ? result : fallback;
    }

    /**
     * One decimal with K or M: 999 stays "999", 1,500 gives "1.5K", 2,345,678 gives "2.3M".
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    private String formatCount(long count) {
        if (count >= 1_000_000) return String.format("%.1fM", count / 1_000_000.0);
        if (count >= 1_000) return String.format("%.1fK", count / 1_000.0);
        return String.valueOf(count);
    }

    private int dp(int dp) {
        // Converts density-independent pixels to pixels and rounds; for example 12dp at density
        // 2.75 is 33 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
