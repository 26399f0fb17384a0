/*
 * Runs a one-to-one chat screen on top of the Firebase Realtime Database. onCreate checks the
 * session and the receiver, builds a conversation id shared by both users and points messagesRef
 * at messages/<conversationId>; a ChildEventListener then mirrors that node into messageList,
 * which ChatAdapter renders. Text goes straight to the database. Images, videos and voice clips
 * are first PUT with OkHttp to a URL the backend presigns, and only after that upload is a message
 * written that holds the returned mediaUrl. Opening media exchanges the stored key for a signed
 * download URL. Calls write calls/<pushId> as ringing, ask the backend to notify the receiver and
 * then open the call screen.
 */
package com.lanvarex.bondi;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

/**
 * The activity is also the adapter's media click listener, so taps on image and video bubbles
 * arrive in onImageClick and onVideoClick below.
 */
public class ChatActivity extends AppCompatActivity implements ChatAdapter.OnMediaClickListener {

    /**
     * Database used for both the messages tree and the calls tree; every getInstance call in this
     * class passes this same URL, so both trees sit in one database.
     */
    private static final String FIREBASE_URL =
            "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";

    /**
     * Base for every backend endpoint used here: chat media presign, chat media download and call
     * notification. Paths that begin with a slash are appended to it as they are.
     */
    private static final String BACKEND_URL = ServerSetting.url("https://api.example");

    /**
     * View references are filled by initializeViews and are null until then, so nothing that
     * touches them may run before that call in onCreate.
     */
    private ImageButton backButton;
    private ImageView profileImage;

    private TextView userName;
    private TextView onlineStatus;

    private ImageButton audioCallButton;
    private ImageButton videoCallButton;

    private RecyclerView messagesRecyclerView;

    private ImageButton galleryButton;
    private ImageButton videoButton;
    private ImageButton emojiButton;
    private ImageButton voiceButton;
    private ImageButton sendButton;
    private EditText messageInput;

    /**
     * Used only to fetch the signed-in user's ID token for the call notification request; the
     * sender id itself comes from FirebaseSessionManager.
     */
    private FirebaseAuth auth;
    /**
     * Uid of the signed-in user, taken from the session in onCreate. It is written as senderId on
     * every message and callerId on every call, and it selects this user's deletedFor flag.
     */
    private String currentUserId;

    /**
     * Trimmed id of the other participant, from the RECEIVER_ID extra; onCreate finishes the
     * activity when it is missing, blank or equal to currentUserId.
     */
    private String receiverId;
    private String receiverName;
    private String receiverPhoto;

    /**
     * Built from both user ids by createConversationId; keys both the messages node and the
     * per-conversation theme preference.
     */
    private String conversationId;

    /**
     * Points at messages/<conversationId>; every send pushes a child here, and the listener
     * watches this same node.
     */
    private DatabaseReference messagesRef;
    /**
     * Kept in a field so onDestroy can detach it; a listener left attached would keep receiving
     * events for this activity's list and adapter.
     */
    private ChildEventListener messageListener;

    private ChatAdapter chatAdapter;
    /**
     * Backing list handed to ChatAdapter; every change here is followed by the matching notifyItem
     * call so the adapter's positions stay in step.
     */
    private final ArrayList<Message> messageList = new ArrayList<>();

    /**
     * Set while a recording is being prepared or running; releaseVoiceRecorder puts it back to
     * null.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Absolute path of the current recording in the cache directory; deleteVoiceFile clears it.
     */
    private String voiceFilePath;
    /**
     * Toggle state for the voice button. It is true between a successful start and the next stop,
     * and onDestroy checks it to stop a recording still in progress.
     */
    private boolean isRecordingVoice = false;

    /**
     * One client is reused for the presign, upload, download-URL and notify requests. Its calls
     * use execute, which blocks, so each one runs on a thread started in this class.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private ActivityResultLauncher<String> imagePickerLauncher;
    private ActivityResultLauncher<String> videoPickerLauncher;
    /**
     * Shared by audio and video calls; the two pending flags below tell its callback which call
     * the result belongs to.
     */
    private ActivityResultLauncher<String[]> callPermissionLauncher;
    /**
     * Set just before camera and microphone are requested for a video call, and cleared when the
     * result arrives.
     */
    private boolean pendingVideoCall = false;
    /**
     * Set just before the microphone is requested for an audio call; the callback checks it before
     * the video flag.
     */
    private boolean pendingAudioCall = false;

    /**
     * Single-permission launcher for RECORD_AUDIO, used only by the voice message button.
     */
    private ActivityResultLauncher<String> voicePermissionLauncher;

    /**
     * Registers the microphone request: on grant it starts recording, on denial it shows a toast.
     * It is called from onCreate because activity result launchers have to be registered before
     * the activity is started.
     */
    private void setupVoicePermission() {
        voicePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // The result is a boxed Boolean; Boolean.TRUE.equals treats a null result as a
                    // denial.
                    if (Boolean.TRUE.equals(granted)) {
                        startVoiceRecording();
                    } else {
                        Toast.makeText(
                                this,
                                "Microphone permission required",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
        );
    }

    /**
     * Starts recording at once when RECORD_AUDIO is already granted; otherwise it asks for the
     * permission, and the launcher callback starts recording on grant.
     */
    private void startVoiceRecordingWithPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED) {

            startVoiceRecording();
            return;
        }

