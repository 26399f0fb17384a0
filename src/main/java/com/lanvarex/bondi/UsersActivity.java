/*
 * Shows every other registered user from the realtime database in a searchable list, and lets the
 * signed-in user open a profile, follow or unfollow, start a chat or place a video call. onCreate
 * wires the views, checks sign-in, builds the database references and starts a live listener on
 * the users node. Each change rebuilds allUsers, and filterUsers copies the matching subset into
 * users, which backs the adapter. Each row's getView reads that user's follow state and presence
 * and binds buttons that call toggleFollow, openChat and openVideoCall. A video call is placed
 * through CallStarter.startVideoCall.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UsersActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so every method that uses these references depends on onCreate having
     * passed its early returns.
     */
    private DatabaseReference usersReference;
    /**
     * The root is needed for multi-path writes that touch two users' nodes at once; usersReference
     * and callsReference are its users and calls children.
     */
    private DatabaseReference rootReference;
    private DatabaseReference callsReference;
    private FirebaseAuth firebaseAuth;
    /**
     * The signed-in uid is used to hide the user from the list and as the owning side of follow
     * entries and call records.
     */
    private String currentUserId;

    private ListView usersListView;
    private EditText searchUserEditText;
    private Button clearSearchButton;

    /**
     * The adapter holds this same list object, so it must be cleared and refilled in place and
     * never reassigned.
     */
    private final ArrayList<User> users = new ArrayList<>();
    /**
     * Holds everyone except the signed-in user and is rebuilt wholly on each database change;
     * filterUsers only reads it.
     */
    private final ArrayList<User> allUsers = new ArrayList<>();
    private UserAdapter adapter;
    private ValueEventListener usersListener;
    private final Map<TextView, DatabaseReference> presenceRefs = new HashMap<>();
    private final Map<TextView, ValueEventListener> presenceListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        searchUserEditText = findViewById(R.id.searchUserEditText);
        clearSearchButton = findViewById(R.id.clearSearchButton);
        usersListView = findViewById(R.id.usersListView);

        // If the layout lacks any of these views, the activity stays open but inert: the
        // references and adapter are never created, so nothing else runs.
        if (searchUserEditText == null || clearSearchButton == null || usersListView == null) {
            Toast.makeText(this, "Users UI \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_LONG).show();
            return;
        }

        firebaseAuth = FirebaseAuth.getInstance();

        // Without a signed-in user there is no uid to exclude or write under, so the screen
        // closes.
        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(this, "Login \u0995\u09b0\u09be User \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        currentUserId = firebaseAuth.getCurrentUser().getUid();

        String databaseUrl = "https://your-project-id-default-rtdb.firebaseio.com/";

        rootReference = FirebaseDatabase.getInstance(databaseUrl).getReference();
        usersReference = rootReference.child("users");
        callsReference = rootReference.child("calls");

        adapter = new UserAdapter();
        usersListView.setAdapter(adapter);

        loadUsers();

        searchUserEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; loadUsers re-applies the same text when data
                // changes.
                filterUsers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearSearchButton.setOnClickListener(v -> {
            // Setting empty text fires onTextChanged, which refilters with an empty query and so
            // shows everyone again.
            searchUserEditText.setText("");
            searchUserEditText.requestFocus();
        });

        usersListView.setOnItemClickListener((parent, view, position, id) -> {
            // Position indexes the displayed users list; this check returns quietly instead of
            // throwing if it does not match.
            if (position < 0 || position >= users.size()) {
                return;
            }

            User selectedUser = users.get(position);

            if (selectedUser == null) {
                return;
            }

            openUserProfile(selectedUser.getUid());
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (usersReference != null && usersListener != null) {
            usersReference.removeEventListener(usersListener);
        }

        for (Map.Entry<TextView, ValueEventListener> entry : presenceListeners.entrySet()) {
            DatabaseReference ref = presenceRefs.get(entry.getKey());

            if (ref != null) {
                ref.removeEventListener(entry.getValue());
            }
        }

        presenceListeners.clear();
        presenceRefs.clear();
    }

    private void loadUsers() {
        // addValueEventListener keeps firing on every change under users, so the list stays live;
        // each callback replaces allUsers rather than merging into it.
        usersListener = usersReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                allUsers.clear();

                for (DataSnapshot item : snapshot.getChildren()) {
                    String key = item.getKey();
                    String uid = item.child("uid").getValue(String.class);

                    // The stored uid field is preferred, and the node key is the fallback. For
                    // example, key "abc" with no uid child gives uid "abc". A node with neither is
                    // skipped.
                    if (uid == null || uid.trim().isEmpty()) {
                        uid = key;
                    }

                    if (uid == null || uid.trim().isEmpty()) {
                        continue;
                    }

                    // Hides the signed-in user from their own list.
                    if (uid.equals(currentUserId)) {
                        continue;
                    }

                    String name = item.child("name").getValue(String.class);
                    String email = item.child("email").getValue(String.class);
                    String profilePhoto = item.child(item.hasChild("profilePhoto") ? "profilePhoto" : "profileImage").getValue(String.class);
                    Long createdAt = item.child("createdAt").getValue(Long.class);

                    // Defaults ensure later code sees non-null values: "Unknown User", empty
                    // strings, and 0 for createdAt.
                    if (name == null || name.trim().isEmpty()) {
                        name = "Unknown User";
                    }

                    if (email == null) {
                        email = "";
                    }

                    if (profilePhoto == null) {
                        profilePhoto = "";
                    }

                    if (createdAt == null) {
                        createdAt = 0L;
                    }

                    User user = new User(uid, name, email, profilePhoto, createdAt);

                    Boolean online = item.child("presence").child("online").getValue(Boolean.class);
                    Long lastSeen = item.child("presence").child("lastSeen").getValue(Long.class);

                    // A missing or non-boolean online flag counts as offline; a lastSeen of 0
                    // means unknown.
                    user.setOnline(online != null && online);
                    user.setLastSeen(lastSeen == null ? 0 : lastSeen);

                    allUsers.add(user);
                }

                // Re-applies the current search text so a database update does not undo the filter
                // the user typed.
                filterUsers(searchUserEditText.getText().toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(UsersActivity.this, "Users load failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void filterUsers(String query) {
        users.clear();

        // Matching is a case-insensitive substring test over name, email and uid. For example, "
        // AL " becomes "al", which matches name "Alice" or uid "xal9".
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);

        // An empty or blank query shows everyone.
        if (cleanQuery.isEmpty()) {
            users.addAll(allUsers);
        } else {
            for (User user : allUsers) {
                if (user == null) {
                    continue;
                }

                String name = user.getName() == null ? "" : user.getName();
                String email = user.getEmail() == null ? "" : user.getEmail();
                String uid = user.getUid() == null ? "" : user.getUid();

                if (name.toLowerCase(Locale.ROOT).contains(cleanQuery)
                        || email.toLowerCase(Locale.ROOT).contains(cleanQuery)
                        || uid.toLowerCase(Locale.ROOT).contains(cleanQuery)) {
                    users.add(user);
                }
            }
        }

        // Guards against a call made before the adapter exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes a one-shot read of users/<me>/following/<other>; any value at that node, not only
     * true, counts as following.
     */
    private void loadFollowStatus(String otherUserId, Button followButton) {
        // A blank id shows "Follow" without touching the database.
        if (otherUserId == null || otherUserId.trim().isEmpty()) {
            followButton.setText("Follow");
            return;
        }

        usersReference.child(currentUserId).child("following").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                followButton.setText(snapshot.exists() ? "Following" : "Follow");
            }

            @Override
            public void onCancelled(DatabaseError error) {
                followButton.setText("Follow");
            }
        });
    }

    private void toggleFollow(String otherUserId, Button followButton) {
        if (otherUserId == null || otherUserId.trim().isEmpty()) {
            return;
        }

        // A user cannot follow themselves.
        if (currentUserId.equals(otherUserId)) {
            return;
        }

        // The button stays disabled until the write completes or the read is cancelled, so
        // repeated taps cannot start overlapping toggles.
        followButton.setEnabled(false);

        usersReference.child(currentUserId).child("following").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Updates both sides of the relation in one multi-path write
                Map<String, Object> updates = new HashMap<>();

                // Putting null removes a path, so an existing entry means unfollow. For example,
                // if "a" follows "b", this deletes users/a/following/b and users/b/followers/a;
                // otherwise both are set to true.
                if (snapshot.exists()) {
                    updates.put("users/" + currentUserId + "/following/" + otherUserId, null);
                    updates.put("users/" + otherUserId + "/followers/" + currentUserId, null);
                } else {
                    updates.put("users/" + currentUserId + "/following/" + otherUserId, true);
                    updates.put("users/" + otherUserId + "/followers/" + currentUserId, true);
                }

                rootReference.updateChildren(updates).addOnCompleteListener(task -> {
                    followButton.setEnabled(true);

                    if (task.isSuccessful()) {
                        // The new label is the opposite of the state read before the write; on
                        // failure the label is left as it was.
                        followButton.setText(snapshot.exists() ? "Follow" : "Following");
                    } else {
                        Toast.makeText(UsersActivity.this, "Follow update failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read only re-enables the button, with no message and no label
                // change.
                followButton.setEnabled(true);
            }
        });
    }

    private void openUserProfile(String profileUserId) {
        if (profileUserId == null || profileUserId.trim().isEmpty()) {
            return;
        }

        // Both ids are passed so the profile screen knows who is viewing and whose profile it is.
        Intent intent = new Intent(UsersActivity.this, ProfileActivity.class);
        intent.putExtra("USER_ID", currentUserId);
        intent.putExtra("PROFILE_USER_ID", profileUserId);
        startActivity(intent);
    }

    private void openChat(User selectedUser) {
        if (selectedUser == null) {
            return;
        }

        // Chat opens in HomeActivity, with the receiver identified by uid and email.
        Intent intent = new Intent(UsersActivity.this, HomeActivity.class);
        intent.putExtra("USER_ID", currentUserId);
        intent.putExtra("RECEIVER_ID", selectedUser.getUid());
        intent.putExtra("RECEIVER_EMAIL", selectedUser.getEmail());
        startActivity(intent);
    }

    private void openVideoCall(User selectedUser) {
        if (selectedUser == null) {
            return;
        }

        String receiverId = selectedUser.getUid();

        if (receiverId == null || receiverId.trim().isEmpty()) {
            Toast.makeText(this, "Receiver User ID \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentUserId == null || currentUserId.trim().isEmpty()) {
            return;
        }

        CallStarter.startVideoCall(this, receiverId, selectedUser.getName());
    }

    private void loadPresence(String otherUserId, TextView statusText, TextView lastSeenText) {
        ValueEventListener oldListener = presenceListeners.remove(statusText);
        DatabaseReference oldRef = presenceRefs.remove(statusText);

        if (oldListener != null && oldRef != null) {
            oldRef.removeEventListener(oldListener);
        }

        if (otherUserId == null || otherUserId.trim().isEmpty()) {
            return;
        }

        // The listener stays attached until the row is rebound or the screen is destroyed, and
        // rewrites the two text views each time this user's presence changes.
        DatabaseReference presenceRef = usersReference.child(otherUserId).child("presence");
        ValueEventListener listener = presenceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Boolean online = snapshot.child("online").getValue(Boolean.class);
                Long lastSeen = snapshot.child("lastSeen").getValue(Long.class);

                // Only an explicit true shows online; otherwise the view shows offline, plus a
                // relative time when lastSeen is positive.
                if (online != null && online) {
                    statusText.setText("\ud83d\udfe2 Online");
                    lastSeenText.setText("Active now");
                } else {
                    statusText.setText("\u26ab Offline");

                    if (lastSeen != null && lastSeen > 0) {
                        lastSeenText.setText("Last seen: " + formatLastSeen(lastSeen));
                    } else {
                        lastSeenText.setText("Last seen: Unknown");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read is shown the same way as offline with no known last-seen time.
                statusText.setText("\u26ab Offline");
                lastSeenText.setText("Last seen: Unknown");
            }
        });
        presenceRefs.put(statusText, presenceRef);
        presenceListeners.put(statusText, listener);
    }

    /**
     * Buckets the elapsed time using truncating integer division. For example, 90,000 ms is 90 s,
     * then 1 minute, giving "1 min ago"; 119 s also gives "1 min ago". Seven days or more switches
     * to an absolute date in the device locale.
     */
    private String formatLastSeen(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        // A timestamp ahead of the device clock is clamped to zero and shows "just now".
        if (diff < 0) {
            diff = 0;
        }

        long seconds = diff / 1000;

        if (seconds < 60) {
            return "just now";
        }

        long minutes = seconds / 60;

        if (minutes < 60) {
            return minutes + " min ago";
        }

        long hours = minutes / 60;

        if (hours < 24) {
            return hours + " hour ago";
        }

        long days = hours / 24;

        if (days < 7) {
            return days + " day ago";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * The adapter is backed by the users list. Resource id 0 is passed because getView inflates
     * item_user itself, so ArrayAdapter's own view creation is never used.
     */
    private class UserAdapter extends ArrayAdapter<User> {

        UserAdapter() {
            super(UsersActivity.this, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Recycled rows are reused as they are; a row is inflated only when none is offered.
            if (row == null) {
                row = LayoutInflater.from(UsersActivity.this).inflate(R.layout.item_user, parent, false);
            }

            ImageView profileImage = row.findViewById(R.id.userProfileImage);
            TextView userName = row.findViewById(R.id.userName);
            TextView userEmail = row.findViewById(R.id.userEmail);
            TextView userUid = row.findViewById(R.id.userUid);
            TextView userStatus = row.findViewById(R.id.userStatus);
            TextView userLastSeen = row.findViewById(R.id.userLastSeen);
            Button followButton = row.findViewById(R.id.followButton);
            Button chatButton = row.findViewById(R.id.chatButton);
            Button videoCallButton = row.findViewById(R.id.videoCallButton);

            // Reads users directly, which is the same list the adapter was built on.
            User user = users.get(position);

            if (user == null) {
                return row;
            }

            String name = user.getName();
            String email = user.getEmail();
            String uid = user.getUid();
            String profilePhoto = user.getProfilePhoto();

            if (name == null || name.trim().isEmpty()) {
                name = "Unknown User";
            }

            // A blank email shows "Email unavailable" here, while loadUsers stores it as an empty
            // string.
            if (email == null || email.trim().isEmpty()) {
                email = "Email unavailable";
            }

            if (uid == null) {
                uid = "";
            }

            userName.setText(name);
            userEmail.setText(email);
            userUid.setText(uid);

            // Without a photo URL the system icon is set directly; with one, Glide shows the same
            // icon while loading and on error.
            if (profilePhoto == null || profilePhoto.trim().isEmpty()) {
                profileImage.setImageResource(android.R.drawable.ic_menu_myplaces);
            } else {
                Glide.with(UsersActivity.this)
                        .load(profilePhoto)
                        .placeholder(android.R.drawable.ic_menu_myplaces)
                        .error(android.R.drawable.ic_menu_myplaces)
                        .into(profileImage);
            }

            // Asynchronous: when the reply arrives, it sets the text on the button passed here.
            loadFollowStatus(uid, followButton);

            // uid is reassigned above, so the lambda needs this effectively final copy.
            String finalUid = uid;

            // Listeners are replaced on every bind, so a recycled row acts on the user it
            // currently shows.
            followButton.setOnClickListener(v -> toggleFollow(finalUid, followButton));
            chatButton.setOnClickListener(v -> openChat(user));
            videoCallButton.setOnClickListener(v -> openVideoCall(user));

            // Attaches a live presence listener that writes into this row's status and last-seen
            // views.
            loadPresence(uid, userStatus, userLastSeen);

            return row;
        }
    }
}
