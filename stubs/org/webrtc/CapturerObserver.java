/*
 * Stand-in for the WebRTC library's CapturerObserver: where a capturer would hand its frames; no frames
 * exist (no media).
 */
package org.webrtc;

public interface CapturerObserver {
}