        // Covers a tap that comes before setupVoicePermission has registered the launcher; in that
        // case the tap does nothing.
        if (voicePermissionLauncher != null) {
            voicePermissionLauncher.launch(
                    Manifest.permission.RECORD_AUDIO
            );
        }
    }
    /**
     * Returns at once if a recording is already running, so a double tap cannot create a second
     * recorder on the microphone.
     */
    private void startVoiceRecording() {
        if (isRecordingVoice) return;

        try {
            // The file name carries the current millisecond time, so a clock reading of 123456
            // gives voice_123456.m4a and later recordings get new names.
            File outputFile = new File(
                    getCacheDir(),
                    "voice_" + System.currentTimeMillis() + ".m4a"
            );

            voiceFilePath = outputFile.getAbsolutePath();

            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder and its settings,
            // output file, then prepare and start. Calling these out of order throws
            // IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(
                    MediaRecorder.OutputFormat.MPEG_4
            );
            mediaRecorder.setAudioEncoder(
                    MediaRecorder.AudioEncoder.AAC
            );
            // 44100 Hz sampling at 128000 bits per second; one minute of audio is then about
            // 128000 * 60 / 8 = 960000 bytes before container overhead.
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setOutputFile(voiceFilePath);

            mediaRecorder.prepare();
            mediaRecorder.start();

            // The flag is set only after start succeeds, so a failure in prepare or start leaves
            // the button in its idle state.
            isRecordingVoice = true;

            voiceButton.setImageResource(android.R.drawable.ic_media_pause);

            Toast.makeText(
                    this,
                    "Recording... Tap the microphone again to stop",
                    Toast.LENGTH_SHORT
            ).show();

        } catch (Exception e) {
            // Any failure undoes the partial setup: the flag stays false and the recorder is reset
            // and released, so the next tap can try again from scratch.
            isRecordingVoice = false;
            releaseVoiceRecorder();

            Toast.makeText(
                    this,
                    "Unable to start recording: " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Stops the running recording and restores the microphone icon. A failed stop or an empty file
     * is deleted and reported with a toast; otherwise the file goes to the upload path.
     */
    private void stopVoiceRecording() {
        if (!isRecordingVoice) return;

        // Cleared before the stop is attempted, so the next tap takes the start branch even when
        // stop throws.
        isRecordingVoice = false;

        boolean stopped = false;

        try {
            if (mediaRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example after an immediate stop; the catch below treats that as a failed
                // recording.
                mediaRecorder.stop();
                stopped = true;
            }
        } catch (RuntimeException ignored) {
            stopped = false;
        } finally {
            // The recorder is released in every case, which frees the microphone before any upload
            // starts.
            releaseVoiceRecorder();
        }

        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);

        // A failed stop or a missing path discards the file, so no broken clip is sent.
        if (!stopped || voiceFilePath == null || voiceFilePath.trim().isEmpty()) {
            deleteVoiceFile();

            Toast.makeText(
                    this,
                    "Voice recording failed",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        File voiceFile = new File(voiceFilePath);

        // A zero-length file means nothing was written; it is deleted and never uploaded.
        if (!voiceFile.exists() || voiceFile.length() <= 0) {
            deleteVoiceFile();

            Toast.makeText(
                    this,
                    "Voice recording is empty",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        uploadVoiceMessage(voiceFile);
    }

    private void uploadVoiceMessage(File voiceFile) {
        if (voiceFile == null || !voiceFile.exists() || voiceFile.length() <= 0) {
            return;
        }

        uploadChatMedia(Uri.fromFile(voiceFile), "audio");
    }

    /**
     * Reset and release each sit in their own try block, so a failure in reset still lets release
     * run. The field is null afterwards, so later calls do nothing.
     */
    private void releaseVoiceRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
            } catch (Exception ignored) {
            }

            try {
                mediaRecorder.release();
            } catch (Exception ignored) {
            }

            mediaRecorder = null;
        }
    }

    /**
     * Removes the current recording file if one exists and forgets its path; a failed delete is
     * ignored.
     */
    private void deleteVoiceFile() {
        if (voiceFilePath != null && !voiceFilePath.trim().isEmpty()) {
            try {
                File file = new File(voiceFilePath);

                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ignored) {
            }

            voiceFilePath = null;
        }
    }
    /**
     * Setup runs in a fixed order: session check, receiver validation, conversation id and
     * database reference, views and adapter, listeners and launchers, and finally the message
     * listener. An early return leaves later fields null, which is why onResume and onDestroy
     * check for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // When this returns false the rest of setup is skipped, so views, adapter and messagesRef
        // all stay null.
        if (!FirebaseSessionManager.requireValidSession(this)) {
            return;
        }

        auth = FirebaseAuth.getInstance();

        String sessionUid = FirebaseSessionManager.getCurrentUid();

        // A blank uid cannot form a conversation id, so the user is logged out and sent to the
        // login screen instead.
        if (sessionUid == null || sessionUid.trim().isEmpty()) {
            FirebaseSessionManager.forceLogoutAndOpenLogin(this);
            return;
        }

        currentUserId = sessionUid;

        receiverId = getIntent().getStringExtra("RECEIVER_ID");
        receiverName = getIntent().getStringExtra("RECEIVER_NAME");
        receiverPhoto = getIntent().getStringExtra("RECEIVER_PHOTO");

        // Blank or self-addressed receivers are rejected. The comparison uses the trimmed id, so "
        // abc " is also rejected when the current uid is abc.
        if (receiverId == null ||
                receiverId.trim().isEmpty() ||
                receiverId.trim().equals(currentUserId)) {

            Toast.makeText(
                    this,
                    "Invalid receiver",
                    Toast.LENGTH_SHORT
            ).show();

            finish();
            return;
        }

        // Trimmed once here, so the conversation id, the messages and the calls all use the same
        // form of the id.
        receiverId = receiverId.trim();

        // The id is independent of who opens the chat: for users bob and alice both sides get
        // alice_bob.
        conversationId = createConversationId(currentUserId, receiverId);

        FirebaseDatabase database = FirebaseDatabase.getInstance(FIREBASE_URL);

        // All messages for this pair live under messages/<conversationId>, one child per pushed
        // message id.
        messagesRef = database
                .getReference("messages")
                .child(conversationId);

        initializeViews();
        // Must run before the reply listener is attached on the next line, because chatAdapter is
        // created inside this call.
        setupRecyclerView();
        // Replying prefills the input instead of linking messages: the text sent later starts with
        // "Replying to: " and the quoted text. A message with no text shows its type instead, for
        // example "[image message]".
        chatAdapter.setOnReplyListener(message -> {
            if (message == null) return;

            String replyText = message.text == null ? "" : message.text.trim();
            if (replyText.isEmpty()) {
                replyText = "[" + message.type + " message]";
            }

            messageInput.setText("Replying to: " + replyText + "\n");
            // Moves the cursor to the end of the inserted text, so typing continues on the line
            // after the quote.
            messageInput.setSelection(messageInput.getText().length());
            messageInput.requestFocus();
        });
        setupMediaPickers();
        setupCallPermission();
        setupHeader();

        ImageButton chatCustomizeButton = findViewById(R.id.chatCustomizeButton);

        // The customization screen gets the conversation id and names; onResume applies the chosen
        // theme when the user comes back from it.
        chatCustomizeButton.setOnClickListener(v -> {
            android.content.Intent intent =
                    new android.content.Intent(
                            this,
                            ChatCustomizeActivity.class
                    );

            intent.putExtra("receiverId", receiverId);
            intent.putExtra("conversationId", conversationId);
            intent.putExtra("receiverName", receiverName);

            startActivity(intent);
        });

        setupButtons();
        // Attached only after the adapter exists, since Firebase delivers each existing child to
        // onChildAdded, which notifies the adapter.
        listenForMessages();
        // Registered last; this still happens inside onCreate, so it is registered before the
        // activity is started.
        setupVoicePermission();
    }

    private void initializeViews() {
        backButton = findViewById(R.id.backButton);
        profileImage = findViewById(R.id.profileImage);
        userName = findViewById(R.id.userName);
        onlineStatus = findViewById(R.id.onlineStatus);

        audioCallButton = findViewById(R.id.audioCallButton);
        videoCallButton = findViewById(R.id.videoCallButton);

        messagesRecyclerView = findViewById(R.id.messagesRecyclerView);

        galleryButton = findViewById(R.id.galleryButton);
        videoButton = findViewById(R.id.videoButton);
        emojiButton = findViewById(R.id.emojiButton);
        messageInput = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.sendButton);
        voiceButton = findViewById(R.id.voiceButton);
    }

    /**
     * stackFromEnd fills the list from the bottom, so a short conversation sits next to the input
     * rather than at the top.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);

        messagesRecyclerView.setLayoutManager(layoutManager);

        // The adapter receives the activity's messageList, the current uid and this activity as
        // its media click listener.
        chatAdapter = new ChatAdapter(
                this,
                messageList,
                currentUserId,
                this
        );

        messagesRecyclerView.setAdapter(chatAdapter);
    }

    /**
     * Falls back to "User" and a gallery icon when the name or photo extras are missing or blank.
     */
    private void setupHeader() {
        if (receiverName != null && !receiverName.trim().isEmpty()) {
            userName.setText(receiverName);
        } else {
            userName.setText("User");
        }

        // Fixed text; no presence data is read anywhere in this class.
        onlineStatus.setText("Active now");

        if (receiverPhoto != null && !receiverPhoto.trim().isEmpty()) {
            // Glide shows the placeholder while loading and the same icon on failure, with the
            // image cropped to a circle.
            Glide.with(this)
                    .load(receiverPhoto)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .circleCrop()
                    .into(profileImage);
        } else {
            profileImage.setImageResource(
                    android.R.drawable.ic_menu_gallery
            );
        }
    }

    private void setupButtons() {
        backButton.setOnClickListener(v -> finish());

        galleryButton.setOnClickListener(v -> {
            // Null checks cover a tap before setupMediaPickers has registered the launchers.
            if (imagePickerLauncher != null) {
                imagePickerLauncher.launch("image/*");
            }
        });

        videoButton.setOnClickListener(v -> {
            if (videoPickerLauncher != null) {
                videoPickerLauncher.launch("video/*");
            }
        });

        emojiButton.setOnClickListener(v -> {
            // Only appends a fixed emoji to the input; it is then sent as ordinary text through
            // the send button.
            messageInput.append("😊");
            messageInput.requestFocus();
        });

        sendButton.setOnClickListener(v -> sendTextMessage());

        // Audio calls check only the microphone permission, while video calls below check camera
        // and microphone.
        audioCallButton.setOnClickListener(v -> {
            startAudioCall();
        });
        videoCallButton.setOnClickListener(v -> {
            startVideoCallWithPermission();
        });

        // One button toggles: the first tap starts recording (after the permission check), the
        // next stops and uploads.
        voiceButton.setOnClickListener(v -> {
            if (isRecordingVoice) {
                stopVoiceRecording();
            } else {
                startVoiceRecordingWithPermission();
            }
        });
    }

    /**
     * GetContent opens the system picker filtered by the MIME pattern passed to launch; a
     * cancelled pick yields a null Uri, which is ignored.
     */
    private void setupMediaPickers() {
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        uploadChatMedia(uri, "image");
                    }
                }
        );

        videoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        uploadChatMedia(uri, "video");
                    }
                }
        );
    }

    /**
     * Sends the trimmed input as a text message stored under a fresh push key. The input is
     * cleared only once the write succeeds, so text that failed stays in the box for retry. The
     * message reaches the list through the child listener, not from here.
     */
    private void sendTextMessage() {
        String text = messageInput.getText().toString().trim();

        if (text.isEmpty()) {
            return;
        }

        // push().getKey() is generated on the device without a network round trip; if it comes
        // back null nothing is written.
        String messageId = messagesRef.push().getKey();

        if (messageId == null) {
            Toast.makeText(
                    this,
                    "Unable to send message",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        long timestamp = System.currentTimeMillis();

        // Argument order used across this file: id, sender, receiver, type, text, media URL, time,
        // status. Status starts as sent; the receiver's listener later rewrites it to seen.
        Message message = new Message(
                messageId,
                currentUserId,
                receiverId,
                "text",
                text,
                "",
                timestamp,
                "sent"
        );

        messagesRef
                .child(messageId)
                .setValue(message)
                .addOnSuccessListener(unused -> {
                    // Runs only after the database accepted the write; on failure the toast below
                    // shows the error and the text stays.
                    messageInput.setText("");
                    scrollToBottom();
                })
                .addOnFailureListener(error ->
                        Toast.makeText(
                                this,
                                "Message failed: " + error.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show()
                );
    }

    /**
     * Stores an emoji as its own message type. Null or blank input is ignored, and a failed write
     * is not reported to the user.
     */
    private void sendEmojiMessage(String emoji) {
        if (emoji == null || emoji.trim().isEmpty()) {
            return;
        }

        String messageId = messagesRef.push().getKey();

        if (messageId == null) {
            return;
        }

        Message message = new Message(
                messageId,
                currentUserId,
                receiverId,
                "emoji",
                emoji,
                "",
                System.currentTimeMillis(),
                "sent"
        );

        messagesRef.child(messageId).setValue(message);
    }

    /**
     * Keeps messageList in step with messages/<conversationId>. Firebase first delivers every
     * existing child to onChildAdded and then live changes. A message whose
     * deletedFor/<currentUserId> is true is kept out of the list; the flag is keyed by user id, so
     * only this user's view is affected.
     */
    private void listenForMessages() {
        messageListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // A child that cannot be mapped to Message yields null and is skipped.
                Message message = snapshot.getValue(Message.class);

                if (message == null) {
                    return;
                }

                Boolean deletedForCurrentUser = snapshot
                        .child("deletedFor")
                        .child(currentUserId)
                        .getValue(Boolean.class);

                if (Boolean.TRUE.equals(deletedForCurrentUser)) {
                    return;
                }

                messageList.add(message);
                // Appended at the end, so the list keeps the order in which Firebase delivers the
                // children.
                chatAdapter.notifyItemInserted(messageList.size() - 1);

                scrollToBottom();

                // Only incoming messages are marked, so the sender's own message is never set to
                // seen by the sender. The status write fires onChildChanged, which replaces this
                // row in place.
                if (currentUserId.equals(message.receiverId)) {
                    markMessageSeen(message.messageId);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                Message updatedMessage = snapshot.getValue(Message.class);

                // A messageId is needed to find the row; without one the change cannot be placed
                // and is dropped.
                if (updatedMessage == null || updatedMessage.messageId == null) {
                    return;
                }

                Boolean deletedForCurrentUser = snapshot
                        .child("deletedFor")
                        .child(currentUserId)
                        .getValue(Boolean.class);

                // -1 means the message is not in the list, for example because it was skipped as
                // deleted when it was first added.
                int existingIndex = -1;

                // Linear search by messageId, so each change costs time in proportion to the
                // number of loaded messages.
                for (int i = 0; i < messageList.size(); i++) {
                    Message item = messageList.get(i);

                    if (item != null &&
                            updatedMessage.messageId.equals(item.messageId)) {
                        existingIndex = i;
                        break;
                    }
                }

                // A deletion for this user arrives as a change to the child, so the row is removed
                // here; a message that was never shown needs nothing.
                if (Boolean.TRUE.equals(deletedForCurrentUser)) {
                    if (existingIndex >= 0) {
                        messageList.remove(existingIndex);
                        chatAdapter.notifyItemRemoved(existingIndex);
                    }
                    return;
                }

                if (existingIndex >= 0) {
                    messageList.set(existingIndex, updatedMessage);
                    chatAdapter.notifyItemChanged(existingIndex);
                } else {
                    // A change for an id not yet in the list is appended at the end, for example a
                    // message skipped while its deletedFor flag was set that has since lost the
                    // flag.
                    messageList.add(updatedMessage);
                    chatAdapter.notifyItemInserted(messageList.size() - 1);
                    scrollToBottom();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // Removes the first row whose messageId equals the removed child's key and
                // notifies that index; an id not in the list changes nothing.
                for (int i = 0; i < messageList.size(); i++) {
                    if (snapshot.getKey().equals(messageList.get(i).messageId)) {
                        messageList.remove(i);
                        chatAdapter.notifyItemRemoved(i);
                        return;
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // After onCancelled Firebase sends this listener no further events, for example
                // when database rules deny the read; only a toast is shown.
                Toast.makeText(
                        ChatActivity.this,
                        "Chat error: " + error.getMessage(),
                        Toast.LENGTH_SHORT
                ).show();
            }
        };

        messagesRef.addChildEventListener(messageListener);
    }

    /**
     * Writes only the status field, leaving the rest of the message as it is; null or blank ids
     * are ignored.
     */
    private void markMessageSeen(String messageId) {
        if (messageId == null || messageId.trim().isEmpty()) {
            return;
        }

        messagesRef
                .child(messageId)
                .child("status")
                .setValue("seen");
    }

    /**
     * Posted to the view's queue so it runs after the adapter change has been laid out; the last
     * index is read when the runnable runs, not when it is posted.
     */
    private void scrollToBottom() {
        if (messageList.isEmpty()) {
            return;
        }

        messagesRecyclerView.post(() ->
                messagesRecyclerView.scrollToPosition(messageList.size() - 1)
        );
    }

    @Override
    public void onImageClick(Message message) {
        if (message == null) {
            Toast.makeText(
                    this,
                    "Image not available",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        String mediaUrl = message.mediaUrl;

        if (mediaUrl == null || mediaUrl.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Image not available",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        resolveSignedMediaUrlAndOpenViewer(mediaUrl, false);
    }

    @Override
    public void onVideoClick(Message message) {
        if (message == null) {
            Toast.makeText(
                    this,
                    "Video not available",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        String mediaUrl = message.mediaUrl;

        if (mediaUrl == null || mediaUrl.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Video not available",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        resolveSignedMediaUrlAndOpenViewer(mediaUrl, true);
    }


    /**
     * On a new thread it turns the stored value into a chat-media key, POSTs {"key": key} to
     * /api/chat-media/download and expects JSON with success true and a non-empty downloadUrl. The
     * viewer is started on the main thread with VIDEO_URL or IMAGE_URL. Any failure along the way
     * ends as one toast carrying the exception's message.
     */
    private void resolveSignedMediaUrlAndOpenViewer(
            String mediaUrl,
            boolean isVideo
    ) {
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    isVideo ? "Video not available" : "Image not available",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Trimmed once so the background thread works on a fixed, effectively final value.
        String safeMediaUrl = mediaUrl.trim();

        Toast.makeText(
                this,
                isVideo ? "Opening video..." : "Opening image...",
                Toast.LENGTH_SHORT
        ).show();

        // OkHttp's execute blocks until the response arrives, so the request runs off the main
        // thread.
        new Thread(() -> {
            try {
                // Throws for values that do not resolve to a chat-media/ key, so no request is
                // sent for them.
                String key = getChatMediaKeyForViewer(safeMediaUrl);

                JSONObject json = new JSONObject();
                json.put("key", key);

                RequestBody body = RequestBody.create(
                        json.toString(),
                        MediaType.parse("application/json; charset=utf-8")
                );

                Request request = new Request.Builder()
                        .url(BACKEND_URL + "/api/chat-media/download")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                Response response = httpClient.newCall(request).execute();

                // Any status outside 2xx becomes an IOException that lands in the catch block
                // below with the code in its message.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException(
                            "Signed URL API HTTP " + response.code()
                    );
                }

                if (response.body() == null) {
                    throw new IOException("Empty signed URL response");
                }

                String responseText = response.body().string();

                JSONObject responseJson = new JSONObject(responseText);

                // The backend also reports errors in the body: success false with an optional
                // message, which then becomes the toast text.
                if (!responseJson.optBoolean("success", false)) {
                    throw new IOException(
                            responseJson.optString(
                                    "message",
                                    "Could not create signed URL"
                            )
                    );
                }

                String downloadUrl = responseJson.optString("downloadUrl", "");

                if (downloadUrl.trim().isEmpty()) {
                    throw new IOException("Signed download URL is empty");
                }

                // Starting an activity is UI work, so it is posted back to the main thread.
                runOnUiThread(() -> {
                    Intent intent;

                    if (isVideo) {
                        intent = new Intent(
                                ChatActivity.this,
                                VideoPlayerActivity.class
                        );
                        intent.putExtra("VIDEO_URL", downloadUrl);
                    } else {
                        intent = new Intent(
                                ChatActivity.this,
                                ImageViewerActivity.class
                        );
                        intent.putExtra("IMAGE_URL", downloadUrl);
                    }

                    startActivity(intent);
                });

                response.close();

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(
                        ChatActivity.this,
                        (isVideo ? "Video open failed: " : "Image open failed: ")
                                + e.getMessage(),
                        Toast.LENGTH_LONG
                ).show());
            }
        }).start();
    }

    // Accepts either a bare "chat-media/..." key or a full URL whose path is such a key.
    private String getChatMediaKeyForViewer(String mediaUrl) throws IOException {
        // Trimmed so surrounding whitespace cannot defeat the prefix checks below.
        String value = mediaUrl.trim();

        // A bare key has any query string cut off: chat-media/u/a.jpg?x=1 becomes
        // chat-media/u/a.jpg.
        if (value.startsWith("chat-media/")) {
            int index = value.indexOf("?");
            String key = index >= 0 ? value.substring(0, index) : value;
            validateChatMediaKeyForViewer(key);
            return key;
        }

        try {
            URI uri = new URI(value);
            String path = uri.getPath();

            if (path == null || path.trim().isEmpty()) {
                throw new IOException("Invalid media URL path");
            }

            // Removes every leading slash, so a path of //chat-media/u/a.jpg yields the same key.
            while (path.startsWith("/")) {
                path = path.substring(1);
            }

            validateChatMediaKeyForViewer(path);
            return path;

        } catch (URISyntaxException e) {
            // Malformed values surface as IOException, so the caller's single catch reports them
            // like any other failure.
            throw new IOException("Invalid media URL", e);
        }
    }

    /**
     * Throws unless the key starts with chat-media/ and contains neither ".." nor a backslash;
     * chat-media/../x and chat-media\x are both rejected.
     */
    private void validateChatMediaKeyForViewer(String key) throws IOException {
        if (key == null ||
                !key.startsWith("chat-media/") ||
                key.contains("..") ||
                key.contains("\\")) {
            throw new IOException("Invalid chat media key");
        }
    }

    /**
     * Upload in two steps: the backend presigns a PUT for this user, type and content type and
     * returns uploadUrl and mediaUrl; the content is then streamed to uploadUrl. Only after a 2xx
     * PUT is a message with mediaUrl written, on the main thread. The pickers and voice recording
     * both use this path.
     */
    private void uploadChatMedia(Uri uri, String type) {
        if (uri == null) {
            return;
        }

        // Only image, video and audio are accepted, matching the three callers; anything else
        // stops before any request is made.
        if (type == null ||
                (!type.equals("image") &&
                        !type.equals("video") &&
                        !type.equals("audio"))) {
            Toast.makeText(
                    this,
                    "Invalid media type",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Worked out once on the main thread and used both in the presign request and as the PUT
        // Content-Type, so the two always agree.
        String contentType = getContentType(uri);

        Toast.makeText(
                this,
                "Uploading...",
                Toast.LENGTH_SHORT
        ).show();

        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("userId", currentUserId);
                json.put("type", type);
                json.put("contentType", contentType);

                RequestBody body = RequestBody.create(
                        json.toString(),
                        MediaType.parse("application/json")
                );

                Request request = new Request.Builder()
                        .url(BACKEND_URL + "/api/chat-media/presign")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                // The presign call blocks this background thread until the backend answers.
                Response response = httpClient.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException(
                            "Presign failed: " + response.code()
                    );
                }

                String responseText = response.body().string();

                JSONObject responseJson = new JSONObject(responseText);

                // getString throws JSONException when either field is missing, which ends as an
                // "Upload failed" toast.
                String uploadUrl = responseJson.getString("uploadUrl");
                String mediaUrl = responseJson.getString("mediaUrl");

                // Streams from the ContentResolver rather than reading the whole file into memory
                // first.
                UriRequestBody requestBody = new UriRequestBody(
                        getContentResolver(),
                        uri,
                        contentType
                );

                Request uploadRequest = new Request.Builder()
                        .url(uploadUrl)
                        .put(requestBody)
                        .addHeader("Content-Type", contentType)
                        .build();

                // try-with-resources closes the upload response whether or not it succeeded.
                try (Response uploadResponse = httpClient.newCall(uploadRequest).execute()) {
                    if (!uploadResponse.isSuccessful()) {
                        throw new IOException(
                                "S3 upload failed: " + uploadResponse.code()
                        );
                    }
                }

                // Writing the message registers database callbacks that show toasts and scroll, so
                // it runs on the main thread.
                runOnUiThread(() -> {
                    sendMediaMessage(type, mediaUrl);
                });

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(
                        this,
                        "Upload failed: " + e.getMessage(),
                        Toast.LENGTH_LONG
                ).show());
            }
        }).start();
    }

    /**
     * Writes a media message with empty text and the uploaded mediaUrl. The success toast picks
     * its wording from the type and falls back to "Media sent" for any other value.
     */
    private void sendMediaMessage(String type, String mediaUrl) {
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Media URL not available",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // A null key drops the message even though the file has already been uploaded.
        String messageId = messagesRef.push().getKey();

        if (messageId == null) {
            return;
        }

        Message message = new Message(
                messageId,
                currentUserId,
                receiverId,
                type,
                "",
                mediaUrl,
                System.currentTimeMillis(),
                "sent"
        );

        messagesRef
                .child(messageId)
                .setValue(message)
                .addOnSuccessListener(unused -> {
                    Toast.makeText(
                            this,
                            "image".equals(type) ? "Image sent"
                                    : "video".equals(type) ? "Video sent"
                                    : "audio".equals(type) ? "Voice message sent"
                                    : "Media sent",
                            Toast.LENGTH_SHORT
                    ).show();

                    scrollToBottom();
                })
                .addOnFailureListener(error ->
                        Toast.makeText(
                                this,
                                "Send failed: " + error.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show()
                );
    }

    // Streams the content behind a Uri as the request body.
    private static class UriRequestBody extends RequestBody {
        /**
         * Static nested class, so it keeps no reference to the activity; only the resolver, Uri
         * and content type are held for the upload.
         */
        private final ContentResolver resolver;
        private final Uri uri;
        private final String contentType;

        UriRequestBody(
                ContentResolver resolver,
                Uri uri,
                String contentType
        ) {
            this.resolver = resolver;
            this.uri = uri;
            this.contentType = contentType;
        }

        @Override
        public MediaType contentType() {
            // MediaType.parse returns null for a string it cannot parse.
            return MediaType.parse(contentType);
        }

        @Override
        public long contentLength() {
            Cursor cursor = null;

            try {
                cursor = resolver.query(
                        uri,
                        null,
                        null,
                        null,
                        null
                );

                // moveToFirst is false for an empty cursor, so the size column is read only when a
                // row exists.
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex(
                            OpenableColumns.SIZE
                    );

                    if (sizeIndex >= 0) {
                        return cursor.getLong(sizeIndex);
                    }
                }

            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    File file = new File(uri.getPath());

                    if (file.exists()) {
                        return file.length();
                    }
                }
            } catch (Exception ignored) {
            }

            // Neither the provider nor the file system gave a size.
            return -1;
        }

        /**
         * Copies the stream in 8192-byte chunks; a 20000-byte file goes out as 8192 + 8192 + 3616.
         * Each call reopens the Uri, so the body can be written again if OkHttp retries the
         * request.
         */
        @Override
        public void writeTo(@NonNull BufferedSink sink) throws IOException {
            InputStream inputStream = resolver.openInputStream(uri);

            // openInputStream can return null for some providers; that becomes an IOException and
            // a failed upload.
            if (inputStream == null) {
                throw new IOException("Unable to open media");
            }

            try {
                byte[] buffer = new byte[8192];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                }
            } finally {
                // Closed in finally, so the stream is released even when writing to the sink
                // throws.
                inputStream.close();
            }
        }
    }

    /**
     * Resolves a MIME type in tiers: the resolver's type unless it is blank or
     * application/octet-stream, then audio suffixes on the Uri path, then image, video and audio
     * suffixes on the display name, and otherwise application/octet-stream.
     */
    private String getContentType(Uri uri) {
        String contentType = getContentResolver().getType(uri);

        if (contentType != null &&
                !contentType.trim().isEmpty() &&
                !contentType.equalsIgnoreCase("application/octet-stream")) {
            return contentType;
        }

        if (uri != null) {
            String path = uri.getPath();

            if (path != null) {
                // Locale.US keeps the lowercasing independent of the device language, so a path
                // ending .M4A maps to audio/mp4 everywhere.
                String lowerPath = path.toLowerCase(Locale.US);

                if (lowerPath.endsWith(".m4a")) return "audio/mp4";
                if (lowerPath.endsWith(".aac")) return "audio/aac";
                if (lowerPath.endsWith(".mp3")) return "audio/mpeg";
                if (lowerPath.endsWith(".ogg")) return "audio/ogg";
            }
        }

        String name = getFileName(uri);

        if (name != null) {
            String lower = name.toLowerCase();

            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                return "image/jpeg";
            }

            if (lower.endsWith(".png")) {
                return "image/png";
            }

            if (lower.endsWith(".webp")) {
                return "image/webp";
            }

            if (lower.endsWith(".gif")) {
                return "image/gif";
            }

            if (lower.endsWith(".mp4")) {
                return "video/mp4";
            }

            if (lower.endsWith(".webm")) {
                return "video/webm";
            }

            if (lower.endsWith(".3gp")) {
                return "video/3gpp";
            }

            if (lower.endsWith(".m4a")) {
                return "audio/mp4";
            }

            if (lower.endsWith(".aac")) {
                return "audio/aac";
            }

            if (lower.endsWith(".mp3")) {
                return "audio/mpeg";
            }
        }

        // Reached when nothing matched; the same value goes to both the presign request and the
        // upload header.
        return "application/octet-stream";
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME for the Uri. It returns null when the query fails, finds
     * no row or lacks the column, and closes the cursor in every case.
     */
    private String getFileName(Uri uri) {
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(
                    uri,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(
                        OpenableColumns.DISPLAY_NAME
                );

                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    // Both participants get the same id regardless of who opens the chat.
    private String createConversationId(String firstUserId, String secondUserId) {
        // compareTo compares UTF-16 code units, so uppercase letters sort before lowercase: Zed
        // and amy give Zed_amy from either side.
        if (firstUserId.compareTo(secondUserId) < 0) {
            return firstUserId + "_" + secondUserId;
        }

        return secondUserId + "_" + firstUserId;
    }
    /**
     * One callback serves both call types. pendingAudioCall is checked first and returns, so the
     * video branch runs only when the audio flag is clear. Each flag is cleared as soon as it is
     * handled, so a later result cannot start a stale call.
     */
    private void setupCallPermission() {
        callPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // An audio call requests only RECORD_AUDIO, so cameraGranted is null then; it
                    // is read only in the video branch.
                    Boolean cameraGranted = permissions.get(Manifest.permission.CAMERA);
                    Boolean audioGranted = permissions.get(Manifest.permission.RECORD_AUDIO);

                    if (pendingAudioCall) {
                        pendingAudioCall = false;

                        if (Boolean.TRUE.equals(audioGranted)) {
                            createAudioCall();
                        } else {
                            Toast.makeText(
                                    this,
                                    "Microphone permission required",
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        return;
                    }

                    if (pendingVideoCall) {
                        pendingVideoCall = false;

                        if (Boolean.TRUE.equals(cameraGranted) &&
                                Boolean.TRUE.equals(audioGranted)) {

                            createVideoCall();
                        } else {
                            Toast.makeText(
                                    this,
                                    "Camera and microphone permission required",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
        );
    }

    /**
     * Starts immediately when camera and microphone are both granted; otherwise it requests both,
     * even if one is already held, and leaves the decision to the callback.
     */
    private void startVideoCallWithPermission() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;

        boolean audioGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;

        if (cameraGranted && audioGranted) {
            createVideoCall();
            return;
        }

        // Set before launch so the shared callback knows the result belongs to a video call.
        pendingVideoCall = true;

        callPermissionLauncher.launch(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        });
    }

    /**
     * Writes calls/<pushId> with caller, receiver, the type under both type and callType, status
     * ringing and a device timestamp. Only after the write succeeds does it notify the receiver
     * and open VideoCallActivity as the caller.
     */
    private void createVideoCall() {
        FirebaseDatabase database =
                FirebaseDatabase.getInstance(FIREBASE_URL);

        String callId = database.getReference("calls").push().getKey();

        if (callId == null) {
            Toast.makeText(
                    this,
                    "Unable to start call",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        DatabaseReference callRef =
                database.getReference("calls")
                        .child(callId);

        Map<String, Object> callData = new HashMap<>();

        callData.put("callerId", currentUserId);
        callData.put("receiverId", receiverId);
        callData.put("type", "video");
        callData.put("callType", "video");
        callData.put("status", "ringing");
        callData.put("timestamp", System.currentTimeMillis());

        callRef.setValue(callData)
                .addOnSuccessListener(unused -> {
                    // Called after the write, so the call record exists before the receiver is
                    // told about it; the call screen opens whatever the notification's outcome.
                    notifyReceiverAboutCall(callId, "video");

                    Intent intent =
                            new Intent(this, VideoCallActivity.class);

                    intent.putExtra("CALL_ID", callId);
                    intent.putExtra("CALLER_ID", currentUserId);
                    intent.putExtra("RECEIVER_ID", receiverId);
                    // The receiver id is passed under both RECEIVER_ID and REMOTE_USER_ID.
                    intent.putExtra("REMOTE_USER_ID", receiverId);
                    intent.putExtra("CALL_TYPE", "video");
                    intent.putExtra("CALL_MODE", "outgoing");
                    intent.putExtra("IS_CALLER", true);

                    startActivity(intent);
                })
                .addOnFailureListener(error ->
                        Toast.makeText(
                                this,
                                "Call failed: " + error.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show()
                );
    }

    /**
     * Gets the current user's ID token and, on a background thread, POSTs {"callId": id} to
     * /api/calls/notify with the token as a Bearer header. Only callId goes in the body. Results
     * are only logged under the BondiCallFCM tag, so a failed notification never stops the call
     * screen.
     */
    private void notifyReceiverAboutCall(
            String callId,
            String callType
    ) {
        if (auth == null || auth.getCurrentUser() == null) {
            Log.e("BondiCallFCM", "No authenticated user");
            return;
        }

        // getIdToken(false) returns the cached token unless it has expired, and refreshes it
        // otherwise.
        auth.getCurrentUser()
                .getIdToken(false)
                .addOnSuccessListener(result -> {
                    String token = result.getToken();

                    if (token == null || token.trim().isEmpty()) {
                        Log.e("BondiCallFCM", "ID token is empty");
                        return;
                    }

                    // The token listener runs on the main thread, so the blocking request is moved
                    // onto its own thread.
                    new Thread(() -> {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("callId", callId);

                            RequestBody body = RequestBody.create(
                                    json.toString(),
                                    MediaType.parse(
                                            "application/json; charset=utf-8"
                                    )
                            );

                            okhttp3.Request request =
                                    new okhttp3.Request.Builder()
                                            .url(BACKEND_URL + "/api/calls/notify")
                                            .post(body)
                                            .addHeader(
                                                    "Content-Type",
                                                    "application/json"
                                            )
                                            .addHeader(
                                                    "Authorization",
                                                    "Bearer " + token
                                            )
                                            .build();

                            // The response is closed by try-with-resources after its body has been
                            // read for logging.
                            try (okhttp3.Response response =
                                         httpClient.newCall(request).execute()) {

                                String responseBody =
                                        response.body() == null
                                                ? ""
                                                : response.body().string();

                                if (response.isSuccessful()) {
                                    Log.d(
                                            "BondiCallFCM",
                                            "Call notification API: "
                                                    + responseBody
                                    );
                                } else {
                                    Log.e(
                                            "BondiCallFCM",
                                            "Notification API HTTP "
                                                    + response.code()
                                                    + ": "
                                                    + responseBody
                                    );
                                }
                            }
                        } catch (Exception e) {
                            Log.e(
                                    "BondiCallFCM",
                                    "Notification request failed",
                                    e
                            );
                        }
                    }).start();
                })
                .addOnFailureListener(error ->
                        Log.e(
                                "BondiCallFCM",
                                "Could not get Firebase ID token",
                                error
                        )
                );
    }
    /**
     * An audio call needs only RECORD_AUDIO; without it the pending audio flag is set and the
     * shared launcher asks for the microphone alone.
     */
    private void startAudioCall() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED) {

            createAudioCall();
            return;
        }

        pendingAudioCall = true;

        callPermissionLauncher.launch(new String[]{
                Manifest.permission.RECORD_AUDIO
        });
    }

    /**
     * Same record shape as a video call but with type audio. AudioCallActivity gets the other
     * party under OTHER_USER_ID and OTHER_USER_NAME.
     */
    private void createAudioCall() {
        FirebaseDatabase database =
                FirebaseDatabase.getInstance(FIREBASE_URL);

        String callId = database.getReference("calls").push().getKey();

        if (callId == null) {
            Toast.makeText(
                    this,
                    "Unable to start audio call",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        DatabaseReference callRef =
                database.getReference("calls").child(callId);

        Map<String, Object> callData = new HashMap<>();

        callData.put("callerId", currentUserId);
        callData.put("receiverId", receiverId);
        callData.put("type", "audio");
        callData.put("callType", "audio");
        callData.put("status", "ringing");
        callData.put("timestamp", System.currentTimeMillis());

        callRef.setValue(callData)
                .addOnSuccessListener(unused -> {
                    notifyReceiverAboutCall(callId, "audio");

                    Intent intent =
                            new Intent(this, AudioCallActivity.class);

                    intent.putExtra("CALL_ID", callId);
                    intent.putExtra("CALLER_ID", currentUserId);
                    intent.putExtra("OTHER_USER_ID", receiverId);
                    intent.putExtra("OTHER_USER_NAME", receiverName);
                    intent.putExtra("CALL_MODE", "outgoing");
                    intent.putExtra("CALL_TYPE", "audio");
                    intent.putExtra("IS_CALLER", true);

                    startActivity(intent);
                })
                .addOnFailureListener(error ->
                        Toast.makeText(
                                this,
                                "Audio call failed: " + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                );
    }

    @Override
    protected void onStop() {
        if (chatAdapter != null) {
            // Stops voice playback so a clip does not keep playing once the screen is in the
            // background.
            chatAdapter.stopVoicePlayback();
        }

        super.onStop();
    }

    /**
     * Stops playback, detaches the message listener and ends any recording still running. Such a
     * recording is stopped and released but neither uploaded nor deleted.
     */
    @Override
    protected void onDestroy() {
        if (chatAdapter != null) {
            chatAdapter.stopVoicePlayback();
        }

        super.onDestroy();

        // The null checks cover an onCreate that returned early before these were set.
        if (messagesRef != null && messageListener != null) {
            messagesRef.removeEventListener(messageListener);
        }

        // stop is attempted only when a recording was running; either way the recorder is
        // released.
        if (isRecordingVoice) {
            isRecordingVoice = false;

            try {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                }
            } catch (Exception ignored) {
            } finally {
                releaseVoiceRecorder();
            }
        } else {
            releaseVoiceRecorder();
        }
    }
    /**
     * Reapplies customization each time the screen comes back, for example from
     * ChatCustomizeActivity; skipped when onCreate returned before the adapter was created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (chatAdapter != null) {
            chatAdapter.setCustomizationConversationId(conversationId);
            applyChatTheme();
        }
    }

    /**
     * Reads <conversationId>_theme from the bondi_chat_customization preferences and maps the name
     * to a fixed ARGB background. Unknown names and the default Classic share one color.
     */
    private void applyChatTheme() {
        if (messagesRecyclerView == null) return;

        android.content.SharedPreferences prefs =
                getSharedPreferences(
                        "bondi_chat_customization",
                        MODE_PRIVATE
                );

        String theme =
                prefs.getString(
                        conversationId + "_theme",
                        "Classic"
                );

        int background;

        // Matches the stored name exactly, so a name not listed here, including one with different
        // casing, gets the Classic color.
        switch (theme) {
            case "Ocean":
                background = 0xFFF0F7FC;
                break;
            case "Forest":
                background = 0xFFF0F7F1;
                break;
            case "Sunset":
                background = 0xFFFFF5ED;
                break;
            case "Lavender":
                background = 0xFFF7F2FC;
                break;
            case "Dark":
                background = 0xFF181A20;
                break;
            case "Classic":
            default:
                background = 0xFFF0F2F5;
                break;
        }

        messagesRecyclerView.setBackgroundColor(background);
    }
}
