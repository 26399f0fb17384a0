/*
 * Plays the URL given in the VIDEO_URL extra full screen with standard media controls, and closes
 * at once if the extra is missing or blank. Playback starts once the VideoView has prepared the
 * source and pauses when the activity leaves the foreground. The close button finishes the
 * activity.
 */
package com.lanvarex.bondi;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class VideoPlayerActivity extends AppCompatActivity {

    private VideoView videoView;
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature and fullscreen flags are set before setContentView, because
        // requestWindowFeature must come before the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_video_player);

        videoView = findViewById(R.id.fullVideoView);
        closeButton = findViewById(R.id.closeVideoButton);

        String videoUrl = getIntent().getStringExtra("VIDEO_URL");

        if (videoUrl == null || videoUrl.trim().isEmpty()) {
            Toast.makeText(this, "ভিডিও পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(videoUrl));

        // The source loads asynchronously, so start waits until it is prepared. With looping off,
        // playback stops at the end.
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(false);
            videoView.start();
        });

        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Toast.makeText(
                    VideoPlayerActivity.this,
                    "ভিডিও চালানো যাচ্ছে না",
                    Toast.LENGTH_SHORT
            ).show();

            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // beyond this toast.
            return true;
        });

        closeButton.setOnClickListener(view -> finish());
    }

    @Override
    protected void onPause() {
        // Nothing resumes playback after onPause, so the user restarts it from the controller.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }

        super.onPause();
    }
}
