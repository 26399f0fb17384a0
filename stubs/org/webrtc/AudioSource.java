/*
 * Stand-in for the WebRTC library's AudioSource: the microphone source of an audio track, no media.
 */
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
