/*
 * Runs the signed-in user's friends screen on top of Firebase Realtime Database. It shows incoming
 * friend requests, people suggestions narrowed by a search box, online friends, and a friends
 * list. onCreate reads the intent extras and closes the screen when nobody is signed in. Otherwise
 * it either starts live listeners on the user's friends, sent requests, every user and incoming
 * requests, plus a one-time read of dismissed suggestions, or, when a profile owner id is passed,
 * only lists that owner's friends. Each listener rewrites one of the shared sets or lists and then
 * redraws the tab held in currentTab. Requests are kept as FriendRequestManager keeps them, under
 * friendRequests and sentFriendRequests: accept and delete go through it, while send and dismiss
 * write directly and patch the local state once the write completes.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the screen's view references and in-memory state in fields, because asynchronous database
 * callbacks and click listeners all read and change the same sets and lists.
 */
public class FriendsActivity extends AppCompatActivity {

    /**
     * Values stored in currentTab. Suggestions and active friends both draw into
     * peopleSuggestionContainer, while the friends tab draws into yourFriendsContainer.
     * refreshCurrentTab treats any value other than TAB_ACTIVE and TAB_FRIENDS as suggestions.
     */
    private static final int TAB_SUGGESTIONS = 0;
    private static final int TAB_ACTIVE = 1;
    private static final int TAB_FRIENDS = 2;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference rootReference;
    private DatabaseReference usersReference;

    private String currentUserId;
    /**
     * An empty value means the screen belongs to the signed-in user. A non-empty value comes from
     * the PROFILE_USER_ID extra and limits the screen to listing that user's friends.
     */
    private String profileOwnerId = "";

    private TextView backButton;
    private TextView friendSearchButton;
    private EditText friendSearchEditText;

    private TextView activeFriendsButton;
    private TextView suggestionsButton;
    private TextView yourFriendsButton;

    private LinearLayout friendRequestContainer;
    private LinearLayout peopleSuggestionContainer;
    private LinearLayout yourFriendsContainer;

    private TextView friendRequestTitle;
    private TextView emptyFriendRequestText;
    private View friendRequestProgressBar;

    /**
     * Every user under the users node except the signed-in one, rebuilt on each change of that
     * node. It is the source for both the suggestions tab and the active friends tab.
     */
    private final ArrayList<User> allUsers = new ArrayList<>();
    /**
     * The part of allUsers left after filterUsers drops friends, dismissed suggestions and users
     * that don't match the search. showSuggestions draws only from this list.
     */
    private final ArrayList<User> filteredUsers = new ArrayList<>();

    /**
     * Friend uids taken from the keys of a friends node; the values stored there are ignored.
     * loadMyFriends fills it, acceptFriendRequest adds to it, and showYourFriends replaces it with
     * the friends of whichever user that tab targets.
     */
    private final Set<String> friendIds = new HashSet<>();
    /**
     * Uids the signed-in user has already sent requests to. addUserCard reads it to show
     * "Requested", and sendFriendRequest reads it to refuse a second send.
     */
    private final Set<String> sentRequestIds = new HashSet<>();
    /**
     * Uids the user hid with a card's remove button. It is loaded once at startup, grows locally
     * in removeSuggestion, and keeps these users out of suggestions.
     */
    private final Set<String> removedSuggestionIds = new HashSet<>();

    /**
     * Search text handed over through the SEARCH_QUERY extra. setupSearch puts it into the search
     * box.
     */
    private String initialSearchQuery = "";

    /**
     * Starts on suggestions. onCreate switches to the friends tab when a profile owner is given,
     * and filterUsers switches back to suggestions whenever the search text is non-empty.
     */
    private int currentTab = TAB_SUGGESTIONS;

    /**
     * Live listeners attached by this screen, each with the reference it listens on, so they can
     * be detached when the screen is destroyed.
     */
    private final Map<ValueEventListener, DatabaseReference> liveListeners = new HashMap<>();

    /**
     * Bumped on every incoming-requests delivery; sender reads started for an older delivery
     * skip adding their rows.
     */
    private int friendRequestGeneration = 0;

