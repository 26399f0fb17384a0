/*
 * Home's jobs: the feed newest first, liking and unliking a post with the owner's notification,
 * the composer, presence following the app to the foreground and back, the notification
 * permission asked before the call service starts, and the user's country.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each test starts from a data store emptied in setUp and a freshly signed-in verified user.
 * Assertions compare the paths the app writes against that user's uid.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The id that TestData.signInVerified returns for the signed-in user. The composer's post, the
     * like flag and the presence paths are all checked under it.
     */
    private String uid;

    @Before
    public void setUp() {
        // The reset comes before sign-in so nothing from an earlier test survives into counts such
        // as the size of posts.
        TestData.reset();
        uid = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
    }

    @Test
    public void feedListsPostsNewestFirstAndTheComposerAddsOne() {
        // The timestamps 1000 and 2000 decide the order, so the post written second (2000) must be
        // at the top.
        post("old", "owner-1", "First post", 1000L);
        post("new", "owner-2", "Second post", 2000L);
        Activity home = open(new Intent());
        assertEquals("Second post", texts(home).get(0));
        assertEquals("First post", texts(home).get(1));

        // Tapping post with an empty composer must write nothing: the store still holds exactly
        // the two seeded entries.
        click(home, R.id.postButton);
        assertEquals(2, ((Map<?, ?>) TestData.value("posts")).size());

        type(home, R.id.postInput, "Hello Bondi");
        click(home, R.id.postButton);

        // The typed post takes row 0 because its timestamp is a Long larger than the seeded 1000
        // and 2000.
        assertEquals("Hello Bondi", texts(home).get(0));
        Map<?, ?> posts = (Map<?, ?>) TestData.value("posts");
        Map<?, ?> mine = null;
        // Keys of posts made by the composer are generated, so the post is found by its text
        // instead of by key.
        for (Object p : posts.values()) {
            if ("Hello Bondi".equals(((Map<?, ?>) p).get("text"))) mine = (Map<?, ?>) p;
        }
        assertNotNull(mine);
        assertEquals(uid, mine.get("uid"));
        assertEquals("Asha", mine.get("userName"));
        assertTrue(mine.get("timestamp") instanceof Long);
    }

    @Test
    public void likeAndUnlikeChangeTheCountAndNotifyTheOwnerOnce() {
        post("p1", "owner-1", "Like me", 1000L);
        Activity home = open(new Intent());

        // After each click, idling lets the store write land and the like count redraw before it
        // is read.
        likeButton(home).performClick();
        TestData.idle();
        assertEquals("1", likeCount(home));
        // A like is stored as the liker's uid mapped to true under the post's likes.
        assertEquals(true, TestData.value("posts/p1/likes/" + uid));

        likeButton(home).performClick();
        TestData.idle();
        assertEquals("0", likeCount(home));
        // The like, unlike and like sequence gives counts 1 and then 0. The owner's notifications
        // still number 1 after the second like, so liking again does not notify a second time.
        likeButton(home).performClick();
        TestData.idle();

        Map<?, ?> notifications = (Map<?, ?>) TestData.value("users/owner-1/notifications");
        assertEquals(1, notifications.size());
        Map<?, ?> like = (Map<?, ?>) notifications.values().iterator().next();
        assertEquals("like", like.get("type"));
        assertEquals(uid, like.get("senderId"));
        assertEquals("p1", like.get("postId"));
        assertEquals(false, like.get("read"));
    }

    @Test
    public void aLikeNotificationBringsItsPostToTheTop() {
        post("old", "owner-1", "Liked long ago", 1000L);
        post("new", "owner-2", "Newest", 2000L);
        // The two extras put the older post (1000) above the newer one (2000), overriding the
        // newest-first order.
        Activity home = open(new Intent().putExtra("POST_ID", "old").putExtra("OPEN_FROM_NOTIFICATION", true));
        assertEquals("Liked long ago", texts(home).get(0));
    }

    @Test
    public void presenceGoesOnlineInTheForegroundAndOfflineWhenTheAppLeaves() {
        // setup() runs create, start and resume, so the activity is in the foreground before the
        // presence flags are read.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        TestData.idle();
        assertEquals(true, TestData.value("users/" + uid + "/online"));
        assertEquals(true, TestData.value("users/" + uid + "/presence/online"));

        // The main looper's clock moves 2 seconds after pause and stop. Any offline write posted
        // with a delay up to that runs before the flags are checked.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(false, TestData.value("users/" + uid + "/online"));
        assertTrue(TestData.value("users/" + uid + "/lastSeen") instanceof Long);
    }

    @Test
    public void homeAsksForNotificationsAndACallPushedWhenGrantedShows() {
        Application app = RuntimeEnvironment.getApplication();
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
        // The permission is denied up front so that Home has a reason to ask for it on each pass.
        shadowOf(app).denyPermissions(notifications);
        // The same flow runs twice: first the user refuses, then the user grants.
        for (boolean granted : new boolean[]{false, true}) {
            Activity home = open(new Intent());
            // The last request made by the activity must be exactly the notification permission
            // and nothing else.
            ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
            assertArrayEquals(notifications, ask.requestedPermissions);
            // On the granted pass the shadow application also receives the grant, so posting a
            // notification later sees it as held, not only the callback.
            if (granted) shadowOf(app).grantPermissions(notifications);
            home.onRequestPermissionsResult(ask.requestCode, notifications, new int[]{granted
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            TestData.idle();
            // IncomingCallService is started on both passes, whether the user refused or granted.
            assertEquals(IncomingCallService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());

            // The callId differs on each pass, so each pass looks up a notification id of its own.
            Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "incoming_call")
                    .putExtra("callId", "call-" + granted).putExtra("callerId", "bela-uid")
                    .putExtra("receiverId", uid).putExtra("callerName", "Bela").putExtra("callType", "audio");
            Robolectric.buildService(BondiFirebaseMessagingService.class, push).create().startCommand(0, 1);
            // The notification is looked up by the callId's hashCode. It exists only on the pass
            // where the permission was granted.
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(("call-" + granted).hashCode());
            assertEquals(granted, shown != null);
        }
    }

    @Test
    public void homeFillsInTheCountryOfAUserWithoutOne() {
        // setUp writes no country for the user, so both values must come from Home filling them in
        // when it opens.
        open(new Intent());
        assertEquals("US", TestData.value("users/" + uid + "/countryCode"));
        assertEquals("United States", TestData.value("users/" + uid + "/countryName"));
    }

    /**
     * The owner name fills both uid and userName. The timestamp is stored as a long so the feed
     * compares numbers.
     */
    private static void post(String id, String owner, String text, long timestamp) {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", owner);
        post.put("userName", owner);
        post.put("text", text);
        post.put("timestamp", timestamp);
        TestData.db("posts/" + id).setValue(post);
    }

    private static Activity open(Intent intent) {
        // setup() brings Home to the resumed state. Idling afterwards lets pending store callbacks
        // build the feed before the caller reads it.
        Activity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestData.idle();
        return home;
    }

    /** The post texts of the feed, top to bottom. */
    private static List<String> texts(Activity home) {
        List<String> texts = new ArrayList<>();
        ViewGroup feed = home.findViewById(R.id.postContainer);
        for (int i = 0; i < feed.getChildCount(); i++) {
            // Each feed card is expected to hold its post text as its third child (index 2).
            texts.add(((TextView) ((ViewGroup) feed.getChildAt(i)).getChildAt(2)).getText().toString());
        }
        return texts;
    }

    private static Button likeButton(Activity home) {
        return (Button) actions(home).getChildAt(0);
    }

    private static String likeCount(Activity home) {
        return ((TextView) actions(home).getChildAt(1)).getText().toString();
    }

    private static ViewGroup actions(Activity home) {
        // Child 0 of postContainer is the top card of the feed. The last child of that card is its
        // action row: the like button at index 0 and the count at index 1.
        ViewGroup card = (ViewGroup) ((ViewGroup) home.findViewById(R.id.postContainer)).getChildAt(0);
        View last = card.getChildAt(card.getChildCount() - 1);
        return (ViewGroup) last;
    }
}
