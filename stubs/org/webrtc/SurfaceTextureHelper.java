/*
 * Stand-in for the WebRTC library's SurfaceTextureHelper: the camera frame helper a capturer is
 * initialised with, no frames (no media).
 */
package org.webrtc;

public class SurfaceTextureHelper {

    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
