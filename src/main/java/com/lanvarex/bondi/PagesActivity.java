/*
 * Lists the pages owned by the signed-in user as tappable cards that open each page's profile.
 * onCreate wires the create-page button, shows a login message and stops when no user is signed
 * in, and otherwise calls loadMyPages. That method queries the "pages" node for children whose
 * ownerId equals the uid. Its listener stays attached, so every change to a matching page rebuilds
 * the whole list from scratch. loadOtherPages reads "pages" once and lists the other users' pages
 * below, with the same cards, so anyone can reach a page to follow or message it.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class PagesActivity extends AppCompatActivity {

    private DatabaseReference pagesRef;
    private Query myPagesQuery;
    private ValueEventListener myPagesListener;
    private LinearLayout pagesContainer;
    private LinearLayout otherPagesContainer;
    private TextView emptyText;
    /**
     * Null when nobody is signed in; loadMyPages is only reached when it holds a uid.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages);

        pagesContainer = findViewById(R.id.pagesContainer);
        otherPagesContainer = findViewById(R.id.otherPagesContainer);
        emptyText = findViewById(R.id.emptyText);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        uid = auth.getCurrentUser() != null ? auth.getCurrentUser().getUid() : null;

        // Wired before the sign-in check, so this button responds even when no user is signed in.
        findViewById(R.id.createPageButton).setOnClickListener(v -> startActivity(new Intent(PagesActivity.this, CreatePageActivity.class)));

        if (uid == null) {
            emptyText.setText("Please login first.");
            emptyText.setVisibility(TextView.VISIBLE);
            return;
        }

        pagesRef = FirebaseDatabase.getInstance().getReference("pages");
        loadMyPages();
        loadOtherPages();
    }

    @Override
    protected void onDestroy() {
        if (myPagesQuery != null && myPagesListener != null) {
            myPagesQuery.removeEventListener(myPagesListener);
        }
        super.onDestroy();
    }

    private void loadMyPages() {
        // The filter is applied in the database query, so only this user's pages are delivered,
        // and the persistent listener re-runs on every change to them.
        myPagesQuery = pagesRef.orderByChild("ownerId").equalTo(uid);
        myPagesListener = myPagesQuery
            .addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Clearing first stops each repeated callback from adding duplicate cards for
                    // pages that are already shown.
                    pagesContainer.removeAllViews();

                    // With no matching page, emptyText is shown with whatever text it already
                    // holds.
                    if (!snapshot.exists()) {
                        emptyText.setVisibility(TextView.VISIBLE);
                        return;
                    }

                    emptyText.setVisibility(TextView.GONE);

                    for (DataSnapshot item : snapshot.getChildren()) {
                        addPageCard(pagesContainer, item);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emptyText.setText("Could not load Pages.");
                    emptyText.setVisibility(TextView.VISIBLE);
                }
            });
    }

    private void loadOtherPages() {
        pagesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot item : snapshot.getChildren()) {
                    if (!uid.equals(item.child("ownerId").getValue(String.class))) {
                        addPageCard(otherPagesContainer, item);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Adds one page's card to the container.
     */
    private void addPageCard(LinearLayout container, DataSnapshot item) {
        // Captured per iteration, so each card's click listener opens its own page
        // rather than the last one in the loop.
        final String pageId = item.getKey();
        String name = item.child("pageName").getValue(String.class);
        String category = item.child("category").getValue(String.class);

        TextView text = new TextView(PagesActivity.this);
        // A missing name shows "Unnamed Page" and a missing category leaves a
        // blank middle line; for example "Cafe", null and 40 give "Cafe", an empty
        // line, then "40 followers".
        String label = (name == null ? "Unnamed Page" : name) + "\n" + (category == null ? "" : category) + "\n";
        text.setText(label);
        // Followers are the children of pageFollowers/<pageId>, counted as the page
        // profile counts them.
        FirebaseDatabase.getInstance().getReference("pageFollowers").child(pageId).get()
                .addOnSuccessListener(f -> text.setText(label + f.getChildrenCount() + " followers"));
        text.setTextSize(17);
        text.setTextColor(0xFF111111);
        text.setPadding(32, 28, 32, 28);
        text.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        text.setOnClickListener(v -> {
            Intent i = new Intent(PagesActivity.this, PageProfileActivity.class);
            i.putExtra("pageId", pageId);
            startActivity(i);
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 20);
        container.addView(text, params);
    }
}
