/*
 * Wraps a native Opus decoder from OpusUtils.getInstance(): create builds a 16 kHz decoder, decode
 * turns one compressed packet into interleaved 16-bit PCM, and release frees the handle. More than
 * two channels selects the multistream create, decode and destroy calls, so channels must stay
 * fixed while the handle lives.
 */
package app.recorder;

import com.torsatec.penblesdk.utils.OpusUtils;

import java.util.Arrays;

public class OpusDecoder {

    private OpusUtils utils;
    private long decoderHandle;
    private int channels;

    private OpusDecoder(int sampleRateInHz, int channels) {
        utils = OpusUtils.getInstance();
        this.channels = channels;
        if (channels > 2) {
            decoderHandle = utils.createMsDecoder(sampleRateInHz, channels);
        } else {
            decoderHandle = utils.createDecoder(sampleRateInHz, channels);
        }
    }

    public static OpusDecoder create(int channels) {
        return new OpusDecoder(16000, channels);
    }

    public short[] decode(byte[] input) {
        // Room for four samples per input byte, e.g. 60 bytes give 240 shorts; the copy below
        // never exceeds this length.
        short[] pcmData = new short[input.length * 4];
        int result = 0;
        if (channels <= 2) {
            result = utils.decode(decoderHandle, input, pcmData);
        } else {
            result = utils.decodeMs(decoderHandle, input, pcmData);
        }
        if (result > 0) {
            // Opus reports decoded samples per channel; keep only the interleaved samples written.
            return Arrays.copyOf(pcmData, Math.min(result * channels, pcmData.length));
        }
        return new short[0];
    }

    public void release() {
        if (utils != null && decoderHandle >= 0L) {
            if (channels > 2) {
                utils.destroyMsDecoder(decoderHandle);
            } else {
                utils.destroyDecoder(decoderHandle);
            }
        }
        utils = null;
    }
}
