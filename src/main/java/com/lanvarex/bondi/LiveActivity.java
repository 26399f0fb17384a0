/*
 * Runs a one-to-many live broadcast. WebRTC captures camera and microphone, a Firebase Realtime
 * Database entry under liveStreams describes the stream, and a WebSocket signalling server carries
 * a separate offer and ICE candidates for each viewer. Going live needs camera and mic permission,
 * then screen-capture consent that starts ReplayCaptureService, then a successful database write,
 * and only then the socket connection. Per-viewer connections, buffered remote candidates and
 * remote-description flags live in three maps keyed by viewer id, and their updates are posted to
 * the main thread through mainHandler. Ending waits for the database step (or a server notice) and
 * the replay service's finished broadcast, with a 10-second fallback, before all media is released
 * and the screen closes.
 */
package com.lanvarex.bondi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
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
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class LiveActivity extends AppCompatActivity {

    /**
     * Realtime Database instance opened in onCreate; every stream record is written under its
     * liveStreams child.
     */
    private static final String DATABASE_URL = "https://YOUR_FIREBASE_PROJECT-default-rtdb.firebaseio.com/";
    /**
     * Signalling endpoint, resolved once through ServerSetting.url when the class loads;
     * connectWebSocket opens it only after the stream record has been saved.
     */
    private static final String WEBSOCKET_URL = ServerSetting.url("https://live-server.example/ws/");

    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult recognise their own
     * callbacks and ignore any others.
     */
    private static final int CAMERA_MIC_PERMISSION = 5001;
    private static final int REPLAY_CAPTURE_REQUEST = 9201;

    private SurfaceViewRenderer cameraPreview;

    private TextView liveBadge;
    private TextView viewerCountText;
    private TextView liveTitleText;

    private EditText liveTitleInput;

    private Button switchCameraButton;
    private Button muteButton;
    private Button startLiveButton;
    private Button endLiveButton;

    private FirebaseAuth auth;
    private DatabaseReference database;

    /**
     * liveReference is the parent liveStreams node. currentLiveReference points at this
     * broadcast's own child and stays null until the database write succeeds, so viewer-count and
     * end updates are skipped before that.
     */
    private DatabaseReference liveReference;
    private DatabaseReference currentLiveReference;

    private MediaProjectionManager replayProjectionManager;
    /**
     * Main-looper handler that moves socket, WebRTC and timer work onto the UI thread.
     * finishLiveWhenReady and onDestroy clear every pending callback on it, which also cancels the
     * 10-second replay timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One EGL context is shared by the encoder and decoder factories, the preview renderer and the
     * camera's SurfaceTextureHelper, so cleanupWebRTC releases it last.
     */
    private EglBase eglBase;
    private PeerConnectionFactory peerConnectionFactory;

    private VideoSource videoSource;
    private VideoTrack localVideoTrack;

    private AudioSource audioSource;
    private AudioTrack localAudioTrack;

    private SurfaceTextureHelper surfaceTextureHelper;
    private CameraVideoCapturer videoCapturer;

    private WebSocket webSocket;
    private OkHttpClient webSocketClient;

    /**
     * One peer connection per viewer id; each viewer gets its own offer carrying the same local
     * audio and video tracks.
     */
    private final Map<String, PeerConnection> viewerPeerConnections =
            new HashMap<>();

    /**
     * Remote ICE candidates that arrive before the viewer's answer has been applied are held here;
     * addPendingCandidates replays them once setRemoteDescription succeeds.
     */
    private final Map<String, List<IceCandidate>> pendingRemoteCandidates =
            new HashMap<>();

    /**
     * Per-viewer flag that is false from connection creation until the answer is set as the remote
     * description; handleRemoteIce uses it to choose between adding a candidate directly and
     * buffering it.
     */
    private final Map<String, Boolean> remoteDescriptionSet =
            new HashMap<>();

    private String userId;
    private String userName;
    private String liveId;

    /**
     * isLive is set only after the Firebase record is written and is cleared as soon as ending
     * starts; it decides whether End Live and Back ask for confirmation.
     */
    private boolean isLive = false;
    private boolean isMuted = false;
    private boolean frontCamera = true;

    /**
     * socketConnected is written from OkHttp's callback thread and read by every send method, and
     * those methods silently drop their message while it is false.
     */
    private boolean socketConnected = false;
    private boolean webRTCInitialized = false;
    private boolean cameraStarted = false;
    /**
     * endingLive marks that shutdown has begun, so endLive and the live_ended handler each start
     * the end sequence at most once.
     */
    private boolean endingLive = false;

    /**
     * cleanupDone is never cleared, so cleanupWebRTC releases resources at most once per activity
     * instance.
     */
    private boolean cleanupDone = false;
    /**
     * Set once the user has approved screen capture and ReplayCaptureService was started;
     * startLive will not create a stream until it is true.
     */
    private boolean replayCaptureApproved = false;
    private boolean replayStopRequested = false;
    /**
     * finishLiveWhenReady needs endingLive, firebaseEndCompleted and replayStopReceived all true.
     * The receiver, the database completion listener and the 10-second timeout each set one of the
     * last two and then call it.
     */
    private boolean replayStopReceived = false;
    private boolean firebaseEndCompleted = false;
    private boolean replayResultSuccess = false;
    private String replaySavedFilePath = null;
    private boolean replayReceiverRegistered = false;

    /**
     * Listens for the replay service's finished broadcast. onCreate registers it as not exported,
     * so broadcasts from other apps are not delivered to it.
     */
    private final BroadcastReceiver replayFinishedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The stop is recorded before the result is inspected, so the end sequence can
                    // continue whether the recording succeeded or failed.
                    if (intent == null || !"com.lanvarex.bondi.REPLAY_FINISHED".equals(intent.getAction())) {
                        return;
                    }
                    replayStopReceived = true;
                    replayResultSuccess = intent.getBooleanExtra("success", false);
                    replaySavedFilePath = intent.getStringExtra("filePath");
                    // A result counts as saved only with success=true and a non-empty file path;
                    // anything else takes the failure branch, but the stop still counts as
                    // received.
                    if (replayResultSuccess && !TextUtils.isEmpty(replaySavedFilePath)) {
                        Log.i("BondiReplay", "Replay saved: " + replaySavedFilePath);
                        Toast.makeText(LiveActivity.this, "Replay ভিডিও সংরক্ষিত হয়েছে", Toast.LENGTH_LONG).show();
                        // The replay is uploaded and its URL stored on the stream for LiveViewerActivity.
                        DatabaseReference stream = currentLiveReference;
                        // The stream reference is copied to a local first. If it is null nothing
                        // is uploaded, and a null URL from the uploader leaves replayUrl
                        // unwritten.
                        if (stream != null) MediaUploader.upload(LiveActivity.this,
                                android.net.Uri.fromFile(new java.io.File(replaySavedFilePath)), "video",
                                url -> { if (url != null) stream.child("replayUrl").setValue(url); });
                    } else {
                        Log.e("BondiReplay", "Replay recording failed or returned no file path");
                        Toast.makeText(LiveActivity.this, "Replay সংরক্ষণ নিশ্চিত করা যায়নি। Logcat পরীক্ষা করুন।", Toast.LENGTH_LONG).show();
                    }
                    // Returns at once unless ending has started and the Firebase end has
                    // completed, so a broadcast that arrives early only records its result.
                    finishLiveWhenReady();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The replay receiver is registered before anything can end the stream.
        // replayReceiverRegistered lets finishLiveWhenReady and onDestroy each unregister it only
        // if it is still registered.
        IntentFilter replayFilter = new IntentFilter("com.lanvarex.bondi.REPLAY_FINISHED");
        ContextCompat.registerReceiver(this, replayFinishedReceiver, replayFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        replayReceiverRegistered = true;

        // Keeps the display awake for the whole broadcast while this window is showing.
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.activity_live);

        auth = FirebaseAuth.getInstance();

        database = FirebaseDatabase.getInstance(DATABASE_URL).getReference();
        liveReference = database.child("liveStreams");

        loadUserData();

        // With neither a signed-in Firebase user nor a USER_ID extra, no owner exists for a stream
        // record, so the screen closes before any views or media objects are created.
        if (TextUtils.isEmpty(userId)) {
            showLongToast("User ID পাওয়া যায়নি");
            finish();
            return;
        }

        initViews();
        setupButtons();

        // WebRTC needs both camera and mic. If either is missing, the permission result handler
        // starts it later instead.
        if (hasCameraMicPermission()) {
            initializeWebRTC();
        } else {
            requestCameraMicPermission();
        }
    }

    /**
     * Looks up every control and sets the pre-live state: badge, viewer count and End button
     * hidden, the count reset to zero and a default title shown. Every view is null-checked here
     * and elsewhere, so a layout without one of these controls still works.
     */
    private void initViews() {
        cameraPreview = findViewById(R.id.cameraPreview);

        liveBadge = findViewById(R.id.liveBadge);

        viewerCountText = findViewById(R.id.viewerCountText);

        liveTitleText = findViewById(R.id.liveTitleText);

        liveTitleInput = findViewById(R.id.liveTitleInput);

        switchCameraButton = findViewById(R.id.switchCameraButton);

        muteButton = findViewById(R.id.muteButton);

        startLiveButton = findViewById(R.id.startLiveButton);

        endLiveButton = findViewById(R.id.endLiveButton);

        if (liveBadge != null) {
            liveBadge.setVisibility(TextView.GONE);
        }

        if (viewerCountText != null) {
            viewerCountText.setVisibility(TextView.GONE);

            viewerCountText.setText("👤 0");
        }

        if (liveTitleText != null) {
            liveTitleText.setText("Bondi Live");
        }

        if (endLiveButton != null) {
            endLiveButton.setVisibility(Button.GONE);
        }
    }

    /**
     * Start re-checks permissions on every tap because the user may have denied them earlier. End
     * asks for confirmation only while live; otherwise it just releases media and closes the
     * screen.
     */
    private void setupButtons() {
        if (startLiveButton != null) {
            startLiveButton.setOnClickListener(v -> {
                if (!hasCameraMicPermission()) {
                    requestCameraMicPermission();
                    return;
                }

                if (!isLive) {
                    startLive();
                }
            });
        }

        if (endLiveButton != null) {
            endLiveButton.setOnClickListener(v -> {
                if (isLive) {
                    showEndLiveDialog();
                } else {
                    cleanupWebRTC();
                    finish();
                }
            });
        }

        if (muteButton != null) {
            muteButton.setOnClickListener(v -> toggleMute());
        }

        if (switchCameraButton != null) {
            switchCameraButton.setOnClickListener(v -> switchCamera());
        }
    }

    /**
     * True only when both CAMERA and RECORD_AUDIO are granted; one missing permission is treated
     * the same as both missing.
     */
    private boolean hasCameraMicPermission() {
        boolean cameraGranted =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED;

        boolean micGranted =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED;

        return cameraGranted && micGranted;
    }

    /**
     * Asks for both permissions in a single system dialog; the answer returns through
     * onRequestPermissionsResult with CAMERA_MIC_PERMISSION.
     */
    private void requestCameraMicPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                },
                CAMERA_MIC_PERMISSION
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

        // Re-checks the actual grant state instead of reading grantResults, so a partial grant
        // still counts as a refusal and only shows the toast.
        if (requestCode == CAMERA_MIC_PERMISSION) {
            if (hasCameraMicPermission()) {
                initializeWebRTC();
            } else {
                showLongToast(
                        "Camera এবং Microphone permission প্রয়োজন"
                );
            }
        }
    }


    /**
     * Launches the system screen-capture consent screen, whose answer arrives in onActivityResult
     * under REPLAY_CAPTURE_REQUEST. A missing MediaProjectionManager or a launch exception leaves
     * replayCaptureApproved false, so startLive asks again on the next tap.
     */
    private void requestReplayScreenCapture() {
        replayProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (replayProjectionManager == null) {
            showLongToast("Screen recording is unavailable on this device");
            return;
        }

        try {
            startActivityForResult(
                    replayProjectionManager.createScreenCaptureIntent(),
                    REPLAY_CAPTURE_REQUEST
            );
        } catch (Exception e) {
            replayCaptureApproved = false;
            showLongToast("Screen capture request failed: " + e.getMessage());
        }
    }

    /**
     * Second half of the go-live sequence. After consent, the capture token (resultCode plus the
     * returned Intent) goes to ReplayCaptureService as REPLAY_START extras, the approval flag is
     * set, and startLive runs again and now passes the replay gate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REPLAY_CAPTURE_REQUEST) {
            return;
        }

        // Denial or an empty result means no recording. The flag stays false, so the stream record
        // is not created either.
        if (resultCode != RESULT_OK || data == null) {
            replayCaptureApproved = false;
            showLongToast("Replay recording permission was not granted");
            return;
        }

        try {
            Intent serviceIntent = new Intent(
                    this,
                    ReplayCaptureService.class
            );

            serviceIntent.setAction(
                    "com.lanvarex.bondi.REPLAY_START"
            );

            serviceIntent.putExtra(
                    "resultCode",
                    resultCode
            );

            serviceIntent.putExtra(
                    "resultData",
                    data
            );

            // Android O and newer use startForegroundService, older versions startService; an
            // exception from either path is caught below and clears the approval.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(
                        this,
                        serviceIntent
                );
            } else {
                startService(serviceIntent);
            }

            replayCaptureApproved = true;

            showShortToast("Replay recording শুরু হচ্ছে");

            // startLive runs again here so the user does not have to tap Start a second time after
            // approving.
            startLive();

        } catch (Exception e) {
            replayCaptureApproved = false;
            showLongToast("Replay service চালু করা যায়নি: " + e.getMessage());
        }
    }

    /**
     * Builds the WebRTC stack once: library initialization, the shared EGL context, the codec
     * factories and the peer-connection factory, then the preview, the local tracks and the
     * camera. webRTCInitialized is set before startCamera because startCamera returns early
     * without it; an exception anywhere before that leaves the flag false, so a later call tries
     * again.
     */
    private void initializeWebRTC() {
        if (webRTCInitialized) return;

        try {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions
                            .builder(this)
                            .setEnableInternalTracer(
                                    false
                            )
                            .createInitializationOptions()
            );

            eglBase = EglBase.create();

            // The two booleans enable the Intel VP8 encoder and H.264 High Profile in the default
            // encoder factory.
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

            peerConnectionFactory =
                    PeerConnectionFactory
                            .builder()
                            .setVideoEncoderFactory(
                                    encoderFactory
                            )
                            .setVideoDecoderFactory(
                                    decoderFactory
                            )
                            .createPeerConnectionFactory();

            initializeRenderer();

            createLocalAudio();

            createLocalVideo();

            webRTCInitialized = true;

            startCamera();

        } catch (Exception e) {
            showLongToast(
                    "WebRTC initialize error: " +
                            e.getMessage()
            );
        }
    }

    /**
     * The renderer must be initialized with the shared EGL context before startCamera adds it as a
     * track sink. Mirroring starts on because frontCamera starts true; switchCamera updates it
     * later.
     */
    private void initializeRenderer() {
        if (
                cameraPreview == null ||
                        eglBase == null
        ) return;

        cameraPreview.init(
                eglBase.getEglBaseContext(),
                null
        );

        cameraPreview.setMirror(true);

        cameraPreview.setEnableHardwareScaler(
                true
        );

        cameraPreview.setScalingType(
                RendererCommon
                        .ScalingType
                        .SCALE_ASPECT_FILL
        );
    }

    /**
     * Creates the single audio source and track that every viewer connection shares; toggleMute
     * only flips this track's enabled state.
     */
    private void createLocalAudio() {
        if (
                peerConnectionFactory == null
        ) return;

        MediaConstraints
                audioConstraints =
                new MediaConstraints();

        audioSource =
                peerConnectionFactory
                        .createAudioSource(
                                audioConstraints
                        );

        localAudioTrack =
                peerConnectionFactory
                        .createAudioTrack(
                                "bondi_live_audio",
                                audioSource
                        );

        localAudioTrack
                .setEnabled(true);
    }

    /**
     * The false argument marks the source as a camera feed rather than a screencast. The capturer
     * feeds frames into this source's observer once startCamera runs.
     */
    private void createLocalVideo() {
        if (
                peerConnectionFactory == null
        ) return;

        videoSource =
                peerConnectionFactory
                        .createVideoSource(
                                false
                        );

        localVideoTrack =
                peerConnectionFactory
                        .createVideoTrack(
                                "bondi_live_video",
                                videoSource
                        );

        localVideoTrack
                .setEnabled(true);
    }

    /**
     * Opens the camera and sends its frames both into the video source and to the local preview.
     * The guards stop it from running before initializeWebRTC finishes, without a source, or a
     * second time. cameraStarted is set only after capture and preview are both wired, so a
     * failure lets a later call try again.
     */
    private void startCamera() {
        if (!webRTCInitialized) {
            return;
        }

        if (videoSource == null) {
            return;
        }

        if (cameraStarted) {
            return;
        }

        // Frames are delivered on a dedicated capture thread that uses the shared EGL context.
        try {
            surfaceTextureHelper =
                    SurfaceTextureHelper.create(
                            "BondiLiveCameraThread",
                            eglBase.getEglBaseContext()
                    );

            videoCapturer =
                    createCameraCapturer(frontCamera);

            if (videoCapturer == null) {
                showLongToast("Camera পাওয়া যায়নি");
                return;
            }

            videoCapturer.initialize(
                    surfaceTextureHelper,
                    this,
                    videoSource.getCapturerObserver()
            );

            // 1280x720 at 30 fps is a requested format; the capturer uses the closest format the
            // camera supports.
            videoCapturer.startCapture(
                    1280,
                    720,
                    30
            );

            if (
                    cameraPreview != null &&
                            localVideoTrack != null
            ) {
                // The preview is a sink of the same track that goes to viewers. The mirror setting
                // applies only to this local renderer, not to the transmitted frames.
                localVideoTrack.addSink(
                        cameraPreview
                );
            }

            cameraStarted = true;

        } catch (Exception e) {
            showLongToast(
                    "Camera start error: " +
                            e.getMessage()
            );
        }
    }

    /**
     * Picks a capturer in up to three passes: the preferred facing, then any camera at all. For
     * example, with useFrontCamera true on a device that has only a back camera, the first loop
     * finds nothing, the second is skipped and the third returns the back camera. Null means no
     * device produced a capturer.
     */
    private CameraVideoCapturer createCameraCapturer(
            boolean useFrontCamera
    ) {
        CameraEnumerator enumerator =
                new Camera2Enumerator(
                        this
                );

        String[] deviceNames =
                enumerator.getDeviceNames();

        if (useFrontCamera) {
            for (
                    String deviceName : deviceNames
            ) {
                if (
                        enumerator.isFrontFacing(
                                deviceName
                        )
                ) {
                    CameraVideoCapturer
                            capturer =
                            enumerator
                                    .createCapturer(
                                            deviceName,
                                            null
                                    );

                    if (
                            capturer != null
                    ) {
                        return capturer;
                    }
                }
            }
        }

        if (!useFrontCamera) {
            for (
                    String deviceName : deviceNames
            ) {
                if (
                        enumerator.isBackFacing(
                                deviceName
                        )
                ) {
                    CameraVideoCapturer
                            capturer =
                            enumerator
                                    .createCapturer(
                                            deviceName,
                                            null
                                    );

                    if (
                            capturer != null
                    ) {
                        return capturer;
                    }
                }
            }
        }

        for (
                String deviceName : deviceNames
        ) {
            CameraVideoCapturer
                    capturer =
                    enumerator
                            .createCapturer(
                                    deviceName,
                                    null
                            );

            if (
                    capturer != null
            ) {
                return capturer;
            }
        }

        return null;
    }

    /**
     * Switching is asynchronous. frontCamera and the preview mirror change only when the capturer
     * reports success, so a failed switch leaves both unchanged. Before the camera starts there is
     * no capturer and the tap does nothing.
     */
    private void switchCamera() {
        if (
                videoCapturer == null
        ) return;

        try {
            videoCapturer
                    .switchCamera(
                            new CameraVideoCapturer
                                    .CameraSwitchHandler() {

                                @Override
                                public void onCameraSwitchDone(
                                        boolean isFrontCamera
                                ) {
                                    frontCamera =
                                            isFrontCamera;

                                    if (
                                            cameraPreview !=
                                                    null
                                    ) {
                                        cameraPreview
                                                .setMirror(
                                                        isFrontCamera
                                                );
                                    }

                                    showShortToast(
                                            isFrontCamera
                                                    ? "Front Camera"
                                                    : "Back Camera"
                                    );
                                }

                                @Override
                                public void onCameraSwitchError(
                                        String errorDescription
                                ) {
                                    showShortToast(
                                            "Camera switch error: " +
                                                    errorDescription
                                    );
                                }
                            }
                    );

        } catch (Exception e) {
            showShortToast(
                    "Camera switch করা যায়নি"
            );
        }
    }

    /**
     * Muting disables the shared audio track instead of removing it, so every viewer connection
     * keeps its audio sender and receives silence. The flag flips even if the track does not exist
     * yet, which keeps the button label in step with it.
     */
    private void toggleMute() {
        isMuted = !isMuted;

        if (
                localAudioTrack != null
        ) {
            localAudioTrack.setEnabled(
                    !isMuted
            );
        }

        if (muteButton != null) {
            if (isMuted) {
                muteButton.setText(
                        "🔇 Unmute"
                );
            } else {
                muteButton.setText(
                        "🎤 Mute"
                );
            }
        }
    }

    /**
     * Runs only past three gates: WebRTC ready (otherwise it starts initialization and the user
     * must tap again), not already live, and replay approved. It then writes the stream record,
     * and only on success marks the broadcast live, updates the UI and opens the signalling
     * socket, so the server never hears of a stream whose record was not saved.
     */
    private void startLive() {
        if (!webRTCInitialized) {
            showShortToast("Live system প্রস্তুত হচ্ছে...");
            initializeWebRTC();
            return;
        }

        if (isLive) {
            return;
        }

        // Screen capture for the replay must be approved before going live
        if (!replayCaptureApproved) {
            requestReplayScreenCapture();
            return;
        }

        // A blank or missing title falls back to the same default that was shown before going
        // live.
        String title = liveTitleInput != null
                ? liveTitleInput.getText().toString().trim()
                : "";

        if (TextUtils.isEmpty(title)) {
            title = "Bondi Live";
        }

        // push() generates a new unique child key locally. It is kept in liveId before the write,
        // so the socket messages and later updates all use the same id.
        liveId = liveReference.push().getKey();

        if (TextUtils.isEmpty(liveId)) {
            showLongToast("Live ID তৈরি করা যায়নি");
            return;
        }

        long currentTime =
                System.currentTimeMillis();

        Map<String, Object> liveData =
                new HashMap<>();

        liveData.put("liveId", liveId);
        liveData.put("userId", userId);
        liveData.put("userName", userName);
        liveData.put("title", title);
        liveData.put("status", "live");
        // All counters start at zero; of these, this screen updates only viewers, through
        // handleViewerCount.
        liveData.put("viewers", 0);
        liveData.put("likes", 0);
        liveData.put("comments", 0);
        liveData.put("shares", 0);
        // timestamp and startedAt get the same client clock value.
        liveData.put("timestamp", currentTime);
        liveData.put("startedAt", currentTime);

        String finalTitle = title;

        liveReference.child(liveId)
                .setValue(liveData)
                .addOnSuccessListener(aVoid -> {
                    currentLiveReference =
                            liveReference.child(liveId);

                    isLive = true;

                    updateLiveUI(finalTitle);

                    connectWebSocket();

                    showLongToast("🔴 Bondi Live শুরু হচ্ছে...");
                })
                .addOnFailureListener(e -> {
                    // On failure isLive stays false and the UI keeps its pre-live layout, so Start
                    // can be tapped again. The approval flag stays set, so the consent screen is
                    // not shown a second time.
                    isLive = false;

                    String errorMessage = e.getMessage();

                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = "Unknown Firebase error";
                    }

                    showLongToast(
                            "Firebase Live error:\n" +
                                    errorMessage
                    );
                });
    }
    /**
     * Switches the screen to its live layout: badge and viewer count shown, title replaced by the
     * entered one, input and Start hidden, End shown, camera and mute controls enabled.
     */
    private void updateLiveUI(String title) {
        if (liveBadge != null) {
            liveBadge.setVisibility(TextView.VISIBLE);
            liveBadge.setText("🔴 Live চলছে");
        }

        if (viewerCountText != null) {
            viewerCountText.setVisibility(TextView.VISIBLE);
            viewerCountText.setText("👤 0");
        }

        if (liveTitleText != null) {
            liveTitleText.setText(title);
        }

        if (liveTitleInput != null) {
            liveTitleInput.setVisibility(EditText.GONE);
        }

        if (startLiveButton != null) {
            startLiveButton.setVisibility(Button.GONE);
        }

        if (endLiveButton != null) {
            endLiveButton.setVisibility(Button.VISIBLE);
        }

        if (switchCameraButton != null) {
            switchCameraButton.setEnabled(true);
        }

        if (muteButton != null) {
            muteButton.setEnabled(true);
        }
    }

    /**
     * Opens at most one socket at a time; onClosed and onFailure clear the field, so a later call
     * could connect again. OkHttp calls the listener on its own thread, so UI changes are posted
     * to mainHandler while sends happen directly.
     */
    private void connectWebSocket() {
        if (webSocket != null) return;

        try {
            webSocketClient =
                    new OkHttpClient.Builder()
                            .build();

            Request request =
                    new Request.Builder()
                            .url(WEBSOCKET_URL)
                            .build();

            webSocket =
                    webSocketClient
                            .newWebSocket(
                                    request,
                                    new WebSocketListener() {

                                        @Override
                                        public void onOpen(
                                                WebSocket webSocket,
                                                Response response
                                        ) {
                                            // The flag must be true before these sends, because
                                            // sendRegister and sendLiveStart drop their message
                                            // otherwise. The register message goes first, before
                                            // the live_start announcement.
                                            socketConnected = true;

                                            sendRegister();

                                            sendLiveStart();

                                            mainHandler.post(() ->
                                                    setLiveStatus(
                                                            "🔴 Live চলছে"
                                                    )
                                            );
                                        }

                                        @Override
                                        public void onMessage(
                                                WebSocket webSocket,
                                                String text
                                        ) {
                                            handleWebSocketMessage(text);
                                        }

                                        @Override
                                        public void onClosing(
                                                WebSocket webSocket,
                                                int code,
                                                String reason
                                        ) {
                                            // Sending stops as soon as the server begins closing;
                                            // the socket field is cleared only when the close
                                            // completes.
                                            socketConnected = false;
                                        }

                                        @Override
                                        public void onClosed(
                                                WebSocket webSocket,
                                                int code,
                                                String reason
                                        ) {
                                            socketConnected = false;
                                            LiveActivity.this.webSocket = null;
                                        }

                                        @Override
                                        public void onFailure(
                                                WebSocket webSocket,
                                                Throwable t,
                                                Response
                                                        response
                                        ) {
                                            // A failure drops the socket without retrying. While
                                            // live, the badge reports the server problem, and
                                            // existing peer connections are left as they are.
                                            socketConnected = false;
                                            LiveActivity.this.webSocket = null;

                                            mainHandler.post(() -> {
                                                if (isLive) {
                                                    setLiveStatus(
                                                            "🔴 Live চলছে - Server সমস্যা"
                                                    );

                                                    showShortToast(
                                                            "Live server connection সমস্যা: " +
                                                                    t.getMessage()
                                                    );
                                                }
                                            });
                                        }
                                    }
                            );

        } catch (Exception e) {
            socketConnected = false;
            webSocket = null;

            showLongToast(
                    "WebSocket error: " +
                            e.getMessage()
            );
        }
    }

    /**
     * Identifies this user to the signalling server; onOpen sends it on every connection, before
     * live_start.
     */
    private void sendRegister() {
        if (!socketConnected) return;

        JSONObject json =
                new JSONObject();

        try {
            json.put(
                    "type",
                    "register"
            );

            json.put(
                    "userId",
                    userId
            );

            sendSocket(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Announces this stream by its Firebase key; nothing is sent if the socket is down or the
     * stream or user id is empty.
     */
    private void sendLiveStart() {
        if (
                !socketConnected ||
                        TextUtils.isEmpty(liveId) ||
                        TextUtils.isEmpty(userId)
        ) return;

        JSONObject json =
                new JSONObject();

        try {
            json.put(
                    "type",
                    "live_start"
            );

            json.put(
                    "liveId",
                    liveId
            );

            json.put(
                    "userId",
                    userId
            );

            sendSocket(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single exit for every outgoing message. Messages are dropped silently when no socket is
     * open; nothing queues or retries them.
     */
    private void sendSocket(
            JSONObject json
    ) {
        if (
                webSocket != null &&
                        socketConnected
        ) {
            webSocket.send(
                    json.toString()
            );
        }
    }

    /**
     * Dispatches server messages by their type field. It runs on the socket thread, so any branch
     * that touches the UI or the per-viewer maps posts its work to the main thread, directly or
     * through the handler it calls. Unknown types and unparsable JSON are ignored.
     */
    private void handleWebSocketMessage(
            String rawMessage
    ) {
        try {
            JSONObject message =
                    new JSONObject(
                            rawMessage
                    );

            String type =
                    message.optString(
                            "type"
                    );

            switch (type) {
                case "live_started":
                    mainHandler.post(() -> {
                        setLiveStatus("🔴 Live চলছে");

                        showShortToast(
                                "আপনার Live এখন চালু"
                        );
                    });
                    break;

                case "live_viewer_joined":
                    handleViewerJoined(
                            message
                    );
                    break;

                case "webrtc_answer":
                    mainHandler.post(() ->
                            handleWebRTCAnswer(
                                    message
                            )
                    );
                    break;

                case "webrtc_ice":
                    mainHandler.post(() ->
                            handleRemoteIce(
                                    message
                            )
                    );
                    break;

                case "live_viewer_count":
                    handleViewerCount(
                            message
                    );
                    break;

                // End started by the server. If the user has not already started ending, the
                // Firebase step counts as done without writing an ended status here, the replay is
                // stopped and the same 10-second fallback as in endLive is scheduled, so only the
                // replay result is still awaited.
                case "live_ended":
                    mainHandler.post(() -> {
                        isLive = false;

                        showShortToast(
                                "Live শেষ হয়েছে"
                        );

                        if (!endingLive) {
                            endingLive = true;
                            replayStopRequested = true;
                            replayStopReceived = false;
                            firebaseEndCompleted = true;
                            stopReplayRecording();
                            mainHandler.postDelayed(() -> {
                                if (endingLive && !replayStopReceived) {
                                    Log.e("BondiReplay", "Timed out waiting for replay service result");
                                    replayStopReceived = true;
                                    replayResultSuccess = false;
                                    finishLiveWhenReady();
                                }
                            }, 10000);
                        }

                        // If endLive is already in progress, this call only re-checks its
                        // conditions.
                        finishLiveWhenReady();
                    });
                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores messages without a viewer id and any that carry the broadcaster's own id, then
     * builds a connection for the viewer on the main thread.
     */
    private void handleViewerJoined(
            JSONObject json
    ) {
        String viewerUserId =
                json.optString(
                        "viewerId"
                );

        if (
                TextUtils.isEmpty(
                        viewerUserId
                )
        ) return;

        if (
                viewerUserId.equals(
                        userId
                )
        ) return;

        mainHandler.post(() ->
                createPeerConnectionForViewer(
                        viewerUserId
                )
        );
    }

    /**
     * Builds a connection for one viewer and starts its offer. A viewer that joins again has its
     * old connection disposed first, and its candidate buffer and remote-description flag are
     * reset. After cleanupWebRTC the factory is null, so nothing happens.
     */
    private void createPeerConnectionForViewer(
            String viewerUserId
    ) {
        if (
                TextUtils.isEmpty(
                        viewerUserId
                ) ||
                        peerConnectionFactory ==
                                null
        ) return;

        PeerConnection old =
                viewerPeerConnections.get(
                        viewerUserId
                );

        if (old != null) {
            try {
                old.dispose();
            } catch (Exception ignored) {
            }

            viewerPeerConnections
                    .remove(
                            viewerUserId
                    );
        }

        List<PeerConnection.IceServer>
                iceServers =
                new ArrayList<>();

        // Only one public STUN server is configured and no TURN server, so no relay candidates are
        // gathered.
        iceServers.add(
                PeerConnection.IceServer
                        .builder(
                                "stun:stun.l.google.com:19302"
                        )
                        .createIceServer()
        );

        PeerConnection.RTCConfiguration
                configuration =
                new PeerConnection
                        .RTCConfiguration(
                        iceServers
                );

        // Unified Plan semantics, under which each addTrack below creates its own transceiver for
        // the track.
        configuration.sdpSemantics =
                PeerConnection
                        .SdpSemantics
                        .UNIFIED_PLAN;

        PeerConnection peerConnection =
                peerConnectionFactory
                        .createPeerConnection(
                                configuration,
                                new BroadcasterPeerObserver(
                                        viewerUserId
                                )
                        );

        // createPeerConnection returns null on failure; the viewer then gets no offer and no state
        // is stored for it.
        if (peerConnection == null) {
            showShortToast(
                    "Viewer connection তৈরি করা যায়নি"
            );
            return;
        }

        viewerPeerConnections.put(
                viewerUserId,
                peerConnection
        );

        pendingRemoteCandidates.put(
                viewerUserId,
                new ArrayList<>()
        );

        remoteDescriptionSet.put(
                viewerUserId,
                false
        );

        // Tracks are added before the offer is created, so the offer describes both media
        // sections; a missing track yields an offer without that media.
        if (
                localVideoTrack != null
        ) {
            peerConnection.addTrack(
                    localVideoTrack
            );
        }

        if (
                localAudioTrack != null
        ) {
            peerConnection.addTrack(
                    localAudioTrack
            );
        }

        createOfferForViewer(
                viewerUserId,
                peerConnection
        );
    }

    /**
     * Creates the offer, sets it as the local description, and sends it to the viewer only after
     * that succeeds. Both receive flags are false, so the offer asks for no incoming audio or
     * video. Failures are shown as toasts posted to the main thread, because WebRTC calls these
     * observers on its own threads.
     */
    private void createOfferForViewer(
            String viewerUserId,
            PeerConnection peerConnection
    ) {
        MediaConstraints constraints =
                new MediaConstraints();

        constraints.mandatory.add(
                new MediaConstraints
                        .KeyValuePair(
                        "OfferToReceiveAudio",
                        "false"
                )
        );

        constraints.mandatory.add(
                new MediaConstraints
                        .KeyValuePair(
                        "OfferToReceiveVideo",
                        "false"
                )
        );

        peerConnection.createOffer(
                new SdpObserver() {

                    @Override
                    public void onCreateSuccess(
                            SessionDescription description
                    ) {
                        peerConnection
                                .setLocalDescription(
                                        new SdpObserver() {

                                            @Override
                                            public void onSetSuccess() {
                                                sendOffer(
                                                        viewerUserId,
                                                        description
                                                );
                                            }

                                            @Override
                                            public void onCreateSuccess(
                                                    SessionDescription sd
                                            ) {
                                            }

                                            @Override
                                            public void onCreateFailure(
                                                    String error
                                            ) {
                                            }

                                            @Override
                                            public void onSetFailure(
                                                    String error
                                            ) {
                                                mainHandler.post(() ->
                                                        showShortToast(
                                                                "Local SDP সেট করা যায়নি: " +
                                                                        error
                                                        )
                                                );
                                            }
                                        },
                                        description
                                );
                    }

                    @Override
                    public void onSetSuccess() {
                    }

                    @Override
                    public void onCreateFailure(
                            String error
                    ) {
                        mainHandler.post(() ->
                                showShortToast(
                                        "Offer তৈরি করা যায়নি: " +
                                                error
                                )
                        );
                    }

                    @Override
                    public void onSetFailure(
                            String error
                    ) {
                    }
                },
                constraints
        );
    }

    /**
     * The offer message carries type, target viewer, stream id and the raw SDP text. It is dropped
     * if the socket is down or the stream id is missing, which leaves that viewer without an
     * offer.
     */
    private void sendOffer(
            String targetUserId,
            SessionDescription description
    ) {
        if (
                !socketConnected ||
                        TextUtils.isEmpty(
                                liveId
                        )
        ) return;

        JSONObject json =
                new JSONObject();

        try {
            json.put(
                    "type",
                    "webrtc_offer"
            );

            json.put(
                    "targetUserId",
                    targetUserId
            );

            json.put(
                    "liveId",
                    liveId
            );

            json.put(
                    "sdp",
                    description.description
            );

            sendSocket(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a viewer's answer to that viewer's connection. Answers with an empty sender or SDP,
     * or for a viewer without a connection, are ignored.
     */
    private void handleWebRTCAnswer(
            JSONObject message
    ) {
        String senderUserId =
                message.optString(
                        "senderUserId"
                );

        String sdp =
                message.optString(
                        "sdp"
                );

        if (
                TextUtils.isEmpty(
                        senderUserId
                ) ||
                        TextUtils.isEmpty(
                                sdp
                        )
        ) return;

        PeerConnection peerConnection =
                viewerPeerConnections.get(
                        senderUserId
                );

        if (
                peerConnection == null
        ) return;

        SessionDescription answer =
                new SessionDescription(
                        SessionDescription
                                .Type
                                .ANSWER,
                        sdp
                );

        peerConnection.setRemoteDescription(
                new SdpObserver() {

                    @Override
                    public void onSetSuccess() {
                        // Success is handled on the main thread, and the identity check skips a
                        // connection that has since been replaced. If the viewer joined again
                        // while the answer was being applied, the old connection's success must
                        // not mark the new one ready or flush its buffer.
                        mainHandler.post(() -> {
                            if (viewerPeerConnections.get(senderUserId) != peerConnection) {
                                return;
                            }

                            remoteDescriptionSet.put(
                                    senderUserId,
                                    true
                            );

                            addPendingCandidates(
                                    senderUserId,
                                    peerConnection
                            );
                        });
                    }

                    @Override
                    public void onCreateSuccess(
                            SessionDescription description
                    ) {
                    }

                    @Override
                    public void onCreateFailure(
                            String error
                    ) {
                    }

                    @Override
                    public void onSetFailure(
                            String error
                    ) {
                        mainHandler.post(() ->
                                showShortToast(
                                        "Remote SDP সেট করা যায়নি: " +
                                                error
                                )
                        );
                    }
                },
                answer
        );
    }

    /**
     * Adds a viewer's ICE candidate now or buffers it. Missing fields fall back to a null sdpMid,
     * line index 0 and empty SDP text. A candidate is applied directly only when the connection
     * exists and its answer has been set; otherwise it is queued, even for a viewer with no
     * connection yet, and the list is created on demand.
     */
    private void handleRemoteIce(
            JSONObject message
    ) {
        String senderUserId =
                message.optString(
                        "senderUserId"
                );

        JSONObject candidateJson =
                message.optJSONObject(
                        "candidate"
                );

        if (
                TextUtils.isEmpty(
                        senderUserId
                ) ||
                        candidateJson == null
        ) return;

        try {
            String sdpMid =
                    candidateJson.optString(
                            "sdpMid",
                            null
                    );

            int sdpMLineIndex =
                    candidateJson.optInt(
                            "sdpMLineIndex",
                            0
                    );

            String sdp =
                    candidateJson.optString(
                            "sdp",
                            ""
                    );

            IceCandidate candidate =
                    new IceCandidate(
                            sdpMid,
                            sdpMLineIndex,
                            sdp
                    );

            PeerConnection peerConnection =
                    viewerPeerConnections.get(
                            senderUserId
                    );

            Boolean remoteReady =
                    remoteDescriptionSet.get(
                            senderUserId
                    );

            if (
                    peerConnection != null &&
                            Boolean.TRUE.equals(
                                    remoteReady
                            )
            ) {
                peerConnection.addIceCandidate(
                        candidate
                );
            } else {
                List<IceCandidate> pending =
                        pendingRemoteCandidates.get(
                                senderUserId
                        );

                if (pending == null) {
                    pending =
                            new ArrayList<>();

                    pendingRemoteCandidates.put(
                            senderUserId,
                            pending
                    );
                }

                pending.add(
                        candidate
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds buffered candidates into the connection in arrival order, then empties the list so
     * none is added twice.
     */
    private void addPendingCandidates(
            String viewerUserId,
            PeerConnection peerConnection
    ) {
        List<IceCandidate> pending =
                pendingRemoteCandidates.get(
                        viewerUserId
                );

        if (
                pending == null
        ) return;

        for (
                IceCandidate candidate :
                pending
        ) {
            peerConnection.addIceCandidate(
                    candidate
            );
        }

        pending.clear();
    }

    /**
     * The server's count, 0 when absent, updates both the on-screen number and the viewers field
     * of the stream record, on the main thread.
     */
    private void handleViewerCount(
            JSONObject message
    ) {
        int count =
                message.optInt(
                        "count",
                        0
                );

        mainHandler.post(() -> {
            if (viewerCountText != null) {
                viewerCountText.setText(
                        "👤 " + count
                );
            }

            updateFirebaseViewerCount(
                    count
            );
        });
    }

    private void updateFirebaseViewerCount(
            int count
    ) {
        // With no record reference the stream was never saved, so no count is written.
        if (
                currentLiveReference ==
                        null
        ) return;

        currentLiveReference
                .child("viewers")
                .setValue(
                        count
                );
    }

    /**
     * Shows the badge with the given text; it also reports socket trouble while live.
     */
    private void setLiveStatus(String text) {
        if (liveBadge != null) {
            liveBadge.setVisibility(TextView.VISIBLE);
            liveBadge.setText(text);
        }
    }

    /**
     * Sends REPLAY_STOP to the replay service. The outcome arrives only through
     * replayFinishedReceiver. A delivery failure is only logged, and the 10-second fallback then
     * ends the wait.
     */
    private void stopReplayRecording() {
        Intent intent = new Intent(this, ReplayCaptureService.class);
        intent.setAction("com.lanvarex.bondi.REPLAY_STOP");
        try {
            startService(intent);
        } catch (Exception e) {
            Log.e("BondiReplay", "Replay stop request failed", e);
        }
    }

    /**
     * Cancel leaves the broadcast running; End Live calls endLive.
     */
    private void showEndLiveDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Live শেষ করবেন?")
                .setMessage("আপনার Bondi Live বন্ধ হয়ে যাবে।")
                .setNegativeButton("Cancel", null)
                .setPositiveButton(
                        "End Live",
                        (dialog, which) -> endLive()
                )
                .show();
    }

    /**
     * Starts shutdown once: it tells the signalling server, stops the replay recording and marks
     * the record ended, then waits for both the database write and the replay result before
     * finishLiveWhenReady closes the screen. isLive drops at once, so Back and End no longer ask
     * for confirmation.
     */
    private void endLive() {
        if (endingLive) {
            return;
        }

        endingLive = true;
        isLive = false;
        replayStopRequested = true;
        replayStopReceived = false;
        firebaseEndCompleted = false;

        // live_end is sent only when a stream id exists and the socket is up; otherwise the server
        // gets no end notice from this method.
        if (
                !TextUtils.isEmpty(
                        liveId
                ) &&
                        socketConnected
        ) {
            JSONObject json =
                    new JSONObject();

            try {
                json.put(
                        "type",
                        "live_end"
                );

                json.put(
                        "liveId",
                        liveId
                );

                json.put(
                        "userId",
                        userId
                );

                sendSocket(json);

            } catch (JSONException e) {
                Log.e("BondiLive", "Unable to send live_end", e);
            }
        }

        stopReplayRecording();

        if (currentLiveReference != null) {
            Map<String, Object> updates =
                    new HashMap<>();

            updates.put(
                    "status",
                    "ended"
            );

            updates.put(
                    "endedAt",
                    System.currentTimeMillis()
            );

            currentLiveReference
                    .updateChildren(
                            updates
                    )
                    .addOnCompleteListener(task -> {
                        // A failed update is only logged. The step still counts as completed, so
                        // the screen is not left waiting on the database.
                        if (!task.isSuccessful()) {
                            Log.e("BondiLive", "Failed to update Firebase live status", task.getException());
                        }

                        firebaseEndCompleted = true;
                        finishLiveWhenReady();
                    });
        } else {
            // With no saved record there is nothing to update, so this condition is met at once.
            firebaseEndCompleted = true;
            finishLiveWhenReady();
        }

        // Fallback: if no replay broadcast has arrived after 10 seconds, the result is recorded as
        // a failure and the finish check runs. For example, if the database finishes at 1 s and no
        // broadcast comes, the screen stays open until 10 s. If the broadcast comes at 3 s, the
        // screen closes then and this callback is cancelled.
        mainHandler.postDelayed(() -> {
            if (endingLive && !replayStopReceived) {
                Log.e("BondiReplay", "Timed out waiting for replay service result");
                replayStopReceived = true;
                replayResultSuccess = false;
                finishLiveWhenReady();
            }
        }, 10000);
    }

    /**
     * Closing gate for both end paths. It proceeds only when ending has begun, the database step
     * is done and a replay result or timeout has arrived. It then cancels every pending handler
     * callback, including the timeout, releases media and sockets, unregisters the receiver and
     * finishes.
     */
    private void finishLiveWhenReady() {
        if (!endingLive || !firebaseEndCompleted || !replayStopReceived) {
            return;
        }

        mainHandler.removeCallbacksAndMessages(null);
        cleanupWebRTC();

        if (replayReceiverRegistered) {
            try {
                unregisterReceiver(replayFinishedReceiver);
            } catch (Exception e) {
                Log.w("BondiReplay", "Receiver unregister failed", e);
            }
            replayReceiverRegistered = false;
        }

        finish();
    }
    /**
     * Sends one local candidate to a viewer, nested under candidate with sdpMid (JSON null when
     * absent), sdpMLineIndex and sdp, the same shape handleRemoteIce reads. It is called directly
     * from the WebRTC observer thread and is dropped when the socket is down.
     */
    private void sendIceCandidate(
            String targetUserId,
            IceCandidate candidate
    ) {
        if (
                !socketConnected ||
                        TextUtils.isEmpty(
                                liveId
                        )
        ) return;

        JSONObject wrapper =
                new JSONObject();

        JSONObject json =
                new JSONObject();

        try {
            if (
                    candidate.sdpMid !=
                            null
            ) {
                json.put(
                        "sdpMid",
                        candidate.sdpMid
                );
            } else {
                json.put(
                        "sdpMid",
                        JSONObject.NULL
                );
            }

            json.put(
                    "sdpMLineIndex",
                    candidate.sdpMLineIndex
            );

            json.put(
                    "sdp",
                    candidate.sdp
            );

            wrapper.put(
                    "type",
                    "webrtc_ice"
            );

            wrapper.put(
                    "targetUserId",
                    targetUserId
            );

            wrapper.put(
                    "liveId",
                    liveId
            );

            wrapper.put(
                    "candidate",
                    json
            );

            sendSocket(wrapper);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all three per-viewer entries for a viewer whose ICE connection ended; a viewer that
     * was already removed changes nothing.
     */
    private void removeViewerConnection(
            String viewerUserId
    ) {
        PeerConnection peerConnection =
                viewerPeerConnections.remove(
                        viewerUserId
                );

        if (
                peerConnection != null
        ) {
            try {
                peerConnection.dispose();
            } catch (Exception ignored) {
            }
        }

        pendingRemoteCandidates.remove(
                viewerUserId
        );

        remoteDescriptionSet.remove(
                viewerUserId
        );
    }

    /**
     * Releases everything in dependency order: peer connections before the factory that made them,
     * the socket and its client's executor, the capturer before its SurfaceTextureHelper, the
     * preview sink before the renderer, tracks before their sources, then the factory, and the EGL
     * context last because the others use it. Each step catches its own exception, so one failure
     * does not stop the rest.
     */
    private void cleanupWebRTC() {
        if (cleanupDone) {
            return;
        }

        cleanupDone = true;

        for (
                PeerConnection peerConnection :
                viewerPeerConnections.values()
        ) {
            try {
                peerConnection.dispose();
            } catch (Exception ignored) {
            }
        }

        viewerPeerConnections.clear();

        pendingRemoteCandidates.clear();

        remoteDescriptionSet.clear();

        if (webSocket != null) {
            try {
                // 1000 is the WebSocket status code for normal closure.
                webSocket.close(1000, "Live ended");
            } catch (Exception ignored) {
            }

            webSocket = null;
        }

        socketConnected = false;

        // Shutting down the dispatcher's executor stops this client's OkHttp worker threads.
        if (webSocketClient != null) {
            try {
                webSocketClient
                        .dispatcher()
                        .executorService()
                        .shutdown();
            } catch (Exception ignored) {
            }

            webSocketClient = null;
        }

        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Exception ignored) {
            }

            try {
                videoCapturer.dispose();
            } catch (Exception ignored) {
            }

            videoCapturer = null;
        }

        if (
                localVideoTrack != null &&
                        cameraPreview != null
        ) {
            try {
                localVideoTrack.removeSink(
                        cameraPreview
                );
            } catch (Exception ignored) {
            }
        }

        if (cameraPreview != null) {
            try {
                cameraPreview.release();
            } catch (Exception ignored) {
            }
        }

        if (
                surfaceTextureHelper != null
        ) {
            try {
                surfaceTextureHelper.dispose();
            } catch (Exception ignored) {
            }

            surfaceTextureHelper = null;
        }

        if (localAudioTrack != null) {
            try {
                localAudioTrack.dispose();
            } catch (Exception ignored) {
            }

            localAudioTrack = null;
        }

        if (audioSource != null) {
            try {
                audioSource.dispose();
            } catch (Exception ignored) {
            }

            audioSource = null;
        }

        if (localVideoTrack != null) {
            try {
                localVideoTrack.dispose();
            } catch (Exception ignored) {
            }

            localVideoTrack = null;
        }

        if (videoSource != null) {
            try {
                videoSource.dispose();
            } catch (Exception ignored) {
            }

            videoSource = null;
        }

        if (
                peerConnectionFactory !=
                        null
        ) {
            try {
                peerConnectionFactory.dispose();
            } catch (Exception ignored) {
            }

            peerConnectionFactory = null;
        }

        if (eglBase != null) {
            try {
                eglBase.release();
            } catch (Exception ignored) {
            }

            eglBase = null;
        }

        // These flags are reset, but cleanupDone stays true, so any later call to this method does
        // nothing.
        webRTCInitialized = false;

        cameraStarted = false;
    }

    @Override
    public void onBackPressed() {
        // While live, Back asks for confirmation as End Live does; otherwise media is released
        // before the default back handling closes the screen.
        if (isLive) {
            showEndLiveDialog();
        } else {
            cleanupWebRTC();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A live still running when the screen goes away ends as the End Live button ends it.
        if (isLive) {
            endLive();
        }

        // Drops any UI work still posted from socket or WebRTC threads before teardown.
        mainHandler.removeCallbacksAndMessages(null);

        // Unregistered here only if finishLiveWhenReady has not already done so, as tracked by
        // replayReceiverRegistered.
        if (replayReceiverRegistered) {
            try {
                unregisterReceiver(replayFinishedReceiver);
            } catch (Exception e) {
                Log.w("BondiReplay", "Receiver cleanup failed", e);
            }
            replayReceiverRegistered = false;
        }

        cleanupWebRTC();

        super.onDestroy();
    }

    /**
     * Prefers the signed-in Firebase user: its uid, and for the name its display name, else its
     * email, else a default. Without a signed-in user, both come from the USER_ID and USER_NAME
     * intent extras, and only the name gets a default; an empty id then makes onCreate close the
     * screen.
     */
    private void loadUserData() {
        FirebaseUser firebaseUser =
                auth.getCurrentUser();

        if (firebaseUser != null) {
            userId =
                    firebaseUser.getUid();

            if (
                    !TextUtils.isEmpty(
                            firebaseUser
                                    .getDisplayName()
                    )
            ) {
                userName =
                        firebaseUser
                                .getDisplayName();

            } else if (
                    !TextUtils.isEmpty(
                            firebaseUser
                                    .getEmail()
                    )
            ) {
                userName =
                        firebaseUser
                                .getEmail();

            } else {
                userName =
                        "Bondi User";
            }

        } else {
            userId =
                    getIntent()
                            .getStringExtra(
                                    "USER_ID"
                            );

            userName =
                    getIntent()
                            .getStringExtra(
                                    "USER_NAME"
                            );

            if (
                    TextUtils.isEmpty(
                            userName
                    )
            ) {
                userName =
                        "Bondi User";
            }
        }
    }

    private void showShortToast(String message) {
        Toast.makeText(
                this,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    private void showLongToast(String message) {
        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Per-viewer observer that ties WebRTC events to one viewer id. Local candidates go to that
     * viewer through the signalling socket, and a failed, disconnected or closed ICE state removes
     * the viewer's connection on the main thread. Other events are only logged or ignored.
     */
    private class BroadcasterPeerObserver
            implements PeerConnection.Observer {

        private final String viewerUserId;

        BroadcasterPeerObserver(
                String viewerUserId
        ) {
            this.viewerUserId =
                    viewerUserId;
        }

        @Override
        public void onSignalingChange(
                PeerConnection.SignalingState
                        signalingState
        ) {
            Log.d(
                    "BondiLive",
                    "Viewer " +
                            viewerUserId +
                            " signaling state: " +
                            signalingState
            );
        }

        @Override
        public void onIceConnectionChange(
                PeerConnection.IceConnectionState
                        iceConnectionState
        ) {
            Log.d(
                    "BondiLive",
                    "Viewer " +
                            viewerUserId +
                            " ICE state: " +
                            iceConnectionState
            );

            // All three end states remove the viewer, DISCONNECTED included, so a dropped
            // connection is torn down and the viewer needs a new join message to get a fresh
            // offer.
            if (
                    iceConnectionState ==
                            PeerConnection
                                    .IceConnectionState
                                    .FAILED ||
                            iceConnectionState ==
                                    PeerConnection
                                            .IceConnectionState
                                            .DISCONNECTED ||
                            iceConnectionState ==
                                    PeerConnection
                                            .IceConnectionState
                                            .CLOSED
            ) {
                Log.e(
                        "BondiLive",
                        "Viewer connection ended. State: " +
                                iceConnectionState
                );

                mainHandler.post(() ->
                        removeViewerConnection(
                                viewerUserId
                        )
                );
            }
        }

        @Override
        public void onIceConnectionReceivingChange(
                boolean receiving
        ) {
            Log.d(
                    "BondiLive",
                    "Viewer " +
                            viewerUserId +
                            " receiving: " +
                            receiving
            );
        }

        @Override
        public void onIceGatheringChange(
                PeerConnection.IceGatheringState
                        iceGatheringState
        ) {
            Log.d(
                    "BondiLive",
                    "Viewer " +
                            viewerUserId +
                            " ICE gathering: " +
                            iceGatheringState
            );
        }

        @Override
        public void onIceCandidate(
                IceCandidate iceCandidate
        ) {
            // A null candidate is skipped; each real one goes to this viewer at once rather than
            // in a batch.
            if (
                    iceCandidate == null
            ) return;

            Log.d(
                    "BondiLive",
                    "LOCAL ICE candidate for viewer " +
                            viewerUserId +
                            ": " +
                            iceCandidate.sdp
            );

            sendIceCandidate(
                    viewerUserId,
                    iceCandidate
            );
        }

        @Override
        public void onIceCandidatesRemoved(
                IceCandidate[] candidates
        ) {
            Log.d(
                    "BondiLive",
                    "ICE candidates removed for viewer: " +
                            viewerUserId
            );
        }

        @Override
        public void onAddStream(
                MediaStream mediaStream
        ) {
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
            Log.d(
                    "BondiLive",
                    "Renegotiation needed for viewer: " +
                            viewerUserId
            );
        }

        @Override
        public void onAddTrack(
                RtpReceiver rtpReceiver,
                MediaStream[] mediaStreams
        ) {
            Log.d(
                    "BondiLive",
                    "Track added for viewer: " +
                            viewerUserId
            );
        }

        @Override
        public void onTrack(
                RtpTransceiver transceiver
        ) {
            Log.d(
                    "BondiLive",
                    "Transceiver track event for viewer: " +
                            viewerUserId
            );
        }
    }
}
