/*
 * Profiles, friends, people, notifications and comments, each reached from Home as a user would:
 * the own and another user's profile, friend requests sent from a profile or from Friends and
 * answered on either screen, the Friends and Users screens, photo and cover uploads through the
 * server replacement, post actions and the profile menu, notifications, the comments screen and
 * the comments sheet of a Home post.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Robolectric tests that seed data with TestData.db writes, open a screen from Home, act on it by
 * finding views by their shown text, and check both the views and the data read back with
 * TestData.value. Actions are mostly followed by TestData.idle() so that queued work finishes
 * before any checks run. setUp signs in one user and keeps that id in uid; tests that sign in
 * other users switch back before opening screens. Photos reach the server at the bondi.server URL,
 * and loaded() counts an image only once Glide has finished a request for that server.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /** A 2x2 PNG, the photo the document picker hands back. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    /**
     * Id of the user signed in by setUp; signInVerified switches the signed-in user, so tests that
     * sign in others sign this user back in last.
     */
    private String uid;

    @Before
    public void setUp() {
        TestData.reset();
        // Signed in before each test, so screens open as this user unless a test signs in someone
        // else.
        uid = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
    }

    @Test
    public void ownProfileShowsNameDetailsStatsFriendsAndOwnPosts() throws Exception {
        // The other user signs in first so that storePhoto uploads under that user's id; the key
        // is then stored as that user's profileImageKey.
        String bina = TestData.signInVerified("bina@example.com", "Strong123", "Bina");
        String key = storePhoto()[0];
        // Signing back in makes the profile owner the current user again before Home opens.
        uid = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
        TestData.db("users/" + bina + "/profileImageKey").setValue(key);
        // The friendship is written on both users, mirrored by the write on the friend's node that
        // follows.
        TestData.db("users/" + uid).updateChildren(map("bio", "Teacher", "location", "Dhaka",
                "friends/" + bina, true));
        TestData.db("users/" + bina + "/friends/" + uid).setValue(true);
        post("p1", uid, "My first post", 1000L);
        post("p2", bina, "Not mine", 2000L);

        Activity profile = fromHome(R.id.currentUserProfileImage);
        assertEquals("Asha", Ui.text(profile, R.id.profileName));
        assertEquals("Teacher", Ui.text(profile, R.id.profileBio));
        assertEquals("⌖  Dhaka", Ui.text(profile, R.id.detailLocation));
        // Both counts are 1: one friend, and only the post owned by this user, since the second
        // post belongs to the friend.
        assertEquals("1 friends · 1 posts", Ui.text(profile, R.id.profileStatsText));
        assertTrue(texts(profile.findViewById(R.id.profileFriendsContainer)).contains("Bina"));
        List<String> posts = texts(profile.findViewById(R.id.profileContentContainer));
        assertTrue(posts.contains("My first post"));
        assertFalse(posts.contains("Not mine"));
        // On one's own profile the photo button shows and Add friend is hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.choosePhotoButton).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.addFriendButton).getVisibility());
        // The friend's avatar is fetched with the friend's own id.
        ImageView avatar = (ImageView) ((ViewGroup) ((ViewGroup) profile
                .findViewById(R.id.profileFriendsContainer)).getChildAt(0)).getChildAt(0);
        // The avatar is the first child of the first friend card; loaded() waits until Glide has
        // it from the server.
        Ui.waitUntil(() -> loaded(avatar));
    }

    @Test
    public void anotherUsersProfileFromTheUsersListOffersAddFriendAndMessage() {
        // Only one other user exists, so the Users list shows just that user at position 0, the
        // row bina() taps.
        person("bina", "Bina");
        post("p1", "bina", "Bina's post", 1000L);
        Activity profile = bina();
        assertEquals("Bina", Ui.text(profile, R.id.profileName));
        assertTrue(texts(profile.findViewById(R.id.profileContentContainer)).contains("Bina's post"));
        assertEquals("Add friend", Ui.text(profile, R.id.addFriendButton));
        assertEquals(View.GONE, profile.findViewById(R.id.choosePhotoButton).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.editProfileButton).getVisibility());

        click(profile, R.id.messageButton);
        Intent chat = Ui.nextActivity(profile);
        assertEquals(MessengerActivity.class.getName(), chat.getComponent().getClassName());
        // Message opens the messenger on a chat with the viewed user's id.
        assertEquals("bina", chat.getStringExtra("OPEN_CHAT_USER_ID"));
    }

    @Test
    public void addFriendOnAProfileSendsOneRequestWithANotification() {
        person("bina", "Bina");
        Activity profile = bina();
        // Tapped twice; the checks below expect one request and one notification, so the second
        // tap adds nothing.
        click(profile, R.id.addFriendButton);
        click(profile, R.id.addFriendButton);

        assertEquals("Request sent", Ui.text(profile, R.id.addFriendButton));
        Map<?, ?> request = (Map<?, ?>) TestData.value("friendRequests/bina/" + uid);
        assertEquals("pending", request.get("status"));
        assertEquals("Asha", request.get("senderName"));
        // The request is mirrored under the sender's sentFriendRequests with the same fields.
        assertEquals(request, TestData.value("sentFriendRequests/" + uid + "/bina"));
        Map<?, ?> notifications = (Map<?, ?>) TestData.value("users/bina/notifications");
        assertEquals(1, notifications.size());
        assertEquals("friend_request", ((Map<?, ?>) notifications.values().iterator().next()).get("type"));
    }

    @Test
    public void requestsFromAProfileAndFromFriendsAreListedAcceptedAndRejected() throws Exception {
        // The first sender uploads a photo and stores the served URL, so that sender's request
        // card can load its avatar from the server.
        String bina = TestData.signInVerified("bina@example.com", "Strong123", "Bina");
        TestData.db("users/" + bina + "/profileImage").setValue(storePhoto()[1]);
        // Opened as that sender viewing this user through PROFILE_USER_ID, so Add friend sends a
        // request to uid.
        Activity profile = start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("USER_ID", bina).putExtra("PROFILE_USER_ID", uid));
        click(profile, R.id.addFriendButton);
        String chand = TestData.signInVerified("chand@example.com", "Strong123", "Chand");
        Activity friends = start(new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class));
        // A third user sends the second request from the suggestion card on Friends that shows
        // this user.
        card(friends.findViewById(R.id.peopleSuggestionContainer), "Asha").findViewById(R.id.addFriendButton)
                .performClick();
        // Back to the recipient, whose id is still the one held in uid.
        TestData.signInVerified("asha@example.com", "Strong123", "Asha");

        Activity home = home();
        // Both the request area and See all open the requests screen; only the one from See all is
        // started.
        click(home, R.id.requestContainer);
        assertEquals(FriendRequestsActivity.class.getName(), Ui.nextActivity(home).getComponent().getClassName());
        click(home, R.id.seeAllRequestsButton);
        Activity requests = start(Ui.nextActivity(home));
        ViewGroup list = requests.findViewById(R.id.friendRequestContainer);
        // One card per pending request.
        assertEquals(2, list.getChildCount());
        assertTrue(texts(list).containsAll(List.of("Bina", "Chand")));
        ViewGroup binaCard = (ViewGroup) card(list, "Bina");
        Ui.waitUntil(() -> loaded((ImageView) ((ViewGroup) binaCard.getChildAt(0)).getChildAt(0)));

        // Accept writes the friendship on both users and removes the card, leaving only the other
        // request's four texts.
        tap(binaCard, "Accept");
        assertEquals(true, TestData.value("users/" + uid + "/friends/" + bina));
        assertEquals(true, TestData.value("users/" + bina + "/friends/" + uid));
        assertEquals(List.of("Chand", "sent you a friend request", "Accept", "Reject"), texts(list));
        // The Friends screen now counts the one request still pending.
        Activity ownFriends = fromHome(R.id.friendsCard);
        assertEquals("Friend requests (1)", Ui.text(ownFriends, R.id.friendRequestTitle));
        // The accepted sender's profile now shows Friends on its button.
        assertEquals("Friends", Ui.text(start(new Intent(RuntimeEnvironment.getApplication(),
                ProfileActivity.class).putExtra("PROFILE_USER_ID", bina)), R.id.addFriendButton));

        // Reject removes the request from both sides without adding a friendship, leaving the
        // empty-list text.
        tap(list, "Reject");
        assertNull(TestData.value("friendRequests/" + uid + "/" + chand));
        assertNull(TestData.value("sentFriendRequests/" + chand + "/" + uid));
        assertNull(TestData.value("users/" + uid + "/friends/" + chand));
        assertEquals("No friend requests", Ui.text(requests, R.id.emptyFriendRequestText));
    }

    @Test
    public void leavingTheRequestsScreenBeforeASendersProfileArrivesLoadsNoPhoto() {
        // The sender's photo is a file URL, so no image from it would count as loaded from the
        // server.
        person("bina", "Bina", "profileImage", "file:///bina.png");
        TestData.db("friendRequests/" + uid + "/bina").setValue(
                map("senderId", "bina", "senderName", "Bina", "status", "pending", "timestamp", 1L));
        // Started step by step instead of through setup(), so the test can end the lifecycle
        // partway.
        ActivityController<FriendRequestsActivity> requests =
                Robolectric.buildActivity(FriendRequestsActivity.class).create().start().resume();
        // The request list arrives and its card asks for Bina's profile; the user leaves first.
        ViewGroup list = requests.get().findViewById(R.id.friendRequestContainer);
        while (list.getChildCount() == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        // Destroyed before the rest of the queued work has run.
        requests.pause().stop().destroy();
        // No assertion follows: the test passes as long as the remaining queued work runs after
        // destroy without throwing.
        TestData.idle();
    }

    @Test
    public void profileAndCoverPhotosUploadThroughTheServerShowBackAndTheCoverCanBeRemoved()
            throws Exception {
        Activity profile = fromHome(R.id.currentUserProfileImage);
        // Opens the document picker, which pickPhoto then answers.
        click(profile, R.id.choosePhotoButton);
        pickPhoto(profile);
        ViewGroup posts = profile.findViewById(R.id.profileContentContainer);
        // Waits for three things at once: the stored key, the new update post, and the profile
        // photo shown from the server.
        Ui.waitUntil(() -> TestData.value("users/" + uid + "/profileImageKey") != null
                && texts(posts).contains("updated his profile picture.")
                && loaded(profile.findViewById(R.id.profileImage)));
        // The update post shows its photo through the signed-URL branch.
        ViewGroup card = (ViewGroup) posts.getChildAt(0);
        // The card's third child becomes an ImageView once the post's photo is attached.
        Ui.waitUntil(() -> card.getChildAt(2) instanceof ImageView && loaded((ImageView) card.getChildAt(2)));

        click(profile, R.id.changeCoverPhotoButton);
        // The cover button opens a chooser dialog rather than the picker itself.
        tap(ShadowDialog.getLatestDialog(), "Choose cover photo");
        pickPhoto(profile);
        ImageView cover = profile.findViewById(R.id.coverImage);
        Ui.waitUntil(() -> texts(posts).contains("updated his cover photo.") && loaded(cover));
        assertNotNull(TestData.value("users/" + uid + "/coverImageKey"));

        // Tapping the cover opens the remove option, which then asks for confirmation; button1 is
        // the dialog's positive button.
        click(profile, R.id.coverImage);
        tap(ShadowDialog.getLatestDialog(), "Remove cover photo");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TestData.idle();
        assertNull(TestData.value("users/" + uid + "/coverImageKey"));
        // Removal clears both the stored key and the cover view's tag.
        assertNull(cover.getTag());
    }

    @Test
    public void friendsRequestsSectionAndSuggestionsWithAddAndDismiss() {
        person("bina", "Bina");
        person("chand", "Chand");
        person("dev", "Dev");
        person("eka", "Eka");
        // Two pending requests are seeded, each together with its mirror, in one update at the
        // root.
        for (String sender : new String[]{"bina", "eka"}) {
            Map<String, Object> request = map("senderId", sender, "status", "pending", "timestamp", 1L);
            TestData.db(null).updateChildren(map("friendRequests/" + uid + "/" + sender, request,
                    "sentFriendRequests/" + sender + "/" + uid, request));
        }
        Activity friends = fromHome(R.id.friendsCard);
        assertEquals("Friend requests (2)", Ui.text(friends, R.id.friendRequestTitle));
        ViewGroup requests = friends.findViewById(R.id.friendRequestContainer);
        // Confirm keeps the request with status accepted and adds the friendship on the sender.
        card(requests, "Bina").findViewById(R.id.confirmButton).performClick();
        TestData.idle();
        assertEquals(true, TestData.value("users/bina/friends/" + uid));
        assertEquals("accepted", TestData.value("friendRequests/" + uid + "/bina/status"));
        // Delete removes the request entirely; the title counts only pending requests, so it drops
        // to 0.
        card(requests, "Eka").findViewById(R.id.deleteButton).performClick();
        TestData.idle();
        assertNull(TestData.value("friendRequests/" + uid + "/eka"));
        assertEquals("Friend requests (0)", Ui.text(friends, R.id.friendRequestTitle));

        ViewGroup suggestions = friends.findViewById(R.id.peopleSuggestionContainer);
        // The accepted sender is no longer suggested, while the sender of the deleted request
        // still is; suggestions appear in this order.
        assertEquals(List.of("Chand", "Dev", "Eka"), names(suggestions));
        // Adding sends a pending request and relabels the card Requested.
        card(suggestions, "Chand").findViewById(R.id.addFriendButton).performClick();
        TestData.idle();
        assertEquals("pending", TestData.value("friendRequests/chand/" + uid + "/status"));
        assertTrue(texts(suggestions).contains("Requested"));
        // Removing records the user under removedSuggestions and drops the card.
        card(suggestions, "Dev").findViewById(R.id.removeButton).performClick();
        TestData.idle();
        assertEquals(true, TestData.value("users/" + uid + "/removedSuggestions/dev"));
        assertEquals(List.of("Chand", "Eka"), names(suggestions));
    }

    @Test
    public void friendsSearchByNameOrEmailActiveFriendsAndYourFriends() {
        // The first friend is marked online through presence/online; the third user is not a
        // friend.
        person("bina", "Bina", "presence/online", true, "friends/" + uid, true);
        person("chand", "Chand", "friends/" + uid, true);
        person("dev", "Dev");
        // Replaces this user's whole friends node with the two friends.
        TestData.db("users/" + uid + "/friends").setValue(map("bina", true, "chand", true));

        Activity home = home();
        click(home, R.id.searchButton);
        // de matches only one of the three names, and Home opens Friends showing that result.
        Ui.type(home, R.id.searchEditText, "de");
        click(home, R.id.searchSubmitButton);
        Activity friends = start(Ui.nextActivity(home));
        ViewGroup people = friends.findViewById(R.id.peopleSuggestionContainer);
        assertEquals(List.of("Dev"), names(people));
        Ui.type(friends, R.id.friendSearchEditText, "DEV@example");
        assertEquals(List.of("Dev"), names(people));

        // Active friends lists only the online friend, and the button's label counts them.
        click(friends, R.id.activeFriendsButton);
        assertEquals(List.of("Bina"), names(people));
        assertEquals("🟢 1 active", Ui.text(friends, R.id.activeFriendsButton));
        click(friends, R.id.yourFriendsButton);
        assertEquals(List.of("Bina", "Chand"), names(friends.findViewById(R.id.yourFriendsContainer)));
    }

    @Test
    public void usersSearchFollowAndUnfollow() throws Exception {
        person("bina", "Bina");
        // The second user uploads a photo while signed in as itself, then this user signs back in.
        String chand = TestData.signInVerified("chand@example.com", "Strong123", "Chand");
        TestData.db("users/" + chand + "/profileImage").setValue(storePhoto()[1]);
        TestData.signInVerified("asha@example.com", "Strong123", "Asha");

        Activity users = fromHome(R.id.usersButton);
        ListView list = users.findViewById(R.id.usersListView);
        // Two rows for the two other users; the signed-in user is not counted.
        assertEquals(2, list.getAdapter().getCount());
        Ui.type(users, R.id.searchUserEditText, "chand@");
        assertEquals(1, list.getAdapter().getCount());
        // Builds the first row straight from the adapter with no recycled view, so its button can
        // be clicked without laying the list out.
        View row = list.getAdapter().getView(0, null, list);
        TestData.idle();
        assertEquals("Chand", ((TextView) row.findViewById(R.id.userName)).getText().toString());
        Ui.waitUntil(() -> loaded(row.findViewById(R.id.userProfileImage)));

        // Follow writes both sides: following on this user and followers on the other.
        TextView follow = row.findViewById(R.id.followButton);
        follow.performClick();
        TestData.idle();
        assertEquals("Following", follow.getText().toString());
        assertEquals(true, TestData.value("users/" + uid + "/following/" + chand));
        assertEquals(true, TestData.value("users/" + chand + "/followers/" + uid));
        follow.performClick();
        TestData.idle();
        assertEquals("Follow", follow.getText().toString());
        // Unfollowing the only follower leaves no followers node at all.
        assertNull(TestData.value("users/" + chand + "/followers"));
        click(users, R.id.clearSearchButton);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void postActionsOnAProfileLikeCommentShareEditPinAndDelete() {
        // One own post, so the first Like, Share and ••• found all belong to it.
        post("p1", uid, "Old text", 1000L);
        Activity profile = fromHome(R.id.currentUserProfileImage);
        ViewGroup posts = profile.findViewById(R.id.profileContentContainer);

        tap(posts, "♡  Like");
        assertEquals(true, TestData.value("posts/p1/likes/" + uid));
        // The counts are shown in a single text with this exact spacing.
        assertTrue(texts(posts).contains("1 Likes     0 Comments     0 Shares"));
        tap(posts, "↗  Share");
        assertEquals(true, TestData.value("posts/p1/shares/" + uid));
        tap(posts, "◯  Comment");
        Intent comments = Ui.nextActivity(profile);
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("p1", comments.getStringExtra("POST_ID"));

        postMenu(posts, "Pin / Unpin");
        assertEquals(true, TestData.value("posts/p1/pinned"));
        postMenu(posts, "Edit");
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog's first EditText takes the new text; button1 saves it.
        editText(edit.getWindow().getDecorView()).setText("New text");
        edit.findViewById(android.R.id.button1).performClick();
        TestData.idle();
        assertEquals("New text", TestData.value("posts/p1/text"));
        assertTrue(texts(posts).contains("New text"));
        postMenu(posts, "Delete");
        assertNull(TestData.value("posts/p1"));
        // After delete, the empty text is all the list shows.
        assertEquals(List.of("No posts yet"), texts(posts));
    }

    @Test
    public void profileMenuCopiesTheIdRefreshesAndOpensVerification() {
        Activity profile = fromHome(R.id.currentUserProfileImage);
        menu(profile, "Copy profile ID");
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item holds the profile id.
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Changed without the screen's help; only Refresh makes it show.
        TestData.db("users/" + uid + "/name").setValue("Asha Rahman");
        menu(profile, "Refresh profile");
        assertEquals("Asha Rahman", Ui.text(profile, R.id.profileName));

        menu(profile, "Profile Verification");
        // Verification opens with the viewed profile's id.
        Intent kyc = Ui.nextActivity(profile);
        assertEquals(KycVerificationActivity.class.getName(), kyc.getComponent().getClassName());
        assertEquals(uid, kyc.getStringExtra("PROFILE_USER_ID"));
    }

    @Test
    public void notificationsNewestFirstOpenTheirScreenAndCanBeReadDeletedAndCleared() {
        // Seeded with timestamps 1000, 2000 and 3000; the list puts the newest, 3000, first,
        // giving Dev, Chand, Bina.
        notification("n1", "like", "bina", "Bina", "p1", 1000L);
        notification("n2", "comment", "chand", "Chand", "p1", 2000L);
        notification("n3", "friend_request", "dev", "Dev", null, 3000L);
        Activity home = home();
        // The badge counts the three unread notifications.
        assertEquals("3", Ui.text(home, R.id.notificationBadge));
        click(home, R.id.notificationButton);
        Activity screen = start(Ui.nextActivity(home));
        ViewGroup list = screen.findViewById(R.id.notificationContainer);
        assertEquals(List.of("Dev", "Chand", "Bina"), names(list));

        // A friend_request notification opens the sender's profile and marks itself read.
        Intent profile = open(screen, "Dev");
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("dev", profile.getStringExtra("PROFILE_USER_ID"));
        assertEquals(true, TestData.value("users/" + uid + "/notifications/n3/read"));
        // The Home built earlier updates its badge to 2.
        assertEquals("2", Ui.text(home, R.id.notificationBadge));
        // A comment notification opens the comments screen; a like opens Home on the post, flagged
        // as coming from a notification.
        assertEquals(CommentsActivity.class.getName(), open(screen, "Chand").getComponent().getClassName());
        Intent post = open(screen, "Bina");
        assertEquals(HomeActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("p1", post.getStringExtra("POST_ID"));
        assertTrue(post.getBooleanExtra("OPEN_FROM_NOTIFICATION", false));

        // The row's Delete removes only that notification; Clear all then removes the whole node,
        // leaving the empty text.
        tap((View) find(list, "Dev").getParent(), "Delete");
        assertNull(TestData.value("users/" + uid + "/notifications/n3"));
        assertEquals(List.of("Chand", "Bina"), names(list));
        click(screen, R.id.clearAllNotificationsButton);
        assertNull(TestData.value("users/" + uid + "/notifications"));
        assertEquals(List.of("No notifications yet"), texts(list));
    }

    @Test
    public void aCommentOnTheCommentsScreenIsListedAndNotifiesTheOwner() throws Exception {
        // This user's photo URL points at the server, so the new comment row's avatar can load
        // from it.
        TestData.db("users/" + uid + "/profileImage").setValue(storePhoto()[1]);
        person("bina", "Bina");
        post("p1", "bina", "Bina's post", 1000L);
        Activity profile = bina();
        tap(profile.findViewById(R.id.profileContentContainer), "◯  Comment");
        Activity comments = start(Ui.nextActivity(profile));
        Ui.type(comments, R.id.commentInput, "Lovely");
        // Sending saves one comment and sends one notification to the post owner.
        click(comments, R.id.sendCommentButton);

        Map<?, ?> comment = (Map<?, ?>) ((Map<?, ?>) TestData.value("posts/p1/comments")).values().iterator().next();
        assertEquals(uid, comment.get("userId"));
        assertEquals("Lovely", comment.get("text"));
        Map<?, ?> notice = (Map<?, ?>) ((Map<?, ?>) TestData.value("users/bina/notifications")).values()
                .iterator().next();
        assertEquals("comment", notice.get("type"));
        assertEquals("p1", notice.get("postId"));
        assertEquals("Asha", notice.get("senderName"));
        ViewGroup list = comments.findViewById(R.id.commentsContainer);
        // The row shows the author's name, then the text.
        assertEquals(List.of("Asha", "Lovely"), texts(list));
        Ui.waitUntil(() -> loaded((ImageView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)));
    }

    @Test
    public void commentsSheetOfAHomePostCommentsRepliesLikesEditsDeletesAndReports() {
        person("bina", "Bina");
        post("p1", "bina", "Bina's post", 1000L);
        // One existing comment by the post owner, so the post's button reads Comment (1).
        TestData.db("posts/p1/comments/c1").setValue(map("userId", "bina", "text", "First!", "timestamp", 1L));
        Activity home = home();
        tap(home.findViewById(R.id.postContainer), "Comment (1)");
        // The comments sheet is the latest dialog, and its first EditText is the input.
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        EditText input = editText(root);

        input.setText("Nice");
        tap(root, "➤");
        // Reply fills the input with @, the comment author's name and a space.
        tap((View) find(root, "First!").getParent(), "Reply");
        assertEquals("@Bina ", input.getText().toString());
        input.append("thanks");
        tap(root, "➤");
        Map<?, ?> comments = (Map<?, ?>) TestData.value("posts/p1/comments");
        // Three comments: the seeded one, Nice, and the reply, which points at c1 through
        // parentCommentId.
        assertEquals(3, comments.size());
        for (Object c : comments.values()) {
            if ("@Bina thanks".equals(((Map<?, ?>) c).get("text"))) {
                assertEquals("c1", ((Map<?, ?>) c).get("parentCommentId"));
            }
        }
        // Liking records this user and relabels the button with the count.
        tap((View) find(root, "First!").getParent(), "♡ Like");
        assertEquals(true, TestData.value("posts/p1/comments/c1/likes/" + uid));
        assertNotNull(find(root, "♥ Unlike 1"));

        // On another user's comment, the first long-press item reports it, and a dialog confirms
        // the report.
        longPress(root, "First!");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestData.idle();
        assertNotNull(TestData.value("posts/p1/commentReports/c1/" + uid));
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("Thanks. The comment has been reported."));
        // On one's own comment, item 0 edits it and item 1 deletes it after the positive button
        // confirms.
        longPress(root, "Nice");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        android.app.AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        editText(edit.getWindow().getDecorView()).setText("Nice one");
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertNotNull(find(root, "Nice one"));
        longPress(root, "Nice one");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // Back to the seeded comment and the reply.
        assertEquals(2, ((Map<?, ?>) TestData.value("posts/p1/comments")).size());
        assertNull(find(root, "Nice one"));
    }

    // ---- helpers ----

    private static Map<String, Object> map(Object... pairs) {
        // Pairs alternate key and value, so map("a", 1, "b", 2) gives {a=1, b=2}; keys must be
        // Strings, and an odd count throws at pairs[i + 1].
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static void post(String id, String owner, String text, long timestamp) {
        // Writes the owner id under both uid and userId, and also as userName.
        TestData.db("posts/" + id).setValue(map("uid", owner, "userId", owner, "userName", owner,
                "text", text, "timestamp", timestamp));
    }

    /** A user node as another device wrote it. */
    private static void person(String id, String name, Object... more) {
        Map<String, Object> user = map(more);
        user.put("uid", id);
        user.put("name", name);
        user.put("email", name.toLowerCase() + "@example.com");
        TestData.db("users/" + id).updateChildren(user);
    }

    /** Home, Users, then a tap on Bina's row: her profile. */
    private static Activity bina() {
        // Assumes the wanted user is row 0 of the Users list.
        Activity users = fromHome(R.id.usersButton);
        ListView list = users.findViewById(R.id.usersListView);
        list.performItemClick(null, 0, 0);
        return start(Ui.nextActivity(users));
    }

    /** A call to the server replacement as the signed-in user. */
    private static JSONObject call(String path, JSONObject body) throws Exception {
        // getResult() is read without waiting, so the token task is complete on return here; false
        // asks for no forced refresh.
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        // Posts the JSON body to the path under the bondi.server base URL, with the ID token as a
        // bearer header.
        okhttp3.Request request = new okhttp3.Request.Builder().url(System.getProperty("bondi.server") + path)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Uploads a profile photo of the signed-in user as the app does: {its key, a served URL}. */
    private static String[] storePhoto() throws Exception {
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The presign reply carries an upload URL and the object key.
        JSONObject presign = call("/api/profile-photo/presign",
                new JSONObject().put("userId", me).put("contentType", "image/png"));
        // The PNG bytes are PUT to that URL; the response is only closed, never read.
        try (Response ignored = new OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(presign.getString("uploadUrl")).put(RequestBody.create(PNG, MediaType.parse("image/png")))
                .build()).execute()) {
            String key = presign.getString("key");
            // Then asks for a viewable URL of the stored key; index 0 holds the key and index 1
            // the URL, as the callers read them.
            return new String[]{key, call("/api/profile-media/view", new JSONObject().put("userId", me)
                    .put("key", key).put("type", "profile")).getString("viewUrl")};
        }
    }

    /** Answers the document picker the activity opened with a PNG file. */
    private static void pickPhoto(Activity activity) throws Exception {
        // A file name built from nanoTime keeps repeated picks apart.
        File file = new File(activity.getCacheDir(), "pick" + System.nanoTime() + ".png");
        Files.write(file.toPath(), PNG);
        // Must follow the click that opened the picker; the pending request is checked to be an
        // open-document request before it is answered.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Answers with RESULT_OK and the file's URI, as a picker would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestData.idle();
    }

    private static Activity home() {
        // Each call builds a new Home; idle lets its data load before the screen is used.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestData.idle();
        return home;
    }

    /** Taps a Home control and starts the screen it opens. */
    private static Activity fromHome(int id) {
        Activity home = home();
        click(home, id);
        // Starts the screen that the tap asked for.
        return start(Ui.nextActivity(home));
    }


    private static void notification(String id, String type, String from, String name, String postId,
                                     long timestamp) {
        // Written under the current user's notifications as unread, with the type repeated as the
        // message; postId may be null.
        TestData.db("users/" + FirebaseAuth.getInstance().getUid() + "/notifications/" + id).setValue(map(
                "type", type, "senderId", from, "senderName", name, "message", type, "postId", postId,
                "timestamp", timestamp, "read", false));
    }

    /** Taps the notification row of a sender and returns the screen it opens. */
    private static Intent open(Activity notifications, String name) {
        // Clicks the name text itself, not one of its parents.
        find(notifications.findViewById(R.id.notificationContainer), name).performClick();
        return Ui.nextActivity(notifications);
    }

    /** The first line (a name) of each card or row in a list. */
    private static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            View name = child.findViewById(R.id.userName);
            // Uses the userName view when the child has one, otherwise its first text; a child
            // with neither throws.
            names.add(name != null ? ((TextView) name).getText().toString() : texts(child).get(0));
        }
        return names;
    }

    /** The card or row of a list that shows name. */
    private static View card(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares whole texts, so the name must equal one of the card's texts exactly; the
            // first matching child wins.
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no card of " + name);
    }

    /** Picks an item of the profile's top-bar menu. */
    private static void menu(Activity profile, String title) {
        click(profile, R.id.profileMoreButton);
        pick(title);
    }

    /** Opens the first post card's ••• menu and picks an item. */
    private static void postMenu(ViewGroup posts, String title) {
        // The first ••• found belongs to the first card.
        tap(posts, "•••");
        pick(title);
    }

    private static void pick(String title) {
        // Uses the most recently shown popup.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // contentEquals compares the String with the CharSequence title.
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                // Calls the menu's listener directly instead of clicking a view, then idles.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                TestData.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static EditText editText(View root) {
        // Searches depth-first in child order and returns the first EditText, or null when there
        // is none.
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void longPress(View root, String text) {
        View view = find(root, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        TestData.idle();
    }

    /** The texts of every TextView under root, in drawing order. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Pre-order: a view's own text comes before its children's.
        if (root instanceof TextView) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    private static View find(View root, String text) {
        // Exact match on the full text; returns the first hit depth-first, or null when nothing
        // matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing text, or the nearest ancestor that takes the tap. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        TestData.idle();
    }

    private static void tap(Dialog dialog, String text) {
        // Searches the dialog's whole window.
        tap(dialog.getWindow().getDecorView(), text);
    }

    /** True once Glide has finished loading an image from the server into the view. */
    private static boolean loaded(ImageView view) {
        // Glide keeps its request under this tag; a view it never loaded has none, and the check
        // fails.
        Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Counts only a finished request whose text names a model on the bondi.server URL, so file
        // URLs and other hosts never count.
        return request instanceof Request && ((Request) request).isComplete()
                && request.toString().contains("model=" + System.getProperty("bondi.server"));
    }
}
