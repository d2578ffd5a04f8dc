// Replacement for the outside Vorbis encoder library's EncodeFeed: the callbacks VorbisEncoder reads PCM from and writes Ogg pages to.
package org.brivarel.vorbis.encoder;

/**
 * What VorbisEncoder pulls PCM from and pushes Ogg Vorbis pages to, with the calls it makes around an encoding.
 */
public interface EncodeFeed {

    /**
     * Fills pcmDataBuffer with up to amountToRead bytes of 16-bit little-endian interleaved PCM; 0 or less ends the
     * input.
     */
    long readPCMData(byte[] pcmDataBuffer, int amountToRead);

    /**
     * Takes amountToWrite bytes of the Ogg Vorbis stream (one Ogg page).
     */
    int writeVorbisData(byte[] vorbisData, int amountToWrite);

    /**
     * Called before the first read.
     */
    void start();

    /**
     * Called once the input has ended and the last page is written.
     */
    void stopEncoding();

    /**
     * Called last, when the encoding is over.
     */
    void stop();
}
