/*
 * Shows a page's inbox, whose id arrives as the "pageId" intent extra, and only to that page's
 * owner. onCreate checks sign-in and the id, then loadPageOwner reads pages/<pageId> once and,
 * if the signed-in uid is its ownerId (as PageMonetizationActivity checks), loadInbox reads
 * pageInbox/<pageId> once. PageProfileActivity writes there per sender:
 * pageInbox/<pageId>/<senderUid>/<pushKey> {senderId, pageId, text, createdAt, read}. Each sender
 * becomes one card, the sender with the newest message first, listing that sender's messages
 * newest first; the sender's name is filled in from users/<senderUid> when it arrives.
 */
package com.lanvarex.bondi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageInboxActivity extends AppCompatActivity {

    /**
     * Database root, set only after the session and pageId checks pass; every read in this
     * activity is a child path of it.
     */
    private DatabaseReference root;
    private String pageId;
    private String currentUserId;
    private TextView pageTitle, emptyText;
    private View progressBar;
    private LinearLayout inboxContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the session check fails, onCreate returns before setContentView, so no views,
        // listeners or reads are ever set up.
        if (!FirebaseSessionManager.requireValidSession(this)) return;
        currentUserId = FirebaseSessionManager.getCurrentUid();
        pageId = getIntent().getStringExtra("pageId");
        // A null, empty or whitespace-only id ends the activity here, so the later pages/ and
        // pageInbox/ reads always use a non-blank key.
        if (pageId == null || pageId.trim().isEmpty()) { finish(); return; }
        setContentView(R.layout.activity_page_inbox);
        root = FirebaseDatabase.getInstance().getReference();
        pageTitle = findViewById(R.id.pageTitle);
        emptyText = findViewById(R.id.emptyText);
        progressBar = findViewById(R.id.progressBar);
        inboxContainer = findViewById(R.id.inboxContainer);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        loadPageOwner();
    }

    private void loadPageOwner() {
        // The spinner stays up through both reads and is hidden only by showEmpty or by a
        // successful inbox load.
        progressBar.setVisibility(View.VISIBLE);
        root.child("pages").child(pageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                // The title is set before the owner check, so non-owners still see the page name;
                // with no pageName it reads "Page · Inbox".
                pageTitle.setText(value(snapshot, "pageName", "Page") + " · Inbox");
                // A missing ownerId matches no uid, so nobody but a recorded owner gets past here.
                if (!currentUserId.equals(value(snapshot, "ownerId", ""))) {
                    showEmpty("Only the Page owner can read the Page inbox.");
                    return;
                }
                loadInbox();
            }
            @Override public void onCancelled(DatabaseError error) { showEmpty("Unable to load Page."); }
        });
    }

    private void loadInbox() {
        root.child("pageInbox").child(pageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                List<DataSnapshot> senders = new ArrayList<>();
                // Only senders with child nodes are kept, so every card shows at least one message
                // and a lone value under a sender key is ignored.
                for (DataSnapshot sender : snapshot.getChildren()) if (sender.hasChildren()) senders.add(sender);
                if (senders.isEmpty()) { showEmpty("No messages yet."); return; }
                // Comparing b before a sorts newest first: senders whose newest createdAt values
                // are 500 and 900 give the 900 card first. Senders with no usable timestamps score
                // 0 and go last.
                Collections.sort(senders, (a, b) -> Long.compare(newest(b), newest(a)));
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                // Removes any cards already in the container before the sorted cards are added.
                inboxContainer.removeAllViews();
                for (DataSnapshot sender : senders) addSenderCard(sender);
            }
            @Override public void onCancelled(DatabaseError error) { showEmpty("Could not load inbox."); }
        });
    }

    /**
     * One card per sender: a header with the sender's name and message count, then each message
     * with its time; unread ones are marked with a dot.
     */
    private void addSenderCard(DataSnapshot sender) {
        List<DataSnapshot> messages = new ArrayList<>();
        for (DataSnapshot message : sender.getChildren()) messages.add(message);
        // Messages are also sorted newest first; one with a missing or non-numeric createdAt
        // counts as 0 and falls to the bottom.
        Collections.sort(messages, (a, b) -> Long.compare(time(b), time(a)));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));

        TextView header = text("Bondi user", 17, Color.rgb(17, 17, 17));
        header.setTypeface(null, Typeface.BOLD);
        card.addView(header);
        // A single message reads "1 message" and any other count gets the plural form.
        TextView count = text(messages.size() + (messages.size() == 1 ? " message" : " messages"), 13, Color.rgb(101, 103, 107));
        card.addView(count);
        // The name lookup runs on its own. The card shows "Bondi user" until it answers and keeps
        // it on failure or a missing name. Each listener holds its own header, so replies arriving
        // out of order still reach the right card.
        root.child("users").child(sender.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { header.setText(value(snapshot, "name", "Bondi user")); }
            @Override public void onCancelled(DatabaseError error) { }
        });

        for (DataSnapshot message : messages) {
            // Only an explicit false counts as unread; a missing read value or true shows no dot.
            boolean unread = Boolean.FALSE.equals(message.child("read").getValue(Boolean.class));
            TextView body = text((unread ? "● " : "") + value(message, "text", ""), 16, Color.rgb(17, 17, 17));
            body.setPadding(0, dp(10), 0, 0);
            card.addView(body);
            long time = time(message);
            // A time of 0 means no usable createdAt, so that message gets no relative-time line.
            if (time > 0) card.addView(text(DateUtils.getRelativeTimeSpanString(time).toString(), 12, Color.rgb(138, 141, 145)));
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        inboxContainer.addView(card, params);
    }

    /**
     * Shared end state for every failure or empty case; it leaves any cards already in the
     * container in place.
     */
    private void showEmpty(String message) {
        progressBar.setVisibility(View.GONE);
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * A missing child gives the fallback, which is how absent names, titles and ownerIds get their
     * defaults.
     */
    private String value(DataSnapshot s, String key, String fallback) { String v = s.child(key).getValue(String.class); return v == null ? fallback : v; }
    /**
     * The maximum starts at 0, so a sender with no usable timestamps scores 0.
     */
    private long newest(DataSnapshot sender) { long max = 0; for (DataSnapshot m : sender.getChildren()) max = Math.max(max, time(m)); return max; }
    /**
     * Accepts any stored Number and truncates it to a long; anything else, including a missing
     * value, becomes 0.
     */
    private long time(DataSnapshot message) { Object v = message.child("createdAt").getValue(); return v instanceof Number ? ((Number) v).longValue() : 0L; }
    /**
     * Rounds to the nearest pixel: at density 1.5, dp(10) is 15 + 0.5 = 15.5, which casts to 15.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
