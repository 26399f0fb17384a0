/*
 * Live streams, replays, reels and videos, each from Home: going live with a viewer reached through
 * the server replacement's relay and the WebRTC stand-in, watching, liking and commenting, the
 * replay upload and its playback, the reels feed and its actions, reel upload, the videos list, and
 * the image viewer and video player. A second user is played by signing in as them on this device;
 * each activity keeps the user it started with, as the relay keys its sockets on user ids.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.text;
import static com.lanvarex.bondi.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * A second user is played by signing in as them on this device. Each test asserts on store paths
 * and on the JSON messages the relay forwards.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String host;
    /**
     * Kept from goLive so a test can drive the live screen's lifecycle directly, as the closing
     * test does.
     */
    private ActivityController<LiveActivity> liveScreen;

    @Before
    public void setUp() {
        TestData.reset();
        host = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
        // Camera and microphone are granted up front, so starting a live never stops at a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void goLiveStreamsToAViewerThroughTheRelayUntilTheLiveEnds() throws Exception {
        LiveActivity live = goLive("Evening chat");
        // Exactly one liveStreams entry must exist after going live. Its generated key is used for
        // every later path.
        String liveId = onlyKey("liveStreams");
        assertEquals("live", TestData.value("liveStreams/" + liveId + "/status"));
        assertEquals(host, TestData.value("liveStreams/" + liveId + "/userId"));

        // The label ends in two spaces, so only a live row matches, not a replay row.
        LiveViewerActivity viewer = watchFromHome("rafi@example.com", "🔴 LIVE  ");
        // The viewer's remote video track is read by reflection. It exists once the offer and
        // answer have gone through the relay.
        waitFor(() -> field(viewer, "remoteVideoTrack") != null);
        assertEquals("bondi_live_video", ((org.webrtc.VideoTrack) field(viewer, "remoteVideoTrack")).id());
        // The host shows the count as 👤 1 and the viewer as 👁 1. The store keeps viewers as a Long
        // (1L).
        waitFor(() -> text(live, R.id.viewerCountText).equals("👤 1")
                && text(viewer, R.id.viewerCountText).equals("👁 1"));
        assertEquals(1L, TestData.value("liveStreams/" + liveId + "/viewers"));

        click(live, R.id.muteButton);
        assertEquals("🔇 Unmute", text(live, R.id.muteButton));
        click(live, R.id.switchCameraButton);
        assertEquals("Back Camera", ShadowToast.getTextOfLatestToast());

        // watchFromHome left the viewer signed in, so the host is signed back in before ending the
        // live.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("asha@example.com", "Strong123");
        endLive(live);
        // Ending on the host side must also close the viewer's screen, which is polled for.
        waitFor(viewer::isFinishing);
        assertEquals("ended", TestData.value("liveStreams/" + liveId + "/status"));
        assertStarted("com.lanvarex.bondi.REPLAY_STOP");
    }

    @Test
    public void aLiveScreenClosedWithoutEndingMarksTheLiveEnded() throws Exception {
        goLive("Quick hello");
        String liveId = onlyKey("liveStreams");
        // Closing the live screen through pause, stop and destroy, without the end button, must
        // still mark the live ended and stop the replay capture.
        liveScreen.pause().stop().destroy();
        TestData.idle();
        assertEquals("ended", TestData.value("liveStreams/" + liveId + "/status"));
        assertStarted("com.lanvarex.bondi.REPLAY_STOP");
    }

    @Test
    public void aViewerWatchesLikesCommentsAndLeaves() throws Exception {
        String liveId = "live-1";
        Map<String, Object> stream = new java.util.HashMap<>();
        stream.put("userId", host);
        stream.put("userName", "Asha");
        stream.put("title", "Morning walk");
        stream.put("status", "live");
        stream.put("timestamp", 1000L);
        TestData.db("liveStreams/" + liveId).setValue(stream);
        // The OkHttp listener thread adds messages and the test thread polls them, so a
        // thread-safe queue links the two.
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        WebSocket broadcaster = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(System.getProperty("bondi.server") + "/ws/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                // Text that is not JSON is dropped, so only parsed messages reach next().
                try {
                    received.add(new JSONObject(text));
                } catch (Exception ignored) {
                }
            }
        });
        // The socket registers as the host and announces the live. Waiting for live_started
        // ensures the relay knows the live before the viewer joins.
        broadcaster.send("{\"type\":\"register\",\"userId\":\"" + host + "\"}");
        broadcaster.send("{\"type\":\"live_start\",\"userId\":\"" + host + "\",\"liveId\":\"" + liveId + "\"}");
        next(received, "live_started");

        LiveViewerActivity viewer = watchFromHome("rafi@example.com", "🔴 LIVE  Asha: Morning walk");
        String viewerId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The relay tells the broadcaster who joined, and that id is the target of the offer
        // below.
        assertEquals(viewerId, next(received, "live_viewer_joined").getString("viewerId"));
        // The offer is a minimal SDP with one video track. The viewer's answer only has to begin
        // with v=0.
        broadcaster.send(new JSONObject().put("type", "webrtc_offer").put("liveId", liveId)
                .put("targetUserId", viewerId)
                .put("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=track:video cam -\r\n").toString());
        assertTrue(next(received, "webrtc_answer").getString("sdp").startsWith("v=0"));
        waitFor(() -> field(viewer, "remoteVideoTrack") != null);
        assertEquals("Asha", text(viewer, R.id.liveUserText));
        assertEquals("Morning walk", text(viewer, R.id.liveTitleText));

        // Likes and chat go through the relay to the broadcaster, each as its own message type.
        click(viewer, R.id.likeButton);
        assertEquals(viewerId, next(received, "live_like").getString("userId"));
        type(viewer, R.id.commentInput, "Nice view!");
        click(viewer, R.id.sendButton);
        assertEquals("Nice view!", next(received, "live_chat").getString("message"));
        // Sending clears the comment input.
        assertEquals("", text(viewer, R.id.commentInput));

        click(viewer, R.id.closeButton);
        assertTrue(viewer.isFinishing());
        // Leaving makes the relay send the broadcaster a viewer count of 0.
        assertEquals(0, next(received, "live_viewer_count").getInt("count"));
        // 1000 is the WebSocket normal closure code.
        broadcaster.close(1000, null);
    }

    @Test
    public void theReplayIsUploadedAndPlaysFromHome() throws Exception {
        LiveActivity live = goLive("Cooking");
        String liveId = onlyKey("liveStreams");
        endLive(live);
        // The recording is a small text file. Only its bytes are compared after the upload.
        File recording = new File(app.getFilesDir(), "replay_1.mp4");
        Files.write(recording.toPath(), "recorded replay".getBytes(StandardCharsets.UTF_8));
        // setPackage limits the broadcast to this app's receivers. The extras report a successful
        // capture and where the file is.
        app.sendBroadcast(new Intent("com.lanvarex.bondi.REPLAY_FINISHED").setPackage(app.getPackageName())
                .putExtra("success", true).putExtra("filePath", recording.getPath()));
        // The upload runs before replayUrl is written, so the test polls until it appears.
        waitFor(() -> TestData.value("liveStreams/" + liveId + "/replayUrl") != null);
        // Once the replay is uploaded, the live screen has finished.
        assertTrue(live.isFinishing());
        String replayUrl = (String) TestData.value("liveStreams/" + liveId + "/replayUrl");
        try (InputStream in = new URL(replayUrl).openStream()) {
            assertEquals("recorded replay", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        LiveViewerActivity viewer = watchFromHome("rafi@example.com", "▶ Replay  ");
        ViewGroup parent = (ViewGroup) viewer.findViewById(R.id.remoteVideoView).getParent();
        // The replay plays in a VideoView, the first child of the remote video view's parent,
        // pointed at replayUrl.
        VideoView player = (VideoView) parent.getChildAt(0);
        assertEquals(replayUrl, shadowOf(player).getVideoURIString());
        assertEquals("▶ সংরক্ষিত লাইভ ভিডিও", text(viewer, R.id.statusText));
    }

    @Test
    public void theReelsFeedPlaysTheNewestReelAndTakesEveryAction() {
        // The device's player prepares any source; the page's surface appears as the system would show it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        TestData.db("users/creator-1/name").setValue("Mitu");
        // Timestamps 2000 and 1000 put the reel "new" on the first page.
        reel("old", "Older reel", 1000L);
        reel("new", "Newest reel", 2000L);
        // A non-reel entry with only a mediaUrl also sits in posts, yet the first page still shows
        // the newest reel.
        TestData.db("posts/photo/mediaUrl").setValue("https://media.example/uploads/images/p.jpg");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.reelsButton);
        Activity reels = Robolectric.buildActivity(ReelsActivity.class, Ui.nextActivity(home)).setup().get();
        TestData.idle();
        ViewGroup page = firstPage(reels);
        assertEquals("Newest reel", tagged(page, "bondi_reel_caption").getText().toString());
        assertEquals("Mitu", tagged(page, "bondi_reel_creator_name").getText().toString());
        ((TextureView) page.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        // Once the page's surface is available, playback counts one view for "new" only, and "old"
        // keeps no views field.
        waitFor(() -> Long.valueOf(1).equals(TestData.value("posts/new/views")));
        assertEquals(null, TestData.value("posts/old/views"));
        // Share, save and copy all expect the reel's /uploads/videos/new.mp4 path under the
        // bondi.server base, not the host seeded in reel().
        String videoUrl = System.getProperty("bondi.server") + "/uploads/videos/new.mp4";

        tap(page, "bondi_reel_like");
        assertEquals(true, TestData.value("posts/new/likes/" + host));
        assertEquals("1", tagged(page, "bondi_reel_like_count").getText().toString());

        // The comment sheet is the latest dialog. Its send button is found by its exact label.
        tap(page, "bondi_reel_comment");
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        EditText input = (EditText) find(sheet, EditText.class, null);
        input.setText("Lovely");
        find(sheet, TextView.class, "পাঠান").performClick();
        TestData.idle();
        // The comment's key is generated, so onlyKey asserts there is exactly one and returns it.
        String commentId = onlyKey("posts/new/comments");
        assertEquals("Lovely", TestData.value("posts/new/comments/" + commentId + "/text"));
        // The comment's like and reply labels are matched exactly, leading spaces included.
        find(sheet, TextView.class, "  ♡ Like").performClick();
        TestData.idle();
        assertEquals(true, TestData.value("posts/new/comments/" + commentId + "/likes/" + host));
        find(sheet, TextView.class, "  Reply").performClick();
        // Reply fills the input with the commenter's name after @ and a trailing space.
        assertEquals("@Asha ", input.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        tap(page, "bondi_reel_share");
        // Share goes through a chooser, so the actual share intent is the chooser's EXTRA_INTENT.
        Intent share = Ui.nextActivity(reels).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bondi Reel: " + videoUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        tap(page, "bondi_reel_save");
        assertEquals(videoUrl, TestData.value("users/" + host + "/savedReels/new/videoUrl"));
        // Following writes both sides: the user's following entry and the creator's followers
        // entry.
        tap(page, "bondi_reel_follow");
        assertEquals(true, TestData.value("users/" + host + "/following/creator-1"));
        assertEquals(true, TestData.value("users/creator-1/followers/" + host));
        assertEquals("Following", tagged(page, "bondi_reel_follow").getText().toString());

        tap(page, "bondi_reel_more");
        // Item 0 of the more dialog copies the reel's link to the clipboard.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(videoUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aReelIsUploadedThroughTheServerAndLeadsTheFeed() throws Exception {
        // The old reel is one minute older than now, so an upload timestamped at posting time
        // leads the feed.
        reel("old", "Older reel", System.currentTimeMillis() - 60000);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.videoUploadButton);
        Activity upload = Robolectric.buildActivity(ReelUploadActivity.class, Ui.nextActivity(home)).setup().get();
        // Posting before a video is picked shows a toast and writes nothing.
        click(upload, R.id.postReelButton);
        assertEquals("একটি Reel ভিডিও নির্বাচন করুন", ShadowToast.getTextOfLatestToast());

        click(upload, R.id.selectReelButton);
        File video = new File(app.getFilesDir(), "beach.mp4");
        Files.write(video.toPath(), "beach video".getBytes(StandardCharsets.UTF_8));
        answer(upload, new Intent().setData(Uri.fromFile(video)));
        type(upload, R.id.reelCaption, "At the beach");
        // Signed out, posting is refused with a toast, and posts still holds only the seeded reel.
        FirebaseAuth.getInstance().signOut();
        click(upload, R.id.postReelButton);
        assertEquals("আগে Login করুন", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) TestData.value("posts")).size());

        FirebaseAuth.getInstance().signInWithEmailAndPassword("asha@example.com", "Strong123");
        click(upload, R.id.postReelButton);
        // The upload finishes before Reels opens, so the test waits for the next started activity
        // rather than reading it at once.
        Intent feed = Ui.waitForActivity(upload);
        assertEquals(ReelsActivity.class.getName(), feed.getComponent().getClassName());
        Map<?, ?> posts = (Map<?, ?>) TestData.value("posts");
        assertEquals(2, posts.size());
        Map<?, ?> mine = (Map<?, ?>) posts.values().stream()
                .filter(p -> "At the beach".equals(((Map<?, ?>) p).get("caption"))).findFirst().get();
        assertEquals("reel", mine.get("postType"));
        assertEquals(host, mine.get("userId"));
        // The mediaUrl the server returns must serve the picked file's bytes.
        try (InputStream in = new URL((String) mine.get("mediaUrl")).openStream()) {
            assertEquals("beach video", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Activity reels = Robolectric.buildActivity(ReelsActivity.class, feed).setup().get();
        TestData.idle();
        ViewGroup page = firstPage(reels);
        assertEquals("At the beach", tagged(page, "bondi_reel_caption").getText().toString());
    }

    @Test
    public void theVideosListShowsOnlyVideosByTabAndOpensTheFeedAtTheChosenOne() {
        reel("r1", "A reel", 3000L);
        Map<String, Object> video = new java.util.HashMap<>();
        video.put("userId", host);
        video.put("mediaType", "video");
        video.put("mediaUrl", "https://media.example/uploads/videos/v1.mp4");
        video.put("text", "A video");
        video.put("timestamp", 2000L);
        TestData.db("posts/v1").setValue(video);
        // The photo copies the video's fields, including timestamp 2000, and changes only its
        // type, URL and text, so only mediaType keeps it out of the list.
        Map<String, Object> photo = new java.util.HashMap<>(video);
        photo.put("mediaType", "image");
        photo.put("mediaUrl", "https://media.example/uploads/images/p1.jpg");
        photo.put("text", "A photo");
        TestData.db("posts/p1").setValue(photo);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        moreItem(home, "Videos");
        Activity videos = Robolectric.buildActivity(VideoContentActivity.class, Ui.nextActivity(home)).setup().get();
        TestData.idle();
        // Videos shows the reel (3000) before the video (2000) and leaves the photo out. Each tab
        // then narrows the list to its own kind.
        assertEquals(java.util.Arrays.asList("A reel", "A video"), captions(videos));
        click(videos, R.id.tabReels);
        assertEquals(java.util.Collections.singletonList("A reel"), captions(videos));
        click(videos, R.id.tabVideos);
        assertEquals(java.util.Collections.singletonList("A video"), captions(videos));

        ((RecyclerView) videos.findViewById(R.id.recyclerVideos)).getChildAt(0).performClick();
        Intent open = Ui.nextActivity(videos);
        assertEquals("v1", open.getStringExtra("OPEN_POST_ID"));
        Activity feed = Robolectric.buildActivity(VideoFeedActivity.class, open).setup().get();
        TestData.idle();
        ViewPager2 pager = feed.findViewById(R.id.videoViewPager);
        // The feed opens on page 1, not 0, which shows it moved to the chosen post.
        assertEquals(1, pager.getCurrentItem());
        // Child 0 of the ViewPager2 is its internal RecyclerView. Several pages may be bound at
        // once, so every bound page is scanned for the caption.
        ViewGroup pages = (ViewGroup) pager.getChildAt(0);
        boolean shown = false;
        for (int i = 0; i < pages.getChildCount(); i++) {
            shown |= "A video".equals(((TextView) pages.getChildAt(i).findViewById(R.id.caption)).getText().toString());
        }
        assertTrue(shown);
    }

    @Test
    public void theImageViewerAndTheVideoPlayerShowWhatTheyAreGiven() {
        String image = System.getProperty("bondi.server") + "/uploads/images/a.jpg";
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent(app, ImageViewerActivity.class).putExtra("IMAGE_URL", image)).setup().get();
        assertFalse(viewer.isFinishing());
        click(viewer, R.id.closeImageButton);
        assertTrue(viewer.isFinishing());
        String video = System.getProperty("bondi.server") + "/uploads/videos/a.mp4";
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("VIDEO_URL", video)).setup().get();
        assertEquals(video, shadowOf((VideoView) player.findViewById(R.id.fullVideoView)).getVideoURIString());
        // Started without a VIDEO_URL extra, the player finishes immediately.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());
    }

    /** Opens an entry of Home's more menu as the user taps it. */
    static void moreItem(Activity home, String title) {
        // The listener is called for every item whose title matches. If no title matches, nothing
        // is opened and the test fails later.
        click(home, R.id.moreButton);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.equals(String.valueOf(menu.getMenu().getItem(i).getTitle()))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        TestData.idle();
    }

    private static List<String> captions(Activity videos) {
        RecyclerView list = videos.findViewById(R.id.recyclerVideos);
        List<String> captions = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            captions.add(((TextView) list.getChildAt(i).findViewById(R.id.tvVideoCaption)).getText().toString());
        }
        return captions;
    }

    /** The user answers the screen the activity opened for a result (a picker, a consent). */
    static void answer(Activity activity, Intent data) {
        // This consumes the next started activity from the shadow's queue, so a later
        // Ui.nextActivity returns the activity after it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        TestData.idle();
    }

    /**
     * Every reel belongs to creator-1 and uses the videoUrl and caption keys, unlike Home posts,
     * which use text.
     */
    private static void reel(String id, String caption, long timestamp) {
        Map<String, Object> post = new java.util.HashMap<>();
        post.put("userId", "creator-1");
        post.put("postType", "reel");
        post.put("mediaType", "video");
        post.put("videoUrl", "https://media-upload.example/uploads/videos/" + id + ".mp4");
        post.put("caption", caption);
        post.put("timestamp", timestamp);
        TestData.db("posts/" + id).setValue(post);
    }

    private static ViewGroup firstPage(Activity reels) {
        ViewGroup pager = reels.findViewById(R.id.reelsViewPager);
        // The pager's child 0 is its internal RecyclerView, and that view's child 0 is the first
        // laid-out page.
        return (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
    }

    private static TextView tagged(ViewGroup page, String tag) {
        // findViewWithTag returns null when no view has the tag, so a missing tag fails as a
        // NullPointerException at the caller.
        return page.findViewWithTag(tag);
    }

    private static void tap(ViewGroup page, String tag) {
        tagged(page, tag).performClick();
        TestData.idle();
    }

    /** The first view of the type (with the text, when given) under root. */
    static View find(View root, Class<?> type, String text) {
        // The search is depth first, root before children. When text is given, matching views are
        // cast to TextView, so the type must be TextView or a subclass.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next message of this type the test's socket received, while the app runs. */
    private static JSONObject next(BlockingQueue<JSONObject> received, String type) {
        // A one-slot array lets the lambda store its result. Messages of other types polled along
        // the way are discarded, so a later call cannot find them.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject m; found[0] == null && (m = received.poll()) != null; ) {
                if (type.equals(m.optString("type"))) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Home's live button, the screen-capture consent for the replay, and the relay's answer. */
    private LiveActivity goLive(String title) {
        // A new Home is built for each call, and the live screen's controller is kept in
        // liveScreen.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.liveButton);
        liveScreen = Robolectric.buildActivity(LiveActivity.class, Ui.nextActivity(home)).setup();
        LiveActivity live = liveScreen.get();
        type(live, R.id.liveTitleInput, title);
        click(live, R.id.startLiveButton);
        // An empty RESULT_OK intent answers the screen-capture consent, which starts REPLAY_START.
        answer(live, new Intent());
        assertStarted("com.lanvarex.bondi.REPLAY_START");
        // Going live completes when the latest toast equals the start message, polled as the
        // relay's answer arrives.
        waitFor(() -> "আপনার Live এখন চালু".equals(ShadowToast.getTextOfLatestToast()));
        return live;
    }

    private void endLive(LiveActivity live) {
        click(live, R.id.endLiveButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    /** Another user opens the first row of Home's live section that starts with the label. */
    private LiveViewerActivity watchFromHome(String email, String label) {
        // The new user is signed in with no display name. The Home built after that shows the live
        // section as this user sees it.
        FirebaseAuth.getInstance().signOut();
        TestData.signInVerified(email, "Strong123", null);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestData.idle();
        ViewGroup section = home.findViewById(R.id.liveSection);
        TextView row = (TextView) section.getChildAt(0);
        // The row text is the assertion message, so a mismatch shows what the row actually said.
        assertTrue(row.getText().toString(), row.getText().toString().startsWith(label));
        // The section must hold exactly one row, so the label cannot match a row other than the
        // intended one.
        assertEquals(1, section.getChildCount());
        row.performClick();
        Intent intent = Ui.nextActivity(home);
        assertEquals(LiveViewerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LiveViewerActivity.class, intent).setup().get();
    }

    /** The app started ReplayCaptureService with this action (other services pass by). */
    private void assertStarted(String action) {
        // Started services are drained until one has the action. Those drained along the way are
        // gone for later calls, and an empty queue fails.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(service.getAction())) return;
        }
        throw new AssertionError(action + " was not started");
    }

    private static String onlyKey(String path) {
        Map<?, ?> map = (Map<?, ?>) TestData.value(path);
        // The path must hold exactly one child, whose key is returned.
        assertEquals(1, map.size());
        return (String) map.keySet().iterator().next();
    }

    /** Runs the main looper, its clock included, until work on other threads is done. */
    static void waitFor(BooleanSupplier condition) {
        // Each poll advances the main looper's clock by 50 ms before checking, so delayed
        // main-thread work and callbacks from other threads both get to run.
        Ui.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses. A missing or
            // inaccessible field is rethrown as IllegalStateException.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
