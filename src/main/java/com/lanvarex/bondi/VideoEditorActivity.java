/*
 * Runs a one-screen video editor. Videos picked through the system content picker are appended to
 * an in-memory clip list, drawn as a horizontal strip of thumbnail segments, and previewed one
 * clip at a time in an ExoPlayer bound to the PlayerView. Every editing action shares the clip
 * list, selectedClipIndex and timelinePosition: it changes them, calls refreshTimeline to rebuild
 * the strip, then calls openClipPreview to reload the selected clip. A 50 ms main-thread loop maps
 * the player's position back onto the combined timeline and drives overlay keyframe interpolation.
 * Text, sticker, overlay, audio, filter and transition choices live in separate collections beside
 * the clips, while undo/redo snapshots cover only the clip list (each clip with its speed and
 * transform).
 */
package com.lanvarex.bondi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class VideoEditorActivity extends AppCompatActivity {

    /**
     * Intent extra holding a URI string. onCreate parses it and, when it is present and non-empty,
     * adds it as the first clip instead of opening the video picker.
     */
    public static final String EXTRA_VIDEO_URI = "video_uri";

    private PlayerView playerView;
    private TextView tvCurrentTime;
    private TextView tvDuration;
    private TextView tvMediaName;

    private LinearLayout timelineContainer;
    private TextView tvSelectedClip;

    /**
     * Callback for addAdjustSlider. It receives the slider value already shifted back into the
     * slider's min..max range, passed as a float.
     */
    private interface AdjustListener {
        void onChanged(float value);
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. A null uri means the user left the picker without choosing,
     * and then nothing is added.
     */
    private final ActivityResultLauncher<String> audioPicker =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    uri -> {
                        if (uri != null) {
                            addAudioTrack(uri);
                        }
                    }
            );

    /**
     * Unlike the other pickers, this one is assigned inside onCreate, so the toolOverlay click
     * handler checks it for null before launching.
     */
    private ActivityResultLauncher<String> overlayPicker;

    /**
     * The ordered clip list is the timeline. A clip's start is the sum of the durations before it
     * (getTimelinePositionForClip), and the total length is the sum of all durations
     * (getTimelineDuration).
     */
    private final ArrayList<EditorClip> clips = new ArrayList<>();
    private final ArrayList<EditorOverlayLayer> overlayLayers = new ArrayList<>();
    private final ArrayList<ExoPlayer> overlayPlayers = new ArrayList<>();
    /**
     * The overlay that addOverlayKeyframe and the 50 ms interpolation loop act on. It is set when
     * an overlay is added or touched, and stays null until then.
     */
    private EditorOverlayLayer selectedOverlay;
    /**
     * Each entry is a complete copy of the clip list, and the last element is the most recent
     * state. saveHistory caps this stack at 30 entries, while undo and redo move copies between
     * the two stacks.
     */
    private final ArrayList<ArrayList<EditorClip>> undoStack = new ArrayList<>();
    private final ArrayList<ArrayList<EditorClip>> redoStack = new ArrayList<>();

    /**
     * The only preview player for clips. openClipPreview releases and replaces it whenever the
     * shown clip changes, so code must read this field at use time rather than keep an old
     * reference.
     */
    private ExoPlayer player;

    private final ArrayList<EditorTextLayer> textLayers = new ArrayList<>();
    private final ArrayList<EditorStickerLayer> stickerLayers = new ArrayList<>();
    private final ArrayList<EditorAudioTrack> audioTracks = new ArrayList<>();
    private final EditorVisualState visualState = new EditorVisualState();
    /**
     * Keyed by clip index: the entry at i describes the transition into clip i from clip i-1. This
     * is why showTransitionMenu requires a selected index of at least 1.
     */
    private final HashMap<Integer, EditorTransition> transitions = new HashMap<>();
    /**
     * Bound to the main looper, so the periodic update runs on the UI thread and can touch views
     * and the player directly.
     */
    private final Handler editorHandler = new Handler(Looper.getMainLooper());

    /**
     * Self-rescheduling tick, started once from onCreate, that runs every 50 ms, about 20 times
     * per second. It first recomputes timelinePosition from the player, then interpolates the
     * selected overlay at that position. Keep this order, because the keyframe step reads the
     * timelinePosition just computed.
     */
    private final Runnable editorUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateEditorTimelineState();
            updateOverlayKeyframes();

            editorHandler.postDelayed(this, 50);
        }
    };

    /**
     * Index in clips of the clip being previewed and edited. Methods that call
     * clips.get(selectedClipIndex) rely on it staying in range, which delete, undo and redo keep
     * by clamping it after the list shrinks.
     */
    private int selectedClipIndex = 0;

    /**
     * এটি video-এর নিজস্ব current position নয়।
     * এটি পুরো timeline-এর mathematical position।
     */
    private long timelinePosition = 0;

    private boolean internalSeek = false;


    /**
     * Adds the chosen video as a new clip. onCreate also launches this picker when no URI arrived
     * in the intent.
     */
    private final ActivityResultLauncher<String> mediaPicker =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    uri -> {
                        if (uri != null) {
                            addVideoClip(uri);
                        }
                    }
            );

    /**
     * Wires views and buttons, registers the overlay picker, starts the update loop, then loads
     * the first clip. The loop starts before any clip exists; updateEditorTimelineState returns
     * early until both a player and a clip are present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);
        playerView = findViewById(R.id.editorPlayerView);

        //============ Timeline Views =============
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvDuration = findViewById(R.id.tvDuration);
        tvMediaName = findViewById(R.id.tvMediaName);
        timelineContainer = findViewById(R.id.timelineContainer);
        tvSelectedClip = findViewById(R.id.tvSelectedClip);

        findViewById(R.id.btnCloseEditor).setOnClickListener(view -> finish());
        findViewById(R.id.btnAddMedia).setOnClickListener(view -> mediaPicker.launch("video/*"));
        findViewById(R.id.btnExport).setOnClickListener(view ->
                Toast.makeText(
                        this,
                        "Export Step 4-এ যুক্ত হবে",
                        Toast.LENGTH_SHORT
                ).show()
        );

        setupEditingButtons();
        // Registration happens during onCreate, before the activity reaches the started state,
        // which the Activity Result API accepts.
        overlayPicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        addOverlayMedia(uri);
                    }
                }
        );
        editorHandler.post(editorUpdateRunnable);
        // An empty string is treated like a missing extra, sending the user straight to the video
        // picker.
        String uriText = getIntent().getStringExtra(EXTRA_VIDEO_URI);
        if (uriText != null && !uriText.isEmpty()) {
            addVideoClip(Uri.parse(uriText));
        } else {
            mediaPicker.launch("video/*");
        }
    }

    /**
     * Maps each toolbar view to its action. All handlers run on the UI thread and read the shared
     * selection state when clicked, not when wired.
     */
    private void setupEditingButtons() {
        findViewById(R.id.toolTrim).setOnClickListener(view -> trimStartAtPlayhead());
        findViewById(R.id.toolSplit).setOnClickListener(view -> splitAtPlayhead());
        findViewById(R.id.toolSpeed).setOnClickListener(view -> showSpeedMenu());
        findViewById(R.id.toolCrop).setOnClickListener(view -> showTransformMenu());
        findViewById(R.id.toolAudio).setOnClickListener(view -> audioPicker.launch("audio/*"));
        findViewById(R.id.toolText).setOnClickListener(view -> showTextEditor());
        findViewById(R.id.toolSticker).setOnClickListener(view -> showStickerPicker());
        findViewById(R.id.toolFilter).setOnClickListener(view -> showFilterPicker());
        findViewById(R.id.toolEffect).setOnClickListener(view -> showEffectPicker());
        findViewById(R.id.toolAdjust).setOnClickListener(view -> showAdjustPanel());
        findViewById(R.id.toolOverlay).setOnClickListener(view -> {
            if (overlayPicker != null) {
                overlayPicker.launch("*/*");
            }
        });
        findViewById(R.id.toolTransition).setOnClickListener(view -> showTransitionMenu());
        findViewById(R.id.btnUndo).setOnClickListener(view -> undo());
        findViewById(R.id.btnRedo).setOnClickListener(view -> redo());

        findViewById(R.id.btnDeleteClip).setOnClickListener(view -> deleteSelectedClip());
        findViewById(R.id.btnDuplicateClip).setOnClickListener(view -> duplicateSelectedClip());
    }

    /**
     * Sets the selected clip's speed from a fixed list and applies it to the live preview through
     * PlaybackParameters, which changes the playback rate without reloading the media. An
     * out-of-range selection only shows a hint.
     */
    private void showSpeedMenu() {

        if (selectedClipIndex < 0 || selectedClipIndex >= clips.size()) {
            Toast.makeText(this, "আগে একটি ভিডিও নির্বাচন করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog position 'which' indexes both this array and the switch below, so the two
        // must stay in the same order. For example, position 6 shows '2x' and sets 2.0f.
        String[] speeds = {
                "0.25x",
                "0.5x",
                "0.75x",
                "1x",
                "1.25x",
                "1.5x",
                "2x",
                "3x",
                "4x"
        };

        new AlertDialog.Builder(this)
                .setTitle("Video Speed")
                .setItems(speeds, (dialog, which) -> {

                    float speed = 1.0f;

                    switch (which) {
                        case 0:
                            speed = 0.25f;
                            break;
                        case 1:
                            speed = 0.50f;
                            break;
                        case 2:
                            speed = 0.75f;
                            break;
                        case 3:
                            speed = 1.0f;
                            break;
                        case 4:
                            speed = 1.25f;
                            break;
                        case 5:
                            speed = 1.5f;
                            break;
                        case 6:
                            speed = 2.0f;
                            break;
                        case 7:
                            speed = 3.0f;
                            break;
                        case 8:
                            speed = 4.0f;
                            break;
                    }

                    EditorClip clip = clips.get(selectedClipIndex);
                    saveHistory();
                    // The speed is stored on the clip model. The player call below changes only
                    // the current preview, and a newly opened player starts at its default rate.
                    clip.setSpeed(speed);

                    if (player != null) {
                        player.setPlaybackParameters(
                                new PlaybackParameters(speed)
                        );
                    }

                    Toast.makeText(
                            this,
                            "Speed: " + speeds[which],
                            Toast.LENGTH_SHORT
                    ).show();

                })
                .show();
    }

    /**
     * Rotation options add to the current angle and wrap with % 360, so a clip at 270° rotated by
     * 180° ends at 90°. The flips toggle, and Original resets rotation and both flips together.
     */
    private void showTransformMenu() {

        if (selectedClipIndex < 0 || selectedClipIndex >= clips.size()) {
            return;
        }

        String[] options = {
                "Rotate 90°",
                "Rotate 180°",
                "Rotate 270°",
                "Flip Horizontal",
                "Flip Vertical",
                "Original"
        };

        new AlertDialog.Builder(this)
                .setTitle("Transform")
                .setItems(options, (dialog, which) -> {

                    EditorClip clip =
                            clips.get(selectedClipIndex);

                    saveHistory();

                    switch (which) {

                        case 0:
                            clip.setRotation(
                                    (clip.getRotation() + 90) % 360
                            );
                            break;

                        case 1:
                            clip.setRotation(
                                    (clip.getRotation() + 180) % 360
                            );
                            break;

                        case 2:
                            clip.setRotation(
                                    (clip.getRotation() + 270) % 360
                            );
                            break;

                        case 3:
                            clip.setFlipHorizontal(
                                    !clip.isFlipHorizontal()
                            );
                            break;

                        case 4:
                            clip.setFlipVertical(
                                    !clip.isFlipVertical()
                            );
                            break;

                        case 5:
                            clip.setRotation(0);
                            clip.setFlipHorizontal(false);
                            clip.setFlipVertical(false);
                            break;
                    }

                    // The preview is refreshed so the screen matches the clip model right after
                    // the tap.
                    applyClipTransformPreview();
                })
                .show();
    }

    /**
     * Shows the transform by rotating and mirroring the whole PlayerView, leaving the video data
     * untouched. A scale of -1 on an axis mirrors the view across that axis, so both flips
     * together look like a 180° turn.
     */
    private void applyClipTransformPreview() {

        if (playerView == null ||
                selectedClipIndex < 0 ||
                selectedClipIndex >= clips.size()) {
            return;
        }

        EditorClip clip =
                clips.get(selectedClipIndex);

        playerView.setRotation(clip.getRotation());
        playerView.setScaleX(clip.isFlipHorizontal() ? -1f : 1f);
        playerView.setScaleY(clip.isFlipVertical() ? -1f : 1f);
    }

    /**
     * Decides between an image and a video overlay from the content resolver's MIME type. A null
     * type, or any type not starting with 'video/', is treated as an image.
     */
    private void addOverlayMedia(Uri uri) {

        String mimeType = getContentResolver().getType(uri);

        boolean video =
                mimeType != null &&
                        mimeType.startsWith("video/");

        String name =
                getDisplayName(uri);

        EditorOverlayLayer overlay =
                new EditorOverlayLayer(
                        uri,
                        name,
                        video
                );

        // The overlay starts at the playhead and lasts up to 10 s, cut off at the timeline end.
        // With a 25,000 ms timeline and the playhead at 20,000, it spans 20,000 to 25,000.
        long duration =
                getTimelineDuration();

        overlay.setStartTimeMs(timelinePosition);
        overlay.setEndTimeMs(
                Math.min(
                        timelinePosition + 10_000,
                        duration
                )
        );

        // The new overlay becomes the selected one, so keyframe interpolation targets it from the
        // next tick.
        overlayLayers.add(overlay);
        selectedOverlay = overlay;

        createOverlayPreview(overlay);

        saveHistory();
    }

    /**
     * Places the overlay as a 180 dp square centered over the player, inside the PlayerView's
     * parent. That parent must be a FrameLayout so the overlay stacks above the video; otherwise
     * only a toast is shown and no view is added.
     */
    private void createOverlayPreview(EditorOverlayLayer overlay) {

        if (playerView == null) {
            return;
        }

        if (!(playerView.getParent() instanceof FrameLayout)) {
            Toast.makeText(this, "Preview container পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
            return;
        }

        FrameLayout previewContainer =
                (FrameLayout) playerView.getParent();

        if (overlay.isVideo()) {

            PlayerView overlayPlayerView =
                    new PlayerView(this);

            overlayPlayerView.setUseController(false);

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            dp(180),
                            dp(180)
                    );

            params.gravity =
                    Gravity.CENTER;

            previewContainer.addView(
                    overlayPlayerView,
                    params
            );

            // Each video overlay gets its own ExoPlayer, separate from the main player field. It
            // loops its media with REPEAT_MODE_ALL and starts playing at once.
            ExoPlayer overlayPlayer =
                    new ExoPlayer.Builder(this).build();
            overlayPlayers.add(overlayPlayer);

            overlayPlayerView.setPlayer(overlayPlayer);

            overlayPlayer.setMediaItem(
                    MediaItem.fromUri(overlay.getUri())
            );

            overlayPlayer.setRepeatMode(
                    Player.REPEAT_MODE_ALL
            );

            overlayPlayer.prepare();
            overlayPlayer.play();

            // The tag links the view back to its overlay model, and the drag listener writes
            // position fractions into that same model.
            overlayPlayerView.setTag(overlay);

            enableOverlayDrag(overlayPlayerView, overlay);

        } else {

            ImageView overlayImage =
                    new ImageView(this);

            overlayImage.setImageURI(overlay.getUri());

            overlayImage.setScaleType(
                    ImageView.ScaleType.CENTER_CROP
            );

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            dp(180),
                            dp(180)
                    );

            params.gravity = Gravity.CENTER;

            previewContainer.addView(
                    overlayImage,
                    params
            );

            overlayImage.setTag(overlay);

            enableOverlayDrag(overlayImage, overlay);
        }
    }

    /**
     * Drags using raw screen coordinates. On DOWN the finger and view positions are recorded; on
     * MOVE the view goes to its start position plus the finger's travel, so the grab point inside
     * the view stays under the finger.
     */
    private void enableOverlayDrag(View view, EditorOverlayLayer overlay) {

        view.setOnTouchListener(new View.OnTouchListener() {

            float dX;
            float dY;
            float startX;
            float startY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any touch makes this overlay the selected one, which redirects
                // addOverlayKeyframe and the interpolation loop to it.
                selectedOverlay = overlay;

                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        dX = event.getRawX();
                        dY = event.getRawY();
                        startX = v.getX();
                        startY = v.getY();
                        moved = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float nextX = event.getRawX() - dX;
                        float nextY = event.getRawY() - dY;
                        v.setX(startX + nextX);
                        v.setY(startY + nextY);
                        moved = true;
                        FrameLayout previewContainer = (FrameLayout) v.getParent();
                        if (previewContainer != null) {

                            // Stores the view's center as a fraction of the container. A
                            // 200-pixel-wide view at x=400 in a 1,000-pixel container gives
                            // (400+100)/1000 = 0.5. These fractions are what a new keyframe
                            // captures.
                            overlay.setX(
                                    (v.getX() + v.getWidth() / 2f)
                                            / previewContainer.getWidth()
                            );

                            overlay.setY(
                                    (v.getY() + v.getHeight() / 2f)
                                            / previewContainer.getHeight()
                            );
                        }
                        break;

                    // A finished drag is recorded as one history step.
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            saveHistory();
                        }
                        break;
                }

                // Returning true consumes DOWN, which keeps the MOVE and UP events of the gesture
                // arriving at this view.
                return true;
            }
        });
    }

    /**
     * Reads the duration first. A non-positive result stops the method before history or clips
     * change; getVideoDuration returns 0 on any failure.
     */
    private void addVideoClip(Uri uri) {

        long duration = getVideoDuration(uri);

        if (duration <= 0) {
            Toast.makeText(
                    this,
                    "ভিডিওটি পড়া যাচ্ছে না",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // The snapshot is taken before the add, so undo removes the new clip.
        saveHistory();

        EditorClip clip = new EditorClip(uri, duration);

        clips.add(clip);

        /**
         * নতুন ভিডিও যোগ হলে সেটাই selected হবে।
         * প্লেহেডও নতুন ভিডিওর শুরুতে যাবে।
         */
        selectedClipIndex = clips.size() - 1;

        // The total duration minus this clip's duration is the start of the last clip. Adding a
        // 6,000 ms clip after 10,000 ms of clips gives 16,000 − 6,000 = 10,000.
        timelinePosition = getTimelineDuration() - clip.getDuration();

        refreshTimeline();
        openClipPreview(selectedClipIndex, clip.getTrimStart());

        Toast.makeText(
                this,
                "ভিডিও যোগ হয়েছে",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Loads one clip into a fresh, paused player and then seeks to sourcePosition. That position
     * is inside the source file, normally the clip's trim start, not on the combined timeline.
     * Out-of-range indexes return before the old player is released.
     */
    private void openClipPreview(int clipIndex, long sourcePosition) {

        if (clipIndex < 0 || clipIndex >= clips.size()) {
            return;
        }

        EditorClip clip = clips.get(clipIndex);

        // Releasing first keeps a single main player alive. The old instance must not be used
        // after this call.
        releasePlayer();

        player = new ExoPlayer.Builder(this).build();

        playerView.setPlayer(player);

        player.setMediaItem(MediaItem.fromUri(clip.getUri()));
        player.prepare();
        // Prepared but paused. Playback starts only when the user taps the player view.
        player.setPlayWhenReady(false);

        tvMediaName.setText(getDisplayName(clip.getUri()));

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                updateTime();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updateTime();
            }
        });

        // Replaces any earlier click listener. Because it reads the player field when clicked, it
        // always toggles whichever player is current.
        playerView.setOnClickListener(view -> {
            if (player == null) {
                return;
            }

            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        });

        // A seek issued right after prepare may come before the media is loaded, so the seek waits
        // for STATE_READY. This listener seeks the first time that state is reported, and Math.max
        // turns a negative position into 0.
        player.addListener(new Player.Listener() {
            private boolean initialSeekDone;

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && !initialSeekDone) {
                    initialSeekDone = true;
                    player.seekTo(
                            Math.max(0, sourcePosition)
                    );

                    updateTime();
                }
            }
        });

        // Refreshes the 'Clip n' label so it matches the clip just opened.
        updateSelectedClipText();
    }

    /**
     * Builds the Add Text dialog in code. The chosen color sits in a one-element array because a
     * lambda can capture only effectively final locals; each color button overwrites its single
     * slot, and white is the default.
     */
    private void showTextEditor() {

        Dialog dialog = new Dialog(this);

        LinearLayout root =
                new LinearLayout(this);

        root.setOrientation(
                LinearLayout.VERTICAL
        );

        root.setPadding(
                dp(20),
                dp(20),
                dp(20),
                dp(20)
        );

        root.setBackgroundColor(
                0xff171717
        );

        TextView title =
                new TextView(this);

        title.setText("Add Text");
        title.setTextColor(0xffffffff);
        title.setTextSize(20);

        title.setPadding(
                0,
                0,
                0,
                dp(14)
        );

        root.addView(title);

        EditText input =
                new EditText(this);

        input.setHint("Write something...");
        input.setTextColor(0xffffffff);
        input.setHintTextColor(0xff888888);
        input.setSingleLine(false);

        root.addView(input);

        LinearLayout colorRow =
                new LinearLayout(this);

        colorRow.setOrientation(
                LinearLayout.HORIZONTAL
        );

        colorRow.setGravity(
                Gravity.CENTER_VERTICAL
        );

        TextView white =
                makeOptionButton("White");

        TextView yellow =
                makeOptionButton("Yellow");

        TextView red =
                makeOptionButton("Red");

        colorRow.addView(white);
        colorRow.addView(yellow);
        colorRow.addView(red);

        root.addView(colorRow);

        CheckBox bold =
                new CheckBox(this);

        bold.setText("Bold Text");
        bold.setTextColor(0xffffffff);

        root.addView(bold);

        CheckBox background =
                new CheckBox(this);

        background.setText("Text Background");
        background.setTextColor(0xffffffff);

        root.addView(background);

        LinearLayout actionRow =
                new LinearLayout(this);

        actionRow.setGravity(
                Gravity.END
        );

        TextView cancel =
                makeOptionButton("Cancel");

        TextView add =
                makeOptionButton("Add");

        actionRow.addView(cancel);
        actionRow.addView(add);

        root.addView(actionRow);

        dialog.setContentView(root);

        cancel.setOnClickListener(v ->
                dialog.dismiss()
        );

        final int[] selectedColor =
                {0xffffffff};

        white.setOnClickListener(v ->
                selectedColor[0] = 0xffffffff
        );

        yellow.setOnClickListener(v ->
                selectedColor[0] = 0xffffd54f
        );

        red.setOnClickListener(v ->
                selectedColor[0] = 0xffff5252
        );

        add.setOnClickListener(v -> {

            // Whitespace-only input is rejected after trimming, and the dialog stays open.
            String text =
                    input.getText()
                            .toString()
                            .trim();

            if (text.isEmpty()) {
                Toast.makeText(
                        this,
                        "Text লিখুন",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // The layer starts at the preview player's position within its current source file, or
            // 0 with no player, and lasts 5 s, cut off at the timeline total.
            long currentPos =
                    player != null
                            ? player.getCurrentPosition()
                            : 0;

            long endPos =
                    Math.min(
                            currentPos + 5000,
                            getTimelineDuration()
                    );

            // If that cut leaves no span, the end falls back to start + 5000. For example, an
            // empty timeline gives min(5000, 0) = 0 with start 0.
            if (endPos <= currentPos) {
                endPos =
                        currentPos + 5000;
            }

            EditorTextLayer layer =
                    new EditorTextLayer(
                            text,
                            selectedColor[0],
                            currentPos,
                            endPos
                    );

            layer.setBold(
                    bold.isChecked()
            );

            layer.setHasBackground(
                    background.isChecked()
            );

            textLayers.add(layer);

            showTextOverlay(layer);

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * A plain TextView used as a button in code-built dialogs. Callers attach their own click
     * listeners.
     */
    private TextView makeOptionButton(String label) {

        TextView view =
                new TextView(this);

        view.setText(label);

        view.setTextColor(0xffffffff);

        view.setGravity(
                Gravity.CENTER
        );

        view.setPadding(
                dp(16),
                dp(10),
                dp(16),
                dp(10)
        );

        return view;
    }

    /**
     * Creates a TextView styled from the layer (color, size, bold, background) and places it over
     * the preview, then makes it draggable.
     */
    private void showTextOverlay(EditorTextLayer layer) {

        TextView textView =
                new TextView(this);

        textView.setText(
                layer.getText()
        );

        textView.setTextColor(
                layer.getTextColor()
        );

        textView.setTextSize(
                layer.getTextSize()
        );

        textView.setGravity(
                Gravity.CENTER
        );

        textView.setPadding(
                dp(12),
                dp(8),
                dp(12),
                dp(8)
        );

        if (layer.isBold()) {

            textView.setTypeface(
                    Typeface.DEFAULT,
                    Typeface.BOLD
            );
        }

        if (layer.hasBackground()) {

            textView.setBackgroundColor(
                    layer.getBackgroundColor()
            );
        }

        // Position comes from the layer's fractional x and y scaled by the player view's size,
        // then moved left by 80 dp and up by 30 dp. Before layout the view's size is 0, which
        // leaves only those negative offsets.
        textView.setX(
                playerView.getWidth()
                        * layer.getX()
                        - dp(80)
        );

        textView.setY(
                playerView.getHeight()
                        * layer.getY()
                        - dp(30)
        );

        if (playerView instanceof ViewGroup) {

            // The text view is added to the PlayerView's parent as a sibling, so it draws above
            // the video.
            ViewGroup parent =
                    (ViewGroup)
                            playerView.getParent();

            if (parent != null) {

                parent.addView(
                        textView,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                );
            }
        }

        enableTextDrag(
                textView,
                layer
        );
    }

    /**
     * Captures the selected overlay's current position, scale, rotation and opacity at the
     * timeline playhead as a keyframe. With no selection it only shows a hint.
     */
    private void addOverlayKeyframe() {

        if (selectedOverlay == null) {

            Toast.makeText(
                    this,
                    "আগে Overlay নির্বাচন করুন",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        EditorKeyframe keyframe =
                new EditorKeyframe(
                        timelinePosition,
                        selectedOverlay.getX(),
                        selectedOverlay.getY(),
                        selectedOverlay.getScale(),
                        selectedOverlay.getRotation(),
                        selectedOverlay.getOpacity()
                );

        selectedOverlay.addKeyframe(
                keyframe
        );

        Toast.makeText(
                this,
                "Keyframe added",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Linear interpolation: amount 0 gives start and amount 1 gives end. An amount of 0.5 between
     * 0.2 and 0.6 gives 0.4.
     */
    private float lerp(
            float start,
            float end,
            float amount
    ) {

        return start
                + (end - start)
                * amount;
    }

    /**
     * Called every 50 ms. It finds the keyframes around timelinePosition and writes interpolated
     * values into the selected overlay model. Only the selected overlay is animated, and no view
     * is moved here.
     */
    private void updateOverlayKeyframes() {

        if (selectedOverlay == null) {
            return;
        }

        if (selectedOverlay
                .getKeyframes()
                .isEmpty()) {

            return;
        }

        long currentTime =
                timelinePosition;

        EditorKeyframe previous =
                null;

        EditorKeyframe next =
                null;

        // The loop runs over this copy rather than the overlay's own list.
        ArrayList<EditorKeyframe> keyframes =
                new ArrayList<>(
                        selectedOverlay.getKeyframes()
                );

        // The scan yields the last keyframe at or before the playhead and the first one after it.
        // That pair brackets the playhead only when the keyframes are in ascending time order.
        for (EditorKeyframe keyframe : keyframes) {

            if (keyframe.getTimeMs() <= currentTime) {
                previous = keyframe;
            }

            if (keyframe.getTimeMs() > currentTime) {
                next = keyframe;
                break;
            }
        }

        // Before the first keyframe, both previous and next become the first keyframe, so its
        // values hold. Past the last keyframe, next falls back to previous, so the last values
        // hold.
        if (previous == null) {
            previous = keyframes.get(0);
        }

        if (next == null) {
            next = previous;
        }

        if (previous == next) {

            selectedOverlay.setX(previous.getX());
            selectedOverlay.setY(previous.getY());

            selectedOverlay.setScale(
                    previous.getScale()
            );

            selectedOverlay.setRotation(
                    previous.getRotation()
            );

            selectedOverlay.setOpacity(
                    previous.getOpacity()
            );

            return;
        }

        // Keyframes at 1,000 and 3,000 ms with the playhead at 2,000 give a duration of 2,000 and
        // a progress of 0.5, so every property is halfway. Two keyframes with equal times give a
        // duration of 0, and progress is set to 0 to avoid dividing by zero.
        long duration =
                next.getTimeMs()
                        - previous.getTimeMs();

        float progress;

        if (duration <= 0) {

            progress = 0f;

        } else {

            progress =
                    (float)
                            (currentTime
                                    - previous.getTimeMs())
                            / duration;
        }

        // Clamped to 0..1 so interpolated values never overshoot either keyframe.
        progress =
                Math.max(
                        0f,
                        Math.min(
                                1f,
                                progress
                        )
                );

        selectedOverlay.setX(
                lerp(
                        previous.getX(),
                        next.getX(),
                        progress
                )
        );

        selectedOverlay.setY(
                lerp(
                        previous.getY(),
                        next.getY(),
                        progress
                )
        );

        selectedOverlay.setScale(
                lerp(
                        previous.getScale(),
                        next.getScale(),
                        progress
                )
        );

        selectedOverlay.setRotation(
                lerp(
                        previous.getRotation(),
                        next.getRotation(),
                        progress
                )
        );

        selectedOverlay.setOpacity(
                lerp(
                        previous.getOpacity(),
                        next.getOpacity(),
                        progress
                )
        );
    }

    /**
     * Stores a 500 ms transition of the chosen type into the selected clip. Choosing None stores a
     * NONE entry rather than removing the key.
     */
    private void showTransitionMenu() {

        if (selectedClipIndex <= 0) {

            Toast.makeText(
                    this,
                    "দ্বিতীয় clip নির্বাচন করুন",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // This local array shadows the transitions field, so the listener reaches the map through
        // this.transitions.
        String[] transitions = {
                "None",
                "Fade",
                "Dissolve",
                "Slide",
                "Zoom",
                "Wipe"
        };

        new AlertDialog.Builder(this)
                .setTitle("Transition")
                .setItems(transitions, (dialog, which) -> {

                    // Position 0 keeps NONE.
                    EditorTransition.Type type =
                            EditorTransition.Type.NONE;

                    switch (which) {
                        case 1:
                            type = EditorTransition.Type.FADE;
                            break;
                        case 2:
                            type = EditorTransition.Type.DISSOLVE;
                            break;
                        case 3:
                            type = EditorTransition.Type.SLIDE;
                            break;
                        case 4:
                            type = EditorTransition.Type.ZOOM;
                            break;
                        case 5:
                            type = EditorTransition.Type.WIPE;
                            break;
                    }

                    this.transitions.put(
                            selectedClipIndex,
                            new EditorTransition(type, 500L)
                    );

                    saveHistory();

                    // Reads the stored entry back to show its type name, for example FADE.
                    Toast.makeText(
                            this,
                            this.transitions.get(selectedClipIndex).getType().name(),
                            Toast.LENGTH_SHORT
                    ).show();

                })
                .show();
    }

    /**
     * Uses the same drag math as overlays, with the gesture state in one-element arrays captured
     * by the lambda. The layer stores the view's top-left corner as a fraction of the player
     * view's size.
     */
    private void enableTextDrag(TextView view, EditorTextLayer layer) {

        final float[] deltaX = new float[1];
        final float[] deltaY = new float[1];
        final float[] currentX = new float[1];
        final float[] currentY = new float[1];

        view.setOnTouchListener((v, event) -> {

            int action =
                    event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {

                deltaX[0] =
                        event.getRawX();

                deltaY[0] =
                        event.getRawY();

                currentX[0] =
                        v.getX();

                currentY[0] =
                        v.getY();

                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {

                float moveX =
                        event.getRawX()
                                - deltaX[0];

                float moveY =
                        event.getRawY()
                                - deltaY[0];

                float finalX =
                        currentX[0]
                                + moveX;

                float finalY =
                        currentY[0]
                                + moveY;

                v.setX(finalX);
                v.setY(finalY);

                // The divisions are skipped while the player view has zero size. With a
                // 1,080-pixel-wide player view and the text dropped at x=540, the layer's x
                // becomes 0.5.
                if (playerView.getWidth() > 0) {

                    layer.setX(
                            finalX
                                    / playerView.getWidth()
                    );
                }

                if (playerView.getHeight() > 0) {

                    layer.setY(
                            finalY
                                    / playerView.getHeight()
                    );
                }

                return true;
            }

            // Returning true for every action keeps the whole gesture on this view.
            return true;
        });
    }

    /**
     * Each emoji string is both the dialog label and the sticker's content. The tapped position
     * picks it from the same array.
     */
    private void showStickerPicker() {

        String[] stickers = {
                "😀",
                "😂",
                "😍",
                "🔥",
                "❤️",
                "👍",
                "👏",
                "🎉",
                "😎",
                "🤣",
                "💯",
                "✨",
                "⭐",
                "🎵",
                "🎬",
                "🚀",
                "🇧🇩"
        };

        new AlertDialog.Builder(this)
                .setTitle("Choose Sticker")
                .setItems(stickers, (dialog, which) -> {

                    addSticker(
                            stickers[which]
                    );

                })
                .show();
    }

    /**
     * Timing follows the text rule: start at the player's current position, end 5 s later cut off
     * at the timeline total, and use start + 5000 when that cut leaves no span.
     */
    private void addSticker(String sticker) {

        long start =
                player != null
                        ? player.getCurrentPosition()
                        : 0;

        long end =
                Math.min(
                        start + 5000,
                        getTimelineDuration()
                );

        if (end <= start) {
            end = start + 5000;
        }

        EditorStickerLayer layer =
                new EditorStickerLayer(
                        sticker,
                        start,
                        end
                );

        stickerLayers.add(layer);

        showStickerOverlay(layer);
    }

    /**
     * Places a 70 dp view near the middle of the player by subtracting a fixed 30 dp from half the
     * player's size. With a 1,000×600 player view at density 2 it starts at (500−60, 300−60) =
     * (440, 240).
     */
    private void showStickerOverlay(
            EditorStickerLayer layer
    ) {

        TextView stickerView =
                new TextView(this);

        stickerView.setText(
                layer.getEmoji()
        );

        stickerView.setTextSize(48);

        stickerView.setGravity(
                Gravity.CENTER
        );

        stickerView.setX(
                playerView.getWidth() / 2f
                        - dp(30)
        );

        stickerView.setY(
                playerView.getHeight() / 2f
                        - dp(30)
        );

        ViewGroup parent =
                (ViewGroup)
                        playerView.getParent();

        // A PlayerView that isn't attached to a parent gets no sticker view, but the layer is
        // still kept in stickerLayers.
        if (parent != null) {

            parent.addView(
                    stickerView,
                    new ViewGroup.LayoutParams(
                            dp(70),
                            dp(70)
                    )
            );
        }

        enableStickerDrag(
                stickerView,
                layer
        );
    }

    /**
     * Moves the sticker view by the finger's travel since DOWN, using recorded raw coordinates
     * like the other drags, so the grab point stays under the finger.
     */
    private void enableStickerDrag(
            TextView view,
            EditorStickerLayer layer
    ) {

        final float[] deltaX =
                new float[1];

        final float[] deltaY =
                new float[1];

        final float[] currentX =
                new float[1];

        final float[] currentY =
                new float[1];

        view.setOnTouchListener((v, event) -> {

            int action =
                    event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {

                deltaX[0] =
                        event.getRawX();

                deltaY[0] =
                        event.getRawY();

                currentX[0] =
                        v.getX();

                currentY[0] =
                        v.getY();

                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {

                float moveX =
                        event.getRawX()
                                - deltaX[0];

                float moveY =
                        event.getRawY()
                                - deltaY[0];

                v.setX(
                        currentX[0]
                                + moveX
                );

                v.setY(
                        currentY[0]
                                + moveY
                );

                return true;
            }

            return true;
        });
    }

    /**
     * Records the chosen filter in visualState and then rebuilds the preview color matrix. List
     * positions map in order to the Filter constants, so the array and the switch must stay
     * aligned.
     */
    private void showFilterPicker() {

        String[] filters = {
                "Original",
                "Vivid",
                "Warm",
                "Cool",
                "Cinematic",
                "Portrait",
                "Vintage",
                "Black & White",
                "Sepia"
        };

        new AlertDialog.Builder(this)
                .setTitle("Filters")
                .setItems(filters, (dialog, which) -> {

                    switch(which){

                        case 0:
                            visualState.setFilter(
                                    EditorVisualState.Filter.ORIGINAL
                            );
                            break;

                        case 1:
                            visualState.setFilter(
                                    EditorVisualState.Filter.VIVID
                            );
                            break;

                        case 2:
                            visualState.setFilter(
                                    EditorVisualState.Filter.WARM
                            );
                            break;

                        case 3:
                            visualState.setFilter(
                                    EditorVisualState.Filter.COOL
                            );
                            break;

                        case 4:
                            visualState.setFilter(
                                    EditorVisualState.Filter.CINEMATIC
                            );
                            break;

                        case 5:
                            visualState.setFilter(
                                    EditorVisualState.Filter.PORTRAIT
                            );
                            break;

                        case 6:
                            visualState.setFilter(
                                    EditorVisualState.Filter.VINTAGE
                            );
                            break;

                        case 7:
                            visualState.setFilter(
                                    EditorVisualState.Filter.BLACK_WHITE
                            );
                            break;

                        case 8:
                            visualState.setFilter(
                                    EditorVisualState.Filter.SEPIA
                            );
                            break;
                    }

                    applyPreviewVisualState();
                })
                .show();
    }

    /**
     * Builds a ColorMatrix for the current filter. A filter with no case here leaves the identity
     * matrix, which changes nothing.
     */
    private void applyPreviewVisualState() {

        if (playerView == null) {
            return;
        }

        ColorMatrix matrix =
                new ColorMatrix();

        switch (visualState.getFilter()) {

            case BLACK_WHITE:
                // A saturation of 0 turns every color to gray.
                matrix.setSaturation(0f);
                break;

            case SEPIA:

                // ColorMatrix takes 20 values as four rows for red, green, blue and alpha output.
                // Each row weights the input R, G, B and A and then adds an offset.
                matrix.set(new float[]{
                        0.393f, 0.769f, 0.189f, 0, 0,
                        0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0,
                        0, 0, 0, 1, 0
                });

                break;

            case VIVID:
                // A saturation above 1 makes colors stronger than in the source.
                matrix.setSaturation(1.35f);
                break;

            case WARM:

                // Red and green are scaled up with small positive offsets, and blue is scaled
                // down; alpha passes through unchanged.
                matrix.set(new float[]{
                        1.10f, 0, 0, 0, 10,
                        0, 1.02f, 0, 0, 5,
                        0, 0, 0.92f, 0, 0,
                        0, 0, 0, 1, 0
                });

                break;

            case COOL:

                // Red is scaled down and blue is scaled up with a small offset; green and alpha
                // pass through unchanged.
                matrix.set(new float[]{
                        0.92f, 0, 0, 0, 0,
                        0, 1.00f, 0, 0, 0,
                        0, 0, 1.10f, 0, 5,
                        0, 0, 0, 1, 0
                });

                break;
        }
    }

    /**
     * Stores the chosen effect in visualState and confirms it with a toast. Position 0 leaves the
     * effect at NONE.
     */
    private void showEffectPicker() {

        String[] effects = {
                "None",
                "Fade",
                "Dream",
                "Vignette",
                "Glitch",
                "VHS",
                "Flash",
                "Shake"
        };

        new AlertDialog.Builder(this)
                .setTitle("Video Effects")
                .setItems(effects, (dialog, which) -> {

                    EditorVisualState.Effect selected =
                            EditorVisualState.Effect.NONE;

                    switch (which) {

                        case 1:
                            selected =
                                    EditorVisualState.Effect.FADE;
                            break;

                        case 2:
                            selected =
                                    EditorVisualState.Effect.DREAM;
                            break;

                        case 3:
                            selected =
                                    EditorVisualState.Effect.VIGNETTE;
                            break;

                        case 4:
                            selected =
                                    EditorVisualState.Effect.GLITCH;
                            break;

                        case 5:
                            selected =
                                    EditorVisualState.Effect.VHS;
                            break;

                        case 6:
                            selected =
                                    EditorVisualState.Effect.FLASH;
                            break;

                        case 7:
                            selected =
                                    EditorVisualState.Effect.SHAKE;
                            break;
                    }

                    visualState.setEffect(selected);

                    Toast.makeText(
                            this,
                            effects[which] + " effect selected",
                            Toast.LENGTH_SHORT
                    ).show();

                })
                .show();
    }

    /**
     * Each slider writes into visualState as it moves. Contrast and saturation are stored as
     * ratios (percent / 100), while brightness and temperature are stored as raw values from -100
     * to 100.
     */
    private void showAdjustPanel() {

        LinearLayout root =
                new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.setBackgroundColor(0xff151515);

        TextView title =
                new TextView(this);

        title.setText("Adjust");
        title.setTextColor(0xffffffff);
        title.setTextSize(20);

        root.addView(title);

        addAdjustSlider(
                root,
                "Brightness",
                -100,
                100,
                0,
                value ->
                        visualState.setBrightness(value)
        );

        addAdjustSlider(
                root,
                "Contrast",
                50,
                200,
                100,
                value ->
                        visualState.setContrast(value / 100f)
        );

        addAdjustSlider(
                root,
                "Saturation",
                0,
                200,
                100,
                value ->
                        visualState.setSaturation(value / 100f)
        );

        addAdjustSlider(
                root,
                "Temperature",
                -100,
                100,
                0,
                value ->
                        visualState.setTemperature(value)
        );

        Dialog dialog =
                new Dialog(this);

        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * The range is shifted to 0..(max-min) for the SeekBar and shifted back when it changes. For
     * Brightness (-100..100, default 0) the bar runs 0..200 and starts at 100, so a progress of
     * 150 reports 50.
     */
    private void addAdjustSlider(
            LinearLayout parent,
            String label,
            int min,
            int max,
            int defaultValue,
            AdjustListener listener
    ) {

        TextView labelView =
                new TextView(this);

        labelView.setText(label);
        labelView.setTextColor(0xffffffff);
        labelView.setTextSize(13);

        parent.addView(labelView);

        SeekBar seekBar =
                new SeekBar(this);

        seekBar.setMax(max - min);
        seekBar.setProgress(defaultValue - min);

        parent.addView(seekBar);

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {

                        // For Contrast (50..200), a progress of 0 reports 50, which the caller
                        // turns into 0.5f.
                        int value =
                                progress + min;

                        // The listener is attached after setProgress, so the default value is not
                        // written back on open. Every later change is written, whether the user
                        // caused it or not.
                        listener.onChanged(value);
                    }

                    @Override
                    public void onStartTrackingTouch(
                            SeekBar seekBar
                    ) {
                    }

                    @Override
                    public void onStopTrackingTouch(
                            SeekBar seekBar
                    ) {
                    }
                });
    }

    /**
     * Adds a music track covering the whole current timeline, from 0 to the total clip duration
     * when it is added. Clip changes made afterward do not alter these stored times.
     */
    private void addAudioTrack(Uri uri) {

        String displayName =
                getDisplayName(uri);

        EditorAudioTrack audioTrack =
                new EditorAudioTrack(
                        uri,
                        displayName
                );

        audioTrack.setStartTime(0);

        audioTrack.setEndTime(
                getTimelineDuration()
        );

        audioTracks.add(audioTrack);

        Toast.makeText(
                this,
                "Music added: " + displayName,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Converts the player's position in the source file into a timeline position. The result is
     * the clip's start on the timeline plus the offset past trim start, capped at the clip's
     * duration. Clip 1 after an 8,000 ms clip, with trim start 2,000 and the player at 5,000,
     * gives 8,000 + 3,000 = 11,000.
     */
    private void updateEditorTimelineState() {

        if (player == null || clips.isEmpty()) {
            return;
        }

        if (selectedClipIndex < 0 || selectedClipIndex >= clips.size()) {
            return;
        }

        EditorClip clip = clips.get(selectedClipIndex);

        long clipStartOnTimeline = getTimelinePositionForClip(selectedClipIndex);

        // Positions before the trim start count as 0.
        long localPosition = Math.max(0, player.getCurrentPosition() - clip.getTrimStart());

        timelinePosition = clipStartOnTimeline + Math.min(localPosition, clip.getDuration());

        updateTime();
    }

    /**
     * Rebuilds every segment view from scratch, so the highlights and the click indexes always
     * match the current list. Call it after any change to clips or selectedClipIndex.
     */
    private void refreshTimeline() {

        timelineContainer.removeAllViews();

        if (clips.isEmpty()) {
            tvDuration.setText("00:00");
            return;
        }

        for (int i = 0; i < clips.size(); i++) {
            timelineContainer.addView(createClipView(clips.get(i), i));
        }

        tvDuration.setText(formatTime(getTimelineDuration()));

        updateSelectedClipText();
    }

    /**
     * Builds one timeline segment whose width scales with duration. The thumbnail is decoded here,
     * on the UI thread, from the frame at the clip's trim start.
     */
    private LinearLayout createClipView(EditorClip clip, int index) {

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        int width = calculateClipWidth(clip.getDuration());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(70));

        params.setMargins(
                dp(3),
                dp(4),
                dp(3),
                dp(4)
        );

        container.setLayoutParams(params);

        // Only the segment at selectedClipIndex gets the selected background.
        if (index == selectedClipIndex) {
            container.setBackgroundResource(R.drawable.bg_selected_clip);
        } else {
            container.setBackgroundResource(R.drawable.bg_timeline_segment);
        }

        ImageView thumb = new ImageView(this);

        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

        thumb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        thumb.setImageBitmap(getVideoThumbnail(clip.getUri(), clip.getTrimStart()));

        container.addView(thumb);

        TextView durationText = new TextView(this);

        durationText.setGravity(Gravity.CENTER);

        durationText.setTextColor(Color.WHITE);

        durationText.setTextSize(9);

        durationText.setText(formatTime(clip.getDuration()));

        container.addView(durationText);

        // The click handler keeps this segment's index. Selecting a segment moves the playhead to
        // the clip's timeline start and reloads the preview at its trim start.
        container.setOnClickListener(v -> {
            selectedClipIndex = index;

            long sourcePos = clip.getTrimStart();

            timelinePosition = getTimelinePositionForClip(index);

            refreshTimeline();

            openClipPreview(index, sourcePos);
        });

        return container;
    }

    /**
     * The sum of all clip durations, which is 0 when there are no clips.
     */
    private long getTimelineDuration() {

        long total = 0;

        for (EditorClip clip : clips) {
            total += clip.getDuration();
        }

        return total;
    }

    /**
     * The start of clip targetIndex on the timeline, found by summing the durations before it. For
     * durations 4,000, 6,000 and 3,000, index 2 gives 10,000 and index 0 gives 0.
     */
    private long getTimelinePositionForClip(int targetIndex) {

        long total = 0;

        for (int i = 0; i < targetIndex; i++) {
            total += clips.get(i).getDuration();
        }

        return total;
    }

    /**
     * The width in dp is duration/30 clamped to 90..520, then converted to pixels. 6,000 ms gives
     * 200 dp, 1,000 ms is raised to 90, and 30,000 ms is lowered to 520.
     */
    private int calculateClipWidth(long duration) {

        int min = 90;

        int calculated = (int) Math.max(
                min,
                Math.min(
                        520,
                        duration / 30
                )
        );

        return dp(calculated);
    }

    /**
     * Replaces the selected clip with two clips over the same source that meet at the playhead's
     * position in that source.
     */
    private void splitAtPlayhead() {

        if (clips.isEmpty()) {
            Toast.makeText(
                    this,
                    "আগে একটি ভিডিও নির্বাচন করুন",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (selectedClipIndex < 0 || selectedClipIndex >= clips.size()) {
            return;
        }

        EditorClip clip = clips.get(selectedClipIndex);

        // A clip starting at 8,000 on the timeline, with trim 2,000..10,000 and the playhead at
        // 11,000, gives an offset of 3,000 and a split point of 5,000. The result is two clips,
        // 2,000..5,000 and 5,000..10,000.
        long timelineStart = getTimelinePositionForClip(selectedClipIndex);
        long playheadOffset = timelinePosition - timelineStart;
        long splitAt = clip.getTrimStart() + playheadOffset;

        // Playhead ঠিক শুরুতে বা ঠিক শেষে থাকলে split করা যাবে না।
        if (splitAt <= clip.getTrimStart() + 100) {
            Toast.makeText(
                    this,
                    "Split করার জন্য playhead একটু সামনে নিন",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Together with the check above, this demands more than 100 ms on each side of the split,
        // so neither half is that short.
        if (splitAt >= clip.getTrimEnd() - 100) {
            Toast.makeText(
                    this,
                    "Split করার জন্য playhead একটু পেছনে নিন",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        saveHistory();

        // Both halves are copies, so they keep the clip's speed and transform.
        EditorClip first = clip.duplicate();
        first.setTrimEnd(splitAt);

        EditorClip second = clip.duplicate();
        second.setTrimStart(splitAt);

        // After the removal, inserting second and then first at the same index leaves first at
        // that index and second right after it.
        clips.remove(selectedClipIndex);
        clips.add(selectedClipIndex, second);
        clips.add(selectedClipIndex, first);

        // এখন main timeline position একই থাকবে, কিন্তু দ্বিতীয় clip select হবে।
        selectedClipIndex = selectedClipIndex + 1;
        timelinePosition = getTimelinePositionForClip(selectedClipIndex);

        refreshTimeline();

        openClipPreview(
                selectedClipIndex,
                second.getTrimStart()
        );
    }

    /**
     * Cuts off everything before the playhead by moving the selected clip's trim start forward.
     * The playhead must be more than 100 ms from both ends of the clip.
     */
    private void trimStartAtPlayhead() {

        if (clips.isEmpty()) {
            return;
        }

        EditorClip clip = clips.get(selectedClipIndex);

        long duration = clip.getDuration();

        if (duration <= 200) {

            Toast.makeText(
                    this,
                    "ভিডিওটি খুব ছোট",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        long timelineStart =
                getTimelinePositionForClip(selectedClipIndex);

        long playheadOffsetInsideClip =
                timelinePosition - timelineStart;

        // For an 8,000 ms clip, offsets 101 through 7,899 are accepted. An offset of 3,000 moves
        // the trim start forward by 3,000.
        if (playheadOffsetInsideClip <= 100
                || playheadOffsetInsideClip >= duration - 100) {

            Toast.makeText(
                    this,
                    "Trim করার জন্য playhead-টি clip-এর মাঝখানে রাখুন",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        saveHistory();

        // The clip is changed in place after the snapshot, and the snapshot holds copies, so undo
        // restores the earlier trim start.
        clip.setTrimStart(
                clip.getTrimStart()
                        + playheadOffsetInsideClip
        );

        // The playhead returns to the clip's start, which now shows the first frame kept.
        timelinePosition =
                getTimelinePositionForClip(selectedClipIndex);

        refreshTimeline();

        openClipPreview(
                selectedClipIndex,
                clip.getTrimStart()
        );

        Toast.makeText(
                this,
                "Playhead পর্যন্ত আগের অংশ Trim হয়েছে",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Removes the selected clip but never the only remaining one. When the last position in the
     * list is removed, the selection moves back to the new last clip.
     */
    private void deleteSelectedClip() {

        if (clips.isEmpty()) {
            return;
        }

        if (clips.size() == 1) {
            Toast.makeText(
                    this,
                    "শেষ clip-টি মুছতে হলে নতুন media যোগ করুন",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        saveHistory();

        clips.remove(selectedClipIndex);

        // Deleting the final element leaves the index one past the end. With 3 clips and index 2
        // selected, the index becomes 1.
        if (selectedClipIndex >= clips.size()) {
            selectedClipIndex = clips.size() - 1;
        }

        timelinePosition =
                getTimelinePositionForClip(selectedClipIndex);

        refreshTimeline();

        EditorClip selectedClip =
                clips.get(selectedClipIndex);

        openClipPreview(
                selectedClipIndex,
                selectedClip.getTrimStart()
        );
    }

    /**
     * Inserts the copy right after the original and selects it. The playhead moves to the copy's
     * start, which is the original's start plus the original's duration.
     */
    private void duplicateSelectedClip() {

        if (clips.isEmpty()) {
            return;
        }

        saveHistory();

        EditorClip original =
                clips.get(selectedClipIndex);

        EditorClip copy =
                original.duplicate();

        clips.add(
                selectedClipIndex + 1,
                copy
        );

        selectedClipIndex++;

        timelinePosition =
                getTimelinePositionForClip(selectedClipIndex);

        refreshTimeline();

        openClipPreview(
                selectedClipIndex,
                copy.getTrimStart()
        );
    }

    /**
     * Pushes a copy of the clip list made of each clip's duplicate, so speed and transform are
     * kept. These fresh objects keep later in-place edits, such as a trim, out of the saved
     * state. Beyond 30 entries the oldest is dropped, and every new save clears the redo stack.
     */
    private void saveHistory() {

        ArrayList<EditorClip> snapshot = new ArrayList<>();

        for (EditorClip clip : clips) {
            snapshot.add(
                    clip.duplicate()
            );
        }

        undoStack.add(snapshot);

        if (undoStack.size() > 30) {
            undoStack.remove(0);
        }

        redoStack.clear();
    }

    /**
     * Saves the current list onto the redo stack and restores the newest snapshot. It then clamps
     * the selection to the restored list and rebuilds the timeline and the preview.
     */
    private void undo() {

        if (undoStack.isEmpty()) {
            Toast.makeText(
                    this,
                    "Undo করার মতো কিছু নেই",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        ArrayList<EditorClip> current = new ArrayList<>();

        for (EditorClip clip : clips) {
            current.add(
                    clip.duplicate()
            );
        }

        redoStack.add(current);

        clips.clear();
        clips.addAll(
                undoStack.remove(undoStack.size() - 1)
        );

        // An undo can shorten the list; with index 3 and 2 restored clips, the index becomes 1. An
        // empty restored list gives index 0, and the preview reload below is skipped.
        if (selectedClipIndex >= clips.size()) {
            selectedClipIndex = Math.max(0, clips.size() - 1);
        }

        timelinePosition =
                getTimelinePositionForClip(selectedClipIndex);

        refreshTimeline();

        if (!clips.isEmpty()) {
            EditorClip clip = clips.get(selectedClipIndex);

            openClipPreview(
                    selectedClipIndex,
                    clip.getTrimStart()
            );
        }
    }

    /**
     * Works like undo in reverse: the current state goes onto the undo stack and the newest redo
     * snapshot is restored, with the same clamping.
     */
    private void redo() {

        if (redoStack.isEmpty()) {
            Toast.makeText(
                    this,
                    "Redo করার মতো কিছু নেই",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        ArrayList<EditorClip> current = new ArrayList<>();

        for (EditorClip clip : clips) {
            current.add(
                    clip.duplicate()
            );
        }

        undoStack.add(current);

        clips.clear();
        clips.addAll(
                redoStack.remove(redoStack.size() - 1)
        );

        if (selectedClipIndex >= clips.size()) {
            selectedClipIndex = Math.max(0, clips.size() - 1);
        }

        timelinePosition =
                getTimelinePositionForClip(selectedClipIndex);

        refreshTimeline();

        if (!clips.isEmpty()) {
            EditorClip clip = clips.get(selectedClipIndex);

            openClipPreview(
                    selectedClipIndex,
                    clip.getTrimStart()
            );
        }
    }

    /**
     * Reads the duration metadata in milliseconds. It returns 0 when the key is missing, the
     * source can't be opened or the text doesn't parse, and addVideoClip treats that 0 as an
     * unreadable video.
     */
    private long getVideoDuration(Uri uri) {

        MediaMetadataRetriever retriever =
                new MediaMetadataRetriever();

        try {
            retriever.setDataSource(this, uri);

            String text =
                    retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION
                    );

            return text != null
                    ? Long.parseLong(text)
                    : 0;

        } catch (Exception e) {
            return 0;

        } finally {
            // Release sits in finally so the retriever is freed on every path. Its own exceptions
            // are caught so they can't replace the value being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * MediaMetadataRetriever takes microseconds, hence the ×1000: 2,000 ms becomes 2,000,000 µs.
     * OPTION_CLOSEST_SYNC returns the nearest sync frame, which may not be at the exact time asked
     * for. Failures return null, and the ImageView then shows no image.
     */
    private Bitmap getVideoThumbnail(Uri uri, long positionMs) {

        MediaMetadataRetriever retriever =
                new MediaMetadataRetriever();

        try {
            retriever.setDataSource(this, uri);

            return retriever.getFrameAtTime(
                    positionMs * 1000L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            );

        } catch (Exception e) {
            return null;

        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only content-scheme URIs are queried for OpenableColumns.DISPLAY_NAME. Other schemes, a
     * missing row or column, or any query error fall back to the default label. try-with-resources
     * closes the cursor.
     */
    private String getDisplayName(Uri uri) {

        String result = null;

        if ("content".equals(uri.getScheme())) {

            try (Cursor cursor =
                         getContentResolver().query(
                                 uri,
                                 new String[]{
                                         OpenableColumns.DISPLAY_NAME
                                 },
                                 null,
                                 null,
                                 null
                         )) {

                if (cursor != null && cursor.moveToFirst()) {

                    int index =
                            cursor.getColumnIndex(
                                    OpenableColumns.DISPLAY_NAME
                            );

                    if (index >= 0) {
                        result =
                                cursor.getString(index);
                    }
                }

            } catch (Exception ignored) {
            }
        }

        return result != null
                ? result
                : "Bondi Video";
    }

    /**
     * Shows a 1-based clip number and its duration. Index 1 with a 6,000 ms clip shows 'Clip 2  •
     * 00:06'.
     */
    private void updateSelectedClipText() {

        if (tvSelectedClip == null) {
            return;
        }

        if (clips.isEmpty()) {
            tvSelectedClip.setText("No clip");
            return;
        }

        EditorClip clip =
                clips.get(selectedClipIndex);

        tvSelectedClip.setText(
                "Clip "
                        + (selectedClipIndex + 1)
                        + "  •  "
                        + formatTime(clip.getDuration())
        );
    }

    /**
     * Shows the player's position within the current source file, not timelinePosition.
     */
    private void updateTime() {

        if (player == null) {
            return;
        }

        tvCurrentTime.setText(
                formatTime(
                        player.getCurrentPosition()
                )
        );
    }

    /**
     * Negative values show as 00:00. 125,400 ms becomes 125 s, that is 2 min and 5 s, shown as
     * '02:05'. Minutes don't roll into hours, so 3,900,000 ms gives '65:00'. Locale.US keeps the
     * digits ASCII.
     */
    private String formatTime(long milliseconds) {

        long safeValue =
                milliseconds < 0
                        ? 0
                        : milliseconds;

        long totalSeconds =
                safeValue / 1000;

        long minutes =
                totalSeconds / 60;

        long seconds =
                totalSeconds % 60;

        return String.format(
                Locale.US,
                "%02d:%02d",
                minutes,
                seconds
        );
    }

    /**
     * Converts dp to pixels with the display density and rounds the result. At density 2.625,
     * dp(70) is 183.75, rounded to 184.
     */
    private int dp(int value) {

        return Math.round(
                value
                        * getResources()
                        .getDisplayMetrics()
                        .density
        );
    }

    /**
     * Sets the field to null after release so later null checks treat the player as gone.
     */
    private void releasePlayer() {

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing here stops playback when the screen leaves the foreground; the player keeps its
        // position and is not released.
        if (player != null) {
            player.pause();
        }

        for (ExoPlayer overlayPlayer : overlayPlayers) {
            overlayPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (ExoPlayer overlayPlayer : overlayPlayers) {
            overlayPlayer.play();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the main player before the superclass finishes destruction.
        editorHandler.removeCallbacks(editorUpdateRunnable);
        releasePlayer();
        for (ExoPlayer overlayPlayer : overlayPlayers) {
            overlayPlayer.release();
        }
        overlayPlayers.clear();
        super.onDestroy();
    }
}
