/*
 * Live streams, replays, reels and videos, each from Home: going live with a viewer reached through
 * the server replacement's relay and the WebRTC stand-in, watching, liking and commenting, the
 * replay upload and its playback, the reels feed and its actions, reel upload, and the videos list.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.text;
import static com.lanvarex.bondi.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String host;

    @Before
    public void setUp() {
        TestData.reset();
        host = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void goLiveStreamsToAViewerThroughTheRelayUntilTheLiveEnds() throws Exception {
        LiveActivity live = goLive("Evening chat");
        String liveId = onlyKey("liveStreams");
        assertEquals("live", TestData.value("liveStreams/" + liveId + "/status"));
        assertEquals(host, TestData.value("liveStreams/" + liveId + "/userId"));

        LiveViewerActivity viewer = watchFromHome("rafi@example.com", "🔴 LIVE  ");
        waitFor(() -> field(viewer, "remoteVideoTrack") != null);
        assertEquals("bondi_live_video", ((org.webrtc.VideoTrack) field(viewer, "remoteVideoTrack")).id());
        waitFor(() -> text(live, R.id.viewerCountText).equals("👤 1") && text(viewer, R.id.viewerCountText).equals("👁 1"));
        assertEquals(1L, TestData.value("liveStreams/" + liveId + "/viewers"));

        click(live, R.id.muteButton);
        assertEquals("🔇 Unmute", text(live, R.id.muteButton));
        click(live, R.id.switchCameraButton);
        assertEquals("Back Camera", ShadowToast.getTextOfLatestToast());

        FirebaseAuth.getInstance().signInWithEmailAndPassword("asha@example.com", "Strong123");
        endLive(live);
        waitFor(viewer::isFinishing);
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
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        WebSocket broadcaster = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(System.getProperty("bondi.server") + "/ws/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    received.add(new JSONObject(text));
                } catch (Exception ignored) {
                }
            }
        });
        broadcaster.send("{\"type\":\"register\",\"userId\":\"" + host + "\"}");
        broadcaster.send("{\"type\":\"live_start\",\"userId\":\"" + host + "\",\"liveId\":\"" + liveId + "\"}");
        next(received, "live_started");

        LiveViewerActivity viewer = watchFromHome("rafi@example.com", "🔴 LIVE  Asha: Morning walk");
        String viewerId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(viewerId, next(received, "live_viewer_joined").getString("viewerId"));
        broadcaster.send(new JSONObject().put("type", "webrtc_offer").put("liveId", liveId)
                .put("targetUserId", viewerId)
                .put("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=track:video cam -\r\n").toString());
        assertTrue(next(received, "webrtc_answer").getString("sdp").startsWith("v=0"));
        waitFor(() -> field(viewer, "remoteVideoTrack") != null);
        assertEquals("Asha", text(viewer, R.id.liveUserText));
        assertEquals("Morning walk", text(viewer, R.id.liveTitleText));

        click(viewer, R.id.likeButton);
        assertEquals(viewerId, next(received, "live_like").getString("userId"));
        type(viewer, R.id.commentInput, "Nice view!");
        click(viewer, R.id.sendButton);
        assertEquals("Nice view!", next(received, "live_chat").getString("message"));
        assertEquals("", text(viewer, R.id.commentInput));

        click(viewer, R.id.closeButton);
        assertTrue(viewer.isFinishing());
        assertEquals(0, next(received, "live_viewer_count").getInt("count"));
        broadcaster.close(1000, null);
    }

    @Test
    public void theReplayIsUploadedAndPlaysFromHome() throws Exception {
        LiveActivity live = goLive("Cooking");
        String liveId = onlyKey("liveStreams");
        endLive(live);
        File recording = new File(app.getFilesDir(), "replay_1.mp4");
        Files.write(recording.toPath(), "recorded replay".getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent("com.lanvarex.bondi.REPLAY_FINISHED").setPackage(app.getPackageName())
                .putExtra("success", true).putExtra("filePath", recording.getPath()));
        waitFor(() -> TestData.value("liveStreams/" + liveId + "/replayUrl") != null);
        assertTrue(live.isFinishing());
        String replayUrl = (String) TestData.value("liveStreams/" + liveId + "/replayUrl");
        try (InputStream in = new URL(replayUrl).openStream()) {
            assertEquals("recorded replay", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        LiveViewerActivity viewer = watchFromHome("rafi@example.com", "▶ Replay  ");
        ViewGroup parent = (ViewGroup) viewer.findViewById(R.id.remoteVideoView).getParent();
        VideoView player = (VideoView) parent.getChildAt(0);
        assertEquals(replayUrl, shadowOf(player).getVideoURIString());
        assertEquals("▶ সংরক্ষিত লাইভ ভিডিও", text(viewer, R.id.statusText));
    }

    /** The next message of this type the test's socket received, while the app runs. */
    private static JSONObject next(BlockingQueue<JSONObject> received, String type) {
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
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.liveButton);
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, Ui.nextActivity(home)).setup().get();
        type(live, R.id.liveTitleInput, title);
        click(live, R.id.startLiveButton);
        Intent consent = shadowOf(live).getNextStartedActivityForResult().intent;
        shadowOf(live).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertStarted("com.lanvarex.bondi.REPLAY_START");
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
        FirebaseAuth.getInstance().signOut();
        TestData.signInVerified(email, "Strong123", null);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestData.idle();
        ViewGroup section = home.findViewById(R.id.liveSection);
        TextView row = (TextView) section.getChildAt(0);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith(label));
        assertEquals(1, section.getChildCount());
        row.performClick();
        Intent intent = Ui.nextActivity(home);
        assertEquals(LiveViewerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LiveViewerActivity.class, intent).setup().get();
    }

    /** The app started ReplayCaptureService with this action (other services pass by). */
    private void assertStarted(String action) {
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(service.getAction())) return;
        }
        throw new AssertionError(action + " was not started");
    }

    private static String onlyKey(String path) {
        Map<?, ?> map = (Map<?, ?>) TestData.value(path);
        assertEquals(1, map.size());
        return (String) map.keySet().iterator().next();
    }

    /** Runs the main looper, its clock included, until work on other threads is done. */
    private static void waitFor(BooleanSupplier condition) {
        Ui.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
