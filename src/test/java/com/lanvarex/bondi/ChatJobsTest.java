/*
 * Messenger, chat, chat customizing, support and the media viewers, each tried from Home: the
 * messenger list and search, text, media and voice messages through the server replacement's
 * chat-media endpoints, a message's long-press actions, a conversation's theme and quick
 * reaction, and support tickets.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.start;
import static com.lanvarex.bondi.Ui.text;
import static com.lanvarex.bondi.Ui.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvarex.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Bytes the Microphone shadow writes as the recording, so the voice test can compare the file
     * played back from the cache against them byte for byte.
     */
    private static final byte[] VOICE = "recorded AAC frames".getBytes();

    /**
     * Base URL returned by ReplacementServer.start; the support desk calls and the media download
     * build their /api/... URLs on it.
     */
    private String server;
    /**
     * Uid returned by signInVerified for the signed-in user; it is one side of every conversation
     * key made with conv.
     */
    private String me;

    @Before
    public void setUp() {
        server = ReplacementServer.start(RuntimeEnvironment.getApplication());
        // Reset runs after the server has started and before any data is written, so each test
        // starts from the same data set.
        TestData.reset();
        // b1 is given a profile record but no sign-in, so the chat has a name to show for it as
        // receiver.
        TestData.db("users/b1").setValue(map("name", "Bala", "email", "bala@example.com"));
        me = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
    }

    @Test
    public void messengerListsFriendsAndChatPartnersOnlineFirstSearchesAndOpensAChat() {
        TestData.db("users/" + me + "/friends/f1").setValue(true);
        TestData.db("users/f1").setValue(map("name", "Zed", "email", "zed@example.com", "online", true));
        TestData.db("users/p1").setValue(map("name", "Alice", "email", "alice@mail.com", "online", false));
        // A message in their shared conversation makes p1 a chat partner without being a friend.
        TestData.db("messages/" + conv(me, "p1") + "/m1").setValue(message("m1", "p1", me, "Hi"));
        Activity home = open(new Intent(), HomeActivity.class);
        click(home, R.id.messengerButton);
        Activity messenger = start(Ui.nextActivity(home));

        // Alice would sort before Zed by name, so this order shows that the online friend is
        // placed ahead of the offline partner.
        assertEquals(Arrays.asList("Zed", "Alice"), names(messenger));
        assertEquals("● Active now", textIn(row(messenger, R.id.usersRecyclerView, 0), R.id.userStatus));
        // The query differs in case from the stored email and is only part of it, so the match
        // must ignore case and accept partial text.
        type(messenger, R.id.searchInput, "ALICE@mail");
        assertEquals(Arrays.asList("Alice"), names(messenger));

        row(messenger, R.id.usersRecyclerView, 0).performClick();
        Intent chat = Ui.nextActivity(messenger);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("p1", chat.getStringExtra("RECEIVER_ID"));
        assertEquals("Alice", chat.getStringExtra("RECEIVER_NAME"));
    }

    @Test
    public void aTextIsSentAndAnEmptyOneRefused() {
        Activity chat = chatFromHome("b1");
        assertEquals("Bala", text(chat, R.id.userName));
        click(chat, R.id.sendButton);
        // An empty send must write nothing at all, so the whole conversation node is still null.
        assertNull(TestData.value("messages/" + conv(me, "b1")));

        // The leading and trailing spaces must be trimmed before the text is stored and shown.
        type(chat, R.id.messageInput, "  Hello Bala ");
        click(chat, R.id.sendButton);
        Map<?, ?> sent = messages("b1").get(0);
        assertEquals("text", sent.get("type"));
        assertEquals("Hello Bala", sent.get("text"));
        assertEquals(me, sent.get("senderId"));
        assertEquals("b1", sent.get("receiverId"));
        assertEquals("sent", sent.get("status"));
        assertEquals("", text(chat, R.id.messageInput));
        assertEquals("Hello Bala", bubbleText(chat, 0));
    }

    @Test
    public void aReceivedMessageShowsAndIsMarkedSeen() {
        Activity chat = chatFromHome("b1");
        // The message is written after the chat is already open, and the signed-in user is its
        // receiver; idle lets the chat's listener render it and write the seen status.
        TestData.db("messages/" + conv(me, "b1") + "/m1").setValue(message("m1", "b1", me, "Hi Asha"));
        TestData.idle();
        assertEquals("Hi Asha", bubbleText(chat, 0));
        assertEquals("seen", TestData.value("messages/" + conv(me, "b1") + "/m1/status"));
    }

    @Test
    public void anImageAndAVideoAreUploadedAndShownThroughTheDownloadEndpoint() throws Exception {
        Activity chat = chatFromHome("b1");
        pick(chat, R.id.galleryButton, picked("photo.png", "image/png", png()));
        pick(chat, R.id.videoButton, picked("clip.mp4", "video/mp4", "mp4 bytes".getBytes()));

        List<Map<?, ?>> sent = messages("b1");
        assertEquals("image", sent.get(0).get("type"));
        // The stored mediaUrl is a storage key, not a URL: the uploader's uid, the media type, a
        // generated name of word characters, then the picked file's extension.
        assertTrue(((String) sent.get(0).get("mediaUrl")).matches("chat-media/" + me + "/image/\\w+\\.png"));
        assertEquals("video", sent.get(1).get("type"));
        assertTrue(((String) sent.get(1).get("mediaUrl")).matches("chat-media/" + me + "/video/\\w+\\.mp4"));
        // Download swaps the key for a URL at the endpoint and then fetches it, so this proves the
        // uploaded bytes came back unchanged.
        assertArrayEquals("mp4 bytes".getBytes(), download((String) sent.get(1).get("mediaUrl")));

        ImageView image = row(chat, R.id.messagesRecyclerView, 0).findViewById(R.id.messageImage);
        // The image loads asynchronously, and its drawable only becomes a BitmapDrawable once the
        // download has been decoded.
        Ui.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        // The picked PNG is 40 by 20, so a width over height of 2.0, within 0.05, shows the shown
        // bitmap keeps its proportions.
        assertEquals(2.0, (double) image.getDrawable().getIntrinsicWidth() / image.getDrawable().getIntrinsicHeight(), 0.05);
        assertEquals(View.VISIBLE, row(chat, R.id.messagesRecyclerView, 1).findViewById(R.id.videoIcon).getVisibility());
    }

    @Test
    public void anImageOpensInTheImageViewerAndAVideoInTheVideoPlayer() throws Exception {
        Activity chat = chatFromHome("b1");
        pick(chat, R.id.galleryButton, picked("photo.png", "image/png", png()));
        pick(chat, R.id.videoButton, picked("clip.mp4", "video/mp4", "mp4 bytes".getBytes()));

        row(chat, R.id.messagesRecyclerView, 0).findViewById(R.id.messageImage).performClick();
        Activity viewer = start(Ui.waitForActivity(chat));
        ImageView full = viewer.findViewById(R.id.fullImageView);
        Ui.waitUntil(() -> full.getDrawable() instanceof BitmapDrawable);
        click(viewer, R.id.closeImageButton);
        assertTrue(viewer.isFinishing());

        // The video row is tapped through the same messageImage view as the image row, and here it
        // must start the video player instead of the image viewer.
        row(chat, R.id.messagesRecyclerView, 1).findViewById(R.id.messageImage).performClick();
        Intent play = Ui.waitForActivity(chat);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoView video = start(play).findViewById(R.id.fullVideoView);
        String url = play.getStringExtra("VIDEO_URL");
        // The player must load the exact URL passed in VIDEO_URL, and fetching that URL must
        // return the uploaded video bytes.
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertArrayEquals("mp4 bytes".getBytes(), get(url));
    }

    /** The phone's microphone: what it heard is in the output file when the recorder stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Runs the normal shadow stop first, then overwrites the file at the output path the app
         * set, the way a real recording would have filled it.
         */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), VOICE);
            } catch (Exception e) {
                // stop() cannot declare checked exceptions, so a write failure is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aVoiceMessageIsRecordedSentAndPlayedBack() {
        // Without RECORD_AUDIO granted the voice button would not get as far as recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric's media player needs media info for a source before it can prepare it; this
        // gives every source a 1500 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Activity chat = chatFromHome("b1");
        // The first tap starts recording and swaps the icon to pause; the second tap stops it,
        // which writes VOICE and starts the upload.
        click(chat, R.id.voiceButton);
        assertEquals(android.R.drawable.ic_media_pause, icon(chat.findViewById(R.id.voiceButton)));
        click(chat, R.id.voiceButton);
        Ui.waitUntil(() -> messages("b1").size() == 1);

        String key = (String) messages("b1").get(0).get("mediaUrl");
        assertEquals("audio", messages("b1").get(0).get("type"));
        assertTrue(key.matches("chat-media/" + me + "/audio/\\w+\\.m4a"));
        ImageView play = row(chat, R.id.messagesRecyclerView, 0).findViewById(R.id.audioPlayButton);
        play.performClick();
        Ui.waitUntil(() -> icon(play) == android.R.drawable.ic_media_pause);
        // Playback caches the download under "voice_" plus the hex of the key's hashCode plus
        // ".m4a"; a hashCode of 255, for example, gives voice_ff.m4a.
        File played = new File(chat.getCacheDir(), "voice_" + Integer.toHexString(key.hashCode()) + ".m4a");
        assertArrayEquals(VOICE, readAll(played));
    }

    @Test
    public void longPressReactsWithTheQuickOrAFixedReactionAndReports() {
        String path = "messages/" + conv(me, "b1") + "/m1";
        TestData.db(path).setValue(message("m1", "b1", me, "Hi Asha"));
        Activity chat = chatFromHome("b1");
        // Each action opens a fresh dialog through a new long press. Index 0 is the quick
        // reaction, 👍 until the chat is customized.
        assertEquals("👍 Quick reaction", longPress(chat, 0).getItems()[0]);
        longPress(chat, 0).clickOnItem(0);
        // Reactions are stored per user under the message, so the fixed reaction at index 2
        // replaces the quick one instead of adding to it.
        assertEquals("👍", TestData.value(path + "/reactions/" + me));
        longPress(chat, 0).clickOnItem(2);
        assertEquals("❤️", TestData.value(path + "/reactions/" + me));

        longPress(chat, 0).clickOnItem(12);
        // Reports are stored under generated keys in messageReports; this test files only one, so
        // the first value is that report.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) TestData.value("messageReports")).values().iterator().next();
        assertEquals(me, report.get("reporterId"));
        assertEquals("m1", report.get("messageId"));
        assertEquals("b1", report.get("senderId"));
        assertEquals(conv(me, "b1"), report.get("conversationId"));
        assertEquals("pending", report.get("status"));
    }

    @Test
    public void longPressRepliesCopiesAndForwards() {
        TestData.db("messages/" + conv(me, "b1") + "/m1").setValue(message("m1", "b1", me, "Hi Asha"));
        Activity chat = chatFromHome("b1");
        longPress(chat, 0).clickOnItem(7);
        // Reply puts a quoted prefix and a newline into the input box and sends nothing.
        assertEquals("Replying to: Hi Asha\n", text(chat, R.id.messageInput));

        longPress(chat, 0).clickOnItem(8);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Asha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Forward wraps an ACTION_SEND carrying the message text in a chooser intent.
        longPress(chat, 0).clickOnItem(9);
        Intent chooser = Ui.nextActivity(chat);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hi Asha", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteForMeHidesTheMessageOnlyForMe() {
        String path = "messages/" + conv(me, "b1") + "/m1";
        TestData.db(path).setValue(message("m1", "b1", me, "Hi Asha"));
        Activity chat = chatFromHome("b1");
        longPress(chat, 0).clickOnItem(10);
        confirm();
        // Delete for me only sets a per-user flag; the text below stays, so the other side still
        // has the message.
        assertEquals(true, TestData.value(path + "/deletedFor/" + me));
        assertEquals("Hi Asha", TestData.value(path + "/text"));
        assertEquals(0, list(chat, R.id.messagesRecyclerView).getAdapter().getItemCount());
        // A newly opened chat also shows nothing, so the hiding comes from the stored flag and not
        // from the first activity's state.
        assertEquals(0, list(chatFromHome("b1"), R.id.messagesRecyclerView).getAdapter().getItemCount());
    }

    @Test
    public void deleteForEveryoneIsTheSendersAndLeavesBothOpenChats() {
        // Both accounts sign in in turn, and each opens a chat with the other; both activities
        // stay alive, so each one's listener reacts to changes.
        String bala = TestData.signInVerified("bala@example.com", "Strong123", "Bala");
        Activity balasChat = chatFromHome(me);
        TestData.signInVerified("asha@example.com", "Strong123", "Asha");
        Activity ashasChat = chatFromHome(bala);
        type(ashasChat, R.id.messageInput, "Oops");
        click(ashasChat, R.id.sendButton);
        // The text sent from the second chat reaches the first one through the shared conversation
        // node.
        assertEquals("Oops", bubbleText(balasChat, 0));

        // In the first chat the message came from the other side, so delete for everyone is
        // refused with a toast and the message stays.
        longPress(balasChat, 0).clickOnItem(11);
        assertEquals("Only the sender can delete this message for everyone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages(bala).size());

        longPress(ashasChat, 0).clickOnItem(11);
        confirm();
        // The deleted message was the only one, so the whole conversation node is gone, and both
        // open lists empty themselves.
        assertNull(TestData.value("messages/" + conv(me, bala)));
        assertEquals(0, list(ashasChat, R.id.messagesRecyclerView).getAdapter().getItemCount());
        assertEquals(0, list(balasChat, R.id.messagesRecyclerView).getAdapter().getItemCount());
    }

    @Test
    public void aChatsThemeAndQuickReactionApplyWhenItOpensAgain() {
        Activity chat = chatFromHome("b1");
        type(chat, R.id.messageInput, "Hello");
        click(chat, R.id.sendButton);
        click(chat, R.id.chatCustomizeButton);
        Activity customize = start(Ui.nextActivity(chat));
        ((ViewGroup) customize.findViewById(R.id.customizeContent)).getChildAt(1).performClick();
        click(customize, R.id.tabQuickReaction);
        ((ViewGroup) customize.findViewById(R.id.customizeContent)).getChildAt(7).performClick();
        click(customize, R.id.customizeBackButton);

        // A new chat activity is used, so the colours and reaction below must come from stored
        // settings and not from the customize screen.
        Activity again = chatFromHome("b1");
        RecyclerView list = list(again, R.id.messagesRecyclerView);
        // This colour and the bubble tint below are what the theme chosen above applies.
        assertEquals(0xFFF0F7FC, ((ColorDrawable) list.getBackground()).getColor());
        View bubble = row(again, R.id.messagesRecyclerView, 0).findViewById(R.id.bubble);
        assertEquals(0xFF1877F2, bubble.getBackgroundTintList().getDefaultColor());
        ShadowAlertDialog options = longPress(again, 0);
        assertEquals("🔥 Quick reaction", options.getItems()[0]);
        options.clickOnItem(0);
        // The sent message's id is generated, so it is read back from storage to build the
        // reaction path.
        String id = (String) messages("b1").get(0).get("messageId");
        assertEquals("🔥", TestData.value("messages/" + conv(me, "b1") + "/" + id + "/reactions/" + me));
    }

    @Test
    public void supportOpensATicketFromHomeAndShowsItsThread() throws Exception {
        String desk = deskToken();
        Activity ticket = openTicket("Cannot upload", "My photo upload fails");
        Ui.waitUntil(() -> bubbles(ticket).size() == 1);
        // Each bubble is a sender label line, a newline, then the message text; the first bubble
        // is the ticket's opening message.
        assertEquals("আপনি\nMy photo upload fails", bubbles(ticket).get(0));
        assertEquals("Ticket: Cannot upload\nStatus: open", ((TextView) part(ticket, 1)).getText().toString());

        // The desk posts a reply as admin straight to the server; the open ticket only shows it
        // after the refresh tap on part 5 reloads the thread.
        desk(desk, ticket.getIntent().getStringExtra("TICKET_ID"), "messages", "message", "We are on it");
        part(ticket, 5).performClick();
        Ui.waitUntil(() -> bubbles(ticket).size() == 2);
        assertEquals("Bondi Support\nWe are on it", bubbles(ticket).get(1));
    }

    @Test
    public void aSupportReplyIsSentAndEmptyOrOverLongRepliesRefused() {
        Activity ticket = openTicket("Billing", "Charged twice");
        Ui.waitUntil(() -> bubbles(ticket).size() == 1);
        // Tapping send with an empty reply is refused with a toast.
        part(ticket, 4).performClick();
        assertEquals("উত্তর লিখুন।", ShadowToast.getTextOfLatestToast());
        ((TextView) part(ticket, 3)).setText("x".repeat(2001));
        part(ticket, 4).performClick();
        assertEquals("উত্তর ২০০০ অক্ষরের মধ্যে রাখুন।", ShadowToast.getTextOfLatestToast());

        ((TextView) part(ticket, 3)).setText("Order 42");
        part(ticket, 4).performClick();
        Ui.waitUntil(() -> bubbles(ticket).size() == 2);
        assertEquals("আপনি\nOrder 42", bubbles(ticket).get(1));
        // A successful send clears the input box.
        assertEquals("", ((TextView) part(ticket, 3)).getText().toString());
    }

    @Test
    public void aResolvedTicketIsLockedAndStartsANewOne() throws Exception {
        String desk = deskToken();
        Activity ticket = openTicket("Login", "Code never came");
        Ui.waitUntil(() -> bubbles(ticket).size() == 1);
        desk(desk, ticket.getIntent().getStringExtra("TICKET_ID"), "status", "status", "resolved");
        part(ticket, 5).performClick();
        // After the refresh shows the resolved status, the new-ticket button in part 6 becomes
        // visible.
        Ui.waitUntil(() -> part(ticket, 6).getVisibility() == View.VISIBLE);
        assertFalse(part(ticket, 3).isEnabled());
        assertFalse(part(ticket, 4).isEnabled());
        ((TextView) part(ticket, 3)).setText("Still here?");
        // performClick runs the listener even on a disabled view, so this checks the activity's
        // own refusal as well as the disabled state.
        part(ticket, 4).performClick();
        assertEquals("সমাধান করা Ticket-এ উত্তর পাঠানো যাবে না।", ShadowToast.getTextOfLatestToast());

        part(ticket, 6).performClick();
        assertEquals(SupportActivity.class.getName(), Ui.nextActivity(ticket).getComponent().getClassName());
        assertTrue(ticket.isFinishing());
    }

    // ---- the chat ----

    /** Home opens the chat with a receiver as the users list asks it to. */
    private Activity chatFromHome(String receiverId) {
        // Home started with a RECEIVER_ID extra goes straight on to ChatActivity instead of
        // waiting for a tap.
        Activity home = open(new Intent().putExtra("RECEIVER_ID", receiverId)
                .putExtra("RECEIVER_EMAIL", "someone@example.com"), HomeActivity.class);
        Intent chat = Ui.nextActivity(home);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return start(chat);
    }

    /** The phone's gallery: names, types and sizes of its files; the resolver streams their bytes. */
    public static class Gallery extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is read from the Uri's own type query parameter.
            return uri.getQueryParameter("type");
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A single row holds the file name from the last path segment and the size from the
            // size parameter; parseLong throws if that parameter is missing.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), Long.parseLong(uri.getQueryParameter("size"))});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** A file the gallery hands over as a content Uri. */
    private static Uri picked(String name, String type, byte[] bytes) {
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        Uri uri = Uri.parse("content://gallery.test/" + name + "?type=" + type + "&size=" + bytes.length);
        // The content resolver shadow hands a fresh stream over the given bytes each time the Uri
        // is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
        return uri;
    }

    /** Taps a picker button, picks the Uri, and waits for the message the upload writes. */
    private void pick(Activity chat, int button, Uri uri) {
        // Messages are counted before the pick, because each pick adds exactly one and the upload
        // finishes asynchronously.
        int before = messages("b1").size();
        click(chat, button);
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Intent has no equals override, so this passes only if the very same picker intent was
        // also started plainly, and it takes that intent out of the started queue.
        assertEquals(request, shadowOf(chat).getNextStartedActivity());
        // Delivers the picked Uri as the picker's result, which starts the upload.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.waitUntil(() -> messages("b1").size() == before + 1);
    }

    private static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank 40 by 20 RGB image; its width is twice its height, which gives the 2.0 ratio
        // checked above.
        javax.imageio.ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static ShadowAlertDialog longPress(Activity chat, int index) {
        // After the long press, idle lets the options dialog show, and the latest alert dialog is
        // that one.
        row(chat, R.id.messagesRecyclerView, index).performLongClick();
        TestData.idle();
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void confirm() {
        // Presses the positive button of the confirmation dialog the last action opened, then lets
        // the resulting writes settle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    private static String bubbleText(Activity chat, int index) {
        return textIn(row(chat, R.id.messagesRecyclerView, index), R.id.messageText);
    }

    private static int icon(ImageView view) {
        // Gives the resource id the drawable was created from, so it can be compared with
        // android.R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The messages of my conversation with the other user, oldest first. */
    private List<Map<?, ?>> messages(String other) {
        List<Map<?, ?>> list = new ArrayList<>();
        Object all = TestData.value("messages/" + conv(me, other));
        if (all != null) for (Object m : ((Map<?, ?>) all).values()) list.add((Map<?, ?>) m);
        list.sort((a, b) -> Long.compare((Long) a.get("timestamp"), (Long) b.get("timestamp")));
        return list;
    }

    private static String conv(String a, String b) {
        // Puts the ids in lexical order so both sides get the same key; conv("b1", "a9") and
        // conv("a9", "b1") both give "a9_b1".
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    private static Map<String, Object> message(String id, String from, String to, String text) {
        // Seeded messages share timestamp 1000, an empty mediaUrl and the sent status.
        return map("messageId", id, "senderId", from, "receiverId", to, "type", "text", "text", text,
                "mediaUrl", "", "timestamp", 1000L, "status", "sent");
    }

    // ---- support ----

    /** Home's more menu opens Support; the ticket's conversation follows the sent form. */
    private Activity openTicket(String subject, String message) {
        HomeActivity home = (HomeActivity) open(new Intent(), HomeActivity.class);
        home.openMoreItem("Support");
        Activity form = start(Ui.nextActivity(home));
        ((TextView) part(form, 2)).setText(subject);
        ((TextView) part(form, 3)).setText(message);
        part(form, 4).performClick();
        return start(Ui.waitForActivity(form));
    }

    private static View part(Activity activity, int index) {
        // These screens are reached by child position under the layout root's first child, so
        // changing their order there shifts every index used in these tests.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static List<String> bubbles(Activity ticket) {
        // Part 2 is the thread's container, and its first child holds one TextView per bubble.
        ViewGroup thread = (ViewGroup) ((ViewGroup) part(ticket, 2)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < thread.getChildCount(); i++) texts.add(((TextView) thread.getChildAt(i)).getText().toString());
        return texts;
    }

    /** An admin of the support desk signs in on another device; Asha is signed in again after. */
    private String deskToken() {
        String uid = TestData.signInVerified("desk@example.com", "Strong123", "Desk");
        TestData.db("users/" + uid + "/role").setValue("admin");
        String token = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                .getResult().getToken();
        TestData.signInVerified("asha@example.com", "Strong123", "Asha");
        return token;
    }

    /** What the support desk's console sends for a ticket. */
    private void desk(String token, String ticketId, String action, String field, String value) throws Exception {
        // The body holds a single field; for example, action "status" with field "status" and
        // value "resolved" posts {"status":"resolved"} to .../tickets/<id>/status.
        RequestBody body = RequestBody.create(new JSONObject().put(field, value).toString(),
                MediaType.get("application/json"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server + "/api/support/tickets/" + ticketId + "/" + action)
                .header("Authorization", "Bearer " + token).post(body).build()).execute()) {
            // The desk call must succeed with 200 before the test goes on to refresh the ticket.
            assertEquals(200, response.code());
        }
    }

    // ---- shared ----

    private static Activity open(Intent intent, Class<? extends Activity> type) {
        // setup drives the activity through create, start and resume; the following idle lets its
        // pending loads settle.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TestData.idle();
        return activity;
    }


    private static RecyclerView list(Activity activity, int id) {
        // Idles first, so the adapter reflects the latest data before rows are read.
        TestData.idle();
        return activity.findViewById(id);
    }

    private static View row(Activity activity, int listId, int index) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // asking for a row that isn't there fails here.
        return list(activity, listId).findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<String> names(Activity messenger) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(messenger, R.id.usersRecyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(textIn(row(messenger, R.id.usersRecyclerView, i), R.id.userName));
        }
        return names;
    }

    private static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private byte[] download(String key) throws Exception {
        RequestBody body = RequestBody.create(new JSONObject().put("key", key).toString(),
                MediaType.get("application/json"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server + "/api/chat-media/download").post(body).build()).execute()) {
            // The endpoint answers the key with JSON holding a downloadUrl, which is then fetched
            // with a plain GET.
            return get(new JSONObject(response.body().string()).getString("downloadUrl"));
        }
    }

    private static byte[] get(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, so a missing playback file fails the
            // test.
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key then value: an odd count throws ArrayIndexOutOfBounds, and a
        // repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
