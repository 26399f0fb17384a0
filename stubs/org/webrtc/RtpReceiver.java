/*
 * Stand-in for the WebRTC library's RtpReceiver: holds the remote track named in the remote SDP, no media.
 */
package org.webrtc;

public class RtpReceiver {

    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
