/*
 * Shows the signed-in user's messenger contact list, built from three Firebase Realtime Database
 * listeners. One listens to all user profiles, one to the user's own friends node and one to every
 * message thread; each refreshes its own piece of shared state and then calls
 * rebuildMessengerList. That method takes the union of friend ids and the ids of users who have a
 * non-empty chat thread, looks each up in the profile cache, sorts the result online-first and
 * then by name, and filters it into filteredUsers, the list the adapter holds. Tapping a row, or
 * passing a user id in the launch intent, opens ChatActivity with that user's profile fields as
 * extras, and onDestroy detaches the three persistent listeners.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessengerActivity extends AppCompatActivity {

    private static final String DATABASE_URL = "https://your-project-id-default-rtdb.firebaseio.com/";

    private RecyclerView usersRecyclerView;
    private EditText searchInput;
    private ImageButton backButton;

    private FirebaseAuth auth;
    private DatabaseReference usersReference;
    private DatabaseReference messagesReference;

    private ValueEventListener usersListener;
    private ValueEventListener friendsListener;
    private ValueEventListener messagesListener;

    private MessengerUserAdapter adapter;

    /**
     * allUsers is the sorted visible list before search, while filteredUsers is the very list
     * object handed to the adapter, so it must be cleared and refilled in place rather than
     * reassigned.
     */
    private final List<ChatUser> allUsers = new ArrayList<>();
    private final List<ChatUser> filteredUsers = new ArrayList<>();
    /**
     * Profile cache keyed by uid; it is rebuilt whole on each users snapshot and never holds the
     * signed-in user.
     */
    private final Map<String, ChatUser> usersByUid = new HashMap<>();
    /**
     * Other-user ids parsed from chat ids; friendUserIds below holds friend-node keys, and each
     * set is cleared and refilled only by its own listener.
     */
    private final Set<String> conversationUserIds = new HashSet<>();
    private final Set<String> friendUserIds = new HashSet<>();

    /**
     * Set once in onCreate; the listeners and the chat-id parsing compare against it.
     */
    private String currentUid = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        auth = FirebaseAuth.getInstance();

        // Without a signed-in user there is no uid to key the friends node or chat ids on, so the
        // activity closes before any view or listener is set up.
        if (auth.getCurrentUser() == null) {
            finish();
            return;
        }

        currentUid = auth.getCurrentUser().getUid();

        FirebaseDatabase database = FirebaseDatabase.getInstance(DATABASE_URL);

        usersReference = database.getReference("users");
        messagesReference = database.getReference("messages");

        // initializeViews must come first because setupRecyclerView and setupSearch use the found
        // views, and setupSearch uses searchInput without a null check.
        initializeViews();
        setupRecyclerView();
        setupSearch();
        loadMessengerData();
        if (savedInstanceState == null) {
            openRequestedChatIfAny();
        }
    }

    private void initializeViews() {
        usersRecyclerView = findViewById(R.id.usersRecyclerView);
        searchInput = findViewById(R.id.searchInput);
        backButton = findViewById(R.id.backButton);

        // The back button may be absent from the layout.
        if (backButton != null) {
            backButton.setOnClickListener(v -> finish());
        }
    }

    private void setupRecyclerView() {
        usersRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter keeps filteredUsers itself, so the rows are updated only by applySearch's
        // in-place edits followed by notifyDataSetChanged.
        adapter = new MessengerUserAdapter(
                this,
                filteredUsers,
                this::openChat
        );

        usersRecyclerView.setAdapter(adapter);
    }

    private void loadMessengerData() {
        usersListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared first so that users deleted from the database drop out of the cache.
                usersByUid.clear();

                for (DataSnapshot child : snapshot.getChildren()) {
                    String uid = child.getKey();

                    // Skips blank keys and the signed-in user, so users never appear in their own
                    // list.
                    if (uid == null || uid.trim().isEmpty()) {
                        continue;
                    }

                    if (uid.equals(currentUid)) {
                        continue;
                    }

                    ChatUser user = new ChatUser();
                    user.uid = uid;

                    // Missing fields come back as empty strings. The name falls back from name to
                    // displayName and then to a fixed default, and the photo tries profilePhoto,
                    // profileImage and photoUrl, keeping the first that is not empty.
                    user.name = getStringValue(child, "name");
                    if (user.name.isEmpty()) {
                        user.name = getStringValue(child, "displayName");
                    }

                    user.email = getStringValue(child, "email");
                    user.profilePhoto = getStringValue(child, "profilePhoto");

                    if (user.profilePhoto.isEmpty()) {
                        user.profilePhoto = getStringValue(child, "profileImage");
                    }

                    if (user.profilePhoto.isEmpty()) {
                        user.profilePhoto = getStringValue(child, "photoUrl");
                    }

                    user.online = isUserOnline(child);
                    user.lastSeen = getLongValue(child, "lastSeen");

                    if (user.name.isEmpty()) {
                        user.name = "Bondi User";
                    }

                    usersByUid.put(uid, user);
                }

                // The friends node sits under users/<uid>, so a friend change also fires this
                // listener and its own.
                rebuildMessengerList();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        usersReference.addValueEventListener(usersListener);

        friendsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Only the keys of the friends node are used as friend uids; their values are
                // never read.
                friendUserIds.clear();

                for (DataSnapshot friendSnapshot : snapshot.getChildren()) {
                    String friendUid = friendSnapshot.getKey();

                    if (friendUid == null || friendUid.trim().isEmpty()) {
                        continue;
                    }

                    if (friendUid.equals(currentUid)) {
                        continue;
                    }

                    if (friendSnapshot.exists()) {
                        friendUserIds.add(friendUid);
                    }
                }

                rebuildMessengerList();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read leaves friendUserIds as it was, because it is cleared only in
                // onDataChange, and the list is rebuilt from the current state.
                rebuildMessengerList();
            }
        };

        usersReference.child(currentUid).child("friends").addValueEventListener(friendsListener);

        messagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                conversationUserIds.clear();

                // Chat ids have the form "<uid>_<uid>"; keep the part that belongs to the other user.
                String myPrefix = currentUid + "_";
                String mySuffix = "_" + currentUid;

                for (DataSnapshot chatSnapshot : snapshot.getChildren()) {
                    String chatId = chatSnapshot.getKey();

                    if (chatId == null || chatId.trim().isEmpty()) {
                        continue;
                    }

                    String otherUid = null;

                    // With currentUid "abc", "abc_xyz" matches the prefix and yields "xyz", and
                    // "xyz_abc" matches the suffix and yields "xyz". "foo_bar" matches neither and
                    // is skipped, so only threads involving the current user count.
                    if (chatId.startsWith(myPrefix)) {
                        otherUid = chatId.substring(myPrefix.length());
                    } else if (chatId.endsWith(mySuffix)) {
                        otherUid = chatId.substring(0, chatId.length() - mySuffix.length());
                    }

                    if (otherUid == null || otherUid.trim().isEmpty()) {
                        continue;
                    }

                    // Excludes a self-chat such as "abc_abc", where stripping the prefix leaves
                    // "abc".
                    if (otherUid.equals(currentUid)) {
                        continue;
                    }

                    // A thread key with no children does not make its user visible.
                    if (chatSnapshot.hasChildren()) {
                        conversationUserIds.add(otherUid);
                    }
                }

                rebuildMessengerList();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        messagesReference.addValueEventListener(messagesListener);
    }

    /**
     * Reads the profile named by the OPEN_CHAT_USER_ID extra once and goes straight to
     * ChatActivity, without depending on the list listeners. A missing or blank id, or the user's
     * own id, is ignored.
     */
    private void openRequestedChatIfAny() {
        if (getIntent() == null) {
            return;
        }

        String requestedExtra = getIntent().getStringExtra("OPEN_CHAT_USER_ID");

        if (requestedExtra == null || requestedExtra.trim().isEmpty()) {
            return;
        }

        // Trimmed so that an id with surrounding spaces still matches the database key.
        String requestedUid = requestedExtra.trim();

        if (requestedUid.equals(currentUid)) {
            return;
        }

        usersReference.child(requestedUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The one-shot read can return after the activity has closed; in that case no
                // Toast is shown and no chat is started.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // If there is no profile node for that uid, a message is shown and no chat opens.
                if (!snapshot.exists()) {
                    Toast.makeText(
                            MessengerActivity.this,
                            "\u098f\u0987 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0\u0995\u09be\u09b0\u09c0\u09b0 \u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Built with the same fallbacks as the users listener but independently of
                // usersByUid, so the chat opens even for someone who is neither a friend nor in a
                // thread.
                ChatUser user = new ChatUser();
                user.uid = requestedUid;

                user.name = getStringValue(snapshot, "name");
                if (user.name.isEmpty()) {
                    user.name = getStringValue(snapshot, "displayName");
                }

                if (user.name.isEmpty()) {
                    user.name = "Bondi User";
                }

                user.email = getStringValue(snapshot, "email");
                user.profilePhoto = getStringValue(snapshot, "profilePhoto");

                if (user.profilePhoto.isEmpty()) {
                    user.profilePhoto = getStringValue(snapshot, "profileImage");
                }

                if (user.profilePhoto.isEmpty()) {
                    user.profilePhoto = getStringValue(snapshot, "photoUrl");
                }

                user.online = isUserOnline(snapshot);
                user.lastSeen = getLongValue(snapshot, "lastSeen");

                openChat(user);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                Toast.makeText(
                        MessengerActivity.this,
                        "\u099a\u09cd\u09af\u09be\u099f \u0996\u09cb\u09b2\u09be \u09af\u09be\u09df\u09a8\u09bf: " + error.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Only ids that also have a cached profile are listed, so a friend or chat partner appears
     * once the users snapshot has arrived; the result is the same whichever listener fires last.
     */
    private void rebuildMessengerList() {
        allUsers.clear();

        // Friends and users with an existing conversation, each listed once.
        Set<String> visibleUids = new HashSet<>();
        visibleUids.addAll(friendUserIds);
        visibleUids.addAll(conversationUserIds);

        for (String uid : visibleUids) {
            ChatUser user = usersByUid.get(uid);

            if (user == null) {
                continue;
            }

            allUsers.add(user);
        }

        // Online users first, then by name.
        Collections.sort(allUsers, (u1, u2) -> {
            if (u1.online != u2.online) {
                return u1.online ? -1 : 1;
            }

            // Names are compared after lowercasing; for example, offline users "bob" and "Alice"
            // sort Alice first, while an online "Zed" still comes before both.
            String n1 = u1.name == null ? "" : u1.name.toLowerCase();
            String n2 = u2.name == null ? "" : u2.name.toLowerCase();

            return n1.compareTo(n2);
        });

        // Re-applies the text already in the search box so that a data refresh keeps the user's
        // filter.
        String currentSearch = searchInput == null ? "" : searchInput.getText().toString();
        applySearch(currentSearch);
    }

    private boolean isUserOnline(DataSnapshot snapshot) {
        Boolean online = snapshot.child("online").getValue(Boolean.class);
        // A missing online field counts as offline.
        return Boolean.TRUE.equals(online);
    }

    private long getLongValue(DataSnapshot snapshot, String key) {
        Long value = snapshot.child(key).getValue(Long.class);
        // A missing lastSeen becomes 0, which the adapter treats as unknown and shows no time for.
        return value == null ? 0L : value;
    }

    private String getStringValue(DataSnapshot snapshot, String key) {
        String value = snapshot.child(key).getValue(String.class);
        return value == null ? "" : value;
    }

    private void setupSearch() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke against the in-memory allUsers, with no database
                // read.
                applySearch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void applySearch(String query) {
        filteredUsers.clear();

        // The query is trimmed and lowercased, and an empty query matches everyone; for example,
        // "ali" matches a name "Alice" or any email containing "ALI".
        String search = query == null ? "" : query.trim().toLowerCase();

        for (ChatUser user : allUsers) {
            String name = user.name == null ? "" : user.name.toLowerCase();
            String email = user.email == null ? "" : user.email.toLowerCase();

            if (search.isEmpty() || name.contains(search) || email.contains(search)) {
                filteredUsers.add(user);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openChat(ChatUser user) {
        // Ignores users without a usable uid, since the chat screen is keyed on it.
        if (user == null || user.uid == null || user.uid.trim().isEmpty()) {
            return;
        }

        Intent intent = new Intent(MessengerActivity.this, ChatActivity.class);
        // The name, email and photo extras may be empty strings, because missing profile fields
        // are stored as "".
        intent.putExtra("RECEIVER_ID", user.uid);
        intent.putExtra("RECEIVER_NAME", user.name);
        intent.putExtra("RECEIVER_EMAIL", user.email);
        intent.putExtra("RECEIVER_PHOTO", user.profilePhoto);

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each listener is removed from the same path it was attached to. The null checks cover
        // the early return in onCreate, when nothing was attached.
        if (usersReference != null && usersListener != null) {
            usersReference.removeEventListener(usersListener);
        }

        if (messagesReference != null && messagesListener != null) {
            messagesReference.removeEventListener(messagesListener);
        }

        if (usersReference != null && friendsListener != null) {
            usersReference.child(currentUid).child("friends").removeEventListener(friendsListener);
        }
    }

    /**
     * Plain data holder filled from a users/<uid> snapshot; the activity sets its strings to ""
     * rather than null, and lastSeen 0 means unknown.
     */
    public static class ChatUser {
        String uid;
        String name;
        String email;
        String profilePhoto;
        boolean online;
        long lastSeen;
    }
}
