/*
 * Runs a one-to-one audio call between two signed-in users, with the call record at calls/<callId>
 * in the Realtime Database serving as the WebRTC signalling channel. onCreate checks the intent
 * and microphone permission. initializeCall reads the call record to decide whether this device is
 * caller or receiver. startWebRTCCall then builds the factory, peer connection, local track,
 * database listeners and a WebSocket registration before the caller writes an offer or the
 * receiver waits for one. Offer, answer and ICE candidates travel through the offer, answer and
 * candidates/<uid> children, while the shared status child carries connected and terminal states
 * between both devices. Boolean flags keep each step from running twice, and cleanupWebRTC
 * releases listeners, socket, media and audio routing on every exit path.
 */
package com.lanvarex.bondi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class AudioCallActivity extends AppCompatActivity {

    private static final String TAG = "BONDI_AUDIO_CALL_DEBUG";

    /**
     * Every FirebaseDatabase.getInstance call in this class passes this URL, so the call record,
     * profile lookup and call history all live in the same database instance.
     */
    private static final String DATABASE_URL =
            "https://chat-app-default-rtdb.example/";

    /**
     * Opened by setupWebSocket, which only sends a register message after the socket opens; no
     * listener here handles incoming messages, so none of the offer, answer or candidate exchange
     * goes through this socket.
     */
    private static final String WEBSOCKET_URL =
            ServerSetting.url("wss://signal.example/ws/");

    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are passed to
     * super and otherwise ignored by this activity.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 501;

    /**
     * Three public STUN servers let each peer learn its externally visible address;
     * createPeerConnection adds all of them to one ICE server list together with the two TURN
     * entries.
     */
    private static final String STUN_SERVER_1 =
            "stun:stun.l.google.com:19302";

    private static final String STUN_SERVER_2 =
            "stun:stun1.l.google.com:19302";

    private static final String STUN_SERVER_3 =
            "stun:stun2.l.google.com:19302";

    // TURN Server login info
    private static final String TURN_SERVER =
            "turn:203.0.113.10:3478";

    /**
     * The same relay reached over TCP, so a relay path can still be found on networks that only
     * allow TCP; both TURN entries share the credentials below.
     */
    private static final String TURN_SERVER_TCP =
            "turn:203.0.113.10:3478?transport=tcp";

    /**
     * Passed to both TURN entries in createPeerConnection; the STUN entries are built without
     * credentials.
     */
    private static final String TURN_USERNAME =
            "TURN_USERNAME_PLACEHOLDER";

    private static final String TURN_PASSWORD =
            "TURN_PASSWORD_PLACEHOLDER";

    /**
     * Starts as the USER_ID extra, but initializeCall replaces it with the signed-in UID before
     * any signalling starts; candidates are written under this key and the WebSocket registers
     * with it.
     */
    private String userId;
    /**
     * The peer's UID: first taken from the intent for the profile lookup, then overwritten from
     * the call record, and listenForCandidates reads only the candidates stored under this key.
     */
    private String otherUserId;
    private String otherUserName;
    /**
     * Key of this call under calls/; onCreate closes the activity when it is null or blank, so
     * every later method can rely on it being present.
     */
    private String callId;
    /**
     * Recomputed from the call record in initializeCall, so the intent value only matters until
     * then; setupFirebaseCallListener and setConnected branch on the final value.
     */
    private String callMode; // outgoing / incoming
    /**
     * May be overwritten by the record's callType or type child; a non-audio value is only logged,
     * and saveCallHistory always records "audio" regardless of this field.
     */
    private String callType; // audio / video

    private TextView callStatusText;
    private TextView callerNameText;
    private TextView callDurationText;
    private ImageView callerAvatar;

    private Button muteButton;
    private Button speakerButton;
    private Button endCallButton;

    private FirebaseDatabase database;
    /**
     * Points at calls/<callId>; it stays null until initializeCall or setupFirebaseCallListener
     * assigns it, which is why the offer, candidate and status writers check it first.
     */
    private DatabaseReference callReference;

    /**
     * Each listener is kept so cleanupWebRTC can detach it from the matching child; a non-null
     * value also stops listenForOffer, listenForAnswer and listenForCandidates from attaching a
     * second copy.
     */
    private ValueEventListener offerListener;
    private ValueEventListener answerListener;
    private ValueEventListener candidateListener;
    private ValueEventListener statusListener;

    /**
     * Created in startWebRTCCall and released in cleanupWebRTC, which sets them back to null; the
     * factory must exist before the connection, and the connection before the local track.
     */
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    /**
     * Local microphone source and track; the track starts enabled unless isMuted is already true,
     * and toggleMute only flips its enabled flag instead of removing it from the connection.
     */
    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;

    /**
     * Created per call in setupWebSocket; cleanupWebRTC closes the socket with code 1000 and
     * clears this field.
     */
    private WebSocket webSocket;
    private OkHttpClient webSocketClient;

    /**
     * Remote ICE candidates that arrived before any remote description was applied;
     * addPendingRemoteCandidates adds them in arrival order and clears the list once
     * setRemoteDescription succeeds.
     */
    private final List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();
    /**
     * Push keys of remote candidates already handled; the candidates listener receives the whole
     * subtree on every change, so this set keeps each candidate from being added to the connection
     * more than once.
     */
    private final Set<String> receivedCandidateIds = new HashSet<>();

    private AudioManager audioManager;

    private boolean isMuted = false;
    private boolean isSpeakerOn = false;
    /**
     * Switches candidate handling from queueing to immediate add; it is set only in the success
     * callbacks of setRemoteDescription and never cleared.
     */
    private boolean remoteDescriptionSet = false;
    /**
     * offerReceived and answerReceived make each listener act on the first usable SDP only; they
     * are reset when applying that SDP fails, so a later write to the node can be tried.
     */
    private boolean offerReceived = false;
    private boolean answerReceived = false;
    /**
     * Stop a second createOffer or createAnswer from starting while one is in flight; each is
     * cleared when the database write completes or when a create or set step reports failure.
     */
    private boolean localOfferCreating = false;
    private boolean answerCreating = false;
    /**
     * Set once by setConnected. After that, DISCONNECTED and FAILED states no longer change the
     * status text, and finishCallAfterOptionalAd takes the ad path instead of finishing at once.
     */
    private boolean callConnected = false;
    /**
     * Marks that teardown has begun, so endCall, the status listener and onDestroy don't repeat
     * the status write, history entry or delayed finish.
     */
    private boolean callEnded = false;

    /**
     * Wall-clock milliseconds of the first connection; 0 means the call never connected, and
     * saveCallHistory writes connectedTime only when it is positive.
     */
    private long connectedTime = 0L;
    /**
     * A non-null timerHandler means the duration timer is running; startCallTimer returns early on
     * it and stopCallTimer clears both fields.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_call);

        readIntentData();

        // Without a call ID there is no database node to signal through, so the activity closes
        // before any ad, audio or view setup happens.
        if (callId == null || callId.trim().isEmpty()) {
            Toast.makeText(this, "Call ID \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // App-open ad suppression is switched on for the call; finishCallAfterOptionalAd and
        // onDestroy set it back to false. The call-end ad is loaded here, and showIfAvailable is
        // used when a connected call ends.
        BondiAppOpenAdManager.getInstance(getApplicationContext())
                .setAdSuppressed(true);
        BondiCallEndAdManager.getInstance().loadAd(getApplicationContext());

        // Views are bound first because setupAudioManager and setupButtons style the mute and
        // speaker buttons and skip that work when a button is null.
        initViews();
        setupAudioManager();
        setupButtons();
        setupBackButton();

        // initializeCall runs either now or from onRequestPermissionsResult once RECORD_AUDIO is
        // granted; a denial closes the activity before any call setup.
        if (hasAudioPermission()) {
            initializeCall();
        } else {
            requestAudioPermission();
        }
    }

    /**
     * Blank extras fall back to "outgoing", "audio" and "Bondi User". These values are
     * provisional: initializeCall replaces userId, otherUserId and callMode, and may replace the
     * name and type, from the call record.
     */
    private void readIntentData() {
        userId = getIntent().getStringExtra("USER_ID");
        otherUserId = getIntent().getStringExtra("OTHER_USER_ID");
        otherUserName = getIntent().getStringExtra("OTHER_USER_NAME");
        callId = getIntent().getStringExtra("CALL_ID");
        callMode = getIntent().getStringExtra("CALL_MODE");
        callType = getIntent().getStringExtra("CALL_TYPE");

        if (callMode == null || callMode.trim().isEmpty()) {
            callMode = "outgoing";
        }

        if (callType == null || callType.trim().isEmpty()) {
            callType = "audio";
        }

        if (otherUserName == null || otherUserName.trim().isEmpty()) {
            otherUserName = "Bondi User";
        }

        Log.d(TAG, "INTENT DATA | userId=" + userId
                + " | otherUserId=" + otherUserId
                + " | callId=" + callId
                + " | callMode=" + callMode
                + " | callType=" + callType);
    }

    /**
     * Every view is checked for null before use, so a layout missing one of these IDs leaves that
     * feature off instead of crashing.
     */
    private void initViews() {
        callStatusText = findViewById(R.id.callStatusText);
        callerNameText = findViewById(R.id.callerNameText);
        callerAvatar = findViewById(R.id.callerAvatar);
        callDurationText = findViewById(R.id.callDurationText);

        if (callDurationText != null) {
            callDurationText.setText("00:00");
        }
        // The lookup is asynchronous, so the intent name set just below appears first and the
        // profile name replaces it when the snapshot arrives.
        loadCallerProfilePhoto();
        if (callerNameText != null) {
            callerNameText.setText(
                    otherUserName == null || otherUserName.trim().isEmpty()
                            ? "Bondi User"
                            : otherUserName
            );
        }

        muteButton = findViewById(R.id.muteButton);
        speakerButton = findViewById(R.id.speakerButton);
        endCallButton = findViewById(R.id.endCallButton);

        setCallStatus("Checking call...");
    }

    /**
     * Reads users/<otherUserId> once, using the intent's otherUserId, which may be corrected later
     * by the call record.
     */
    private void loadCallerProfilePhoto() {
        if (otherUserId == null || otherUserId.trim().isEmpty()) {
            Log.w(TAG, "Cannot load call profile: otherUserId is empty");
            return;
        }
        String profileUid = otherUserId.trim();

        FirebaseDatabase profileDatabase =
                FirebaseDatabase.getInstance(DATABASE_URL);

        profileDatabase.getReference("users")
                .child(profileUid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The snapshot can arrive after the screen was closed; loading into views
                        // through Glide with a destroyed activity would fail, so the callback does
                        // nothing then.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // Profiles may keep the name under any of several keys. The first
                        // non-blank value that isn't the placeholder wins; for example, name=""
                        // and displayName="Sam" gives "Sam".
                        String profileName = firstNonEmpty(
                                snapshot.child("name").getValue(String.class),
                                snapshot.child("displayName").getValue(String.class),
                                snapshot.child("fullName").getValue(String.class),
                                snapshot.child("full_name").getValue(String.class),
                                snapshot.child("username").getValue(String.class)
                        );

                        if (callerNameText != null
                                && profileName != null
                                && !profileName.trim().isEmpty()
                                && !"Bondi User".equalsIgnoreCase(
                                profileName.trim()
                        )) {
                            // otherUserName is updated too, so history stores this name; for the
                            // receiver, whichever of this lookup and the call record's callerName
                            // arrives later is the value kept.
                            callerNameText.setText(profileName.trim());
                            otherUserName = profileName.trim();
                        }

                        // readPhotoUrl is used instead of getValue(String.class), so a non-string
                        // value under one of these keys gives null rather than a failed
                        // conversion, and the next key is tried.
                        String profilePhotoUrl = firstNonEmpty(
                                readPhotoUrl(snapshot, "photoUrl"),
                                readPhotoUrl(snapshot, "profilePhoto"),
                                readPhotoUrl(snapshot, "profileImage"),
                                readPhotoUrl(snapshot, "photoURL"),
                                readPhotoUrl(snapshot, "profileImageUrl"),
                                readPhotoUrl(snapshot, "avatarUrl"),
                                readPhotoUrl(snapshot, "imageUrl")
                        );

                        if (callerAvatar != null
                                && profilePhotoUrl != null
                                && !profilePhotoUrl.trim().isEmpty()) {
                            // circleCrop draws the avatar round; the stock icon is shown while
                            // loading and when the load fails.
                            Glide.with(AudioCallActivity.this)
                                    .load(profilePhotoUrl.trim())
                                    .circleCrop()
                                    .placeholder(android.R.drawable.ic_menu_myplaces)
                                    .error(android.R.drawable.ic_menu_myplaces)
                                    .into(callerAvatar);
                        } else {
                            Log.d(TAG,
                                    "No profile photo URL for UID: " + profileUid);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.w(TAG, "Call profile lookup failed: "
                                + error.getMessage());
                    }
                });
    }

    /**
     * Returns the first value that is non-null, non-blank and not "Bondi User" in any letter case,
     * trimmed; returns null when every value fails, including when called with no arguments.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null
                    && !value.trim().isEmpty()
                    && !"Bondi User".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Returns the child only when it is stored as a string; a missing child or a number, map or
     * list gives null.
     */
    private String readPhotoUrl(DataSnapshot snapshot,
                                String key) {
        Object value = snapshot.child(key).getValue();
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Puts audio into communication mode on the earpiece, matching isSpeakerOn=false;
     * cleanupWebRTC later restores MODE_NORMAL and turns the speakerphone off.
     */
    private void setupAudioManager() {
        audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            return;
        }

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);

        isSpeakerOn = false;
        updateMuteButtonState();
        updateSpeakerButtonState();
    }

    private void setupButtons() {
        if (muteButton != null) {
            muteButton.setOnClickListener(v -> toggleMute());
        }

        if (speakerButton != null) {
            speakerButton.setOnClickListener(v -> toggleSpeaker());
        }

        // These updates repeat the ones in setupAudioManager, so the buttons are styled even when
        // no AudioManager was available and that method returned early.
        updateMuteButtonState();
        updateSpeakerButtonState();

        if (endCallButton != null) {
            endCallButton.setOnClickListener(v -> endCall());
        }
    }

    private boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAudioPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                AUDIO_PERMISSION_REQUEST
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        if (requestCode == AUDIO_PERMISSION_REQUEST) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as a denial and closes the activity.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeCall();
            } else {
                Toast.makeText(
                        this,
                        "Microphone permission \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8",
                        Toast.LENGTH_LONG
                ).show();

                finish();
            }
        }
    }

    /**
     * Identity comes from the signed-in UID, not the USER_ID extra: the UID replaces userId and is
     * compared with the record's callerId and receiverId to choose the role.
     */
    private void initializeCall() {
        FirebaseUser firebaseUser =
                FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser == null) {
            Toast.makeText(
                    this,
                    "Firebase user \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        String currentUid =
                firebaseUser.getUid().trim();

        if (currentUid.isEmpty()) {
            Toast.makeText(
                    this,
                    "Firebase UID \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        userId = currentUid;

        Log.d(TAG, "REAL AUTH UID = " + currentUid);
        Log.d(TAG, "INTENT USER ID = "
                + getIntent().getStringExtra("USER_ID"));
        Log.d(TAG, "INTENT OTHER USER ID = " + otherUserId);
        Log.d(TAG, "INTENT CALL MODE = " + callMode);

        database =
                FirebaseDatabase.getInstance(DATABASE_URL);

        callReference =
                database.getReference("calls").child(callId);

        // One read is enough to fix roles; later changes to the record are followed by the
        // persistent listeners attached in setupFirebaseCallListener.
        callReference.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(
                            @NonNull DataSnapshot snapshot
                    ) {
                        if (!snapshot.exists()) {
                            Toast.makeText(
                                    AudioCallActivity.this,
                                    "Call \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                                    Toast.LENGTH_LONG
                            ).show();

                            finish();
                            return;
                        }

                        String callerId =
                                snapshot
                                        .child("callerId")
                                        .getValue(String.class);

                        String receiverId =
                                snapshot
                                        .child("receiverId")
                                        .getValue(String.class);

                        String firebaseCallType =
                                snapshot
                                        .child("callType")
                                        .getValue(String.class);

                        // Falls back to the type child when callType is absent from the record.
                        if (firebaseCallType == null) {
                            firebaseCallType =
                                    snapshot
                                            .child("type")
                                            .getValue(String.class);
                        }

                        String firebaseCallerName =
                                snapshot
                                        .child("callerName")
                                        .getValue(String.class);

                        String callStatus =
                                snapshot
                                        .child("status")
                                        .getValue(String.class);

                        // Both IDs are required because otherUserId is derived from them, and the
                        // candidate listener reads only the subtree under that ID.
                        if (callerId == null
                                || callerId.trim().isEmpty()
                                || receiverId == null
                                || receiverId.trim().isEmpty()) {
                            Log.e(
                                    TAG,
                                    "CALL RECORD INVALID | callerId="
                                            + callerId
                                            + " | receiverId="
                                            + receiverId
                            );

                            Toast.makeText(
                                    AudioCallActivity.this,
                                    "Call user information \u09ad\u09c1\u09b2",
                                    Toast.LENGTH_LONG
                            ).show();

                            finish();
                            return;
                        }

                        callerId = callerId.trim();
                        receiverId = receiverId.trim();

                        // Identical IDs would make this user both parties and point the candidate
                        // listener at its own subtree, so the record is rejected.
                        if (callerId.equals(receiverId)) {
                            Log.e(
                                    TAG,
                                    "ERROR: callerId == receiverId"
                            );

                            Toast.makeText(
                                    AudioCallActivity.this,
                                    "Call identity error",
                                    Toast.LENGTH_LONG
                            ).show();

                            finish();
                            return;
                        }

                        // Example: callerId A, receiverId B, current UID B gives isCaller false
                        // and isReceiver true, so otherUserId becomes A and callMode becomes
                        // incoming.
                        boolean isCaller =
                                currentUid.equals(callerId);

                        boolean isReceiver =
                                currentUid.equals(receiverId);

                        Log.d(
                                TAG,
                                "CALL RECORD | callerId="
                                        + callerId
                                        + " | receiverId="
                                        + receiverId
                                        + " | currentUid="
                                        + currentUid
                                        + " | isCaller="
                                        + isCaller
                                        + " | isReceiver="
                                        + isReceiver
                                        + " | status="
                                        + callStatus
                        );

                        // A user who is neither party is turned away before any peer connection,
                        // listener or socket is created.
                        if (!isCaller && !isReceiver) {
                            Log.e(
                                    TAG,
                                    "SECURITY ERROR: current UID does not belong to this call"
                            );

                            Toast.makeText(
                                    AudioCallActivity.this,
                                    "\u098f\u0987 Call \u0986\u09aa\u09a8\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09a8\u09df",
                                    Toast.LENGTH_LONG
                            ).show();

                            finish();
                            return;
                        }

                        if (isCaller) {
                            otherUserId = receiverId;
                        } else {
                            otherUserId = callerId;
                        }

                        // callerName describes the caller, so it is used as the display name only
                        // when this device is the receiver.
                        if (firebaseCallerName != null
                                && !firebaseCallerName.trim().isEmpty()
                                && isReceiver) {
                            otherUserName = firebaseCallerName;
                        }

                        if (firebaseCallType != null
                                && !firebaseCallType.trim().isEmpty()) {
                            callType = firebaseCallType;
                        }

                        // The role comes from the record, so a wrong CALL_MODE extra is corrected
                        // here before setupFirebaseCallListener and setConnected read callMode.
                        if (isCaller) {
                            callMode = "outgoing";
                        } else {
                            callMode = "incoming";
                        }

                        Log.d(
                                TAG,
                                "FINAL ROLE = "
                                        + callMode
                                        + " | userId="
                                        + userId
                                        + " | otherUserId="
                                        + otherUserId
                        );

                        // A non-audio type is only logged; the call still goes ahead as
                        // audio-only.
                        if (callType == null
                                || !callType.equalsIgnoreCase("audio")) {
                            Log.w(
                                    TAG,
                                    "CALL TYPE = " + callType
                            );
                        }

                        startWebRTCCall(isCaller);
                    }

                    @Override
                    public void onCancelled(
                            @NonNull DatabaseError error
                    ) {
                        Log.e(
                                TAG,
                                "CALL LOAD ERROR = "
                                        + error.getMessage()
                        );

                        Toast.makeText(
                                AudioCallActivity.this,
                                "Call \u09a4\u09a5\u09cd\u09af \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                                Toast.LENGTH_LONG
                        ).show();

                        finish();
                    }
                }
        );
    }

    /**
     * Builds the media stack in dependency order, then attaches the database listeners so
     * callReference exists before the offer is written or awaited. Any exception, including the
     * IllegalStateException from createPeerConnection, is shown as an error; nothing is released
     * here, so endCall or onDestroy does the cleanup.
     */
    private void startWebRTCCall(boolean isCaller) {
        try {
            initializePeerConnectionFactory();
            createPeerConnection();
            createLocalAudioTrack();
            setupFirebaseCallListener();
            setupWebSocket();

            if (isCaller) {
                Log.d(TAG, "ROLE = CALLER");
                setCallStatus("Calling...");
                createOutgoingOffer();
            } else {
                Log.d(TAG, "ROLE = RECEIVER");
                setCallStatus("Waiting for offer...");
                listenForOffer();
            }

        } catch (Exception e) {
            Log.e(TAG, "START WEBRTC ERROR", e);
            showError("WebRTC \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
        }
    }

    /**
     * initialize runs on every call start, and a new factory is built each time; cleanupWebRTC
     * disposes it when the call ends.
     */
    private void initializePeerConnectionFactory() {
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                        .builder(this)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
        );

        PeerConnectionFactory.Options options =
                new PeerConnectionFactory.Options();

        peerConnectionFactory =
                PeerConnectionFactory.builder()
                        .setOptions(options)
                        .createPeerConnectionFactory();
    }

    /**
     * Assembles the ICE server list and configuration, then registers an observer whose callbacks
     * drive the status text, connection state and outgoing candidates.
     */
    private void createPeerConnection() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        iceServers.add(
                PeerConnection.IceServer.builder(STUN_SERVER_1)
                        .createIceServer()
        );

        iceServers.add(
                PeerConnection.IceServer.builder(STUN_SERVER_2)
                        .createIceServer()
        );

        iceServers.add(
                PeerConnection.IceServer.builder(STUN_SERVER_3)
                        .createIceServer()
        );

        iceServers.add(
                PeerConnection.IceServer.builder(TURN_SERVER)
                        .setUsername(TURN_USERNAME)
                        .setPassword(TURN_PASSWORD)
                        .createIceServer()
        );

        iceServers.add(
                PeerConnection.IceServer.builder(TURN_SERVER_TCP)
                        .setUsername(TURN_USERNAME)
                        .setPassword(TURN_PASSWORD)
                        .createIceServer()
        );

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);

        // ALL allows host, server-reflexive and relay candidates instead of forcing traffic
        // through the TURN relay.
        rtcConfig.iceTransportsType =
                PeerConnection.IceTransportsType.ALL;

        // Unified Plan pairs with the addTrack call in createLocalAudioTrack and the onTrack
        // callback below.
        rtcConfig.sdpSemantics =
                PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // Gathering continues after the first round, so new network paths still produce
        // candidates, and each one is written through sendIceCandidate.
        rtcConfig.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        peerConnection =
                peerConnectionFactory.createPeerConnection(
                        rtcConfig,
                        new PeerConnection.Observer() {

                            @Override
                            public void onSignalingChange(
                                    PeerConnection.SignalingState signalingState
                            ) {

                            }

                            @Override
                            public void onIceConnectionChange(
                                    PeerConnection.IceConnectionState iceConnectionState
                            ) {
                                // Observer callbacks arrive on a WebRTC thread, so state handling
                                // is moved to the UI thread, where the views and flags are
                                // touched.
                                runOnUiThread(() ->
                                        handleIceState(iceConnectionState)
                                );
                            }

                            @Override
                            public void onIceConnectionReceivingChange(
                                    boolean receiving
                            ) {

                            }

                            @Override
                            public void onIceGatheringChange(
                                    PeerConnection.IceGatheringState iceGatheringState
                            ) {
                                // GATHERING and COMPLETE only change the text; COMPLETE leaves it
                                // alone once the call has connected.
                                runOnUiThread(() -> {
                                    if (iceGatheringState
                                            == PeerConnection.IceGatheringState.GATHERING) {
                                        setCallStatus("Preparing connection...");
                                    } else if (iceGatheringState
                                            == PeerConnection.IceGatheringState.COMPLETE) {
                                        if (!callConnected) {
                                            setCallStatus("Connecting...");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onIceCandidate(
                                    IceCandidate iceCandidate
                            ) {
                                // Every local candidate is published as soon as it is found; the
                                // sending side never waits for the remote description.
                                sendIceCandidate(iceCandidate);
                            }

                            @Override
                            public void onIceCandidatesRemoved(
                                    IceCandidate[] iceCandidates
                            ) {

                            }

                            @Override
                            public void onAddStream(
                                    MediaStream mediaStream
                            ) {
                                // A remote stream with at least one audio track counts as
                                // connected; this and onTrack may both fire, and setConnected
                                // returns early after the first.
                                if (mediaStream != null
                                        && mediaStream.audioTracks != null
                                        && !mediaStream.audioTracks.isEmpty()) {
                                    AudioTrack track =
                                            mediaStream.audioTracks.get(0);

                                    if (track != null) {
                                        track.setEnabled(true);
                                        setConnected();
                                    }
                                }
                            }

                            @Override
                            public void onRemoveStream(
                                    MediaStream mediaStream
                            ) {

                            }

                            @Override
                            public void onDataChannel(
                                    DataChannel dataChannel
                            ) {

                            }

                            @Override
                            public void onRenegotiationNeeded() {

                            }

                            @Override
                            public void onConnectionChange(
                                    PeerConnection.PeerConnectionState newState
                            ) {
                                // Before the call connects, DISCONNECTED and FAILED only change
                                // the text; once connected they leave the screen unchanged, and
                                // nothing in this callback ends the call.
                                runOnUiThread(() -> {
                                    if (newState
                                            == PeerConnection.PeerConnectionState.CONNECTED) {
                                        setConnected();
                                    } else if (newState
                                            == PeerConnection.PeerConnectionState.DISCONNECTED) {
                                        if (!callConnected) {
                                            setCallStatus("Connection interrupted");
                                        }
                                    } else if (newState
                                            == PeerConnection.PeerConnectionState.FAILED) {
                                        if (!callConnected) {
                                            setCallStatus("Connection failed");

                                            Toast.makeText(
                                                    AudioCallActivity.this,
                                                    "WebRTC connection failed",
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    } else if (newState
                                            == PeerConnection.PeerConnectionState.CLOSED) {
                                        // When this device ended the call, callEnded is already
                                        // true, so CLOSED doesn't rewrite the text.
                                        if (!callEnded) {
                                            setCallStatus("Call ended");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onTrack(
                                    RtpTransceiver transceiver
                            ) {
                                // Only receivers carrying an audio track are handled; the
                                // try/catch logs any exception instead of letting it leave this
                                // WebRTC callback.
                                if (transceiver == null) {
                                    return;
                                }

                                try {
                                    if (transceiver.getReceiver() != null
                                            && transceiver.getReceiver().track() instanceof AudioTrack) {
                                        AudioTrack audioTrack =
                                                (AudioTrack) transceiver.getReceiver().track();

                                        if (audioTrack != null) {
                                            audioTrack.setEnabled(true);
                                        }

                                        runOnUiThread(() -> setConnected());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "REMOTE AUDIO TRACK ERROR", e);
                                }
                            }
                        }
                );

        // A null connection becomes an exception that startWebRTCCall catches, so the track and
        // listeners are never set up without a connection.
        if (peerConnection == null) {
            throw new IllegalStateException("PeerConnection \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
        }
    }

    /**
     * Empty constraints leave the audio source at WebRTC defaults; addTrack adds the microphone to
     * the connection, so the offer or answer carries a send-capable audio section.
     */
    private void createLocalAudioTrack() {
        if (peerConnectionFactory == null || peerConnection == null) {
            return;
        }

        MediaConstraints audioConstraints =
                new MediaConstraints();

        localAudioSource =
                peerConnectionFactory.createAudioSource(audioConstraints);

        localAudioTrack =
                peerConnectionFactory.createAudioTrack(
                        "BONDI_AUDIO",
                        localAudioSource
                );

        // Applies a mute chosen before the track existed.
        localAudioTrack.setEnabled(!isMuted);

        peerConnection.addTrack(localAudioTrack);
    }

    /**
     * The chain is createOffer, then setLocalDescription, then a write of {type, sdp, timestamp}
     * to calls/<callId>/offer, where the receiver's listenForOffer reads it. The flag check makes
     * repeated calls do nothing while one is in progress.
     */
    private void createOutgoingOffer() {
        if (peerConnection == null
                || localOfferCreating
                || callReference == null) {
            return;
        }

        localOfferCreating = true;

        MediaConstraints constraints =
                new MediaConstraints();

        // Requests a receive-capable audio section in the offer, alongside the local track that
        // was already added.
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair(
                        "OfferToReceiveAudio",
                        "true"
                )
        );

        // Setting the local description starts ICE gathering, so candidates only begin flowing
        // through onIceCandidate after this step.
        peerConnection.createOffer(
                new SdpObserver() {
                    @Override
                    public void onCreateSuccess(
                            SessionDescription sessionDescription
                    ) {
                        peerConnection.setLocalDescription(
                                new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(
                                            SessionDescription description
                                    ) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        // The offer is published only after it was applied
                                        // locally, so the peer never receives an SDP that this
                                        // side failed to set.
                                        Map<String, Object> offerData =
                                                new HashMap<>();

                                        offerData.put(
                                                "type",
                                                sessionDescription.type
                                                        .canonicalForm()
                                        );

                                        offerData.put(
                                                "sdp",
                                                sessionDescription.description
                                        );

                                        offerData.put(
                                                "timestamp",
                                                System.currentTimeMillis()
                                        );

                                        callReference
                                                .child("offer")
                                                .setValue(offerData)
                                                .addOnCompleteListener(task -> {
                                                    // localOfferCreating stays true until the database
                                                    // write completes, so a second call during the write
                                                    // does nothing.
                                                    localOfferCreating = false;

                                                    if (task.isSuccessful()) {
                                                        Log.d(
                                                                TAG,
                                                                "OFFER SENT | callId="
                                                                        + callId
                                                        );

                                                        setCallStatus("Calling...");
                                                    } else {
                                                        showError("Offer \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09af\u09be\u09df\u09a8\u09bf");
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onCreateFailure(String error) {

                                    }

                                    @Override
                                    public void onSetFailure(String error) {
                                        localOfferCreating = false;
                                        showError("Local SDP \u09b8\u09c7\u099f \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
                                    }
                                },
                                sessionDescription
                        );
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String error) {
                        localOfferCreating = false;
                        showError("Offer \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
                    }

                    @Override
                    public void onSetFailure(String error) {

                    }
                },
                constraints
        );
    }

    /**
     * Attaches a persistent value listener to the offer child. It fires with the current value
     * when attached, so an offer written before the receiver opened this screen is still picked
     * up.
     */
    private void listenForOffer() {
        if (offerListener != null || callReference == null) {
            return;
        }

        offerListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // After the first usable offer, later changes to the node are ignored unless a
                // failed apply resets offerReceived.
                if (!snapshot.exists() || offerReceived) {
                    return;
                }

                String typeString =
                        snapshot.child("type")
                                .getValue(String.class);

                String sdpString =
                        snapshot.child("sdp")
                                .getValue(String.class);

                // A node without sdp is skipped without setting offerReceived, so a later complete
                // write is still processed.
                if (sdpString == null || sdpString.trim().isEmpty()) {
                    return;
                }

                offerReceived = true;

                Log.d(TAG, "OFFER RECEIVED | callId=" + callId);

                // A missing type is treated as "offer".
                SessionDescription.Type type =
                        SessionDescription.Type.fromCanonicalForm(
                                typeString == null ? "offer" : typeString
                        );

                SessionDescription offerDescription =
                        new SessionDescription(
                                type,
                                sdpString
                        );

                peerConnection.setRemoteDescription(
                        new SdpObserver() {
                            @Override
                            public void onCreateSuccess(
                                    SessionDescription sessionDescription
                            ) {

                            }

                            @Override
                            public void onSetSuccess() {
                                // The order matters: mark the description set, flush queued
                                // candidates, then create the answer; candidates arriving after
                                // this go straight to addRemoteCandidate.
                                runOnUiThread(() -> {
                                    remoteDescriptionSet = true;

                                    Log.d(TAG, "REMOTE OFFER SET");

                                    addPendingRemoteCandidates();

                                    createAnswer();
                                });
                            }

                            @Override
                            public void onCreateFailure(String error) {

                            }

                            @Override
                            public void onSetFailure(String error) {
                                // Resetting the flag lets the listener try again when the offer
                                // node changes.
                                offerReceived = false;

                                Log.e(
                                        TAG,
                                        "OFFER SET FAILED = " + error
                                );

                                showError("Remote offer \u09b8\u09c7\u099f \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
                            }
                        },
                        offerDescription
                );
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(
                        TAG,
                        "OFFER LISTENER ERROR = "
                                + error.getMessage()
                );
            }
        };

        callReference
                .child("offer")
                .addValueEventListener(offerListener);
    }

    /**
     * Mirrors createOutgoingOffer for the receiver. It runs only after the remote offer is set and
     * writes {type, sdp, timestamp} to calls/<callId>/answer, where the caller's listenForAnswer
     * reads it.
     */
    private void createAnswer() {
        if (peerConnection == null || answerCreating) {
            return;
        }

        answerCreating = true;

        MediaConstraints constraints =
                new MediaConstraints();

        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair(
                        "OfferToReceiveAudio",
                        "true"
                )
        );

        peerConnection.createAnswer(
                new SdpObserver() {
                    @Override
                    public void onCreateSuccess(
                            SessionDescription sessionDescription
                    ) {
                        peerConnection.setLocalDescription(
                                new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(
                                            SessionDescription description
                                    ) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        Map<String, Object> answerData =
                                                new HashMap<>();

                                        answerData.put(
                                                "type",
                                                sessionDescription.type
                                                        .canonicalForm()
                                        );

                                        answerData.put(
                                                "sdp",
                                                sessionDescription.description
                                        );

                                        answerData.put(
                                                "timestamp",
                                                System.currentTimeMillis()
                                        );

                                        callReference
                                                .child("answer")
                                                .setValue(answerData)
                                                .addOnCompleteListener(task -> {
                                                    answerCreating = false;

                                                    if (task.isSuccessful()) {
                                                        Log.d(
                                                                TAG,
                                                                "ANSWER SENT | callId="
                                                                        + callId
                                                        );

                                                        // The receiver shows Connecting here; Connected
                                                        // comes later from the ICE, peer connection or
                                                        // status callbacks.
                                                        setCallStatus("Connecting...");
                                                    } else {
                                                        showError("Answer \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09af\u09be\u09df\u09a8\u09bf");
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onCreateFailure(String error) {

                                    }

                                    @Override
                                    public void onSetFailure(String error) {
                                        answerCreating = false;
                                        showError("Local answer \u09b8\u09c7\u099f \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
                                    }
                                },
                                sessionDescription
                        );
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String error) {
                        answerCreating = false;
                        showError("Answer \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
                    }

                    @Override
                    public void onSetFailure(String error) {

                    }
                },
                constraints
        );
    }

    /**
     * Only the caller attaches this listener (see setupFirebaseCallListener). It follows the same
     * first-usable-SDP rule as listenForOffer, and a missing type defaults to "answer".
     */
    private void listenForAnswer() {
        if (answerListener != null || callReference == null) {
            return;
        }

        answerListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists() || answerReceived) {
                    return;
                }

                String typeString =
                        snapshot.child("type")
                                .getValue(String.class);

                String sdpString =
                        snapshot.child("sdp")
                                .getValue(String.class);

                if (sdpString == null || sdpString.trim().isEmpty()) {
                    return;
                }

                answerReceived = true;

                Log.d(TAG, "ANSWER RECEIVED | callId=" + callId);

                SessionDescription.Type type =
                        SessionDescription.Type.fromCanonicalForm(
                                typeString == null ? "answer" : typeString
                        );

                SessionDescription answerDescription =
                        new SessionDescription(
                                type,
                                sdpString
                        );

                peerConnection.setRemoteDescription(
                        new SdpObserver() {
                            @Override
                            public void onCreateSuccess(
                                    SessionDescription sessionDescription
                            ) {

                            }

                            @Override
                            public void onSetSuccess() {
                                // Nothing more is created here; the caller's negotiation is
                                // complete once the remote answer and any queued candidates are
                                // applied.
                                runOnUiThread(() -> {
                                    remoteDescriptionSet = true;

                                    Log.d(TAG, "REMOTE ANSWER SET");

                                    addPendingRemoteCandidates();
                                });
                            }

                            @Override
                            public void onCreateFailure(String error) {

                            }

                            @Override
                            public void onSetFailure(String error) {
                                answerReceived = false;

                                Log.e(
                                        TAG,
                                        "ANSWER SET FAILED = " + error
                                );

                                showError("Remote answer \u09b8\u09c7\u099f \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
                            }
                        },
                        answerDescription
                );
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(
                        TAG,
                        "ANSWER LISTENER ERROR = "
                                + error.getMessage()
                );
            }
        };

        callReference
                .child("answer")
                .addValueEventListener(answerListener);
    }

    /**
     * Writes each local candidate to calls/<callId>/candidates/<userId>/<pushKey> as {sdpMid,
     * sdpMLineIndex, candidate, timestamp}; the two parties write to separate subtrees, and each
     * listens to the other's.
     */
    private void sendIceCandidate(IceCandidate iceCandidate) {
        // Without a callReference or userId there is nowhere to write, so the candidate is
        // dropped.
        if (iceCandidate == null
                || callReference == null
                || userId == null
                || userId.trim().isEmpty()) {
            return;
        }

        // push() only generates a unique, time-ordered key locally; nothing is stored until the
        // setValue below.
        String candidateId =
                callReference
                        .child("candidates")
                        .child(userId)
                        .push()
                        .getKey();

        if (candidateId == null) {
            return;
        }

        Map<String, Object> candidateData =
                new HashMap<>();

        candidateData.put("sdpMid", iceCandidate.sdpMid);
        candidateData.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        candidateData.put("candidate", iceCandidate.sdp);
        candidateData.put("timestamp", System.currentTimeMillis());

        callReference
                .child("candidates")
                .child(userId)
                .child(candidateId)
                .setValue(candidateData);
    }

    /**
     * Listens to the whole candidates node, including this device's own subtree, but reads only
     * the child under otherUserId.
     */
    private void listenForCandidates() {
        if (candidateListener != null || callReference == null) {
            return;
        }

        candidateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Returns until the peer's UID is known, since the candidates are looked up under
                // it.
                if (!snapshot.exists()
                        || otherUserId == null
                        || otherUserId.trim().isEmpty()) {
                    return;
                }

                DataSnapshot remoteCandidateRoot =
                        snapshot.child(otherUserId);

                if (!remoteCandidateRoot.exists()) {
                    return;
                }

                // Every change delivers all of the peer's candidates again, so known push keys are
                // skipped; for example, with k1 and k2 already seen, a new k3 leads to exactly one
                // more candidate being handled.
                for (DataSnapshot candidateSnapshot
                        : remoteCandidateRoot.getChildren()) {

                    String candidateKey =
                            candidateSnapshot.getKey();

                    if (candidateKey == null
                            || receivedCandidateIds.contains(candidateKey)) {
                        continue;
                    }

                    // The key is recorded before validation, so a candidate with a blank candidate
                    // string is not retried even if that node is completed later.
                    receivedCandidateIds.add(candidateKey);

                    String sdpMid =
                            candidateSnapshot
                                    .child("sdpMid")
                                    .getValue(String.class);

                    Long sdpMLineIndexLong =
                            candidateSnapshot
                                    .child("sdpMLineIndex")
                                    .getValue(Long.class);

                    String candidateSdp =
                            candidateSnapshot
                                    .child("candidate")
                                    .getValue(String.class);

                    if (candidateSdp == null
                            || candidateSdp.trim().isEmpty()) {
                        continue;
                    }

                    // A missing index falls back to 0, the first media section.
                    if (sdpMLineIndexLong == null) {
                        sdpMLineIndexLong = 0L;
                    }

                    IceCandidate iceCandidate =
                            new IceCandidate(
                                    sdpMid,
                                    sdpMLineIndexLong.intValue(),
                                    candidateSdp
                            );

                    // A candidate can't be applied before a remote description exists, so early
                    // ones are queued until the offer or answer has been set.
                    if (remoteDescriptionSet) {
                        addRemoteCandidate(iceCandidate);
                    } else {
                        pendingRemoteCandidates.add(iceCandidate);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(
                        TAG,
                        "CANDIDATE LISTENER ERROR = "
                                + error.getMessage()
                );
            }
        };

        callReference
                .child("candidates")
                .addValueEventListener(candidateListener);
    }

    /**
     * Does nothing until remoteDescriptionSet is true; then it adds queued candidates in arrival
     * order and empties the list.
     */
    private void addPendingRemoteCandidates() {
        if (!remoteDescriptionSet || peerConnection == null) {
            return;
        }

        for (IceCandidate candidate : pendingRemoteCandidates) {
            addRemoteCandidate(candidate);
        }

        pendingRemoteCandidates.clear();
    }

    private void addRemoteCandidate(IceCandidate candidate) {
        if (peerConnection != null && candidate != null) {
            peerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Fills in database and callReference if they are still null, then attaches the candidate
     * listener for both roles, the answer listener for the caller only, and a status listener
     * shared by both.
     */
    private void setupFirebaseCallListener() {
        if (database == null) {
            database =
                    FirebaseDatabase.getInstance(DATABASE_URL);
        }

        if (callReference == null) {
            callReference =
                    database.getReference("calls").child(callId);
        }

        Log.d(
                TAG,
                "FIREBASE CALL REF = calls/" + callId
        );

        listenForCandidates();

        // The receiver writes the answer itself, so it never listens for one; its offer listener
        // is started from startWebRTCCall.
        if ("outgoing".equalsIgnoreCase(callMode)) {
            Log.d(
                    TAG,
                    "CALLER: listening for answer"
            );

            listenForAnswer();
        }

        statusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String status =
                        snapshot.getValue(String.class);

                // status is a plain string child; a missing value, including the one seen after
                // endCall removes the whole node, is ignored, as is any value other than the four
                // checked below.
                if (status == null) {
                    return;
                }

                Log.d(
                        TAG,
                        "CALL STATUS = "
                                + status
                                + " | MODE = "
                                + callMode
                                + " | USER = "
                                + userId
                );

                // The caller writes "connected" in setConnected, so this lets the receiver enter
                // the connected state even if its own WebRTC callbacks haven't fired yet.
                if ("connected".equalsIgnoreCase(status)) {
                    setConnected();
                } else if ("ended".equalsIgnoreCase(status)
                        || "rejected".equalsIgnoreCase(status)
                        || "cancelled".equalsIgnoreCase(status)) {
                    // endCall sets callEnded before writing "ended", so this branch only runs for
                    // a terminal status written by the peer or elsewhere, and only once.
                    if (!callEnded) {
                        callEnded = true;

                        setCallStatus("Call ended");

                        // Teardown waits 500 ms, so the Call ended text is visible before cleanup
                        // and finish.
                        finishWithDelay();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(
                        TAG,
                        "STATUS LISTENER ERROR = "
                                + error.getMessage()
                );
            }
        };

        callReference
                .child("status")
                .addValueEventListener(statusListener);
    }

    /**
     * Opens a socket and, once it opens, sends {"type":"register","userId":...}. Failures are only
     * logged, and call signalling goes through the database regardless of whether the socket
     * connects.
     */
    private void setupWebSocket() {
        try {
            webSocketClient = new OkHttpClient();

            Request request =
                    new Request.Builder()
                            .url(WEBSOCKET_URL)
                            .build();

            webSocket =
                    webSocketClient.newWebSocket(
                            request,
                            new WebSocketListener() {
                                @Override
                                public void onOpen(
                                        WebSocket webSocket,
                                        Response response
                                ) {
                                    try {
                                        JSONObject register =
                                                new JSONObject();

                                        register.put(
                                                "type",
                                                "register"
                                        );

                                        // userId here is the auth UID, because this runs after
                                        // initializeCall has replaced it.
                                        register.put(
                                                "userId",
                                                userId
                                        );

                                        webSocket.send(
                                                register.toString()
                                        );

                                        Log.d(
                                                TAG,
                                                "WEBSOCKET REGISTERED | userId="
                                                        + userId
                                        );

                                    } catch (Exception e) {
                                        Log.e(
                                                TAG,
                                                "WEBSOCKET REGISTER ERROR",
                                                e
                                        );
                                    }
                                }

                                @Override
                                public void onFailure(
                                        WebSocket webSocket,
                                        Throwable t,
                                        Response response
                                ) {
                                    Log.e(
                                            TAG,
                                            "WebSocket failure",
                                            t
                                    );
                                }
                            }
                    );

        } catch (Exception e) {
            Log.e(TAG, "WEBSOCKET ERROR", e);
        }
    }

    /**
     * Runs on the UI thread. CONNECTED or COMPLETED marks the call connected; NEW and CHECKING
     * always show Connecting, while the failure states change the text only before the call
     * connects.
     */
    private void handleIceState(
            PeerConnection.IceConnectionState state
    ) {
        if (state == PeerConnection.IceConnectionState.NEW) {
            setCallStatus("Connecting...");
        } else if (state == PeerConnection.IceConnectionState.CHECKING) {
            setCallStatus("Connecting...");
        } else if (state == PeerConnection.IceConnectionState.CONNECTED
                || state == PeerConnection.IceConnectionState.COMPLETED) {
            setConnected();
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            if (!callConnected) {
                setCallStatus("Connection interrupted");
            }
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            if (!callConnected) {
                setCallStatus("Connection failed");

                Toast.makeText(
                        this,
                        "WebRTC connection failed",
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (state == PeerConnection.IceConnectionState.CLOSED) {
            if (!callEnded) {
                setCallStatus("Call ended");
            }
        }
    }

    /**
     * Idempotent. The first call records connectedTime, starts the timer and, for the caller only,
     * writes status "connected", which the receiver's status listener reads. Every later call
     * returns at once.
     */
    private void setConnected() {
        if (callConnected) {
            return;
        }

        callConnected = true;
        connectedTime = System.currentTimeMillis();

        Log.d(
                TAG,
                "WEBRTC CONNECTED | mode="
                        + callMode
                        + " | userId="
                        + userId
                        + " | otherUserId="
                        + otherUserId
        );

        setCallStatus("Connected");

        startCallTimer();

        if ("outgoing".equalsIgnoreCase(callMode)
                && callReference != null) {
            callReference
                    .child("status")
                    .setValue("connected");
        }
    }

    /**
     * Posts to the UI thread, so WebRTC and database callbacks can call it directly.
     */
    private void setCallStatus(String status) {
        runOnUiThread(() -> {
            if (callStatusText != null) {
                callStatusText.setText(status);
            }
        });
    }

    /**
     * Muting disables the track, so silence is sent while the track stays attached; if the track
     * doesn't exist yet, createLocalAudioTrack applies isMuted when it is built.
     */
    private void toggleMute() {
        isMuted = !isMuted;

        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!isMuted);
        }

        updateMuteButtonState();

        Log.d(TAG, "Microphone muted=" + isMuted);
    }

    private void updateMuteButtonState() {
        if (muteButton == null) {
            return;
        }

        // Both selected and activated mirror isMuted; the muted button is drawn at 65% alpha.
        muteButton.setSelected(isMuted);
        muteButton.setActivated(isMuted);
        muteButton.setContentDescription(
                isMuted
                        ? "Microphone muted. Tap to unmute"
                        : "Microphone on. Tap to mute"
        );
        muteButton.setAlpha(isMuted ? 0.65f : 1.0f);
    }

    /**
     * Fetches AudioManager again if setup couldn't get it, and puts communication mode back in
     * place before changing the route.
     */
    private void toggleSpeaker() {
        if (audioManager == null) {
            audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager == null) {
            Log.e(TAG, "AudioManager unavailable");
            return;
        }

        try {
            isSpeakerOn = !isSpeakerOn;

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(isSpeakerOn);

            // Turning the speaker on raises voice-call volume to its maximum without showing the
            // volume UI (flags 0); turning it off leaves the volume where it is.
            if (isSpeakerOn) {
                int maxVolume =
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(
                        AudioManager.STREAM_VOICE_CALL,
                        maxVolume,
                        0
                );
            }

            updateSpeakerButtonState();

            Log.d(TAG, "Speakerphone enabled=" + isSpeakerOn);
        } catch (Exception e) {
            // On failure the flag is flipped back, so isSpeakerOn and the button still match the
            // route that was in place.
            isSpeakerOn = !isSpeakerOn;
            updateSpeakerButtonState();
            Log.e(TAG, "Unable to change speaker route", e);
        }
    }

    private void updateSpeakerButtonState() {
        if (speakerButton == null) {
            return;
        }

        speakerButton.setSelected(isSpeakerOn);
        speakerButton.setActivated(isSpeakerOn);
        speakerButton.setContentDescription(
                isSpeakerOn
                        ? "Speaker on. Tap to use earpiece"
                        : "Speaker off. Tap to use loudspeaker"
        );
        // Unlike the mute button, the speaker button is dimmed (75% alpha) when its feature is
        // off.
        speakerButton.setAlpha(isSpeakerOn ? 1.0f : 0.75f);
    }

    /**
     * Ticks once a second on the main looper. Each tick recomputes the duration from connectedTime
     * instead of counting ticks, so late ticks don't drift; for example, 125,400 ms elapsed gives
     * 125 s, shown as 02:05.
     */
    private void startCallTimer() {
        if (timerHandler != null) {
            return;
        }

        timerHandler = new Handler(Looper.getMainLooper());

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends when callConnected is false; stopCallTimer also removes any tick
                // already queued.
                if (!callConnected) {
                    return;
                }

                long elapsedSeconds =
                        (System.currentTimeMillis() - connectedTime) / 1000;

                long minutes =
                        elapsedSeconds / 60;

                long seconds =
                        elapsedSeconds % 60;

                // Locale.US keeps ASCII digits whatever the device language is.
                String duration =
                        String.format(
                                Locale.US,
                                "%02d:%02d",
                                minutes,
                                seconds
                        );

                setCallStatus("Connected  " + duration);

                if (callDurationText != null) {
                    callDurationText.setText(duration);
                }

                setCallStatus("Connected");

                // The runnable reschedules itself, and the chain stops only when stopCallTimer
                // removes it or callConnected is false.
                timerHandler.postDelayed(this, 1000);
            }
        };

        timerHandler.post(timerRunnable);
    }

    /**
     * Can be called repeatedly; clearing timerHandler lets startCallTimer start a fresh timer.
     */
    private void stopCallTimer() {
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }

        timerHandler = null;
        timerRunnable = null;
    }

    /**
     * The order is: mark ended, stop the timer, write status "ended" so the peer's status listener
     * closes its side, save history, release media, remove the call node a second later, then
     * finish.
     */
    private void endCall() {
        // A second press only finishes the activity, since teardown already ran.
        if (callEnded) {
            finish();
            return;
        }

        callEnded = true;

        stopCallTimer();

        if (callReference != null) {
            callReference
                    .child("status")
                    .setValue("ended");
        }

        saveCallHistory();

        cleanupWebRTC();

        if (callReference != null) {
            // The node is deleted one second after "ended" was written, which gives the peer's
            // status listener a chance to see "ended" before the whole record disappears.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (callReference != null) {
                    callReference.removeValue();
                }
            }, 1000);
        }

        finishCallAfterOptionalAd();
    }

    /**
     * Calls that never connected finish at once. Connected calls go through showIfAvailable, whose
     * callback re-enables app-open ads and finishes unless the activity is already going away.
     */
    private void finishCallAfterOptionalAd() {
        if (!callConnected) {
            BondiAppOpenAdManager.getInstance(getApplicationContext())
                    .setAdSuppressed(false);

            finish();
            return;
        }

        BondiCallEndAdManager.getInstance()
                .showIfAvailable(this, () -> runOnUiThread(() -> {
                    BondiAppOpenAdManager.getInstance(getApplicationContext())
                            .setAdSuppressed(false);

                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                }));
    }

    /**
     * Used when a terminal status arrives from the other side. If the user has already left,
     * everything is skipped here, and onDestroy still runs cleanupWebRTC.
     */
    private void finishWithDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            saveCallHistory();
            stopCallTimer();
            cleanupWebRTC();

            finishCallAfterOptionalAd();
        }, 500);
    }

    /**
     * Appends one entry under callHistory/<uid> with a push key, so each device keeps its own
     * history. callType is always "audio", and connected tells whether setConnected ever ran.
     */
    private void saveCallHistory() {
        try {
            FirebaseUser currentUser =
                    FirebaseAuth.getInstance().getCurrentUser();

            if (currentUser == null) {
                return;
            }

            if (database == null) {
                database =
                        FirebaseDatabase.getInstance(DATABASE_URL);
            }

            DatabaseReference historyReference =
                    database
                            .getReference("callHistory")
                            .child(currentUser.getUid())
                            .push();

            Map<String, Object> history =
                    new HashMap<>();

            history.put("callId", callId);
            history.put("otherUserId", otherUserId);
            history.put("otherUserName", otherUserName);
            history.put("callType", "audio");
            history.put("callMode", callMode);
            history.put("timestamp", System.currentTimeMillis());
            history.put("connected", callConnected);

            // connectedTime is left out when the call never connected.
            if (connectedTime > 0) {
                history.put("connectedTime", connectedTime);
            }

            historyReference.setValue(history);

        } catch (Exception e) {
            Log.e(TAG, "SAVE HISTORY ERROR", e);
        }
    }

    /**
     * Shows the message and sets the status to Connection failed; it doesn't end the call, which
     * stays open until the user or the peer ends it.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            Toast.makeText(
                    AudioCallActivity.this,
                    message,
                    Toast.LENGTH_LONG
            ).show();

            setCallStatus("Connection failed");
        });
    }

    /**
     * Every resource is set to null after release, so endCall, finishWithDelay and onDestroy can
     * all call this in any order without releasing anything twice.
     */
    private void cleanupWebRTC() {
        stopCallTimer();

        // Listeners are detached first, so no later database change reaches a connection that is
        // about to be disposed.
        try {
            if (offerListener != null && callReference != null) {
                callReference.child("offer")
                        .removeEventListener(offerListener);
            }

            if (answerListener != null && callReference != null) {
                callReference.child("answer")
                        .removeEventListener(answerListener);
            }

            if (candidateListener != null && callReference != null) {
                callReference.child("candidates")
                        .removeEventListener(candidateListener);
            }

            if (statusListener != null && callReference != null) {
                callReference.child("status")
                        .removeEventListener(statusListener);
            }

        } catch (Exception e) {
            Log.e(TAG, "LISTENER CLEANUP ERROR", e);
        }

        offerListener = null;
        answerListener = null;
        candidateListener = null;
        statusListener = null;

        if (webSocket != null) {
            try {
                webSocket.close(1000, "Call ended");
            } catch (Exception e) {
                Log.e(TAG, "WEBSOCKET CLOSE ERROR", e);
            }

            webSocket = null;
        }

        // The track and source are disposed before the connection, and the factory last, after
        // everything it created.
        if (localAudioTrack != null) {
            try {
                localAudioTrack.dispose();
            } catch (Exception e) {
                Log.e(TAG, "AUDIO TRACK DISPOSE ERROR", e);
            }

            localAudioTrack = null;
        }

        if (localAudioSource != null) {
            try {
                localAudioSource.dispose();
            } catch (Exception e) {
                Log.e(TAG, "AUDIO SOURCE DISPOSE ERROR", e);
            }

            localAudioSource = null;
        }

        // close stops ICE and media, then dispose frees the native object; each step has its own
        // try, so a failure in one doesn't skip the other.
        if (peerConnection != null) {
            try {
                peerConnection.close();
            } catch (Exception e) {
                Log.e(TAG, "PEER CLOSE ERROR", e);
            }

            try {
                peerConnection.dispose();
            } catch (Exception e) {
                Log.e(TAG, "PEER DISPOSE ERROR", e);
            }

            peerConnection = null;
        }

        if (peerConnectionFactory != null) {
            try {
                peerConnectionFactory.dispose();
            } catch (Exception e) {
                Log.e(TAG, "FACTORY DISPOSE ERROR", e);
            }

            peerConnectionFactory = null;
        }

        // Undoes setupAudioManager and any speaker toggle: earpiece route and normal audio mode.
        if (audioManager != null) {
            try {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Log.e(TAG, "AUDIO MANAGER CLEANUP ERROR", e);
            }
        }
    }

    /**
     * While the call is active, Back works like the end button, so leaving this way also writes
     * the ended status and a history entry.
     */
    private void setupBackButton() {
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (!callEnded) {
                            endCall();
                        } else {
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Covers exits that bypassed endCall, such as a finish() after validation or the system
     * destroying the activity. History is saved only if callEnded is still false and a peer
     * connection was created; cleanup always runs, and app-open ads are always re-enabled.
     */
    @Override
    protected void onDestroy() {
        if (!callEnded && peerConnection != null) {
            saveCallHistory();
        }

        cleanupWebRTC();
        BondiAppOpenAdManager.getInstance(getApplicationContext())
                .setAdSuppressed(false);

        super.onDestroy();
    }
}
