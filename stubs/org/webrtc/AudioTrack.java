/*
 * Stand-in for the WebRTC library's AudioTrack: a local or remote audio track with no media.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id, AUDIO);
    }
}
