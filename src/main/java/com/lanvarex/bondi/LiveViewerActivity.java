/*
 * Plays one live stream for a signed-in viewer: as a receive-only WebRTC session or, when a replay
 * URL is supplied, as a recorded video in a VideoView. onCreate checks the user and live ID, then
 * attaches a Realtime Database listener on liveStreams/<liveId>. That listener fills the title,
 * host name, viewer count and status, and closes the screen once the stream disappears or leaves
 * the "live" state. In live mode an OkHttp WebSocket carries JSON signaling: on open the viewer
 * registers, joins 300 ms later, answers the broadcaster's offer and trades ICE candidates, and
 * ViewerPeerObserver hands arriving tracks to the renderer. Socket callbacks run off the main
 * thread, so UI changes are posted through mainHandler; exitViewer and onDestroy send live_leave
 * before cleanupWebRTC tears everything down.
 */
package com.lanvarex.bondi;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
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
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Holds one viewing session; all socket and WebRTC state lives in fields so cleanupWebRTC can
 * release it from either exit path.
 */
public class LiveViewerActivity extends AppCompatActivity {

    /**
     * Passed to FirebaseDatabase.getInstance, so live metadata is read from this database instance
     * rather than the app's default one.
     */
    private static final String DATABASE_URL = "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/";
    /**
     * Signaling endpoint for the WebSocket; OkHttp accepts an https URL for a WebSocket request
     * and performs the upgrade handshake over it.
     */
    private static final String WEBSOCKET_URL = ServerSetting.url("https://live.example/ws/");

    private SurfaceViewRenderer remoteVideoView;
    private TextView liveTitleText;
    private TextView liveUserText;
    private TextView viewerCountText;
    private TextView statusText;

    private ImageButton closeButton;
    private ImageButton likeButton;
    private ImageButton sendButton;
    private EditText commentInput;

    private FirebaseAuth auth;

    private DatabaseReference liveReference;
    private ValueEventListener liveListener;

    private String userId;
    private String liveId;
    /**
     * Starts from the intent and is overwritten by whichever source reports it last: the database
     * userId field, a live_joined message, or an offer's sender. Answers and local ICE candidates
     * are addressed to it.
     */
    private String broadcasterId;

    private String replayUrl;
    /**
     * True exactly when the intent carries a non-empty REPLAY_URL. It picks the playback path in
     * onCreate and relaxes the status check in loadLiveInfo.
     */
    private boolean replayMode = false;
    private VideoView replayVideoView;

    private WebSocket webSocket;
    private OkHttpClient webSocketClient;

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;

    private EglBase eglBase;

    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;

    /**
     * Set in onOpen and cleared on closing, closed, failure or cleanup; every send method checks
     * it first, so nothing is written to a socket that is not open.
     */
    private boolean socketConnected = false;
    /**
     * Stops live_join from being sent twice. Also makes sendLiveLeave do nothing unless a join
     * actually went out.
     */
    private boolean joined = false;
    /**
     * Remote ICE candidates that arrive before the offer has been applied; flushed in arrival
     * order once setRemoteDescription succeeds.
     */
    private final List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();
    private boolean remoteDescriptionSet = false;

