/*
 * Shows an incoming audio call screen only after checking the call against its record under
 * calls/<callId> in Firebase Realtime Database. onCreate reads the ids from the launching intent,
 * then loadCallInformation reads the record once, fills any missing ids or name from it, and
 * checks the participants and status. Only then does it build the accept/decline view. Accepting
 * writes status "accepted" and passes the ids to AudioCallActivity; declining writes "rejected"
 * and closes. The handled flag stops the two buttons and the back key from acting more than once.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class IncomingAudioCallActivity extends AppCompatActivity {

    private static final String TAG = "BONDI_INCOMING_AUDIO";

    private static final String DATABASE_URL =
            "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";

    /**
     * Set in onCreate once callId is known to be non-blank; every later read and status write goes
     * through it.
     */
    private DatabaseReference callRef;

    private String callId;
    private String callerId;
    private String receiverId;
    private String callerName;

    /**
     * True once accept or decline has started. Accept resets it to false if its write fails, so
     * the user can try again; decline never resets it.
     */
    private boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            callId = intent.getStringExtra("CALL_ID");

            callerId = intent.getStringExtra("CALLER_ID");
            receiverId = intent.getStringExtra("RECEIVER_ID");
            callerName = intent.getStringExtra("CALLER_NAME");

            // Alternate extra keys are tried when the primary ones are null or blank, so either
            // naming in the launching intent works. The database record can still fill any gaps
            // later.
            if (callerId == null || callerId.trim().isEmpty()) {
                callerId = intent.getStringExtra("REMOTE_USER_ID");
            }

            if (receiverId == null || receiverId.trim().isEmpty()) {
                receiverId = intent.getStringExtra("USER_ID");
            }
        }

        Log.d(TAG, "INTENT DATA | callId=" + callId +
                " | callerId=" + callerId +
                " | receiverId=" + receiverId +
                " | callerName=" + callerName);

        if (callId == null || callId.trim().isEmpty()) {
            Log.e(TAG, "CALL_ID missing");
            Toast.makeText(this, "Call ID পাওয়া যায়নি", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Trimmed before the path is built, so a value such as " abc " addresses the child "abc"
        // and not a different key.
        callId = callId.trim();

        callRef = FirebaseDatabase
                .getInstance(DATABASE_URL)
                .getReference("calls")
                .child(callId);

        loadCallInformation();
    }

    private void loadCallInformation() {
        // This is a single read, not a live listener, so status changes made after this moment are
        // not seen here.
        callRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    Log.e(TAG, "Call record not found | callId=" + callId);
                    Toast.makeText(
                            IncomingAudioCallActivity.this,
                            "Call পাওয়া যায়নি",
                            Toast.LENGTH_LONG
                    ).show();
                    finish();
                    return;
                }

                String firebaseCallerId = snapshot.child("callerId").getValue(String.class);
                String firebaseReceiverId = snapshot.child("receiverId").getValue(String.class);
                String firebaseCallerName = snapshot.child("callerName").getValue(String.class);
                String callType = snapshot.child("callType").getValue(String.class);

                // Records may store the kind under "type" instead of "callType". The value is only
                // logged and never used to reject the call.
                if (callType == null || callType.trim().isEmpty()) {
                    callType = snapshot.child("type").getValue(String.class);
                }

                String status = snapshot.child("status").getValue(String.class);

                Log.d(TAG, "FIREBASE CALL | callerId=" + firebaseCallerId +
                        " | receiverId=" + firebaseReceiverId +
                        " | type=" + callType +
                        " | status=" + status);

                // Intent values take priority; the record only fills ids and the name when they
                // arrived null or blank.
                if (callerId == null || callerId.trim().isEmpty()) {
                    callerId = firebaseCallerId;
                }

                if (receiverId == null || receiverId.trim().isEmpty()) {
                    receiverId = firebaseReceiverId;
                }

                if (callerName == null || callerName.trim().isEmpty()) {
                    callerName = firebaseCallerName;
                }

                // If neither the intent nor the record named a receiver, the signed-in user is
                // taken as the receiver, which also makes the participant check below pass for
                // them.
                if (receiverId == null || receiverId.trim().isEmpty()) {
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        receiverId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    }
                }

                // A missing name never blocks the call; the display falls back to a fixed label.
                if (callerName == null || callerName.trim().isEmpty()) {
                    callerName = "Bondi User";
                }

                // Both ids are required because they are passed on to AudioCallActivity; if either
                // is still missing, the screen closes.
                if (callerId == null || callerId.trim().isEmpty()
                        || receiverId == null || receiverId.trim().isEmpty()) {
                    Log.e(TAG, "CALL USER INFORMATION STILL MISSING | callerId=" +
                            callerId + " | receiverId=" + receiverId);
                    Toast.makeText(
                            IncomingAudioCallActivity.this,
                            "Call user information পাওয়া যায়নি",
                            Toast.LENGTH_LONG
                    ).show();
                    finish();
                    return;
                }

                callerId = callerId.trim();
                receiverId = receiverId.trim();

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                // With no signed-in user, currentUid is null and the participant check below is
                // skipped entirely.
                String currentUid = user != null ? user.getUid() : null;

                // A signed-in user must be one of the two call participants
                if (currentUid != null) {
                    boolean isCaller = currentUid.equals(callerId);
                    boolean isReceiver = currentUid.equals(receiverId);

                    Log.d(TAG, "USER CHECK | currentUid=" + currentUid +
                            " | isCaller=" + isCaller +
                            " | isReceiver=" + isReceiver);

                    if (!isCaller && !isReceiver) {
                        Log.e(TAG, "Current user does not belong to call");
                        Toast.makeText(
                                IncomingAudioCallActivity.this,
                                "এই Call আপনার জন্য নয়",
                                Toast.LENGTH_LONG
                        ).show();
                        finish();
                        return;
                    }
                }

                // Only these three statuses stop the screen; a null status or any other value
                // still shows the UI.
                if (status != null && (
                        status.equals("ended") ||
                                status.equals("cancelled") ||
                                status.equals("rejected")
                )) {
                    Toast.makeText(
                            IncomingAudioCallActivity.this,
                            "Call আর সক্রিয় নেই",
                            Toast.LENGTH_SHORT
                    ).show();
                    finish();
                    return;
                }

                // onCreate never sets a content view, so the screen stays blank until this point,
                // while the read is pending.
                createUI();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Firebase error: " + error.getMessage());
                Toast.makeText(
                        IncomingAudioCallActivity.this,
                        "Call information load করা যায়নি",
                        Toast.LENGTH_LONG
                ).show();
                finish();
            }
        });
    }

    /**
     * Builds the layout in code. setPadding takes raw pixels, not dp, while setTextSize values are
     * in sp.
     */
    private void createUI() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 60, 40, 40);

        TextView title = new TextView(this);
        title.setText("Incoming audio call");
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);

        TextView name = new TextView(this);
        name.setText(callerName);
        name.setTextSize(30);
        name.setGravity(Gravity.CENTER);

        Button accept = new Button(this);
        accept.setText("Accept");

        Button decline = new Button(this);
        decline.setText("Decline");

        layout.addView(title);
        layout.addView(name);
        layout.addView(accept, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        layout.addView(decline, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        setContentView(layout);

        // Each button only calls its handler, and each handler guards against repeats itself.
        accept.setOnClickListener(v -> acceptCall());
        decline.setOnClickListener(v -> declineCall());
    }

    private void acceptCall() {
        if (handled) {
            return;
        }

        // This check comes before handled is set, so returning here leaves both buttons usable.
        if (callRef == null) {
            Toast.makeText(this, "Call reference পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
            return;
        }

        handled = true;

        Log.d(TAG, "ACCEPT CALL | callId=" + callId +
                " | callerId=" + callerId +
                " | receiverId=" + receiverId);

        // The next screen opens only after the write succeeds, so the record already reads
        // "accepted" when AudioCallActivity starts.
        callRef.child("status")
                .setValue("accepted")
                .addOnSuccessListener(unused -> {
                    Intent i = new Intent(this, AudioCallActivity.class);

                    i.putExtra("CALL_ID", callId);
                    i.putExtra("OTHER_USER_ID", callerId);
                    i.putExtra("RECEIVER_ID", receiverId);
                    i.putExtra("OTHER_USER_NAME", callerName);

                    // These fixed extras tell AudioCallActivity that this side is the callee of an
                    // audio call.
                    i.putExtra("CALL_MODE", "incoming");
                    i.putExtra("CALL_TYPE", "audio");
                    i.putExtra("IS_CALLER", false);

                    Log.d(TAG, "OPEN AUDIO CALL | callId=" + callId);

                    startActivity(i);
                    finish();
                })
                .addOnFailureListener(e -> {
                    // Clearing the flag on failure lets the user press Accept or Decline again.
                    handled = false;
                    Log.e(TAG, "Accept failed", e);

                    Toast.makeText(
                            this,
                            "Unable to accept call: " + e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    private void declineCall() {
        if (handled) {
            return;
        }

        // Set before the null check, so a decline counts as handled even when it only closes the
        // screen.
        handled = true;

        if (callRef == null) {
            finish();
            return;
        }

        Log.d(TAG, "DECLINE CALL | callId=" + callId);

        // The complete listener closes the screen whether the write succeeds or fails.
        callRef.child("status")
                .setValue("rejected")
                .addOnCompleteListener(task -> finish());
    }

    @Override
    public void onBackPressed() {
        // Back acts as Decline: it writes "rejected" instead of just closing, the default back
        // handling is never called, and the screen finishes once the write completes.
        declineCall();
    }
}
