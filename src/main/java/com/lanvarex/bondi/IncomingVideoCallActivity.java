/*
 * Shows a full-screen incoming video call for one call record named in the intent extras, and
 * loops the default ringtone until the user acts or the record changes. Accept writes status
 * "accepted" and, once the write succeeds, opens VideoCallActivity as the callee. Decline writes
 * "rejected" and closes the screen. A listener on the record closes the screen when the record is
 * deleted or its status becomes ended, cancelled, connected or rejected. onDestroy stops the
 * ringtone and detaches that listener.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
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

public class IncomingVideoCallActivity extends AppCompatActivity {

    private ImageView callerImage;
    private TextView callerName;
    private TextView callTypeText;
    private Button acceptButton;
    private Button declineButton;

    private DatabaseReference callRef;
    private ValueEventListener callListener;

    /**
     * Null whenever no ringtone is playing; both start and stop keep this rule.
     */
    private MediaPlayer ringtonePlayer;

    private String callId;
    private String callerId;
    private String receiverId;
    private String callerNameValue;
    private String callerPhotoValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_video_call);

        // Extras are read under CALLER_ID, RECEIVER_ID, CALLER_NAME and CALLER_PHOTO. The name and
        // photo may be absent, and showCallerInfo supplies fallbacks.
        callId = getIntent().getStringExtra("CALL_ID");
        callerId = getIntent().getStringExtra("CALLER_ID");
        receiverId = getIntent().getStringExtra("RECEIVER_ID");
        callerNameValue = getIntent().getStringExtra("CALLER_NAME");
        callerPhotoValue = getIntent().getStringExtra("CALLER_PHOTO");

        // Without a call id there is no record to watch, so the screen closes before any view or
        // ringtone is set up.
        if (callId == null || callId.trim().isEmpty()) {
            finish();
            return;
        }

        callerImage = findViewById(R.id.callerImage);
        callerName = findViewById(R.id.callerName);
        callTypeText = findViewById(R.id.callTypeText);
        acceptButton = findViewById(R.id.acceptButton);
        declineButton = findViewById(R.id.declineButton);

        showCallerInfo();
        startIncomingRingtone();

        // Uses the default database instance rather than an explicit URL.
        callRef = FirebaseDatabase.getInstance()
                .getReference("calls")
                .child(callId);

        acceptButton.setOnClickListener(v -> acceptCall());
        declineButton.setOnClickListener(v -> declineCall());

        startIncomingRingtone();

        listenForCallStatus();
    }

    private void showCallerInfo() {
        // A blank name becomes "Bondi User". A photo URL is loaded by Glide with a circular crop,
        // and the launcher background drawable is used when there is no URL or loading fails.
        if (callerNameValue == null || callerNameValue.trim().isEmpty()) {
            callerNameValue = "Bondi User";
        }

        callerName.setText(callerNameValue);
        callTypeText.setText("Incoming video call");

        if (callerPhotoValue != null && !callerPhotoValue.trim().isEmpty()) {
            Glide.with(this)
                    .load(callerPhotoValue)
                    .placeholder(R.drawable.ic_launcher_background)
                    .error(R.drawable.ic_launcher_background)
                    .circleCrop()
                    .into(callerImage);
        } else {
            callerImage.setImageResource(R.drawable.ic_launcher_background);
        }
    }

    private void acceptCall() {
        // The ringtone stops before the write. On failure a toast appears and the screen stays
        // open, now silent.
        stopIncomingRingtone();

        if (callRef == null) {
            return;
        }

        callRef.child("status")
                .setValue("accepted")
                .addOnSuccessListener(unused -> {
                    Intent intent = new Intent(IncomingVideoCallActivity.this, VideoCallActivity.class);
                    intent.putExtra("CALL_ID", callId);
                    intent.putExtra("REMOTE_USER_ID", callerId);
                    intent.putExtra("IS_CALLER", false);
                    startActivity(intent);
                    finish();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Could not accept call", Toast.LENGTH_SHORT).show();
                });
    }

    private void declineCall() {
        stopIncomingRingtone();

        if (callRef == null) {
            finish();
            return;
        }

        // Closes once the write completes, whether it succeeded or failed; the status listener may
        // also close the screen when "rejected" arrives.
        callRef.child("status")
                .setValue("rejected")
                .addOnCompleteListener(task -> finish());
    }

    private void listenForCallStatus() {
        callListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A deleted record means the call is gone.
                if (!snapshot.exists()) {
                    finish();
                    return;
                }

                String status = snapshot.child("status").getValue(String.class);

                // A record without a status leaves the screen as it is.
                if (status == null) {
                    return;
                }

                // "accepted" and any other status not checked here keep the screen open.
                if (status.equals("ended") || status.equals("cancelled")) {
                    finish();
                }

                if (status.equals("connected")) {
                    finish();
                }

                if (status.equals("rejected")) {
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };

        callRef.addValueEventListener(callListener);
    }

    @Override
    protected void onDestroy() {
        stopIncomingRingtone();
        super.onDestroy();

        // Removed after the ringtone stops, so status changes no longer call finish.
        if (callRef != null && callListener != null) {
            callRef.removeEventListener(callListener);
        }
    }

    private void startIncomingRingtone() {
        // Releases any earlier player first, so two players never play at once. MediaPlayer.create
        // returns null when the ringtone cannot be prepared, and then there is no sound.
        stopIncomingRingtone();

        try {
            ringtonePlayer = MediaPlayer.create(
                    this,
                    Settings.System.DEFAULT_RINGTONE_URI
            );

            if (ringtonePlayer == null) {
                return;
            }

            ringtonePlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );

            // The ringtone repeats until stopIncomingRingtone runs.
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();

        } catch (Exception e) {
            ringtonePlayer = null;
        }
    }

    private void stopIncomingRingtone() {
        try {
            if (ringtonePlayer != null) {
                if (ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                }

                // reset and release free the native player. Errors are swallowed and the field is
                // cleared anyway, so the next start begins from a clean state.
                ringtonePlayer.reset();
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
        } catch (Exception e) {
            ringtonePlayer = null;
        }
    }
}
