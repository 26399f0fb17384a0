/*
 * Stand-in for the WebRTC library's PeerConnection: offer/answer and ICE signalling with no media and no
 * network. Offers and answers carry a text SDP naming the local tracks, one line
 * "a=track:<kind> <trackId> <streamId>" per track ("-" when it has no stream). Setting the first local
 * description gathers one host candidate on 127.0.0.1; once both descriptions are set, ICE reports
 * CHECKING then CONNECTED. The tracks named in the remote SDP arrive as remote tracks through onTrack
 * (Unified Plan) and onAddTrack, and through onAddStream when they name a stream. Results and events
 * are posted to the main looper, never made inside the call; close reports CLOSED before it returns
 * when called on the main thread (the library's close blocks until its observer has been told).
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps its own signalling, gathering and ICE state, which it changes only on the main looper,
 * apart from the closed, disposed and pending flags that any thread may set. Every description
 * passes through apply, and the instance number gives each connection its own SDP origin and
 * candidate port.
 */
public class PeerConnection {

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        private final List<String> urls;
        private final String username;
        private final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final RTCConfiguration config;
    private final Observer observer;
    /**
     * Counts connections from 1, so the first gets origin 1001 and port 50001, and the second 1002
     * and 50002; the library picks real ports from the device's network interfaces instead.
     */
    private final int number = COUNT.incrementAndGet();
    private final List<MediaStreamTrack> localTracks = new CopyOnWriteArrayList<>();
    private final Map<String, RtpReceiver> receivers = new HashMap<>();
    private final Map<String, MediaStream> streams = new HashMap<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean negotiationPending;
    private volatile boolean closed;
    private volatile boolean disposed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /**
     * Returns nothing and takes no stream ids, unlike the library's addTrack, which returns the
     * RtpSender it makes.
     */
    public void addTrack(MediaStreamTrack track) {
        check();
        track.check();
        if (closed || localTracks.contains(track)) {
            throw new IllegalStateException("C++ addTrack failed.");
        }
        localTracks.add(track);
        if (!negotiationPending) {
            negotiationPending = true;
            post(() -> {
                negotiationPending = false;
                if (!closed && !disposed) {
                    observer.onRenegotiationNeeded();
                }
            });
        }
    }

    /**
     * The constraints are ignored here and in createAnswer, unlike the library, which applies them
     * to the description it creates.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        check();
        post(() -> {
            if (disposed) {
                return;
            }
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        check();
        post(() -> {
            if (disposed) {
                return;
            }
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + stateName());
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        check();
        post(() -> apply(true, sdpObserver, sdp));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        check();
        post(() -> apply(false, sdpObserver, sdp));
    }

    /** Accepted once a remote description is set, as in the library; nothing is probed. */
    public boolean addIceCandidate(IceCandidate candidate) {
        check();
        return !closed && remoteDescription != null && candidate != null && candidate.sdp != null
                && candidate.sdp.startsWith("candidate:");
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        Runnable report = () -> {
            signalingState = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
        } else {
            post(report);
        }
    }

    public void dispose() {
        check();
        close();
        disposed = true;
        for (RtpReceiver receiver : receivers.values()) {
            if (!receiver.track().disposed) {
                receiver.track().dispose();
            }
        }
    }

    private void apply(boolean local, SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return;
        }
        SessionDescription.Type type = sdp == null ? null : sdp.type;
        SignalingState next = null;
        if (!closed && type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE
                || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER))) {
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (!closed && type == SessionDescription.Type.ANSWER
                && signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            next = SignalingState.STABLE;
        }
        String prefix = "Failed to set " + (local ? "local " : "remote ")
                + (type == null ? "" : type.canonicalForm() + " ") + "sdp: ";
        // Only the "v=0" prefix is checked, unlike the library, which parses the whole SDP and
        // rejects malformed text.
        if (type == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure(prefix + "SessionDescription is NULL or invalid.");
            return;
        }
        if (next == null) {
            sdpObserver.onSetFailure(prefix + "Called in wrong state: " + stateName());
            return;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
        if (!local) {
            addRemoteTracks(sdp.description);
        }
        sdpObserver.onSetSuccess();
        if (local && gatheringState == IceGatheringState.NEW) {
            gatheringState = IceGatheringState.GATHERING;
            post(this::gather);
        }
        if (next == SignalingState.STABLE && localDescription != null && remoteDescription != null
                && iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CHECKING;
            post(() -> {
                if (!closed && !disposed) {
                    reportIce(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
                    post(() -> {
                        if (!closed && !disposed) {
                            reportIce(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
                        }
                    });
                }
            });
        }
    }

    private void gather() {
        if (closed || disposed) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // One fixed loopback host candidate stands for the whole gathering; the library probes
        // interfaces and, where STUN or TURN servers are configured, adds reflexive and relay
        // candidates.
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + number) + " typ host"));
        if (config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
            gatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private void reportIce(IceConnectionState ice, PeerConnectionState state) {
        iceState = ice;
        observer.onIceConnectionChange(ice);
        observer.onConnectionChange(state);
    }

    /** New "a=track:" lines become remote tracks; streams are grouped by stream id. */
    private void addRemoteTracks(String sdp) {
        List<MediaStream> added = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            String[] f = line.startsWith("a=track:") ? line.substring(8).trim().split("\\s+") : new String[0];
            String key = f.length < 2 ? null : f[0] + " " + f[1];
            if (key == null || receivers.containsKey(key)
                    || !(MediaStreamTrack.AUDIO.equals(f[0]) || MediaStreamTrack.VIDEO.equals(f[0]))) {
                continue;
            }
            MediaStreamTrack track = MediaStreamTrack.VIDEO.equals(f[0]) ? new VideoTrack(f[1]) : new AudioTrack(f[1]);
            RtpReceiver receiver = new RtpReceiver(track);
            receivers.put(key, receiver);
            List<MediaStream> trackStreams = new ArrayList<>();
            for (int i = 2; i < f.length; i++) {
                if (f[i].equals("-")) {
                    continue;
                }
                MediaStream stream = streams.get(f[i]);
                if (stream == null) {
                    stream = new MediaStream();
                    streams.put(f[i], stream);
                    added.add(stream);
                }
                if (track instanceof VideoTrack) {
                    stream.videoTracks.add((VideoTrack) track);
                } else {
                    stream.audioTracks.add((AudioTrack) track);
                }
                trackStreams.add(stream);
            }
            if (config.sdpSemantics == SdpSemantics.UNIFIED_PLAN) {
                observer.onTrack(new RtpTransceiver(receiver));
            }
            observer.onAddTrack(receiver, trackStreams.toArray(new MediaStream[0]));
        }
        for (MediaStream stream : added) {
            observer.onAddStream(stream);
        }
    }

    private String localSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(1000 + number)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStreamTrack track : localTracks) {
            sdp.append("a=track:").append(track.kind).append(' ').append(track.id).append(" -\r\n");
        }
        return sdp.toString();
    }

    private String stateName() {
        return (closed ? SignalingState.CLOSED : signalingState).name().toLowerCase(Locale.US);
    }

    private void check() {
        if (disposed) {
            throw new IllegalStateException("PeerConnection has been disposed.");
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
