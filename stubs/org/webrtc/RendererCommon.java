/*
 * Stand-in for the WebRTC library's RendererCommon: the renderer scaling types and events type, no media.
 */
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
