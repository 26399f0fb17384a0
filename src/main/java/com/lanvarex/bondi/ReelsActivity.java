/*
 * Shows a full-screen feed of short videos that the user swipes vertically, read from the Firebase
 * "posts" node, with a native ad page after every four reels. onCreate sets up the pager and calls
 * loadReels. loadReels parses and sorts the posts into reelList and notifies ReelsAdapter, which
 * maps pager positions to list indexes and builds every page's views in code. Playback belongs to
 * ReelViewHolder: a MediaPlayer draws into the page's TextureView once its surface exists, and the
 * activity stops every attached holder's player before it starts the current page. Likes,
 * comments, saves, follows and view counts are read and written directly under the posts and users
 * nodes, keyed by the signed-in user's id.
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the reel list, the two database references and the signed-in user id that the adapter and
 * every holder read through the enclosing instance.
 */
public class ReelsActivity extends AppCompatActivity {
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder picks the holder class from
     * them, so the two values must stay distinct.
     */
    private static final int TYPE_REEL = 1;
    private static final int TYPE_NATIVE_AD = 2;

    // Paste your AdMob Native Ad unit id here.
    private static final String NATIVE_AD_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID";

    /**
     * The activity reaches live holders through this pager's first child, its internal
     * RecyclerView, to start and stop playback.
     */
    private ViewPager2 reelsPager;
    private ReelsAdapter adapter;
    /**
     * Shared by reference with the adapter: loadReels clears and refills this same instance.
     * Reassigning the field would leave the adapter showing a list it no longer receives updates
     * for.
     */
    private final List<Reel> reelList = new ArrayList<>();
    /**
     * Null when nobody is signed in. Every write path checks it, through requireLogin or an
     * explicit null test, before building a database path from it.
     */
    private String currentUserId;
    private DatabaseReference postsReference;
    private DatabaseReference usersReference;