    /**
     * Bumped on every showYourFriends call; reads started for an older call skip adding cards.
     */
    private int yourFriendsGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);

        // Extras are read before the views are looked up because setupSearch and the tab choice
        // below depend on them.
        if (getIntent() != null) {
            String query = getIntent().getStringExtra("SEARCH_QUERY");

            if (query != null) {
                initialSearchQuery = query;
            }
        }

        if (getIntent() != null) {
            String viewUserId = getIntent().getStringExtra("PROFILE_USER_ID");

            // An id that is blank after trimming counts as absent, so "  " keeps the signed-in
            // user's own view.
            if (viewUserId != null && !viewUserId.trim().isEmpty()) {
                profileOwnerId = viewUserId.trim();
                currentTab = TAB_FRIENDS;
            }
        }

        backButton = findViewById(R.id.backButton);
        friendSearchButton = findViewById(R.id.friendSearchButton);
        friendSearchEditText = findViewById(R.id.friendSearchEditText);

        activeFriendsButton = findViewById(R.id.activeFriendsButton);
        suggestionsButton = findViewById(R.id.suggestionsButton);
        yourFriendsButton = findViewById(R.id.yourFriendsButton);

        friendRequestTitle = findViewById(R.id.friendRequestTitle);
        emptyFriendRequestText = findViewById(R.id.emptyFriendRequestText);
        friendRequestProgressBar = findViewById(R.id.friendRequestProgressBar);

        friendRequestContainer = findViewById(R.id.friendRequestContainer);
        peopleSuggestionContainer = findViewById(R.id.peopleSuggestionContainer);
        yourFriendsContainer = findViewById(R.id.yourFriendsContainer);

        firebaseAuth = FirebaseAuth.getInstance();

        // With no signed-in user the screen shows a toast and closes. The return stops getUid from
        // being called on null and keeps any listener from being attached.
        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(this, "Login করুন", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        currentUserId = firebaseAuth.getCurrentUser().getUid();
        rootReference = FirebaseDatabase.getInstance().getReference();
        usersReference = rootReference.child("users");
        setupButtons();
        // setText inside setupSearch runs before its TextWatcher is added, so the first query is
        // not filtered here. It takes effect when loadUsers calls filterUsers with the box text.
        setupSearch();

        // In own-page mode all five loads start at once, and their order does not matter because
        // every callback redraws the current tab when it arrives. Profile mode loads nothing but
        // the owner's friends, so requests and suggestions stay empty.
        if (profileOwnerId.isEmpty()) {
            loadMyFriends();
            loadSentRequests();
            loadRemovedSuggestions();
            loadUsers();
            loadFriendRequests();
        } else {
            showYourFriends();
        }
    }

    @Override
    protected void onDestroy() {
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : liveListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        liveListeners.clear();
        super.onDestroy();
    }

    private void listen(DatabaseReference reference, ValueEventListener listener) {
        liveListeners.put(listener, reference);
        reference.addValueEventListener(listener);
    }

    /**
     * Wires the header and tab buttons. Each view is checked for null, so a layout without one of
     * them still opens.
     */
    private void setupButtons() {
        if (backButton != null) {
            backButton.setOnClickListener(view -> finish());
        }
        if (friendSearchButton != null) {
            // Toggles the search box. Hiding it does not clear its text, so the last filter stays
            // in effect.
            friendSearchButton.setOnClickListener(view -> {
                if (friendSearchEditText == null) {
                    return;
                }
                if (friendSearchEditText.getVisibility() == View.VISIBLE) {
                    friendSearchEditText.setVisibility(View.GONE);
                } else {
                    friendSearchEditText.setVisibility(View.VISIBLE);
                    friendSearchEditText.requestFocus();
                }
            });
        }
        if (activeFriendsButton != null) {
            activeFriendsButton.setOnClickListener(view -> {
                currentTab = TAB_ACTIVE;
                showActiveFriends();
            });
        }
        if (suggestionsButton != null) {
            // Re-runs filterUsers instead of calling showSuggestions directly, so filteredUsers is
            // rebuilt against the current friend and dismissed sets first.
            suggestionsButton.setOnClickListener(view -> {
                currentTab = TAB_SUGGESTIONS;
                filterUsers(getSearchText());
            });
        }
        if (yourFriendsButton != null) {
            // Each tap reads the target user's friends node again rather than reusing earlier
            // results.
            yourFriendsButton.setOnClickListener(view -> {
                currentTab = TAB_FRIENDS;
                showYourFriends();
            });
        }
    }

    /**
     * Prefills the search box from initialSearchQuery when that text is non-blank, then filters
     * suggestions on every edit.
     */
    private void setupSearch() {
        if (friendSearchEditText == null) {
            return;
        }
        if (initialSearchQuery != null && !initialSearchQuery.trim().isEmpty()) {
            friendSearchEditText.setVisibility(View.VISIBLE);
            friendSearchEditText.setText(initialSearchQuery);
            // Places the cursor after the prefilled text so typing continues from its end.
            friendSearchEditText.setSelection(friendSearchEditText.length());
        }

        friendSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s == null ? "" : s.toString();
                filterUsers(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns the raw, untrimmed text, or "" when the box is missing from the layout. filterUsers
     * does the trimming.
     */
    private String getSearchText() {
        if (friendSearchEditText == null) {
            return "";
        }
        return friendSearchEditText.getText().toString();
    }

    /**
     * Live listener on the signed-in user's friends node. Each change replaces friendIds with the
     * node's keys and redraws the current tab.
     */
    private void loadMyFriends() {
        if (currentUserId == null) {
            return;
        }

        listen(usersReference
                .child(currentUserId)
                .child("friends"), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Clearing first makes a removed friend disappear on the next delivery
                        // instead of lingering in the set.
                        friendIds.clear();
                        for (DataSnapshot friendSnapshot : snapshot.getChildren()) {
                            String friendId = friendSnapshot.getKey();
                            if (friendId == null || friendId.trim().isEmpty()) {
                                continue;
                            }
                            friendIds.add(friendId);
                        }
                        // Calls refreshCurrentTab, not filterUsers, so filteredUsers is not
                        // rebuilt here. showSuggestions checks friendIds again itself, so new
                        // friends still drop out.
                        refreshCurrentTab();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e("FriendsActivity", "loadMyFriends: " + error.getMessage());
                    }
                });
    }

    private void loadSentRequests() {
        if (currentUserId == null) {
            return;
        }

        // The set is emptied when the listener is attached, and the callback empties it again on
        // every delivery so requests withdrawn elsewhere are dropped.
        sentRequestIds.clear();

        listen(rootReference
                .child("sentFriendRequests")
                .child(currentUserId), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        sentRequestIds.clear();
                        for (DataSnapshot requestSnapshot : snapshot.getChildren()) {
                            String sentUserId = requestSnapshot.getKey();
                            if (sentUserId == null || sentUserId.trim().isEmpty()) {
                                continue;
                            }
                            sentRequestIds.add(sentUserId);
                        }
                        refreshCurrentTab();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e("FriendsActivity", "loadSentRequests: " + error.getMessage());
                    }
                });
    }

    /**
     * Reads the dismissed list once instead of listening, so dismissals made elsewhere after
     * startup only appear on the next launch. Dismissals made on this screen are added directly by
     * removeSuggestion.
     */
    private void loadRemovedSuggestions() {
        if (currentUserId == null || currentUserId.trim().isEmpty()) {
            return;
        }

        usersReference
                .child(currentUserId)
                .child("removedSuggestions")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        removedSuggestionIds.clear();
                        for (DataSnapshot removedSnapshot : snapshot.getChildren()) {
                            String removedId = removedSnapshot.getKey();

                            if (removedId == null || removedId.trim().isEmpty()) {
                                continue;
                            }
                            removedSuggestionIds.add(removedId);
                        }
                        // filteredUsers may have been built before this set arrived.
                        // showSuggestions filters on removedSuggestionIds again, so redrawing is
                        // enough.
                        refreshCurrentTab();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e("FriendsActivity", "loadRemovedSuggestions: " + error.getMessage());
                    }
                });
    }

    /**
     * Live listener on the whole users node. Every change anywhere under it, presence included,
     * rebuilds allUsers and re-filters, which keeps the active friends count and the online labels
     * current.
     */
    private void loadUsers() {
        listen(usersReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                allUsers.clear();
                for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                    String uid = userSnapshot.getKey();
                    if (uid == null || uid.trim().isEmpty()) {
                        continue;
                    }

                    // The signed-in user is never added, so no one is suggested to themselves.
                    if (uid.equals(currentUserId)) {
                        continue;
                    }

                    // Name fallback chain: name, then displayName, then "Unknown User". Values are
                    // trimmed first, so a name of "  " counts as empty and falls through to
                    // displayName.
                    String name = getStringValue(userSnapshot, "name");
                    if (name.isEmpty()) {
                        name = getStringValue(userSnapshot, "displayName");
                    }
                    if (name.isEmpty()) {
                        name = "Unknown User";
                    }

                    String email = getStringValue(userSnapshot, "email");

                    // The photo URL falls back from profilePhoto to profileImage. If both are
                    // empty, loadImage later shows the system placeholder.
                    String profilePhoto = getStringValue(userSnapshot, "profilePhoto");
                    if (profilePhoto.isEmpty()) {
                        profilePhoto = getStringValue(userSnapshot, "profileImage");
                    }

                    User user = new User(uid, name, email, profilePhoto, 0);
                    
                    // A missing presence/online value counts as offline.
                    Boolean online = userSnapshot.child("presence").child("online").getValue(Boolean.class);
                    user.setOnline(online != null && online);
                    
                    // lastSeen is only set when present, so a user without it keeps whatever
                    // default User gives.
                    Long lastSeen = userSnapshot.child("presence").child("lastSeen").getValue(Long.class);
                    if (lastSeen != null) {
                        user.setLastSeen(lastSeen);
                    }

                    allUsers.add(user);
                }
                // Re-applies the current box text so suggestions reflect the new data without
                // changing what the user typed.
                filterUsers(getSearchText());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(FriendsActivity.this, "Users load failed", Toast.LENGTH_LONG).show();
                Log.e("FriendsActivity", "loadUsers: " + error.getMessage());
            }
        });
    }

    /**
     * Returns the child's string value trimmed, or "" when it is missing. Callers can then test
     * isEmpty without any null checks.
     */
    private String getStringValue(DataSnapshot userSnapshot, String key) {
        String value = userSnapshot.child(key).getValue(String.class);
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Rebuilds filteredUsers from allUsers, skipping self, friends and dismissed users. For
     * example, typing " Ra" gives the search "ra": a user named "Rahim" is kept, and an empty
     * search keeps everyone who is left.
     */
    private void filterUsers(String keyword) {
        filteredUsers.clear();
        String search;

        if (keyword == null) {
            search = "";
        } else {
            search = keyword.trim().toLowerCase(Locale.ROOT);
        }

        for (User user : allUsers) {
            if (user == null) {
                continue;
            }

            String uid = user.getUid();

            if (uid == null || uid.trim().isEmpty()) {
                continue;
            }

            if (uid.equals(currentUserId)) {
                continue;
            }

            if (friendIds.contains(uid)) {
                continue;
            }
            
            if (removedSuggestionIds.contains(uid)) {
                continue;
            }

            String name = user.getName();
            String email = user.getEmail();

            if (name == null) {
                name = "";
            }
            if (email == null) {
                email = "";
            }

            String uidLower = uid.toLowerCase(Locale.ROOT);
            String nameLower = name.toLowerCase(Locale.ROOT);
            String emailLower = email.toLowerCase(Locale.ROOT);

            // A user is kept when the search appears as a substring of the name, email or uid,
            // ignoring case. Locale.ROOT keeps lowercasing independent of the device language.
            if (!search.isEmpty()) {
                boolean matchesName = nameLower.contains(search);
                boolean matchesEmail = emailLower.contains(search);
                boolean matchesUid = uidLower.contains(search);

                if (!matchesName && !matchesEmail && !matchesUid) {
                    continue;
                }
            }

            filteredUsers.add(user);
        }
        // Non-empty search forces the suggestions tab. An empty search leaves the tab unchanged,
        // so clearing the box doesn't move the user.
        if (!search.isEmpty()) {
            currentTab = TAB_SUGGESTIONS;
        }
        refreshCurrentTab();
    }

    /**
     * Single redraw point for every callback. The isFinishing check skips drawing when a database
     * callback arrives after the screen has started closing.
     */
    private void refreshCurrentTab() {
        if (isFinishing()) {
            return;
        }
        if (currentTab == TAB_ACTIVE) {
            showActiveFriends();
        } else if (currentTab == TAB_FRIENDS) {
            showYourFriends();
        } else {
            showSuggestions();
        }
    }

    /**
     * Live listener on incoming requests. It shows the spinner until the first delivery, then
     * rebuilds the rows of the pending requests on every change.
     */
    private void loadFriendRequests() {
        if (currentUserId == null) {
            return;
        }

        if (friendRequestProgressBar != null) {
            friendRequestProgressBar.setVisibility(View.VISIBLE);
        }

        listen(rootReference
                .child("friendRequests")
                .child(currentUserId), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        friendRequestGeneration++;
                        if (friendRequestProgressBar != null) {
                            friendRequestProgressBar.setVisibility(View.GONE);
                        }
                        if (friendRequestContainer != null) {
                            // All rows are removed on each delivery before being rebuilt, so an
                            // accepted or deleted request that vanished remotely disappears too.
                            friendRequestContainer.removeAllViews();
                        }

                        // The first pass only counts valid keys, so the title and the empty
                        // message are set at once, before any of the asynchronous sender reads
                        // finish.
                        int count = 0;

                        for (DataSnapshot requestSnapshot : snapshot.getChildren()) {
                            String uid = requestSnapshot.getKey();
                            if (uid == null || uid.trim().isEmpty()
                                    || !"pending".equals(requestSnapshot.child("status").getValue())) {
                                continue;
                            }
                            count++;
                        }
                        if (friendRequestTitle != null) {
                            friendRequestTitle.setText("Friend requests (" + count + ")");
                        }

                        // With no requests the empty message is shown and the container stays
                        // cleared. Returning skips the second pass.
                        if (count == 0) {
                            if (emptyFriendRequestText != null) {
                                emptyFriendRequestText.setVisibility(View.VISIBLE);
                            }
                            return;
                        }

                        if (emptyFriendRequestText != null) {
                            emptyFriendRequestText.setVisibility(View.GONE);
                        }
                        // The second pass starts one single read per sender. Rows are appended as
                        // those reads finish, so their order follows response order, not key
                        // order.
                        for (DataSnapshot requestSnapshot : snapshot.getChildren()) {
                            String uid = requestSnapshot.getKey();
                            if (uid == null || uid.trim().isEmpty()
                                    || !"pending".equals(requestSnapshot.child("status").getValue())) {
                                continue;
                            }
                            loadRequestUser(uid);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if (friendRequestProgressBar != null) {
                            friendRequestProgressBar.setVisibility(View.GONE);
                        }
                        Toast.makeText(FriendsActivity.this, "Friend requests load failed", Toast.LENGTH_SHORT).show();
                        Log.e("FriendsActivity", "loadFriendRequests: " + error.getMessage());
                    }
                });
    }

    /**
     * Reads the sender's user node once to get a display name, falling back to "User", and a photo
     * before adding the request row.
     */
    private void loadRequestUser(String senderUid) {
        if (senderUid == null || senderUid.trim().isEmpty()) {
            return;
        }
        final int generation = friendRequestGeneration;
        usersReference.child(senderUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (generation != friendRequestGeneration) {
                    return;
                }
                String name = getStringValue(snapshot, "name");
                if (name.isEmpty()) {
                    name = getStringValue(snapshot, "displayName");
                }
                if (name.isEmpty()) {
                    name = "User";
                }
                String profilePhoto = getStringValue(snapshot, "profilePhoto");
                if (profilePhoto.isEmpty()) {
                    profilePhoto = getStringValue(snapshot, "profileImage");
                }
                addFriendRequestView(senderUid, name, profilePhoto);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("FriendsActivity", "loadRequestUser: " + error.getMessage());
            }
        });
    }

    /**
     * Inflates one request row with attachToRoot false and adds it at the end. Each button
     * captures the sender uid and its own row, so an action removes exactly that row.
     */
    private void addFriendRequestView(String senderUid, String name, String profilePhoto) {
        if (friendRequestContainer == null) {
            return;
        }
        View requestView = LayoutInflater.from(this)
                .inflate(R.layout.item_friend_request, friendRequestContainer, false);

        ImageView imageView = requestView.findViewById(R.id.userProfileImage);
        TextView nameText = requestView.findViewById(R.id.userName);

        Button confirmButton = requestView.findViewById(R.id.confirmButton);
        Button deleteButton = requestView.findViewById(R.id.deleteButton);
        if (nameText != null) {
            nameText.setText(name);
        }
        loadImage(imageView, profilePhoto);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(view -> acceptFriendRequest(senderUid, requestView));
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(view -> deleteFriendRequest(senderUid, requestView));
        }
        friendRequestContainer.addView(requestView);
    }

    /**
     * Accepts through FriendRequestManager, as the requests screen does; the request and friends
     * listeners then drop the row and the new friend's suggestion.
     */
    private void acceptFriendRequest(String senderUid, View requestView) {
        if (senderUid == null || senderUid.trim().isEmpty()) {
            return;
        }
        new FriendRequestManager(this).acceptFriendRequest(currentUserId, senderUid);
    }

    /**
     * Rejects through FriendRequestManager, which clears both request entries.
     */
    private void deleteFriendRequest(String senderUid, View requestView) {
        if (senderUid == null || senderUid.trim().isEmpty()) {
            return;
        }
        new FriendRequestManager(this).rejectFriendRequest(currentUserId, senderUid);
    }

    /**
     * Redraws suggestions from filteredUsers. It checks friendIds and removedSuggestionIds again
     * because those sets can change after filteredUsers was built, for example after an accept.
     */
    private void showSuggestions() {
        if (peopleSuggestionContainer == null) {
            return;
        }
        peopleSuggestionContainer.removeAllViews();

        for (User user : filteredUsers) {
            if (user == null) {
                continue;
            }
            String uid = user.getUid();
            if (uid == null || uid.trim().isEmpty()) {
                continue;
            }
            if (friendIds.contains(uid)) {
                continue;
            }
            if (removedSuggestionIds.contains(uid)) {
                continue;
            }

            addUserCard(peopleSuggestionContainer, user, false);
        }
    }

    /**
     * Scans allUsers rather than filteredUsers, because filteredUsers has already dropped every
     * friend. It reuses the suggestions container.
     */
    private void showActiveFriends() {
        if (peopleSuggestionContainer == null) {
            return;
        }
        peopleSuggestionContainer.removeAllViews();

        int activeCount = 0;

        for (User user : allUsers) {
            if (user == null) {
                continue;
            }
            String uid = user.getUid();
            if (uid == null || uid.trim().isEmpty()) {
                continue;
            }
            
            // Only show if they are friends AND online
            if (friendIds.contains(uid) && user.isOnline()) {
                activeCount++;
                addUserCard(peopleSuggestionContainer, user, true);
            }
        }

        if (activeFriendsButton != null) {
            // The label is only refreshed while this tab is drawn. For example, three online
            // friends give "🟢 3 active".
            activeFriendsButton.setText("🟢 " + activeCount + " active");
        }
    }

    /**
     * Lists the friends of the profile owner, or of the signed-in user when no owner is set. One
     * read gets the uids, and each friend's card comes from its own later read.
     */
    private void showYourFriends() {
        if (yourFriendsContainer == null) {
            return;
        }

        // The container is cleared right away, so the list appears card by card as the per-friend
        // reads finish.
        yourFriendsContainer.removeAllViews();
        final int generation = ++yourFriendsGeneration;
        String targetUserId;
        if (profileOwnerId.isEmpty()) {
            targetUserId = currentUserId;
        } else {
            targetUserId = profileOwnerId;
        }

        if (targetUserId == null || targetUserId.trim().isEmpty()) {
            return;
        }
        usersReference
                .child(targetUserId)
                .child("friends")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (generation != yourFriendsGeneration) {
                            return;
                        }
                        // friendIds is replaced by the target user's friends, so on a profile page
                        // the suggestion and add-button checks use that user's friends until
                        // loadMyFriends delivers again.
                        friendIds.clear();
                        int count = 0;

                        for (DataSnapshot friendSnapshot : snapshot.getChildren()) {
                            String friendUid = friendSnapshot.getKey();
                            if (friendUid == null || friendUid.trim().isEmpty()) {
                                continue;
                            }
                            // The signed-in user is skipped and not counted. If the owner's only
                            // friend is the viewer, the "No friends yet" message appears.
                            if (friendUid.equals(currentUserId)) {
                                continue;
                            }
                            friendIds.add(friendUid);
                            count++;
                            loadFriendUserForYourFriends(friendUid);
                        }

                        // The wording differs by mode: "You have no friends yet" on your own page
                        // and "No friends yet" on someone else's.
                        if (count == 0) {
                            TextView emptyText = new TextView(FriendsActivity.this);

                            emptyText.setText(profileOwnerId.isEmpty() ? "You have no friends yet" : "No friends yet");
                            emptyText.setTextSize(17);
                            emptyText.setTextColor(Color.GRAY);
                            emptyText.setGravity(Gravity.CENTER);
                            emptyText.setPadding(20, 40, 20, 40);

                            yourFriendsContainer.addView(emptyText);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(FriendsActivity.this, "Friends load failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Builds a full User, presence included, so the card shows "Active now" or "Offline". Passing
     * true hides the add and remove buttons.
     */
    private void loadFriendUserForYourFriends(String friendUid) {
        if (friendUid == null || friendUid.trim().isEmpty()) {
            return;
        }
        final int generation = yourFriendsGeneration;

        usersReference.child(friendUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = getStringValue(snapshot, "name");
                if (name.isEmpty()) {
                    name = getStringValue(snapshot, "displayName");
                }
                if (name.isEmpty()) {
                    name = "User";
                }
                String email = getStringValue(snapshot, "email");
                String profilePhoto = getStringValue(snapshot, "profilePhoto");
                if (profilePhoto.isEmpty()) {
                    profilePhoto = getStringValue(snapshot, "profileImage");
                }
                User user = new User(friendUid, name, email, profilePhoto, 0);
                
                Boolean online = snapshot.child("presence").child("online").getValue(Boolean.class);
                user.setOnline(online != null && online);
                
                Long lastSeen = snapshot.child("presence").child("lastSeen").getValue(Long.class);
                if (lastSeen != null) {
                    user.setLastSeen(lastSeen);
                }

                if (generation == yourFriendsGeneration) {
                    addUserCard(yourFriendsContainer, user, true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("FriendsActivity", "loadFriendUserForYourFriends: " + error.getMessage());
            }
        });
    }

    /**
     * Builds the same User from one read of the friend's node and appends its card to
     * yourFriendsContainer in friend-list mode, logging under its own tag on failure.
     */
    private void loadFriendUser(String friendUid) {
        if (friendUid == null || friendUid.trim().isEmpty()) {
            return;
        }

        usersReference.child(friendUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = getStringValue(snapshot, "name");
                if (name.isEmpty()) {
                    name = getStringValue(snapshot, "displayName");
                }
                if (name.isEmpty()) {
                    name = "User";
                }

                String email = getStringValue(snapshot, "email");
                String profilePhoto = getStringValue(snapshot, "profilePhoto");
                if (profilePhoto.isEmpty()) {
                    profilePhoto = getStringValue(snapshot, "profileImage");
                }

                User user = new User(friendUid, name, email, profilePhoto, 0);
                
                Boolean online = snapshot.child("presence").child("online").getValue(Boolean.class);
                user.setOnline(online != null && online);
                
                Long lastSeen = snapshot.child("presence").child("lastSeen").getValue(Long.class);
                if (lastSeen != null) {
                    user.setLastSeen(lastSeen);
                }

                addUserCard(yourFriendsContainer, user, true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("FriendsActivity", "loadFriendUser: " + error.getMessage());
            }
        });
    }

    /**
     * Inflates one person card. When isFriendList is true, both action buttons are hidden.
     * Otherwise the add button reflects the friendship state and a remove button dismisses the
     * suggestion.
     */
    private void addUserCard(LinearLayout container, User user, boolean isFriendList) {
        if (container == null || user == null) {
            return;
        }
        View itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_friend, container, false);

        ImageView imageView = itemView.findViewById(R.id.userProfileImage);

        TextView nameText = itemView.findViewById(R.id.userName);
        TextView statusText = itemView.findViewById(R.id.userStatus);

        Button addButton = itemView.findViewById(R.id.addFriendButton);
        Button deleteButton = itemView.findViewById(R.id.removeButton);

        if (nameText != null) {
            String name = user.getName();
            if (name == null || name.trim().isEmpty()) {
                name = "User";
            }
            nameText.setText(name);
        }

        if (statusText != null) {
            if (user.isOnline()) {
                statusText.setText("🟢 Active now");
            } else {
                statusText.setText("Offline");
            }
        }
        loadImage(imageView, user.getProfilePhoto());
        if (addButton != null) {
            if (isFriendList) {
                addButton.setVisibility(View.GONE);
            } else {
                addButton.setVisibility(View.VISIBLE);
                String uid = user.getUid();
                // State precedence is friends, then requested, then add. A click listener is
                // attached only in the enabled "Add Friend" state.
                if (friendIds.contains(uid)) {
                    addButton.setText("Friends");
                    addButton.setEnabled(false);
                } else if (sentRequestIds.contains(uid)) {
                    addButton.setText("Requested");
                    addButton.setEnabled(false);
                } else {
                    addButton.setText("Add Friend");
                    addButton.setEnabled(true);
                    // The button itself is passed along so sendFriendRequest can update this card
                    // in place without a redraw.
                    addButton.setOnClickListener(view -> sendFriendRequest(uid, addButton));
                }
            }
        }
        if (deleteButton != null) {
            if (isFriendList) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(true);
                // The card and its container are passed so removeSuggestion can take this view off
                // the screen at once.
                deleteButton.setOnClickListener(view -> removeSuggestion(user, itemView, container));
            }
        }
        // Tapping anywhere on the card opens that user's profile, whichever mode the card is in.
        itemView.setOnClickListener(view -> openProfile(user.getUid()));
        container.addView(itemView);
    }

    /**
     * Hides the suggestion locally before saving. It updates the set, filteredUsers and the view
     * first, then writes removedSuggestions. If the write fails, the uid is taken out of the set
     * and the list is rebuilt so the card comes back.
     */
    private void removeSuggestion(User user, View itemView, LinearLayout container) {
        if (user == null) {
            return;
        }

        String uid = user.getUid();

        if (uid == null || uid.trim().isEmpty()) {
            return;
        }

        if (currentUserId == null || currentUserId.trim().isEmpty()) {
            return;
        }

        removedSuggestionIds.add(uid);

        // Walks backwards so remove(index) never shifts an unvisited entry, which also removes
        // every duplicate of the uid.
        for (int index = filteredUsers.size() - 1; index >= 0; index--) {
            User savedUser = filteredUsers.get(index);

            if (savedUser == null) {
                continue;
            }

            if (uid.equals(savedUser.getUid())) {
                filteredUsers.remove(index);
            }
        }

        if (container != null && itemView != null) {
            container.removeView(itemView);
        }

        usersReference
                .child(currentUserId)
                .child("removedSuggestions")
                .child(uid)
                .setValue(true)
                .addOnSuccessListener(aVoid -> {
                    Toast.makeText(FriendsActivity.this, "Removed", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    // Undoes the local dismissal. filterUsers then rebuilds filteredUsers from
                    // allUsers so the user reappears.
                    removedSuggestionIds.remove(uid);
                    filterUsers(getSearchText());
                    Toast.makeText(FriendsActivity.this, "Remove save করা যায়নি", Toast.LENGTH_SHORT).show();
                    Log.e("FriendsActivity", "removeSuggestion: " + e.getMessage());
                });
    }

    /**
     * Rejects blank ids, self-requests, existing friends and already-sent requests. It disables
     * the button during the write so repeated taps can't send twice.
     */
    private void sendFriendRequest(String targetUid, Button addButton) {
        if (targetUid == null || targetUid.trim().isEmpty()) {
            return;
        }
        if (currentUserId == null || currentUserId.trim().isEmpty()) {
            return;
        }
        if (targetUid.equals(currentUserId)) {
            return;
        }
        if (friendIds.contains(targetUid)) {
            Toast.makeText(FriendsActivity.this, "Already friends", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sentRequestIds.contains(targetUid)) {
            Toast.makeText(FriendsActivity.this, "Request already sent", Toast.LENGTH_SHORT).show();
            return;
        }
        if (addButton != null) {
            addButton.setEnabled(false);
            addButton.setText("Sending...");
        }
        // Writes both sides in one update: the pending request under the target's friendRequests
        // and its copy under the sender's sentFriendRequests, as FriendRequestManager stores them.
        Map<String, Object> request = new HashMap<>();
        request.put("senderId", currentUserId);
        request.put("receiverId", targetUid);
        for (User user : allUsers) {
            if (targetUid.equals(user.getUid())) request.put("receiverName", user.getName());
        }
        request.put("status", "pending");
        request.put("timestamp", ServerValue.TIMESTAMP);
        Map<String, Object> updates = new HashMap<>();
        updates.put("/friendRequests/" + targetUid + "/" + currentUserId, request);
        updates.put("/sentFriendRequests/" + currentUserId + "/" + targetUid, request);

        rootReference.updateChildren(updates).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Recorded locally so later redraws show "Requested" even before the sent-requests
                // listener delivers.
                sentRequestIds.add(targetUid);
                if (addButton != null) {
                    addButton.setText("Requested");
                    addButton.setEnabled(false);
                }
                Toast.makeText(FriendsActivity.this, "Friend request sent", Toast.LENGTH_SHORT).show();
            } else {
                if (addButton != null) {
                    // A failed write restores the button so the user can retry.
                    addButton.setText("Add Friend");
                    addButton.setEnabled(true);
                }
                Toast.makeText(FriendsActivity.this, "Request failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens ProfileActivity with the viewer's id and the trimmed id of the profile to show. Blank
     * ids are ignored.
     */
    private void openProfile(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            return;
        }

        Intent intent = new Intent(FriendsActivity.this, ProfileActivity.class);
        intent.putExtra("USER_ID", currentUserId);
        intent.putExtra("PROFILE_USER_ID", userId.trim());
        startActivity(intent);
    }

    /**
     * Shows the system placeholder for a missing or blank URL. Otherwise Glide loads the URL,
     * cropped to a circle, and shows the same placeholder while loading or on error.
     */
    private void loadImage(ImageView imageView, String profilePhoto) {
        if (imageView == null) {
            return;
        }

        if (profilePhoto == null || profilePhoto.trim().isEmpty()) {
            imageView.setImageResource(android.R.drawable.ic_menu_myplaces);
            return;
        }

        Glide.with(FriendsActivity.this)
                .load(profilePhoto)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .error(android.R.drawable.ic_menu_myplaces)
                .circleCrop()
                .into(imageView);
    }
}
