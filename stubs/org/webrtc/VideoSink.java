/*
 * Stand-in for the WebRTC library's VideoSink: the type of a frame consumer; no frames exist (no media).
 */
package org.webrtc;

public interface VideoSink {
}
