/*
 * Stand-in for the WebRTC library's MediaStreamTrack: id, kind and enabled flag of a track that carries
 * no media; any use after dispose throws, as in the library.
 */
package org.webrtc;

public class MediaStreamTrack {

    static final String AUDIO = "audio";
    static final String VIDEO = "video";

    final String id;
    final String kind;
    private boolean enabled = true;
    boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        check();
        return id;
    }

    public String kind() {
        check();
        return kind;
    }

    public boolean enabled() {
        check();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        check();
        enabled = enable;
        return true;
    }

    public void dispose() {
        check();
        disposed = true;
    }

    void check() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
