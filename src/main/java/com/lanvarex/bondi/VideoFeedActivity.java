/*
 * Full-screen vertical feed of the video posts in "posts", opened by VideoContentActivity with the
 * chosen post's key in OPEN_POST_ID. It reads posts once from the same database and in the same
 * way as VideoContentActivity (URL from videoUrl, then mediaUrl, url, fileUrl; relative values
 * rebuilt on the video host, the file name URL-encoded), keeps only posts marked as video
 * (mediaType, postType or type "video", "reel" or "reels", or a videoUrl), sorts them newest
 * first and opens the pager at the chosen post. One ExoPlayer plays the current page into that
 * page's TextureView, so every other page is stopped; the page's thumbnail covers the video until
 * its first frame. A tap pauses or resumes, and the player is released in onDestroy. Each page
 * shows the author, caption, likes (tap to like), comments and shares (tap to share the link).
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VideoFeedActivity extends AppCompatActivity {

    private static final String DATABASE_URL = "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";
    private static final String AWS_VIDEO_BASE_URL = ServerSetting.url("https://media.example/uploads/videos/");

    private DatabaseReference postsReference;
    private String currentUserId;
    private String openPostId;

    private ViewPager2 videoViewPager;
    private TextView emptyText;

    private final ArrayList<FeedVideo> videos = new ArrayList<>();
    private ExoPlayer player;
    /**
     * The page the pager shows, and the holder the player currently draws into (null when none).
     */
    private int currentPosition = 0;
    private VideoHolder playingHolder;
    private boolean pausedByUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_feed);

        if (!FirebaseSessionManager.requireValidSession(this)) {
            return;
        }

        currentUserId = FirebaseSessionManager.getCurrentUid();
        openPostId = getIntent().getStringExtra("OPEN_POST_ID");
        postsReference = FirebaseDatabase.getInstance(DATABASE_URL).getReference("posts");

        emptyText = findViewById(R.id.tvVideoEmpty);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        player = new ExoPlayer.Builder(this).build();
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (playingHolder != null) {
                    playingHolder.progress.setVisibility(
                            state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (playingHolder != null) {
                    playingHolder.thumbnail.setVisibility(View.GONE);
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize size) {
                if (playingHolder != null) {
                    playingHolder.fitVideo(size.width, size.height);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                if (playingHolder != null) {
                    playingHolder.progress.setVisibility(View.GONE);
                }
                Toast.makeText(VideoFeedActivity.this, "Video play failed", Toast.LENGTH_SHORT).show();
            }
        });

        videoViewPager = findViewById(R.id.videoViewPager);
        videoViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        videoViewPager.setOffscreenPageLimit(1);
        videoViewPager.setAdapter(new VideoFeedAdapter());
        videoViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                pausedByUser = false;
                videoViewPager.post(() -> playCurrent());
            }
        });

        loadVideos();
    }

    private void loadVideos() {
        postsReference.orderByChild("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (isFinishing() || isDestroyed()) return;
                videos.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    FeedVideo video = parseVideo(child);
                    if (video != null) {
                        videos.add(video);
                    }
                }
                Collections.sort(videos, (a, b) -> Long.compare(b.timestamp, a.timestamp));

                int start = 0;
                for (int i = 0; i < videos.size(); i++) {
                    if (videos.get(i).postId.equals(openPostId)) {
                        start = i;
                        break;
                    }
                }
                if (openPostId != null && !videos.isEmpty() && !videos.get(start).postId.equals(openPostId)) {
                    Toast.makeText(VideoFeedActivity.this, "This video is not available", Toast.LENGTH_SHORT).show();
                }

                emptyText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                videoViewPager.getAdapter().notifyDataSetChanged();
                currentPosition = start;
                videoViewPager.setCurrentItem(start, false);
                videoViewPager.post(() -> playCurrent());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(VideoFeedActivity.this,
                        "Video load failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns null for posts that are not videos or have no usable URL.
     */
    private FeedVideo parseVideo(DataSnapshot post) {
        String rawUrl = HomeActivity.firstText(post, "videoUrl", "mediaUrl", "url", "fileUrl");
        if (rawUrl.isEmpty() || !isVideoPost(post)) {
            return null;
        }

        String fileName = VideoContentActivity.extractVideoFileName(rawUrl);
        if (fileName.isEmpty()) {
            return null;
        }

        FeedVideo video = new FeedVideo();
        video.postId = post.getKey();
        video.userId = HomeActivity.firstText(post, "userId", "uid");
        video.userName = HomeActivity.firstText(post, "userName", "authorName", "username", "name");
        video.caption = HomeActivity.firstText(post, "caption", "text");
        video.thumbnailUrl = HomeActivity.firstText(post, "thumbnailUrl");
        video.videoUrl = rawUrl.startsWith("http://") || rawUrl.startsWith("https://")
                ? rawUrl
                : AWS_VIDEO_BASE_URL + Uri.encode(fileName, "/");
        video.timestamp = VideoContentActivity.getLong(post.child("timestamp"));
        video.likes = post.child("likes").getChildrenCount();
        video.liked = currentUserId != null && post.child("likes").hasChild(currentUserId);
        video.comments = post.child("comments").getChildrenCount();
        video.shares = post.child("shares").getChildrenCount();
        return video;
    }

    private boolean isVideoPost(DataSnapshot post) {
        for (String key : new String[]{"mediaType", "postType", "type"}) {
            String type = HomeActivity.firstText(post, key).toLowerCase(Locale.ROOT);
            if (type.equals("video") || type.equals("reel") || type.equals("reels")) {
                return true;
            }
        }
        return !HomeActivity.firstText(post, "videoUrl").isEmpty();
    }

    /**
     * Points the player at the current page once its holder exists; a holder bound later calls
     * this again from onBindViewHolder.
     */
    private void playCurrent() {
        if (player == null || currentPosition >= videos.size()) return;
        RecyclerView recycler = (RecyclerView) videoViewPager.getChildAt(0);
        RecyclerView.ViewHolder found = recycler.findViewHolderForAdapterPosition(currentPosition);
        if (!(found instanceof VideoHolder)) return;
        VideoHolder holder = (VideoHolder) found;
        FeedVideo video = videos.get(currentPosition);
        if (holder == playingHolder && holder.video == video) return;

        detachPlayer();
        playingHolder = holder;
        holder.thumbnail.setVisibility(View.VISIBLE);
        holder.playButton.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);
        player.setVideoTextureView(holder.texture);
        player.setMediaItem(MediaItem.fromUri(video.videoUrl));
        player.prepare();
        player.setPlayWhenReady(!pausedByUser);
    }

    private void detachPlayer() {
        if (playingHolder == null) return;
        player.stop();
        player.clearVideoTextureView(playingHolder.texture);
        playingHolder.thumbnail.setVisibility(View.VISIBLE);
        playingHolder.progress.setVisibility(View.GONE);
        playingHolder = null;
    }

    private void togglePlayback(VideoHolder holder) {
        if (holder != playingHolder) return;
        pausedByUser = player.getPlayWhenReady();
        player.setPlayWhenReady(!pausedByUser);
        holder.playButton.setVisibility(pausedByUser ? View.VISIBLE : View.GONE);
    }

    private void toggleLike(VideoHolder holder, FeedVideo video) {
        if (currentUserId == null) return;
        DatabaseReference likeRef = postsReference.child(video.postId).child("likes").child(currentUserId);
        video.liked = !video.liked;
        video.likes = Math.max(0, video.likes + (video.liked ? 1 : -1));
        if (video.liked) {
            likeRef.setValue(true);
        } else {
            likeRef.removeValue();
        }
        if (holder.video == video) {
            holder.showLikes();
        }
    }

    private void shareVideo(FeedVideo video) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, video.caption.isEmpty() ? video.videoUrl : video.caption + "\n" + video.videoUrl);
        startActivity(Intent.createChooser(share, "Share video"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null && playingHolder != null && !pausedByUser) {
            player.play();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingHolder = null;
        super.onDestroy();
    }

    private class VideoFeedAdapter extends RecyclerView.Adapter<VideoHolder> {

        @NonNull
        @Override
        public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VideoHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_feed, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
            holder.bind(videos.get(position));
            if (position == currentPosition) {
                videoViewPager.post(() -> playCurrent());
            }
        }

        @Override
        public void onViewRecycled(@NonNull VideoHolder holder) {
            if (holder == playingHolder) {
                detachPlayer();
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    private class VideoHolder extends RecyclerView.ViewHolder {
        final TextureView texture;
        final ImageView thumbnail;
        final ProgressBar progress;
        final ImageView playButton;
        final TextView username;
        final TextView caption;
        final ImageView likeIcon;
        final TextView likeCount;
        final TextView commentCount;
        final TextView shareCount;
        FeedVideo video;

        VideoHolder(View itemView) {
            super(itemView);
            texture = itemView.findViewById(R.id.videoTexture);
            thumbnail = itemView.findViewById(R.id.videoThumbnail);
            progress = itemView.findViewById(R.id.videoProgress);
            playButton = itemView.findViewById(R.id.playButton);
            username = itemView.findViewById(R.id.username);
            caption = itemView.findViewById(R.id.caption);
            likeIcon = itemView.findViewById(R.id.likeIcon);
            likeCount = itemView.findViewById(R.id.likeCount);
            commentCount = itemView.findViewById(R.id.commentCount);
            shareCount = itemView.findViewById(R.id.shareCount);

            itemView.findViewById(R.id.videoContainer).setOnClickListener(v -> togglePlayback(this));
            itemView.findViewById(R.id.likeContainer).setOnClickListener(v -> {
                if (video != null) toggleLike(this, video);
            });
            itemView.findViewById(R.id.shareContainer).setOnClickListener(v -> {
                if (video != null) shareVideo(video);
            });
        }

        void bind(FeedVideo item) {
            video = item;
            texture.setTransform(null);
            progress.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            caption.setText(item.caption);
            caption.setVisibility(item.caption.isEmpty() ? View.GONE : View.VISIBLE);
            showLikes();
            commentCount.setText(String.valueOf(item.comments));
            shareCount.setText(String.valueOf(item.shares));

            // The thumbnail (black without one) covers the TextureView, which may still hold the
            // last frame of another video, until the player renders this one.
            thumbnail.setVisibility(View.VISIBLE);
            if (item.thumbnailUrl.isEmpty()) {
                Glide.with(VideoFeedActivity.this).clear(thumbnail);
            } else {
                Glide.with(VideoFeedActivity.this).load(item.thumbnailUrl).centerCrop().into(thumbnail);
            }

            username.setText(item.userName.isEmpty() ? "Bondi User" : "@" + item.userName);
            if (item.userName.isEmpty() && !item.userId.isEmpty()) {
                // The name is read once from the author's profile; a holder rebound meanwhile keeps
                // its own.
                FirebaseDatabase.getInstance(DATABASE_URL).getReference("users").child(item.userId)
                        .child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                Object name = snapshot.getValue();
                                if (name != null && !String.valueOf(name).trim().isEmpty()) {
                                    item.userName = String.valueOf(name).trim();
                                    if (video == item) username.setText("@" + item.userName);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                            }
                        });
            }
        }

        void showLikes() {
            likeIcon.setImageResource(video.liked
                    ? android.R.drawable.btn_star_big_on
                    : android.R.drawable.btn_star_big_off);
            likeCount.setText(String.valueOf(video.likes));
        }

        /**
         * Scales the stretched TextureView back to the video's shape, letterboxed in the page.
         */
        void fitVideo(int videoWidth, int videoHeight) {
            int viewWidth = texture.getWidth();
            int viewHeight = texture.getHeight();
            if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;
            float scale = Math.min(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                    viewWidth / 2f, viewHeight / 2f);
            texture.setTransform(matrix);
        }
    }

    /**
     * One video post as the feed shows it.
     */
    private static class FeedVideo {
        String postId;
        String userId;
        String userName;
        String caption;
        String thumbnailUrl;
        String videoUrl;
        long timestamp;
        long likes;
        boolean liked;
        long comments;
        long shares;
    }
}
