/*
 * Stand-in for the WebRTC library's DataChannel: only the type named by PeerConnection.Observer; no data
 * channel is ever opened (no media).
 */
package org.webrtc;

public class DataChannel {

    private DataChannel() {
    }
}
