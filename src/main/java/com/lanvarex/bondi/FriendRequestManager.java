/*
 * Keeps friendships and friend requests in a Firebase Realtime Database tree and reports every
 * outcome to the user through short toasts. Each request is stored twice: under
 * friendRequests/{receiver}/{sender} for the receiver and under
 * sentFriendRequests/{sender}/{receiver} for the sender. A friendship is a pair of flags,
 * users/{a}/friends/{b} and users/{b}/friends/{a}. Writes that touch several of these nodes go
 * through one updateChildren call. The check methods read single nodes once and answer through the
 * callback interfaces. sendFriendRequest reads three nodes before createRequest writes, and
 * checkRelationship chains up to three reads, each started only from the previous one's result.
 */
package com.lanvarex.bondi;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class FriendRequestManager {

    /**
     * Receives true only when the friend flag node exists; empty IDs and read errors also report
     * false.
     */
    public interface FriendStatusCallback {
        void onResult(boolean isFriend);
    }

    /**
     * hasPending is true only for status "pending"; status carries the stored value, or "" when
     * there is no record, no status, an empty ID or a read error.
     */
    public interface RequestStatusCallback {
        void onResult(boolean hasPending, String status);
    }

    /**
     * Receives one of "friends", "request_sent", "request_received" or "none"; "none" is also
     * given for empty IDs and for read errors at any step.
     */
    public interface RelationshipCallback {
        void onResult(String relationship);
    }

    private static final String DATABASE_URL =
            "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";

    /**
     * Root of the database; every path below is built from it, so all reads and writes go to the
     * same database instance.
     */
    private final DatabaseReference rootReference;
    /**
     * Used only to show toasts; the manager holds it for as long as the manager itself is kept.
     */
    private final Context context;

    /**
     * Binds to the database at DATABASE_URL; no reads or writes start until a method is called.
     */
    public FriendRequestManager(Context context) {
        this.context = context;
        rootReference = FirebaseDatabase.getInstance(DATABASE_URL).getReference();
    }

    /**
     * Validates the IDs, then reads the existing request, the reverse one and the friend flag
     * before createRequest writes anything. The reads are asynchronous, so this method returns at
     * once and the result
     * shows only as a toast. Whitespace-only IDs count as empty through isEmpty.
     */
    public void sendFriendRequest(
            String senderId,
            String senderName,
            String receiverId,
            String receiverName
    ) {

        if (isEmpty(senderId)) {
            showToast("Sender ID পাওয়া যায়নি");
            return;
        }

        if (isEmpty(receiverId)) {
            showToast("Receiver ID পাওয়া যায়নি");
            return;
        }

        // Refusing a self-request here keeps paths such as friendRequests/u1/u1 from ever being
        // created.
        if (senderId.equals(receiverId)) {
            showToast("নিজেকে Friend Request পাঠানো যাবে না");
            return;
        }

        // Looks at the receiver's inbox entry for this sender. A stored status of "pending" stops
        // here, while a missing node or any other status falls through.
        // rejectFriendRequest deletes this node, so after a rejection this read finds nothing and
        // a new request is allowed.
        rootReference.child("friendRequests")
                .child(receiverId)
                .child(senderId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        if (snapshot.exists()) {

                            String status = getString(snapshot, "status");

                            if ("pending".equals(status)) {
                                showToast("Friend Request আগে থেকেই পাঠানো হয়েছে");
                                return;
                            }
                        }

                        // Check whether the other user already sent a request the opposite way
                        rootReference.child("friendRequests")
                                .child(senderId)
                                .child(receiverId)
                                .addListenerForSingleValueEvent(
                                        new ValueEventListener() {
                                            @Override
                                            public void onDataChange(
                                                    DataSnapshot reverseSnapshot
                                            ) {

                                                // Only a pending reverse request blocks; a reverse
                                                // node with any other status still lets the new
                                                // request be created. Example: u2 already asked u1,
                                                // so friendRequests/u1/u2 is pending, and u1's
                                                // attempt to ask u2 is refused here.
                                                if (reverseSnapshot.exists()) {
                                                    String reverseStatus =
                                                            getString(
                                                                    reverseSnapshot,
                                                                    "status"
                                                            );

                                                    if ("pending".equals(reverseStatus)) {
                                                        showToast(
                                                                "এই User ইতিমধ্যে আপনাকে Request পাঠিয়েছে"
                                                        );
                                                        return;
                                                    }
                                                }

                                                // Reached only when neither direction holds a
                                                // pending request; the friend flag decides
                                                // whether the users are already friends.
                                                checkFriend(senderId, receiverId, isFriend -> {
                                                    if (isFriend) {
                                                        showToast("আপনারা ইতিমধ্যে Friends");
                                                        return;
                                                    }
                                                    createRequest(
                                                            senderId,
                                                            senderName,
                                                            receiverId,
                                                            receiverName
                                                    );
                                                });
                                            }

                                            @Override
                                            public void onCancelled(
                                                    DatabaseError error
                                            ) {
                                                showToast("Firebase error: " + error.getMessage());
                                            }
                                        }
                                );
                    }

                    // A failed or denied read aborts the send with the error text, and no write is
                    // attempted.
                    @Override
                    public void onCancelled(DatabaseError error) {
                        showToast("Firebase error: " + error.getMessage());
                    }
                });
    }

    /**
     * Builds one request record and writes it, its mirror and a notification in a single
     * updateChildren call. It is reached only from sendFriendRequest after its checks pass and
     * does no checks of its own.
     */
    private void createRequest(
            String senderId,
            String senderName,
            String receiverId,
            String receiverName
    ) {

        // Blank names fall back to "Bondi User", so the stored record and the notification message
        // never carry an empty name.
        final String safeSenderName =
                isEmpty(senderName) ? "Bondi User" : senderName;

        final String safeReceiverName =
                isEmpty(receiverName) ? "Bondi User" : receiverName;

        // One timestamp is shared by both request copies and the notification, so their times
        // agree exactly.
        final long timestamp = System.currentTimeMillis();

        // The same map is stored at both request paths, so the receiver's and the sender's copies
        // start identical with status "pending".
        Map<String, Object> requestData = new HashMap<>();

        requestData.put("senderId", senderId);
        requestData.put("senderName", safeSenderName);
        requestData.put("receiverId", receiverId);
        requestData.put("receiverName", safeReceiverName);
        requestData.put("status", "pending");
        requestData.put("timestamp", timestamp);

        // Request, sent copy and notification are written in one multi-path update
        Map<String, Object> updateMap = new HashMap<>();

        // Setting a whole map at this path replaces whatever was stored there. Example: sender u1
        // to receiver u2 writes friendRequests/u2/u1 here and sentFriendRequests/u1/u2 below.
        updateMap.put(
                "friendRequests/" + receiverId + "/" + senderId,
                requestData
        );

        updateMap.put(
                "sentFriendRequests/" + senderId + "/" + receiverId,
                requestData
        );

        // The ID depends only on the sender, so repeated requests from the same sender overwrite
        // one notification instead of adding more. For sender u1 and receiver u2 the path is
        // users/u2/notifications/friend_request_u1.
        String notificationId =
                "friend_request_" + senderId;

        String notificationPath =
                "users/" + receiverId + "/notifications/" + notificationId;

        // Notification fields are set as separate leaf paths, so only these children are
        // overwritten and any other children of that notification node stay.
        updateMap.put(
                notificationPath + "/type",
                "friend_request"
        );

        updateMap.put(
                notificationPath + "/senderId",
                senderId
        );

        updateMap.put(
                notificationPath + "/senderName",
                safeSenderName
        );

        updateMap.put(
                notificationPath + "/message",
                safeSenderName + " sent you a friend request"
        );

        updateMap.put(
                notificationPath + "/timestamp",
                timestamp
        );

        // read is reset to false on every new or repeated request.
        updateMap.put(
                notificationPath + "/read",
                false
        );

        // Firebase applies a multi-path update as a whole, so a request never exists in one tree
        // without its mirror and notification. The only feedback is a toast.
        rootReference.updateChildren(updateMap)
                .addOnSuccessListener(unused -> {
                    showToast("Friend Request sent");
                })
                .addOnFailureListener(error -> {
                    showToast("Request failed: " + error.getMessage());
                });
    }

    /**
     * Reads the receiver's copy of the request first and writes only while it is still pending, so
     * a second tap on an accepted request stops with a toast. currentUserId is the receiver and
     * senderId is the user who asked.
     */
    public void acceptFriendRequest(
            String currentUserId,
            String senderId
    ) {

        if (
                isEmpty(currentUserId) ||
                        isEmpty(senderId)
        ) {
            showToast("User ID পাওয়া যায়নি");
            return;
        }

        rootReference.child("friendRequests")
                .child(currentUserId)
                .child(senderId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // A missing node covers both a request that was never sent and one already
                        // removed by rejectFriendRequest.
                        if (!snapshot.exists()) {
                            showToast("Friend Request পাওয়া যায়নি");
                            return;
                        }

                        String status = getString(snapshot, "status");

                        if (!"pending".equals(status)) {
                            showToast("এই Request আর pending নেই");
                            return;
                        }

                        // Names come from the stored request, not from user profiles, so the
                        // notification shows the receiver name saved when the request was made.
                        String senderName = getString(snapshot, "senderName");
                        String receiverName = getString(snapshot, "receiverName");

                        if (isEmpty(senderName)) {
                            senderName = "Bondi User";
                        }

                        if (isEmpty(receiverName)) {
                            receiverName = "Bondi User";
                        }

                        final long timestamp = System.currentTimeMillis();

                        Map<String, Object> updateMap = new HashMap<>();

                        // Both flags are written so that checkFriend and checkRelationship give
                        // the same answer from either side.
                        updateMap.put(
                                "users/" + currentUserId + "/friends/" + senderId,
                                true
                        );

                        updateMap.put(
                                "users/" + senderId + "/friends/" + currentUserId,
                                true
                        );

                        // Only the status children change, so the rest of each record stays.
                        // acceptedAt is added to the receiver's copy only. Example: u2 accepting
                        // u1 sets friendRequests/u2/u1/status and sentFriendRequests/u1/u2/status
                        // to "accepted".
                        updateMap.put(
                                "friendRequests/" + currentUserId + "/" + senderId + "/status",
                                "accepted"
                        );

                        updateMap.put(
                                "sentFriendRequests/" + senderId + "/" + currentUserId + "/status",
                                "accepted"
                        );

                        updateMap.put(
                                "friendRequests/" + currentUserId + "/" + senderId + "/acceptedAt",
                                timestamp
                        );

                        // The accepting user (the request's receiver) notifies the original sender
                        String notificationId =
                                "friend_accept_" + currentUserId;

                        // The notification goes into the original sender's tree, keyed by the
                        // accepter's ID, so u2 accepting u1 writes
                        // users/u1/notifications/friend_accept_u2. senderId and senderName in it
                        // name the accepter.
                        String notificationPath =
                                "users/" + senderId + "/notifications/" + notificationId;

                        updateMap.put(
                                notificationPath + "/type",
                                "friend_accept"
                        );

                        updateMap.put(
                                notificationPath + "/senderId",
                                currentUserId
                        );

                        updateMap.put(
                                notificationPath + "/senderName",
                                receiverName
                        );

                        updateMap.put(
                                notificationPath + "/message",
                                receiverName + " accepted your friend request"
                        );

                        updateMap.put(
                                notificationPath + "/timestamp",
                                timestamp
                        );

                        updateMap.put(
                                notificationPath + "/read",
                                false
                        );

                        // Friend flags, both statuses and the notification are written in one
                        // update. FriendRequestsActivity's inbox listener then sees the status
                        // change and drops the card.
                        rootReference.updateChildren(updateMap)
                                .addOnSuccessListener(unused -> {
                                    showToast("Friend Request accepted");
                                })
                                .addOnFailureListener(error -> {
                                    showToast("Accept failed: " + error.getMessage());
                                });
                    }

                    // A failed read leaves the database unchanged and only reports the error text.
                    @Override
                    public void onCancelled(DatabaseError error) {
                        showToast("Firebase error: " + error.getMessage());
                    }
                });
    }

    /**
     * Deletes both copies of the request in one update without reading them first, so it also runs
     * when no request exists.
     */
    public void rejectFriendRequest(
            String currentUserId,
            String senderId
    ) {

        if (
                isEmpty(currentUserId) ||
                        isEmpty(senderId)
        ) {
            showToast("User ID পাওয়া যায়নি");
            return;
        }

        Map<String, Object> updateMap = new HashMap<>();

        // A null value in updateChildren deletes that path. The removed node is what later lets
        // sendFriendRequest accept a fresh request between the same users.
        updateMap.put(
                "friendRequests/" + currentUserId + "/" + senderId,
                null
        );

        updateMap.put(
                "sentFriendRequests/" + senderId + "/" + currentUserId,
                null
        );

        rootReference.updateChildren(updateMap)
                .addOnSuccessListener(unused -> {
                    showToast("Friend Request rejected");
                })
                .addOnFailureListener(error -> {
                    showToast("Reject failed: " + error.getMessage());
                });
    }

    /**
     * Deletes both friend flags in one update, so neither side keeps a one-way friendship. Request
     * records under friendRequests and sentFriendRequests are not touched.
     */
    public void removeFriend(
            String userId,
            String friendId
    ) {

        if (
                isEmpty(userId) ||
                        isEmpty(friendId)
        ) {
            showToast("User ID পাওয়া যায়নি");
            return;
        }

        Map<String, Object> updateMap = new HashMap<>();

        updateMap.put(
                "users/" + userId + "/friends/" + friendId,
                null
        );

        updateMap.put(
                "users/" + friendId + "/friends/" + userId,
                null
        );

        rootReference.updateChildren(updateMap)
                .addOnSuccessListener(unused -> {
                    showToast("Friend removed");
                })
                .addOnFailureListener(error -> {
                    showToast("Remove failed: " + error.getMessage());
                });
    }

    /**
     * Answers from the first user's own flag only: any value at users/{userId}/friends/{friendId}
     * counts as friends. false covers empty IDs, a missing flag and read errors alike. callback
     * may be null, in which case nothing is reported.
     */
    public void checkFriend(
            String userId,
            String friendId,
            FriendStatusCallback callback
    ) {

        if (
                isEmpty(userId) ||
                        isEmpty(friendId)
        ) {

            if (callback != null) {
                callback.onResult(false);
            }

            return;
        }

        rootReference.child("users")
                .child(userId)
                .child("friends")
                .child(friendId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (callback != null) {
                                    callback.onResult(
                                            snapshot.exists()
                                    );
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        }
                );
    }

    /**
     * Reads the receiver's inbox copy. hasPending is true only for "pending", and the raw status,
     * such as "accepted", is passed back so callers can tell the other states apart.
     */
    public void checkPendingRequest(
            String receiverId,
            String senderId,
            RequestStatusCallback callback
    ) {

        if (
                isEmpty(receiverId) ||
                        isEmpty(senderId)
        ) {

            if (callback != null) {
                callback.onResult(false, "");
            }

            return;
        }

        rootReference.child("friendRequests")
                .child(receiverId)
                .child(senderId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (!snapshot.exists()) {

                                    if (callback != null) {
                                        callback.onResult(false, "");
                                    }

                                    return;
                                }

                                String status =
                                        getString(snapshot, "status");

                                if (callback != null) {
                                    callback.onResult(
                                            "pending".equals(status),
                                            status
                                    );
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                                if (callback != null) {
                                    callback.onResult(false, "");
                                }
                            }
                        }
                );
    }

    /**
     * Works like checkPendingRequest but reads the sender's mirror under sentFriendRequests, so
     * the arguments come in the order sender, then receiver.
     */
    public void checkSentRequest(
            String senderId,
            String receiverId,
            RequestStatusCallback callback
    ) {

        if (
                isEmpty(senderId) ||
                        isEmpty(receiverId)
        ) {

            if (callback != null) {
                callback.onResult(false, "");
            }

            return;
        }

        rootReference.child("sentFriendRequests")
                .child(senderId)
                .child(receiverId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (!snapshot.exists()) {

                                    if (callback != null) {
                                        callback.onResult(false, "");
                                    }

                                    return;
                                }

                                String status =
                                        getString(snapshot, "status");

                                if (callback != null) {
                                    callback.onResult(
                                            "pending".equals(status),
                                            status
                                    );
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                                if (callback != null) {
                                    callback.onResult(false, "");
                                }
                            }
                        }
                );
    }

    /**
     * Runs up to three single reads in sequence, starting each one only after the previous one
     * found no match, and delivers exactly one result. Example: if the users are not friends and
     * sentFriendRequests/me/other is pending, the result is "request_sent" even when
     * friendRequests/me/other is also pending.
     */
    public void checkRelationship(
            String currentUserId,
            String otherUserId,
            RelationshipCallback callback
    ) {

        if (
                isEmpty(currentUserId) ||
                        isEmpty(otherUserId)
        ) {

            if (callback != null) {
                callback.onResult("none");
            }

            return;
        }

        // Checks in order: friends, request sent, request received
        rootReference.child("users")
                .child(currentUserId)
                .child("friends")
                .child(otherUserId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (snapshot.exists()) {

                                    if (callback != null) {
                                        callback.onResult("friends");
                                    }

                                    return;
                                }

                                rootReference.child("sentFriendRequests")
                                        .child(currentUserId)
                                        .child(otherUserId)
                                        .addListenerForSingleValueEvent(
                                                new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(
                                                            DataSnapshot sentSnapshot
                                                    ) {

                                                        // Only a pending sent request counts; an accepted or
                                                        // missing one moves on to the inbox check.
                                                        if (
                                                                sentSnapshot.exists() &&
                                                                        "pending".equals(
                                                                                getString(
                                                                                        sentSnapshot,
                                                                                        "status"
                                                                                )
                                                                        )
                                                        ) {

                                                            if (callback != null) {
                                                                callback.onResult("request_sent");
                                                            }

                                                            return;
                                                        }

                                                        rootReference.child("friendRequests")
                                                                .child(currentUserId)
                                                                .child(otherUserId)
                                                                .addListenerForSingleValueEvent(
                                                                        new ValueEventListener() {
                                                                            @Override
                                                                            public void onDataChange(
                                                                                    DataSnapshot requestSnapshot
                                                                            ) {

                                                                                // A pending request from the other user, found in
                                                                                // the current user's inbox, gives
                                                                                // "request_received"; anything else ends as "none".
                                                                                if (
                                                                                        requestSnapshot.exists() &&
                                                                                                "pending".equals(
                                                                                                        getString(
                                                                                                                requestSnapshot,
                                                                                                                "status"
                                                                                                        )
                                                                                                )
                                                                                ) {

                                                                                    if (callback != null) {
                                                                                        callback.onResult("request_received");
                                                                                    }

                                                                                    return;
                                                                                }

                                                                                if (callback != null) {
                                                                                    callback.onResult("none");
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onCancelled(
                                                                                    DatabaseError error
                                                                            ) {

                                                                                if (callback != null) {
                                                                                    callback.onResult("none");
                                                                                }
                                                                            }
                                                                        }
                                                                );
                                                    }

                                                    @Override
                                                    public void onCancelled(
                                                            DatabaseError error
                                                    ) {

                                                        if (callback != null) {
                                                            callback.onResult("none");
                                                        }
                                                    }
                                                }
                                        );
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                                if (callback != null) {
                                    callback.onResult("none");
                                }
                            }
                        }
                );
    }

    /**
     * Returns "" for a missing child, so callers can compare with equals and never handle null.
     */
    private String getString(
            DataSnapshot snapshot,
            String key
    ) {

        String value =
                snapshot.child(key).getValue(String.class);

        return value == null ? "" : value;
    }

    /**
     * Whitespace-only strings count as empty, so "  " is rejected the same way as null.
     */
    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Shows a short toast on the stored context; the write methods report success and failure only
     * through this.
     */
    private void showToast(String message) {
        Toast.makeText(
                context,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }
}
