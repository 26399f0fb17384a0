/*
 * Runs a one-to-one video call: it sets up a WebRTC peer connection with local camera and
 * microphone tracks and uses a Firebase Realtime Database node under calls/<callId> as the
 * signaling channel. The caller creates an offer, publishes it and waits for an answer. The callee
 * waits for that offer, applies it and publishes an answer. Both sides push their ICE candidates
 * into their own child list and read the other side's list. Remote candidates are queued until a
 * remote description exists. A shared "status" child ends the call on both devices, and one
 * idempotent cleanup path releases every media, signaling and rendering resource before the
 * activity finishes.
 */
package com.lanvarex.bondi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * State is split by role: isCaller decides which signaling children are read and written, and the
 * boolean flags below keep setup and teardown from running twice when UI events and database
 * callbacks race to end the call.
 */
public class VideoCallActivity extends AppCompatActivity {

    private static final String TAG = "BondiVideoCall";
    /**
     * Used as the request code for the camera and microphone prompt, and checked in
     * onRequestPermissionsResult so results for any other request are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 9001;

    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    private TextView callStatusText;
    private TextView callDurationText;
    private TextView networkStatusText;
    private AudioManager audioManager;
    private ImageButton muteButton;
    private ImageButton speakerButton;
    private ImageButton cameraToggleButton;
    private ImageButton switchCameraButton;
    private ImageButton endCallButton;

    /**
     * One EGL context is shared by both renderers, the hardware encoder and decoder factories, and
     * the camera's SurfaceTextureHelper. It is released last in cleanup because all of those use
     * its context.
     */
    private EglBase eglBase;

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;

    private VideoCapturer videoCapturer;
    /**
     * When createCameraCapturer succeeds, this holds the same object as videoCapturer. It is kept
     * with the camera-specific type so switchCamera can call switchCamera on it.
     */
    private CameraVideoCapturer cameraVideoCapturer;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;

    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;

    private FirebaseAuth auth;
    private DatabaseReference callsRef;
    /**
     * Points at calls/<callId>. Its children offer, answer, status, callerCandidates and
     * receiverCandidates make up the whole signaling exchange.
     */
    private DatabaseReference callReference;
    /**
     * The local and remote candidate lists are mirror images. The caller writes callerCandidates
     * and reads receiverCandidates, and the callee does the reverse, so neither side reads back
     * its own candidates.
     */
    private DatabaseReference localCandidatesReference;
    private DatabaseReference remoteCandidatesReference;

    /**
     * Listener handles are kept only so cleanup can detach them. Only one of offerListener and
     * answerListener is ever registered, depending on the role.
     */
    private ValueEventListener offerListener;
    private ValueEventListener answerListener;
    private ChildEventListener remoteCandidateListener;
    private ValueEventListener callStatusListener;

    private String callId;
    private String currentUserId;
    private String remoteUserId;
    /**
     * Read from the IS_CALLER extra; when it is absent the activity acts as the callee. It decides
     * who creates the offer, which candidate list is local, and which side writes the "connected"
     * status.
     */
    private boolean isCaller = false;

