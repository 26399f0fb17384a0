/*
 * Stand-in for the WebRTC library's Camera2Enumerator: a device with one front camera ("camera-front")
 * and one back camera ("camera-back"); its capturers start, stop and switch between them, no media.
 * Switch results are posted to the main looper.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {

    private static final String FRONT = "camera-front";
    private static final String BACK = "camera-back";

    /**
     * The context is ignored and the two fixed names are always reported, unlike the library,
     * which reads the device's real camera ids through it.
     */
    public Camera2Enumerator(Context context) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    /**
     * The events handler is dropped, so no camera open, error or freeze events reach it, unlike
     * the library's capturer.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName);
    }

    /** One camera session: must be initialised before it starts; switching needs it running. */
    private static class Capturer implements CameraVideoCapturer {
        private String deviceName;
        private boolean initialized;
        private boolean capturing;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
                Context applicationContext, CapturerObserver capturerObserver) {
            initialized = true;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (!initialized) {
                throw new IllegalStateException("CameraCapturer must be initialized before startCapture");
            }
            capturing = true;
        }

        @Override
        public synchronized void stopCapture() {
            capturing = false;
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public synchronized void switchCamera(CameraSwitchHandler handler) {
            final String error = capturing ? null : "switchCamera: camera is not running.";
            if (error == null) {
                deviceName = FRONT.equals(deviceName) ? BACK : FRONT;
            }
            final boolean front = FRONT.equals(deviceName);
            if (handler != null) {
                PeerConnection.post(() -> {
                    if (error == null) {
                        handler.onCameraSwitchDone(front);
                    } else {
                        handler.onCameraSwitchError(error);
                    }
                });
            }
        }
    }
}
