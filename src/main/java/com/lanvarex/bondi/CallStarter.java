/*
 * Creates a call record under calls/<pushId> for the signed-in caller, then opens the audio or
 * video call screen as the outgoing side. startAudioCall and startVideoCall delegate to startCall.
 * startCall checks the caller, the receiver and the call type, then writes the record with status
 * "ringing", and it starts the activity only after that write succeeds. If the screen cannot be
 * opened, the record is marked cancelled. cancelCall, declineCall and endCall later change only
 * the status field of an existing record. Problems are reported to the user as short toasts.
 */
package com.lanvarex.bondi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public final class CallStarter {

    private static final String TAG = "BONDI_CALL_STARTER";

    private static final String DATABASE_URL =
            "https://app-database.example/";

    private CallStarter() {
        // Do not allow object creation.
    }

    public static void startAudioCall(
            Context context,
            String receiverId,
            String receiverName
    ) {
        startCall(context, receiverId, receiverName, "audio");
    }

    public static void startVideoCall(
            Context context,
            String receiverId,
            String receiverName
    ) {
        startCall(context, receiverId, receiverName, "video");
    }

    public static void startCall(
            Context context,
            String receiverId,
            String receiverName,
            String callType
    ) {
        // A missing signed-in user stops the call before anything is written.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();

        if (currentUser == null) {
            showMessage(context, "Please login first");
            return;
        }

        String callerId = currentUser.getUid();

        if (callerId == null || callerId.trim().isEmpty()) {
            showMessage(context, "Caller ID পাওয়া যায়নি");
            return;
        }

        final String finalCallerId = callerId.trim();

        // A null receiver id counts as empty and is rejected below, like a blank one.
        String safeReceiverId = receiverId == null
                ? ""
                : receiverId.trim();

        if (safeReceiverId.isEmpty()) {
            showMessage(context, "Receiver ID পাওয়া যায়নি");
            return;
        }

        // The trimmed caller and receiver ids are compared, so a user cannot ring themselves.
        if (finalCallerId.equals(safeReceiverId)) {
            showMessage(context, "নিজেকে Call করা যাবে না");
            return;
        }

        // The type check ignores case and surrounding spaces. For example, " Video " passes and is
        // normalized to "video" below, so only the exact strings "audio" or "video" are stored and
        // passed on.
        if (!"audio".equalsIgnoreCase(callType.trim())
                && !"video".equalsIgnoreCase(callType.trim())) {
            Log.e(TAG, "Invalid call type: " + callType);
            showMessage(context, "Invalid call type");
            return;
        }

        final String finalCallType =
                "audio".equalsIgnoreCase(callType.trim())
                        ? "audio"
                        : "video";

        // A null or blank receiver name falls back to the default display name.
        String safeReceiverName = receiverName == null
                ? ""
                : receiverName.trim();

        if (safeReceiverName.isEmpty()) {
            safeReceiverName = "Bondi User";
        }

        final String finalReceiverName = safeReceiverName;
        final String finalReceiverId = safeReceiverId;

        DatabaseReference callsRef = FirebaseDatabase
                .getInstance(DATABASE_URL)
                .getReference("calls");

        // push() makes a unique, time-ordered key on the client with no network round trip.
        // setValue later writes the record at that key.
        DatabaseReference callRef = callsRef.push();
        String generatedCallId = callRef.getKey();

        // No record is written without a usable key.
        if (generatedCallId == null || generatedCallId.trim().isEmpty()) {
            showMessage(context, "Call ID তৈরি করা যায়নি");
            return;
        }

        final String finalCallId = generatedCallId;

        Map<String, Object> callData = new HashMap<>();
        callData.put("callerId", finalCallerId);
        callData.put("receiverId", finalReceiverId);
        callData.put("callType", finalCallType);
        callData.put("callerName", getCurrentUserName(currentUser));
        callData.put("receiverName", finalReceiverName);
        callData.put("status", "ringing");
        // These are two separate reads of the device clock, so they can differ by a millisecond.
        callData.put("createdAt", System.currentTimeMillis());
        callData.put("timestamp", System.currentTimeMillis());

        // The call screen opens only after the write is confirmed, so the record exists before the
        // screen starts. If the write fails, no screen opens and the error message is shown.
        callRef.setValue(callData)
                .addOnSuccessListener(unused -> {
                    Log.d(
                            TAG,
                            "CALL CREATED callId="
                                    + finalCallId
                                    + " type="
                                    + finalCallType
                    );

                    openOutgoingCallActivity(
                            context,
                            finalCallerId,
                            finalReceiverId,
                            finalReceiverName,
                            finalCallId,
                            finalCallType
                    );
                })
                .addOnFailureListener(error -> {
                    Log.e(TAG, "CALL CREATE FAILED", error);
                    showMessage(
                            context,
                            "Call শুরু করা যায়নি: "
                                    + error.getMessage()
                    );
                });
    }

    private static void openOutgoingCallActivity(
            Context context,
            String callerId,
            String receiverId,
            String receiverName,
            String callId,
            String callType
    ) {
        Intent intent;

        // startCall has already normalized the type, so the else branch can only be reached by
        // some other caller.
        if ("audio".equals(callType)) {
            intent = new Intent(context, AudioCallActivity.class);
        } else if ("video".equals(callType)) {
            intent = new Intent(context, VideoCallActivity.class);
        } else {
            showMessage(context, "Unknown call type");
            return;
        }

        intent.putExtra("USER_ID", callerId);
        intent.putExtra("OTHER_USER_ID", receiverId);
        // The receiver id goes under two extra keys, so the call screens can read it under either
        // name.
        intent.putExtra("REMOTE_USER_ID", receiverId);
        intent.putExtra("OTHER_USER_NAME", receiverName);
        intent.putExtra("CALL_ID", callId);
        intent.putExtra("CALL_TYPE", callType);
        intent.putExtra("CALL_MODE", "outgoing");
        intent.putExtra("IS_CALLER", true);

        // Starting an activity from a context that is not an Activity needs a new task. Without
        // this flag, startActivity fails.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (Exception error) {
            Log.e(TAG, "OPEN CALL ACTIVITY FAILED", error);

            // Cancels the record that was already written, so it does not stay in the "ringing"
            // state with no caller screen.
            FirebaseDatabase
                    .getInstance(DATABASE_URL)
                    .getReference("calls")
                    .child(callId)
                    .child("status")
                    .setValue("cancelled");

            showMessage(context, "Call screen খোলা যায়নি");
        }
    }

    /**
     * The three public status changes map to "cancelled", "rejected" and "ended" and touch no
     * other field.
     */
    public static void cancelCall(String callId) {
        updateStatus(callId, "cancelled");
    }

    public static void declineCall(String callId) {
        updateStatus(callId, "rejected");
    }

    public static void endCall(String callId) {
        updateStatus(callId, "ended");
    }

    private static void updateStatus(String callId, String status) {
        // Null or blank ids are ignored. Other ids are trimmed before use as the child key.
        if (callId == null || callId.trim().isEmpty()) {
            return;
        }

        FirebaseDatabase
                .getInstance(DATABASE_URL)
                .getReference("calls")
                .child(callId.trim())
                .child("status")
                .setValue(status);
    }

    /**
     * A trimmed display name is used when present; otherwise the same default name as the receiver
     * fallback.
     */
    private static String getCurrentUserName(FirebaseUser user) {
        if (user != null
                && user.getDisplayName() != null
                && !user.getDisplayName().trim().isEmpty()) {
            return user.getDisplayName().trim();
        }

        return "Bondi User";
    }

    private static void showMessage(Context context, String message) {
        // Without a context no toast can be shown, so the message is dropped.
        if (context == null) {
            return;
        }

        Toast.makeText(
                context,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }
}