    private boolean speakerEnabled = true;
    private boolean cameraEnabled = true;
    private boolean callTimerRunning = false;
    /**
     * Holds a SystemClock.elapsedRealtime value, so the displayed duration is unaffected by
     * changes to the wall clock.
     */
    private long callConnectedAt = 0L;
    private final Handler callTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the duration label once per second for as long as callTimerRunning is true. For
     * example, 125 elapsed seconds give 125 / 60 = 2 minutes and 125 % 60 = 5 seconds, shown as
     * "02:05".
     */
    private final Runnable callTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!callTimerRunning || callDurationText == null) return;
            // Integer division drops the partial second, and Math.max keeps the value from going
            // below zero.
            long elapsed = Math.max(0, (SystemClock.elapsedRealtime() - callConnectedAt) / 1000);
            long minutes = elapsed / 60;
            long seconds = elapsed % 60;
            callDurationText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
            // Each tick schedules the next one, so there is a single repeating chain;
            // stopCallTimer breaks it by removing the pending post.
            callTimerHandler.postDelayed(this, 1000);
        }
    };

    private boolean audioMuted = false;
    /**
     * Set only in a successful setRemoteDescription callback. While it is false, incoming
     * candidates go to pendingRemoteCandidates instead of being added to the peer connection.
     */
    private boolean remoteDescriptionSet = false;
    /**
     * Makes cleanup run once, even though both finishCallAndMaybeShowAd and onDestroy call it.
     */
    private boolean cleanedUp = false;
    /**
     * Becomes true the first time ICE reaches CONNECTED or COMPLETED and is never reset. At call
     * end it decides whether the end-of-call ad is offered or the activity finishes at once.
     */
    private boolean callConnected = false;
    /**
     * endCall checks callEnding and callEndAdFlowStarted to ignore repeated hang-up taps.
     * finishCallAndMaybeShowAd sets both, so a remote "ended" status also blocks a later local
     * hang-up.
     */
    private boolean callEnding = false;
    private boolean callEndAdFlowStarted = false;

    // Remote candidates received before the remote description is set
    private final List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();

    /**
     * The setup order is: require a signed-in user, resolve the call id and the remote user id
     * from the intent, suppress app-open ads, build the views, then either start the call or wait
     * for the permission result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);

        auth = FirebaseAuth.getInstance();

        // Without a signed-in user there is no uid to log or compare, so the activity closes
        // without a message.
        if (auth.getCurrentUser() == null) {
            finish();
            return;
        }

        currentUserId = auth.getCurrentUser().getUid();

        // Two extra keys are accepted for the call id; the lowercase key is read only when
        // "CALL_ID" is missing or blank.
        callId = getIntent().getStringExtra("CALL_ID");
        if (callId == null || callId.trim().isEmpty()) {
            callId = getIntent().getStringExtra("callId");
        }
        isCaller = getIntent().getBooleanExtra("IS_CALLER", false);

        // The remote id is resolved through a fallback chain: REMOTE_USER_ID first, then
        // RECEIVER_ID for a caller or CALLER_ID for a callee, then REMOTE_UID. For example, a
        // callee launched with only CALLER_ID set ends up using that value.
        remoteUserId = getIntent().getStringExtra("REMOTE_USER_ID");

        if (remoteUserId == null || remoteUserId.trim().isEmpty()) {
            remoteUserId = isCaller
                    ? getIntent().getStringExtra("RECEIVER_ID")
                    : getIntent().getStringExtra("CALLER_ID");
        }

        if (remoteUserId == null || remoteUserId.trim().isEmpty()) {
            remoteUserId = getIntent().getStringExtra("REMOTE_UID");
        }

        // Only whether a remote id is present is logged, not the id itself.
        Log.d(TAG, "CALL INTENT | callId=" + callId
                + " | isCaller=" + isCaller
                + " | remoteUserIdPresent=" + (remoteUserId != null && !remoteUserId.trim().isEmpty()));

        if (callId == null
                || callId.trim().isEmpty()
                || remoteUserId == null
                || remoteUserId.trim().isEmpty()) {
            Toast.makeText(this, "Call information missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // App-open ads stay suppressed for the whole call. Every exit path turns this back off:
        // the ad callback or the not-connected branch in finishCallAndMaybeShowAd, and onDestroy.
        // The end-of-call ad is loaded now so it can be ready when the call ends.
        BondiAppOpenAdManager.getInstance(getApplicationContext()).setAdSuppressed(true);
        BondiCallEndAdManager.getInstance().loadAd(getApplicationContext());

        // Views must exist before startCall, because initializeWebRTC reuses eglBase and
        // createLocalMedia attaches the local track to localVideoView.
        initializeViews();

        // When a permission is missing, startCall is deferred to onRequestPermissionsResult, so no
        // WebRTC or Firebase setup happens before both are granted.
        if (!hasRequiredPermissions()) {
            requestRequiredPermissions();
        } else {
            startCall();
        }
    }

    /**
     * eglBase is created here, and initializeWebRTC creates one only if it is still null, so the
     * renderers and the codec factories always share the same context.
     */
    private void initializeViews() {
        localVideoView = findViewById(R.id.localVideoView);
        remoteVideoView = findViewById(R.id.remoteVideoView);
        callStatusText = findViewById(R.id.callStatusText);
        callDurationText = findViewById(R.id.callDurationText);
        networkStatusText = findViewById(R.id.networkStatusText);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        muteButton = findViewById(R.id.muteButton);
        speakerButton = findViewById(R.id.speakerButton);
        cameraToggleButton = findViewById(R.id.cameraToggleButton);
        switchCameraButton = findViewById(R.id.switchCameraButton);
        endCallButton = findViewById(R.id.endCallButton);

        eglBase = EglBase.create();

        // Each renderer must be initialised with the EGL context before any video track adds it as
        // a sink.
        localVideoView.init(eglBase.getEglBaseContext(), null);
        remoteVideoView.init(eglBase.getEglBaseContext(), null);

        localVideoView.setEnableHardwareScaler(true);
        remoteVideoView.setEnableHardwareScaler(true);

        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // The local preview starts mirrored because createCameraCapturer tries front cameras
        // first. switchCamera later updates the mirror to match the active camera.
        localVideoView.setMirror(true);
        remoteVideoView.setMirror(false);
        remoteVideoView.setVisibility(View.VISIBLE);

        muteButton.setOnClickListener(v -> toggleMute());
        speakerButton.setOnClickListener(v -> toggleSpeaker());
        cameraToggleButton.setOnClickListener(v -> toggleCameraEnabled());
        // Speaker output is the default. This call also puts AudioManager into
        // MODE_IN_COMMUNICATION before any media starts.
        setSpeakerEnabled(true);
        switchCameraButton.setOnClickListener(v -> switchCamera());
        endCallButton.setOnClickListener(v -> endCall());
    }

    /**
     * Both permissions are required; having only one counts as not granted.
     */
    private boolean hasRequiredPermissions() {
        return ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRequiredPermissions() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                },
                PERMISSION_REQUEST_CODE
        );
    }

    /**
     * The actual permission state is checked again rather than grantResults, so a partial grant or
     * a denial shows a message and closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        if (hasRequiredPermissions()) {
            startCall();
        } else {
            Toast.makeText(
                    this,
                    "Camera and microphone permission required",
                    Toast.LENGTH_LONG
            ).show();
            finish();
        }
    }

    /**
     * The order matters. WebRTC is built first because the Firebase listeners return early while
     * peerConnection is null. Signaling listeners are attached before createOffer because a
     * successful offer writes under callReference. Only the caller creates an offer; the callee
     * waits for one through its offer listener.
     */
    private void startCall() {
        if (callStatusText != null) {
            callStatusText.setText(isCaller ? "Calling..." : "Connecting...");
        }

        initializeWebRTC();

        // A null peerConnection here means the factory could not create one. Nothing has been
        // written to the database at this point.
        if (peerConnection == null) {
            Toast.makeText(
                    this,
                    "WebRTC initialization failed",
                    Toast.LENGTH_LONG
            ).show();
            finish();
            return;
        }

        setupFirebaseCall();

        if (isCaller) {
            createOffer();
        }
    }

    /**
     * Initialises the WebRTC library and builds a factory with hardware codecs bound to the shared
     * EGL context. It then creates the peer connection before the local media, because
     * createLocalMedia adds its tracks to peerConnection.
     */
    private void initializeWebRTC() {
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(
                                getApplicationContext()
                        )
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
        );

        if (eglBase == null) {
            eglBase = EglBase.create();
        }

        // The two boolean arguments turn on the library's Intel VP8 encoder and H.264 High Profile
        // support in the hardware encoder factory.
        DefaultVideoEncoderFactory encoderFactory =
                new DefaultVideoEncoderFactory(
                        eglBase.getEglBaseContext(),
                        true,
                        true
                );

        DefaultVideoDecoderFactory decoderFactory =
                new DefaultVideoDecoderFactory(
                        eglBase.getEglBaseContext()
                );

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        createPeerConnection();

        createLocalMedia();
    }

    /**
     * Creates the peer connection and wires its observer: ICE state drives the status and network
     * labels and the timer, local candidates go to the database, and remote video tracks reach the
     * remote renderer through several callbacks.
     */
    private void createPeerConnection() {
        // STUN entries let each side discover its public address. The TURN entries, reachable over
        // UDP and over TCP, give a relayed route when no direct path works.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                        .createIceServer()
        );
        iceServers.add(
                PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302")
                        .createIceServer()
        );
        iceServers.add(
                PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=udp")
                        .setUsername("YOUR_TURN_USERNAME")
                        .setPassword("YOUR_TURN_PASSWORD")
                        .createIceServer()
        );
        iceServers.add(
                PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp")
                        .setUsername("YOUR_TURN_USERNAME")
                        .setPassword("YOUR_TURN_PASSWORD")
                        .createIceServer()
        );

        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(iceServers);

        // With Unified Plan, each added track gets its own transceiver, and remote media is
        // reported per transceiver through onTrack.
        configuration.sdpSemantics =
                PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Gathering does not stop after the first round, so new local candidates, for example
        // after a network change, keep arriving through onIceCandidate and are pushed to the
        // database.
        configuration.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        peerConnection = peerConnectionFactory.createPeerConnection(
                configuration,
                new PeerConnection.Observer() {
                    @Override

                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        Log.d(TAG, "ICE STATE | callId=" + callId
                                + " | caller=" + isCaller
                                + " | state=" + iceConnectionState);

                        runOnUiThread(() -> {
                            if (callStatusText == null) return;
                            if (networkStatusText != null) {
                                networkStatusText.setText(networkLabelForIceState(iceConnectionState));
                            }

                            switch (iceConnectionState) {
                                case CHECKING:
                                    callStatusText.setText("Connecting...");
                                    break;
                                // CONNECTED and COMPLETED are treated alike. startCallTimer
                                // ignores a second call while running, so COMPLETED arriving after
                                // CONNECTED does not move the start time. Only the caller writes
                                // "connected", so one side owns that status write.
                                case CONNECTED:
                                case COMPLETED:
                                    callConnected = true;
                                    callStatusText.setText("Connected");
                                    startCallTimer();
                                    if (isCaller && callReference != null) {
                                        callReference.child("status").setValue("connected")
                                                .addOnFailureListener(e -> Log.e(TAG,
                                                        "CALL STATUS UPDATE FAILED | callId=" + callId,
                                                        e));
                                    }
                                    break;
                                // FAILED, DISCONNECTED and CLOSED all stop the timer. The label
                                // shown distinguishes a temporary drop from a permanent one.
                                case FAILED:
                                    callStatusText.setText("Connection failed");
                                    stopCallTimer();
                                    break;
                                case DISCONNECTED:
                                    callStatusText.setText("Reconnecting...");
                                    stopCallTimer();
                                    break;
                                case CLOSED:
                                    callStatusText.setText("Call ended");
                                    stopCallTimer();
                                    break;
                                default:
                                    break;
                            }
                        });
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        sendIceCandidate(iceCandidate);
                    }

                    @Override

                    public void onAddStream(MediaStream mediaStream) {
                        if (mediaStream == null) {
                            return;
                        }

                        if (mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
                            attachRemoteVideoTrack(mediaStream.videoTracks.get(0));
                        }
                    }

                    @Override
                    public void onRemoveStream(MediaStream mediaStream) {
                    }

                    @Override
                    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                    }

                    @Override
                    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    }

                    @Override
                    public void onIceConnectionReceivingChange(boolean receiving) {
                    }

                    @Override
                    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                    }

                    @Override
                    public void onDataChannel(DataChannel dataChannel) {
                    }

                    @Override
                    public void onRenegotiationNeeded() {
                    }

                    // onAddTrack, onTrack and onAddStream can all report the same remote track.
                    // attachRemoteVideoTrack is written to tolerate repeated calls for the same
                    // track.
                    @Override
                    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                        if (receiver == null || receiver.track() == null) {
                            Log.w(TAG, "onAddTrack received no track | callId=" + callId);
                            return;
                        }

                        Log.d(TAG, "REMOTE TRACK ADDED | kind=" + receiver.track().kind()
                                + " | callId=" + callId);

                        if (receiver.track() instanceof VideoTrack) {
                            attachRemoteVideoTrack((VideoTrack) receiver.track());
                        }
                    }

                    @Override
                    public void onTrack(RtpTransceiver transceiver) {
                        if (transceiver == null) {
                            Log.w(TAG, "onTrack received null transceiver | callId=" + callId);
                            return;
                        }

                        RtpReceiver receiver = transceiver.getReceiver();

                        if (receiver == null || receiver.track() == null) {
                            Log.w(TAG, "onTrack received no receiver track | callId=" + callId);
                            return;
                        }

                        Log.d(TAG, "REMOTE TRANSCEIVER TRACK | kind=" + receiver.track().kind()
                                + " | callId=" + callId);

                        if (receiver.track() instanceof VideoTrack) {
                            attachRemoteVideoTrack((VideoTrack) receiver.track());
                        }
                    }
                }
        );
    }

    /**
     * Enables the track and records it in remoteVideoTrack on the calling thread, then posts the
     * renderer changes to the main thread, because it is reached from WebRTC callbacks.
     */
    private void attachRemoteVideoTrack(VideoTrack videoTrack) {
        if (videoTrack == null) {
            return;
        }

        videoTrack.setEnabled(true);
        remoteVideoTrack = videoTrack;

        Log.d(TAG, "ATTACH REMOTE VIDEO REQUESTED | trackId=" + videoTrack.id()
                + " | callId=" + callId);

        runOnUiThread(() -> {
            if (remoteVideoView == null) {
                Log.e(TAG, "remoteVideoView is null; cannot attach remote video");
                return;
            }

            remoteVideoView.setVisibility(View.VISIBLE);
            remoteVideoView.setEnableHardwareScaler(true);
            remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

            addRemoteVideoSink(videoTrack);
        });
    }

    /**
     * Removing the sink before adding it means repeated attaches of the same track leave one
     * registration on remoteVideoView. An exception from removing a sink that was never added is
     * ignored.
     */
    private void addRemoteVideoSink(VideoTrack videoTrack) {
        if (videoTrack == null || remoteVideoView == null) return;

        try {
            videoTrack.removeSink(remoteVideoView);
        } catch (Exception ignored) {
        }

        videoTrack.addSink(remoteVideoView);
        Log.d(TAG, "REMOTE VIDEO SINK ATTACHED | trackId=" + videoTrack.id()
                + " | callId=" + callId);
    }

    /**
     * Builds the audio track first, then the camera pipeline: capturer, video source, a texture
     * helper for frames, capture start, then the video track. Tracks are added to peerConnection
     * only after capture has started, or the audio track alone when the camera is missing or
     * fails, and they must be added before createOffer so the offer describes them.
     */
    private void createLocalMedia() {
        if (peerConnectionFactory == null) {
            return;
        }

        MediaConstraints audioConstraints =
                new MediaConstraints();

        audioSource =
                peerConnectionFactory.createAudioSource(audioConstraints);

        localAudioTrack =
                peerConnectionFactory.createAudioTrack(
                        "BONDI_AUDIO",
                        audioSource
                );
        localAudioTrack.setEnabled(true);

        videoCapturer = createCameraCapturer();

        if (videoCapturer == null) {
            Toast.makeText(
                    this,
                    "Camera not available",
                    Toast.LENGTH_LONG
            ).show();
            peerConnection.addTrack(localAudioTrack);
            return;
        }

        videoSource =
                peerConnectionFactory.createVideoSource(
                        videoCapturer.isScreencast()
                );

        // Creates a dedicated thread for camera frames. Sharing the EGL context lets those frames
        // be used as textures by the encoder and the local renderer.
        surfaceTextureHelper =
                SurfaceTextureHelper.create(
                        "BondiCameraThread",
                        eglBase.getEglBaseContext()
                );

        videoCapturer.initialize(
                surfaceTextureHelper,
                this,
                videoSource.getCapturerObserver()
        );

        try {
            // Requests 640x480 at 30 frames per second. A failure to start is shown as a toast
            // with the exception message.
            videoCapturer.startCapture(640, 480, 30);
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Camera start failed: " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
            peerConnection.addTrack(localAudioTrack);
            return;
        }

        localVideoTrack =
                peerConnectionFactory.createVideoTrack(
                        "BONDI_VIDEO",
                        videoSource
                );
        localVideoTrack.setEnabled(true);
        // Shows the local preview by adding localVideoView as a sink on the local track.
        localVideoTrack.addSink(localVideoView);

        // Video is added before audio, so that is the order in which the two media sections appear
        // in the offer.
        peerConnection.addTrack(localVideoTrack);
        peerConnection.addTrack(localAudioTrack);
    }

    /**
     * Makes two passes over the camera names: front-facing cameras first, then all others. The
     * first capturer that can be created is kept in cameraVideoCapturer and returned. It returns
     * null when the device has no usable camera.
     */
    private VideoCapturer createCameraCapturer() {
        Camera2Enumerator enumerator =
                new Camera2Enumerator(this);

        String[] deviceNames =
                enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                continue;
            }

            // No camera events handler is passed, so camera open errors are not reported through
            // this capturer.
            CameraVideoCapturer capturer =
                    enumerator.createCapturer(
                            deviceName,
                            null
                    );

            if (capturer != null) {
                cameraVideoCapturer = capturer;
                return capturer;
            }
        }

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                continue;
            }

            CameraVideoCapturer capturer =
                    enumerator.createCapturer(
                            deviceName,
                            null
                    );

            if (capturer != null) {
                cameraVideoCapturer = capturer;
                return capturer;
            }
        }

        return null;
    }

    /**
     * Resolves every signaling path for this call before any listener is attached. For example, a
     * callee reads calls/<callId>/callerCandidates and writes receiverCandidates.
     */
    private void setupFirebaseCall() {
        callsRef = FirebaseDatabase
                .getInstance()
                .getReference("calls");

        callReference = callsRef.child(callId);

        localCandidatesReference =
                callReference.child(
                        isCaller
                                ? "callerCandidates"
                                : "receiverCandidates"
                );

        remoteCandidatesReference =
                callReference.child(
                        isCaller
                                ? "receiverCandidates"
                                : "callerCandidates"
                );

        listenForCallData();
    }

    /**
     * Attaches role-specific listeners: the callee watches "offer" and the caller watches
     * "answer". Both roles also watch the remote candidate list and "status".
     */
    private void listenForCallData() {
        if (!isCaller) {
            offerListener = callReference
                    .child("offer")
                    .addValueEventListener(new ValueEventListener() {
                        // A value listener receives the current value as soon as it is attached,
                        // so a callee that opens after the offer was written still gets it.
                        @Override
                        public void onDataChange(
                                @NonNull DataSnapshot snapshot
                        ) {
                            if (peerConnection == null) {
                                return;
                            }

                            if (!snapshot.exists()) {
                                return;
                            }

                            String sdp =
                                    snapshot
                                            .child("sdp")
                                            .getValue(String.class);

                            if (sdp == null || sdp.trim().isEmpty()) {
                                return;
                            }

                            // Once a remote description is applied, later rewrites of the offer
                            // node are ignored.
                            if (remoteDescriptionSet) {
                                return;
                            }

                            SessionDescription offer =
                                    new SessionDescription(
                                            SessionDescription.Type.OFFER,
                                            sdp
                                    );

                            peerConnection.setRemoteDescription(
                                    new SimpleSdpObserver() {
                                        @Override
                                        public void onSetSuccess() {
                                            // The flag is set before pending candidates are
                                            // flushed, because addPendingCandidates returns early
                                            // while it is false. The answer is created only after
                                            // the offer has been applied.
                                            remoteDescriptionSet = true;
                                            Log.d(TAG, "REMOTE OFFER SET | callId=" + callId);
                                            addPendingCandidates();
                                            createAnswer();
                                        }

                                        @Override
                                        public void onSetFailure(String error) {
                                            runOnUiThread(() ->
                                                    Toast.makeText(
                                                            VideoCallActivity.this,
                                                            "Offer error: " + error,
                                                            Toast.LENGTH_SHORT
                                                    ).show()
                                            );
                                        }
                                    },
                                    offer
                            );
                        }

                        @Override
                        public void onCancelled(
                                @NonNull DatabaseError error
                        ) {
                        }
                    });
        }

        if (isCaller) {
            answerListener = callReference
                    .child("answer")
                    .addValueEventListener(new ValueEventListener() {
                        // Mirrors the offer listener on the caller side. Once the answer is
                        // applied, queued callee candidates are flushed, and no further local step
                        // is needed.
                        @Override
                        public void onDataChange(
                                @NonNull DataSnapshot snapshot
                        ) {
                            if (peerConnection == null) {
                                return;
                            }

                            if (!snapshot.exists()) {
                                return;
                            }

                            String sdp =
                                    snapshot
                                            .child("sdp")
                                            .getValue(String.class);

                            if (sdp == null || sdp.trim().isEmpty()) {
                                return;
                            }

                            if (remoteDescriptionSet) {
                                return;
                            }

                            SessionDescription answer =
                                    new SessionDescription(
                                            SessionDescription.Type.ANSWER,
                                            sdp
                                    );

                            peerConnection.setRemoteDescription(
                                    new SimpleSdpObserver() {
                                        @Override
                                        public void onSetSuccess() {
                                            remoteDescriptionSet = true;
                                            Log.d(TAG, "REMOTE ANSWER SET | callId=" + callId);
                                            addPendingCandidates();
                                        }

                                        @Override
                                        public void onSetFailure(String error) {
                                            runOnUiThread(() ->
                                                    Toast.makeText(
                                                            VideoCallActivity.this,
                                                            "Answer error: " + error,
                                                            Toast.LENGTH_SHORT
                                                    ).show()
                                            );
                                        }
                                    },
                                    answer
                            );
                        }

                        @Override
                        public void onCancelled(
                                @NonNull DatabaseError error
                        ) {
                        }
                    });
        }

        // onChildAdded fires once for each candidate already stored and then for each new push, so
        // candidates written before this listener was attached are not missed.
        remoteCandidateListener =
                remoteCandidatesReference.addChildEventListener(
                        new ChildEventListener() {
                            @Override
                            public void onChildAdded(
                                    @NonNull DataSnapshot snapshot,
                                    String previousChildName
                            ) {
                                if (peerConnection == null) {
                                    return;
                                }

                                String sdpMid =
                                        snapshot
                                                .child("sdpMid")
                                                .getValue(String.class);

                                // Numbers come back from the database as Long, so the line index
                                // is read as Long and narrowed afterwards.
                                Long sdpMLineIndexLong =
                                        snapshot
                                                .child("sdpMLineIndex")
                                                .getValue(Long.class);

                                String sdp =
                                        snapshot
                                                .child("sdp")
                                                .getValue(String.class);

                                if (sdp == null
                                        || sdp.trim().isEmpty()) {
                                    return;
                                }

                                // A missing index defaults to 0. For example, a stored value of 1L
                                // becomes 1.
                                int sdpMLineIndex =
                                        sdpMLineIndexLong == null
                                                ? 0
                                                : sdpMLineIndexLong.intValue();

                                IceCandidate candidate =
                                        new IceCandidate(
                                                sdpMid,
                                                sdpMLineIndex,
                                                sdp
                                        );

                                Log.d(TAG, "ICE RECEIVED | callId=" + callId
                                        + " | caller=" + isCaller
                                        + " | remoteDescription=" + remoteDescriptionSet);

                                // Candidates that arrive before the remote description are queued,
                                // and addPendingCandidates adds them once setRemoteDescription
                                // succeeds.
                                synchronized (pendingRemoteCandidates) {
                                    if (remoteDescriptionSet) {
                                        peerConnection.addIceCandidate(candidate);
                                    } else {
                                        pendingRemoteCandidates.add(candidate);
                                    }
                                }
                            }

                            @Override
                            public void onChildChanged(
                                    @NonNull DataSnapshot snapshot,
                                    String previousChildName
                            ) {
                            }

                            @Override
                            public void onChildRemoved(
                                    @NonNull DataSnapshot snapshot
                            ) {
                            }

                            @Override
                            public void onChildMoved(
                                    @NonNull DataSnapshot snapshot,
                                    String previousChildName
                            ) {
                            }

                            @Override
                            public void onCancelled(
                                    @NonNull DatabaseError error
                            ) {
                            }
                        }
                );

        // Either side writing "ended", or the callee "rejected", closes the call on both devices.
        // When the local side ends the call, its own status write can also reach this listener, but
        // callEndAdFlowStarted makes finishCallAndMaybeShowAd do nothing on a second call.
        callStatusListener = callReference
                .child("status")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(
                            @NonNull DataSnapshot snapshot
                    ) {
                        // Any other status value, such as "ringing" or "connected", is ignored
                        // here.
                        String status =
                                snapshot.getValue(String.class);

                        if ("ended".equals(status) || "rejected".equals(status)) {
                            runOnUiThread(VideoCallActivity.this::finishCallAndMaybeShowAd);
                        }
                    }

                    @Override
                    public void onCancelled(
                            @NonNull DatabaseError error
                    ) {
                    }
                });
    }

    /**
     * Runs in three steps: create the offer, apply it locally, and only after that succeeds
     * publish it with status "ringing". The callee therefore never sees an offer the caller failed
     * to apply. Candidates gathered after the local description is set are sent separately through
     * onIceCandidate.
     */
    private void createOffer() {
        if (peerConnection == null) {
            return;
        }

        MediaConstraints constraints =
                new MediaConstraints();

        peerConnection.createOffer(
                new SimpleSdpObserver() {
                    @Override
                    public void onCreateSuccess(
                            SessionDescription sessionDescription
                    ) {
                        if (peerConnection == null) {
                            return;
                        }

                        peerConnection.setLocalDescription(
                                new SimpleSdpObserver() {
                                    @Override
                                    public void onSetSuccess() {
                                        Map<String, String> offer =
                                                new HashMap<>();

                                        offer.put(
                                                "type",
                                                "offer"
                                        );

                                        offer.put(
                                                "sdp",
                                                sessionDescription.description
                                        );

                                        callReference
                                                .child("offer")
                                                .setValue(offer);

                                        callReference
                                                .child("status")
                                                .setValue("ringing");
                                    }
                                },
                                sessionDescription
                        );
                    }

                    @Override
                    public void onCreateFailure(String error) {
                        runOnUiThread(() ->
                                Toast.makeText(
                                        VideoCallActivity.this,
                                        "Offer failed: " + error,
                                        Toast.LENGTH_LONG
                                ).show()
                        );
                    }
                },
                constraints
        );
    }

    /**
     * Mirrors createOffer for the callee: the answer is created from the applied remote offer,
     * applied locally, then published under "answer".
     */
    private void createAnswer() {
        if (peerConnection == null) {
            return;
        }

        MediaConstraints constraints =
                new MediaConstraints();

        peerConnection.createAnswer(
                new SimpleSdpObserver() {
                    @Override
                    public void onCreateSuccess(
                            SessionDescription sessionDescription
                    ) {
                        if (peerConnection == null) {
                            return;
                        }

                        peerConnection.setLocalDescription(
                                new SimpleSdpObserver() {
                                    @Override
                                    public void onSetSuccess() {
                                        Map<String, String> answer =
                                                new HashMap<>();

                                        answer.put(
                                                "type",
                                                "answer"
                                        );

                                        answer.put(
                                                "sdp",
                                                sessionDescription.description
                                        );

                                        callReference
                                                .child("answer")
                                                .setValue(answer);

                                        // Calling addPendingCandidates again here does nothing if
                                        // the flush after setRemoteDescription already emptied the
                                        // queue.
                                        addPendingCandidates();
                                    }
                                },
                                sessionDescription
                        );
                    }

                    @Override
                    public void onCreateFailure(String error) {
                        runOnUiThread(() ->
                                Toast.makeText(
                                        VideoCallActivity.this,
                                        "Answer failed: " + error,
                                        Toast.LENGTH_LONG
                                ).show()
                        );
                    }
                },
                constraints
        );
    }

    /**
     * Checks the candidate, logs it, and pushes sdpMid, sdpMLineIndex and sdp to this side's
     * candidate list. The remote listener rebuilds an IceCandidate from exactly these three keys.
     */
    private void sendIceCandidate(IceCandidate candidate) {
        if (candidate == null || localCandidatesReference == null) {
            Log.e(TAG, "ICE SEND SKIPPED: candidate/reference is null");
            return;
        }

        // The uid is looked up again only for the log lines; "NULL" appears in the log when no
        // user is signed in.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String senderUid = auth.getCurrentUser() != null
                ? auth.getCurrentUser().getUid()
                : "NULL";

        Log.d(TAG, "ICE DEBUG | callId=" + callId
                + " | uid=" + senderUid
                + " | isCaller=" + isCaller
                + " | sdpMid=" + candidate.sdpMid
                + " | sdpMLineIndex=" + candidate.sdpMLineIndex
                + " | path=" + localCandidatesReference);

        if (candidate.sdp == null || candidate.sdp.trim().isEmpty()) {
            Log.e(TAG, "ICE SEND SKIPPED: SDP is empty");
            return;
        }

        // Candidates without an sdpMid are not sent at all.
        if (candidate.sdpMid == null || candidate.sdpMid.trim().isEmpty()) {
            Log.e(TAG, "ICE SEND FAILED: sdpMid is missing");
            return;
        }

        Map<String, Object> data =
                new HashMap<>();

        data.put(
                "sdpMid",
                candidate.sdpMid
        );

        data.put(
                "sdpMLineIndex",
                candidate.sdpMLineIndex
        );

        data.put(
                "sdp",
                candidate.sdp
        );

        // push() gives each candidate its own unique key, so candidates never overwrite each
        // other, and each one fires a separate onChildAdded on the other side. A failed write is
        // only logged.
        localCandidatesReference
                .push()
                .setValue(data)
                .addOnSuccessListener(unused -> Log.d(TAG, "ICE SENT successfully | callId=" + callId + " | uid=" + senderUid))
                .addOnFailureListener(e -> Log.e(TAG, "ICE SEND FAILED | callId=" + callId + " | uid=" + senderUid + " | path=" + localCandidatesReference, e));
    }

    /**
     * Adds queued candidates in the order they arrived and then empties the queue. A later call
     * finds the queue empty and adds nothing.
     */
    private void addPendingCandidates() {
        if (peerConnection == null) {
            return;
        }

        if (!remoteDescriptionSet) {
            return;
        }

        synchronized (pendingRemoteCandidates) {
            for (IceCandidate candidate : pendingRemoteCandidates) {
                if (candidate != null) {
                    peerConnection.addIceCandidate(candidate);
                }
            }

            pendingRemoteCandidates.clear();
        }
    }

    /**
     * Does nothing if the timer is already running. Otherwise it records the start time on the
     * first connection only and runs the runnable at once, so the label appears without waiting a
     * second.
     */
    private void startCallTimer() {
        if (callTimerRunning) return;
        callTimerRunning = true;
        if (callConnectedAt == 0L) {
            callConnectedAt = SystemClock.elapsedRealtime();
        }
        // Removes any pending post left over from an earlier run before starting, so only one tick
        // chain exists.
        callTimerHandler.removeCallbacks(callTimerRunnable);
        callTimerRunnable.run();
    }

    private void stopCallTimer() {
        callTimerRunning = false;
        callTimerHandler.removeCallbacks(callTimerRunnable);
    }

    /**
     * Maps each ICE state to the label shown in networkStatusText; states not listed fall back to
     * a generic "checking" label.
     */
    private String networkLabelForIceState(PeerConnection.IceConnectionState state) {
        switch (state) {
            case CHECKING:
                return "Connecting to network…";
            case CONNECTED:
            case COMPLETED:
                return "Network connected";
            case DISCONNECTED:
                return "Weak connection / reconnecting";
            case FAILED:
                return "Network connection failed";
            case CLOSED:
                return "Call ended";
            default:
                return "Network: checking";
        }
    }

    private void toggleSpeaker() {
        setSpeakerEnabled(!speakerEnabled);
    }

    /**
     * Sets communication mode before routing audio to the speaker or the earpiece. A failure to
     * change the route is logged, and the button state is still updated. A dimmed button means the
     * speaker is off.
     */
    private void setSpeakerEnabled(boolean enabled) {
        speakerEnabled = enabled;

        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(enabled);
            } catch (Exception e) {
                Log.e(TAG, "Could not change speaker route", e);
            }
        }

        if (speakerButton != null) {
            speakerButton.setAlpha(enabled ? 1.0f : 0.55f);
            speakerButton.setContentDescription(enabled ? "Speaker on" : "Speaker off");
        }
    }

    /**
     * The camera keeps capturing; only the local track's enabled state and the preview's
     * visibility change. INVISIBLE keeps the preview's layout space while it is hidden.
     */
    private void toggleCameraEnabled() {
        cameraEnabled = !cameraEnabled;

        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(cameraEnabled);
        }

        if (localVideoView != null) {
            localVideoView.setVisibility(cameraEnabled ? View.VISIBLE : View.INVISIBLE);
        }

        if (cameraToggleButton != null) {
            cameraToggleButton.setAlpha(cameraEnabled ? 1.0f : 0.55f);
            cameraToggleButton.setContentDescription(cameraEnabled ? "Camera on" : "Camera off");
        }
    }

    /**
     * Does nothing before the audio track exists. Otherwise it flips the enabled state of the
     * local audio track and dims the button to half opacity while muted.
     */
    private void toggleMute() {
        if (localAudioTrack == null) {
            return;
        }

        audioMuted = !audioMuted;

        localAudioTrack.setEnabled(!audioMuted);

        if (muteButton != null) {
            muteButton.setAlpha(
                    audioMuted ? 0.5f : 1.0f
            );
        }
    }

    /**
     * Only a capturer created by createCameraCapturer can switch cameras. When the switch
     * completes, the preview is mirrored only if the new camera is front-facing.
     */
    private void switchCamera() {
        if (cameraVideoCapturer == null) {
            return;
        }

        try {
            cameraVideoCapturer.switchCamera(
                    new CameraVideoCapturer.CameraSwitchHandler() {
                        @Override
                        public void onCameraSwitchDone(
                                boolean isFrontCamera
                        ) {
                            if (localVideoView != null) {
                                localVideoView.setMirror(isFrontCamera);
                            }
                        }

                        @Override
                        public void onCameraSwitchError(
                                String errorDescription
                        ) {
                            Toast.makeText(
                                    VideoCallActivity.this,
                                    errorDescription,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
            );
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    e.getMessage() == null
                            ? "Camera switch failed"
                            : e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Handles a local hang-up. It writes "ended" so the other device's status listener closes its
     * side, then starts local teardown whether or not that write succeeds; a failed write is only
     * logged.
     */
    private void endCall() {
        if (callEnding || callEndAdFlowStarted) return;
        callEnding = true;

        if (callReference != null) {
            callReference
                    .child("status")
                    .setValue("ended")
                    .addOnFailureListener(e -> Log.w(TAG, "Could not update ended call status", e));
        }

        finishCallAndMaybeShowAd();
    }

    /**
     * Shared end path for a local hang-up and for a remote "ended" status. Media is released
     * before any ad is shown. A call that never connected finishes at once; a connected call
     * offers the end-of-call ad, and app-open ads are re-enabled in its completion callback before
     * the activity finishes.
     */
    private void finishCallAndMaybeShowAd() {
        if (isFinishing() || callEndAdFlowStarted) return;
        callEndAdFlowStarted = true;
        callEnding = true;

        // Cleanup runs before the ad is shown, so the camera, microphone and peer connection are
        // released while the ad is on screen.
        cleanup();

        if (!callConnected) {
            BondiAppOpenAdManager.getInstance(getApplicationContext()).setAdSuppressed(false);
            finish();
            return;
        }

        BondiCallEndAdManager.getInstance().showIfAvailable(this, () -> {
            BondiAppOpenAdManager.getInstance(getApplicationContext()).setAdSuppressed(false);
            if (!isFinishing()) {
                finish();
            }
        });
    }

    /**
     * Tears down in order: timer, audio route, database listeners (so no callback reaches disposed
     * objects), capturer, texture helper, tracks, sources, peer connection, factory, renderers,
     * and the EGL context last. Each step has its own try block, so one failure does not skip the
     * steps after it.
     */
    private void cleanup() {
        if (cleanedUp) {
            return;
        }

        cleanedUp = true;
        stopCallTimer();

        if (audioManager != null) {
            try {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Log.w(TAG, "Audio mode reset failed", e);
            }
        }

        try {
            if (callReference != null) {
                if (offerListener != null) {
                    callReference
                            .child("offer")
                            .removeEventListener(offerListener);
                    offerListener = null;
                }

                if (answerListener != null) {
                    callReference
                            .child("answer")
                            .removeEventListener(answerListener);
                    answerListener = null;
                }

                if (callStatusListener != null) {
                    callReference
                            .child("status")
                            .removeEventListener(callStatusListener);
                    callStatusListener = null;
                }
            }

            // The candidate listener is removed separately, because it was registered on the
            // remote candidates reference, not on callReference.
            if (remoteCandidatesReference != null
                    && remoteCandidateListener != null) {
                remoteCandidatesReference
                        .removeEventListener(
                                remoteCandidateListener
                        );
                remoteCandidateListener = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
                videoCapturer = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        } catch (Exception ignored) {
        }

        // The local sink is removed before the track is disposed, so the renderer gets no further
        // frames from it.
        try {
            if (localVideoTrack != null) {
                if (localVideoView != null) {
                    localVideoTrack.removeSink(localVideoView);
                }

                localVideoTrack.dispose();
                localVideoTrack = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (localAudioTrack != null) {
                localAudioTrack.dispose();
                localAudioTrack = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
        } catch (Exception ignored) {
        }

        // The peer connection is closed before it is disposed, and the factory that created it is
        // disposed only after it.
        try {
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection.dispose();
                peerConnection = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (localVideoView != null) {
                localVideoView.release();
                localVideoView = null;
            }
        } catch (Exception ignored) {
        }

        // Only the remote track reference is dropped; the track came from the peer connection,
        // which has already been closed and disposed.
        remoteVideoTrack = null;

        try {
            if (remoteVideoView != null) {
                remoteVideoView.release();
                remoteVideoView = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
        } catch (Exception ignored) {
        }

        pendingRemoteCandidates.clear();
    }

    /**
     * Covers exits that bypass endCall, such as the system destroying the activity. cleanup
     * returns early if it already ran, and app-open ads are re-enabled here too.
     */
    @Override
    protected void onDestroy() {
        cleanup();
        BondiAppOpenAdManager.getInstance(getApplicationContext()).setAdSuppressed(false);

        super.onDestroy();
    }

    /**
     * A no-op adapter for SdpObserver, so each anonymous observer overrides only the callbacks it
     * needs. Any callback left unoverridden, such as a failure to set a local description, has no
     * effect.
     */
    public static class SimpleSdpObserver
            implements SdpObserver {

        @Override
        public void onCreateSuccess(
                SessionDescription sessionDescription
        ) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
