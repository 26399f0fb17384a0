/*
 * Pages and the shop, from Home's more menu: creating a page with its images, the list of my pages,
 * a page's follow, message, posts (text, photo and video through the server), likes, comments,
 * sharing, editing, deleting and tabs, the dashboard's insights, monetization and inbox for the
 * owner only, and the shop's products, search, details, cart writes and cart screen.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.start;
import static com.lanvarex.bondi.Ui.text;
import static com.lanvarex.bondi.Ui.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvarex.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Runs under Robolectric, so each test drives real activities on a simulated main looper. Each
 * test writes the data other devices would have written through TestData paths, opens screens the
 * way a user would, and then checks both the screen and the database paths the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesShopJobsTest {

    /**
     * Base URL returned by ReplacementServer.start. Upload checks use it as the expected mediaUrl
     * prefix, and the tab fixtures use it to build media links.
     */
    private String server;
    /**
     * Id of the user signed in by setUp. Fixtures use it as the owner, and assertions expect it
     * back as ownerId, senderId or userId.
     */
    private String uid;

    /**
     * Runs before every test: it starts the server, resets the data and then signs Asha in. Tests
     * that need another user call signInVerified again, which changes who the screens act for.
     */
    @Before
    public void setUp() {
        server = ReplacementServer.start(RuntimeEnvironment.getApplication());
        TestData.reset();
        uid = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
    }

    @Test
    public void createPageNeedsItsFieldsStoresBothImagesAndOpensTheNewPage() throws Exception {
        Activity pages = fromHome("Pages");
        click(pages, R.id.createPageButton);
        Activity form = next(pages);
        // Submitting the empty form first shows that the name is checked before anything else.
        click(form, R.id.createButton);
        assertEquals("Page name is required", Ui.error(form, R.id.pageNameEdit).toString());
        type(form, R.id.pageNameEdit, "Asha Cafe");
        // The username is typed with padding spaces and capitals. The check on the stored page
        // below expects "ashacafe", so " Asha Cafe " is stored lower-cased with its spaces
        // removed.
        type(form, R.id.usernameEdit, " Asha Cafe ");
        click(form, R.id.createButton);
        // With a name but no description, the second submit stops at the description error.
        assertEquals("Description is required", Ui.error(form, R.id.descriptionEdit).toString());
        // Neither failed submit may write anything under pages.
        assertNull(TestData.value("pages"));

        type(form, R.id.descriptionEdit, "Tea and cakes");
        // Each picked image's bytes spell its own name, so the loop below can compare the stored
        // file's content with "profile" or "cover".
        pick(form, form.findViewById(R.id.selectProfileButton), "profile", "profile".getBytes());
        pick(form, form.findViewById(R.id.selectCoverButton), "cover", "cover".getBytes());
        click(form, R.id.createButton);
        Intent opened = Ui.nextActivity(form);
        // Creation both launches the new page and closes the form.
        assertTrue(form.isFinishing());
        String pageId = opened.getStringExtra("pageId");
        Map<?, ?> page = (Map<?, ?>) TestData.value("pages/" + pageId);
        assertEquals(uid, page.get("ownerId"));
        assertEquals("ashacafe", page.get("username"));
        // No category was entered, so the stored value is the default "Digital creator".
        assertEquals("Digital creator", page.get("category"));
        String filesDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        for (String image : new String[]{"profile", "cover"}) {
            // Each image URL is parsed as a Uri, and its path must lie inside the app's files
            // directory and hold exactly the picked bytes.
            File stored = new File(Uri.parse((String) page.get(image + "ImageUrl")).getPath());
            assertTrue(stored.getPath().startsWith(filesDir));
            assertEquals(image, new String(Files.readAllBytes(stored.toPath())));
        }
        // The launched intent is started to check that the profile screen shows the name and the
        // "@" username.
        Activity profile = start(opened);
        assertEquals("Asha Cafe", text(profile, R.id.pageName));
        assertEquals("@ashacafe", text(profile, R.id.username));
    }

    @Test
    public void myPagesListsMyPagesWithTheirFollowers() {
        // p1 belongs to the signed-in user and p2 to someone else, so each list should get exactly
        // one row.
        page("p1", uid, "Asha Cafe");
        page("p2", "owner-2", "Other Page");
        // Two follower entries make the row read "2 followers", although the fixture's
        // followersCount is 0. The count therefore comes from the children of pageFollowers/p1,
        // not from that field.
        TestData.db("pageFollowers/p1/f1").setValue(true);
        TestData.db("pageFollowers/p1/f2").setValue(true);
        Activity pages = fromHome("Pages");
        ViewGroup list = pages.findViewById(R.id.pagesContainer);
        assertEquals(1, list.getChildCount());
        // A row is one TextView with name, category and follower count on separate lines.
        assertEquals("Asha Cafe\nCafe\n2 followers", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        Intent opened = Ui.nextActivity(pages);
        assertEquals(PageProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("p1", opened.getStringExtra("pageId"));
        // Pages owned by others go to a separate container, and p2 has no follower entries, hence
        // "0 followers".
        ViewGroup others = pages.findViewById(R.id.otherPagesContainer);
        assertEquals(1, others.getChildCount());
        assertEquals("Other Page\nCafe\n0 followers", ((TextView) others.getChildAt(0)).getText().toString());
    }

    @Test
    public void aVisitorFollowsAndUnfollowsAndTheOwnerIsNotified() {
        // The page belongs to owner-1, so visit finds it in the other-pages list.
        page("p1", "owner-1", "Cafe");
        Activity page = visit("p1");
        Button follow = page.findViewById(R.id.followButton);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        TestData.idle();
        // Following stores true under the follower's uid.
        assertEquals(true, TestData.value("pageFollowers/p1/" + uid));
        assertEquals("Following", follow.getText().toString());
        // The count text carries no singular form, so one follower reads "1 followers".
        assertEquals("1 followers", text(page, R.id.followers));
        // Following sends exactly one notification to the owner, carrying the follower as sender
        // and a numeric timestamp.
        Map<?, ?> note = only("users/owner-1/notifications");
        assertEquals(uid, note.get("senderId"));
        assertTrue(note.get("timestamp") instanceof Long);

        follow.performClick();
        TestData.idle();
        // Unfollowing removes the entry. It was the only child, so the whole pageFollowers/p1 node
        // reads null.
        assertNull(TestData.value("pageFollowers/p1"));
        assertEquals("Follow", follow.getText().toString());
        assertEquals("0 followers", text(page, R.id.followers));
    }

    @Test
    public void aMessageReachesTheInboxAndTheOwnerSeesItInNotifications() {
        // p1 belongs to Asha. After Bina signs in next, the page appears to Bina under other
        // pages, which visit relies on.
        page("p1", uid, "Asha Cafe");
        String bina = TestData.signInVerified("bina@example.com", "Strong123", "Bina");
        Activity page = visit("p1");
        clickText(page.getWindow().getDecorView(), "Message Page");
        AlertDialog dialog = alert();
        find(root(dialog), EditText.class::isInstance, EditText.class).setText("Do you deliver?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // The message is stored under the page's inbox, keyed by the sender's id and then by one
        // message child.
        Map<?, ?> message = only("pageInbox/p1/" + bina);
        assertEquals("Do you deliver?", message.get("text"));
        assertEquals(bina, message.get("senderId"));

        // Asha signs back in so that Home's notifications are shown to the owner.
        TestData.signInVerified("asha@example.com", "Strong123", "Asha");
        Activity home = home();
        click(home, R.id.notificationButton);
        View notes = next(home).findViewById(R.id.notificationContainer);
        // The notification names the sender, Bina, and shows the fixed message-notice text.
        assertNotNull(withText(notes, "Bina"));
        assertNotNull(withText(notes, "Someone sent a message to your Page."));
    }

    @Test
    public void theOwnerPostsTextAPhotoAndAVideoThroughTheServer() throws Exception {
        page("p1", uid, "Asha Cafe");
        Activity page = myPage();
        click(page, R.id.createPostButton);
        // No media was picked, so this post is saved with mediaType "text", as checked further
        // down.
        compose("Open today");
        assertEquals("Open today", only("pagePosts/p1").get("text"));

        byte[] photo = {1, 2, 3, 4};
        byte[] video = {5, 6, 7, 8, 9};
        // Photo and Video go through the same flow: choose the kind in the composer dialog, answer
        // the picker, then post.
        for (String kind : new String[]{"Photo", "Video"}) {
            click(page, R.id.createPostButton);
            pick(page, withText(root(alert()), kind), kind, kind.equals("Photo") ? photo : video);
            // After the pick, the dialog confirms the media kind as "image" or "video".
            assertNotNull(withText(root(alert()), "Selected: " + (kind.equals("Photo") ? "image" : "video")));
            // The upload finishes later than the click. The post count is therefore taken before
            // posting and polled until it has grown by one.
            int before = posts().size();
            compose("My " + kind);
            Ui.waitUntil(() -> posts().size() == before + 1);
        }
        Map<String, Map<?, ?>> byText = new HashMap<>();
        // Posts are keyed by their text, because their order under pagePosts/p1 is not fixed.
        for (Map<?, ?> post : posts()) byText.put((String) post.get("text"), post);
        assertEquals("text", byText.get("Open today").get("mediaType"));
        Map<?, ?> image = byText.get("My Photo");
        Map<?, ?> clip = byText.get("My Video");
        assertEquals("image", image.get("mediaType"));
        assertEquals("video", clip.get("mediaType"));
        // Photo URLs point at the server's image upload path.
        assertTrue(((String) image.get("mediaUrl")).startsWith(server + "/uploads/images/"));
        // Downloading each URL must return the exact bytes picked (1–4 for the photo, 5–9 for the
        // video), which proves the server round trip.
        assertArrayEquals(photo, download((String) image.get("mediaUrl")));
        assertArrayEquals(video, download((String) clip.get("mediaUrl")));
        assertNotNull(withText(page.findViewById(R.id.contentContainer), "My Video"));
    }

    @Test
    public void leavingAPageBeforeItsPostsArriveBuildsNoCards() {
        // The post fixture also creates page p1 owned by uid, and the file image URL gives the
        // post a card with an image.
        post("x1", "My Photo", "image", "file:///photo.png", 1000L);
        ActivityController<PageProfileActivity> page = Robolectric.buildActivity(PageProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageProfileActivity.class).putExtra("pageId", "p1"))
                .create().start().resume();
        // The page arrives and asks for its posts; the user leaves first.
        TextView name = page.get().findViewById(R.id.pageName);
        while (!"Asha Cafe".contentEquals(name.getText())) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        // The activity is destroyed while the posts request is still pending. TestData.idle then
        // lets that request finish after the screen is gone.
        page.pause().stop().destroy();
        TestData.idle();
        // The container may hold only its Posts heading. A card added after destroy would make the
        // count 2.
        assertEquals("only the Posts title", 1, ((ViewGroup) page.get().findViewById(R.id.contentContainer)).getChildCount());
    }

    @Test
    public void likeAndUnlikeCountTheLikes() {
        post("x1", "Hello", "text", "", 1000L);
        Activity page = myPage();
        View content = page.findViewById(R.id.contentContainer);
        // Buttons show their count after the label, so a fresh post shows "Like 0".
        assertNotNull(withText(content, "Like 0"));
        // withText matches by prefix, so "Like" would also match "Liked". This works only because
        // no post is liked yet.
        clickText(content, "Like");
        // A like is stored as true under the liker's uid.
        assertEquals(true, TestData.value("pagePosts/p1/x1/likes/" + uid));
        assertNotNull(withText(content, "Liked 1"));
        clickText(content, "Liked");
        // Unliking removes the only like, so the likes node disappears.
        assertNull(TestData.value("pagePosts/p1/x1/likes"));
        assertNotNull(withText(content, "Like 0"));
    }

    @Test
    public void aCommentIsRequiredThenSavedAndListed() {
        post("x1", "Hello", "text", "", 1000L);
        Activity page = myPage();
        clickText(page.findViewById(R.id.contentContainer), "Comment");
        AlertDialog dialog = alert();
        assertNotNull(withText(root(dialog), "No comments yet."));
        // Tapping Post with an empty field sets an error on the input instead of saving.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText input = find(root(dialog), EditText.class::isInstance, EditText.class);
        assertEquals("Write a comment", input.getError().toString());
        input.setText("Lovely");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // Exactly one comment is stored, with its text and the commenter's uid.
        Map<?, ?> comment = only("pagePosts/p1/x1/comments");
        assertEquals("Lovely", comment.get("text"));
        assertEquals(uid, comment.get("userId"));
        // The latest dialog lists the new comment as a line beginning "Lovely" and a line break.
        assertNotNull(withText(root(alert()), "Lovely\n"));
    }

    @Test
    public void shareSendsThePostTextThroughTheChooser() {
        post("x1", "Hello", "text", "", 1000L);
        Activity page = myPage();
        clickText(page.findViewById(R.id.contentContainer), "Share");
        Intent chooser = Ui.nextActivity(page);
        // Sharing goes through a chooser, and the wrapped intent is read from its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the page name, a blank line, then the post text.
        assertEquals("Asha Cafe\n\nHello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOwnerEditsAndDeletesTheirPost() {
        post("x1", "Hello", "text", "", 1000L);
        Activity page = myPage();
        View content = page.findViewById(R.id.contentContainer);
        clickText(content, "Edit");
        AlertDialog edit = alert();
        find(root(edit), EditText.class::isInstance, EditText.class).setText("Hello again");
        // Confirming the edit dialog rewrites only the post's text field.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals("Hello again", TestData.value("pagePosts/p1/x1/text"));
        assertNotNull(withText(content, "Hello again"));

        clickText(content, "Delete");
        // Delete asks for confirmation, and only the positive button removes the whole post node.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertNull(TestData.value("pagePosts/p1/x1"));
        // With its last post gone, the page shows its empty-posts text.
        assertNotNull(withText(content, "No Page posts yet."));
    }

    @Test
    public void aboutPhotosReelsAndMentionsTabs() {
        // The text contains "@ashacafe", the username every page fixture gets, so this post
        // belongs on the Mentions tab.
        post("x1", "Come to @ashacafe", "text", "", 1000L);
        post("x2", "Our cakes", "image", server + "/uploads/images/cake.jpg", 2000L);
        // One post of each mediaType (text, image, video) lets each tab be checked for what it
        // keeps and what it leaves out.
        post("x3", "Baking", "video", server + "/uploads/videos/bake.mp4", 3000L);
        Activity page = myPage();
        View content = page.findViewById(R.id.contentContainer);

        click(page, R.id.tabAbout);
        // About shows each field as a heading line followed by its value.
        assertNotNull(withText(content, "Description\nTea and cakes"));
        assertNotNull(withText(content, "Followers\n0 followers"));

        // Photos shows only image posts. Clicking the card that holds the caption opens a dialog
        // repeating it.
        click(page, R.id.tabPhotos);
        assertNotNull(withText(content, "Our cakes"));
        assertNull(withText(content, "Baking"));
        ((View) withText(content, "Our cakes").getParent()).performClick();
        assertNotNull(withText(root(alert()), "Our cakes"));

        click(page, R.id.tabReels);
        assertNotNull(withText(content, "Baking"));
        // Reels shows only video posts, each with a watch label.
        assertNotNull(withText(content, "▶  Watch Reel"));
        assertNull(withText(content, "Our cakes"));

        click(page, R.id.tabMentions);
        assertNotNull(withText(content, "Come to @ashacafe"));
        assertNull(withText(content, "Baking"));
    }

    /**
     * The dashboard statistics are built from the data's children: 2 follower entries, 2 posts,
     * likes of 2 on x1 plus 1 on x2, making 3, and 1 comment on x2. Every post fixture stores
     * likeCount and commentCount as 0, so stored counters cannot explain these numbers.
     */
    @Test
    public void theDashboardCountsFollowersPostsLikesAndComments() {
        post("x1", "One", "text", "", 1000L);
        post("x2", "Two", "text", "", 2000L);
        TestData.db("pageFollowers/p1/f1").setValue(true);
        TestData.db("pageFollowers/p1/f2").setValue(true);
        TestData.db("pagePosts/p1/x1/likes/f1").setValue(true);
        TestData.db("pagePosts/p1/x1/likes/f2").setValue(true);
        TestData.db("pagePosts/p1/x2/likes/f1").setValue(true);
        // Writing only the comment's text field is enough to create comment c1.
        TestData.db("pagePosts/p1/x2/comments/c1/text").setValue("Nice");
        String stats = text(dashboard(), R.id.statsText);
        assertTrue(stats, stats.contains("Followers: 2\n\nPosts: 2\n\n"));
        assertTrue(stats, stats.contains("Likes: 3\n\nComments: 1\n\n"));
    }

    @Test
    public void monetizationShowsThePagesEarningsToTheOwnerOnly() {
        page("p1", uid, "Asha Cafe");
        // Integer and fractional amounts are mixed. The screen formats money to two decimals, so
        // 12.5 becomes "$12.50" and 10 becomes "$10.00".
        TestData.db("pageEarnings/p1/impressions").setValue(1200);
        TestData.db("pageEarnings/p1/totalEarningsUSD").setValue(12.5);
        TestData.db("pageEarnings/p1/availableUSD").setValue(10);
        Activity dashboard = dashboard();
        click(dashboard, R.id.monetizationButton);
        Activity earnings = next(dashboard);
        assertEquals("Asha Cafe", text(earnings, R.id.pageNameText));
        assertEquals("Ad Impressions: 1200", text(earnings, R.id.impressionsText));
        assertEquals("Total Earnings: $12.50", text(earnings, R.id.earningsText));
        assertEquals("Available: $10.00", text(earnings, R.id.availableText));

        // Bina is not the owner. The same screen, opened directly, must show the refusal and no
        // earnings amount.
        TestData.signInVerified("bina@example.com", "Strong123", "Bina");
        Activity other = start(new Intent(RuntimeEnvironment.getApplication(), PageMonetizationActivity.class)
                .putExtra("pageId", "p1"));
        assertEquals("Only the Page owner can access monetization.", text(other, R.id.eligibilityText));
        assertFalse(text(other, R.id.earningsText).contains("12.50"));
    }

    @Test
    public void theInboxShowsMessagesBySenderToTheOwnerOnly() {
        page("p1", uid, "Asha Cafe");
        // Sender names are read from users/<id>/name, so the inbox rows show Bina and Chand.
        TestData.db("users/s1/name").setValue("Bina");
        TestData.db("users/s2/name").setValue("Chand");
        // Bina (s1) sent two messages, at 1000 and 3000, and Chand (s2) sent one at 2000. Bina's
        // newest message is later than Chand's, and the list shows Bina first.
        message("s1", "m1", "Hello", 1000L);
        message("s1", "m2", "Are you open?", 3000L);
        message("s2", "m3", "Price?", 2000L);
        Activity dashboard = dashboard();
        click(dashboard, R.id.inboxButton);
        Activity inbox = next(dashboard);
        ViewGroup list = inbox.findViewById(R.id.inboxContainer);
        // Messages are grouped per sender, so three messages make two rows.
        assertEquals(2, list.getChildCount());
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        assertEquals("Bina", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("2 messages", ((TextView) first.getChildAt(1)).getText().toString());
        // The row's preview is Bina's newest text. Every fixture message has read set to false,
        // and the preview carries a leading bullet.
        assertEquals("● Are you open?", ((TextView) first.getChildAt(2)).getText().toString());
        assertNotNull(withText(list.getChildAt(1), "Chand"));

        // Opened by Bina, the inbox shows the owner-only refusal and builds no rows.
        TestData.signInVerified("bina@example.com", "Strong123", "Bina");
        Activity other = start(new Intent(RuntimeEnvironment.getApplication(), PageInboxActivity.class)
                .putExtra("pageId", "p1"));
        assertEquals("Only the Page owner can read the Page inbox.", text(other, R.id.emptyText));
        assertEquals(0, ((ViewGroup) other.findViewById(R.id.inboxContainer)).getChildCount());
    }

    @Test
    public void theShopListsActiveProductsAndSearchFiltersThem() {
        // The fixture holds Red Shoes (active, stock 3), Blue Cup (active, stock 0) and Old Hat
        // (inactive). Only the two active products are listed.
        products();
        Activity shop = fromHome("Shop");
        View grid = shop.findViewById(R.id.shopProductContainer);
        assertNotNull(withText(grid, "Red Shoes"));
        assertNotNull(withText(grid, "Blue Cup"));
        assertNull(withText(grid, "Old Hat"));

        // The lowercase query "shoe" still finds "Red Shoes" and leaves out the cup.
        type(shop, R.id.shopSearchInput, "shoe");
        click(shop, R.id.shopSearchButton);
        assertNotNull(withText(grid, "Red Shoes"));
        assertNull(withText(grid, "Blue Cup"));
        // A query that matches nothing leaves the grid without products and shows the empty text.
        type(shop, R.id.shopSearchInput, "piano");
        click(shop, R.id.shopSearchButton);
        assertNull(withText(grid, "Red Shoes"));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shopEmptyText).getVisibility());
    }

    @Test
    public void leavingTheShopBeforeItsProductsArriveBuildsNoCards() {
        products();
        // Adding an image URL gives the shoes card an image to load, which is more work that could
        // finish after the activity has been destroyed.
        TestData.db("shopProducts/shoes/imageUrl").setValue("file:///shoes.png");
        ActivityController<ShopActivity> shop =
                Robolectric.buildActivity(ShopActivity.class).create().start().resume();
        // The activity is destroyed before the idle that lets the product load finish, and
        // afterwards the grid must still have no children.
        shop.pause().stop().destroy();
        TestData.idle();
        assertEquals(0, ((ViewGroup) shop.get().findViewById(R.id.shopProductContainer)).getChildCount());
    }

    @Test
    public void detailsShowTheProductAndOutOfStockCannotBeAdded() {
        products();
        Activity shop = fromHome("Shop");
        clickText(shop.findViewById(R.id.shopProductContainer), "Red Shoes");
        // The details dialog is the androidx AlertDialog, not the framework one returned by
        // alert(), so the latest dialog is cast here directly.
        androidx.appcompat.app.AlertDialog details = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The price is shown with the taka sign and two decimals: 450.0 becomes "৳ 450.00".
        assertNotNull(withText(root(details), "৳ 450.00"));
        assertNotNull(withText(root(details), "Comfortable running shoes"));
        assertTrue(details.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        details.dismiss();

        clickText(shop.findViewById(R.id.shopProductContainer), "Blue Cup");
        details = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Blue Cup has stock 0, so its add button is disabled.
        assertFalse(details.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void addToCartWritesTheCartEntry() {
        products();
        Activity shop = fromHome("Shop");
        // The card is the parent of the title view, so the "Add to Cart" button found next belongs
        // to Red Shoes alone.
        View card = withText(shop.findViewById(R.id.shopProductContainer), "Red Shoes");
        clickText((View) card.getParent(), "Add to Cart");
        // The cart entry is keyed by user and product id. A first add stores quantity 1 at the
        // product's price.
        Map<?, ?> item = (Map<?, ?>) TestData.value("shopCarts/" + uid + "/shoes");
        assertEquals("Red Shoes", item.get("name"));
        assertEquals(450.0, ((Number) item.get("unitPrice")).doubleValue(), 0);
        assertEquals(1L, ((Number) item.get("quantity")).longValue());
    }

    @Test
    public void theCartListsItemsWithQuantitiesAndTheTotal() {
        // Line totals are unit price times quantity: 450 × 2 = 900 and 100 × 1 = 100. The total
        // text then reads 3 items and 1000.00.
        cartItem("shoes", "Red Shoes", 450.0, 2);
        cartItem("cup", "Blue Cup", 100.0, 1);
        Activity shop = fromHome("Shop");
        click(shop, R.id.shopCartButton);
        Activity cart = next(shop);
        View items = cart.findViewById(R.id.cartItemContainer);
        assertNotNull(withText(items, "৳ 450.00 × 2"));
        assertNotNull(withText(items, "৳ 900.00"));
        assertNotNull(withText(items, "৳ 100.00 × 1"));
        assertEquals("মোট (3টি পণ্য): ৳ 1000.00", text(cart, R.id.cartTotalText));
    }

    // ---- steps ----

    private static Activity home() {
        // Home is built through the full lifecycle with setup(), then TestData.idle runs before
        // the screen is returned.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestData.idle();
        return home;
    }

    /**
     * Opens an entry of Home's more menu by its label and returns the activity that entry
     * launched.
     */
    private static Activity fromHome(String item) {
        HomeActivity home = (HomeActivity) home();
        home.openMoreItem(item);
        return next(home);
    }

    /**
     * Starts the Intent that Ui.nextActivity reports for the given activity and returns the new
     * screen.
     */
    private static Activity next(Activity activity) {
        return start(Ui.nextActivity(activity));
    }


    /** The owner's page p1, opened from Home's Pages list. */
    private Activity myPage() {
        // p1 is created only when missing, so a page written earlier by post() is kept. p1 must be
        // the user's only page, because the first row is opened.
        if (TestData.value("pages/p1") == null) page("p1", uid, "Asha Cafe");
        Activity pages = fromHome("Pages");
        ((ViewGroup) pages.findViewById(R.id.pagesContainer)).getChildAt(0).performClick();
        return next(pages);
    }

    /**
     * Reaches the dashboard the way the owner does, by tapping its text on p1's page.
     */
    private Activity dashboard() {
        Activity page = myPage();
        clickText(page.getWindow().getDecorView(), "Professional Dashboard");
        return next(page);
    }

    /** Another user's page, the only one listed below the user's own in Home's Pages list. */
    private static Activity visit(String pageId) {
        // Only the first row of the other-pages list is opened, so the page id is checked before
        // starting it.
        Activity pages = fromHome("Pages");
        ((ViewGroup) pages.findViewById(R.id.otherPagesContainer)).getChildAt(0).performClick();
        Intent opened = Ui.nextActivity(pages);
        assertEquals(pageId, opened.getStringExtra("pageId"));
        return start(opened);
    }

    /** Writes in the composer dialog and taps Post. */
    private static void compose(String text) {
        // Fills the first EditText of the latest dialog, taps the positive button and then calls
        // TestData.idle.
        AlertDialog dialog = alert();
        find(root(dialog), EditText.class::isInstance, EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    /** Taps the control that opens a GetContent picker and answers it with a picked document. */
    private static void pick(Activity activity, View control, String name, byte[] content) {
        // The content Uri ends in the given name. The shadow resolver is told to return the given
        // bytes whenever that Uri is opened.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + name);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        control.performClick();
        // The picker launch is read only after this idle, and it must be a GET_CONTENT request.
        TestData.idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Answers that same request with RESULT_OK and the registered Uri, so the screen reads
        // back exactly the given bytes.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        TestData.idle();
    }

    /**
     * Downloads a URL with OkHttp in one synchronous request and returns the body bytes.
     */
    private static byte[] download(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    // ---- data other devices wrote ----

    private static void page(String id, String owner, String name) {
        // Every page fixture shares the username "ashacafe", the category "Cafe" and a
        // followersCount of 0. Tests that expect follower counts write pageFollowers entries
        // instead.
        Map<String, Object> page = new HashMap<>();
        page.put("ownerId", owner);
        page.put("pageName", name);
        page.put("username", "ashacafe");
        page.put("category", "Cafe");
        page.put("description", "Tea and cakes");
        page.put("followersCount", 0);
        TestData.db("pages/" + id).setValue(page);
    }

    /** A post on the owner's page p1 as savePagePost writes it. */
    private void post(String id, String text, String type, String url, long createdAt) {
        // Creates the owner's page first when needed, so a post never sits on a missing page.
        if (TestData.value("pages/p1") == null) page("p1", uid, "Asha Cafe");
        Map<String, Object> post = new HashMap<>();
        post.put("ownerId", uid);
        post.put("text", text);
        post.put("mediaType", type);
        post.put("mediaUrl", url);
        post.put("createdAt", createdAt);
        post.put("likeCount", 0);
        post.put("commentCount", 0);
        TestData.db("pagePosts/p1/" + id).setValue(post);
    }

    /**
     * Writes one unread message to p1's inbox under pageInbox/p1/<sender>/<id>.
     */
    private static void message(String sender, String id, String text, long createdAt) {
        Map<String, Object> message = new HashMap<>();
        message.put("senderId", sender);
        message.put("text", text);
        message.put("createdAt", createdAt);
        message.put("read", false);
        TestData.db("pageInbox/p1/" + sender + "/" + id).setValue(message);
    }

    /**
     * Three products cover three cases: in stock, out of stock, and inactive.
     */
    private static void products() {
        product("shoes", "Red Shoes", "Comfortable running shoes", 450.0, 3, true);
        product("cup", "Blue Cup", "Ceramic", 100.0, 0, true);
        product("hat", "Old Hat", "Retired", 50.0, 5, false);
    }

    private static void product(String id, String name, String description, double price, long stock, boolean active) {
        Map<String, Object> product = new HashMap<>();
        product.put("name", name);
        product.put("description", description);
        product.put("category", "Goods");
        product.put("price", price);
        product.put("stock", stock);
        product.put("active", active);
        TestData.db("shopProducts/" + id).setValue(product);
    }

    /**
     * Writes one cart line for the signed-in user with an empty image URL.
     */
    private void cartItem(String id, String name, double price, long quantity) {
        Map<String, Object> item = new HashMap<>();
        item.put("productId", id);
        item.put("name", name);
        item.put("unitPrice", price);
        item.put("quantity", quantity);
        item.put("imageUrl", "");
        TestData.db("shopCarts/" + uid + "/" + id).setValue(item);
    }

    /**
     * Returns the posts under p1 in map order. When there are no posts, the list is empty, so the
     * count taken before an upload starts at 0.
     */
    private static List<Map<?, ?>> posts() {
        List<Map<?, ?>> posts = new ArrayList<>();
        Object all = TestData.value("pagePosts/p1");
        if (all != null) for (Object p : ((Map<?, ?>) all).values()) posts.add((Map<?, ?>) p);
        return posts;
    }

    /** The single child under a path. */
    private static Map<?, ?> only(String path) {
        // Asserts that the path has exactly one child and returns it. This lets tests check pushed
        // children whose keys they cannot know.
        Map<?, ?> children = (Map<?, ?>) TestData.value(path);
        assertEquals(1, children.size());
        return (Map<?, ?>) children.values().iterator().next();
    }

    // ---- reading the screen ----

    private static AlertDialog alert() {
        // Returns the most recent dialog shown, cast to the framework AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The first shown view under root whose text starts with the given text, or null. */
    private static View withText(View root, String start) {
        // Walks down from root and returns the first shown TextView whose text starts with the
        // given prefix, so "Like" also matches "Liked". Hidden views are skipped, so content left
        // over from a previous tab is not matched.
        return find(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().startsWith(start), View.class);
    }

    private static void clickText(View root, String start) {
        View view = withText(root, start);
        // Fails with the searched text when nothing matches, rather than with a null click.
        assertNotNull("nothing shows " + start, view);
        view.performClick();
        // Runs TestData.idle after the click, before the caller reads the screen or the database.
        TestData.idle();
    }

    /**
     * Depth-first search that tests the root before its children, in child order, and returns the
     * first match cast to type, or null when nothing matches.
     */
    private static <T> T find(View root, Predicate<View> test, Class<T> type) {
        if (test.test(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), test, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
