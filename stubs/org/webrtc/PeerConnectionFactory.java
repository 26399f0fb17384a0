/*
 * Stand-in for the WebRTC library's PeerConnectionFactory: makes peer connections, sources and tracks
 * that carry no media. initialize must come before the factory is built, and a disposed factory
 * refuses further work, as in the library.
 */
package org.webrtc;

import android.content.Context;

/**
 * Builds peer connections, sources and tracks once initialize has been called.
 */
public class PeerConnectionFactory {

    private static volatile boolean initialized;
    private boolean disposed;

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Builder() {
        }

        /**
         * This setter and both codec factory setters ignore their arguments, which the library
         * uses to build the factory.
         */
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
                        + "creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    /**
     * The options are ignored and nothing is loaded, whereas the library loads its native code
     * here.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            PeerConnection.Observer observer) {
        check();
        return observer == null ? null : new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        check();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        check();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        check();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        check();
        return new VideoTrack(id);
    }

    public void dispose() {
        disposed = true;
    }

    private void check() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