    /**
     * Bound to the main looper; socket and WebRTC callbacks use it for view updates, and onDestroy
     * clears everything still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_viewer);

        auth = FirebaseAuth.getInstance();

        // A missing user ends the screen before any field is set; onDestroy still runs afterwards,
        // and cleanupWebRTC skips its null fields.
        if (auth.getCurrentUser() == null) {
            Toast.makeText(this, "আগে Login করুন", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        userId = auth.getCurrentUser().getUid();
        liveId = getIntent().getStringExtra("LIVE_ID");
        broadcasterId = getIntent().getStringExtra("BROADCASTER_ID");

        replayUrl = getIntent().getStringExtra("REPLAY_URL");
        replayMode = !TextUtils.isEmpty(replayUrl);

        // Later socket handlers call liveId.equals(...) with no null check, relying on this guard.
        // Sockets are only opened after it passes.
        if (TextUtils.isEmpty(liveId)) {
            Toast.makeText(this, "Live ID পাওয়া যায়নি", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // initViews must run first; the other steps null-check the views it assigns, and
        // loadLiveInfo's callback writes into them.
        initViews();
        loadLiveInfo();
        setupButtons();

        // Replay and live are exclusive: in replay mode no socket is opened, so likes and comments
        // always hit the "no connection" branch.
        if (replayMode) {
            startReplayPlayback();
        } else {
            initializeWebRTC();
            connectWebSocket();
        }
    }

    /**
     * A view missing from the layout simply stays null; every later use of these fields checks for
     * null.
     */
    private void initViews() {
        remoteVideoView = findViewById(R.id.remoteVideoView);

        liveTitleText = findViewById(R.id.liveTitleText);
        liveUserText = findViewById(R.id.liveUserText);
        viewerCountText = findViewById(R.id.viewerCountText);
        statusText = findViewById(R.id.statusText);

        closeButton = findViewById(R.id.closeButton);
        likeButton = findViewById(R.id.likeButton);
        sendButton = findViewById(R.id.sendButton);
        commentInput = findViewById(R.id.commentInput);
    }

