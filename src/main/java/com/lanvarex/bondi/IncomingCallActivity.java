/*
 * Shows a full-screen incoming call prompt. It rings, reads the call's id, participants and type
 * from the launching intent, and follows the call's status node in the realtime database until the
 * call is answered, declined or ended. onCreate runs its steps in a fixed order: views, intent
 * checks, database reference, a one-time status check, a live status listener, audio mode and
 * ringtone. Three flags, finished, accepted and cleanupStarted, are shared by every path. They
 * keep the screen from closing twice, stop a second accept and make cleanup run once. Accepting
 * writes accepted and then opens the audio or video call screen, while declining writes rejected,
 * removes the call node and records history.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Every database handle in this class comes from this one instance, so the call node, user
     * profiles and call history all live in the same database.
     */
    private static final String DATABASE_URL =
            "https://realtime-db.example/";

    private TextView callTypeText;
    private TextView callerName;
    private TextView callerStatus;

    private ImageView callerAvatar;

    private Button declineButton;
    private Button acceptButton;

    /**
     * Only startIncomingRingtone and stopIncomingRingtone touch this, and it is null whenever no
     * player is held, so the stop path can run again without reaching a released player.
     */
    private MediaPlayer ringtonePlayer;

    /**
     * Points at calls/<callId>. It stays null until initializeFirebase runs, which only happens
     * after the intent fields passed their checks.
     */
    private DatabaseReference callReference;
    /**
     * Kept so that cleanup can detach the live status listener, and set to null once it is
     * detached.
     */
    private ValueEventListener statusListener;

    private String userId;
    private String callerId;
    private String callerNameValue;

    private String callId;
    private String callType;

    /**
     * Set once the screen has decided to close. Every database callback checks it first, so events
     * that arrive after closing do nothing.
     */
    private boolean finished = false;
    /**
     * True from the accept tap until a write or a launch fails. It stops the status listener from
     * closing the screen on an accepted or missing status while the accept flow is still running.
     */
    private boolean accepted = false;
    /**
     * Guards cleanup so the listener removal and audio reset run only once, even though
     * declineCall, finishIncomingScreen and onDestroy all call it.
     */
    private boolean cleanupStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A failure of the title request is ignored and only leaves the default window decoration,
        // and the rest of the screen still works.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }

        Window window = getWindow();

        if (window != null) {

            // These flags let the prompt appear over the lock screen, wake the display and keep it
            // on while ringing.
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );

            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

        setContentView(R.layout.activity_incoming_call);

        initializeViews();

        readIntentData();

        // readIntentData sets finished through showErrorAndFinish on any bad field. Returning here
        // keeps a database reference from being built with a null or blank call id.
        if (finished) {
            return;
        }

        initializeFirebase();

        // The one-time check asks for the current status, and its answer arrives later through a
        // callback that closes the screen itself if the call is no longer ringing.
        verifyCurrentCallStatus();

        if (finished) {
            return;
        }

        listenForCallStatus();

        // Audio mode is switched only after the listeners are attached, and cleanup restores
        // normal mode when the screen closes.
        configureAudioMode();

        startIncomingRingtone();
    }

    /**
     * Any earlier player is released first, so calling this twice never leaves two players
     * looping. MediaPlayer.create returns null when the default ringtone cannot be opened, and in
     * that case the screen stays silent.
     */
    private void startIncomingRingtone() {

        stopIncomingRingtone();

        try {

            AudioAttributes attributes =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

            ringtonePlayer = MediaPlayer.create(
                    this,
                    Settings.System.DEFAULT_RINGTONE_URI,
                    null,
                    attributes,
                    AudioManager.AUDIO_SESSION_ID_GENERATE
            );

            if (ringtonePlayer == null) {
                return;
            }

            // Any exception from setting attributes or starting leaves ringtonePlayer null, so
            // stopIncomingRingtone has nothing to release.
            ringtonePlayer.setAudioAttributes(attributes);

            // Looping keeps it ringing until a stop path runs, which is accept, decline or
            // onDestroy.
            ringtonePlayer.setLooping(true);

            ringtonePlayer.start();

        } catch (Exception ignored) {
            ringtonePlayer = null;
        }
    }

    /**
     * Stops only if playing, because calling stop in some other player states raises an exception.
     * reset and release then free the player, and any exception still clears the field.
     */
    private void stopIncomingRingtone() {

        try {

            if (ringtonePlayer != null) {

                if (ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                }

                ringtonePlayer.reset();
                ringtonePlayer.release();
                ringtonePlayer = null;
            }

        } catch (Exception ignored) {
            ringtonePlayer = null;
        }
    }

    /**
     * Any lookup may return null if the layout lacks that id. Every later use checks for null, so
     * a missing view only leaves that part of the screen blank.
     */
    private void initializeViews() {

        callTypeText =
                findViewById(R.id.callTypeText);

        callerAvatar =
                findViewById(R.id.callerAvatar);

        callerName =
                findViewById(R.id.callerName);

        callerStatus =
                findViewById(R.id.callerStatus);

        declineButton =
                findViewById(R.id.declineButton);

        acceptButton =
                findViewById(R.id.acceptButton);

        if (declineButton != null) {
            declineButton.setOnClickListener(v -> declineCall());
        }

        if (acceptButton != null) {
            acceptButton.setOnClickListener(v -> acceptCall());
        }
    }
    /**
     * Trims and lowercases with a fixed locale and keeps only the two known types. For example "
     * Video " becomes "video", while "voice" or null becomes null, which callers treat as an
     * invalid call.
     */
    private String normalizeCallType(String type) {

        if (type == null) {
            return null;
        }

        String normalizedType =
                type.trim().toLowerCase(Locale.US);

        if ("audio".equals(normalizedType)) {
            return "audio";
        }

        if ("video".equals(normalizedType)) {
            return "video";
        }

        return null;
    }

    /**
     * Reads the call fields and stops at the first bad one through showErrorAndFinish, which sets
     * finished. On success it fills in the name, starts the photo load and sets the audio or video
     * labels.
     */
    private void readIntentData() {

        Intent intent = getIntent();

        if (intent == null) {

            showErrorAndFinish(
                    "Call information missing"
            );

            return;
        }

        userId =
                intent.getStringExtra("USER_ID");

        callerId =
                intent.getStringExtra("OTHER_USER_ID");

        callerNameValue =
                intent.getStringExtra("OTHER_USER_NAME");

        callId =
                intent.getStringExtra("CALL_ID");

        callType =
                intent.getStringExtra("CALL_TYPE");

        // TYPE is a second key for the same value and is used when CALL_TYPE is null or blank.
        // When both are given they must match, ignoring case and surrounding spaces. CALL_TYPE "
        // AUDIO " with TYPE "audio" passes, but "audio" with "video" closes the screen.
        String fallbackType =
                intent.getStringExtra("TYPE");

        if (callType == null ||
                callType.trim().isEmpty()) {

            callType = fallbackType;

        } else if (
                fallbackType != null &&
                        !fallbackType.trim().isEmpty() &&
                        !callType.trim().equalsIgnoreCase(
                                fallbackType.trim()
                        )
        ) {

            showErrorAndFinish(
                    "Call type mismatch"
            );

            return;
        }

        // A blank name is replaced with a default so the name view is never empty.
        if (callerNameValue == null ||
                callerNameValue.trim().isEmpty()) {

            callerNameValue =
                    "Bondi User";
        }

        // Normalizing after the mismatch check means a type such as "voice", given under both
        // keys, passes the comparison and is still rejected here.
        callType =
                normalizeCallType(
                        callType
                );

        if (callType == null) {

            showErrorAndFinish(
                    "Unknown call type"
            );

            return;
        }

        if (userId == null ||
                userId.trim().isEmpty()) {

            showErrorAndFinish(
                    "User ID পাওয়া যায়নি"
            );

            return;
        }

        if (callerId == null ||
                callerId.trim().isEmpty()) {

            showErrorAndFinish(
                    "Caller ID পাওয়া যায়নি"
            );

            return;
        }

        // The call id is required before initializeFirebase, which uses it as the child key under
        // calls.
        if (callId == null ||
                callId.trim().isEmpty()) {

            showErrorAndFinish(
                    "Call information missing"
            );

            return;
        }

        if (callerName != null) {
            callerName.setText(callerNameValue);
        }

        // The photo load starts only after callerId has been checked, though it also returns early
        // on a blank id.
        loadCallerPhoto();

        // callType is already normalized at this point, so only "video" or "audio" can reach here
        // and the else branch is the audio case.
        if ("video".equalsIgnoreCase(callType)) {

            if (callTypeText != null) {
                callTypeText.setText("Incoming Video Call");
            }

            if (callerStatus != null) {
                callerStatus.setText("Incoming video call...");
            }

        } else {

            if (callTypeText != null) {
                callTypeText.setText("Incoming Audio Call");
            }

            if (callerStatus != null) {
                callerStatus.setText("Incoming audio call...");
            }
        }
    }

    /**
     * Only reached with a non-blank callId, so the reference is always built.
     */
    private void initializeFirebase() {

        callReference =
                FirebaseDatabase
                        .getInstance(DATABASE_URL)
                        .getReference("calls")
                        .child(callId);
    }

    /**
     * Catches a call that stopped ringing before this screen opened. A missing status is ignored
     * here and left to the live listener, while any other value than ringing closes the screen.
     */
    private void verifyCurrentCallStatus() {

        if (callReference == null || finished) {
            return;
        }

        callReference.child("status").addListenerForSingleValueEvent(
                new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        if (finished) {
                            return;
                        }

                        String status =
                                snapshot.getValue(String.class);

                        if (status == null) {
                            return;
                        }

                        if (!"ringing".equalsIgnoreCase(status)) {
                            IncomingCallManager.markCallHandled(callId);
                            finishIncomingScreen();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                }
        );
    }

    /**
     * Closes the screen on every terminal status. A null status means the status node is gone, and
     * it closes the prompt only while accepted is false, so changes during the accept flow do not
     * close the screen before openCallActivity runs.
     */
    private void listenForCallStatus() {

        if (callReference == null) {
            return;
        }

        statusListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (finished) {
                    return;
                }

                String status =
                        snapshot.getValue(String.class);

                if (status == null) {

                    if (!accepted) {
                        IncomingCallManager.markCallHandled(callId);
                        finishIncomingScreen();
                    }

                    return;
                }

                // ended and cancelled share one branch, and both set the status text before the
                // screen closes.
                if ("ended".equalsIgnoreCase(status) ||
                        "cancelled".equalsIgnoreCase(status)) {

                    if (callerStatus != null) {
                        callerStatus.setText("Call ended");
                    }

                    IncomingCallManager.markCallHandled(callId);

                    finishIncomingScreen();
                    return;
                }

                if ("rejected".equalsIgnoreCase(status)) {

                    if (callerStatus != null) {
                        callerStatus.setText("Call declined");
                    }

                    IncomingCallManager.markCallHandled(callId);

                    finishIncomingScreen();
                    return;
                }

                // An accepted status closes the prompt only while accepted is false. When the
                // local accept is in progress, the listener leaves the rest of the flow to
                // acceptCall's completion handler.
                if ("accepted".equalsIgnoreCase(status)) {

                    if (!accepted) {

                        IncomingCallManager.markCallHandled(callId);

                        finishIncomingScreen();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };

        callReference.child("status")
                .addValueEventListener(
                        statusListener
                );
    }

    /**
     * The ringtone stops before the guard, so even a repeated tap silences it. accepted is set and
     * the buttons disabled before the database write, so a second tap or the status listener
     * cannot start a second accept. Every failure path clears accepted and calls resetHandledCall
     * to pair with the earlier markCallHandled.
     */
    private void acceptCall() {

        stopIncomingRingtone();

        if (finished || accepted) {
            return;
        }

        callType =
                normalizeCallType(
                        callType
                );

        if (callType == null) {

            showErrorAndFinish(
                    "Invalid call type"
            );

            return;
        }

        accepted = true;

        IncomingCallManager.markCallHandled(callId);

        if (callerStatus != null) {
            callerStatus.setText("Connecting...");
        }

        if (acceptButton != null) {
            acceptButton.setEnabled(false);
        }

        if (declineButton != null) {
            declineButton.setEnabled(false);
        }

        // callReference is null only if initializeFirebase never ran, and in this case the buttons
        // stay disabled.
        if (callReference == null) {

            accepted = false;

            IncomingCallManager.resetHandledCall(callId);

            Toast.makeText(
                    this,
                    "Call information missing",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // The call screen opens only after the accepted write completes successfully. On failure
        // the buttons are enabled again so the user can retry.
        callReference.child("status")
                .setValue("accepted")
                .addOnCompleteListener(task -> {

                    if (finished) {
                        return;
                    }

                    if (!task.isSuccessful()) {

                        accepted = false;

                        if (acceptButton != null) {
                            acceptButton.setEnabled(true);
                        }

                        if (declineButton != null) {
                            declineButton.setEnabled(true);
                        }

                        IncomingCallManager.resetHandledCall(callId);

                        if (callerStatus != null) {
                            callerStatus.setText("Could not accept call");
                        }

                        return;
                    }

                    openCallActivity();
                });
    }

    /**
     * Normalizes again because callType is shared mutable state. Any failure to get a known type
     * rolls back: accepted is cleared, the handled mark is reset and the status is written back to
     * ringing.
     */
    private void openCallActivity() {

        callType =
                normalizeCallType(callType);

        if (callType == null) {

            accepted = false;

            IncomingCallManager.resetHandledCall(callId);

            if (callReference != null) {
                callReference.child("status").setValue("ringing");
            }

            if (callerStatus != null) {
                callerStatus.setText("Invalid call type");
            }

            Toast.makeText(
                    this,
                    "Invalid call type",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        Intent callIntent;

        if ("video".equals(callType)) {

            callIntent =
                    new Intent(
                            this,
                            VideoCallActivity.class
                    );

        } else if ("audio".equals(callType)) {

            callIntent =
                    new Intent(
                            this,
                            AudioCallActivity.class
                    );

        } else {

            accepted = false;

            IncomingCallManager.resetHandledCall(callId);

            if (callReference != null) {
                callReference.child("status").setValue("ringing");
            }

            if (callerStatus != null) {
                callerStatus.setText("Invalid call type");
            }

            Toast.makeText(
                    this,
                    "Invalid call type",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // callerId goes under REMOTE_USER_ID, OTHER_USER_ID and CALLER_ID, userId goes under
        // USER_ID and RECEIVER_ID, and the type goes under both CALL_TYPE and TYPE. IS_CALLER
        // false and CALL_MODE incoming mark this side as the receiver.
        callIntent.putExtra(
                "USER_ID",
                userId
        );

        callIntent.putExtra(
                "REMOTE_USER_ID",
                callerId
        );

        callIntent.putExtra(
                "IS_CALLER",
                false
        );

        callIntent.putExtra(
                "OTHER_USER_ID",
                callerId
        );

        callIntent.putExtra(
                "CALLER_ID",
                callerId
        );

        callIntent.putExtra(
                "RECEIVER_ID",
                userId
        );

        callIntent.putExtra(
                "OTHER_USER_NAME",
                callerNameValue
        );

        callIntent.putExtra(
                "CALL_ID",
                callId
        );

        callIntent.putExtra(
                "CALL_TYPE",
                callType
        );

        callIntent.putExtra(
                "TYPE",
                callType
        );

        callIntent.putExtra(
                "CALL_MODE",
                "incoming"
        );

        callIntent.putExtra(
                "CALL_ACCEPTED",
                true
        );

        // The prompt closes only after startActivity returns. If it throws, the same rollback as
        // for an invalid type runs and the buttons are enabled again.
        try {

            startActivity(callIntent);

            finishIncomingScreen();

        } catch (Exception e) {

            accepted = false;

            IncomingCallManager.resetHandledCall(callId);

            if (callReference != null) {
                callReference.child("status").setValue("ringing");
            }

            if (acceptButton != null) {
                acceptButton.setEnabled(true);
            }

            if (declineButton != null) {
                declineButton.setEnabled(true);
            }

            if (callerStatus != null) {
                callerStatus.setText("Could not open call screen");
            }

            Toast.makeText(
                    this,
                    "Call screen open করা যায়নি",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
    /**
     * Sets finished first so the status listener ignores the rejected value this method writes and
     * cannot close the screen a second time. The call node is removed only after the rejected
     * write completes, while history, cleanup and finish run without waiting for either.
     */
    private void declineCall() {

        stopIncomingRingtone();

        if (finished) {
            return;
        }

        finished = true;
        accepted = false;

        IncomingCallManager.markCallHandled(callId);

        if (acceptButton != null) {
            acceptButton.setEnabled(false);
        }

        if (declineButton != null) {
            declineButton.setEnabled(false);
        }

        // Without a reference there is no status to write, but the rejected entry is still saved
        // to history.
        if (callReference == null) {

            saveRejectedCallHistory();

            cleanup();

            finish();

            return;
        }

        callReference.child("status")
                .setValue("rejected")
                .addOnCompleteListener(task -> {

                    if (callReference != null) {
                        callReference.removeValue();
                    }
                });

        saveRejectedCallHistory();

        cleanup();

        finish();
    }

    /**
     * Adds one entry under callHistory/<userId> with a push key. Each field is written by its own
     * setValue call and none of them is awaited.
     */
    private void saveRejectedCallHistory() {

        if (userId == null ||
                callerId == null ||
                callId == null) {
            return;
        }

        DatabaseReference historyRef =
                FirebaseDatabase
                        .getInstance(DATABASE_URL)
                        .getReference("callHistory")
                        .child(userId)
                        .push();

        historyRef.child("callId").setValue(callId);

        historyRef.child("otherUserId").setValue(callerId);

        historyRef.child("otherUserName").setValue(callerNameValue);

        historyRef.child("type").setValue(callType);

        historyRef.child("status").setValue("rejected");

        historyRef.child("timestamp").setValue(System.currentTimeMillis());
    }

    /**
     * Puts the device in communication mode with the speaker off, and cleanup sets MODE_NORMAL
     * again. Errors from the audio service are ignored.
     */
    private void configureAudioMode() {

        try {

            AudioManager audioManager =
                    (AudioManager) getSystemService(AUDIO_SERVICE);

            if (audioManager != null) {

                audioManager.setMode(
                        AudioManager.MODE_IN_COMMUNICATION
                );

                audioManager.setSpeakerphoneOn(false);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a stock icon at once, then reads the caller's user record and tries photoUrl,
     * profilePhoto and profileImage in that order, using the first non-blank value. The
     * isFinishing and isDestroyed check keeps Glide from loading into a closed activity when the
     * lookup returns late.
     */
    private void loadCallerPhoto() {

        if (callerAvatar == null ||
                callerId == null ||
                callerId.trim().isEmpty()) {

            return;
        }

        callerAvatar.setImageResource(
                android.R.drawable.ic_menu_myplaces
        );

        FirebaseDatabase
                .getInstance(DATABASE_URL)
                .getReference("users")
                .child(callerId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {

                            @Override
                            public void onDataChange(
                                    DataSnapshot snapshot
                            ) {

                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }

                                String photoUrl =
                                        snapshot.child("photoUrl")
                                                .getValue(String.class);

                                if (photoUrl == null || photoUrl.trim().isEmpty()) {

                                    photoUrl =
                                            snapshot.child("profilePhoto")
                                                    .getValue(String.class);
                                }

                                if (photoUrl == null || photoUrl.trim().isEmpty()) {

                                    photoUrl =
                                            snapshot.child("profileImage")
                                                    .getValue(String.class);
                                }

                                if (photoUrl == null || photoUrl.trim().isEmpty()) {
                                    return;
                                }

                                try {

                                    Glide.with(IncomingCallActivity.this)
                                            .load(photoUrl.trim())
                                            .circleCrop()
                                            .placeholder(
                                                    android.R.drawable.ic_menu_myplaces
                                            )
                                            .error(
                                                    android.R.drawable.ic_menu_myplaces
                                            )
                                            .into(callerAvatar);

                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                            }
                        }
                );
    }

    private String getInitial(String value) {

        if (value == null || value.trim().isEmpty()) {
            return "B";
        }

        return value.trim()
                .substring(0, 1)
                .toUpperCase(Locale.getDefault());
    }

    /**
     * Sets finished so onCreate stops after readIntentData. The handled mark is made only when a
     * non-blank call id exists.
     */
    private void showErrorAndFinish(String message) {

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();

        finished = true;

        if (callId != null && !callId.trim().isEmpty()) {
            IncomingCallManager.markCallHandled(callId);
        }

        finish();
    }

    /**
     * The finished flag makes this run once: the first call cleans up and finishes, and later
     * calls return. declineCall sets finished itself, so it calls cleanup and finish directly
     * instead.
     */
    private void finishIncomingScreen() {

        if (finished) {
            return;
        }

        finished = true;

        cleanup();

        finish();
    }

    /**
     * Detaches the live listener from the same status child it was added to, then turns the
     * speaker off and restores normal audio mode. It does not stop the ringtone; onDestroy and the
     * accept and decline paths do that.
     */
    private void cleanup() {

        if (cleanupStarted) {
            return;
        }

        cleanupStarted = true;

        if (callReference != null && statusListener != null) {

            callReference.child("status")
                    .removeEventListener(
                            statusListener
                    );

            statusListener = null;
        }

        try {

            AudioManager audioManager =
                    (AudioManager) getSystemService(AUDIO_SERVICE);

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(
                        AudioManager.MODE_NORMAL
                );
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * The back key runs the full decline path, so it writes rejected and records history.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        declineCall();
    }

    /**
     * Runs even after another path has finished the activity. stopIncomingRingtone checks for null
     * and cleanup has its own guard, so running them again does nothing.
     */
    @Override
    protected void onDestroy() {

        stopIncomingRingtone();

        cleanup();

        super.onDestroy();
    }
}
