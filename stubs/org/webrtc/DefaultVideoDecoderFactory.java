/*
 * Stand-in for the WebRTC library's DefaultVideoDecoderFactory: names the codecs for the factory
 * builder, decodes nothing (no media).
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
