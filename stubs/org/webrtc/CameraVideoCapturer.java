/*
 * Stand-in for the WebRTC library's CameraVideoCapturer: a camera capturer that can switch between the
 * front and back device, no media.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
