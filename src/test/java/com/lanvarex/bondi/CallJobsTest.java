/*
 * Calls' jobs with two users: Asha places audio and video calls from a chat and from the users
 * list; Bela's app rings (Home's listening, the background service and the server's push), she
 * accepts or declines on the incoming prompts, and either side ends. One test runs one app
 * process, so Bela's device is played by signing her in at the moments her app acts.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

/**
 * Each test uses one process with two accounts, so every helper that acts for one side first
 * switches the signed-in user with as(...). The app and the two uids are shared state that setUp
 * fills before any test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * Both accounts are created with the password "Strong123", and as() signs in with that same
     * password.
     */
    private static final String ASHA = "asha@example.com";
    private static final String BELA = "bela@example.com";

    private Application app;
    /**
     * Uids returned by signInVerified; they are used as call extras and as keys under
     * callHistory/{uid}.
     */
    private String asha;
    private String bela;

    @Before
    public void setUp() {
        // Runs before the sign-ins below, so the two accounts are created on a freshly reset
        // TestData.
        TestData.reset();
        app = RuntimeEnvironment.getApplication();
        // Bela is signed in before Asha, so Asha, the caller, is the signed-in user when each test
        // body starts.
        bela = TestData.signInVerified(BELA, "Strong123", "Bela");
        asha = TestData.signInVerified(ASHA, "Strong123", "Asha");
        // Granted for the whole application, since the call screens use the microphone and camera
        // and the ringing path posts a notification.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void audioCallFromAChatRingsConnectsAndBothSidesEnd() {
        AudioCallActivity caller = callFromChat(R.id.audioCallButton, AudioCallActivity.class);
        String callId = caller.getIntent().getStringExtra("CALL_ID");
        assertEquals("Bela", text(caller, R.id.callerNameText));
        // The ringing checks below start only after the caller's screen logs this exact line for
        // Asha's uid.
        Ui.waitUntil(() -> logged("BONDI_AUDIO_CALL_DEBUG", "WEBSOCKET REGISTERED | userId=" + asha));

        // Bela's phone rings three ways: the server's push, Home's listening, the background service.
        assertEquals("Asha", pushedPrompt(callId).getStringExtra("OTHER_USER_NAME"));
        // pushedPrompt has already signed Bela in, so Home is built as her app.
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestData.idle();
        // Home's listening starts the ringing screen; started() pulls it from the queue of started
        // activities and skips any others.
        Intent fromHome = started(IncomingCallActivity.class);
        // The service the app queued is built and given one start command, which is what posts the
        // notification checked next.
        Robolectric.buildService(IncomingCallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertEquals("Incoming Audio Call", notification(callId).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(callId, prompt(callId).getStringExtra("CALL_ID"));

        // Opens the very intent Home started, not a hand-made one.
        IncomingCallActivity ringing = open(IncomingCallActivity.class, fromHome);
        assertEquals("Incoming Audio Call", text(ringing, R.id.callTypeText));
        click(ringing, R.id.acceptButton);
        AudioCallActivity callee = open(AudioCallActivity.class, Ui.nextActivity(ringing));
        // Waits for the database status, then checks both screens' labels.
        connected(caller, callee, callId);
        assertEquals("Asha", text(callee, R.id.callerNameText));

        click(callee, R.id.muteButton);
        click(callee, R.id.speakerButton);
        // The mute control reports its state through isSelected, and the speaker click is checked
        // on the system AudioManager.
        assertTrue(callee.findViewById(R.id.muteButton).isSelected());
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        // Bela hangs up, then Asha's app runs on for two seconds so the caller's screen reacts
        // too.
        end(callee, ASHA);
        assertTrue(caller.isFinishing() && callee.isFinishing());
        // After an ended audio call the whole calls/{callId} node is gone, whereas the video test
        // still finds status "ended".
        assertNull(TestData.value("calls/" + callId));
        Map<?, ?> hers = history(asha);
        Map<?, ?> mine = history(bela);
        assertEquals(true, hers.get("connected"));
        assertEquals("outgoing", hers.get("callMode"));
        assertEquals(bela, hers.get("otherUserId"));
        assertEquals(true, mine.get("connected"));
        assertEquals("incoming", mine.get("callMode"));
        assertEquals("Asha", mine.get("otherUserName"));
    }

    @Test
    public void aCallFromAPhoneWhoseClockRunsAheadStillRings() {
        AudioCallActivity caller = callFromChat(R.id.audioCallButton, AudioCallActivity.class);
        String callId = caller.getIntent().getStringExtra("CALL_ID");
        // Moves the call's timestamp 5,000 ms past this device's clock, as a caller whose clock
        // runs five seconds ahead would write it.
        TestData.db("calls/" + callId + "/timestamp").setValue(System.currentTimeMillis() + 5_000);

        as(BELA);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(callId, started(IncomingCallActivity.class).getStringExtra("CALL_ID"));
        Robolectric.buildService(IncomingCallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertEquals(callId, prompt(callId).getStringExtra("CALL_ID"));
    }

    @Test
    public void aDeclinedAudioCallClosesTheCallersScreen() {
        AudioCallActivity caller = callFromChat(R.id.audioCallButton, AudioCallActivity.class);
        String callId = caller.getIntent().getStringExtra("CALL_ID");
        IncomingCallActivity ringing = open(IncomingCallActivity.class, pushedPrompt(callId));

        // Bela declines while signed in (pushedPrompt switched to her); Asha is then signed in so
        // her screen can see the rejection.
        ringing.findViewById(R.id.declineButton).performClick();
        as(ASHA);
        idleFor(2);
        assertTrue(ringing.isFinishing() && caller.isFinishing());
        // history() also asserts that each user has exactly one history entry.
        assertEquals("rejected", history(bela).get("status"));
        assertEquals(false, history(asha).get("connected"));
    }

    @Test
    public void videoCallFromAChatConnectsAndItsControlsWork() {
        VideoCallActivity caller = callFromChat(R.id.videoCallButton, VideoCallActivity.class);
        String callId = caller.getIntent().getStringExtra("CALL_ID");
        assertEquals("Calling...", text(caller, R.id.callStatusText));
        IncomingCallActivity ringing = open(IncomingCallActivity.class, pushedPrompt(callId));
        assertEquals("Incoming Video Call", text(ringing, R.id.callTypeText));
        click(ringing, R.id.acceptButton);
        VideoCallActivity callee = open(VideoCallActivity.class, Ui.nextActivity(ringing));
        connected(caller, callee, callId);

        View preview = caller.findViewById(R.id.localVideoView);
        // The local preview starts mirrored (scaleX -1); after the camera switch below it reads 1.
        assertEquals(-1f, preview.getScaleX(), 0f);
        click(caller, R.id.muteButton);
        click(caller, R.id.speakerButton);
        click(caller, R.id.cameraToggleButton);
        click(caller, R.id.switchCameraButton);
        assertEquals(0.5f, caller.findViewById(R.id.muteButton).getAlpha(), 0f);
        // A single click on the speaker control leaves the speakerphone off in this call type.
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(1f, preview.getScaleX(), 0f);

        end(caller, ASHA);
        assertTrue(caller.isFinishing() && callee.isFinishing());
        // Unlike the audio call, the call node stays, carrying status "ended".
        assertEquals("ended", TestData.value("calls/" + callId + "/status"));
    }

    @Test
    public void videoCallFromTheUsersListRingsThroughHomeAndConnects() {
        Activity list = Robolectric.buildActivity(UsersActivity.class).setup().get();
        TestData.idle();
        ListView users = list.findViewById(R.id.usersListView);
        // Builds row 0 straight from the adapter and taps its video button, without relying on a
        // laid-out list.
        users.getAdapter().getView(0, null, users).findViewById(R.id.videoCallButton).performClick();
        VideoCallActivity caller = open(VideoCallActivity.class, Ui.nextActivity(list));
        String callId = caller.getIntent().getStringExtra("CALL_ID");

        as(BELA);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Only Home, built as Bela, starts the ringing screen here; no push is consumed in this
        // test.
        IncomingCallActivity ringing = open(IncomingCallActivity.class, started(IncomingCallActivity.class));
        assertEquals(callId, ringing.getIntent().getStringExtra("CALL_ID"));
        click(ringing, R.id.acceptButton);
        VideoCallActivity callee = open(VideoCallActivity.class, Ui.nextActivity(ringing));
        connected(caller, callee, callId);

        end(callee, BELA);
        assertTrue(caller.isFinishing() && callee.isFinishing());
    }

    @Test
    public void theIncomingAudioPromptAcceptsAndDeclines() {
        AudioCallActivity caller = callFromChat(R.id.audioCallButton, AudioCallActivity.class);
        String callId = caller.getIntent().getStringExtra("CALL_ID");
        as(BELA);
        // The prompt is started with promptFor's extras rather than from a notification.
        Activity prompt = open(IncomingAudioCallActivity.class, promptFor(IncomingAudioCallActivity.class, callId));
        // This prompt's buttons are found by their label, through button().
        button(prompt, "Accept").performClick();
        AudioCallActivity callee = open(AudioCallActivity.class, Ui.nextActivity(prompt));
        assertEquals("Asha", text(callee, R.id.callerNameText));
        connected(caller, callee, callId);

        // A second call while the first is still connected; the final assertion checks that
        // declining it leaves the first caller's screen open.
        AudioCallActivity declined = callFromChat(R.id.audioCallButton, AudioCallActivity.class);
        String declinedId = declined.getIntent().getStringExtra("CALL_ID");
        as(BELA);
        prompt = open(IncomingAudioCallActivity.class, promptFor(IncomingAudioCallActivity.class, declinedId));
        button(prompt, "Decline").performClick();
        as(ASHA);
        idleFor(2);
        assertEquals("rejected", TestData.value("calls/" + declinedId + "/status"));
        assertTrue(prompt.isFinishing() && declined.isFinishing());
        assertFalse(caller.isFinishing());
    }

    @Test
    public void theIncomingVideoPromptAcceptsAndDeclines() {
        VideoCallActivity caller = callFromChat(R.id.videoCallButton, VideoCallActivity.class);
        String callId = caller.getIntent().getStringExtra("CALL_ID");
        as(BELA);
        Activity prompt = open(IncomingVideoCallActivity.class, promptFor(IncomingVideoCallActivity.class, callId));
        assertEquals("Asha", text(prompt, R.id.callerName));
        click(prompt, R.id.acceptButton);
        VideoCallActivity callee = open(VideoCallActivity.class, Ui.nextActivity(prompt));
        connected(caller, callee, callId);

        VideoCallActivity declined = callFromChat(R.id.videoCallButton, VideoCallActivity.class);
        String declinedId = declined.getIntent().getStringExtra("CALL_ID");
        as(BELA);
        prompt = open(IncomingVideoCallActivity.class, promptFor(IncomingVideoCallActivity.class, declinedId));
        click(prompt, R.id.declineButton);
        // These checks run with Bela still signed in, with no switch to Asha beforehand.
        assertEquals("rejected", TestData.value("calls/" + declinedId + "/status"));
        assertTrue(prompt.isFinishing() && declined.isFinishing());
        assertFalse(caller.isFinishing());
    }

    @Test
    public void theCallEndAdShowsAfterAConnectedCallAndNeverDuringOne() {
        BondiAppOpenAdManager appOpenAds = BondiAppOpenAdManager.getInstance(app);
        AudioCallActivity unanswered = callFromChat(R.id.audioCallButton, AudioCallActivity.class);
        // Ads stay suppressed from the moment the call screen opens.
        assertTrue(appOpenAds.isAdSuppressed());
        end(unanswered, ASHA);
        assertTrue(unanswered.isFinishing());
        // An unanswered call that ends shows no call-end ad but does lift the suppression.
        assertFalse(adShown());
        assertFalse(appOpenAds.isAdSuppressed());

        AudioCallActivity caller = callFromChat(R.id.audioCallButton, AudioCallActivity.class);
        String callId = caller.getIntent().getStringExtra("CALL_ID");
        IncomingCallActivity ringing = open(IncomingCallActivity.class, pushedPrompt(callId));
        click(ringing, R.id.acceptButton);
        AudioCallActivity callee = open(AudioCallActivity.class, Ui.nextActivity(ringing));
        connected(caller, callee, callId);
        // Five seconds of a connected call must still show no ad.
        idleFor(5);
        assertFalse(adShown());
        assertTrue(appOpenAds.isAdSuppressed());

        end(caller, ASHA);
        assertTrue(adShown());
        assertTrue(caller.isFinishing() && callee.isFinishing());
        assertFalse(appOpenAds.isAdSuppressed());
    }

    /** Asha opens her chat with Bela and taps a call button; her call screen opens. */
    private <T extends Activity> T callFromChat(int button, Class<T> screen) {
        as(ASHA);
        // The chat opens from Asha's side, with Bela as the receiver.
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("USER_ID", asha)
                .putExtra("RECEIVER_ID", bela).putExtra("RECEIVER_NAME", "Bela")).setup().get();
        click(chat, button);
        // open() asserts that the tapped button started the expected call screen.
        return open(screen, Ui.nextActivity(chat));
    }

    /** The server's push for the call reaches Bela's messaging service; returns the prompt it shows. */
    private Intent pushedPrompt(String callId) {
        // One-element array, so the lambda can store the match it finds.
        Intent[] push = new Intent[1];
        Ui.waitUntil(() -> {
            // Each poll takes one started service off the queue; services without this callId are
            // consumed and dropped.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && callId.equals(next.getStringExtra("callId"))) push[0] = next;
            return push[0] != null;
        });
        as(BELA);
        // The push intent is delivered to the messaging service as Bela's app, with one start
        // command.
        Robolectric.buildService(BondiFirebaseMessagingService.class, push[0]).create().startCommand(0, 1);
        return prompt(callId);
    }

    private Notification notification(String callId) {
        // Looks up the notification whose id is callId.hashCode(), so the app must post it under
        // that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(callId.hashCode());
    }

    /** The full-screen intent of the call's notification, as the system fires it. */
    private Intent prompt(String callId) {
        // Reads the intent held by the notification's full-screen PendingIntent, without firing
        // it.
        return shadowOf(notification(callId).fullScreenIntent).getSavedIntent();
    }

    /** What a launcher of the prompt screens passes: the call and both users. */
    private Intent promptFor(Class<?> prompt, String callId) {
        return new Intent(app, prompt).putExtra("CALL_ID", callId).putExtra("CALLER_ID", asha)
                .putExtra("RECEIVER_ID", bela).putExtra("CALLER_NAME", "Asha");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails with both class names if the next screen is not the expected one, before anything
        // is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the new screen's pending database work and main-looper tasks settle before the test
        // reads it.
        TestData.idle();
        return activity;
    }

    /** The next activity the app started from any context, skipping others. */
    private Intent started(Class<?> type) {
        // Idles first so that starts still pending get recorded; every non-matching intent taken
        // from the queue is lost.
        TestData.idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private static void connected(Activity caller, Activity callee, String callId) {
        // Polls the database status, then advances one second of looper time so both screens can
        // update their labels.
        Ui.waitUntil(() -> "connected".equals(TestData.value("calls/" + callId + "/status")));
        idleFor(1);
        assertEquals("Connected", text(caller, R.id.callStatusText));
        assertEquals("Connected", text(callee, R.id.callStatusText));
    }

    /** One side hangs up; then the given user's app runs on. */
    private static void end(Activity side, String then) {
        // The hang-up tap runs as whoever is signed in at that moment; then the given user is
        // signed in and two seconds of looper time pass.
        side.findViewById(R.id.endCallButton).performClick();
        as(then);
        idleFor(2);
    }

    private static void as(String email) {
        // Switches the signed-in account; every account here shares setUp's password.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "Strong123");
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock by the given seconds, running the tasks that fall due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Map<?, ?> history(String uid) {
        Map<?, ?> entries = (Map<?, ?>) TestData.value("callHistory/" + uid);
        // Exactly one entry is expected, so the entry returned is that user's only call.
        assertEquals(1, entries.size());
        return (Map<?, ?>) entries.values().iterator().next();
    }

    private static boolean adShown() {
        return logged("BondiCallEndAdManager", "Call-end interstitial shown");
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole log message for the tag, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private static Button button(Activity activity, String label) {
        // Searches only the direct children of the content view's first child; a button nested any
        // deeper is not found.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // contentEquals compares the label with the button's CharSequence text whatever its
            // concrete type.
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) return (Button) child;
        }
        throw new AssertionError("no button " + label);
    }
}
