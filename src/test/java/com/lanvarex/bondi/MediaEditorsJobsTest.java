/*
 * The video and photo editors from Home: editing a timeline of clips with its tools, undo and redo,
 * and editing a photo that Home then uploads and posts.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which the getPixel and hasWhite checks on the
 * photo editor need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaEditorsJobsTest {

    /**
     * The application supplies the files directory for the made-up media and the content resolver
     * used to read saved results back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() {
        TestData.reset();
        uid = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
    }

    @Test
    public void theVideoEditorEditsATimelineOfClips() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MediaJobsTest.moreItem(home, "Video editor");
        // The first clip is registered as 10000 ms, so the selected-clip label reads 00:10.
        MediaJobsTest.answer(home, new Intent().setData(video("first.mp4", 10000)));
        Activity editor = Robolectric.buildActivity(VideoEditorActivity.class, Ui.nextActivity(home)).setup().get();
        assertEquals("Clip 1  •  00:10", text(editor, R.id.tvSelectedClip));

        // Adding a 6000 ms clip selects it (00:06), and the total becomes 10 + 6 = 16 s, shown as
        // 00:16.
        click(editor, R.id.btnAddMedia);
        MediaJobsTest.answer(editor, new Intent().setData(video("second.mp4", 6000)));
        assertEquals("Clip 2  •  00:06", text(editor, R.id.tvSelectedClip));
        assertEquals("00:16", text(editor, R.id.tvDuration));
        ViewGroup timeline = editor.findViewById(R.id.timelineContainer);
        // Tapping the first timeline tile selects clip 1 again, so the tools below act on it.
        timeline.getChildAt(0).performClick();
        assertEquals("Clip 1  •  00:10", text(editor, R.id.tvSelectedClip));

        // Speed list item 6 gives a player speed of 2. Crop item 0 rotates the preview to 90, and
        // crop item 3 sets scaleX to -1, a horizontal flip.
        tool(editor, R.id.toolSpeed, 6);
        tool(editor, R.id.toolCrop, 0);
        tool(editor, R.id.toolCrop, 3);
        PlayerView playerView = editor.findViewById(R.id.editorPlayerView);
        assertEquals(2f, playerView.getPlayer().getPlaybackParameters().speed, 0f);
        assertEquals(90f, playerView.getRotation(), 0f);
        assertEquals(-1f, playerView.getScaleX(), 0f);

        // With the playhead at source 2000 ms, trim shortens the 10 s clip to 8 s (10 minus the 2
        // s before the playhead).
        scrubTo(editor, 2000);
        click(editor, R.id.toolTrim);
        assertEquals("Clip 1  •  00:08", text(editor, R.id.tvSelectedClip));
        // Splitting at source 5000 ms cuts the trimmed 2000–10000 ms span into 3 s and 5 s pieces.
        // There are now three tiles, and the selected second half reads 00:05.
        scrubTo(editor, 5000);
        click(editor, R.id.toolSplit);
        assertEquals(3, timeline.getChildCount());
        assertEquals("Clip 2  •  00:05", text(editor, R.id.tvSelectedClip));
        // The editor's private clips list is read by reflection. Both halves must carry the clip's
        // speed, rotation and flip.
        List<EditorClip> clips = field(editor, "clips");
        for (EditorClip half : clips.subList(0, 2)) {
            assertEquals(2f, half.getSpeed(), 0f);
            assertEquals(90, half.getRotation());
            assertTrue(half.isFlipHorizontal());
        }

        // Delete takes the tiles from 3 to 2, and duplicate brings them back to 3. Two undos then
        // restore the three clips that existed right after the split.
        click(editor, R.id.btnDeleteClip);
        assertEquals(2, timeline.getChildCount());
        click(editor, R.id.btnDuplicateClip);
        assertEquals(3, timeline.getChildCount());
        click(editor, R.id.btnUndo);
        click(editor, R.id.btnUndo);
        assertEquals(3, timeline.getChildCount());
        // These checks read the list object fetched earlier. They pass only if undo restores the
        // clips into that same list instead of replacing it.
        assertEquals(5000, clips.get(1).getDuration());
        assertEquals(2f, clips.get(1).getSpeed(), 0f);
        assertEquals(90, clips.get(1).getRotation());
        // Redo repeats the delete, leaving 2 tiles.
        click(editor, R.id.btnRedo);
        assertEquals(2, timeline.getChildCount());

        // Text, sticker and overlay layers are looked for in the player's parent view, which acts
        // as the preview.
        ViewGroup preview = (ViewGroup) playerView.getParent();
        click(editor, R.id.toolText);
        // The text dialog's input and its Add button are located by type and label within its
        // content view.
        ViewGroup textDialog = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((EditText) find(textDialog, EditText.class, null)).setText("Hello");
        find(textDialog, TextView.class, "Add").performClick();
        assertNotNull(find(preview, TextView.class, "Hello"));
        // Sticker list item 3 must place a 🔥 text view in the preview.
        tool(editor, R.id.toolSticker, 3);
        assertNotNull(find(preview, TextView.class, "🔥"));
        click(editor, R.id.toolOverlay);
        MediaJobsTest.answer(editor, new Intent().setData(photo(Color.RED)));
        // The overlay picked from the photo becomes the preview's last child, tagged with an
        // EditorOverlayLayer.
        assertTrue(preview.getChildAt(preview.getChildCount() - 1).getTag() instanceof EditorOverlayLayer);
        // Filter item 8 sets the editor's visual state to SEPIA. Transition item 1 reports FADE in
        // a toast.
        tool(editor, R.id.toolFilter, 8);
        assertEquals(EditorVisualState.Filter.SEPIA, ((EditorVisualState) field(editor, "visualState")).getFilter());
        tool(editor, R.id.toolTransition, 1);
        assertEquals("FADE", ShadowToast.getTextOfLatestToast());
        click(editor, R.id.toolAudio);
        MediaJobsTest.answer(editor, new Intent().setData(video("song.m4a", 3000)));
        assertEquals("Music added: Bondi Video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoEditedFromHomeIsUploadedAndPosted() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The photo button opens a picker. Answering it with a 300 x 200 dark grey PNG makes Home
        // start the photo editor with the intent read next.
        click(home, R.id.photoButton);
        MediaJobsTest.answer(home, new Intent().setData(photo(Color.DKGRAY)));
        Intent open = Ui.nextActivity(home);
        Activity editor = Robolectric.buildActivity(PhotoEditorActivity.class, open).setup().get();
        ImageView preview = editor.findViewById(R.id.photoPreview);

        ((SeekBar) editor.findViewById(R.id.brightnessSeekBar)).setProgress(150);
        // Progress 150 shows as 150%, and the red channel of a preview pixel rises above dark
        // grey's.
        assertEquals("150%", text(editor, R.id.brightnessValue));
        assertTrue(Color.red(shown(preview).getPixel(10, 10)) > Color.red(Color.DKGRAY));
        click(editor, R.id.textButton);
        // Unlike the video editor's dialogs, this text dialog is an androidx AlertDialog, so its
        // positive button is fetched directly.
        androidx.appcompat.app.AlertDialog textDialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(textDialog.findViewById(android.R.id.content), EditText.class, null)).setText("Hi");
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // The added text is drawn in pure white, which hasWhite detects.
        assertTrue(hasWhite(shown(preview)));
        ((SeekBar) editor.findViewById(R.id.zoomSeekBar)).setProgress(150);
        // Zoom progress maps to 50 + progress / 2 percent: 150 gives 125% and 0 gives 50%, as
        // checked below.
        assertEquals("125%", text(editor, R.id.zoomValue));
        // Rotating the 300 x 200 photo swaps its frame to 200 x 300, and zoom keeps that frame.
        click(editor, R.id.rotateButton);
        Bitmap edited = shown(preview);
        assertEquals("zoom keeps the rotated photo's frame", 200, edited.getWidth());
        assertEquals(300, edited.getHeight());
        assertTrue("the text stays after zoom and rotate", hasWhite(edited));
        ((SeekBar) editor.findViewById(R.id.zoomSeekBar)).setProgress(0);
        assertEquals("50%", text(editor, R.id.zoomValue));
        // At 50% the scaled photo leaves the corner pixel (2, 2) fully transparent, while the
        // centre pixel (100, 100) stays opaque.
        assertEquals("zoomed out, the photo leaves the corners empty", 0, Color.alpha(shown(preview).getPixel(2, 2)));
        assertEquals(255, Color.alpha(shown(preview).getPixel(100, 100)));

        // Reset drops zoom, rotation, brightness and text, giving back the original 300 px width
        // and the dark grey pixel.
        click(editor, R.id.resetButton);
        assertEquals(300, shown(preview).getWidth());
        assertEquals(Color.DKGRAY, shown(preview).getPixel(10, 10));
        ((SeekBar) editor.findViewById(R.id.brightnessSeekBar)).setProgress(160);
        // Next finishes the editor with the saved file's URI in the EDITED_URI extra. The file
        // keeps the 300 px width set after Reset.
        click(editor, R.id.nextButton);
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        String savedUri = result.getStringExtra("EDITED_URI");
        try (InputStream saved = app.getContentResolver().openInputStream(Uri.parse(savedUri))) {
            assertEquals("a photo saved after Reset keeps its size", 300, BitmapFactory.decodeStream(saved).getWidth());
        }

        // The caption is typed before the result arrives, so the post made from that result
        // carries it.
        Ui.type(home, R.id.postInput, "My photo");
        // The result is delivered against the same intent Home used to open the editor.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, result);
        // The post appears only after the upload completes, so the test polls while running the
        // main looper.
        waitFor(() -> TestData.value("posts") != null);
        Map<?, ?> post = (Map<?, ?>) ((Map<?, ?>) TestData.value("posts")).values().iterator().next();
        assertEquals("image", post.get("mediaType"));
        assertEquals("My photo", post.get("text"));
        assertEquals(uid, post.get("uid"));
        try (InputStream served = new URL((String) post.get("mediaUrl")).openStream();
             InputStream saved = app.getContentResolver().openInputStream(Uri.parse(savedUri))) {
            // The uploaded file the server returns must match the saved edit byte for byte.
            assertTrue(java.util.Arrays.equals(saved.readAllBytes(), served.readAllBytes()));
        }
    }

    /** A video file whose length the device's media service reports. */
    private Uri video(String name, long durationMs) throws Exception {
        // The file holds only four bytes. Its duration comes from ShadowMediaMetadataRetriever,
        // registered for the data source of this URI, so the editor reads durationMs.
        File file = new File(app.getFilesDir(), name);
        java.nio.file.Files.write(file.toPath(), new byte[]{0, 0, 0, 24});
        Uri uri = Uri.fromFile(file);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return uri;
    }

    /** A 300 x 200 PNG of one colour. */
    private Uri photo(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The colour int is part of the file name, so photos of different colours don't overwrite
        // each other.
        File file = new File(app.getFilesDir(), "photo_" + color + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static boolean hasWhite(Bitmap bitmap) {
        // Every second pixel in each direction is sampled, a quarter of the pixels. Only an exact
        // Color.WHITE match counts.
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (bitmap.getPixel(x, y) == Color.WHITE) return true;
            }
        }
        return false;
    }

    /** Taps the tool, then the item of the list it offers. */
    private static void tool(Activity editor, int id, int item) {
        click(editor, id);
        // The item index picks an entry of the latest platform AlertDialog list. Idling lets the
        // choice apply.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        TestData.idle();
    }

    /** The user drags the player's scrubber to a position of the clip's source. */
    private static void scrubTo(Activity editor, long sourceMs) {
        ((PlayerView) editor.findViewById(R.id.editorPlayerView)).getPlayer().seekTo(sourceMs);
        // Advancing the main looper 100 ms lets the player's new position reach the editor before
        // a tool reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // The polling, view search and reflection helpers are shared with MediaJobsTest.
        MediaJobsTest.waitFor(condition);
    }

    private static View find(View root, Class<?> type, String text) {
        return MediaJobsTest.find(root, type, text);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        return (T) MediaJobsTest.field(owner, name);
    }
}
