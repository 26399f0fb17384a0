/*
 * Stand-in for the WebRTC library's MediaStream: the remote tracks grouped under one stream id, no media.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream() {
    }
}
