/*
 * Stand-in for the WebRTC library's DefaultVideoEncoderFactory: names the codecs for the factory
 * builder, encodes nothing (no media).
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
