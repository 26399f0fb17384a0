/*
 * Stand-in for the WebRTC library's RtpTransceiver: the receiving side of one remote track, no media.
 */
package org.webrtc;

public class RtpTransceiver {

    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
