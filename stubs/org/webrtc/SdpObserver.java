/*
 * Stand-in for the WebRTC library's SdpObserver: results of creating and setting descriptions, no media.
 */
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
