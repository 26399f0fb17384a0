/*
 * Watches the "calls" node of a Firebase Realtime Database for records whose receiverId is the
 * signed-in user, and opens IncomingCallActivity for the first call that is ringing, recent and
 * not yet handled. startListening attaches one ValueEventListener. Each snapshot runs the matching
 * calls through a chain of checks, and the first call that passes them all is launched. That
 * launch sets this instance's open-screen state and adds the call id to a handled set shared by
 * every instance. stopListening detaches the listener and clears only the local open-screen state;
 * the static handled set is cleared per call through resetHandledCall.
 */
package com.lanvarex.bondi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class IncomingCallManager {

    private static final String TAG = "IncomingCallManager";

    private static final String DATABASE_URL =
            "https://realtime-db.example/";

    /*
     * A ringing call older than this value is stale and never opens
     * a new incoming-call screen.
     */
    private static final long MAX_RINGING_AGE_MS = 60000L;

    /**
     * Shared by all instances and threads. Insertion order is kept so markCallHandled can drop the
     * earliest ids first.
     */
    private static final Set<String> handledCallIds =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    private final Context context;
    private final DatabaseReference callsReference;

    /**
     * Starts as the signed-in uid when one exists, otherwise the constructor argument;
     * startListening overwrites it with the signed-in uid.
     */
    private String userId;

    private ValueEventListener callsListener;
    private Query callsQuery;

    /**
     * Together with openedCallId, this blocks further screens while one is open. It is cleared
     * when the opened call leaves "ringing", when stopListening or resetCallState runs, or when
     * startActivity throws.
     */
    private boolean callActivityOpened = false;
    private String openedCallId = null;

    public IncomingCallManager(Context context, String userId) {
        // Stores the application context so that holding this manager does not keep an activity
        // alive; this is why launches need FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();

        String authenticatedUid = getAuthenticatedUid();

        // The signed-in Firebase uid wins over the userId argument. The argument is used only when
        // nobody is signed in or the uid is blank.
        if (authenticatedUid != null && !authenticatedUid.trim().isEmpty()) {
            this.userId = authenticatedUid;
        } else {
            this.userId = userId;
        }

        this.callsReference =
                FirebaseDatabase
                        .getInstance(DATABASE_URL)
                        .getReference("calls");
    }

    public IncomingCallManager(Context context) {
        // Passes the current uid, which is null when nobody is signed in.
        this(context, getAuthenticatedUid());
    }

    private static String getAuthenticatedUid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /**
     * Mark a call as handled so no second incoming-call screen is opened for it.
     */
    public static void markCallHandled(String callId) {
        if (callId == null || callId.trim().isEmpty()) {
            return;
        }

        // The set's own lock is held across add, size check and iterator removal, because
        // iterating a synchronized set needs manual locking.
        synchronized (handledCallIds) {
            handledCallIds.add(callId);

            // Keep only the 100 most recent ids, dropping the oldest first.
            while (handledCallIds.size() > 100) {
                // LinkedHashSet iterates in insertion order, so the first element is the earliest
                // id added. Adding an id that is already present does not move it to the end.
                Iterator<String> iterator = handledCallIds.iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Clear the handled mark for one call.
     */
    public static void resetHandledCall(String callId) {
        if (callId != null) {
            handledCallIds.remove(callId);
        }
    }

    /**
     * Clears only the static handled mark. Unlike the instance resetCallState(), it leaves
     * callActivityOpened and openedCallId untouched.
     */
    public static void resetCallState(String callId) {
        resetHandledCall(callId);
    }

    public static boolean isCallHandled(String callId) {
        return callId != null && handledCallIds.contains(callId);
    }

    public void startListening() {
        String listeningUid = getAuthenticatedUid();

        // A signed-in user is required; without one the method logs and attaches nothing.
        if (listeningUid == null || listeningUid.trim().isEmpty()) {
            Log.w(TAG, "No authenticated user; listener not started");
            return;
        }

        userId = listeningUid;

        // Repeated calls attach no second listener, although userId has already been refreshed
        // above.
        if (callsListener != null) {
            return;
        }

        // The server-side query returns only calls whose receiverId equals the uid; the loop still
        // re-checks receiverId for each record.
        callsQuery =
                callsReference
                        .orderByChild("receiverId")
                        .equalTo(listeningUid);

        callsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                FirebaseUser currentUser =
                        FirebaseAuth.getInstance().getCurrentUser();

                // If the user signed out or switched accounts since the listener was attached, the
                // listener detaches itself and ignores this snapshot.
                if (currentUser == null || !listeningUid.equals(currentUser.getUid())) {
                    stopListening();
                    return;
                }

                for (DataSnapshot callSnapshot : snapshot.getChildren()) {
                    String callId = callSnapshot.getKey();

                    if (callId == null || callId.trim().isEmpty()) {
                        continue;
                    }

                    String receiverId = readString(callSnapshot, "receiverId");
                    String callerId = readString(callSnapshot, "callerId");
                    String status = readString(callSnapshot, "status");

                    if (!listeningUid.equals(receiverId)) {
                        continue;
                    }

                    // Any non-ringing status, compared case-insensitively, on the call whose
                    // screen is open frees the slot so a later call can open a screen.
                    if (!"ringing".equalsIgnoreCase(status)) {
                        if (callId.equals(openedCallId)) {
                            callActivityOpened = false;
                            openedCallId = null;
                        }
                        continue;
                    }

                    // Skips records with no caller and calls the user placed to themself.
                    if (callerId == null
                            || callerId.trim().isEmpty()
                            || listeningUid.equals(callerId)) {
                        continue;
                    }

                    String callType = readString(callSnapshot, "callType");

                    if (callType == null) {
                        Log.w(TAG, "Missing callType; ignoring " + callId);
                        continue;
                    }

                    // Normalised, so " Video " becomes "video"; this form is what the intent
                    // carries.
                    callType = callType.trim().toLowerCase(Locale.ROOT);

                    if (!"audio".equals(callType)
                            && !"video".equals(callType)) {
                        Log.w(TAG, "Invalid callType; ignoring " + callId);
                        continue;
                    }

                    Long timestamp =
                            callSnapshot.child("timestamp")
                                    .getValue(Long.class);

                    if (timestamp == null || timestamp <= 0L) {
                        Log.w(TAG, "Missing timestamp; ignoring " + callId);
                        continue;
                    }

                    // Example: a timestamp 1000 ms behind the clock gives ageMs 1000 and passes.
                    // One 61000 ms behind exceeds 60000 and is skipped, while a timestamp up to
                    // 60000 ms in the future passes, since the two phones' clocks may differ.
                    long ageMs =
                            System.currentTimeMillis() - timestamp;

                    if (ageMs < -MAX_RINGING_AGE_MS || ageMs > MAX_RINGING_AGE_MS) {
                        continue;
                    }

                    // While a screen is open, every other ringing call in this and later snapshots
                    // is skipped.
                    if (callActivityOpened) {
                        continue;
                    }

                    if (isCallHandled(callId)) {
                        continue;
                    }

                    String callerName =
                            readString(callSnapshot, "callerName");

                    if (callerName == null || callerName.trim().isEmpty()) {
                        callerName = "Bondi User";
                    }

                    // State is set before startActivity so a snapshot arriving meanwhile treats
                    // the call as taken; openIncomingCall rolls it back if the launch throws.
                    callActivityOpened = true;
                    openedCallId = callId;
                    markCallHandled(callId);

                    openIncomingCall(
                            callId,
                            callerId,
                            callerName,
                            callType,
                            listeningUid
                    );

                    // Stopping after the first launch means at most one screen per snapshot.
                    return;
                }
            }

            // Errors are only logged. callsListener stays set, so isListening() keeps returning
            // true until stopListening runs.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG,
                        "Incoming call listener cancelled: "
                                + error.getMessage());
            }
        };

        callsQuery.addValueEventListener(callsListener);

        Log.d(TAG, "Listening for incoming calls: " + listeningUid);
    }

    private String readString(
            DataSnapshot callSnapshot,
            String field
    ) {
        return callSnapshot
                .child(field)
                .getValue(String.class);
    }

    private void openIncomingCall(
            String callId,
            String callerId,
            String callerName,
            String callType,
            String currentUserId
    ) {
        Intent intent =
                new Intent(context, IncomingCallActivity.class);

        // The caller id goes out under three keys and the user id under two (USER_ID and
        // RECEIVER_ID), so a receiver reading any of these names gets the same value.
        intent.putExtra("CALL_ID", callId);
        intent.putExtra("CALL_TYPE", callType);
        intent.putExtra("CALL_MODE", "incoming");
        intent.putExtra("USER_ID", currentUserId);
        intent.putExtra("RECEIVER_ID", currentUserId);
        intent.putExtra("CALLER_ID", callerId);
        intent.putExtra("OTHER_USER_ID", callerId);
        intent.putExtra("REMOTE_USER_ID", callerId);
        intent.putExtra("OTHER_USER_NAME", callerName);

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        try {
            context.startActivity(intent);

            Log.d(TAG,
                    "Opening incoming "
                            + callType
                            + " call; callId="
                            + callId);

        } catch (Exception e) {
            // Undoes the state set before the launch, so a later snapshot can try the same call
            // again.
            callActivityOpened = false;
            openedCallId = null;
            resetHandledCall(callId);

            Log.e(TAG,
                    "Unable to open incoming call screen",
                    e);
        }
    }

    /**
     * Also works when no listener is attached. The static handled-call set is left as it is.
     */
    public void stopListening() {
        if (callsQuery != null && callsListener != null) {
            callsQuery.removeEventListener(callsListener);
        }

        callsQuery = null;
        callsListener = null;

        resetCallState();
    }

    /**
     * Resets only the local opened-call state.
     */
    public void resetCallState() {
        callActivityOpened = false;
        openedCallId = null;
    }

    public boolean isListening() {
        return callsListener != null;
    }

    public boolean isCallActivityOpened() {
        return callActivityOpened;
    }
}