    private void setupButtons() {
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> exitViewer());
        }

        if (likeButton != null) {
            likeButton.setOnClickListener(view -> sendLiveLike());
        }

        if (sendButton != null) {
            sendButton.setOnClickListener(view -> sendLiveComment());
        }
    }

    /**
     * Swaps the WebRTC renderer for a platform VideoView that streams the replay URL with standard
     * playback controls.
     */
    private void startReplayPlayback() {
        if (remoteVideoView != null) {
            remoteVideoView.setVisibility(View.GONE);
        }

        // A repeat of the onCreate test, since replayMode already implies a non-empty URL; an
        // empty one ends the screen here.
        if (TextUtils.isEmpty(replayUrl)) {
            Toast.makeText(this, "Replay URL পাওয়া যায়নি", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            // The player is inserted into the renderer's own parent, so a renderer that is missing
            // or not inside a ViewGroup aborts replay.
            if (remoteVideoView == null || !(remoteVideoView.getParent() instanceof ViewGroup)) {
                Toast.makeText(this, "ভিডিও প্লেয়ার লেআউট পাওয়া যায়নি", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            ViewGroup parent = (ViewGroup) remoteVideoView.getParent();

            // The replay player takes the renderer's place and layout in the same parent
            replayVideoView = new VideoView(this);
            replayVideoView.setLayoutParams(remoteVideoView.getLayoutParams());

            // Inserting at the renderer's index puts the player exactly where the renderer sat.
            // For example, a renderer at index 2 gives the player index 2 and pushes the hidden
            // renderer to 3.
            int index = parent.indexOfChild(remoteVideoView);
            parent.addView(replayVideoView, Math.max(0, index));

            replayVideoView.setVisibility(View.VISIBLE);

            MediaController mediaController = new MediaController(this);
            // Anchoring the controller to the player makes the play, pause and seek bar appear
            // over the video.
            mediaController.setAnchorView(replayVideoView);

            replayVideoView.setMediaController(mediaController);
            replayVideoView.setVideoURI(Uri.parse(replayUrl));

            // Playback starts only once the media is prepared and runs once without looping; the
            // status label is set again here in case the database callback has not fired yet.
            replayVideoView.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.setLooping(false);
                replayVideoView.start();

                if (statusText != null) {
                    statusText.setText("▶ সংরক্ষিত লাইভ ভিডিও");
                }
            });

            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog and does not call a completion listener.
            replayVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                Toast.makeText(
                        LiveViewerActivity.this,
                        "ভিডিও চালানো যাচ্ছে না। replay URL/S3 permission পরীক্ষা করুন।",
                        Toast.LENGTH_LONG
                ).show();
                return true;
            });

        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Replay চালু করা যায়নি: " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * addValueEventListener delivers the current node at once and again on every change, so the
     * header stays current for as long as the listener is attached.
     */
    private void loadLiveInfo() {
        FirebaseDatabase database = FirebaseDatabase.getInstance(DATABASE_URL);

        liveReference = database
                .getReference()
                .child("liveStreams");

        liveReference
                .child(liveId)
                .addValueEventListener(liveListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // A deleted stream node ends the screen in both modes.
                        if (!snapshot.exists()) {
                            showLiveEndedAndExit("এই Live আর নেই");
                            return;
                        }

                        String status = snapshot.child("status").getValue(String.class);

                        // The comparison ignores case, so "LIVE" and "live" both pass, while
                        // "ended" or a missing status closes the viewer. In replay mode the status
                        // is not checked, so finished streams can still be watched.
                        if (!"live".equalsIgnoreCase(status) && !replayMode) {
                            showLiveEndedAndExit("এই Live শেষ হয়ে গেছে");
                            return;
                        }

                        String dbBroadcasterId = snapshot.child("userId").getValue(String.class);

                        // An empty or missing userId keeps the previous broadcasterId instead of
                        // clearing it.
                        if (!TextUtils.isEmpty(dbBroadcasterId)) {
                            broadcasterId = dbBroadcasterId;
                        }

                        String userName = snapshot.child("userName").getValue(String.class);

                        if (TextUtils.isEmpty(userName)) {
                            userName = "Bondi User";
                        }

                        String title = snapshot.child("title").getValue(String.class);

                        if (TextUtils.isEmpty(title)) {
                            title = "Bondi Live";
                        }

                        Long viewers = snapshot.child("viewers").getValue(Long.class);
                        // A missing viewers field shows as 0.
                        long viewerCount = viewers == null ? 0 : viewers;

                        if (liveUserText != null) {
                            liveUserText.setText(userName);
                        }

                        if (liveTitleText != null) {
                            liveTitleText.setText(title);
                        }

                        if (viewerCountText != null) {
                            viewerCountText.setText("👁 " + viewerCount);
                        }

                        if (statusText != null) {
                            statusText.setText(replayMode ? "▶ সংরক্ষিত লাইভ ভিডিও" : "🔴 LIVE");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Toast.makeText(
                                LiveViewerActivity.this,
                                "Live load error: " + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * The static initialize call must come before the factory builder. eglBase is shared by the
     * codec factories and the renderer so they all use one GL context. Any failure in here leaves
     * peerConnectionFactory null, and later offers are then ignored.
     */
    private void initializeWebRTC() {
        try {
            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(this)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions();

            PeerConnectionFactory.initialize(initializationOptions);

            eglBase = EglBase.create();

            // The two true flags turn on the Intel VP8 encoder and H.264 high profile. The viewer
            // only receives, but the encoder factory still takes part in codec negotiation.
            DefaultVideoEncoderFactory encoderFactory =
                    new DefaultVideoEncoderFactory(
                            eglBase.getEglBaseContext(),
                            true,
                            true
                    );

            DefaultVideoDecoderFactory decoderFactory =
                    new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

            peerConnectionFactory =
                    PeerConnectionFactory.builder()
                            .setVideoEncoderFactory(encoderFactory)
                            .setVideoDecoderFactory(decoderFactory)
                            .createPeerConnectionFactory();

            if (remoteVideoView != null) {
                // The null events argument means no first-frame or resolution callbacks.
                // SCALE_ASPECT_FILL below fills the view and crops whatever overflows the aspect
                // ratio.
                remoteVideoView.init(eglBase.getEglBaseContext(), null);
                remoteVideoView.setEnableHardwareScaler(true);
                remoteVideoView.setMirror(false);
                remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                remoteVideoView.setVisibility(View.VISIBLE);
            }

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Routes the incoming stream's sound to the loudspeaker; cleanupWebRTC turns the
            // speaker back off.
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMicrophoneMute(false);
            }

        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "WebRTC initialize error: " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void connectWebSocket() {
        // A read timeout of 0 disables it, so a quiet stretch with no signaling messages never
        // drops the socket; connect and write stay limited to 30 seconds.
        webSocketClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(WEBSOCKET_URL)
                .build();

        webSocket = webSocketClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Must be set before sendRegister, whose guard would otherwise skip the message.
                socketConnected = true;

                mainHandler.post(() -> {
                    if (statusText != null) {
                        statusText.setText("Connecting Live...");
                    }
                });

                // Registration goes out at once on the OkHttp thread. The join is posted 300 ms
                // later to the main thread, so the server sees register before live_join.
                sendRegister();

                // If the socket fails within those 300 ms, socketConnected is false and joinLive
                // returns without sending.
                mainHandler.postDelayed(
                        LiveViewerActivity.this::joinLive,
                        300
                );
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Runs on OkHttp's reader thread; each handler posts its own view changes through
                // mainHandler.
                handleSocketMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                socketConnected = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                socketConnected = false;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                socketConnected = false;

                mainHandler.post(() -> {
                    if (statusText != null) {
                        statusText.setText("Live connection failed");
                    }
                });
            }
        });
    }

    private void sendRegister() {
        if (!socketConnected || webSocket == null || TextUtils.isEmpty(userId)) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "register");
            json.put("userId", userId);

            webSocket.send(json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The joined flag makes this a one-shot per connection; it is set only after send returns
     * without throwing.
     */
    private void joinLive() {
        if (!socketConnected || webSocket == null || joined || TextUtils.isEmpty(liveId)) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "live_join");
            json.put("liveId", liveId);
            json.put("userId", userId);

            webSocket.send(json.toString());
            joined = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * optString returns "" for a missing type, which falls to the default branch. Malformed JSON
     * is caught and only logged, so one bad frame does not stop later messages.
     */
    private void handleSocketMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String type = json.optString("type");

            switch (type) {
                case "live_joined":
                    handleLiveJoined(json);
                    break;

                case "webrtc_offer":
                    handleOffer(json);
                    break;

                case "webrtc_ice":
                    handleRemoteIce(json);
                    break;

                case "live_viewer_count":
                    handleViewerCount(json);
                    break;

                case "live_ended":
                    handleLiveEnded(json);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message for another stream is ignored. A missing liveId becomes "", which never equals the
     * non-empty liveId checked in onCreate.
     */
    private void handleLiveJoined(JSONObject json) {
        String joinedLiveId = json.optString("liveId");

        if (!liveId.equals(joinedLiveId)) {
            return;
        }

        String joinedBroadcasterId = json.optString("broadcasterId");

        if (!TextUtils.isEmpty(joinedBroadcasterId)) {
            broadcasterId = joinedBroadcasterId;
        }

        // The server's count replaces the one from the database, with 0 when the field is absent;
        // whichever source updates last stays on screen.
        int count = json.optInt("count", 0);
        updateViewerCount(count);

        mainHandler.post(() -> {
            if (statusText != null) {
                statusText.setText("🔴 LIVE");
            }
        });
    }

    /**
     * Applies the broadcaster's SDP offer and, once it is accepted, starts the answer. Everything
     * here runs on the socket thread.
     */
    private void handleOffer(JSONObject json) {
        try {
            String offerLiveId = json.optString("liveId");

            if (!liveId.equals(offerLiveId)) {
                return;
            }

            // The sender may be named under either key; fromUserId wins when both exist, and an
            // empty result keeps the current broadcasterId.
            String fromUserId = json.optString("fromUserId");

            if (TextUtils.isEmpty(fromUserId)) {
                fromUserId = json.optString("senderUserId");
            }

            if (!TextUtils.isEmpty(fromUserId)) {
                broadcasterId = fromUserId;
            }

            // An offer with no SDP is dropped before any peer connection is created.
            String sdp = json.optString("sdp");

            if (TextUtils.isEmpty(sdp)) {
                return;
            }

            // Creates the connection only once; a second offer is applied to the same
            // PeerConnection.
            createViewerPeerConnection();

            if (peerConnection == null) {
                return;
            }

            SessionDescription remoteDescription =
                    new SessionDescription(
                            SessionDescription.Type.OFFER,
                            sdp
                    );

            peerConnection.setRemoteDescription(
                    new SimpleSdpObserver() {
                        // The flag is set before the flush, so candidates that arrive from now on
                        // go straight in. The queued ones are then added and the answer is created
                        // last.
                        @Override
                        public void onSetSuccess() {
                            synchronized (pendingRemoteCandidates) {
                                remoteDescriptionSet = true;
                                addPendingIceCandidates();
                            }
                            createAnswer();
                        }

                        @Override
                        public void onSetFailure(String error) {
                            mainHandler.post(() -> Toast.makeText(
                                    LiveViewerActivity.this,
                                    "Remote SDP error: " + error,
                                    Toast.LENGTH_LONG
                            ).show());
                        }
                    },
                    remoteDescription
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when a connection already exists. It also returns without creating one if
     * WebRTC setup failed, which leaves handleOffer to drop the offer.
     */
    private void createViewerPeerConnection() {
        if (peerConnection != null) {
            return;
        }

        if (peerConnectionFactory == null) {
            return;
        }

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        iceServers.add(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                        .createIceServer()
        );

        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(iceServers);

        // With Unified Plan, remote media is reported per track through onTrack rather than as
        // whole streams.
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = peerConnectionFactory.createPeerConnection(
                configuration,
                new ViewerPeerObserver()
        );

        if (peerConnection == null) {
            mainHandler.post(() -> Toast.makeText(
                    LiveViewerActivity.this,
                    "PeerConnection তৈরি হয়নি",
                    Toast.LENGTH_LONG
            ).show());
        }
    }

    /**
     * Answers with empty constraints; the receive directions come from the broadcaster's offer.
     */
    private void createAnswer() {
        if (peerConnection == null) {
            return;
        }

        MediaConstraints constraints = new MediaConstraints();

        peerConnection.createAnswer(
                new SimpleSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (peerConnection == null) {
                            return;
                        }

                        // The local-description result is ignored and the answer goes out straight
                        // away. Setting it also starts local ICE gathering, whose candidates leave
                        // through onIceCandidate.
                        peerConnection.setLocalDescription(
                                new SimpleSdpObserver(),
                                sessionDescription
                        );

                        sendAnswer(sessionDescription);
                    }

                    @Override
                    public void onCreateFailure(String error) {
                        mainHandler.post(() -> Toast.makeText(
                                LiveViewerActivity.this,
                                "Answer error: " + error,
                                Toast.LENGTH_LONG
                        ).show());
                    }
                },
                constraints
        );
    }

    /**
     * The answer is silently dropped if the socket is down or no broadcaster is known yet; it is
     * not retried.
     */
    private void sendAnswer(SessionDescription answer) {
        if (!socketConnected || webSocket == null || TextUtils.isEmpty(broadcasterId)) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "webrtc_answer");
            json.put("liveId", liveId);
            json.put("fromUserId", userId);
            json.put("targetUserId", broadcasterId);
            json.put("sdp", answer.description);

            webSocket.send(json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Candidates are sent nested under "candidate" with sdpMid, sdpMLineIndex and sdp keys, the
     * same shape handleRemoteIce reads first.
     */
    private void sendIceCandidate(IceCandidate candidate) {
        if (!socketConnected || webSocket == null || TextUtils.isEmpty(broadcasterId)) {
            return;
        }

        try {
            JSONObject candidateJson = new JSONObject();
            candidateJson.put("sdpMid", candidate.sdpMid);
            candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
            candidateJson.put("sdp", candidate.sdp);

            JSONObject json = new JSONObject();
            json.put("type", "webrtc_ice");
            json.put("liveId", liveId);
            json.put("fromUserId", userId);
            json.put("targetUserId", broadcasterId);
            json.put("candidate", candidateJson);

            webSocket.send(json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a remote candidate for this stream in either wire shape and passes it on to be
     * applied or queued.
     */
    private void handleRemoteIce(JSONObject json) {
        try {
            String iceLiveId = json.optString("liveId");

            if (!liveId.equals(iceLiveId)) {
                return;
            }

            // Candidate may come nested under "candidate" or as flat fields
            JSONObject candidateJson = json.optJSONObject("candidate");

            if (candidateJson != null) {
                // A null default keeps sdpMid null when the key is absent; a missing line index
                // becomes 0 and a missing sdp drops the candidate.
                String sdpMid = candidateJson.optString("sdpMid", null);
                int sdpMLineIndex = candidateJson.optInt("sdpMLineIndex", 0);
                String candidate = candidateJson.optString("sdp", "");

                if (TextUtils.isEmpty(candidate)) {
                    return;
                }

                addIceCandidateOrQueue(
                        new IceCandidate(
                                sdpMid,
                                sdpMLineIndex,
                                candidate
                        )
                );

                return;
            }

            // Flat form: when "candidate" is a string, optJSONObject returns null and the code
            // lands here. For example {"liveId":…, "candidate":"candidate:…", "sdpMid":"0",
            // "sdpMLineIndex":0} is read from top-level keys.
            String sdpMid = json.optString("sdpMid", null);
            int sdpMLineIndex = json.optInt("sdpMLineIndex", 0);
            String candidate = json.optString("candidate", "");

            if (TextUtils.isEmpty(candidate)) {
                return;
            }

            addIceCandidateOrQueue(
                    new IceCandidate(
                            sdpMid,
                            sdpMLineIndex,
                            candidate
                    )
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Candidates that arrive before the remote description is set are queued
    private void addIceCandidateOrQueue(IceCandidate candidate) {
        // Both conditions are needed. Before an offer there is no connection, and between its
        // creation and setRemoteDescription success the connection exists but cannot take
        // candidates yet.
        synchronized (pendingRemoteCandidates) {
            if (peerConnection != null && remoteDescriptionSet) {
                peerConnection.addIceCandidate(candidate);
            } else {
                pendingRemoteCandidates.add(candidate);
            }
        }
    }

    /**
     * Called only from the remote-description success callback; adds the queued candidates in
     * arrival order, then empties the queue so none is added twice.
     */
    private void addPendingIceCandidates() {
        if (peerConnection == null) {
            return;
        }

        synchronized (pendingRemoteCandidates) {
            if (pendingRemoteCandidates.isEmpty()) {
                return;
            }

            for (IceCandidate candidate : pendingRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }

            pendingRemoteCandidates.clear();
        }
    }

    /**
     * Updates the counter only for this stream's liveId; a missing count shows 0.
     */
    private void handleViewerCount(JSONObject json) {
        String countLiveId = json.optString("liveId");

        if (!liveId.equals(countLiveId)) {
            return;
        }

        int count = json.optInt("count", 0);
        updateViewerCount(count);
    }

    /**
     * Posted because callers run on the socket thread.
     */
    private void updateViewerCount(int count) {
        mainHandler.post(() -> {
            if (viewerCountText != null) {
                viewerCountText.setText("👁 " + count);
            }
        });
    }

    /**
     * The exit is posted because showLiveEndedAndExit shows a toast and calls finish, which belong
     * on the main thread.
     */
    private void handleLiveEnded(JSONObject json) {
        String endedLiveId = json.optString("liveId");

        if (!liveId.equals(endedLiveId)) {
            return;
        }

        mainHandler.post(() -> showLiveEndedAndExit("Live শেষ হয়েছে"));
    }

    private void showLiveEndedAndExit(String message) {
        // Both the database listener and a live_ended message can report the end; only the first
        // produces a toast and finish, and the second returns here.
        if (isFinishing()) {
            return;
        }

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();

        finish();
    }

    /**
     * Requires an open socket. In replay mode none is ever opened, so this always shows the toast.
     */
    private void sendLiveLike() {
        if (!socketConnected || webSocket == null) {
            Toast.makeText(
                    this,
                    "Live connection নেই",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "live_like");
            json.put("liveId", liveId);
            json.put("userId", userId);

            webSocket.send(json.toString());

            if (likeButton != null) {
                // Dims the button to half opacity for 200 ms as tap feedback; onDestroy removes
                // the restore callback if the screen closes first.
                likeButton.setAlpha(0.5f);

                mainHandler.postDelayed(
                        () -> {
                            if (likeButton != null) {
                                likeButton.setAlpha(1f);
                            }
                        },
                        200
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendLiveComment() {
        if (commentInput == null) {
            return;
        }

        // The text is trimmed first, so input of only spaces becomes empty and is dropped
        // silently, before the connection check.
        String message = commentInput.getText().toString().trim();

        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (!socketConnected || webSocket == null) {
            Toast.makeText(
                    this,
                    "Live connection নেই",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "live_chat");
            json.put("liveId", liveId);
            json.put("userId", userId);
            json.put("message", message);

            webSocket.send(json.toString());

            // The input is cleared only after send returns, so text stays in place if building the
            // message threw.
            commentInput.setText("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendLiveLeave() {
        if (!socketConnected || webSocket == null || !joined || TextUtils.isEmpty(liveId)) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "live_leave");
            json.put("liveId", liveId);
            json.put("userId", userId);

            webSocket.send(json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // joined is cleared even when the send threw, so a leave is attempted at most once per
        // join.
        joined = false;
    }

    /**
     * The leave must go out before cleanup, because cleanupWebRTC closes the socket and clears
     * socketConnected, which would make sendLiveLeave return early.
     */
    private void exitViewer() {
        sendLiveLeave();
        cleanupWebRTC();
        finish();
    }

    /**
     * Can be reached from onAddStream, onAddTrack and onTrack. The latest track is stored so
     * cleanup can detach it, and the sink is added on the main thread.
     */
    private void attachRemoteVideo(VideoTrack track) {
        if (track == null) {
            return;
        }

        remoteVideoTrack = track;
        track.setEnabled(true);

        mainHandler.post(() -> {
            if (remoteVideoView != null) {
                remoteVideoView.setVisibility(View.VISIBLE);
                track.addSink(remoteVideoView);
            }

            if (statusText != null) {
                statusText.setText("🔴 LIVE");
            }
        });
    }

    /**
     * Releases in dependency order: the video sink before the renderer, the peer connection before
     * its factory, the renderer before the EGL context. Each block nulls its field, so a second
     * call from onDestroy skips what is already gone.
     */
    private void cleanupWebRTC() {
        if (remoteVideoTrack != null && remoteVideoView != null) {
            try {
                remoteVideoTrack.removeSink(remoteVideoView);
            } catch (Exception ignored) {
            }
        }

        remoteVideoTrack = null;
        remoteAudioTrack = null;

        if (peerConnection != null) {
            try {
                // close ends the session first, then dispose frees the native object; the field is
                // nulled so later callbacks and calls see no connection.
                peerConnection.close();
            } catch (Exception ignored) {
            }

            try {
                peerConnection.dispose();
            } catch (Exception ignored) {
            }

            peerConnection = null;
        }

        // Resetting the queue and flag means a later connection would start by queuing candidates
        // again.
        pendingRemoteCandidates.clear();
        remoteDescriptionSet = false;

        if (webSocket != null) {
            try {
                // Code 1000 is the normal-closure status of the WebSocket protocol.
                webSocket.close(1000, "Viewer closed");
            } catch (Exception ignored) {
            }

            webSocket = null;
        }

        socketConnected = false;

        if (webSocketClient != null) {
            try {
                // Shutting down the dispatcher's executor lets OkHttp's worker threads end once
                // idle instead of lingering after the screen is gone.
                webSocketClient.dispatcher().executorService().shutdown();
            } catch (Exception ignored) {
            }

            webSocketClient = null;
        }

        if (remoteVideoView != null) {
            try {
                // Released before eglBase because the renderer draws with that context.
                remoteVideoView.release();
            } catch (Exception ignored) {
            }
        }

        if (eglBase != null) {
            try {
                eglBase.release();
            } catch (Exception ignored) {
            }

            eglBase = null;
        }

        // Undoes the loudspeaker routing set up in initializeWebRTC.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (audioManager != null) {
            try {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignored) {
            }
        }

        // Disposed last, after the peer connection that was created from it.
        if (peerConnectionFactory != null) {
            try {
                peerConnectionFactory.dispose();
            } catch (Exception ignored) {
            }

            peerConnectionFactory = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: leave, clean up, finish.
        exitViewer();
    }

    @Override
    protected void onDestroy() {
        if (replayVideoView != null) {
            try {
                replayVideoView.stopPlayback();
            } catch (Exception ignored) {
            }
        }

        // Drops pending work such as the delayed joinLive, the like-button restore and queued view
        // updates, so none runs after destruction.
        mainHandler.removeCallbacksAndMessages(null);

        // Covers a close that did not go through exitViewer. After exitViewer, joined and
        // socketConnected are already false, so this returns at once.
        sendLiveLeave();
        cleanupWebRTC();

        if (liveReference != null && liveListener != null && !TextUtils.isEmpty(liveId)) {
            liveReference.child(liveId).removeEventListener(liveListener);
        }

        super.onDestroy();
    }

    /**
     * Reacts only to ICE connection state, local candidates and incoming tracks; every other
     * callback is left empty.
     */
    private class ViewerPeerObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            mainHandler.post(() -> {
                if (statusText == null) {
                    return;
                }

                // CONNECTED or COMPLETED shows LIVE, CHECKING shows connecting and FAILED shows
                // failure; states such as DISCONNECTED or CLOSED leave the label as it is.
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED
                        || iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                    statusText.setText("🔴 LIVE");
                }

                if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
                    statusText.setText("Connecting video...");
                }

                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    statusText.setText("Video connection failed");
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Local candidates are forwarded at once and never queued; one produced while
            // broadcasterId is empty or the socket is closed is lost.
            sendIceCandidate(iceCandidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // Stream-based callback: only the first video track and the first audio track of the
            // stream are used.
            if (mediaStream == null) {
                return;
            }

            if (mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
                attachRemoteVideo(mediaStream.videoTracks.get(0));
            }

            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                // Audio needs no sink; the track is enabled and kept in a field that cleanup
                // clears.
                remoteAudioTrack = mediaStream.audioTracks.get(0);
                remoteAudioTrack.setEnabled(true);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(
                RtpReceiver rtpReceiver,
                MediaStream[] mediaStreams
        ) {
            // Handles the receiver-based callback the same way as the stream one, by checking the
            // track's runtime type.
            if (rtpReceiver == null) {
                return;
            }

            if (rtpReceiver.track() instanceof VideoTrack) {
                attachRemoteVideo((VideoTrack) rtpReceiver.track());
            }

            if (rtpReceiver.track() instanceof AudioTrack) {
                remoteAudioTrack = (AudioTrack) rtpReceiver.track();
                remoteAudioTrack.setEnabled(true);
            }
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            if (transceiver == null) {
                return;
            }

            // Under Unified Plan, remote media is reported through this callback; a transceiver
            // without a receiver carries nothing to play.
            if (transceiver.getReceiver() == null) {
                return;
            }

            if (transceiver.getReceiver().track() instanceof VideoTrack) {
                attachRemoteVideo((VideoTrack) transceiver.getReceiver().track());
            }

            if (transceiver.getReceiver().track() instanceof AudioTrack) {
                remoteAudioTrack = (AudioTrack) transceiver.getReceiver().track();
                remoteAudioTrack.setEnabled(true);
            }
        }
    }

    /**
     * No-op base for the SDP callbacks; the anonymous subclasses above override only the success
     * or failure method they need.
     */
    private static class SimpleSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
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