    /**
     * Every playable URL is rebuilt as this prefix plus the file name taken from the stored URL,
     * so all reels stream from one location whatever host the post recorded.
     */
    private static final String AWS_VIDEO_BASE_URL = ServerSetting.url("https://media.example/uploads/videos/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reels);

        // Both references are set before any listener or holder can run, because loadReels and
        // every holder action build child paths from them.
        postsReference = FirebaseDatabase.getInstance().getReference("posts");
        usersReference = FirebaseDatabase.getInstance().getReference("users");

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The user id is read only here, so signing in or out while this screen stays open does
        // not change it.
        if (auth.getCurrentUser() != null) {
            currentUserId = auth.getCurrentUser().getUid();
        }

        reelsPager = findViewById(R.id.reelsViewPager);

        View backButton = findViewById(R.id.reelsBackButton);
        // Each header button is looked up with a null check, so a layout without that view simply
        // leaves the action unwired.
        if (backButton != null) backButton.setOnClickListener(v -> finish());

        View searchButton = findViewById(R.id.btnSearch);
        if (searchButton != null) {
            searchButton.setOnClickListener(v -> Toast.makeText(this, "Search", Toast.LENGTH_SHORT).show());
        }

        View profileButton = findViewById(R.id.btnProfile);
        if (profileButton != null) {
            profileButton.setOnClickListener(v -> {
                // A signed-out viewer gets no response, because the profile screen is opened with
                // the current user's id as its extra.
                if (currentUserId == null) return;
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("USER_ID", currentUserId);
                startActivity(intent);
            });
        }

        // Vertical orientation gives the swipe-up feed. An offscreen limit of 1 keeps one
        // neighbouring page built on each side, so its surface can already exist when the user
        // swipes to it.
        reelsPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        reelsPager.setOffscreenPageLimit(1);

        adapter = new ReelsAdapter(reelList);
        reelsPager.setAdapter(adapter);

        // Page selection is the single place where playback moves from one page to the next.
        reelsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every attached holder is stopped first, offscreen neighbours included, so at
                // most one player runs. The start is delayed 250 ms so the newly selected page's
                // holder is laid out and can be found by position; if its surface is not ready
                // yet, onSurfaceTextureAvailable starts it later.
                stopAllVideos();
                reelsPager.postDelayed(ReelsActivity.this::playCurrentVideo, 250);
            }
        });

        // Loading starts only after the adapter is attached, so the notifyDataSetChanged in the
        // callback reaches the pager.
        loadReels();
    }

    /**
     * Reads the whole posts node once, with no live updates afterwards, keeps only reels, orders
     * them newest first and refreshes the pager. A failed read leaves the current list untouched
     * and shows the database error message in a long toast.
     */
    private void loadReels() {
        postsReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The list is cleared inside the callback rather than before the request, so the
                // previous reels stay on screen until new data has arrived.
                reelList.clear();

                for (DataSnapshot item : snapshot.getChildren()) {
                    Reel reel = parseReel(item);
                    if (reel != null) reelList.add(reel);
                }

                // Sorted by timestamp, largest first: posts stamped 300, 100 and 200 end up in the
                // order 300, 200, 100. Posts without a timestamp were given 0 by parseReel and so
                // sink to the end.
                Collections.sort(reelList, (a, b) -> Long.compare(b.timestamp, a.timestamp));
                // A full refresh is used because reels can be added, removed and reordered at
                // once, and the ad positions move with the reel count.
                adapter.notifyDataSetChanged();

                // The 400 ms delay lets the pager create and lay out page 0 before its holder is
                // looked up. With an empty list there is no page to play, so no call is made.
                if (!reelList.isEmpty()) {
                    reelsPager.postDelayed(ReelsActivity.this::playCurrentVideo, 400);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(ReelsActivity.this, "Reels load failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns one post snapshot into a Reel, or returns null so loadReels skips it. Most fields are
     * read from a list of alternative key names in order, and the first non-blank value wins, so
     * posts written with different key names are all accepted.
     */
    private Reel parseReel(DataSnapshot snapshot) {
        String postType = snapshot.child("postType").getValue(String.class);
        // "type" is read only when "postType" is absent. An empty "postType" still takes
        // precedence and then fails the check below.
        if (postType == null) postType = snapshot.child("type").getValue(String.class);

        // The comparison ignores case, so "Reel" and "REEL" match. A null type compares unequal
        // and drops the post.
        if (!"reel".equalsIgnoreCase(postType)) return null;

        // Fallback order is videoUrl, mediaUrl, url, fileUrl; each later key is tried only while
        // the value so far is null or blank.
        String videoUrl = snapshot.child("videoUrl").getValue(String.class);
        if (isEmpty(videoUrl)) videoUrl = snapshot.child("mediaUrl").getValue(String.class);
        if (isEmpty(videoUrl)) videoUrl = snapshot.child("url").getValue(String.class);
        if (isEmpty(videoUrl)) videoUrl = snapshot.child("fileUrl").getValue(String.class);

        if (isEmpty(videoUrl)) return null;

        // Keep only the file name and rebuild the URL on the video base.
        String fileName = extractVideoFileName(videoUrl);
        // A stored value that yields no file name, such as one made only of a query string like
        // "?a=1", drops the post instead of playing the bare base URL.
        if (isEmpty(fileName)) return null;
        videoUrl = AWS_VIDEO_BASE_URL + Uri.encode(fileName, "/");

        String userId = snapshot.child("userId").getValue(String.class);
        if (isEmpty(userId)) userId = snapshot.child("uid").getValue(String.class);

        String caption = snapshot.child("caption").getValue(String.class);
        if (isEmpty(caption)) caption = snapshot.child("text").getValue(String.class);
        // Boxed reads let missing keys arrive as null so they can be defaulted to 0 below instead
        // of failing on unboxing.
        Long timestamp = snapshot.child("timestamp").getValue(Long.class);
        Long views = snapshot.child("views").getValue(Long.class);
        // Likes and comments are counted as the number of children under each node, one child per
        // liking user or per comment, rather than read as stored numbers.
        long likes = snapshot.child("likes").getChildrenCount();
        long comments = snapshot.child("comments").getChildrenCount();

        Reel reel = new Reel();
        // The snapshot key becomes postId, and every later database path for this reel's likes,
        // comments, views and saves is built from it.
        reel.postId = snapshot.getKey();
        reel.userId = userId;
        reel.videoUrl = videoUrl;
        reel.thumbnailUrl = snapshot.child("thumbnailUrl").getValue(String.class);
        reel.caption = caption;
        reel.timestamp = timestamp != null ? timestamp : 0;
        reel.views = views != null ? views : 0;
        reel.likeCount = likes;
        reel.commentCount = comments;
        return reel;
    }

    /**
     * Reduces a stored URL or path to the part after the uploads/videos/ folder, or to its last
     * path segment when that folder is absent, then percent-decodes it. Returns "" for null, blank
     * or failing input, which parseReel treats as unusable.
     */
    private String extractVideoFileName(String value) {
        if (value == null) return "";
        String fileName = value.trim();
        if (fileName.isEmpty()) return "";

        try {
            // The query string is cut off first, so any slashes or folder names inside it cannot
            // affect the result.
            int queryIndex = fileName.indexOf("?");
            if (queryIndex >= 0) fileName = fileName.substring(0, queryIndex);

            int videosIndex = fileName.indexOf("/uploads/videos/");
            if (videosIndex >= 0) {
                fileName = fileName.substring(videosIndex + "/uploads/videos/".length());
            } else {
                // Handles relative values that start with the folder name and have no leading
                // slash, for example "uploads/videos/x.mp4" becomes "x.mp4".
                int rawVideosIndex = fileName.indexOf("uploads/videos/");
                if (rawVideosIndex >= 0) {
                    fileName = fileName.substring(rawVideosIndex + "uploads/videos/".length());
                } else {
                    // Falls back to the last path segment: "media/x.mp4" becomes "x.mp4". A value
                    // ending in "/" is kept whole because the segment after it would be empty, and
                    // a value without any slash is already a bare name.
                    int slash = fileName.lastIndexOf("/");
                    if (slash >= 0 && slash < fileName.length() - 1) {
                        fileName = fileName.substring(slash + 1);
                    }
                }
            }

            try {
                // If decoding throws, the undecoded name is kept.
                fileName = Uri.decode(fileName);
            } catch (Exception ignored) {
            }

            // Trimmed again because decoding can expose spaces at the ends, for example "%20x.mp4"
            // decodes to " x.mp4" and is returned as "x.mp4".
            return fileName.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts the holder at the pager's current position, but only when that page is a reel and its
     * holder is attached. Ad pages and holders that do not exist yet are skipped silently.
     */
    private void playCurrentVideo() {
        if (reelsPager == null) return;
        // ViewPager2 keeps its pages in a RecyclerView that is its first child; holders are
        // located through it by adapter position.
        RecyclerView recyclerView = (RecyclerView) reelsPager.getChildAt(0);
        if (recyclerView == null) return;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(reelsPager.getCurrentItem());
        if (holder instanceof ReelsAdapter.ReelViewHolder) {
            ((ReelsAdapter.ReelViewHolder) holder).startVideo();
        }
    }

    /**
     * Stops every attached reel holder, not only the current one, because bind also starts
     * playback on any page whose surface is already ready.
     */
    private void stopAllVideos() {
        if (reelsPager == null) return;
        RecyclerView recyclerView = (RecyclerView) reelsPager.getChildAt(0);
        if (recyclerView == null) return;
        // Only attached children are visited here. Holders that are no longer attached are stopped
        // by onViewRecycled or by onSurfaceTextureDestroyed.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof ReelsAdapter.ReelViewHolder) {
                ((ReelsAdapter.ReelViewHolder) holder).stopVideo();
            }
        }
    }

    /**
     * Adds one to posts/<postId>/views in a database transaction, so concurrent viewers each add
     * their own increment instead of overwriting each other. A missing value counts as 0, so the
     * first view writes 1. The completion result is not used.
     */
    private void countView(String postId) {
        if (isEmpty(postId)) return;
        postsReference.child(postId).child("views").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                Long current = currentData.getValue(Long.class);
                currentData.setValue((current == null ? 0 : current) + 1);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
            }
        });
    }

    /**
     * Whitespace-only strings count as empty, which is why every fallback chain in this class also
     * skips values like "  ".
     */
    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    @Override
    protected void onPause() {
        // Players are released before the activity pauses, so video and audio stop when the screen
        // leaves the foreground.
        stopAllVideos();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playCurrentVideo();
    }

    @Override
    protected void onDestroy() {
        // Released again on destroy, so no player outlives the activity. Detaching the adapter
        // recycles every holder, which also destroys any loaded native ads.
        stopAllVideos();
        if (reelsPager != null) reelsPager.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Adapter over the shared reel list that inserts ad pages between reels. Pager positions and
     * list indexes differ after the first ad, so isAdPosition, getReelIndexForAdapterPosition and
     * getItemCount must always agree with each other.
     */
    private class ReelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Reel> reels;

        ReelsAdapter(List<Reel> reels) {
            this.reels = reels;
            // Without stable ids, items are matched by position only.
            setHasStableIds(false);
        }

        // Every fifth page (positions 4, 9, 14...) shows a native ad.
        private boolean isAdPosition(int position) {
            return position >= 4
                    && ((position + 1) % 5 == 0);
        }

        /**
         * Converts a pager position to a reel index by subtracting the number of ad pages before
         * it, which is position / 5. Position 3 gives 3, position 5 gives 4 and position 10 gives
         * 8. Ad positions return -1.
         */
        private int getReelIndexForAdapterPosition(int position) {
            if (isAdPosition(position)) {
                return -1;
            }
            return position - (position / 5);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType, so ad positions always get a NativeAdHolder and
            // every other position a ReelViewHolder.
            if (viewType == TYPE_NATIVE_AD) {
                return new NativeAdHolder(createAdContainer());
            }
            return new ReelViewHolder(createReelView(parent));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A reel index outside the list skips binding. Ad pages request a fresh ad on every
            // bind.
            if (holder instanceof ReelViewHolder) {
                int reelIndex = getReelIndexForAdapterPosition(position);
                if (reelIndex >= 0 && reelIndex < reels.size()) {
                    ((ReelViewHolder) holder).bind(reels.get(reelIndex));
                }
            } else if (holder instanceof NativeAdHolder) {
                ((NativeAdHolder) holder).loadAd();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return isAdPosition(position) ? TYPE_NATIVE_AD : TYPE_REEL;
        }

        @Override
        public int getItemCount() {
            // An empty list gives no pages at all, ads included.
            if (reels.isEmpty()) return 0;
            // One ad for each full group of four reels that has at least one reel after it. Four
            // reels give 0 ads; five give 1 (6 pages, ad at 4); nine give 2 (11 pages, ads at 4
            // and 9). The feed therefore never ends on an ad.
            int adCount = (reels.size() - 1) / 4;
            return reels.size() + adCount;
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // A recycled reel page releases its player and an ad page destroys its ad, so neither
            // keeps decoding or holding resources while off screen.
            if (holder instanceof ReelViewHolder) {
                ((ReelViewHolder) holder).stopVideo();
            } else if (holder instanceof NativeAdHolder) {
                ((NativeAdHolder) holder).destroyAd();
            }
            super.onViewRecycled(holder);
        }

        /**
         * Builds a whole reel page in code. The holder constructor relies on the texture view
         * being child 0 and the thumbnail child 1, and finds the other views by the string tags
         * set here. Changing either the child order or a tag breaks binding.
         */
        private View createReelView(ViewGroup parent) {
            FrameLayout root = new FrameLayout(ReelsActivity.this);
            root.setBackgroundColor(Color.BLACK);
            root.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            TextureView textureView = new TextureView(ReelsActivity.this);
            textureView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            root.addView(textureView);

            // Added after the texture view so it draws on top, covering the video surface until
            // the first frame is rendered.
            ImageView thumbnail = new ImageView(ReelsActivity.this);
            thumbnail.setTag("bondi_reel_thumbnail");
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackgroundColor(Color.BLACK);
            thumbnail.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            root.addView(thumbnail);

            LinearLayout bottom = new LinearLayout(ReelsActivity.this);
            bottom.setTag("bondi_reel_creator_panel");
            bottom.setOrientation(LinearLayout.VERTICAL);
            // The 90 dp right padding keeps the caption clear of the 72 dp action column and its 4
            // dp margin.
            bottom.setPadding(dp(14), dp(8), dp(90), dp(22));
            // The gradient runs from fully transparent at the top to dark at the bottom, which
            // keeps the white text readable over bright video.
            bottom.setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xB8000000}
            ));
            root.addView(bottom, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
            ));

            LinearLayout userRow = new LinearLayout(ReelsActivity.this);
            userRow.setGravity(Gravity.CENTER_VERTICAL);

            ImageView profile = new ImageView(ReelsActivity.this);
            profile.setTag("bondi_reel_profile_image");
            profile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            android.graphics.drawable.GradientDrawable profilePlaceholder = new android.graphics.drawable.GradientDrawable();
            profilePlaceholder.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            profilePlaceholder.setColor(0xFF777777);
            profile.setBackground(profilePlaceholder);
            // Clipping to the oval background's outline makes the square image draw as a circle.
            profile.setClipToOutline(true);

            LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            profileParams.rightMargin = dp(9);
            userRow.addView(profile, profileParams);

            TextView username = new TextView(ReelsActivity.this);
            username.setTag("bondi_reel_creator_name");
            username.setTextColor(Color.WHITE);
            username.setTextSize(16);
            username.setTypeface(null, Typeface.BOLD);
            // Zero width with weight 1 gives the name all the space left between the avatar and
            // the Follow button.
            userRow.addView(username, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView followButton = new TextView(ReelsActivity.this);
            followButton.setTag("bondi_reel_follow");
            followButton.setText("Follow");
            followButton.setTextColor(Color.WHITE);
            followButton.setTextSize(14);
            followButton.setPadding(dp(12), dp(6), dp(12), dp(6));
            android.graphics.drawable.GradientDrawable followBg = new android.graphics.drawable.GradientDrawable();
            followBg.setColor(0x33000000);
            followBg.setCornerRadius(dp(8));
            followBg.setStroke(dp(1), Color.WHITE);
            followButton.setBackground(followBg);
            userRow.addView(followButton);
            bottom.addView(userRow);

            TextView caption = new TextView(ReelsActivity.this);
            caption.setTag("bondi_reel_caption");
            caption.setTextColor(Color.WHITE);
            caption.setTextSize(14);
            caption.setMaxLines(3);
            caption.setPadding(0, dp(8), 0, dp(4));
            bottom.addView(caption);

            TextView audio = new TextView(ReelsActivity.this);
            audio.setText("♫  Original audio");
            audio.setTextColor(Color.WHITE);
            audio.setTextSize(12);
            bottom.addView(audio);

            LinearLayout right = new LinearLayout(ReelsActivity.this);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.CENTER_HORIZONTAL);
            right.setTag("bondi_reel_actions");
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                    dp(72),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL
            );
            rightParams.rightMargin = dp(4);
            root.addView(right, rightParams);

            // The like and comment labels start at "0"; bind replaces them with the reel's counts
            // through the "_count" tags.
            addAction(right, "bondi_reel_like", "♡", "0");
            addAction(right, "bondi_reel_comment", "○", "0");
            addAction(right, "bondi_reel_share", "➦", "Share");
            addAction(right, "bondi_reel_save", "♧", "Save");
            addAction(right, "bondi_reel_more", "⋯", "More");

            return root;
        }

        /**
         * Converts dp to pixels, rounding to the nearest pixel. At density 2.625, dp(14) = 14 ×
         * 2.625 + 0.5 = 37.25, which truncates to 37.
         */
        private int dp(float value) {
            return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * Adds an icon above a label. The icon gets the tag id, the label id + "_count" and the
         * wrapper id + "_container". The holder looks up names such as "bondi_reel_like" and
         * "bondi_reel_like_count", so the ids passed here must match those lookups.
         */
        private void addAction(LinearLayout parent, String id, String icon, String label) {
            LinearLayout wrapper = new LinearLayout(ReelsActivity.this);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.setGravity(Gravity.CENTER);
            wrapper.setTag(id + "_container");
            wrapper.setPadding(0, dp(5), 0, dp(5));

            TextView iconText = new TextView(ReelsActivity.this);
            iconText.setTag(id);
            iconText.setText(icon);
            iconText.setTextColor(Color.WHITE);
            iconText.setTextSize(30);
            iconText.setGravity(Gravity.CENTER);
            wrapper.addView(iconText);

            TextView text = new TextView(ReelsActivity.this);
            text.setTag(id + "_count");
            text.setText(label);
            text.setTextColor(Color.WHITE);
            text.setTextSize(12);
            text.setGravity(Gravity.CENTER);
            wrapper.addView(text);

            parent.addView(wrapper);
        }

        /**
         * An empty black frame for an ad page; NativeAdHolder fills it on each bind and empties it
         * when the ad is destroyed.
         */
        private FrameLayout createAdContainer() {
            FrameLayout frame = new FrameLayout(ReelsActivity.this);
            frame.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            frame.setBackgroundColor(Color.BLACK);
            return frame;
        }

        /**
         * Builds the ad layout: a full-size media view under a bottom overlay with a label,
         * headline, body and call-to-action button. The ad can later be shown in these views
         * because they are registered with the NativeAdView at the end of this method.
         */
        private NativeAdView createNativeAdView() {
            NativeAdView adView = new NativeAdView(ReelsActivity.this);
            adView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            adView.setBackgroundColor(Color.BLACK);

            FrameLayout content = new FrameLayout(ReelsActivity.this);
            content.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            MediaView mediaView = new MediaView(ReelsActivity.this);
            mediaView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            content.addView(mediaView);

            LinearLayout overlay = new LinearLayout(ReelsActivity.this);
            overlay.setOrientation(LinearLayout.VERTICAL);
            // Padding and margins in this layout are raw pixel values, not the dp() sizes used on
            // reel pages.
            overlay.setPadding(32, 24, 32, 42);
            overlay.setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xD2000000}
            ));
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            overlayParams.gravity = Gravity.BOTTOM;
            content.addView(overlay, overlayParams);

            TextView sponsored = new TextView(ReelsActivity.this);
            sponsored.setText("Sponsored");
            sponsored.setTextColor(Color.WHITE);
            sponsored.setTextSize(13);
            sponsored.setAlpha(0.9f);
            overlay.addView(sponsored);

            TextView headline = new TextView(ReelsActivity.this);
            headline.setTextColor(Color.WHITE);
            headline.setTextSize(21);
            headline.setMaxLines(2);
            headline.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headlineParams.topMargin = 8;
            overlay.addView(headline, headlineParams);

            TextView body = new TextView(ReelsActivity.this);
            body.setTextColor(Color.WHITE);
            body.setTextSize(14);
            body.setMaxLines(2);

            LinearLayout actionRow = new LinearLayout(ReelsActivity.this);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            bodyParams.topMargin = 5;
            actionRow.addView(body, bodyParams);

            Button cta = new Button(ReelsActivity.this);
            cta.setAllCaps(false);
            cta.setTextSize(14);
            cta.setMinHeight(48);
            cta.setMinWidth(120);
            actionRow.addView(cta, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            overlay.addView(actionRow);

            adView.addView(content);

            // displayAd reads these registered views back through the getters, so each asset must
            // be registered before an ad arrives.
            adView.setMediaView(mediaView);
            adView.setHeadlineView(headline);
            adView.setBodyView(body);
            adView.setCallToActionView(cta);
            return adView;
        }

        /**
         * Holder for one ad page. nativeAd is the loaded ad and adView the view that shows it.
         * loadAd replaces both, and destroyAd clears both.
         */
        class NativeAdHolder extends RecyclerView.ViewHolder {
            FrameLayout container;
            NativeAdView adView;
            NativeAd nativeAd;

            NativeAdHolder(@NonNull View itemView) {
                super(itemView);
                container = (FrameLayout) itemView;
            }

            /**
             * Tears down the previous ad first, so a reused holder never shows or keeps two ads,
             * then builds a fresh view and requests a new ad. The result arrives later through
             * callbacks that write into this holder's fields.
             */
            void loadAd() {
                destroyAd();
                adView = createNativeAdView();
                container.addView(adView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

                // The ad loader is set up for native ads only, with ad videos starting muted, and
                // it reports failures through the listener below.
                final NativeAdView requestAdView = adView;
                AdLoader loader = new AdLoader.Builder(ReelsActivity.this, NATIVE_AD_UNIT_ID)
                        .forNativeAd(ad -> {
                            // An ad that arrives after the activity has started finishing, or for
                            // a request this holder has since replaced, is destroyed at once
                            // instead of being attached to views that are going away.
                            if (isFinishing() || isDestroyed() || adView != requestAdView) {
                                ad.destroy();
                                return;
                            }
                            nativeAd = ad;
                            displayAd(ad);
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .setVideoOptions(new VideoOptions.Builder()
                                        .setStartMuted(true)
                                        .build())
                                .build())
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                                // On failure the ad view is emptied and the container's content
                                // replaced by a plain "Sponsored" label, so the page is never left
                                // blank.
                                if (adView != null) adView.removeAllViews();
                                TextView empty = new TextView(ReelsActivity.this);
                                empty.setText("Sponsored");
                                empty.setTextColor(Color.WHITE);
                                empty.setTextSize(16);
                                empty.setGravity(Gravity.CENTER);
                                empty.setBackgroundColor(Color.BLACK);
                                container.removeAllViews();
                                container.addView(empty, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                ));
                            }
                        })
                        .build();

                // A default request is sent; one of the two callbacks above runs when it
                // completes.
                loader.loadAd(new AdRequest.Builder().build());
            }

            /**
             * Copies the ad's text into the registered views. The body and the button are hidden
             * when the ad supplies no text for them. setNativeAd runs last, after the views are
             * filled.
             */
            private void displayAd(NativeAd ad) {
                // Returns early when destroyAd has already cleared the view, for example because
                // the holder was recycled before the ad arrived.
                if (adView == null) return;

                TextView headline = (TextView) adView.getHeadlineView();
                TextView bodyText = (TextView) adView.getBodyView();
                Button callToAction = (Button) adView.getCallToActionView();

                if (headline != null) headline.setText(ad.getHeadline());
                if (bodyText != null) {
                    bodyText.setText(ad.getBody());
                    bodyText.setVisibility(ad.getBody() == null ? View.GONE : View.VISIBLE);
                }
                if (callToAction != null) {
                    callToAction.setText(ad.getCallToAction());
                    callToAction.setVisibility(ad.getCallToAction() == null ? View.GONE : View.VISIBLE);
                }

                adView.setNativeAd(ad);
            }

            /**
             * Can be called repeatedly: the ad is destroyed only when present, the container is
             * emptied only when it exists, and adView is always cleared.
             */
            void destroyAd() {
                if (nativeAd != null) {
                    try {
                        // An exception from destroy is swallowed so that clearing the field and
                        // the container below always happens.
                        nativeAd.destroy();
                    } catch (Exception ignored) {
                    }
                    nativeAd = null;
                }
                if (container != null) container.removeAllViews();
                adView = null;
            }
        }

        /**
         * Holder for one reel page that owns a MediaPlayer and the Surface built from its
         * TextureView. Playback needs both a bound reel and a ready surface, and these arrive in
         * either order, so bind and onSurfaceTextureAvailable each try to start it.
         */
        class ReelViewHolder extends RecyclerView.ViewHolder implements TextureView.SurfaceTextureListener {
            TextureView textureView;
            ImageView thumbnail;
            TextView creatorNameView, captionView, likeView, likeCountView, commentView, commentCountView, shareView, saveView, followView, moreView;
            ImageView creatorProfileImageView;
            Surface surface;
            MediaPlayer mediaPlayer;
            Reel reel;
            /**
             * Set when the texture's surface is created and cleared when it is destroyed;
             * startVideo returns early while it is false.
             */
            boolean surfaceReady = false;
            /**
             * Kept across rebinds and applied to every new player that startVideo creates.
             */
            boolean isMuted = false;

            ReelViewHolder(@NonNull View itemView) {
                super(itemView);
                ViewGroup root = (ViewGroup) itemView;
                // Index-based lookups that mirror the child order built in createReelView.
                textureView = (TextureView) root.getChildAt(0);
                thumbnail = (ImageView) root.getChildAt(1);

                // Tag lookups return null when a tag is missing, which is why every use of these
                // views is null-checked.
                creatorProfileImageView = itemView.findViewWithTag("bondi_reel_profile_image");
                creatorNameView = itemView.findViewWithTag("bondi_reel_creator_name");
                captionView = itemView.findViewWithTag("bondi_reel_caption");
                followView = itemView.findViewWithTag("bondi_reel_follow");

                likeView = itemView.findViewWithTag("bondi_reel_like");
                likeCountView = itemView.findViewWithTag("bondi_reel_like_count");
                commentView = itemView.findViewWithTag("bondi_reel_comment");
                commentCountView = itemView.findViewWithTag("bondi_reel_comment_count");
                shareView = itemView.findViewWithTag("bondi_reel_share");
                saveView = itemView.findViewWithTag("bondi_reel_save");
                moreView = itemView.findViewWithTag("bondi_reel_more");

                // Registered once per holder; the same listener serves every reel later bound to
                // it.
                textureView.setSurfaceTextureListener(this);
            }

            /**
             * Rebinds the holder to another reel. It stops any player, resets the creator details
             * to defaults, fills in the caption and counts, sets up the actions and shows the
             * thumbnail. Playback starts at once when the surface already exists.
             */
            void bind(Reel item) {
                stopVideo();
                reel = item;

                if (creatorProfileImageView != null) {
                    // Cancels any profile image load still running for the previous reel, so a
                    // late result cannot land on this reel's avatar.
                    com.bumptech.glide.Glide.with(ReelsActivity.this).clear(creatorProfileImageView);
                    creatorProfileImageView.setImageDrawable(null);
                    creatorProfileImageView.setBackgroundResource(android.R.drawable.picture_frame);
                    android.graphics.drawable.GradientDrawable profilePlaceholder = new android.graphics.drawable.GradientDrawable();
                    profilePlaceholder.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                    profilePlaceholder.setColor(0xFF777777);
                    creatorProfileImageView.setBackground(profilePlaceholder);
                }

                // A default name is shown until the creator lookup in setupReelActions returns a
                // real one.
                if (creatorNameView != null) creatorNameView.setText("Bondi user");
                if (captionView != null) captionView.setText(item.caption == null ? "" : item.caption);
                if (likeCountView != null) likeCountView.setText(String.valueOf(item.likeCount));
                if (commentCountView != null) commentCountView.setText(String.valueOf(item.commentCount));

                setupReelActions();
                showThumbnail();
                if (surfaceReady) startVideo();
            }

            /**
             * Points every action view at the current reel and starts one-time reads for like
             * state, follow state and creator profile. Click listeners are set again on every
             * bind, and each handler reads the reel field when it runs.
             */
            private void setupReelActions() {
                if (reel == null) return;

                if (likeView != null) {
                    // Like state is read once per bind from posts/<postId>/likes/<userId>. When
                    // signed out, the key "_none" is read instead, and the heart shows filled only
                    // if that child exists.
                    final String requestedPostId = reel.postId;
                    postsReference.child(reel.postId).child("likes")
                            .child(currentUserId == null ? "_none" : currentUserId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (reel == null || !requestedPostId.equals(reel.postId)) return;
                                    if (likeView != null) {
                                        likeView.setText(snapshot.exists() ? "♥" : "♡");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                    likeView.setOnClickListener(v -> toggleLike());
                }

                if (commentView != null) {
                    commentView.setOnClickListener(v -> openCommentDialog());
                }

                if (shareView != null) {
                    shareView.setOnClickListener(v -> shareReel());
                }
                if (saveView != null) {
                    saveView.setOnClickListener(v -> toggleSave());
                }
                if (moreView != null) {
                    moreView.setOnClickListener(v -> showMoreOptions());
                }
                if (followView != null) {
                    followView.setOnClickListener(v -> toggleFollow());
                    updateFollowLabel();
                }

                // Creator details are fetched only when the reel has a user id; otherwise the
                // default name and placeholder avatar stay.
                if (!isEmpty(reel.userId)) {
                    final String requestedCreatorId = reel.userId;
                    usersReference.child(requestedCreatorId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The creator id captured when the request was made is compared with
                            // the holder's current reel, so a response that arrives after a rebind
                            // is dropped instead of overwriting the new reel's name and avatar.
                            if (reel == null || !requestedCreatorId.equals(reel.userId)) return;
                            // Name fallback order is name, fullName, displayName, username. If
                            // none is set, the default label stays.
                            String name = snapshot.child("name").getValue(String.class);
                            if (isEmpty(name)) name = snapshot.child("fullName").getValue(String.class);
                            if (isEmpty(name)) name = snapshot.child("displayName").getValue(String.class);
                            if (isEmpty(name)) name = snapshot.child("username").getValue(String.class);
                            if (creatorNameView != null && !isEmpty(name)) creatorNameView.setText(name);

                            if (creatorProfileImageView != null) {
                                // Image fallback order is profileImageUrl, profileImage, photoUrl,
                                // profilePhotoUrl, imageUrl. Glide crops the image to a circle and
                                // shows a stock icon while loading or on error.
                                String profileImage = snapshot.child("profileImageUrl").getValue(String.class);
                                if (isEmpty(profileImage)) profileImage = snapshot.child("profileImage").getValue(String.class);
                                if (isEmpty(profileImage)) profileImage = snapshot.child("photoUrl").getValue(String.class);
                                if (isEmpty(profileImage)) profileImage = snapshot.child("profilePhotoUrl").getValue(String.class);
                                if (isEmpty(profileImage)) profileImage = snapshot.child("imageUrl").getValue(String.class);
                                if (!isEmpty(profileImage)) {
                                    com.bumptech.glide.Glide.with(ReelsActivity.this)
                                            .load(profileImage)
                                            .circleCrop()
                                            .placeholder(android.R.drawable.ic_menu_myplaces)
                                            .error(android.R.drawable.ic_menu_myplaces)
                                            .into(creatorProfileImageView);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
                }
            }

            /**
             * Returns true when a user is signed in; otherwise shows a short toast and returns
             * false. Callers stop on false, so their database paths never contain a null user id.
             */
            private boolean requireLogin() {
                if (currentUserId == null) {
                    Toast.makeText(ReelsActivity.this, "প্রথমে লগইন করুন", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }

            /**
             * Reads the user's own like entry, then deletes it if present or writes true if
             * absent, updating the heart right away. It then reads all likes again to recount, so
             * likeCount also reflects other users' likes.
             */
            private void toggleLike() {
                if (!requireLogin() || reel == null) return;
                DatabaseReference likeRef = postsReference.child(reel.postId)
                        .child("likes")
                        .child(currentUserId);

                likeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            likeRef.removeValue();
                            if (likeView != null) likeView.setText("♡");
                        } else {
                            likeRef.setValue(true);
                            if (likeView != null) likeView.setText("♥");
                        }

                        // The new count is the number of children under likes, the same measure
                        // parseReel uses.
                        postsReference.child(reel.postId).child("likes").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                reel.likeCount = snapshot.getChildrenCount();
                                if (likeCountView != null) likeCountView.setText(String.valueOf(reel.likeCount));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }

            /**
             * Opens a comment sheet anchored to the bottom of the screen for the current reel. A
             * live listener on posts/<postId>/comments keeps the sheet in sync and is removed when
             * the dialog is dismissed. Requires a signed-in user.
             */
            private void openCommentDialog() {
                if (!requireLogin() || reel == null) return;

                final int horizontalPadding = dp(16);
                final int verticalPadding = dp(10);

                android.app.Dialog commentDialog = new android.app.Dialog(ReelsActivity.this);
                LinearLayout content = new LinearLayout(ReelsActivity.this);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setBackgroundColor(Color.WHITE);
                content.setPadding(horizontalPadding, dp(8), horizontalPadding, verticalPadding);

                View dragHandle = new View(ReelsActivity.this);
                android.graphics.drawable.GradientDrawable handleBg = new android.graphics.drawable.GradientDrawable();
                handleBg.setColor(0xFFD0D0D0);
                handleBg.setCornerRadius(dp(8));
                dragHandle.setBackground(handleBg);
                LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(54), dp(5));
                handleParams.gravity = Gravity.CENTER_HORIZONTAL;
                handleParams.bottomMargin = dp(12);
                content.addView(dragHandle, handleParams);

                LinearLayout header = new LinearLayout(ReelsActivity.this);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setOrientation(LinearLayout.HORIZONTAL);

                TextView title = new TextView(ReelsActivity.this);
                title.setText("কমেন্টস");
                title.setTextColor(Color.BLACK);
                title.setTextSize(22);
                title.setTypeface(null, Typeface.BOLD);
                // Zero width with weight 1 lets the title fill the row and pushes the close button
                // to the right edge.
                header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));

                TextView close = new TextView(ReelsActivity.this);
                close.setText("×");
                close.setTextSize(32);
                close.setTextColor(0xFF555555);
                close.setGravity(Gravity.CENTER);
                header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(48)));
                content.addView(header);

                View divider = new View(ReelsActivity.this);
                divider.setBackgroundColor(0xFFE0E0E0);
                content.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

                TextView countView = new TextView(ReelsActivity.this);
                countView.setTextColor(0xFF65676B);
                countView.setTextSize(13);
                countView.setPadding(0, dp(8), 0, dp(6));
                content.addView(countView);

                ScrollView scrollView = new ScrollView(ReelsActivity.this);
                LinearLayout commentList = new LinearLayout(ReelsActivity.this);
                commentList.setOrientation(LinearLayout.VERTICAL);
                scrollView.addView(commentList, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // Zero height with weight 1 gives the scrolling list all the height left between
                // the header and the input row, so the input row stays visible however many
                // comments there are.
                content.addView(scrollView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1
                ));

                LinearLayout inputRow = new LinearLayout(ReelsActivity.this);
                inputRow.setGravity(Gravity.CENTER_VERTICAL);
                inputRow.setPadding(0, dp(8), 0, 0);
                EditText input = new EditText(ReelsActivity.this);
                input.setSingleLine(false);
                input.setMaxLines(4);
                input.setTextSize(16);
                input.setHint("কমেন্ট লিখুন...");
                input.setPadding(dp(16), dp(8), dp(16), dp(8));
                android.graphics.drawable.GradientDrawable inputBg = new android.graphics.drawable.GradientDrawable();
                inputBg.setColor(0xFFF0F2F5);
                inputBg.setCornerRadius(dp(28));
                input.setBackground(inputBg);
                inputRow.addView(input, new LinearLayout.LayoutParams(0, dp(52), 1));

                TextView send = new TextView(ReelsActivity.this);
                send.setText("পাঠান");
                send.setTextColor(0xFF1877F2);
                send.setTextSize(16);
                send.setTypeface(null, Typeface.BOLD);
                send.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(64), dp(52));
                sendParams.leftMargin = dp(4);
                inputRow.addView(send, sendParams);
                content.addView(inputRow);

                commentDialog.setContentView(content);
                commentDialog.setCanceledOnTouchOutside(true);
                close.setOnClickListener(v -> commentDialog.dismiss());
                // Runs once the dialog is showing. It clears the window background so only the
                // white content draws, anchors the dialog to the bottom and sizes it to 78% of the
                // screen height (2400 px gives 1872 px). It also dims the activity behind to 35%.
                // Adjust-resize shrinks the window when the keyboard opens, so the input stays on
                // screen.
                commentDialog.setOnShowListener(d -> {
                    android.view.Window window = commentDialog.getWindow();
                    if (window == null) return;
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.setGravity(Gravity.BOTTOM);
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    window.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (screenHeight * 0.78f)
                    );
                    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    android.view.WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = 0.35f;
                    window.setAttributes(params);
                    window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                });

                // Comments are stored under the post itself, the same node parseReel counts for
                // the reel's comment total.
                DatabaseReference commentRef = postsReference.child(reel.postId).child("comments");
                ValueEventListener liveCommentListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Updates that arrive while the dialog is not showing are ignored.
                        if (!commentDialog.isShowing()) return;
                        // The whole list is rebuilt from scratch on every change, so rows never
                        // duplicate across updates.
                        commentList.removeAllViews();
                        countView.setText(snapshot.getChildrenCount() + "টি কমেন্ট");

                        // The empty message appears only when the comments node does not exist at
                        // all.
                        if (!snapshot.exists()) {
                            TextView empty = new TextView(ReelsActivity.this);
                            empty.setText("এখনও কোনো কমেন্ট নেই। প্রথম কমেন্ট করুন।");
                            empty.setTextColor(0xFF65676B);
                            empty.setGravity(Gravity.CENTER);
                            empty.setPadding(0, dp(24), 0, dp(24));
                            commentList.addView(empty);
                        }

                        // Children arrive in key order, and keys from push() sort by creation
                        // time, so comments are listed oldest first.
                        for (DataSnapshot item : snapshot.getChildren()) {
                            String text = item.child("text").getValue(String.class);
                            // Blank comments get no row, but the total above still counts them.
                            if (text == null || text.trim().isEmpty()) continue;
                            String uid = item.child("uid").getValue(String.class);
                            // uid is preferred with userId as the fallback; the send handler below
                            // writes both keys.
                            if (uid == null) uid = item.child("userId").getValue(String.class);
                            String commentId = item.getKey();
                            // A missing timestamp is treated as 0, which picks the fixed label
                            // below instead of a minute count.
                            long timestamp = item.child("timestamp").getValue(Long.class) == null ? 0 : item.child("timestamp").getValue(Long.class);

                            LinearLayout row = new LinearLayout(ReelsActivity.this);
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setPadding(0, dp(8), 0, dp(8));

                            TextView avatar = new TextView(ReelsActivity.this);
                            avatar.setText("●");
                            avatar.setTextColor(0xFF1877F2);
                            avatar.setTextSize(22);
                            avatar.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            row.addView(avatar, new LinearLayout.LayoutParams(dp(34), dp(44)));

                            LinearLayout bubble = new LinearLayout(ReelsActivity.this);
                            bubble.setOrientation(LinearLayout.VERTICAL);
                            bubble.setPadding(dp(14), dp(10), dp(14), dp(10));
                            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                            bg.setColor(0xFFF0F2F5);
                            bg.setCornerRadius(dp(20));
                            bubble.setBackground(bg);

                            TextView name = new TextView(ReelsActivity.this);
                            name.setText("ব্যবহারকারী");
                            name.setTextColor(0xFF202124);
                            name.setTextSize(14);
                            name.setTypeface(null, Typeface.BOLD);
                            bubble.addView(name);

                            TextView commentText = new TextView(ReelsActivity.this);
                            commentText.setText(text);
                            commentText.setTextColor(0xFF202124);
                            commentText.setTextSize(15);
                            bubble.addView(commentText);
                            row.addView(bubble, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            rowParams.bottomMargin = dp(4);
                            commentList.addView(row, rowParams);

                            // Each row makes its own user lookup. The placeholder name is replaced
                            // by the first non-null of name, userName or username, unless that
                            // value is blank.
                            if (uid != null) {
                                usersReference.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot userSnap) {
                                        String realName = userSnap.child("name").getValue(String.class);
                                        if (realName == null) realName = userSnap.child("userName").getValue(String.class);
                                        if (realName == null) realName = userSnap.child("username").getValue(String.class);
                                        if (realName != null && !realName.trim().isEmpty()) name.setText(realName);
                                    }
                                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                                });
                            }

                            LinearLayout actionRow = new LinearLayout(ReelsActivity.this);
                            actionRow.setGravity(Gravity.CENTER_VERTICAL);
                            TextView timeText = new TextView(ReelsActivity.this);
                            String timeLabel;
                            // Shows whole minutes elapsed: a comment from five minutes ago gives
                            // (now − timestamp) / 60000 = 5. A timestamp in the future is clamped
                            // to 0. No larger units are used, so a comment from a day ago shows
                            // 1440.
                            if (timestamp <= 0) {
                                timeLabel = "এখন";
                            } else {
                                long minutes = Math.max(0, (System.currentTimeMillis() - timestamp) / 60000);
                                timeLabel = minutes + "মি";
                            }
                            timeText.setText(timeLabel);
                            timeText.setTextColor(0xFF65676B);
                            timeText.setTextSize(12);

                            TextView likeText = new TextView(ReelsActivity.this);
                            likeText.setText("  ♡ Like");
                            likeText.setTextColor(0xFF555555);
                            likeText.setTypeface(null, Typeface.BOLD);

                            TextView replyText = new TextView(ReelsActivity.this);
                            replyText.setText("  Reply");
                            replyText.setTextColor(0xFF555555);
                            replyText.setTypeface(null, Typeface.BOLD);
                            actionRow.addView(timeText);
                            actionRow.addView(likeText);
                            actionRow.addView(replyText);
                            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    dp(28)
                            );
                            actionParams.leftMargin = dp(48);
                            commentList.addView(actionRow, actionParams);
                            // Toggles likes/<userId> under this comment by reading the entry and
                            // then removing it or writing true. Nothing happens when signed out or
                            // when the comment has no key.
                            likeText.setOnClickListener(v -> {
                                if (commentId == null || currentUserId == null) return;
                                DatabaseReference likeRef = commentRef.child(commentId).child("likes").child(currentUserId);
                                likeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if (snapshot.exists()) likeRef.removeValue();
                                        else likeRef.setValue(true);
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {}
                                });
                            });
                            // Fills the input with "@" plus the name currently shown in the row,
                            // which is still the placeholder if the user lookup has not returned
                            // yet, and moves the cursor to the end.
                            replyText.setOnClickListener(v -> {
                                String replyName = name.getText().toString();
                                input.setText("@" + replyName + " ");
                                input.setSelection(input.getText().length());
                                input.requestFocus();
                            });
                        }
                        // Keeps the reel page's comment counter in step with the live count while
                        // the dialog is open.
                        if (commentCountView != null) commentCountView.setText(String.valueOf(snapshot.getChildrenCount()));
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(ReelsActivity.this, "কমেন্ট লোড হয়নি: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                };
                // The listener is attached before the dialog is shown. Any dismissal, whether by
                // the close button, a touch outside or back, removes it.
                commentRef.addValueEventListener(liveCommentListener);
                commentDialog.setOnDismissListener(d -> commentRef.removeEventListener(liveCommentListener));

                // Trims the text and flags an empty entry on the field instead of sending.
                // Otherwise the comment is written under a new push key with both uid and userId
                // set to the author. The input is cleared only after the write succeeds; the live
                // listener then adds the new row.
                send.setOnClickListener(v -> {
                    String commentText = input.getText().toString().trim();
                    if (commentText.isEmpty()) {
                        input.setError("কমেন্ট লিখুন");
                        return;
                    }
                    Map<String, Object> comment = new HashMap<>();
                    comment.put("uid", currentUserId);
                    comment.put("userId", currentUserId);
                    comment.put("text", commentText);
                    comment.put("timestamp", System.currentTimeMillis());
                    commentRef.push().setValue(comment)
                            .addOnSuccessListener(unused -> input.setText(""))
                            .addOnFailureListener(error -> Toast.makeText(ReelsActivity.this, "কমেন্ট পাঠানো যায়নি: " + error.getMessage(), Toast.LENGTH_LONG).show());
                });

                // show() creates the dialog's window, so the same layout settings are applied here
                // as soon as it exists; dimming is added only in the show listener.
                commentDialog.show();
                android.view.Window window = commentDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.setGravity(Gravity.BOTTOM);
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    window.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (screenHeight * 0.78f)
                    );
                    window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }

            /**
             * Shares the rebuilt video URL as plain text through the system chooser.
             */
            private void shareReel() {
                if (reel == null) return;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "Bondi Reel: " + reel.videoUrl);
                startActivity(Intent.createChooser(intent, "Reel Share করুন"));
            }

            /**
             * Toggles users/<userId>/savedReels/<postId>. It removes the entry if present;
             * otherwise it writes the post id, the video URL and the save time. The icon and toast
             * change right away without waiting for the write.
             */
            private void toggleSave() {
                if (!requireLogin() || reel == null) return;
                DatabaseReference saveRef = usersReference.child(currentUserId).child("savedReels").child(reel.postId);
                saveRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            saveRef.removeValue();
                            if (saveView != null) saveView.setText("♧");
                            Toast.makeText(ReelsActivity.this, "Saved থেকে সরানো হয়েছে", Toast.LENGTH_SHORT).show();
                        } else {
                            Map<String, Object> data = new HashMap<>();
                            data.put("postId", reel.postId);
                            data.put("videoUrl", reel.videoUrl);
                            data.put("timestamp", System.currentTimeMillis());
                            saveRef.setValue(data);
                            if (saveView != null) saveView.setText("▣");
                            Toast.makeText(ReelsActivity.this, "Reel Saved", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { }
                });
            }

            /**
             * Sets the Follow button's visibility and label. On the user's own reels the button is
             * hidden. For signed-out viewers or reels without a creator it is left as it was.
             * Otherwise it is shown, and its text comes from users/<userId>/following/<creatorId>.
             */
            private void updateFollowLabel() {
                if (followView == null || currentUserId == null || reel == null || isEmpty(reel.userId) || currentUserId.equals(reel.userId)) {
                    if (followView != null && reel != null && currentUserId != null && currentUserId.equals(reel.userId)) {
                        followView.setVisibility(View.GONE);
                    }
                    return;
                }
                // A recycled holder may still hide the button from the user's own reel.
                followView.setVisibility(View.VISIBLE);
                usersReference.child(currentUserId).child("following").child(reel.userId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (followView != null) followView.setText(snapshot.exists() ? "Following" : "Follow");
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) { }
                        });
            }

            /**
             * Same read-then-toggle pattern as likes, applied to the following entry and the
             * creator's followers entry. Own reels and reels without a creator are ignored.
             */
            private void toggleFollow() {
                if (!requireLogin() || reel == null || isEmpty(reel.userId)) return;
                if (currentUserId.equals(reel.userId)) return;
                DatabaseReference followRef = usersReference.child(currentUserId).child("following").child(reel.userId);
                DatabaseReference followerRef = usersReference.child(reel.userId).child("followers").child(currentUserId);
                followRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            followRef.removeValue();
                            followerRef.removeValue();
                            if (followView != null) followView.setText("Follow");
                        } else {
                            followRef.setValue(true);
                            followerRef.setValue(true);
                            if (followView != null) followView.setText("Following");
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { }
                });
            }

            /**
             * Offers two options: index 0 copies the video URL to the clipboard, and any other
             * choice downloads it.
             */
            private void showMoreOptions() {
                if (reel == null) return;
                String[] options = new String[]{"Copy Link", "Download Video"};
                new AlertDialog.Builder(ReelsActivity.this)
                        .setTitle("Reel options")
                        .setItems(options, (dialog, which) -> {
                            if (which == 0) {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                        getSystemService(CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Bondi Reel", reel.videoUrl));
                                }
                                Toast.makeText(ReelsActivity.this, "ভিডিও লিংক কপি হয়েছে", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(reel.videoUrl));
                                    request.setTitle("Bondi Reel");
                                    request.setDescription("ভিডিও ডাউনলোড হচ্ছে");
                                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    // The file name includes the current time in milliseconds, so
                                    // downloads started at different moments get different names
                                    // in the public Downloads folder.
                                    request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS,
                                            "Bondi_Reel_" + System.currentTimeMillis() + ".mp4");
                                    android.app.DownloadManager manager = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                    if (manager != null) manager.enqueue(request);
                                    Toast.makeText(ReelsActivity.this, "ডাউনলোড শুরু হয়েছে", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(ReelsActivity.this, "ডাউনলোড করা যায়নি: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .show();
            }

            /**
             * Puts the thumbnail over the video and clears the previous image first, so an old
             * reel's picture does not linger while the new one loads. If there is no URL or the
             * load throws, the cover stays plain black.
             */
            private void showThumbnail() {
                if (thumbnail == null) return;
                thumbnail.setVisibility(View.VISIBLE);
                thumbnail.setImageDrawable(null);
                if (reel != null && !isEmpty(reel.thumbnailUrl)) {
                    try {
                        com.bumptech.glide.Glide.with(ReelsActivity.this).load(reel.thumbnailUrl).centerCrop().into(thumbnail);
                    } catch (Exception ignored) {
                    }
                }
            }

            private void hideThumbnail() {
                if (thumbnail != null) thumbnail.setVisibility(View.GONE);
            }

            /**
             * Creates a fresh looping player for the bound reel and prepares it asynchronously;
             * playback and view counting begin in the prepared callback. Needs a bound reel and a
             * ready surface. Any earlier player is released first so two players never share the
             * surface.
             */
            void startVideo() {
                if (reel == null || !surfaceReady) return;
                if (isEmpty(reel.videoUrl)) {
                    Toast.makeText(ReelsActivity.this, "Video URL পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
                    return;
                }

                releasePlayer();

                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setDataSource(ReelsActivity.this, Uri.parse(reel.videoUrl));
                    // Applies the holder's stored mute state to the new player.
                    if (isMuted) mediaPlayer.setVolume(0f, 0f);
                    else mediaPlayer.setVolume(1f, 1f);

                    mediaPlayer.setOnPreparedListener(mp -> {
                        try {
                            mp.start();
                            // Each successful prepare counts one view, so every fresh start, such
                            // as rebinding or returning to the page, adds another.
                            countView(reel.postId);
                        } catch (Exception ignored) {
                        }
                    });

                    mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                        // The thumbnail is hidden only when the first video frame is actually
                        // drawn, so there is no black gap between prepare and render. Returning
                        // false reports the info event as not handled.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            hideThumbnail();
                        }
                        return false;
                    });

                    // If a completion is reported, playback restarts from the beginning.
                    mediaPlayer.setOnCompletionListener(mp -> {
                        try {
                            mp.start();
                        } catch (Exception ignored) {
                        }
                    });

                    // On a playback error the player is released and the thumbnail restored.
                    // Returning true marks the error as handled, so the completion listener is not
                    // called.
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        Toast.makeText(ReelsActivity.this, "Reel video play করা যাচ্ছে না", Toast.LENGTH_SHORT).show();
                        releasePlayer();
                        showThumbnail();
                        return true;
                    });

                    // prepareAsync keeps buffering of the remote video off the calling thread; the
                    // listeners above take over from here.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    releasePlayer();
                    Toast.makeText(ReelsActivity.this, "Video error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            void stopVideo() {
                releasePlayer();
            }

            /**
             * Each step has its own try block, so a failure in one, such as stop in an unexpected
             * state, cannot skip release. Setting the field to null makes later calls do nothing.
             */
            private void releasePlayer() {
                if (mediaPlayer == null) return;
                try {
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                } catch (Exception ignored) {
                }
                try {
                    mediaPlayer.reset();
                } catch (Exception ignored) {
                }
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }
                mediaPlayer = null;
            }

            /**
             * Flips the mute flag. It takes effect now if a player exists; otherwise the next
             * startVideo applies it.
             */
            void toggleMute() {
                isMuted = !isMuted;
                if (mediaPlayer == null) return;
                if (isMuted) mediaPlayer.setVolume(0f, 0f);
                else mediaPlayer.setVolume(1f, 1f);
            }

            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
                // Wraps the new texture in a Surface for MediaPlayer. Playback starts only if this
                // holder is the pager's current page, so neighbouring pages built ahead of time
                // stay silent until selected.
                surface = new Surface(surfaceTexture);
                surfaceReady = true;
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && reelsPager != null && position == reelsPager.getCurrentItem()) {
                    startVideo();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
                // The player is stopped before the surface is released, so it never draws into a
                // released surface. Returning true lets the TextureView release the SurfaceTexture
                // itself.
                stopVideo();
                surfaceReady = false;
                if (surface != null) {
                    try {
                        surface.release();
                    } catch (Exception ignored) {
                    }
                    surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
            }
        }
    }

    /**
     * Plain data holder filled by parseReel. likeCount is later updated in place by toggleLike.
     */
    public static class Reel {
        String postId;
        String userId;
        /**
         * Always the rebuilt base-plus-file-name URL, which playback, share, copy, save and
         * download all use.
         */
        String videoUrl;
        String thumbnailUrl;
        String caption;
        /**
         * 0 when the post had no timestamp, which sorts the reel to the end of the feed.
         */
        long timestamp;
        long views;
        long likeCount;
        long commentCount;
    }
}
