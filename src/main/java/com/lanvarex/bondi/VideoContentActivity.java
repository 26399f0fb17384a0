/*
 * Shows a list of video posts read once from the Realtime Database "posts" node, optionally
 * limited to the user passed in the USER_ID extra, and lets the viewer switch between all posts,
 * reels and non-reel videos. loadAllVideos turns each post into a VideoItem through parseVideo,
 * sorts the list newest first, then applyFilter copies the matching items into visibleVideos. The
 * adapter holds visibleVideos by reference, so that list must be changed in place and never
 * replaced. The tabs only change currentFilter and rerun applyFilter over the loaded list. Tapping
 * a row opens VideoFeedActivity with the post key.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VideoContentActivity extends AppCompatActivity {

    private static final String DATABASE_URL = "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";
    private static final String AWS_VIDEO_BASE_URL = ServerSetting.url("https://media.example/uploads/videos/");

    /**
     * Empty means no owner filter. onCreate only overwrites it with a trimmed non-null extra, so
     * it is never null.
     */
    private String ownerUserId = "";

    /**
     * Holds every parsed post from the last load, sorted newest first. applyFilter reads from this
     * list.
     */
    private final ArrayList<VideoItem> allVideos = new ArrayList<>();
    /**
     * This is the same list instance the adapter was built with. applyFilter clears and refills
     * it, then notifies the adapter.
     */
    private final ArrayList<VideoItem> visibleVideos = new ArrayList<>();

    private RecyclerView recyclerVideos;
    private TextView tvEmpty;
    private TextView tabAll;
    private TextView tabReels;
    private TextView tabVideos;

    private VideoContentAdapter adapter;

    /**
     * Must be one of "all", "reels" or "videos". Any other value makes applyFilter show nothing
     * and dims every tab.
     */
    private String currentFilter = "all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_content);

        if (getIntent() != null) {
            String passedUserId = getIntent().getStringExtra("USER_ID");
            if (passedUserId != null) {
                ownerUserId = passedUserId.trim();
            }
        }

        recyclerVideos = findViewById(R.id.recyclerVideos);
        tvEmpty = findViewById(R.id.tvVideoEmpty);
        tabAll = findViewById(R.id.tabAll);
        tabReels = findViewById(R.id.tabReels);
        tabVideos = findViewById(R.id.tabVideos);

        recyclerVideos.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoContentAdapter(visibleVideos);
        recyclerVideos.setAdapter(adapter);

        tabAll.setOnClickListener(v -> selectFilter("all"));
        tabReels.setOnClickListener(v -> selectFilter("reels"));
        tabVideos.setOnClickListener(v -> selectFilter("videos"));

        // Dims the two inactive tabs before any data arrives, so the default "all" tab reads as
        // selected.
        updateTabs();
        loadAllVideos();
    }

    /**
     * Filtering reruns over the cached allVideos and does not read the database again.
     */
    private void selectFilter(String filter) {
        currentFilter = filter;
        updateTabs();
        applyFilter();
    }

    private void loadAllVideos() {
        DatabaseReference postsRef = FirebaseDatabase
                .getInstance(DATABASE_URL)
                .getReference("posts");

        Query query;
        // With an owner, the query orders by userId so that equalTo can match it, which means the
        // results are not in time order. The sort in onDataChange restores time order in both
        // branches.
        if (!isEmpty(ownerUserId)) {
            query = postsRef.orderByChild("userId").equalTo(ownerUserId);
        } else {
            query = postsRef.orderByChild("timestamp");
        }

        // Reads once only, so later changes under posts do not reach this screen.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clearing first makes a repeated load replace the list rather than append to it.
                allVideos.clear();

                for (DataSnapshot child : snapshot.getChildren()) {
                    VideoItem item = parseVideo(child);

                    if (item != null) {
                        allVideos.add(item);
                    }
                }

                // Newest first
                Collections.sort(allVideos, (a, b) -> Long.compare(b.timestamp, a.timestamp));

                // The listener callback runs on the main thread, so this can update the adapter
                // and the empty label directly.
                applyFilter();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On failure both lists keep their previous contents and the empty label is left
                // as it was.
                Toast.makeText(
                        VideoContentActivity.this,
                        "Video content load failed: " + error.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Returns null, and the post is skipped, when it is not a video, when no URL field gives a
     * non-blank value or when no file name can be taken from that value. The type falls back
     * from postType to type. The URL is tried from videoUrl, then mediaUrl, url and fileUrl,
     * stopping at the first non-blank one.
     */
    private VideoItem parseVideo(DataSnapshot postSnap) {
        String type = postSnap.child("postType").getValue(String.class);

        if (isEmpty(type)) {
            type = postSnap.child("type").getValue(String.class);
        }

        // Only videos: a reel or video type, mediaType "video" or a videoUrl, as ProfileActivity judges.
        if (!String.valueOf(type).toLowerCase(Locale.ROOT).matches("reels?|video")
                && !"video".equalsIgnoreCase(postSnap.child("mediaType").getValue(String.class))
                && isEmpty(postSnap.child("videoUrl").getValue(String.class))) {
            return null;
        }

        String rawVideoUrl = postSnap.child("videoUrl").getValue(String.class);

        if (isEmpty(rawVideoUrl)) {
            rawVideoUrl = postSnap.child("mediaUrl").getValue(String.class);
        }

        if (isEmpty(rawVideoUrl)) {
            rawVideoUrl = postSnap.child("url").getValue(String.class);
        }

        if (isEmpty(rawVideoUrl)) {
            rawVideoUrl = postSnap.child("fileUrl").getValue(String.class);
        }

        if (isEmpty(rawVideoUrl)) {
            return null;
        }

        // The file name serves as a validity check here and is also used to rebuild relative URLs
        // in buildVideoUrl.
        String fileName = extractVideoFileName(rawVideoUrl);

        if (isEmpty(fileName)) {
            return null;
        }

        VideoItem item = new VideoItem();
        item.postId = postSnap.getKey();
        // firstText picks userId unless it is blank, then uid, then "".
        item.userId = firstText(
                postSnap.child("userId").getValue(String.class),
                postSnap.child("uid").getValue(String.class)
        );
        item.caption = firstText(
                postSnap.child("caption").getValue(String.class),
                postSnap.child("text").getValue(String.class)
        );
        // getLong gives 0 for missing or non-integer values, so such posts sort last.
        item.timestamp = getLong(postSnap.child("timestamp"));
        item.views = getLong(postSnap.child("views"));
        // Likes and comments are counted as child nodes, not read as numbers. A plain value stored
        // under those keys counts as 0.
        item.likes = postSnap.child("likes").getChildrenCount();
        item.comments = postSnap.child("comments").getChildrenCount();
        // Only "reel" or "reels", in any case, marks a reel. A null type or any other type falls
        // under the videos tab.
        item.isReel = "reel".equalsIgnoreCase(type) || "reels".equalsIgnoreCase(type);
        item.videoUrl = buildVideoUrl(rawVideoUrl, fileName);

        return item;
    }

    // Absolute URLs are kept; anything else is resolved against the video host.
    private String buildVideoUrl(String rawVideoUrl, String fileName) {
        // Only the exact lowercase prefixes are kept as they are. Example: the raw value
        // "clip%201.mp4" gives the file name "clip 1.mp4", which is appended to the base in its
        // decoded form.
        String value = rawVideoUrl == null ? "" : rawVideoUrl.trim();

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }

        return AWS_VIDEO_BASE_URL + fileName;
    }

    /**
     * Rebuilds the whole list on every call, and notifyDataSetChanged then redraws every row.
     */
    private void applyFilter() {
        visibleVideos.clear();

        for (VideoItem item : allVideos) {
            if ("all".equals(currentFilter)) {
                visibleVideos.add(item);
            } else if ("reels".equals(currentFilter) && item.isReel) {
                visibleVideos.add(item);
            } else if ("videos".equals(currentFilter) && !item.isReel) {
                visibleVideos.add(item);
            }
        }

        adapter.notifyDataSetChanged();
        // The label shows whenever the filter leaves nothing, including when the load found no
        // posts with a usable URL.
        tvEmpty.setVisibility(visibleVideos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateTabs() {
        // Full opacity marks the active tab and 0.55 marks the others.
        tabAll.setAlpha("all".equals(currentFilter) ? 1.0f : 0.55f);
        tabReels.setAlpha("reels".equals(currentFilter) ? 1.0f : 0.55f);
        tabVideos.setAlpha("videos".equals(currentFilter) ? 1.0f : 0.55f);
    }

    /**
     * Only the post key travels in the intent. The resolved videoUrl is not passed.
     */
    private void openVideo(VideoItem item) {
        Intent intent = new Intent(this, VideoFeedActivity.class);
        intent.putExtra("OPEN_POST_ID", item.postId);
        startActivity(intent);
    }

    /**
     * Holds the activity's visibleVideos by reference, so it shows whatever applyFilter leaves
     * there.
     */
    private class VideoContentAdapter extends RecyclerView.Adapter<VideoContentAdapter.VideoViewHolder> {

        private final List<VideoItem> items;

        VideoContentAdapter(List<VideoItem> items) {
            this.items = items;
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_content, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            VideoItem item = items.get(position);

            holder.tvType.setText(item.isReel ? "🎬 REEL" : "▶ VIDEO");
            holder.tvCaption.setText(isEmpty(item.caption) ? "No caption" : item.caption);
            holder.tvStats.setText(
                    formatCount(item.views)
                            + " views   •   "
                            + formatCount(item.likes)
                            + " likes   •   "
                            + formatCount(item.comments)
                            + " comments"
            );

            // The button and the whole row open the same item. The listeners are set again on
            // every bind because holders are recycled.
            holder.btnPlay.setOnClickListener(v -> openVideo(item));
            holder.itemView.setOnClickListener(v -> openVideo(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Example: 1500 gives "1.5K", 999999 gives "1000.0K" because it is below the million
         * threshold, and 2500000 gives "2.5M". Locale.US keeps the decimal separator a dot.
         */
        private String formatCount(long count) {
            if (count >= 1000000L) {
                return String.format(Locale.US, "%.1fM", count / 1000000.0);
            }

            if (count >= 1000L) {
                return String.format(Locale.US, "%.1fK", count / 1000.0);
            }

            return String.valueOf(count);
        }

        class VideoViewHolder extends RecyclerView.ViewHolder {

            TextView tvType;
            TextView tvCaption;
            TextView tvStats;
            Button btnPlay;

            VideoViewHolder(View itemView) {
                super(itemView);

                tvType = itemView.findViewById(R.id.tvVideoType);
                tvCaption = itemView.findViewById(R.id.tvVideoCaption);
                tvStats = itemView.findViewById(R.id.tvVideoStats);
                btnPlay = itemView.findViewById(R.id.btnPlayVideo);
            }
        }
    }

    /**
     * A plain data holder that only parseVideo fills.
     */
    private static class VideoItem {
        String postId;
        String userId;
        String caption;
        String videoUrl;
        boolean isReel;
        long timestamp;
        long views;
        long likes;
        long comments;
    }

    /**
     * Returns first unless it is null or blank. Otherwise it returns second, with null turned into
     * "", so the result is never null. A blank second is returned unchanged.
     */
    private String firstText(String first, String second) {
        if (!isEmpty(first)) {
            return first;
        }

        return second == null ? "" : second;
    }

    /**
     * Converts through the value's string form. A stored 42 or "42" gives 42, but 42.5 gives
     * "42.5", which fails to parse and returns 0.
     */
    static long getLong(DataSnapshot snapshot) {
        Object value = snapshot.getValue();

        if (value == null) {
            return 0L;
        }

        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Keeps everything after "uploads/videos/" when that marker is present, including any
     * subfolders. Otherwise it keeps the part after the last slash, unless the slash is the last
     * character, in which case the whole string stays. Example: ".../uploads/videos/a%20b.mp4"
     * gives "a b.mp4", while "dir/" stays "dir/". A query string is not removed.
     */
    static String extractVideoFileName(String rawValue) {
        if (isEmpty(rawValue)) {
            return "";
        }

        String value = rawValue.trim();
        String marker = "uploads/videos/";

        int markerIndex = value.indexOf(marker);
        if (markerIndex >= 0) {
            value = value.substring(markerIndex + marker.length());
        } else {
            int slashIndex = value.lastIndexOf("/");
            if (slashIndex >= 0 && slashIndex < value.length() - 1) {
                value = value.substring(slashIndex + 1);
            }
        }

        // If decoding throws, the undecoded value is kept.
        try {
            value = Uri.decode(value);
        } catch (Exception ignored) {
        }

        return value.trim();
    }

    /**
     * Null and whitespace-only strings both count as empty.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
