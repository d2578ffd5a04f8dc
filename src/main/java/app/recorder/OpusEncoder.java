/*
 * Wraps a native Opus encoder from OpusUtils.getInstance(): create builds a 16 kHz encoder at
 * complexity 3, encode compresses one PCM frame into a byte array trimmed to the encoded length,
 * and release frees the handle. As with decoding, more than two channels picks the multistream
 * calls, so channels must not change after construction.
 */
package app.recorder;

import android.util.Log;

import com.torsatec.penblesdk.utils.OpusUtils;

public class OpusEncoder {

    private OpusUtils utils;
    private long encoderHandle;
    private int channels = 1;

    private OpusEncoder(int sampleRateInHz, int channels, int complexity) {
        utils = OpusUtils.getInstance();
        this.channels = channels;
        if (channels > 2) {
            encoderHandle = utils.createMsEncoder(sampleRateInHz, channels, complexity);
        } else {
            encoderHandle = utils.createEncoder(sampleRateInHz, channels, complexity);
        }
    }

    public static OpusEncoder create(int channels) {
        return new OpusEncoder(16000, channels, 3);
    }

    public byte[] encode(short[] input) {
        // Room for one byte per four samples, e.g. a 320-sample frame gets 80 bytes.
        byte[] result = new byte[input.length / 4];
        int retLen = -1;
        if (channels <= 2) {
            retLen = utils.encode(encoderHandle, input, 0, result);
        } else {
            retLen = utils.encodeMs(encoderHandle, input, 0, result);
        }
        Log.d("OpusEncode","encode result: "+ retLen);
        byte[] result2;
        // A zero or negative length yields an empty array.
        if (retLen > 0) {
            result2 = new byte[retLen];
            System.arraycopy(result, 0, result2, 0, retLen);
        } else {
            result2 = new byte[0];
        }
        return result2;
    }

    public void release() {
        if (utils != null && encoderHandle >= 0L) {
            if (channels > 2) {
                utils.destroyMsEncoder(encoderHandle);
            } else {
                utils.destroyEncoder(encoderHandle);
            }
        }
        utils = null;
    }
}
