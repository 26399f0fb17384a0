/*
 * Shows one user's profile from the Firebase Realtime Database and lets the signed-in viewer act
 * on it. onCreate settles the viewer id (userId) and the shown id (profileUserId), binds views,
 * wires listeners and starts four loads: profile fields, stats, friend cards and posts. Those
 * loads share friendCount, postCount and profilePosts. Profile and cover images are stored as
 * media keys and shown through short-lived URLs from a backend. The upload path is presign, then
 * PUT, then key save, then signed-URL refresh, and mediaLoadGeneration drops stale results. Video
 * posts share one ExoPlayer, which a 250 ms main-thread loop gives to whichever card is at least
 * half visible.
 */
package com.lanvarex.bondi;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Request codes handed to startActivityForResult. onActivityResult tells the edit-profile
     * return apart from the two photo picks only by these values, so all three must stay distinct.
     */
    private static final int PICK_PROFILE_PHOTO = 1001;
    private static final int PICK_COVER_PHOTO = 1002;
    private static final int EDIT_PROFILE_REQUEST = 5001;

    /**
     * Base of every backend call in this class. The signed image URL endpoint and the profile and
     * cover presign endpoints are all built by appending a path to it.
     */
    private static final String SERVER_IP = ServerSetting.url("https://media-api.example");
    private static final String AWS_UPLOAD_URL =
            SERVER_IP + "/api/upload";

    private static final String CLOUDFRONT_BASE_URL =
            "https://YOUR-CLOUDFRONT-DOMAIN/";

    /**
     * Set once in onCreate. requestSignedImageUrl reads the signed-in user through it and delivers
     * an empty URL when it is null.
     */
    private FirebaseAuth auth;
    /**
     * Root of the database. Multi-path writes such as friend requests, follows and unfollows go
     * through it, so every path of one action is written in a single updateChildren call.
     */
    private DatabaseReference rootReference;
    private DatabaseReference usersReference;
    private DatabaseReference postsReference;

    private ImageButton profileBackButton;
    private ImageButton profileSearchButton;
    private ImageButton profileMoreButton;
    private ImageButton choosePhotoButton;
    private ImageButton changeCoverPhotoButton;

    private ImageView coverImage;
    private ImageView profileImage;
    private ImageView composerProfileImage;
    private ImageView travelMapImage;

    private TextView profileTopTitle;
    private TextView profileName;
    private TextView profileStatsText;
    private TextView profileBio;
    private TextView profileWorkLine;
    private TextView detailLocation;
    private TextView detailHometown;
    private TextView detailBirthday;
    private TextView detailRelationship;
    private TextView detailGender;
    private TextView workText;
    private TextView educationText;
    private TextView travelText;

    private LinearLayout personalDetailsCard;
    private LinearLayout workCard;
    private LinearLayout educationCard;
    private LinearLayout travelCard;

    private Button saveProfileButton;
    private Button addStoryButton;
    private Button editProfileButton;
    private Button followButton;
    private Button addFriendButton; // friend request button
    private Button messageButton;   // message button

    private TextView tabPosts;
    private TextView tabPhotos;
    private TextView tabReels;

    private LinearLayout profileFriendsContainer;
    private TextView seeAllFriendsButton;
    private LinearLayout profileContentContainer;

    private TextView whatsOnMind;
    private TextView composerPhoto;
    private TextView composerReels;
    private TextView composerLifeEvent;
    private TextView shareNoteButton;

    /**
     * The viewer. onCreate first sets it from the session, then replaces it with the trusted id,
     * and onStart and onResume overwrite it again with the current session uid. Every action
     * therefore reads whatever uid the last lifecycle step stored.
     */
    private String userId;
    /**
     * The profile being shown. It defaults to userId when no extra is given, and its equality with
     * userId is what decides owner-only controls across the class.
     */
    private String profileUserId;
    /**
     * Keys of the newest profile and cover upload made in this activity. Empty means no upload
     * yet, and then loadImage accepts any stored key. Once set, a signed URL fetched for an older
     * key is not painted.
     */
    private String latestProfileMediaKey = "";
    private String latestCoverMediaKey = "";
    /**
     * Bumped once per upload in saveUploadedImageKeyThenRefresh. Image loads copy it when they
     * start and give up if it differs when their async result arrives. For example, a load started
     * at 0 is dropped when an upload has raised the counter to 1 meanwhile.
     */
    private long mediaLoadGeneration = 0;
    /**
     * One client shared by the signed-URL, presign and upload requests. Its enqueue callbacks run
     * off the main thread, which is why their UI work goes through runOnUiThread.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Snapshots of this profile's posts, newest first. loadPosts fills it, and renderCurrentTab
     * reads it again on each tab change without a new database read.
     */
    private final List<DataSnapshot> profilePosts = new ArrayList<>();

    /**
     * 0 is the posts tab, 1 the photos tab and 2 the reels tab, as set by the listeners in
     * setupTabs.
     */
    private int currentTab = 0;
    /**
     * Stats state shared by the loaders. postCount comes from loadPosts, friendCount from
     * loadStats or loadFriends, and cachedFollowers from the followers listener. updateStats
     * combines the three into the stats line.
     */
    private int postCount = 0;
    private long friendCount = 0;
    private long cachedFollowers = 0;
    private ValueEventListener followersStatsListener;
    private ValueEventListener friendsStatsListener;

    /**
     * Bookkeeping for rendered video cards. The list and both maps are keyed by the same views,
     * filled together in addPostCard and emptied together in releaseProfileVideos. Poster
     * callbacks check membership in the list to ignore cards from an earlier render.
     */
    private final List<BondiProfileVideoView> profileVideoViews = new ArrayList<>();
    private final Map<BondiProfileVideoView, String> profileVideoUrls = new HashMap<>();
    private final Map<BondiProfileVideoView, ProgressBar> profileVideoProgress = new HashMap<>();
    /**
     * Main-thread handler. It drives the visibility checker and delivers posters extracted on the
     * background thread.
     */
    private final Handler profileVideoHandler = new Handler(Looper.getMainLooper());
    /**
     * The single player shared by all video cards. ensureProfileExoPlayer creates it lazily, and
     * releaseProfileVideos releases it and sets it back to null.
     */
    private ExoPlayer profileExoPlayer = null;
    /**
     * One background thread for poster frame extraction, so frames are pulled one at a time in
     * card order. It is shut down in onDestroy.
     */
    private final java.util.concurrent.ExecutorService profilePosterExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * The card the player is currently attached to. The player listener updates this card's
     * loader, poster and error overlay, whatever card that is when the event fires.
     */
    private BondiProfileVideoView activeProfileVideo = null;
    /**
     * True only between onResume and onPause. Every playback entry point checks it first, so
     * nothing plays while the screen is paused.
     */
    private boolean profileVideoPlaybackAllowed = false;

    /**
     * Repeating visibility check. While playback is allowed, it plays the most visible video and
     * re-posts itself every 250 ms, so scrolling switches videos within about a quarter second. It
     * stops rescheduling once playback is disallowed or the activity is finishing or destroyed.
     */
    private final Runnable profileVideoCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!profileVideoPlaybackAllowed || isFinishing() || isDestroyed()) return;
            playMostVisibleProfileVideo();
            profileVideoHandler.postDelayed(this, 250);
        }
    };

    /**
     * Settles who is viewing and whose profile is shown before any view is touched. Each failed
     * check returns early, so nothing below runs without a session, a viewer id and a profile id.
     * The four loads at the end then run in parallel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the session check fails, the method returns before setContentView, so no views
        // exist for the rest of onCreate.
        if (!FirebaseSessionManager.requireValidSession(this)) {
            return;
        }
        setContentView(R.layout.activity_profile);

        auth = FirebaseAuth.getInstance();
        String verifiedUid = FirebaseSessionManager.getCurrentUid();
        if (TextUtils.isEmpty(verifiedUid)) {
            FirebaseSessionManager.forceLogoutAndOpenLogin(this);
            return;
        }
        userId = verifiedUid;

        // The USER_ID extra goes through FirebaseSessionManager.getTrustedUid. Its result replaces
        // the session uid just stored, and an empty result leads to forceLogoutAndOpenLogin and an
        // early return.
        String requestedViewerId = getIntent() != null ? getIntent().getStringExtra("USER_ID") : null;
        String trustedViewerId = FirebaseSessionManager.getTrustedUid(requestedViewerId);
        if (TextUtils.isEmpty(trustedViewerId)) {
            FirebaseSessionManager.forceLogoutAndOpenLogin(this);
            return;
        }
        userId = trustedViewerId;

        // A missing or blank PROFILE_USER_ID means the viewer's own profile. Otherwise surrounding
        // spaces are trimmed, so database paths and equality checks against userId match exactly.
        profileUserId = getIntent() != null ? getIntent().getStringExtra("PROFILE_USER_ID") : null;

        if (profileUserId == null || profileUserId.trim().isEmpty()) {
            profileUserId = userId;
        } else {
            profileUserId = profileUserId.trim();
        }

        if (TextUtils.isEmpty(profileUserId)) {
            Toast.makeText(this, "Profile পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // All reads and writes hang off this root. users holds per-user data, and posts holds
        // every post, which loadPosts filters by author.
        rootReference = FirebaseDatabase.getInstance(
                "https://YOUR-FIREBASE-PROJECT-default-rtdb.firebaseio.com/"
        ).getReference();

        usersReference = rootReference.child("users");
        postsReference = rootReference.child("posts");

        // Must run before everything below, because every later setup and load call dereferences
        // the bound view fields.
        bindViews();
        // Round clipping is installed once here. The outline provider recomputes the circle from
        // the view size whenever the outline is drawn.
        makeRound(profileImage);
        makeRound(composerProfileImage);

        setupTopBar();
        setupActions();
        setupTabs();

        // The four loads finish in any order. Several of them call updateStats, which always
        // renders from the shared fields, so the stats line ends on the latest values.
        loadProfile();
        loadStats();
        loadFriends();
        loadPosts();
    }

    /**
     * Looks up every view from activity_profile. An id missing from the layout leaves its field
     * null and fails only when that field is first used.
     */
    private void bindViews() {
        profileBackButton = findViewById(R.id.profileBackButton);
        profileSearchButton = findViewById(R.id.profileSearchButton);
        profileMoreButton = findViewById(R.id.profileMoreButton);

        coverImage = findViewById(R.id.coverImage);
        profileImage = findViewById(R.id.profileImage);
        composerProfileImage = findViewById(R.id.composerProfileImage);
        travelMapImage = findViewById(R.id.travelMapImage);

        profileTopTitle = findViewById(R.id.profileTopTitle);
        profileName = findViewById(R.id.profileName);
        profileStatsText = findViewById(R.id.profileStatsText);
        profileBio = findViewById(R.id.profileBio);
        profileWorkLine = findViewById(R.id.profileWorkLine);
        detailLocation = findViewById(R.id.detailLocation);
        detailHometown = findViewById(R.id.detailHometown);
        detailBirthday = findViewById(R.id.detailBirthday);
        detailRelationship = findViewById(R.id.detailRelationship);
        detailGender = findViewById(R.id.detailGender);
        workText = findViewById(R.id.workText);
        educationText = findViewById(R.id.educationText);
        travelText = findViewById(R.id.travelText);

        personalDetailsCard = findViewById(R.id.personalDetailsCard);
        workCard = findViewById(R.id.workCard);
        educationCard = findViewById(R.id.educationCard);
        travelCard = findViewById(R.id.travelCard);

        choosePhotoButton = findViewById(R.id.choosePhotoButton);
        changeCoverPhotoButton = findViewById(R.id.changeCoverPhotoButton);

        saveProfileButton = findViewById(R.id.saveProfileButton);
        addStoryButton = findViewById(R.id.addStoryButton);
        editProfileButton = findViewById(R.id.editProfileButton);
        followButton = findViewById(R.id.followButton);
        addFriendButton = findViewById(R.id.addFriendButton);
        messageButton = findViewById(R.id.messageButton);

        tabPosts = findViewById(R.id.tabPosts);
        tabPhotos = findViewById(R.id.tabPhotos);
        tabReels = findViewById(R.id.tabReels);

        profileFriendsContainer = findViewById(R.id.profileFriendsContainer);
        seeAllFriendsButton = findViewById(R.id.seeAllFriendsButton);
        profileContentContainer = findViewById(R.id.profileContentContainer);

        whatsOnMind = findViewById(R.id.whatsOnMind);
        composerPhoto = findViewById(R.id.composerPhoto);
        composerReels = findViewById(R.id.composerReels);
        composerLifeEvent = findViewById(R.id.composerLifeEvent);
        shareNoteButton = findViewById(R.id.shareNoteButton);
    }

    private void setupTopBar() {
        // Back simply finishes this screen. The search and share-note buttons only show toasts.
        profileBackButton.setOnClickListener(v -> finish());

        profileSearchButton.setOnClickListener(v ->
                Toast.makeText(
                        ProfileActivity.this,
                        "Profile search coming soon",
                        Toast.LENGTH_SHORT
                ).show()
        );

        profileMoreButton.setOnClickListener(v -> showProfileMenu());

        shareNoteButton.setOnClickListener(v ->
                Toast.makeText(
                        ProfileActivity.this,
                        "Share a note coming soon",
                        Toast.LENGTH_SHORT
                ).show()
        );
    }

    /**
     * Chooses owner or visitor controls and wires every button. The owner sees the photo, cover,
     * edit and story controls, and a visitor sees add-friend and message. The save and follow
     * buttons are hidden for both.
     */
    private void setupActions() {
        boolean isOwner =
                userId != null && userId.equals(profileUserId);

        choosePhotoButton.setVisibility(
                isOwner ? View.VISIBLE : View.GONE
        );

        changeCoverPhotoButton.setVisibility(
                isOwner ? View.VISIBLE : View.GONE
        );

        editProfileButton.setVisibility(
                isOwner ? View.VISIBLE : View.GONE
        );

        addStoryButton.setVisibility(
                isOwner ? View.VISIBLE : View.GONE
        );

        // Hidden for owners and visitors alike. Code elsewhere that sets the follow button's label
        // changes its text only, not its visibility.
        saveProfileButton.setVisibility(View.GONE);

        followButton.setVisibility(View.GONE);

        addFriendButton.setVisibility(
                isOwner ? View.GONE : View.VISIBLE
        );

        messageButton.setVisibility(
                isOwner ? View.GONE : View.VISIBLE
        );

        // The avatar image is a second tap target for the same picker. The listener is set without
        // an ownership check; only the button's visibility depends on it.
        choosePhotoButton.setOnClickListener(v -> pickProfilePhoto());
        profileImage.setOnClickListener(v -> pickProfilePhoto());

        // The cover image and its button both open the options sheet. The sheet itself shows
        // choose and remove to the owner only.
        changeCoverPhotoButton.setOnClickListener(v -> showCoverPhotoOptions());
        coverImage.setOnClickListener(v -> showCoverPhotoOptions());

        editProfileButton.setOnClickListener(v ->
                openEditProfile()
        );

        addStoryButton.setOnClickListener(v ->
                Toast.makeText(
                        ProfileActivity.this,
                        "Story feature coming soon",
                        Toast.LENGTH_SHORT
                ).show()
        );

        followButton.setOnClickListener(v -> toggleFollow());

        // The ids are checked again at tap time. A blank profile id shows a toast, and a tap on
        // one's own profile does nothing.
        addFriendButton.setOnClickListener(v -> {
            if (
                    profileUserId == null
                            || profileUserId.trim().isEmpty()
            ) {
                Toast.makeText(
                        ProfileActivity.this,
                        "Invalid profile",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            if (userId.equals(profileUserId)) {
                return;
            }

            sendFriendRequest(profileUserId);
        });

        // Starts MessengerActivity with the shown user's id under OPEN_CHAT_USER_ID. A blank
        // profile id or viewer id shows a toast, and one's own profile is ignored.
        messageButton.setOnClickListener(v -> {
            if (
                    profileUserId == null
                            || profileUserId.trim().isEmpty()
            ) {
                Toast.makeText(
                        ProfileActivity.this,
                        "User profile পাওয়া যায়নি",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            if (
                    userId == null
                            || userId.trim().isEmpty()
            ) {
                Toast.makeText(
                        ProfileActivity.this,
                        "User session পাওয়া যায়নি",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            if (userId.equals(profileUserId)) {
                return;
            }

            Intent msgIntent =
                    new Intent(
                            ProfileActivity.this,
                            MessengerActivity.class
                    );

            msgIntent.putExtra(
                    "OPEN_CHAT_USER_ID",
                    profileUserId
            );

            startActivity(msgIntent);
        });

        // Passes the shown user's id, not the viewer's, to FriendsActivity under PROFILE_USER_ID.
        seeAllFriendsButton.setOnClickListener(v -> {
            Intent intent =
                    new Intent(
                            ProfileActivity.this,
                            FriendsActivity.class
                    );

            intent.putExtra(
                    "PROFILE_USER_ID",
                    profileUserId
            );

            startActivity(intent);
        });

        whatsOnMind.setOnClickListener(v ->
                Toast.makeText(
                        ProfileActivity.this,
                        "Post composer coming soon",
                        Toast.LENGTH_SHORT
                ).show()
        );

        composerPhoto.setOnClickListener(v ->
                Toast.makeText(
                        ProfileActivity.this,
                        "Photo post coming soon",
                        Toast.LENGTH_SHORT
                ).show()
        );

        composerReels.setOnClickListener(v ->
                Toast.makeText(
                        ProfileActivity.this,
                        "Open Reels composer from your existing Reels screen",
                        Toast.LENGTH_SHORT
                ).show()
        );

        composerLifeEvent.setOnClickListener(v ->
                Toast.makeText(
                        ProfileActivity.this,
                        "Life event coming soon",
                        Toast.LENGTH_SHORT
                ).show()
        );

        // Visitors get the add-friend label set from current database state. onResume runs the
        // same check again each time the screen returns.
        if (!isOwner) {
            checkFriendRequestStatus();
        }
    }

    /**
     * Runs three reads before any write: already friends, then request already sent, then the
     * sender's name, ending in createFriendRequest. Each step stops with a button label and a
     * toast when the request would be redundant, so repeated taps write at most one request.
     */
    private void sendFriendRequest(String receiverId) {
        if (
                receiverId == null
                        || receiverId.trim().isEmpty()
        ) return;

        if (
                userId == null
                        || userId.trim().isEmpty()
        ) {
            Toast.makeText(
                    ProfileActivity.this,
                    "User not available",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        if (userId.equals(receiverId)) {
            return;
        }

        // Trimmed once here. The trimmed id is the database key used by every later step of the
        // chain.
        String finalReceiverId =
                receiverId.trim();

        // Reads under the viewer's own tree. The answer is therefore only as current as the
        // viewer's friends node.
        usersReference.child(userId)
                .child("friends")
                .child(finalReceiverId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot snapshot
                            ) {
                                // An existing entry under the viewer's friends means no request is
                                // needed. Only the label and a toast change, and nothing is
                                // written.
                                if (snapshot.exists()) {
                                    addFriendButton.setText(
                                            "Friends"
                                    );

                                    Toast.makeText(
                                            ProfileActivity.this,
                                            "You are already friends",
                                            Toast.LENGTH_SHORT
                                    ).show();

                                    return;
                                }

                                checkExistingSentRequest(
                                        finalReceiverId
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {
                                Toast.makeText(
                                        ProfileActivity.this,
                                        "Friend check failed: "
                                                + error.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                );
    }

    /**
     * Second step of the chain. An existing sentFriendRequests entry stops it, so a second tap
     * after a successful send does not write again.
     */
    private void checkExistingSentRequest(
            String receiverId
    ) {
        rootReference.child("sentFriendRequests")
                .child(userId)
                .child(receiverId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot snapshot
                            ) {
                                if (snapshot.exists()) {
                                    addFriendButton.setText(
                                            "Request sent"
                                    );

                                    Toast.makeText(
                                            ProfileActivity.this,
                                            "Friend request already sent",
                                            Toast.LENGTH_SHORT
                                    ).show();

                                    return;
                                }

                                createFriendRequest(
                                        receiverId
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {
                                Toast.makeText(
                                        ProfileActivity.this,
                                        "Request check failed: "
                                                + error.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                );
    }

    /**
     * Final step. It reads the sender's name, then writes the request under friendRequests and
     * sentFriendRequests, as FriendRequestManager keeps them, plus a notification for the receiver
     * in one multi-path update.
     */
    private void createFriendRequest(
            String receiverId
    ) {
        usersReference.child(userId)
                .child("name")
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot snapshot
                            ) {
                                String senderName =
                                        snapshot.getValue(
                                                String.class
                                        );

                                // A missing or blank name falls back to "Someone", so the receiver
                                // never sees an empty sender.
                                if (
                                        senderName == null
                                                || senderName.trim().isEmpty()
                                ) {
                                    senderName = "Someone";
                                }

                                // The same map is stored on both sides. Its timestamp is a server
                                // placeholder that the database replaces with server time when the
                                // write lands, so the device clock is not used.
                                Map<String, Object> requestData =
                                        new HashMap<>();

                                requestData.put(
                                        "senderId",
                                        userId
                                );

                                requestData.put(
                                        "senderName",
                                        senderName
                                );

                                requestData.put(
                                        "timestamp",
                                        com.google.firebase.database.ServerValue.TIMESTAMP
                                );

                                requestData.put(
                                        "status",
                                        "pending"
                                );
                                requestData.put("receiverId", receiverId);
                                requestData.put("receiverName", profileName.getText().toString());

                                Map<String, Object> updates =
                                        new HashMap<>();

                                // The incoming copy is keyed by sender id and the outgoing copy by
                                // receiver id. Each ordered pair of users therefore has at most
                                // one request in each direction.
                                updates.put(
                                        "/friendRequests/"
                                                + receiverId
                                                + "/"
                                                + userId,
                                        requestData
                                );

                                updates.put(
                                        "/sentFriendRequests/"
                                                + userId
                                                + "/"
                                                + receiverId,
                                        requestData
                                );

                                // The notification is keyed by sender id, the same path followUser
                                // writes. A later follow or request from the same sender
                                // overwrites these fields instead of adding a second entry.
                                String notificationPath =
                                        "/users/"
                                                + receiverId
                                                + "/notifications/"
                                                + userId;

                                updates.put(
                                        notificationPath
                                                + "/type",
                                        "friend_request"
                                );

                                updates.put(
                                        notificationPath
                                                + "/senderId",
                                        userId
                                );

                                updates.put(
                                        notificationPath
                                                + "/senderName",
                                        senderName
                                );

                                updates.put(
                                        notificationPath
                                                + "/message",
                                        "sent you a friend request"
                                );

                                updates.put(
                                        notificationPath
                                                + "/timestamp",
                                        com.google.firebase.database.ServerValue.TIMESTAMP
                                );

                                updates.put(
                                        notificationPath
                                                + "/read",
                                        false
                                );

                                // updateChildren applies every path in one atomic write. Either
                                // the request, the sent copy and the notification all appear, or
                                // none of them do, and the label changes only on success.
                                rootReference.updateChildren(updates)
                                        .addOnSuccessListener(
                                                unused -> {
                                                    addFriendButton.setText(
                                                            "Request sent"
                                                    );

                                                    Toast.makeText(
                                                            ProfileActivity.this,
                                                            "Friend request sent",
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                }
                                        )
                                        .addOnFailureListener(
                                                e ->
                                                        Toast.makeText(
                                                                ProfileActivity.this,
                                                                "Friend request failed: "
                                                                        + e.getMessage(),
                                                                Toast.LENGTH_LONG
                                                        ).show()
                                        );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {
                                Toast.makeText(
                                        ProfileActivity.this,
                                        "Could not read user name: "
                                                + error.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                );
    }

    /**
     * Sets a visitor's add-friend label from two reads: friends first, then sentFriendRequests.
     * Requests the shown user sent to the viewer are not read, so they show as "Add friend". Read
     * errors leave the label unchanged.
     */
    private void checkFriendRequestStatus() {
        if (
                userId == null
                        || profileUserId == null
                        || userId.equals(profileUserId)
        ) return;

        usersReference.child(userId)
                .child("friends")
                .child(profileUserId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot snapshot
                            ) {
                                // Being friends makes the second read unnecessary, so the method
                                // returns before it.
                                if (snapshot.exists()) {
                                    addFriendButton.setText(
                                            "Friends"
                                    );

                                    return;
                                }

                                rootReference.child("sentFriendRequests")
                                        .child(userId)
                                        .child(profileUserId)
                                        .addListenerForSingleValueEvent(
                                                new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(
                                                            DataSnapshot s
                                                    ) {
                                                        if (
                                                                s.exists()
                                                        ) {
                                                            addFriendButton.setText(
                                                                    "Request sent"
                                                            );
                                                        } else {
                                                            addFriendButton.setText(
                                                                    "Add friend"
                                                            );
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(
                                                            DatabaseError error
                                                    ) {
                                                    }
                                                }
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
     * Each tab sets currentTab, recolours the labels and rebuilds the list from the cached
     * profilePosts. Switching tabs never reads the database.
     */
    private void setupTabs() {
        tabPosts.setOnClickListener(v -> {
            currentTab = 0;
            updateTabs();
            renderCurrentTab();
        });

        tabPhotos.setOnClickListener(v -> {
            currentTab = 1;
            updateTabs();
            renderCurrentTab();
        });

        tabReels.setOnClickListener(v -> {
            currentTab = 2;
            updateTabs();
            renderCurrentTab();
        });

        updateTabs();
    }

    /**
     * The active tab gets the first colour and the other two the grey. All three sizes are reset
     * each time, so the labels stay the same size.
     */
    private void updateTabs() {
        tabPosts.setTextColor(
                currentTab == 0
                        ? Color.rgb(24, 119, 242)
                        : Color.rgb(101, 103, 107)
        );

        tabPhotos.setTextColor(
                currentTab == 1
                        ? Color.rgb(24, 119, 242)
                        : Color.rgb(101, 103, 107)
        );

        tabReels.setTextColor(
                currentTab == 2
                        ? Color.rgb(24, 119, 242)
                        : Color.rgb(101, 103, 107)
        );

        tabPosts.setTextSize(13);
        tabPhotos.setTextSize(13);
        tabReels.setTextSize(13);
    }

    /**
     * Reads the whole user node once and fills the header, detail rows, work, education, travel
     * and images. Each field tries several key names in order, so profiles written under different
     * key names still display. A card is hidden when all of its values are empty.
     */
    private void loadProfile() {
        usersReference.child(profileUserId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                // Key order is name, displayName, username, then the literal. For
                                // example, with name missing and displayName blank, firstNonEmpty
                                // skips both and uses username; if all three are blank the header
                                // shows "User".
                                String name = firstNonEmpty(
                                        value(s, "name"),
                                        value(s, "displayName"),
                                        value(s, "username"),
                                        "User"
                                );

                                // The top bar and the header both show the resolved name.
                                // bindPostAuthorName reads the header text back as a fallback for
                                // post authors.
                                profileTopTitle.setText(name);
                                profileName.setText(name);

                                String bio = firstNonEmpty(
                                        value(s, "bio"),
                                        value(s, "about"),
                                        ""
                                );

                                profileBio.setText(bio);
                                // An empty bio hides the text view entirely rather than leaving a
                                // blank gap.
                                profileBio.setVisibility(
                                        bio.isEmpty()
                                                ? View.GONE
                                                : View.VISIBLE
                                );

                                String location = firstNonEmpty(
                                        value(s, "location"),
                                        value(s, "city"),
                                        ""
                                );

                                String hometown = firstNonEmpty(
                                        value(s, "hometown"),
                                        value(s, "homeTown"),
                                        ""
                                );

                                String birthday = firstNonEmpty(
                                        value(s, "birthday"),
                                        value(s, "dateOfBirth"),
                                        ""
                                );

                                String relationship = firstNonEmpty(
                                        value(s, "relationship"),
                                        ""
                                );

                                String gender = firstNonEmpty(
                                        value(s, "gender"),
                                        ""
                                );

                                setDetailRow(
                                        detailLocation,
                                        "⌖  ",
                                        location
                                );

                                setDetailRow(
                                        detailHometown,
                                        "⌂  ",
                                        hometown
                                );

                                setDetailRow(
                                        detailBirthday,
                                        "▣  ",
                                        birthday
                                );

                                setDetailRow(
                                        detailRelationship,
                                        "♡  ",
                                        relationship
                                );

                                setDetailRow(
                                        detailGender,
                                        "◉  ",
                                        gender
                                );

                                // The personal card is shown if any one of the five values has
                                // text. setDetailRow has already hidden the empty rows inside it.
                                boolean hasPersonal =
                                        !location.isEmpty()
                                        || !hometown.isEmpty()
                                        || !birthday.isEmpty()
                                        || !relationship.isEmpty()
                                        || !gender.isEmpty();

                                personalDetailsCard.setVisibility(
                                        hasPersonal
                                                ? View.VISIBLE
                                                : View.GONE
                                );

                                String work = firstNonEmpty(
                                        value(s, "work"),
                                        value(s, "job"),
                                        ""
                                );

                                String company = firstNonEmpty(
                                        value(s, "company"),
                                        ""
                                );

                                // Structured entries win. The flat company and work strings are
                                // used only when buildWorkSummary yields nothing. For example,
                                // company C with work W gives "C · W", and work W alone gives "W".
                                String workValue =
                                        buildWorkSummary(s);

                                if (
                                        workValue.isEmpty()
                                        && (
                                                !company.isEmpty()
                                                || !work.isEmpty()
                                        )
                                ) {
                                    if (!company.isEmpty()) {
                                        workValue = company;
                                    }

                                    if (!work.isEmpty()) {
                                        workValue =
                                                workValue.isEmpty()
                                                        ? work
                                                        : workValue
                                                        + " · "
                                                        + work;
                                    }
                                }

                                // The same summary feeds the work card and the short line under
                                // the name, so both are shown or hidden together.
                                if (!workValue.isEmpty()) {
                                    workText.setText(
                                            "●  "
                                                    + workValue
                                    );

                                    workCard.setVisibility(
                                            View.VISIBLE
                                    );

                                    profileWorkLine.setText(
                                            "▣  "
                                                    + workValue
                                    );

                                    profileWorkLine.setVisibility(
                                            View.VISIBLE
                                    );
                                } else {
                                    workText.setText("");
                                    workCard.setVisibility(
                                            View.GONE
                                    );

                                    profileWorkLine.setText("");
                                    profileWorkLine.setVisibility(
                                            View.GONE
                                    );
                                }

                                String education = firstNonEmpty(
                                        value(s, "education"),
                                        value(s, "school"),
                                        ""
                                );

                                // A non-empty structured summary replaces the flat education or
                                // school string. The flat value is used only when no structured
                                // entry has text.
                                String educationValue =
                                        buildEducationSummary(s);

                                if (!educationValue.isEmpty()) {
                                    education = educationValue;
                                }

                                if (!education.isEmpty()) {
                                    educationText.setText(
                                            "▣  "
                                                    + education
                                    );

                                    educationCard.setVisibility(
                                            View.VISIBLE
                                    );
                                } else {
                                    educationText.setText("");
                                    educationCard.setVisibility(
                                            View.GONE
                                    );
                                }

                                String travel = firstNonEmpty(
                                        value(s, "travel"),
                                        value(s, "visitedPlaces"),
                                        ""
                                );

                                String travelValue =
                                        buildTravelSummary(s);

                                // Same rule as education: structured travel entries replace the
                                // flat travel or visitedPlaces string when they yield any text.
                                if (!travelValue.isEmpty()) {
                                    travel = travelValue;
                                }

                                // The map URL is looked up under three key names. An empty result
                                // hides the image and also clears any drawable left from an
                                // earlier load.
                                String travelMapUrl =
                                        firstNonEmpty(
                                                value(s, "travelMapImage"),
                                                value(s, "travelMapUrl"),
                                                value(s, "mapUrl"),
                                                ""
                                        );

                                if (!travel.isEmpty()) {
                                    travelText.setText(
                                            "⌖  "
                                                    + travel
                                    );
                                } else {
                                    travelText.setText("");
                                }

                                // The card stays visible when only a map URL exists, even with no
                                // place text, because the map alone is worth showing.
                                travelCard.setVisibility(
                                        travel.isEmpty()
                                        && travelMapUrl.isEmpty()
                                                ? View.GONE
                                                : View.VISIBLE
                                );

                                if (!travelMapUrl.isEmpty()) {
                                    travelMapImage.setVisibility(
                                            View.VISIBLE
                                    );

                                    Glide.with(
                                                    ProfileActivity.this
                                            )
                                            .load(travelMapUrl)
                                            .placeholder(
                                                    android.R.drawable
                                                            .ic_menu_mapmode
                                            )
                                            .error(
                                                    android.R.drawable
                                                            .ic_menu_mapmode
                                            )
                                            .into(travelMapImage);
                                } else {
                                    travelMapImage.setVisibility(
                                            View.GONE
                                    );

                                    travelMapImage.setImageDrawable(
                                            null
                                    );
                                }

                                // The same avatar key list feeds the header avatar and the
                                // composer avatar. loadImage prefers a stored media key and uses
                                // these legacy URL keys only as a fallback.
                                loadImage(
                                        profileImage,
                                        s,
                                        "profileImageUrl",
                                        "profileImage",
                                        "profilePhotoUrl",
                                        "profilePhoto",
                                        "photoUrl",
                                        "photo"
                                );

                                loadImage(
                                        coverImage,
                                        s,
                                        "coverImageUrl",
                                        "coverImage",
                                        "coverPhotoUrl",
                                        "coverPhoto"
                                );

                                loadImage(
                                        composerProfileImage,
                                        s,
                                        "profileImageUrl",
                                        "profileImage",
                                        "profilePhotoUrl",
                                        "profilePhoto",
                                        "photoUrl",
                                        "photo"
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError e
                            ) {
                                Toast.makeText(
                                        ProfileActivity.this,
                                        "Profile load failed: "
                                                + e.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                );
    }

    /**
     * Trims the value. Null or blank hides the row; otherwise the prefix symbol is joined to the
     * trimmed text. For example, prefix "⌂  " with " Town " shows "⌂  Town".
     */
    private void setDetailRow(
            TextView view,
            String prefix,
            String value
    ) {
        String safe =
                value == null
                        ? ""
                        : value.trim();

        if (safe.isEmpty()) {
            view.setText("");
            view.setVisibility(View.GONE);
        } else {
            view.setText(prefix + safe);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers two persistent listeners that keep the stats line current while the followers and
     * friends nodes change. The followers listener passes its count. The friends listener stores
     * friendCount and passes -1, so updateStats keeps the follower count it already has.
     */
    private void loadStats() {
        removeStatsListeners();

        followersStatsListener = usersReference.child(profileUserId)
                .child("followers")
                .addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                updateStats(
                                        s.getChildrenCount()
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {
                                // A failed followers read shows zero instead of leaving an older
                                // value in place.
                                updateStats(0);
                            }
                        }
                );

        friendsStatsListener = usersReference.child(profileUserId)
                .child("friends")
                .addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                friendCount =
                                        s.getChildrenCount();

                                updateStats(
                                        -1
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError error
                            ) {
                                updateStats(
                                        -1
                                );
                            }
                        }
                );
    }

    private void removeStatsListeners() {
        if (followersStatsListener != null) {
            usersReference.child(profileUserId).child("followers").removeEventListener(followersStatsListener);
            followersStatsListener = null;
        }
        if (friendsStatsListener != null) {
            usersReference.child(profileUserId).child("friends").removeEventListener(friendsStatsListener);
            friendsStatsListener = null;
        }
    }

    /**
     * Combines the shared counts into the stats line. A negative argument means "no new follower
     * count" and keeps cachedFollowers. The friends figure falls back to followers when
     * friendCount is 0. For example, friends 0, followers 3 and 12 posts show "3 friends · 12
     * posts"; with 5 friends it shows "5 friends · 12 posts".
     */
    private void updateStats(
            long followers
    ) {
        if (followers >= 0) {
            cachedFollowers = followers;
        }

        long shownCount =
                friendCount > 0
                        ? friendCount
                        : cachedFollowers;

        profileStatsText.setText(
                formatCount(shownCount)
                        + " friends · "
                        + formatCount(postCount)
                        + " posts"
        );
    }

    /**
     * Values below 1000 print as they are. Whole thousands print without a decimal (2000 gives
     * "2K"), and other values get one decimal rounded by String.format (1500 gives "1.5K", 1999
     * gives "2.0K"). Locale.US keeps the decimal separator a dot on every device.
     */
    private String formatCount(
            long value
    ) {
        if (value >= 1000) {
            if (value % 1000 == 0) {
                return (value / 1000) + "K";
            }

            return String.format(
                    Locale.US,
                    "%.1fK",
                    value / 1000.0
            );
        }

        return String.valueOf(value);
    }

    /**
     * Clears the strip, then reads the friends node once and shows at most 12 cards. friendCount
     * is set from the full child count, not the number of cards shown. Each card does its own user
     * read, so cards appear in the order those reads return.
     */
    private void loadFriends() {
        profileFriendsContainer.removeAllViews();

        usersReference.child(profileUserId)
                .child("friends")
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                List<String> ids =
                                        new ArrayList<>();

                                for (
                                        DataSnapshot n :
                                                s.getChildren()
                                ) {
                                    if (
                                            n.getKey() == null
                                    ) continue;

                                    ids.add(
                                            n.getKey()
                                    );

                                    // Stops after 12 keys. With 30 friends, only the first 12 keys
                                    // in snapshot order get cards, while friendCount still becomes
                                    // 30.
                                    if (ids.size() >= 12) {
                                        break;
                                    }
                                }

                                // An empty list shows a placeholder and returns before friendCount
                                // is touched, so the stats line keeps its earlier value.
                                if (ids.isEmpty()) {
                                    addFriendPlaceholder(
                                            "No friends yet"
                                    );

                                    return;
                                }

                                friendCount =
                                        s.getChildrenCount();

                                updateStats(
                                        -1
                                );

                                for (
                                        String friendId : ids
                                ) {
                                    addFriendCard(
                                            friendId
                                    );
                                }
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError e
                            ) {
                                addFriendPlaceholder(
                                        "Friends unavailable"
                                );
                            }
                        }
                );
    }

    /**
     * Reads the friend's user node and builds a 72 dp wide card: a round 60 dp avatar, up to two
     * lines of name and a small label under it. A cancelled read adds no card, and a blank id
     * returns before any read.
     */
    private void addFriendCard(
            String friendId
    ) {
        if (
                friendId == null
                        || friendId.trim().isEmpty()
        ) return;

        usersReference.child(friendId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                int cardWidth =
                                        dp(72);

                                LinearLayout card =
                                        new LinearLayout(
                                                ProfileActivity.this
                                        );

                                card.setOrientation(
                                        LinearLayout.VERTICAL
                                );

                                card.setGravity(
                                        Gravity.CENTER_HORIZONTAL
                                );

                                card.setPadding(
                                        dp(2),
                                        0,
                                        dp(2),
                                        0
                                );

                                LinearLayout.LayoutParams cardParams =
                                        new LinearLayout.LayoutParams(
                                                cardWidth,
                                                dp(126)
                                        );

                                cardParams.setMargins(
                                        0,
                                        0,
                                        dp(6),
                                        0
                                );

                                card.setLayoutParams(
                                        cardParams
                                );

                                ImageView img =
                                        new ImageView(
                                                ProfileActivity.this
                                        );

                                LinearLayout.LayoutParams imgP =
                                        new LinearLayout.LayoutParams(
                                                dp(60),
                                                dp(60)
                                        );

                                img.setLayoutParams(
                                        imgP
                                );

                                img.setScaleType(
                                        ImageView.ScaleType.CENTER_CROP
                                );

                                makeRound(
                                        img
                                );

                                TextView name =
                                        new TextView(
                                                ProfileActivity.this
                                        );

                                LinearLayout.LayoutParams nameP =
                                        new LinearLayout.LayoutParams(
                                                dp(68),
                                                dp(38)
                                        );

                                name.setLayoutParams(
                                        nameP
                                );

                                name.setGravity(
                                        Gravity.CENTER
                                );

                                name.setMaxLines(
                                        2
                                );

                                name.setTextSize(
                                        9
                                );

                                name.setTextColor(
                                        Color.rgb(30, 30, 30)
                                );

                                // Friend names use only name and displayName, then fall back to
                                // "Friend".
                                name.setText(
                                        firstNonEmpty(
                                                value(s, "name"),
                                                value(s, "displayName"),
                                                "Friend"
                                        )
                                );

                                TextView mutual =
                                        new TextView(
                                                ProfileActivity.this
                                        );

                                LinearLayout.LayoutParams mutualP =
                                        new LinearLayout.LayoutParams(
                                                dp(68),
                                                dp(18)
                                        );

                                mutual.setLayoutParams(
                                        mutualP
                                );

                                mutual.setGravity(
                                        Gravity.CENTER
                                );

                                mutual.setTextSize(
                                        8
                                );

                                mutual.setTextColor(
                                        Color.GRAY
                                );

                                // The label text is fixed and does not come from the database.
                                mutual.setText(
                                        "1 mutual friend"
                                );

                                loadImage(
                                        img,
                                        s,
                                        "profileImageUrl",
                                        "profileImage",
                                        "profilePhotoUrl",
                                        "profilePhoto",
                                        "photoUrl",
                                        "photo"
                                );

                                card.addView(img);
                                card.addView(name);
                                card.addView(mutual);

                                // Starts another ProfileActivity with the viewer's id under
                                // USER_ID and the friend under PROFILE_USER_ID. The new screen
                                // therefore treats the friend as a visited profile.
                                card.setOnClickListener(
                                        v -> {
                                            Intent i =
                                                    new Intent(
                                                            ProfileActivity.this,
                                                            ProfileActivity.class
                                                    );

                                            i.putExtra(
                                                    "USER_ID",
                                                    userId
                                            );

                                            i.putExtra(
                                                    "PROFILE_USER_ID",
                                                    friendId
                                            );

                                            startActivity(
                                                    i
                                            );
                                        }
                                );

                                profileFriendsContainer.addView(
                                        card
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError e
                            ) {
                            }
                        }
                );
    }

    /**
     * Adds a grey centred message where cards would otherwise be. It is used for an empty friends
     * list and for a failed read.
     */
    private void addFriendPlaceholder(
            String text
    ) {
        TextView placeholder =
                new TextView(this);

        placeholder.setText(text);
        placeholder.setTextSize(12);
        placeholder.setTextColor(Color.GRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(
                dp(12),
                0,
                dp(12),
                0
        );

        profileFriendsContainer.addView(
                placeholder
        );
    }

    /**
     * Reads the entire posts node once and keeps the posts whose uid, or userId when uid is blank,
     * equals profileUserId. It then sorts them newest first, updates postCount and rebuilds the
     * current tab.
     */
    private void loadPosts() {
        postsReference.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(
                            DataSnapshot s
                    ) {
                        // Clearing first means a reload replaces the list instead of appending to
                        // it.
                        profilePosts.clear();

                        for (
                                DataSnapshot p :
                                        s.getChildren()
                        ) {
                            String postUid =
                                    firstNonEmpty(
                                            value(p, "uid"),
                                            value(p, "userId"),
                                            ""
                                    );

                            // A post with neither key gets an empty author id and never matches,
                            // since profileUserId is non-empty once onCreate passes its checks.
                            if (
                                    profileUserId.equals(
                                            postUid
                                    )
                            ) {
                                profilePosts.add(p);
                            }
                        }

                        // Sorts by timestamp, largest first. Timestamps 300, 100 and a missing one
                        // (read as 0) end up ordered 300, 100, missing. Equal timestamps keep
                        // their read order because Collections.sort is stable.
                        Collections.sort(
                                profilePosts,
                                new Comparator<DataSnapshot>() {
                                    @Override
                                    public int compare(
                                            DataSnapshot a,
                                            DataSnapshot b
                                    ) {
                                        long ta =
                                                longValue(
                                                        a,
                                                        "timestamp"
                                                );

                                        long tb =
                                                longValue(
                                                        b,
                                                        "timestamp"
                                                );

                                        return Long.compare(
                                                tb,
                                                ta
                                        );
                                    }
                                }
                        );

                        postCount =
                                profilePosts.size();

                        updateStats(
                                -1
                        );

                        renderCurrentTab();
                    }

                    @Override
                    public void onCancelled(
                            DatabaseError e
                    ) {
                        Toast.makeText(
                                ProfileActivity.this,
                                "Posts load failed: "
                                        + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        );
    }

    /**
     * Rebuilds the content list from profilePosts. It first releases the player and forgets every
     * video card, because the old cards are about to be removed. The reels tab shows only a
     * message. The photos tab skips video posts only, so text and image posts both appear there.
     */
    private void renderCurrentTab() {
        releaseProfileVideos();

        profileContentContainer.removeAllViews();

        if (currentTab == 2) {
            profileContentContainer.addView(
                    sectionMessage(
                            "Reels\nYour existing Reels screen can be opened here. The profile filter should use this user's UID."
                    )
            );

            return;
        }

        for (DataSnapshot p : profilePosts) {
            boolean video =
                    hasVideo(p);

            if (
                    currentTab == 1
                            && video
            ) continue;

            addPostCard(p);
        }

        // If nothing was added after filtering, a message is shown whose wording depends on the
        // tab.
        if (
                profileContentContainer.getChildCount() == 0
        ) {
            profileContentContainer.addView(
                    sectionMessage(
                            currentTab == 1
                                    ? "No photos yet"
                                    : "No posts yet"
                    )
            );
        }

        // The checker restarts after 120 ms so the new cards are laid out and have real heights
        // when visibility is measured. While paused it stays off until onResume starts it.
        if (profileVideoPlaybackAllowed) {
            profileContentContainer.postDelayed(
                    this::startProfileVideoChecker,
                    120
            );
        }
    }

    /**
     * Fills a post's author label in two passes: an immediate guess, then a correction from the
     * author's user node. "User" is treated as empty at every stage, so that word is never
     * displayed.
     */
    private void bindPostAuthorName(
            DataSnapshot post,
            TextView nameView
    ) {
        String postUserName =
                firstNonEmpty(
                        value(post, "userName"),
                        value(post, "authorName"),
                        value(post, "displayName"),
                        value(post, "username"),
                        value(post, "fullName"),
                        value(post, "name")
                );

        if ("User".equalsIgnoreCase(postUserName)) {
            postUserName = "";
        }

        String authorId =
                firstNonEmpty(
                        value(post, "uid"),
                        value(post, "userId"),
                        value(post, "authorUid"),
                        value(post, "authorId"),
                        value(post, "postedBy")
                );

        // The header text is a usable fallback only once loadProfile has filled it with a real
        // name.
        String currentHeaderName =
                profileName == null
                        ? ""
                        : String.valueOf(profileName.getText()).trim();

        if ("User".equalsIgnoreCase(currentHeaderName)) {
            currentHeaderName = "";
        }

        // A post with no author id, or one written by the shown user, prefers the header name.
        // Other posts use only the name stored on the post. For example, a post by the shown user
        // with header H and stored name P shows H, and a post by someone else shows P.
        String initialName =
                !TextUtils.isEmpty(profileUserId)
                        && (
                                TextUtils.isEmpty(authorId)
                                        || profileUserId.equals(authorId)
                        )
                        ? firstNonEmpty(currentHeaderName, postUserName)
                        : postUserName;

        if (
                !TextUtils.isEmpty(initialName)
                        && !"User".equalsIgnoreCase(initialName)
        ) {
            nameView.setText(initialName);
        } else {
            nameView.setText("");
        }

        final String finalPostUserName = postUserName;
        // A post with no author id is credited to the shown user for the lookup, which is
        // consistent with loadPosts keeping only this user's posts.
        final String finalAuthorId =
                TextUtils.isEmpty(authorId) ? profileUserId : authorId;

        if (TextUtils.isEmpty(finalAuthorId)) {
            return;
        }

        usersReference.child(finalAuthorId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot userSnapshot
                            ) {
                                String userNodeName =
                                        firstNonEmpty(
                                                value(userSnapshot, "name"),
                                                value(userSnapshot, "displayName"),
                                                value(userSnapshot, "username"),
                                                value(userSnapshot, "fullName"),
                                                value(userSnapshot, "full_name")
                                        );

                                if ("User".equalsIgnoreCase(userNodeName)) {
                                    userNodeName = "";
                                }

                                // The header is read again inside the callback because loadProfile
                                // may have filled it since the first pass.
                                String currentHeaderName =
                                        profileName == null
                                                ? ""
                                                : String.valueOf(profileName.getText()).trim();

                                if ("User".equalsIgnoreCase(currentHeaderName)) {
                                    currentHeaderName = "";
                                }

                                // For the shown user's posts the order is user node name, then
                                // header, then the post's own name. For other authors it is user
                                // node name, then the post's name. A blank result leaves the
                                // first-pass text in place.
                                String bestName = finalAuthorId.equals(profileUserId)
                                        ? firstNonEmpty(
                                                userNodeName,
                                                currentHeaderName,
                                                finalPostUserName
                                        )
                                        : firstNonEmpty(userNodeName, finalPostUserName);

                                if (
                                        !TextUtils.isEmpty(bestName)
                                                && !"User".equalsIgnoreCase(bestName)
                                ) {
                                    nameView.setText(bestName);
                                }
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
     * Builds one post card: a header with avatar, author, age and menu; optional text; optional
     * media; counts; and an action row. The card is appended to the content list. Its avatar is
     * always the shown user's current profile image.
     */
    private void addPostCard(
            DataSnapshot post
    ) {
        LinearLayout card =
                new LinearLayout(this);

        card.setOrientation(
                LinearLayout.VERTICAL
        );

        card.setBackgroundColor(
                Color.WHITE
        );

        card.setPadding(
                dp(9),
                dp(9),
                dp(9),
                dp(4)
        );

        LinearLayout.LayoutParams card_params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        card_params.topMargin =
                dp(7);

        card.setLayoutParams(
                card_params
        );

        LinearLayout header =
                new LinearLayout(this);

        header.setGravity(
                Gravity.CENTER_VERTICAL
        );

        ImageView img =
                new ImageView(this);

        LinearLayout.LayoutParams img_params =
                new LinearLayout.LayoutParams(
                        dp(40),
                        dp(40)
                );

        img.setLayoutParams(
                img_params
        );

        img.setScaleType(
                ImageView.ScaleType.CENTER_CROP
        );

        makeRound(
                img
        );

        // Each card does its own read of the shown user's node to load the avatar.
        loadImageFromProfile(
                img
        );

        LinearLayout mid =
                new LinearLayout(this);

        mid.setOrientation(
                LinearLayout.VERTICAL
        );

        mid.setPadding(
                dp(8),
                0,
                0,
                0
        );

        TextView name =
                new TextView(this);

        name.setText("");

        // The name starts empty and is filled by bindPostAuthorName, possibly after an async read
        // finishes.
        bindPostAuthorName(post, name);

        name.setTextSize(
                12
        );

        name.setTextColor(
                Color.rgb(20, 20, 20)
        );

        name.setTypeface(
                null,
                Typeface.BOLD
        );

        TextView time =
                new TextView(this);

        // A missing or unparseable timestamp reads as 0, which formatTime shows as "Just now".
        long timestamp =
                longValue(
                        post,
                        "timestamp"
                );

        time.setText(
                formatTime(timestamp)
        );

        time.setTextSize(
                11
        );

        time.setTextColor(
                Color.GRAY
        );

        time.setVisibility(
                View.VISIBLE
        );

        mid.addView(
                name
        );

        mid.addView(
                time
        );

        TextView more =
                new TextView(this);

        more.setText("•••");
        more.setTextSize(
                16
        );

        more.setGravity(
                Gravity.CENTER
        );

        more.setTextColor(
                Color.GRAY
        );

        header.addView(
                img
        );

        // Zero width with weight 1 lets the name column take whatever space the avatar and the
        // menu leave.
        header.addView(
                mid,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                )
        );

        header.addView(
                more,
                new LinearLayout.LayoutParams(
                        dp(35),
                        dp(40)
                )
        );

        more.setOnClickListener(
                v -> showPostMenu(
                        v,
                        post
                )
        );

        card.addView(
                header
        );

        // Post text is read from text, then content. Empty text adds no view, so the card has no
        // blank gap.
        String text =
                firstNonEmpty(
                        value(post, "text"),
                        value(post, "content"),
                        ""
                );

        if (!text.isEmpty()) {
            TextView t =
                    new TextView(this);

            t.setText(text);

            t.setTextSize(
                    13
            );

            t.setTextColor(
                    Color.rgb(30, 30, 30)
            );

            t.setPadding(
                    0,
                    dp(7),
                    0,
                    dp(7)
            );

            card.addView(
                    t
            );
        }

        // The first non-blank of four URL keys, or else the media key of a photo update post,
        // becomes the card's media. An empty result makes a text-only card.
        String mediaUrl =
                firstNonEmpty(
                        value(post, "mediaUrl"),
                        value(post, "videoUrl"),
                        value(post, "imageUrl"),
                        value(post, "url"),
                        value(post, "mediaKey"),
                        ""
                );

        if (!mediaUrl.isEmpty()) {
            // hasVideo also looks at type fields. A post with mediaType "video" therefore plays
            // its mediaUrl even without a videoUrl key.
            if (hasVideo(post)) {
                // Video cards start in a 250 dp container. The player listener later sets its
                // height from the video's aspect ratio.
                FrameLayout videoContainer =
                        new FrameLayout(this);

                LinearLayout.LayoutParams videoParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                dp(250)
                        );

                videoContainer.setLayoutParams(
                        videoParams
                );

                BondiProfileVideoView videoView =
                        new BondiProfileVideoView(this);

                videoView.setLayoutParams(
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );

                ProgressBar videoLoader =
                        new ProgressBar(this);

                FrameLayout.LayoutParams loaderParams =
                        new FrameLayout.LayoutParams(
                                dp(42),
                                dp(42)
                        );

                loaderParams.gravity =
                        Gravity.CENTER;

                // The loader stays hidden until playOnlyThisProfileVideo starts this card.
                videoLoader.setVisibility(
                        View.GONE
                );

                // Error overlay, hidden by default. It is shown on a playback failure and hidden
                // again when a frame renders or a new start begins.
                TextView videoErrorText =
                        new TextView(this);

                videoErrorText.setText(
                        "ভিডিও চালানো যাচ্ছে না"
                );

                videoErrorText.setTextColor(
                        Color.WHITE
                );

                videoErrorText.setTextSize(
                        13
                );

                videoErrorText.setGravity(
                        Gravity.CENTER
                );

                videoErrorText.setBackgroundColor(
                        0xCC000000
                );

                videoErrorText.setVisibility(
                        View.GONE
                );

                FrameLayout.LayoutParams fillParams =
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );

                videoContainer.addView(
                        videoView
                );

                videoContainer.addView(
                        videoLoader,
                        loaderParams
                );

                videoContainer.addView(
                        videoErrorText,
                        fillParams
                );

                // The overlay is stored as the video view's tag. The player code finds it there
                // through instanceof View checks, so nothing else may be stored in that tag.
                videoView.setTag(
                        videoErrorText
                );

                // Registering the view in the list and both maps is what lets the checker play it.
                // A view missing from the list is never picked.
                profileVideoViews.add(
                        videoView
                );

                profileVideoUrls.put(
                        videoView,
                        mediaUrl
                );

                profileVideoProgress.put(
                        videoView,
                        videoLoader
                );

                // Starts poster loading right away, so the card shows a still image before any
                // playback.
                loadProfileVideoPoster(
                        videoView,
                        mediaUrl,
                        post
                );

                card.addView(
                        videoContainer
                );
            } else {
                ImageView postImage =
                        new ImageView(this);

                LinearLayout.LayoutParams imageParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                dp(280)
                        );

                postImage.setLayoutParams(
                        imageParams
                );

                postImage.setScaleType(
                        ImageView.ScaleType.CENTER_CROP
                );

                String profilePostType =
                        firstNonEmpty(
                                value(post, "postType"),
                                value(post, "type"),
                                ""
                        );

                String mediaKey =
                        firstNonEmpty(
                                value(post, "mediaKey"),
                                ""
                        );

                String profileMediaUid =
                        firstNonEmpty(
                                value(post, "uid"),
                                value(post, "userId"),
                                profileUserId,
                                ""
                        );

                // Profile and cover update posts carry a media key instead of a usable URL. Their
                // image is fetched through the signed-URL endpoint with the post's uid, falling
                // back to profileUserId. All other image posts load mediaUrl directly.
                if (
                        (
                                "profile_photo_update".equalsIgnoreCase(profilePostType)
                                        || "cover_photo_update".equalsIgnoreCase(profilePostType)
                        )
                        && !TextUtils.isEmpty(mediaKey)
                        && !TextUtils.isEmpty(profileMediaUid)
                ) {
                    String imageType =
                            "cover_photo_update".equalsIgnoreCase(profilePostType)
                                    ? "cover"
                                    : "profile";

                    requestSignedImageUrl(
                            profileMediaUid,
                            mediaKey,
                            imageType,
                            signedUrl -> runOnUiThread(() -> {
                                // The screen may have closed while the URL was fetched. An empty
                                // URL leaves the image view empty, with no placeholder.
                                if (
                                        isFinishing()
                                                || isDestroyed()
                                                || TextUtils.isEmpty(signedUrl)
                                ) {
                                    return;
                                }

                                Glide.with(this)
                                        .load(signedUrl)
                                        .placeholder(
                                                android.R.drawable
                                                        .ic_menu_gallery
                                        )
                                        .error(
                                                android.R.drawable
                                                        .ic_menu_gallery
                                        )
                                        .into(postImage);
                            })
                    );
                } else {
                    Glide.with(this)
                            .load(mediaUrl)
                            .placeholder(
                                    android.R.drawable
                                            .ic_menu_gallery
                            )
                            .error(
                                    android.R.drawable
                                            .ic_menu_gallery
                            )
                            .into(postImage);
                }

                card.addView(
                        postImage
                );
            }
        }

        // Counts are the number of children under likes, comments and shares. Numeric leaves, such
        // as the 0 stored on update posts, count as zero.
        long likes =
                countChildren(
                        post,
                        "likes"
                );

        long comments =
                countChildren(
                        post,
                        "comments"
                );

        long shares =
                countChildren(
                        post,
                        "shares"
                );

        TextView stats =
                new TextView(this);

        stats.setText(
                likes
                        + " Likes     "
                        + comments
                        + " Comments     "
                        + shares
                        + " Shares"
        );

        stats.setTextSize(
                9
        );

        stats.setTextColor(
                Color.GRAY
        );

        stats.setGravity(
                Gravity.CENTER_VERTICAL
        );

        stats.setPadding(
                0,
                dp(6),
                0,
                dp(4)
        );

        card.addView(
                stats
        );

        LinearLayout actions =
                new LinearLayout(this);

        actions.setOrientation(
                LinearLayout.HORIZONTAL
        );

        TextView like =
                actionButton("♡  Like");

        TextView comment =
                actionButton("◯  Comment");

        TextView share =
                actionButton("↗  Share");

        actions.addView(
                like,
                new LinearLayout.LayoutParams(
                        0,
                        dp(38),
                        1
                )
        );

        actions.addView(
                comment,
                new LinearLayout.LayoutParams(
                        0,
                        dp(38),
                        1
                )
        );

        actions.addView(
                share,
                new LinearLayout.LayoutParams(
                        0,
                        dp(38),
                        1
                )
        );

        card.addView(
                actions
        );

        // The post key is captured once and shared by the three action listeners.
        String postId =
                post.getKey();

        like.setOnClickListener(
                v -> toggleLike(
                        postId,
                        like,
                        stats
                )
        );

        comment.setOnClickListener(
                v -> openComments(
                        postId
                )
        );

        share.setOnClickListener(
                v -> sharePost(
                        postId,
                        shares,
                        stats
                )
        );

        profileContentContainer.addView(
                card
        );
    }

    private TextView actionButton(
            String text
    ) {
        TextView b =
                new TextView(this);

        b.setText(text);
        b.setTextSize(
                10
        );

        b.setTextColor(
                Color.rgb(70, 70, 70)
        );

        b.setGravity(
                Gravity.CENTER
        );

        return b;
    }

    /**
     * Reads the shown user's node once and paints its avatar into the given view through
     * loadImage.
     */
    private void loadImageFromProfile(
            ImageView target
    ) {
        usersReference.child(profileUserId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                loadImage(
                                        target,
                                        s,
                                        "profileImageUrl",
                                        "profileImage",
                                        "profilePhotoUrl",
                                        "profilePhoto",
                                        "photoUrl",
                                        "photo"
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
     * Paints an avatar or cover into target. A stored media key is preferred and exchanged for a
     * signed URL of the user whose node data is. Without a key, or when the exchange returns nothing, the legacy URL keys are
     * tried in order. Cover keys are used only when target is coverImage itself; every other view
     * uses the profile keys.
     */
    private void loadImage(
            ImageView target,
            DataSnapshot data,
            String... keys
    ) {
        boolean isCoverTarget =
                target == coverImage;

        String mediaKey = isCoverTarget
                ? firstNonEmpty(
                        value(data, "coverImageKey"),
                        value(data, "coverPhotoKey"),
                        ""
                )
                : firstNonEmpty(
                        value(data, "profileImageKey"),
                        value(data, "profilePhotoKey"),
                        ""
                );

        // The counter and key are copied before the async call. An upload that starts meanwhile
        // bumps the counter, and the result below is then dropped.
        final long requestGeneration =
                mediaLoadGeneration;

        final String requestedMediaKey =
                mediaKey;

        if (!requestedMediaKey.isEmpty()) {
            requestSignedImageUrl(
                    data.getKey(),
                    requestedMediaKey,
                    isCoverTarget ? "cover" : "profile",
                    signedUrl -> {
                        // The activity may be gone by the time the URL arrives, so the result is
                        // dropped without touching Glide.
                        if (
                                isFinishing()
                                        || isDestroyed()
                        ) return;

                        if (
                                requestGeneration
                                        != mediaLoadGeneration
                        ) return;

                        /*
                         * An earlier signed-URL request must not overwrite a newer
                         * upload. Only the shown user's latest profile/cover key can be
                         * painted; other users' images are not compared.
                         */
                        boolean isCurrentMedia =
                                !profileUserId.equals(data.getKey())
                                || (isCoverTarget
                                        ? (
                                                latestCoverMediaKey.isEmpty()
                                                        || latestCoverMediaKey
                                                                .equals(requestedMediaKey)
                                        )
                                        : (
                                                latestProfileMediaKey.isEmpty()
                                                        || latestProfileMediaKey
                                                                .equals(requestedMediaKey)
                                        ));

                        if (!isCurrentMedia) return;

                        // An empty signed URL falls back to the legacy URL fields of the same
                        // snapshot.
                        if (
                                signedUrl == null
                                        || signedUrl.trim().isEmpty()
                        ) {
                            if (
                                    requestGeneration
                                            == mediaLoadGeneration
                            ) {
                                loadLegacyImageUrl(
                                        target,
                                        data,
                                        keys
                                );
                            }
                            return;
                        }

                        // Only the cover remembers its URL, in its tag, where showFullCoverPhoto
                        // reads it later.
                        if (target == coverImage) {
                            target.setTag(
                                    signedUrl
                            );
                        }

                        Glide.with(this)
                                .load(signedUrl)
                                .placeholder(
                                        android.R.drawable
                                                .ic_menu_gallery
                                )
                                .error(
                                        android.R.drawable
                                                .ic_menu_gallery
                                )
                                .listener(
                                        new RequestListener<
                                                Drawable
                                        >() {
                                            // Both listener methods return false, so Glide still
                                            // applies the error drawable or the loaded image
                                            // itself; the listener only adds logging.
                                            @Override
                                            public boolean onLoadFailed(
                                                    @Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> glideTarget,
                                                    boolean isFirstResource
                                            ) {
                                                Log.e(
                                                        "PROFILE_MEDIA",
                                                        "Glide image load failed. type="
                                                                + (isCoverTarget
                                                                ? "cover"
                                                                : "profile")
                                                                + ", key="
                                                                + requestedMediaKey,
                                                        e
                                                );
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(
                                                    Drawable resource,
                                                    Object model,
                                                    Target<Drawable> glideTarget,
                                                    DataSource dataSource,
                                                    boolean isFirstResource
                                            ) {
                                                // Views built in code have no resource id, so the
                                                // name lookup throws. The catch keeps "unknown" for
                                                // those views.
                                                String viewName =
                                                        "unknown";

                                                try {
                                                    viewName =
                                                            target.getResources()
                                                                    .getResourceEntryName(
                                                                            target.getId()
                                                                    );
                                                } catch (Exception ignored) {
                                                }

                                                Log.d(
                                                        "PROFILE_MEDIA",
                                                        "Image ready: view="
                                                                + viewName
                                                                + ", type="
                                                                + (isCoverTarget
                                                                ? "cover"
                                                                : "profile")
                                                                + ", source="
                                                                + dataSource
                                                );
                                                return false;
                                            }
                                        }
                                )
                                .into(target);
                    }
            );
            return;
        }

        // With no key, the legacy path is used unless an upload has started since this load began.
        if (
                requestGeneration
                        != mediaLoadGeneration
        ) return;

        loadLegacyImageUrl(
                target,
                data,
                keys
        );
    }

    /**
     * Uses the first non-empty of keys as a direct URL. An empty URL, or one containing the same
     * host token as CLOUDFRONT_BASE_URL, shows the gallery icon and clears the cover tag.
     * Otherwise a t= parameter with the current time is appended, so each load is a new URL to
     * caches. For example, "a.jpg" becomes "a.jpg?t=…" and "a.jpg?s=1" becomes "a.jpg?s=1&t=…".
     */
    private void loadLegacyImageUrl(
            ImageView target,
            DataSnapshot data,
            String... keys
    ) {
        String legacyUrl = "";

        for (String k : keys) {
            legacyUrl =
                    value(
                            data,
                            k
                    );

            if (!legacyUrl.isEmpty()) {
                break;
            }
        }

        if (
                legacyUrl.isEmpty()
                        || legacyUrl.contains(
                                        "YOUR-CLOUDFRONT-DOMAIN"
                                )
        ) {
            if (target == coverImage) {
                target.setTag(null);
            }

            target.setImageResource(
                    android.R.drawable
                            .ic_menu_gallery
            );
            return;
        }

        if (target == coverImage) {
            target.setTag(
                    legacyUrl
            );
        }

        String bustedUrl =
                legacyUrl
                        + (legacyUrl.contains("?") ? "&" : "?")
                        + "t="
                        + System.currentTimeMillis();

        Glide.with(this)
                .load(bustedUrl)
                .placeholder(
                        android.R.drawable
                                .ic_menu_gallery
                )
                .error(
                        android.R.drawable
                                .ic_menu_gallery
                )
                .into(target);
    }

    /**
     * Receives the signed URL, or an empty string on any failure. requestSignedImageUrl always
     * invokes it through runOnUiThread.
     */
    private interface SignedImageUrlCallback {
        void onResult(String signedUrl);
    }

    private void requestSignedImageUrl(
            String ownerId,
            String mediaKey,
            String imageType,
            SignedImageUrlCallback callback
    ) {
        if (
                ownerId == null
                        || ownerId.trim().isEmpty()
                        || mediaKey == null
                        || mediaKey.trim().isEmpty()
        ) {
            runOnUiThread(
                    () -> callback.onResult(
                            ""
                    )
            );
            return;
        }

        FirebaseUser firebaseUser =
                auth != null
                        ? auth.getCurrentUser()
                        : null;

        if (firebaseUser == null) {
            Log.e(
                    "PROFILE_MEDIA",
                    "No authenticated Firebase user"
            );
            runOnUiThread(
                    () -> callback.onResult(
                            ""
                    )
            );
            return;
        }

        // JSONObject.put declares a checked exception, hence the catch. It also reports failure
        // through the callback instead of dropping it.
        final JSONObject requestJson =
                new JSONObject();

        try {
            requestJson.put(
                    "userId",
                    ownerId
            );

            requestJson.put(
                    "key",
                    mediaKey
            );

            requestJson.put(
                    "type",
                    imageType
            );
        } catch (Exception e) {
            Log.e(
                    "PROFILE_MEDIA",
                    "Could not create request JSON",
                    e
            );
            runOnUiThread(
                    () -> callback.onResult(
                            ""
                    )
            );
            return;
        }

        firebaseUser.getIdToken(false)
                .addOnSuccessListener(
                        tokenResult -> {
                            String idToken =
                                    tokenResult != null
                                            ? tokenResult.getToken()
                                            : null;

                            // A token result without a token is treated like no user and reported
                            // as an empty URL.
                            if (
                                    TextUtils.isEmpty(idToken)
                            ) {
                                Log.e(
                                        "PROFILE_MEDIA",
                                        "Firebase ID token is empty"
                                );
                                runOnUiThread(
                                        () -> callback
                                                .onResult("")
                                );
                                return;
                            }

                            RequestBody body =
                                    RequestBody.create(
                                            requestJson.toString(),
                                            MediaType.parse(
                                                    "application/json; charset=utf-8"
                                            )
                                    );

                            Request request =
                                    new Request.Builder()
                                            .url(
                                                    SERVER_IP
                                                            + "/api/profile-media/view"
                                            )
                                            .header(
                                                    "Authorization",
                                                    "Bearer "
                                                            + idToken
                                            )
                                            .post(body)
                                            .build();

                            httpClient.newCall(request)
                                    .enqueue(
                                            new Callback() {
                                                @Override
                                                public void onFailure(
                                                        Call call,
                                                        IOException e
                                                ) {
                                                    // Only the exception class is logged, not its
                                                    // message.
                                                    Log.e(
                                                            "PROFILE_MEDIA",
                                                            "Signed URL request failed: "
                                                                    + e.getClass()
                                                                    .getSimpleName()
                                                    );

                                                    runOnUiThread(
                                                            () -> callback
                                                                    .onResult("")
                                                    );
                                                }

                                                @Override
                                                public void onResponse(
                                                        Call call,
                                                        Response response
                                                ) {
                                                    String signedUrl = "";

                                                    // try-with-resources closes the response on every
                                                    // path, including parse failures.
                                                    try (
                                                            Response safeResponse = response
                                                    ) {
                                                        if (
                                                                !safeResponse.isSuccessful()
                                                        ) {
                                                            Log.e(
                                                                    "PROFILE_MEDIA",
                                                                    "Signed URL endpoint HTTP "
                                                                            + safeResponse.code()
                                                            );
                                                        } else if (
                                                                safeResponse.body()
                                                                        != null
                                                        ) {
                                                            String bodyText =
                                                                    safeResponse.body()
                                                                            .string();

                                                            JSONObject responseJson =
                                                                    new JSONObject(
                                                                            bodyText
                                                                    );

                                                            // A reply that parses but lacks success true leaves
                                                            // the URL empty.
                                                            if (
                                                                    responseJson.optBoolean(
                                                                            "success",
                                                                            false
                                                                    )
                                                            ) {
                                                                String viewUrl =
                                                                        responseJson.optString(
                                                                                "viewUrl",
                                                                                ""
                                                                        );

                                                                // Any URL that does not start with https is rejected
                                                                // and treated as a failure.
                                                                if (
                                                                        viewUrl.startsWith(
                                                                                "https://"
                                                                        )
                                                                ) {
                                                                    signedUrl =
                                                                            viewUrl;
                                                                } else {
                                                                    Log.e(
                                                                            "PROFILE_MEDIA",
                                                                            "Backend returned an invalid image URL"
                                                                    );
                                                                }
                                                            } else {
                                                                Log.e(
                                                                        "PROFILE_MEDIA",
                                                                        "Backend returned success=false"
                                                                );
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e(
                                                                "PROFILE_MEDIA",
                                                                "Could not parse signed URL response",
                                                                e
                                                        );
                                                    }

                                                    // The URL is copied into a final variable so the
                                                    // main-thread lambda can capture it; whatever path
                                                    // was taken above, the callback runs once here.
                                                    final String finalSignedUrl =
                                                            signedUrl;

                                                    runOnUiThread(
                                                            () -> callback
                                                                    .onResult(
                                                                            finalSignedUrl
                                                                    )
                                                    );
                                                }
                                            }
                                    );
                        }
                )
                .addOnFailureListener(
                        e -> {
                            Log.e(
                                    "PROFILE_MEDIA",
                                    "Could not get Firebase ID token: "
                                            + e.getClass()
                                            .getSimpleName()
                            );

                            runOnUiThread(
                                    () -> callback.onResult(
                                            ""
                                    )
                            );
                        }
                );
    }

    /**
     * Clips the view to a circle. The outline is computed from the current size each time it is
     * needed. A 60×80 view gets a 60×60 circle at its top-left. Before layout, with zero size, the
     * oval uses the full bounds.
     */
    private void makeRound(
            View v
    ) {
        v.setClipToOutline(
                true
        );

        v.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(
                            View view,
                            Outline o
                    ) {
                        int size =
                                Math.min(
                                        view.getWidth(),
                                        view.getHeight()
                                );

                        if (size <= 0) {
                            o.setOval(
                                    0,
                                    0,
                                    view.getWidth(),
                                    view.getHeight()
                            );
                        } else {
                            o.setOval(
                                    0,
                                    0,
                                    size,
                                    size
                            );
                        }
                    }
                }
        );
    }

    /**
     * Follows or unfollows depending on whether the viewer is already listed under the shown
     * user's followers. It is reached only through followButton, and does nothing on one's own
     * profile.
     */
    private void toggleFollow() {
        if (userId.equals(profileUserId)) return;

        DatabaseReference followerEntry =
                usersReference
                        .child(profileUserId)
                        .child("followers")
                        .child(userId);

        followerEntry.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(
                            DataSnapshot s
                    ) {
                        if (s.exists()) {
                            unfollowUser();
                        } else {
                            followUser();
                        }
                    }

                    @Override
                    public void onCancelled(
                            DatabaseError e
                    ) {
                        Toast.makeText(
                                ProfileActivity.this,
                                "Follow failed: "
                                        + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        );
    }

    /**
     * Reads the viewer's name, then writes both sides of the follow plus a notification in one
     * multi-path update. Only a null name becomes "Someone", so an empty stored name is sent as it
     * is.
     */
    private void followUser() {
        usersReference.child(userId)
                .child("name")
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                String senderName =
                                        s.getValue(
                                                String.class
                                        );

                                if (
                                        senderName == null
                                ) {
                                    senderName =
                                            "Someone";
                                }

                                Map<String, Object> updates =
                                        new HashMap<>();

                                // Both sides store true under the other user's id. Following twice
                                // rewrites the same keys and adds no duplicate.
                                updates.put(
                                        "/users/"
                                                + profileUserId
                                                + "/followers/"
                                                + userId,
                                        true
                                );

                                updates.put(
                                        "/users/"
                                                + userId
                                                + "/following/"
                                                + profileUserId,
                                        true
                                );

                                String notificationPath =
                                        "/users/"
                                                + profileUserId
                                                + "/notifications/"
                                                + userId;

                                updates.put(
                                        notificationPath
                                                + "/type",
                                        "follow"
                                );

                                updates.put(
                                        notificationPath
                                                + "/senderId",
                                        userId
                                );

                                updates.put(
                                        notificationPath
                                                + "/senderName",
                                        senderName
                                );

                                updates.put(
                                        notificationPath
                                                + "/message",
                                        "started following you"
                                );

                                updates.put(
                                        notificationPath
                                                + "/timestamp",
                                        com.google.firebase.database.ServerValue.TIMESTAMP
                                );

                                updates.put(
                                        notificationPath
                                                + "/read",
                                        false
                                );

                                rootReference
                                        .updateChildren(updates)
                                        .addOnSuccessListener(
                                                unused -> {
                                                    followButton.setText(
                                                            "Following"
                                                    );

                                                    Toast.makeText(
                                                            ProfileActivity.this,
                                                            "Following",
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                }
                                        )
                                        .addOnFailureListener(
                                                e ->
                                                        Toast.makeText(
                                                                ProfileActivity.this,
                                                                "Follow failed: "
                                                                        + e.getMessage(),
                                                                Toast.LENGTH_LONG
                                                        ).show()
                                        );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError e
                            ) {
                            }
                        }
                );
    }

    /**
     * Null values in updateChildren delete both follow entries in one write. The follow
     * notification written by followUser is left in place.
     */
    private void unfollowUser() {
        Map<String, Object> updates =
                new HashMap<>();

        updates.put(
                "/users/"
                        + profileUserId
                        + "/followers/"
                        + userId,
                null
        );

        updates.put(
                "/users/"
                        + userId
                        + "/following/"
                        + profileUserId,
                null
        );

        rootReference.updateChildren(
                        updates
                )
                .addOnSuccessListener(
                        unused ->
                                followButton.setText(
                                        "Follow"
                                )
                )
                .addOnFailureListener(
                        e ->
                                Toast.makeText(
                                        ProfileActivity.this,
                                        "Unfollow failed: "
                                                + e.getMessage(),
                                        Toast.LENGTH_LONG
                                ).show()
                );
    }

    /**
     * Sets the follow label from the viewer's entry under the shown user's followers. onResume
     * calls it for visitors, and read errors leave the label unchanged.
     */
    private void checkFollowStatus() {
        if (userId.equals(profileUserId)) return;

        usersReference.child(profileUserId)
                .child("followers")
                .child(userId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                followButton.setText(
                                        s.exists()
                                                ? "Following"
                                                : "Follow"
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError e
                            ) {
                            }
                        }
                );
    }

    /**
     * Shows a bottom sheet built in code: a drag handle, "See cover photo" for everyone, choose
     * and remove for the owner only, and cancel. Each option dismisses the sheet before acting, so
     * a picker or dialog opens on a clean screen.
     */
    private void showCoverPhotoOptions() {
        boolean isOwner =
                userId != null
                        && profileUserId != null
                        && userId.equals(
                                profileUserId
                        );

        Dialog d =
                new Dialog(this);

        LinearLayout root =
                new LinearLayout(this);

        root.setOrientation(
                LinearLayout.VERTICAL
        );

        root.setPadding(
                dp(20),
                dp(10),
                dp(20),
                dp(18)
        );

        GradientDrawable sheet =
                new GradientDrawable();

        sheet.setColor(
                Color.WHITE
        );

        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top two corners are rounded.
        sheet.setCornerRadii(
                new float[]{
                        dp(28),
                        dp(28),
                        dp(28),
                        dp(28),
                        0,
                        0,
                        0,
                        0
                }
        );

        root.setBackground(
                sheet
        );

        View handle =
                new View(this);

        GradientDrawable handleBg =
                new GradientDrawable();

        handleBg.setColor(
                Color.rgb(125, 125, 125)
        );

        handleBg.setCornerRadius(
                dp(8)
        );

        handle.setBackground(
                handleBg
        );

        LinearLayout.LayoutParams handleParams =
                new LinearLayout.LayoutParams(
                        dp(72),
                        dp(6)
                );

        handleParams.gravity =
                Gravity.CENTER_HORIZONTAL;

        handleParams.bottomMargin =
                dp(14);

        handle.setLayoutParams(
                handleParams
        );

        root.addView(
                handle
        );

        View seeCover =
                addCoverOption(
                        root,
                        "◉",
                        "See cover photo"
                );

        seeCover.setOnClickListener(
                v -> {
                    d.dismiss();
                    showFullCoverPhoto();
                }
        );

        if (isOwner) {
            View choose =
                    addCoverOption(
                            root,
                            "▣",
                            "Choose cover photo"
                    );

            choose.setOnClickListener(
                    v -> {
                        d.dismiss();
                        pickCoverPhoto();
                    }
            );

            View remove =
                    addCoverOption(
                            root,
                            "⌫",
                            "Remove cover photo"
                    );

            remove.setOnClickListener(
                    v -> {
                        d.dismiss();
                        confirmRemoveCoverPhoto();
                    }
            );
        }

        View cancel =
                addCoverOption(
                        root,
                        "×",
                        "Cancel"
                );

        cancel.setOnClickListener(
                v -> d.dismiss()
        );

        d.setContentView(
                root
        );

        d.setCanceledOnTouchOutside(
                true
        );

        // Width, bottom gravity and a transparent background are applied in the show listener and
        // again right after show(). Either way the sheet ends up full width at the bottom with the
        // rounded background visible.
        d.setOnShowListener(
                dialog -> {
                    Window w =
                            d.getWindow();

                    if (w != null) {
                        w.setBackgroundDrawableResource(
                                android.R.color.transparent
                        );

                        w.setGravity(
                                Gravity.BOTTOM
                        );

                        w.setLayout(
                                ViewGroup.LayoutParams
                                        .MATCH_PARENT,
                                ViewGroup.LayoutParams
                                        .WRAP_CONTENT
                        );
                    }
                }
        );

        d.show();

        if (d.getWindow() != null) {
            d.getWindow()
                    .setLayout(
                            ViewGroup.LayoutParams
                                    .MATCH_PARENT,
                            ViewGroup.LayoutParams
                                    .WRAP_CONTENT
                    );

            d.getWindow()
                    .setGravity(
                            Gravity.BOTTOM
                    );

            d.getWindow()
                    .setBackgroundDrawableResource(
                            android.R.color.transparent
                    );
        }
    }

    /**
     * Appends one clickable row, with a round icon and a bold label, to parent. It returns the row
     * so the caller can attach the action.
     */
    private View addCoverOption(
            LinearLayout parent,
            String icon,
            String title
    ) {
        LinearLayout row =
                new LinearLayout(this);

        row.setOrientation(
                LinearLayout.HORIZONTAL
        );

        row.setGravity(
                Gravity.CENTER_VERTICAL
        );

        row.setPadding(
                0,
                dp(4),
                0,
                dp(4)
        );

        row.setClickable(
                true
        );

        row.setFocusable(
                true
        );

        row.setBackgroundResource(
                android.R.drawable
                        .list_selector_background
        );

        TextView iconView =
                new TextView(this);

        iconView.setText(
                icon
        );

        iconView.setTextSize(
                23
        );

        iconView.setTextColor(
                Color.BLACK
        );

        iconView.setGravity(
                Gravity.CENTER
        );

        GradientDrawable circle =
                new GradientDrawable();

        circle.setColor(
                Color.rgb(235, 237, 240)
        );

        circle.setShape(
                GradientDrawable.OVAL
        );

        iconView.setBackground(
                circle
        );

        row.addView(
                iconView,
                new LinearLayout.LayoutParams(
                        dp(58),
                        dp(58)
                )
        );

        TextView label =
                new TextView(this);

        label.setText(
                title
        );

        label.setTextSize(
                18
        );

        label.setTextColor(
                Color.BLACK
        );

        label.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        label.setGravity(
                Gravity.CENTER_VERTICAL
        );

        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(
                        0,
                        dp(66),
                        1
                );

        labelParams.leftMargin =
                dp(18);

        row.addView(
                label,
                labelParams
        );

        parent.addView(
                row
        );

        return row;
    }

    /**
     * Opens the cover URL kept in coverImage's tag full screen, and a tap closes it. loadImage,
     * loadLegacyImageUrl and saveUploadedImage set the tag, and removal clears it, so an empty tag
     * means no cover is known and a toast is shown.
     */
    private void showFullCoverPhoto() {
        Object coverTag =
                coverImage.getTag();

        String url =
                coverTag == null
                        ? ""
                        : String.valueOf(
                                coverTag
                        );

        if (
                url.trim().isEmpty()
        ) {
            Toast.makeText(
                    ProfileActivity.this,
                    "কোনো cover photo নেই",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        Dialog d =
                new Dialog(this);

        ImageView iv =
                new ImageView(this);

        iv.setBackgroundColor(
                Color.WHITE
        );

        iv.setScaleType(
                ImageView.ScaleType.FIT_CENTER
        );

        // The URL loads into a white, fit-centred image on a black full-screen window, so covers
        // of any shape show uncropped.
        Glide.with(this)
                .load(url)
                .placeholder(
                        android.R.drawable
                                .ic_menu_gallery
                )
                .error(
                        android.R.drawable
                                .ic_menu_gallery
                )
                .into(iv);

        iv.setOnClickListener(
                v -> d.dismiss()
        );

        d.setContentView(
                iv
        );

        d.setOnShowListener(
                dialog -> {
                    if (d.getWindow() != null) {
                        d.getWindow()
                                .setBackgroundDrawableResource(
                                        android.R.color.black
                                );

                        d.getWindow()
                                .setLayout(
                                        ViewGroup.LayoutParams
                                                .MATCH_PARENT,
                                        ViewGroup.LayoutParams
                                                .MATCH_PARENT
                                );
                    }
                }
        );

        d.show();

        if (d.getWindow() != null) {
            d.getWindow()
                    .setLayout(
                            ViewGroup.LayoutParams
                                    .MATCH_PARENT,
                            ViewGroup.LayoutParams
                                    .MATCH_PARENT
                    );

            d.getWindow()
                    .setBackgroundDrawableResource(
                            android.R.color.black
                    );
        }
    }

    /**
     * After confirmation, clears every cover URL, key and timestamp field of the shown user in one
     * update. The view and its tag are reset only when the write succeeds.
     */
    private void confirmRemoveCoverPhoto() {
        new AlertDialog.Builder(
                ProfileActivity.this
        )
                .setTitle(
                        "Remove cover photo?"
                )
                .setMessage(
                        "আপনি কি আপনার cover photo সরাতে চান?"
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .setPositiveButton(
                        "Remove",
                        (dialog, which) -> {
                            Map<String, Object> updates =
                                    new HashMap<>();

                            updates.put(
                                    "coverImageUrl",
                                    null
                            );

                            updates.put(
                                    "coverPhotoUrl",
                                    null
                            );

                            updates.put(
                                    "coverImageKey",
                                    null
                            );

                            updates.put(
                                    "coverPhotoKey",
                                    null
                            );

                            updates.put(
                                    "coverImageUpdatedAt",
                                    null
                            );

                            updates.put(
                                    "coverPhotoUpdatedAt",
                                    null
                            );

                            // Only the cover fields of the user node are written. Profile photo
                            // fields and the update posts are left as they are.
                            usersReference.child(
                                            profileUserId
                                    )
                                    .updateChildren(
                                            updates
                                    )
                                    .addOnSuccessListener(
                                            unused -> {
                                                coverImage.setTag(
                                                        null
                                                );

                                                coverImage.setImageResource(
                                                        android.R.drawable
                                                                .ic_menu_gallery
                                                );

                                                Toast.makeText(
                                                        ProfileActivity.this,
                                                        "Cover photo removed",
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                            }
                                    )
                                    .addOnFailureListener(
                                            e ->
                                                    Toast.makeText(
                                                            ProfileActivity.this,
                                                            "Cover photo remove failed: "
                                                                    + e.getMessage(),
                                                            Toast.LENGTH_LONG
                                                    ).show()
                                    );
                        }
                )
                .show();
    }

    /**
     * Opens the system document picker for one image. The result arrives in onActivityResult under
     * PICK_PROFILE_PHOTO.
     */
    private void pickProfilePhoto() {
        Intent i =
                new Intent(
                        Intent.ACTION_OPEN_DOCUMENT
                );

        i.setType(
                "image/*"
        );

        i.addCategory(
                Intent.CATEGORY_OPENABLE
        );

        i.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );

        startActivityForResult(
                i,
                PICK_PROFILE_PHOTO
        );
    }

    /**
     * Same picker as the profile photo but without the grant flags. The result arrives under
     * PICK_COVER_PHOTO.
     */
    private void pickCoverPhoto() {
        Intent i =
                new Intent(
                        Intent.ACTION_OPEN_DOCUMENT
                );

        i.setType(
                "image/*"
        );

        i.addCategory(
                Intent.CATEGORY_OPENABLE
        );

        startActivityForResult(
                i,
                PICK_COVER_PHOTO
        );
    }

    /**
     * An edit-profile return reloads all four sections, but only on RESULT_OK. A photo pick shows
     * the local image at once and then uploads it. A cancelled pick or missing data does nothing.
     */
    @Override
    protected void onActivityResult(
            int request,
            int result,
            Intent data
    ) {
        super.onActivityResult(
                request,
                result,
                data
        );

        if (request == EDIT_PROFILE_REQUEST) {
            if (result == RESULT_OK) {
                loadProfile();
                loadStats();
                loadFriends();
                loadPosts();
            }

            return;
        }

        if (
                result != RESULT_OK
                        || data == null
                        || data.getData() == null
        ) return;

        Uri uri =
                data.getData();

        if (request == PICK_PROFILE_PHOTO) {
            // Clearing first cancels any Glide request still loading into the avatar, so it cannot
            // replace the local preview.
            Glide.with(
                            ProfileActivity.this
                    )
                    .clear(
                            profileImage
                    );

            Glide.with(
                            ProfileActivity.this
                    )
                    .load(uri)
                    .placeholder(
                            android.R.drawable
                                    .ic_menu_gallery
                    )
                    .error(
                            android.R.drawable
                                    .ic_menu_gallery
                    )
                    .into(profileImage);

            uploadImage(
                    uri,
                    true
            );
        } else if (request == PICK_COVER_PHOTO) {
            Glide.with(
                            ProfileActivity.this
                    )
                    .load(uri)
                    .into(coverImage);

            uploadImage(
                    uri,
                    false
            );
        }
    }

    /**
     * Uploads a picked image in three network steps. First it POSTs to the presign endpoint with
     * the ID token. Then it PUTs the file bytes to the returned uploadUrl. Finally it hands the
     * returned key to saveUploadedImageKeyThenRefresh. Any failure stops the chain with a toast.
     */
    private void uploadImage(
            Uri uri,
            boolean isProfile
    ) {
        String endpoint =
                SERVER_IP
                        + (
                                isProfile
                                        ? "/api/profile-photo/presign"
                                        : "/api/cover-photo/presign"
                        );

        // The content type comes from the content resolver, with image/jpeg when it is unknown.
        // The same value is sent to presign and set on the PUT body.
        String contentType =
                getContentResolver()
                        .getType(uri);

        if (contentType == null) {
            contentType =
                    "image/jpeg";
        }

        final String finalContentType =
                contentType;

        final JSONObject json =
                new JSONObject();

        try {
            json.put(
                    "userId",
                    profileUserId
            );

            json.put(
                    "contentType",
                    finalContentType
            );
        } catch (Exception e) {
            Toast.makeText(
                    ProfileActivity.this,
                    e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // Reads the user from FirebaseAuth directly. With no signed-in user the upload stops
        // before any request.
        FirebaseUser firebaseUser =
                FirebaseAuth.getInstance()
                        .getCurrentUser();

        if (firebaseUser == null) {
            Toast.makeText(
                    ProfileActivity.this,
                    "আবার Login করুন",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        firebaseUser.getIdToken(false)
                .addOnSuccessListener(
                        tokenResult -> {
                            String idToken =
                                    tokenResult != null
                                            ? tokenResult.getToken()
                                            : null;

                            if (
                                    TextUtils.isEmpty(
                                            idToken
                                    )
                            ) {
                                Toast.makeText(
                                        ProfileActivity.this,
                                        "Firebase token পাওয়া যায়নি",
                                        Toast.LENGTH_LONG
                                ).show();

                                return;
                            }

                            Request request =
                                    new Request.Builder()
                                            .url(
                                                    endpoint
                                            )
                                            .header(
                                                    "Authorization",
                                                    "Bearer "
                                                            + idToken
                                            )
                                            .post(
                                                    RequestBody.create(
                                                            json.toString(),
                                                            MediaType.parse(
                                                                    "application/json; charset=utf-8"
                                                            )
                                                    )
                                            )
                                            .build();

                            httpClient.newCall(
                                            request
                                    )
                                    .enqueue(
                                            new Callback() {
                                                @Override
                                                public void onFailure(
                                                        Call call,
                                                        IOException e
                                                ) {
                                                    runOnUiThread(
                                                            () ->
                                                                    Toast.makeText(
                                                                            ProfileActivity.this,
                                                                            "Upload prepare failed: "
                                                                                    + e.getMessage(),
                                                                            Toast.LENGTH_LONG
                                                                    ).show()
                                                    );
                                                }

                                                @Override
                                                public void onResponse(
                                                        Call call,
                                                        Response response
                                                ) throws IOException {
                                                    // The body can be read only once, so it is read here
                                                    // before the status check.
                                                    String resp =
                                                            response.body() != null
                                                                    ? response.body()
                                                                            .string()
                                                                    : "";

                                                    Log.d(
                                                            "ProfileUpload",
                                                            "Presign endpoint: "
                                                                    + endpoint
                                                    );

                                                    // The body holds the signed upload URL, so only the status is logged.
                                                    Log.d(
                                                            "ProfileUpload",
                                                            "Presign HTTP "
                                                                    + response.code()
                                                    );

                                                    // A non-2xx presign reply stops here with its status
                                                    // code shown.
                                                    if (
                                                            !response.isSuccessful()
                                                    ) {
                                                        runOnUiThread(
                                                                () ->
                                                                        Toast.makeText(
                                                                                ProfileActivity.this,
                                                                                "Upload prepare failed: HTTP "
                                                                                        + response.code(),
                                                                                Toast.LENGTH_LONG
                                                                        ).show()
                                                        );

                                                        return;
                                                    }

                                                    try {
                                                        JSONObject r =
                                                                new JSONObject(
                                                                        resp
                                                                );

                                                        String uploadUrl =
                                                                r.optString(
                                                                        "uploadUrl",
                                                                        ""
                                                                );

                                                        String key =
                                                                r.optString(
                                                                        "key",
                                                                        ""
                                                                );

                                                        // Both fields are required. A missing one is thrown
                                                        // into the catch below, which shows it as an upload
                                                        // response error.
                                                        if (
                                                                TextUtils.isEmpty(
                                                                        uploadUrl
                                                                )
                                                                        || TextUtils.isEmpty(
                                                                                key
                                                                        )
                                                        ) {
                                                            throw new Exception(
                                                                    "uploadUrl বা key পাওয়া যায়নি"
                                                            );
                                                        }

                                                        // Reads the whole image into memory, on the OkHttp
                                                        // callback thread rather than the main thread.
                                                        byte[] bytes =
                                                                readBytes(
                                                                        uri
                                                                );

                                                        Request put =
                                                                new Request.Builder()
                                                                        .url(
                                                                                uploadUrl
                                                                        )
                                                                        .put(
                                                                                RequestBody.create(
                                                                                        bytes,
                                                                                        MediaType.parse(
                                                                                                finalContentType
                                                                                        )
                                                                                )
                                                                        )
                                                                        .build();

                                                        httpClient.newCall(
                                                                        put
                                                                )
                                                                .enqueue(
                                                                        new Callback() {
                                                                            @Override
                                                                            public void onFailure(
                                                                                    Call call,
                                                                                    IOException e
                                                                            ) {
                                                                                runOnUiThread(
                                                                                        () ->
                                                                                                Toast.makeText(
                                                                                                        ProfileActivity.this,
                                                                                                        "S3 upload failed: "
                                                                                                                + e.getMessage(),
                                                                                                        Toast.LENGTH_LONG
                                                                                                ).show()
                                                                                );
                                                                            }

                                                                            @Override
                                                                            public void onResponse(
                                                                                    Call call,
                                                                                    Response response
                                                                            ) throws IOException {
                                                                                String uploadBody =
                                                                                        response.body()
                                                                                                != null
                                                                                                ? response.body()
                                                                                                        .string()
                                                                                                : "";

                                                                                Log.d(
                                                                                        "ProfileUpload",
                                                                                        "S3 HTTP status: "
                                                                                                + response.code()
                                                                                );

                                                                                Log.d(
                                                                                        "ProfileUpload",
                                                                                        "S3 response body: "
                                                                                                + uploadBody
                                                                                );

                                                                                // A failed PUT stops here, so no key is saved for an
                                                                                // object that may not exist.
                                                                                if (
                                                                                        !response.isSuccessful()
                                                                                ) {
                                                                                    runOnUiThread(
                                                                                            () ->
                                                                                                    Toast.makeText(
                                                                                                            ProfileActivity.this,
                                                                                                            "S3 upload failed: HTTP "
                                                                                                                    + response.code(),
                                                                                                            Toast.LENGTH_LONG
                                                                                                    ).show()
                                                                                    );

                                                                                    return;
                                                                                }

                                                                                // Posted to the main thread, where image loads read
                                                                                // the same counter and key fields.
                                                                                runOnUiThread(
                                                                                        () -> saveUploadedImageKeyThenRefresh(
                                                                                                isProfile,
                                                                                                key
                                                                                        )
                                                                                );
                                                                            }
                                                                        }
                                                                );
                                                    } catch (Exception e) {
                                                        Log.e(
                                                                "ProfileUpload",
                                                                "Presign response parse failed",
                                                                e
                                                        );

                                                        runOnUiThread(
                                                                () ->
                                                                        Toast.makeText(
                                                                                ProfileActivity.this,
                                                                                "Upload response error: "
                                                                                        + e.getMessage(),
                                                                                Toast.LENGTH_LONG
                                                                        ).show()
                                                        );
                                                    }
                                                }
                                            }
                                    );
                        }
                )
                .addOnFailureListener(
                        e -> {
                            Log.e(
                                    "ProfileUpload",
                                    "Firebase token error",
                                    e
                            );

                            Toast.makeText(
                                    ProfileActivity.this,
                                    "Firebase token error: "
                                            + e.getMessage(),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );
    }

    /**
     * Records the uploaded key as current and stores it under both key names with an update time,
     * then fetches a signed URL to show it. Bumping mediaLoadGeneration first makes any image load
     * started earlier drop its result. If another upload starts before this signed URL returns,
     * this one's result is dropped too, so only the newest upload is painted.
     */
    private void saveUploadedImageKeyThenRefresh(
            boolean isProfile,
            String mediaKey
    ) {
        if (
                TextUtils.isEmpty(
                        profileUserId
                )
                        || TextUtils.isEmpty(
                                mediaKey
                        )
        ) {
            runOnUiThread(
                    () ->
                            Toast.makeText(
                                    ProfileActivity.this,
                                    "Uploaded photo key is missing.",
                                    Toast.LENGTH_LONG
                            ).show()
            );
            return;
        }

        final long currentMediaRequest =
                ++mediaLoadGeneration;

        if (isProfile) {
            latestProfileMediaKey = mediaKey;
        } else {
            latestCoverMediaKey = mediaKey;
        }

        /*
         * Store the stable S3 key, not a signed URL, so no expiring URL
         * is saved in Firebase.
         */
        Map<String, Object> keyUpdates =
                new HashMap<>();

        // Device clock time, stored as the same value under both field names.
        long mediaUpdatedAt =
                System.currentTimeMillis();

        if (isProfile) {
            keyUpdates.put("profileImageKey", mediaKey);
            keyUpdates.put("profilePhotoKey", mediaKey);
            keyUpdates.put("profileImageUpdatedAt", mediaUpdatedAt);
            keyUpdates.put("profilePhotoUpdatedAt", mediaUpdatedAt);
        } else {
            keyUpdates.put("coverImageKey", mediaKey);
            keyUpdates.put("coverPhotoKey", mediaKey);
            keyUpdates.put("coverImageUpdatedAt", mediaUpdatedAt);
            keyUpdates.put("coverPhotoUpdatedAt", mediaUpdatedAt);
        }

        usersReference.child(profileUserId)
                .updateChildren(keyUpdates)
                .addOnSuccessListener(
                        unused -> {
                            requestSignedImageUrl(
                                    profileUserId,
                                    mediaKey,
                                    isProfile ? "profile" : "cover",
                                    signedUrl -> {
                                        if (
                                                currentMediaRequest
                                                        != mediaLoadGeneration
                                        ) return;

                                        // The key must also still be the latest one recorded for
                                        // its own image type.
                                        boolean sameLatestMedia =
                                                isProfile
                                                        ? mediaKey.equals(
                                                                latestProfileMediaKey
                                                        )
                                                        : mediaKey.equals(
                                                                latestCoverMediaKey
                                                        );

                                        if (!sameLatestMedia) return;

                                        // The key is already saved and only the display refresh
                                        // failed. loadProfile tries again through loadImage's key
                                        // path.
                                        if (
                                                TextUtils.isEmpty(
                                                        signedUrl
                                                )
                                        ) {
                                            runOnUiThread(
                                                    () ->
                                                            Toast.makeText(
                                                                    ProfileActivity.this,
                                                                    "Photo saved. Image URL refresh failed; please reopen Profile.",
                                                                    Toast.LENGTH_LONG
                                                            ).show()
                                            );
                                            loadProfile();
                                            return;
                                        }

                                        saveUploadedImage(
                                                isProfile,
                                                mediaKey,
                                                signedUrl
                                        );
                                    }
                            );
                        }
                )
                .addOnFailureListener(
                        e -> runOnUiThread(() -> Toast.makeText(
                                ProfileActivity.this,
                                "Firebase save failed: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show())
                );
    }

    /**
     * Writes the key again, clears the legacy URL fields, creates the update post and paints the
     * signed URL into the views. The closing loadProfile redraws everything from the database.
     */
    private void saveUploadedImage(
            boolean isProfile,
            String mediaKey,
            String imageUrl
    ) {
        if (
                TextUtils.isEmpty(
                        imageUrl
                )
        ) return;

        Map<String, Object> updates =
                new HashMap<>();

        if (isProfile) {
            updates.put(
                    "profileImageKey",
                    mediaKey
            );

            updates.put(
                    "profilePhotoKey",
                    mediaKey
            );

            /*
             * The legacy URL fields are cleared rather than filled with a
             * signed URL, so the app relies on the stored key.
             */
            updates.put(
                    "profileImageUrl",
                    null
            );

            updates.put(
                    "profilePhotoUrl",
                    null
            );
        } else {
            updates.put(
                    "coverImageKey",
                    mediaKey
            );

            updates.put(
                    "coverPhotoKey",
                    mediaKey
            );

            updates.put(
                    "coverImageUrl",
                    null
            );

            updates.put(
                    "coverPhotoUrl",
                    null
            );
        }

        usersReference.child(
                        profileUserId
                )
                .updateChildren(
                        updates
                )
                .addOnSuccessListener(
                        unused -> {
                            // The latest key is set again on success, so it matches what is
                            // stored.
                            if (isProfile) {
                                latestProfileMediaKey =
                                        mediaKey == null
                                                ? ""
                                                : mediaKey;
                            } else {
                                latestCoverMediaKey =
                                        mediaKey == null
                                                ? ""
                                                : mediaKey;
                            }

                            // The post is created after the user node has been updated, so the
                            // user read inside it sees the cleared legacy URL fields.
                            createProfileOrCoverUpdatePost(
                                    isProfile,
                                    imageUrl,
                                    mediaKey
                            );

                            // The signed URL is used only for display here and is never written to
                            // the database.
                            if (isProfile) {
                                Glide.with(
                                                ProfileActivity.this
                                        )
                                        .load(
                                                imageUrl
                                        )
                                        .into(
                                                profileImage
                                        );

                                Glide.with(
                                                ProfileActivity.this
                                        )
                                        .load(
                                                imageUrl
                                        )
                                        .into(
                                                composerProfileImage
                                        );
                            } else {
                                coverImage.setTag(
                                        imageUrl
                                );

                                Glide.with(
                                                ProfileActivity.this
                                        )
                                        .load(
                                                imageUrl
                                        )
                                        .into(
                                                coverImage
                                        );
                            }

                            runOnUiThread(
                                    () ->
                                            Toast.makeText(
                                                    ProfileActivity.this,
                                                    isProfile
                                                            ? "Profile photo updated"
                                                            : "Cover photo updated",
                                                    Toast.LENGTH_SHORT
                                            ).show()
                            );
                            loadProfile();
                        }
                )
                .addOnFailureListener(
                        e ->
                                runOnUiThread(
                                        () ->
                                                Toast.makeText(
                                                        ProfileActivity.this,
                                                        "Firebase save failed: "
                                                                + e.getMessage(),
                                                        Toast.LENGTH_LONG
                                                ).show()
                                )
                );
    }

    /**
     * Publishes a feed post about the new photo. push() reserves a post id before the user node is
     * read for name and photo. The post is written after that read, and on success loadPosts
     * reloads the list so the post appears.
     */
    private void createProfileOrCoverUpdatePost(
            boolean isProfile,
            String imageUrl,
            String imageKey
    ) {
        if (
                TextUtils.isEmpty(
                        profileUserId
                )
        ) return;

        if (
                TextUtils.isEmpty(
                        imageUrl
                )
                        && TextUtils.isEmpty(
                                imageKey
                        )
        ) return;

        String postId =
                postsReference.push()
                        .getKey();

        if (
                TextUtils.isEmpty(
                        postId
                )
        ) return;

        usersReference.child(
                        profileUserId
                )
                .get()
                .addOnSuccessListener(
                        userSnapshot -> {
                            String userName =
                                    userSnapshot
                                            .child(
                                                    "name"
                                            )
                                            .getValue(
                                                    String.class
                                            );

                            // Name fallback runs name, fullName, userName, then "Bondi User", so
                            // the stored post always has a non-empty name.
                            if (
                                    TextUtils.isEmpty(
                                            userName
                                    )
                            ) {
                                userName =
                                        userSnapshot
                                                .child(
                                                        "fullName"
                                                )
                                                .getValue(
                                                        String.class
                                                );
                            }

                            if (
                                    TextUtils.isEmpty(
                                            userName
                                    )
                            ) {
                                userName =
                                        userSnapshot
                                                .child(
                                                        "userName"
                                                )
                                                .getValue(
                                                        String.class
                                                );
                            }

                            if (
                                    TextUtils.isEmpty(
                                            userName
                                    )
                            ) {
                                userName =
                                        "Bondi User";
                            }

                            // The photo may end up null. After a profile upload, saveUploadedImage
                            // has just cleared profileImageUrl and profilePhotoUrl, so only
                            // photoUrl can still supply a value.
                            String userPhoto =
                                    userSnapshot
                                            .child(
                                                    "profilePhotoUrl"
                                            )
                                            .getValue(
                                                    String.class
                                            );

                            if (
                                    TextUtils.isEmpty(
                                            userPhoto
                                    )
                            ) {
                                userPhoto =
                                        userSnapshot
                                                .child(
                                                        "profileImageUrl"
                                                )
                                                .getValue(
                                                        String.class
                                                );
                            }

                            if (
                                    TextUtils.isEmpty(
                                            userPhoto
                                    )
                            ) {
                                userPhoto =
                                        userSnapshot
                                                .child(
                                                        "photoUrl"
                                                )
                                                .getValue(
                                                        String.class
                                                );
                            }

                            Map<String, Object>
                                    postMap =
                                    new HashMap<>();

                            postMap.put(
                                    "postId",
                                    postId
                            );

                            postMap.put(
                                    "userId",
                                    profileUserId
                            );

                            postMap.put(
                                    "uid",
                                    profileUserId
                            );

                            postMap.put(
                                    "userName",
                                    userName
                            );

                            postMap.put(
                                    "name",
                                    userName
                            );

                            postMap.put(
                                    "userPhoto",
                                    userPhoto
                            );

                            postMap.put(
                                    "profileImageUrl",
                                    userPhoto
                            );

                            // Device clock time, unlike the server timestamps used by requests and
                            // follows. loadPosts sorts by this value.
                            postMap.put(
                                    "timestamp",
                                    System.currentTimeMillis()
                            );

                            if (
                                    isProfile
                            ) {
                                postMap.put(
                                        "postType",
                                        "profile_photo_update"
                                );

                                postMap.put(
                                        "type",
                                        "profile_photo_update"
                                );

                                postMap.put(
                                        "text",
                                        "updated his profile picture."
                                );
                            } else {
                                postMap.put(
                                        "postType",
                                        "cover_photo_update"
                                );

                                postMap.put(
                                        "type",
                                        "cover_photo_update"
                                );

                                postMap.put(
                                        "text",
                                        "updated his cover photo."
                                );
                            }

                            /*
                             * Update posts carry only the S3 key, never the
                             * backend-signed URL.
                             */
                            postMap.put("mediaType", "image");

                            if (
                                    !TextUtils.isEmpty(
                                            imageKey
                                    )
                            ) {
                                postMap.put(
                                        "mediaKey",
                                        imageKey
                                );
                            }

                            if (
                                    !TextUtils.isEmpty(
                                            imageKey
                                    )
                            ) {
                                postMap.put(
                                        "mediaKey",
                                        imageKey
                                );
                            }

                            postMap.put("storage", "aws-s3");

                            postMap.put(
                                    "source",
                                    isProfile
                                            ? "profile_photo_update"
                                            : "cover_photo_update"
                            );

                            // Counts start as numeric 0 leaves. countChildren reads a leaf as zero
                            // children, so new update posts show zero likes, comments and shares.
                            postMap.put(
                                    "likes",
                                    0
                            );

                            postMap.put(
                                    "comments",
                                    0
                            );

                            postMap.put(
                                    "shares",
                                    0
                            );

                            postsReference.child(
                                            postId
                                    )
                                    .setValue(
                                            postMap
                                    )
                                    .addOnSuccessListener(
                                            unused ->
                                                    runOnUiThread(
                                                            ProfileActivity.this::loadPosts
                                                    )
                                    )
                                    .addOnFailureListener(
                                            e ->
                                                    runOnUiThread(
                                                            () ->
                                                                    Toast.makeText(
                                                                            ProfileActivity.this,
                                                                            "Update post তৈরি হয়নি: "
                                                                                    + e.getMessage(),
                                                                            Toast.LENGTH_LONG
                                                                    ).show()
                                                    )
                                    );
                        }
                )
                .addOnFailureListener(
                        e ->
                                runOnUiThread(
                                        () ->
                                                Toast.makeText(
                                                        ProfileActivity.this,
                                                        "User তথ্য পড়া যায়নি: "
                                                                + e.getMessage(),
                                                        Toast.LENGTH_LONG
                                                ).show()
                                )
                );
    }

    /**
     * Copies the stream into a byte array in 8 KB chunks until read returns -1. A null stream from
     * the resolver becomes an IOException, which uploadImage's catch shows as a toast.
     */
    private byte[] readBytes(
            Uri uri
    ) throws IOException {
        InputStream input =
                getContentResolver()
                        .openInputStream(
                                uri
                        );

        if (input == null) {
            throw new IOException(
                    "Cannot open image"
            );
        }

        ByteArrayOutputStream out =
                new ByteArrayOutputStream();

        byte[] buffer =
                new byte[8192];

        int len;

        while (
                (
                        len =
                                input.read(
                                        buffer
                                )
                )
                        != -1
        ) {
            out.write(
                    buffer,
                    0,
                    len
            );
        }

        input.close();

        return out.toByteArray();
    }

    /**
     * Builds one entry per work item, preferring the children of workExperience and falling back
     * to the children of work. Company C, position P and dates D give "C · P" with "D" on the next
     * line. Items with no text are skipped, and items are joined with newlines. A plain string
     * under work has no children and yields "".
     */
    private String buildWorkSummary(
            DataSnapshot profileSnap
    ) {
        DataSnapshot workArr =
                profileSnap.child(
                        "workExperience"
                );

        DataSnapshot source =
                workArr.exists()
                        && workArr.hasChildren()
                        ? workArr
                        : profileSnap.child(
                                "work"
                        );

        StringBuilder result =
                new StringBuilder();

        for (
                DataSnapshot child :
                        source.getChildren()
        ) {
            String company =
                    value(
                            child,
                            "company"
                    ).trim();

            String position =
                    value(
                            child,
                            "position"
                    ).trim();

            String dates =
                    value(
                            child,
                            "dates"
                    ).trim();

            String line =
                    "";

            // Without a company the position stands alone, with no leading separator.
            if (
                    !company.isEmpty()
            ) {
                line =
                        company;

                if (
                        !position.isEmpty()
                ) {
                    line +=
                            " · "
                                    + position;
                }
            } else {
                line =
                        position;
            }

            if (
                    !dates.isEmpty()
            ) {
                line =
                        line
                                + (
                                        line.isEmpty()
                                                ? ""
                                                : "\n"
                                )
                                + dates;
            }

            if (
                    !line.isEmpty()
            ) {
                if (
                        result.length()
                                > 0
                ) {
                    result.append(
                            "\n"
                    );
                }

                result.append(
                        line
                );
            }
        }

        return result.toString();
    }

    /**
     * Same shape as the work summary, preferring educationEntries over education. School S and
     * type T give "S · T", and type alone gives "T". Dates go on a new line, and items are joined
     * with newlines.
     */
    private String buildEducationSummary(
            DataSnapshot profileSnap
    ) {
        DataSnapshot educationArr =
                profileSnap.child(
                        "educationEntries"
                );

        DataSnapshot source =
                educationArr.exists()
                        && educationArr.hasChildren()
                        ? educationArr
                        : profileSnap.child(
                                "education"
                        );

        StringBuilder result =
                new StringBuilder();

        for (
                DataSnapshot child :
                        source.getChildren()
        ) {
            String school =
                    value(
                            child,
                            "school"
                    ).trim();

            String type =
                    value(
                            child,
                            "type"
                    ).trim();

            String dates =
                    value(
                            child,
                            "dates"
                    ).trim();

            String line =
                    school;

            if (
                    !type.isEmpty()
            ) {
                line +=
                        (
                                line.isEmpty()
                                        ? ""
                                        : " · "
                        )
                                + type;
            }

            if (
                    !dates.isEmpty()
            ) {
                line =
                        line
                                + (
                                        line.isEmpty()
                                                ? ""
                                                : "\n"
                                )
                                + dates;
            }

            if (
                    !line.isEmpty()
            ) {
                if (
                        result.length()
                                > 0
                ) {
                    result.append(
                            "\n"
                    );
                }

                result.append(
                        line
                );
            }
        }

        return result.toString();
    }

    /**
     * One line per entry, preferring travelPlaces over travel. The place field is used, or value
     * when place is blank, so entries stored either way are listed. Blank entries are skipped.
     */
    private String buildTravelSummary(
            DataSnapshot profileSnap
    ) {
        DataSnapshot travelArr =
                profileSnap.child(
                        "travelPlaces"
                );

        DataSnapshot source =
                travelArr.exists()
                        && travelArr.hasChildren()
                        ? travelArr
                        : profileSnap.child(
                                "travel"
                        );

        StringBuilder result =
                new StringBuilder();

        for (
                DataSnapshot child :
                        source.getChildren()
        ) {
            String place =
                    value(
                            child,
                            "place"
                    ).trim();

            if (
                    place.isEmpty()
            ) {
                place =
                        value(
                                child,
                                "value"
                        ).trim();
            }

            if (
                    !place.isEmpty()
            ) {
                if (
                        result.length()
                                > 0
                ) {
                    result.append(
                            "\n"
                    );
                }

                result.append(
                        place
                );
            }
        }

        return result.toString();
    }

    private String buildCloudFrontUrl(
            String mediaKey
    ) {
        if (
                mediaKey == null
        ) {
            mediaKey =
                    "";
        }

        if (
                mediaKey.isEmpty()
        ) return "";

        return CLOUDFRONT_BASE_URL
                + mediaKey;
    }

    /**
     * Starts EditProfileActivity for the shown user. A RESULT_OK return reloads the profile in
     * onActivityResult.
     */
    private void openEditProfile() {
        Intent intent =
                new Intent(
                        ProfileActivity.this,
                        EditProfileActivity.class
                );

        intent.putExtra(
                "PROFILE_USER_ID",
                profileUserId
        );

        startActivityForResult(
                intent,
                EDIT_PROFILE_REQUEST
        );
    }

    /**
     * Items are matched by their title text in the click listener. A title changed where it is
     * added must be changed in the comparison too.
     */
    private void showProfileMenu() {
        PopupMenu menu =
                new PopupMenu(
                        ProfileActivity.this,
                        profileMoreButton
                );

        // Owners get edit and verification, and visitors get report. Refresh and copy are added
        // for both.
        if (
                userId.equals(
                        profileUserId
                )
        ) {
            menu.getMenu().add(
                    "Edit profile"
            );

            menu.getMenu().add(
                    "Profile Verification"
            );
        } else {
            menu.getMenu().add(
                    "Report profile"
            );
        }

        menu.getMenu().add(
                "Refresh profile"
        );

        menu.getMenu().add(
                "Copy profile ID"
        );

        menu.setOnMenuItemClickListener(
                item -> {
                    String title =
                            item.getTitle()
                                    .toString();

                    if (
                            title.equals(
                                    "Edit profile"
                            )
                    ) {
                        openEditProfile();
                    } else if (
                            title.equals(
                                    "Profile Verification"
                            )
                    ) {
                        openProfileVerification();
                    } else if (
                            title.equals(
                                    "Refresh profile"
                            )
                    ) {
                        // Refresh repeats the four initial loads in the same order as onCreate.
                        loadProfile();
                        loadStats();
                        loadFriends();
                        loadPosts();
                    } else if (
                            title.equals(
                                    "Copy profile ID"
                            )
                    ) {
                        ClipboardManager
                                cb =
                                (ClipboardManager)
                                        getSystemService(
                                                CLIPBOARD_SERVICE
                                        );

                        cb.setPrimaryClip(
                                ClipData.newPlainText(
                                        "Profile ID",
                                        profileUserId
                                )
                        );

                        Toast.makeText(
                                ProfileActivity.this,
                                "Profile ID copied",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else if (
                            title.equals(
                                    "Report profile"
                            )
                    ) {
                        Toast.makeText(
                                ProfileActivity.this,
                                "Report submitted",
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    return true;
                }
        );

        menu.show();
    }

    /**
     * Starts KycVerificationActivity for the shown user. The menu offers this only on one's own
     * profile, and a blank profile id shows a toast instead.
     */
    private void openProfileVerification() {
        if (TextUtils.isEmpty(profileUserId)) {
            Toast.makeText(
                    ProfileActivity.this,
                    "Profile user not found",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        Intent intent =
                new Intent(
                        ProfileActivity.this,
                        KycVerificationActivity.class
                );

        intent.putExtra(
                "PROFILE_USER_ID",
                profileUserId
        );

        startActivity(intent);
    }

    /**
     * The post's author (uid, else userId) equal to the viewer gets pin, edit and delete. Everyone
     * else gets report.
     */
    private void showPostMenu(
            View anchor,
            DataSnapshot post
    ) {
        PopupMenu menu =
                new PopupMenu(
                        ProfileActivity.this,
                        anchor
                );

        String postUid =
                firstNonEmpty(
                        value(
                                post,
                                "uid"
                        ),
                        value(
                                post,
                                "userId"
                        ),
                        ""
                );

        boolean mine =
                userId.equals(
                        postUid
                );

        if (mine) {
            menu.getMenu().add(
                    "Pin / Unpin"
            );

            menu.getMenu().add(
                    "Edit"
            );

            menu.getMenu().add(
                    "Delete"
            );
        } else {
            menu.getMenu().add(
                    "Report"
            );
        }

        menu.setOnMenuItemClickListener(
                item -> {
                    String title =
                            item.getTitle()
                                    .toString();

                    String id =
                            post.getKey();

                    if (
                            title.equals(
                                    "Delete"
                            )
                    ) {
                        // The database delete is not awaited. The local list drops the post and
                        // the tab is redrawn at once.
                        postsReference.child(
                                        id
                                )
                                .removeValue();

                        profilePosts.remove(
                                post
                        );

                        renderCurrentTab();
                    } else if (
                            title.equals(
                                    "Edit"
                            )
                    ) {
                        editPost(
                                id,
                                firstNonEmpty(
                                        value(
                                                post,
                                                "text"
                                        ),
                                        value(
                                                post,
                                                "content"
                                        ),
                                        ""
                                )
                        );
                    } else if (
                            title.equals(
                                    "Pin / Unpin"
                            )
                    ) {
                        // pinned comes from the snapshot taken when posts were loaded, and only a
                        // stored Boolean true counts as pinned. The write stores the opposite of
                        // that value.
                        boolean pinned =
                                booleanValue(
                                        post,
                                        "pinned"
                                );

                        postsReference.child(
                                        id
                                )
                                .child("pinned")
                                .setValue(
                                        !pinned
                                );
                    } else {
                        Toast.makeText(
                                ProfileActivity.this,
                                "Report submitted",
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    return true;
                }
        );

        menu.show();
    }

    /**
     * The trimmed edit is written to the text child only. loadPosts is called right after, without
     * waiting for the write.
     */
    private void editPost(
            String id,
            String current
    ) {
        EditText input =
                new EditText(
                        ProfileActivity.this
                );

        input.setText(
                current
        );

        input.setMinLines(
                3
        );

        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );

        new AlertDialog.Builder(
                ProfileActivity.this
        )
                .setTitle(
                        "Edit post"
                )
                .setView(
                        input
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .setPositiveButton(
                        "Save",
                        (dialog, which) -> {
                            String text =
                                    input.getText()
                                            .toString()
                                            .trim();

                            postsReference.child(
                                            id
                                    )
                                    .child("text")
                                    .setValue(
                                            text
                                    );

                            loadPosts();
                        }
                )
                .show();
    }

    /**
     * Reads the viewer's entry under likes: an existing one is removed, otherwise true is written.
     * The label changes at once, and refreshCounter rereads the post to show new counts.
     */
    private void toggleLike(
            String postId,
            TextView like,
            TextView stats
    ) {
        DatabaseReference ref =
                postsReference.child(
                                postId
                        )
                        .child("likes")
                        .child(
                                userId
                        );

        ref.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(
                            DataSnapshot s
                    ) {
                        if (s.exists()) {
                            ref.removeValue();

                            like.setText(
                                    "♡  Like"
                            );
                        } else {
                            ref.setValue(
                                    true
                            );

                            like.setText(
                                    "♥  Liked"
                            );
                        }

                        refreshCounter(
                                postId,
                                stats
                        );
                    }

                    @Override
                    public void onCancelled(
                            DatabaseError e
                    ) {
                    }
                }
        );
    }

    /**
     * Rereads the post node once and rewrites the stats line in the same format addPostCard uses.
     */
    private void refreshCounter(
            String postId,
            TextView stats
    ) {
        postsReference.child(
                        postId
                )
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    DataSnapshot s
                            ) {
                                long likes =
                                        countChildren(
                                                s,
                                                "likes"
                                        );

                                long comments =
                                        countChildren(
                                                s,
                                                "comments"
                                        );

                                long shares =
                                        countChildren(
                                                s,
                                                "shares"
                                        );

                                stats.setText(
                                        likes
                                                + " Likes     "
                                                + comments
                                                + " Comments     "
                                                + shares
                                                + " Shares"
                                );
                            }

                            @Override
                            public void onCancelled(
                                    DatabaseError e
                            ) {
                            }
                        }
                );
    }

    /**
     * Starts CommentsActivity for the post id. If starting the activity throws, a toast is shown
     * instead.
     */
    private void openComments(
            String postId
    ) {
        try {
            Intent i =
                    new Intent(
                            ProfileActivity.this,
                            CommentsActivity.class
                    );

            i.putExtra(
                    "POST_ID",
                    postId
            );

            startActivity(
                    i
            );
        } catch (
                Exception e
        ) {
            Toast.makeText(
                    ProfileActivity.this,
                    "Comments screen not available",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Records the viewer under shares with true. The key is the viewer's id, so sharing the same
     * post again leaves the count unchanged. The counts are refreshed only on success.
     */
    private void sharePost(
            String postId,
            long shares,
            TextView stats
    ) {
        postsReference.child(
                        postId
                )
                .child("shares")
                .child(
                        userId
                )
                .setValue(
                        true
                )
                .addOnSuccessListener(
                        unused -> {
                            refreshCounter(
                                    postId,
                                    stats
                            );

                            Toast.makeText(
                                    ProfileActivity.this,
                                    "Post shared",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                );
    }

    /**
     * A post counts as video when mediaType is "video", when type is "video" or "reel" in any
     * case, or when videoUrl is non-blank.
     */
    private boolean hasVideo(
            DataSnapshot p
    ) {
        if (
                value(
                        p,
                        "mediaType"
                ).equalsIgnoreCase(
                        "video"
                )
        ) return true;

        String type =
                value(
                        p,
                        "type"
                );

        if (
                type.equalsIgnoreCase(
                        "video"
                )
                        || type.equalsIgnoreCase(
                                "reel"
                        )
        ) return true;

        return !(
                firstNonEmpty(
                        value(
                                p,
                                "videoUrl"
                        ),
                        ""
                )
        ).isEmpty();
    }

    /**
     * Grey centred message used for the reels placeholder and for empty tabs.
     */
    private TextView sectionMessage(
            String text
    ) {
        TextView v =
                new TextView(this);

        v.setText(text);
        v.setTextSize(
                13
        );

        v.setTextColor(
                Color.GRAY
        );

        v.setGravity(
                Gravity.CENTER
        );

        v.setPadding(
                dp(20),
                dp(35),
                dp(20),
                dp(35)
        );

        v.setBackgroundColor(
                Color.WHITE
        );

        return v;
    }

    /**
     * A missing child gives 0. A leaf value also gives 0, since a leaf has no children.
     */
    private long countChildren(
            DataSnapshot s,
            String k
    ) {
        DataSnapshot c =
                s.child(k);

        return c.exists()
                ? c.getChildrenCount()
                : 0;
    }

    /**
     * A missing value becomes "", anything else its String.valueOf form. A stored number 5 reads
     * as "5", and a map reads as its toString text.
     */
    private String value(
            DataSnapshot s,
            String k
    ) {
        Object o =
                s.child(
                                k
                        )
                        .getValue();

        return o == null
                ? ""
                : String.valueOf(
                        o
                );
    }

    /**
     * Returns the first argument that is non-null and not blank, unchanged, or "" if there is
     * none. Callers end the list with a default such as "User" or "" to choose the fallback.
     */
    private String firstNonEmpty(
            String... vals
    ) {
        for (String v : vals) {
            if (
                    v != null
                            && !v.trim().isEmpty()
            ) return v;
        }

        return "";
    }

    /**
     * Numbers are truncated to long (12.9 gives 12), and strings are parsed ("1700" gives 1700).
     * Anything else, including a missing value seen as "null", gives 0.
     */
    private long longValue(
            DataSnapshot s,
            String k
    ) {
        Object o =
                s.child(
                                k
                        )
                        .getValue();

        if (
                o instanceof Number
        ) return (
                        (Number) o
                ).longValue();

        try {
            return Long.parseLong(
                    String.valueOf(
                            o
                    )
            );
        } catch (
                Exception e
        ) {
            return 0;
        }
    }

    /**
     * Only a stored Boolean true counts. The string "true" gives false.
     */
    private boolean booleanValue(
            DataSnapshot s,
            String k
    ) {
        Object o =
                s.child(
                                k
                        )
                        .getValue();

        return o instanceof Boolean
                && (
                        Boolean.TRUE
                                .equals(
                                        o
                                )
                );
    }

    /**
     * Turns a millisecond timestamp into a relative age. Under a minute shows "Just now", then
     * whole minutes, hours and days, each truncated (90 minutes gives "1h"). From seven days on it
     * shows a day-month date. Zero, negative and future timestamps all show "Just now".
     */
    private String formatTime(
            long ts
    ) {
        if (ts <= 0) return "Just now";

        long ageMs =
                System.currentTimeMillis()
                        - ts;

        if (ageMs < 60000) {
            return "Just now";
        } else if (
                ageMs < 3600000
        ) {
            return (
                            ageMs / 60000
                    )
                    + "m";
        } else if (
                ageMs < 86400000
        ) {
            return (
                            ageMs / 3600000
                    )
                    + "h";
        } else if (
                ageMs < 604800000
        ) {
            return (
                            ageMs / 86400000
                    )
                    + "d";
        }

        return new SimpleDateFormat(
                        "dd MMM",
                        Locale.getDefault()
                )
                .format(
                        new Date(
                                ts
                        )
                );
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. At density 2.75, dp(9) is 24.75, which
     * rounds to 25.
     */
    private int dp(
            int value
    ) {
        float density =
                getResources()
                        .getDisplayMetrics()
                        .density;

        return Math.round(
                value
                        * density
        );
    }

    /**
     * A video card surface: a PlayerView without controls, with an ImageView poster stacked on
     * top. The poster stays visible until markReady, which the player listener calls on the first
     * rendered frame. Cards therefore show a still image while loading and after errors. Only the
     * shared player is ever attached, and to one view at a time.
     */
    private static class BondiProfileVideoView extends FrameLayout {
        private final PlayerView playerView;
        private final ImageView posterView;
        /**
         * True only between the first rendered frame and the next markNotReady. It decides whether
         * a late poster may cover the video.
         */
        private boolean ready = false;

        BondiProfileVideoView(Context context) {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);

            playerView = new PlayerView(context);

            playerView.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );

            // With no controller and no click or focus, taps pass to the card, and the checker
            // alone decides playback.
            playerView.setUseController(false);
            playerView.setClickable(false);
            playerView.setFocusable(false);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            /*
             * Transparent shutter instead of the default black one; the
             * poster view covers the frame until the first frame renders.
             */
            playerView.setShutterBackgroundColor(Color.TRANSPARENT);
            playerView.setBackgroundColor(Color.TRANSPARENT);

            addView(playerView);

            posterView = new ImageView(context);

            posterView.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );

            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterView.setBackgroundColor(Color.TRANSPARENT);
            posterView.setVisibility(View.VISIBLE);

            addView(posterView);
        }

        /**
         * Only rejects ratios that are not positive. The visible size comes from the parent height
         * set in onVideoSizeChanged, which FIT then fills.
         */
        void setVideoAspectRatio(float aspectRatio) {
            if (aspectRatio <= 0f) return;

            playerView.setResizeMode(
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
            );

            requestLayout();
        }

        /**
         * Detaching the player also shows the poster again, so a card never shows an empty
         * surface.
         */
        void setPlayer(Player player) {
            playerView.setPlayer(player);

            if (player == null) {
                markNotReady();
            }
        }

        Player getPlayer() {
            return playerView.getPlayer();
        }

        /**
         * Updates the poster image. A poster that arrives after the first frame is stored without
         * covering the playing video.
         */
        void setPoster(android.graphics.Bitmap bitmap) {
            if (bitmap == null) return;

            posterView.setImageBitmap(bitmap);

            if (!ready) {
                posterView.setVisibility(View.VISIBLE);
            }
        }

        void markReady() {
            ready = true;
            posterView.setVisibility(View.GONE);
        }

        void markNotReady() {
            ready = false;
            posterView.setVisibility(View.VISIBLE);
        }

        boolean isReady() {
            return ready;
        }
    }

    /**
     * The share of the view's height that is on screen. A 700 px view with 280 px showing gives
     * 0.4. A view not shown, not laid out or fully off screen gives 0.
     */
    private float getProfileVideoVisibleFraction(
            BondiProfileVideoView view
    ) {
        if (
                view == null
                        || view.getHeight() <= 0
                        || !view.isShown()
        ) return 0f;

        android.graphics.Rect rect =
                new android.graphics.Rect();

        boolean visible =
                view.getGlobalVisibleRect(
                        rect
                );

        if (!visible) return 0f;

        return (float)
                Math.max(
                        0,
                        rect.height()
                )
                / (float)
                view.getHeight();
    }

    /**
     * Picks the card with the largest visible fraction and plays it if at least half of it shows;
     * otherwise all playback pauses. With fractions 0.6 and 0.9 the second wins, and with only 0.4
     * nothing plays. On a tie the earlier card wins because the comparison is strict.
     */
    private void playMostVisibleProfileVideo() {
        if (!profileVideoPlaybackAllowed) {
            stopAllProfileVideos();
            return;
        }

        if (profileVideoViews.isEmpty()) {
            stopAllProfileVideos();
            return;
        }

        BondiProfileVideoView best = null;
        float bestVisible = 0f;

        for (BondiProfileVideoView view : profileVideoViews) {
            float visible =
                    getProfileVideoVisibleFraction(view);

            if (visible > bestVisible) {
                best = view;
                bestVisible = visible;
            }
        }

        if (
                best == null
                        || bestVisible < .50f
        ) {
            stopAllProfileVideos();
            return;
        }

        playOnlyThisProfileVideo(best);
    }

    /**
     * Creates the shared player on first need, with endless repeat of the current item. Its
     * listener always acts on activeProfileVideo, so every callback updates whichever card the
     * player was last given.
     */
    private void ensureProfileExoPlayer() {
        if (profileExoPlayer != null) return;

        profileExoPlayer =
                new ExoPlayer.Builder(this).build();

        profileExoPlayer.setRepeatMode(
                Player.REPEAT_MODE_ONE
        );

        // Keep sound on.
        profileExoPlayer.setVolume(1f);

        profileExoPlayer.addListener(
                new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        // Ready means enough data is buffered. Only the loader is hidden here; the
                        // poster stays until a frame renders.
                        if (state != Player.STATE_READY) return;

                        BondiProfileVideoView currentView =
                                activeProfileVideo;

                        if (currentView == null) return;

                        ProgressBar currentLoader =
                                profileVideoProgress.get(
                                        currentView
                                );

                        if (currentLoader != null) {
                            currentLoader.setVisibility(
                                    View.GONE
                            );
                        }
                    }

                    @Override
                    public void onVideoSizeChanged(VideoSize videoSize) {
                        BondiProfileVideoView currentView =
                                activeProfileVideo;

                        if (
                                currentView == null
                                        || videoSize.width <= 0
                                        || videoSize.height <= 0
                        ) return;

                        // Converts to display proportions: width is scaled by the pixel aspect
                        // ratio, and width and height are swapped for a 90 or 270 degree rotation.
                        // A 1920×1080 video with rotation 90 gives 1080/1920 = 0.5625.
                        float pixelWidth =
                                videoSize.width
                                        * videoSize.pixelWidthHeightRatio;

                        float pixelHeight =
                                videoSize.height;

                        if (
                                videoSize.unappliedRotationDegrees
                                        == 90
                                        || videoSize.unappliedRotationDegrees
                                        == 270
                        ) {
                            float temp = pixelWidth;
                            pixelWidth = pixelHeight;
                            pixelHeight = temp;
                        }

                        float aspectRatio =
                                pixelWidth / pixelHeight;

                        if (
                                !(currentView.getParent() instanceof FrameLayout)
                                        || aspectRatio <= 0f
                        ) return;

                        FrameLayout parent =
                                (FrameLayout) currentView.getParent();

                        // Posted so the parent has a measured width. If another video became
                        // active meanwhile, nothing changes. Height is width divided by ratio, at
                        // least 1: a 1000 px wide parent with ratio 0.5625 becomes 1778 px tall.
                        parent.post(
                                () -> {
                                    if (
                                            currentView != activeProfileVideo
                                                    || parent.getWidth() <= 0
                                    ) return;

                                    int fittedHeight =
                                            Math.max(
                                                    1,
                                                    Math.round(
                                                            parent.getWidth()
                                                                    / aspectRatio
                                                    )
                                            );

                                    android.view.ViewGroup.LayoutParams params =
                                            parent.getLayoutParams();

                                    if (
                                            params != null
                                                    && params.height
                                                    != fittedHeight
                                    ) {
                                        params.height =
                                                fittedHeight;

                                        parent.setLayoutParams(
                                                params
                                        );
                                    }

                                    currentView.setVideoAspectRatio(
                                            aspectRatio
                                    );
                                }
                        );
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        BondiProfileVideoView currentView =
                                activeProfileVideo;

                        if (
                                currentView == null
                                        || profileExoPlayer == null
                        ) return;

                        // The first frame hides the poster, the loader and the error overlay
                        // together.
                        currentView.markReady();

                        ProgressBar currentLoader =
                                profileVideoProgress.get(
                                        currentView
                                );

                        if (currentLoader != null) {
                            currentLoader.setVisibility(
                                    View.GONE
                            );
                        }

                        if (
                                currentView.getTag() instanceof View
                        ) {
                            ((View) currentView.getTag())
                                    .setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // On error, the card shows its overlay and loses the player, and
                        // activeProfileVideo is cleared. The next checker tick then treats a card
                        // that is still visible as a new card and starts it again.
                        Log.e(
                                "BondiProfileVideo",
                                "Profile video playback failed: "
                                        + error.getErrorCodeName(),
                                error
                        );

                        BondiProfileVideoView currentView =
                                activeProfileVideo;

                        if (currentView != null) {
                            currentView.markNotReady();

                            ProgressBar currentLoader =
                                    profileVideoProgress.get(
                                            currentView
                                    );

                            if (currentLoader != null) {
                                currentLoader.setVisibility(
                                        View.GONE
                                );
                            }

                            if (
                                    currentView.getTag() instanceof View
                            ) {
                                ((View) currentView.getTag())
                                        .setVisibility(View.VISIBLE);
                            }

                            currentView.setPlayer(null);
                        }

                        activeProfileVideo = null;

                        if (profileExoPlayer != null) {
                            try {
                                profileExoPlayer.stop();
                                profileExoPlayer.clearMediaItems();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
        );
    }

    /**
     * Makes view the only card holding the player. For the active card it reattaches, prepares
     * again if the player is idle, and resumes. For a new card it detaches every other card, stops
     * and clears the player, then loads this card's URL and plays with the loader showing. If that
     * throws, the card goes back to its poster and error overlay.
     */
    private void playOnlyThisProfileVideo(
            BondiProfileVideoView view
    ) {
        // The half-visible rule is checked here too, so direct callers cannot start a card that is
        // mostly off screen.
        if (
                !profileVideoPlaybackAllowed
                        || view == null
                        || getProfileVideoVisibleFraction(view) < .50f
        ) return;

        String url =
                profileVideoUrls.get(view);

        if (TextUtils.isEmpty(url)) return;

        ensureProfileExoPlayer();

        boolean sameVideo =
                activeProfileVideo == view;

        if (sameVideo) {
            if (
                    view.getPlayer()
                            != profileExoPlayer
            ) {
                view.setPlayer(profileExoPlayer);
            }

            // An idle player has no prepared media, as after an error stop, so the item is set and
            // prepared again before playing.
            if (
                    profileExoPlayer.getPlaybackState()
                            == Player.STATE_IDLE
            ) {
                profileExoPlayer.setMediaItem(
                        MediaItem.fromUri(
                                Uri.parse(url)
                        )
                );

                profileExoPlayer.prepare();
            }

            if (
                    !profileExoPlayer.isPlaying()
            ) {
                profileExoPlayer.play();
            }

            return;
        }

        BondiProfileVideoView previousView =
                activeProfileVideo;

        if (previousView != null) {
            previousView.setPlayer(null);
            previousView.markNotReady();
        }

        // Stopping and clearing before the new item keeps the old video's frames and state from
        // carrying over.
        try {
            profileExoPlayer.pause();
            profileExoPlayer.stop();
            profileExoPlayer.clearMediaItems();
        } catch (Exception ignored) {
        }

        // Every other card is detached and reset, not just the previous one, so no stale surface
        // keeps a frame.
        for (BondiProfileVideoView currentVideo : profileVideoViews) {
            if (currentVideo == null || currentVideo == view) continue;

            currentVideo.setPlayer(null);
            currentVideo.markNotReady();

            ProgressBar currentLoader =
                    profileVideoProgress.get(currentVideo);

            if (currentLoader != null) {
                currentLoader.setVisibility(
                        View.GONE
                );
            }
        }

        activeProfileVideo = view;
        view.markNotReady();
        view.setPlayer(profileExoPlayer);

        ProgressBar loader =
                profileVideoProgress.get(view);

        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }

        if (
                view.getTag() instanceof View
        ) {
            ((View) view.getTag())
                    .setVisibility(View.GONE);
        }

        try {
            profileExoPlayer.setVolume(1f);

            profileExoPlayer.setMediaItem(
                    MediaItem.fromUri(
                            Uri.parse(url)
                    )
            );

            profileExoPlayer.prepare();
            profileExoPlayer.play();
        } catch (Exception e) {
            // Failure restores the poster state and clears the active card, so the next tick can
            // try again.
            view.markNotReady();
            view.setPlayer(null);
            activeProfileVideo = null;
            if (loader != null) {
                loader.setVisibility(View.GONE);
            }
            if (view.getTag() instanceof View) {
                ((View) view.getTag()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only pauses. The item and the active card are kept, so playback resumes where it was when
     * the same card is picked again.
     */
    private void stopAllProfileVideos() {
        if (profileExoPlayer != null) {
            try {
                profileExoPlayer.pause();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Gives a video card a still image in two ways. A saved poster URL is loaded through Glide; so
     * is the post's imageUrl when it differs from the video URL and has no video extension.
     * Separately, a frame near one second is extracted on the poster thread. Results for a card
     * released meanwhile are dropped, and whichever result arrives last is shown.
     */
    private void loadProfileVideoPoster(
            BondiProfileVideoView view,
            String url,
            DataSnapshot post
    ) {
        if (view == null || TextUtils.isEmpty(url)) return;

        String savedPoster =
                firstNonEmpty(
                        value(post, "thumbnailUrl"),
                        value(post, "videoThumbnailUrl"),
                        value(post, "videoThumbnail"),
                        value(post, "thumbnail"),
                        value(post, "posterUrl"),
                        value(post, "previewUrl"),
                        value(post, "coverUrl")
                );

        String imageUrl =
                value(post, "imageUrl");

        // The URL is lower-cased before matching. For example, "x.MP4?sig=1" matches the extension
        // pattern, so it is not used as a poster.
        if (
                TextUtils.isEmpty(savedPoster)
                        && !TextUtils.isEmpty(imageUrl)
                        && !imageUrl.equals(url)
                        && !imageUrl.toLowerCase(Locale.US)
                        .matches(".*\\.(mp4|mov|m4v|webm)(\\?.*)?$")
        ) {
            savedPoster = imageUrl;
        }

        if (!TextUtils.isEmpty(savedPoster)) {
            try {
                Glide
                        .with(this)
                        .asBitmap()
                        .load(savedPoster)
                        .into(
                                new CustomTarget<android.graphics.Bitmap>() {
                                    @Override
                                    public void onResourceReady(
                                            @NonNull android.graphics.Bitmap resource,
                                            @Nullable Transition<? super android.graphics.Bitmap> transition
                                    ) {
                                        if (
                                                isFinishing()
                                                        || isDestroyed()
                                                        || !profileVideoViews.contains(view)
                                        ) return;

                                        view.setPoster(resource);
                                    }

                                    @Override
                                    public void onLoadCleared(
                                            @Nullable Drawable placeholder
                                    ) {
                                    }
                                }
                        );
            } catch (Exception error) {
                Log.w(
                        "BondiProfileVideo",
                        "Could not load saved video poster; will try extracting a frame",
                        error
                );
            }
        }

        // Runs even when a saved poster exists, so the extracted frame can replace it if it
        // arrives later.
        profilePosterExecutor.execute(
                () -> {
                    android.graphics.Bitmap frame = null;
                    android.media.MediaMetadataRetriever retriever =
                            new android.media.MediaMetadataRetriever();

                    try {
                        retriever.setDataSource(
                                url,
                                new HashMap<>()
                        );

                        // OPTION_CLOSEST_SYNC takes the key frame nearest to one second, which is
                        // cheaper to decode than an exact frame.
                        frame =
                                retriever.getFrameAtTime(
                                        1_000_000L,
                                        android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                                );
                    } catch (Exception error) {
                        Log.w(
                                "BondiProfileVideo",
                                "Poster frame extraction failed for profile video",
                                error
                        );
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }

                    if (frame == null) return;

                    android.graphics.Bitmap finalFrame = frame;

                    // The frame is handed back on the main-thread handler, because setPoster
                    // touches views.
                    profileVideoHandler.post(
                            () -> {
                                if (
                                        isFinishing()
                                                || isDestroyed()
                                                || !profileVideoViews.contains(view)
                                ) return;

                                view.setPoster(finalFrame);
                            }
                    );
                }
        );
    }

    /**
     * Removes any pending tick before posting a new one, so repeated calls leave a single loop.
     */
    private void startProfileVideoChecker() {
        profileVideoHandler.removeCallbacks(profileVideoCheckRunnable);
        if (!profileVideoPlaybackAllowed) return;

        profileVideoHandler.post(profileVideoCheckRunnable);
    }

    /**
     * Tears down all video state before cards are rebuilt or the activity ends. It clears every
     * pending handler message, including checker ticks and poster deliveries, and releases and
     * nulls the player. It also empties the three collections, so late poster results are ignored.
     * ensureProfileExoPlayer creates a new player on next use.
     */
    private void releaseProfileVideos() {
        profileVideoHandler.removeCallbacksAndMessages(null);

        if (profileExoPlayer != null) {
            try {
                profileExoPlayer.stop();
            } catch (Exception ignored) {
            }

            try {
                profileExoPlayer.clearMediaItems();
            } catch (Exception ignored) {
            }

            try {
                profileExoPlayer.release();
            } catch (Exception ignored) {
            }

            profileExoPlayer = null;
        }

        for (BondiProfileVideoView view : profileVideoViews) {
            if (view == null) continue;

            try {
                view.setPlayer(null);
                view.markNotReady();
            } catch (Exception ignored) {
            }
        }

        profileVideoViews.clear();
        profileVideoUrls.clear();
        profileVideoProgress.clear();
        activeProfileVideo = null;
    }

    /**
     * Checks sign-in again each time the screen becomes visible, and refreshes userId from the
     * current session.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!FirebaseSessionManager.isSignedIn()) {
            FirebaseSessionManager.forceLogoutAndOpenLogin(this);
            return;
        }
        String verifiedUid = FirebaseSessionManager.getCurrentUid();
        if (TextUtils.isEmpty(verifiedUid)) {
            FirebaseSessionManager.forceLogoutAndOpenLogin(this);
            return;
        }
        userId = verifiedUid;
    }

    /**
     * Refreshes the profile and stats and rereads the follow and friend labels for visitors. It
     * then allows playback and starts the checker after 180 ms, so the list is laid out before
     * visibility is measured.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String verifiedUid = FirebaseSessionManager.getCurrentUid();
        if (TextUtils.isEmpty(verifiedUid)) {
            FirebaseSessionManager.forceLogoutAndOpenLogin(this);
            return;
        }
        userId = verifiedUid;

        if (profileUserId != null && !profileUserId.trim().isEmpty()) {
            loadProfile();
            loadStats();
        }

        if (
                followButton != null
                        && userId != null
                        && !userId.equals(
                                profileUserId
                        )
        ) {
            checkFollowStatus();
        }

        if (
                addFriendButton != null
                        && userId != null
                        && profileUserId != null
                        && !userId.equals(
                                profileUserId
                        )
        ) {
            checkFriendRequestStatus();
        }

        profileVideoPlaybackAllowed = true;
        profileContentContainer.postDelayed(
                ProfileActivity.this::startProfileVideoChecker,
                180
        );
    }

    /**
     * Playback is disallowed before the pause, so a tick that is already running returns without
     * starting a video.
     */
    @Override
    protected void onPause() {
        profileVideoPlaybackAllowed = false;
        profileVideoHandler.removeCallbacksAndMessages(null);
        stopAllProfileVideos();
        super.onPause();
    }

    /**
     * shutdownNow drops queued extractions and interrupts a running one. Their results could not
     * be shown anyway, because the video views were just released.
     */
    @Override
    protected void onDestroy() {
        profileVideoPlaybackAllowed = false;
        releaseProfileVideos();
        profilePosterExecutor.shutdownNow();
        removeStatsListeners();
        super.onDestroy();
    }
}
