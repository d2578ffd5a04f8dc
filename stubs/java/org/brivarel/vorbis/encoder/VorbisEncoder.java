// Replacement for the outside Vorbis encoder library's VorbisEncoder: hands the PCM on to the native vorbis-encoder shim (stubs/native) over libvorbisenc.
package org.brivarel.vorbis.encoder;

/**
 * Ogg Vorbis encoder over the native vorbis-encoder library (libvorbisenc).
 */
public class VorbisEncoder {

    static {
        System.loadLibrary("vorbis-encoder");
    }

    private VorbisEncoder() {
    }

    /**
     * Encodes the PCM that encodeFeed delivers until its readPCMData ends, at an average bitrate in bits per second,
     * and blocks until done. Returns 0, or a negative value if the encoder could not start or a callback failed.
     */
    public static native int startEncodingWithBitrate(long sampleRate, long channels, long bitrate, EncodeFeed encodeFeed);
}
