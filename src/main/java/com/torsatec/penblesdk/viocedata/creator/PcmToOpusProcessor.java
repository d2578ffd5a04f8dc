/*
 * Encodes 16-bit PCM into Opus: samples are buffered until whole frames of 320 per channel exist,
 * and each frame is encoded and passed on with a running count of Opus bytes as its position.
 * Output needs a process callback set first; finish drops any partial frame, releases the encoder
 * and reports the original length.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.viocedata.ICallback;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOut;
import com.torsatec.penblesdk.viocedata.IVoiceData;

import app.recorder.OpusEncoder;

/**
 * PCM 转 Opus：按每声道 320 个采样（16 kHz 下 20 ms）编码为一帧
 */
class PcmToOpusProcessor implements ISyncVoiceDataProcessOut<short[], byte[]> {

    private IVoiceData<short[]> originalDataCallback;
    private IVoiceData<byte[]> processDataCallback;
    private ICallback.FinishCallback finishCallback;

    private final int channelCount;
    private final int frameSamples;
    /**
     * Samples left after the last whole frame, carried into the next call.
     */
    private short[] pending = new short[0];
    /**
     * Opus bytes produced so far.
     */
    private long outPosition = 0;
    private OpusEncoder encoder;

    PcmToOpusProcessor(int channelCount) {
        this.channelCount = channelCount;
        this.frameSamples = 320 * channelCount;
    }

    @Override
    public void receiveVoiceData(short[] data, long position) {
        // Data that arrives before a process callback is set, or after finish clears it, is
        // ignored entirely.
        if (processDataCallback == null || data == null || data.length == 0) return;
        if (originalDataCallback != null) {
            originalDataCallback.receiveVoiceData(data, position);
        }
        // Joins carry-over and new data: mono with 300 pending and 500 new gives 800 samples, two
        // 320-sample frames and 160 left over.
        short[] all = new short[pending.length + data.length];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, 0, all, pending.length, data.length);
        int frames = all.length / frameSamples;
        // Created only once a whole frame exists.
        if (frames > 0 && encoder == null) {
            encoder = OpusEncoder.create(channelCount);
        }
        for (int i = 0; i < frames; i++) {
            short[] frame = new short[frameSamples];
            System.arraycopy(all, i * frameSamples, frame, 0, frameSamples);
            byte[] opus = encoder.encode(frame);
            // Empty encoder output is skipped without advancing outPosition, so positions count
            // only delivered bytes.
            if (opus.length > 0) {
                // The input position is not used; output positions start at 0 and finish does not
                // reset them.
                processDataCallback.receiveVoiceData(opus, outPosition);
                outPosition += opus.length;
            }
        }
        pending = new short[all.length - frames * frameSamples];
        System.arraycopy(all, frames * frameSamples, pending, 0, pending.length);
    }

    @Override
    public PcmToOpusProcessor setOriginalDataCallBack(IVoiceData<short[]> callback) {
        originalDataCallback = callback;
        return this;
    }

    @Override
    public PcmToOpusProcessor setProcessDataCallBack(IVoiceData<byte[]> callback) {
        processDataCallback = callback;
        return this;
    }

    @Override
    public PcmToOpusProcessor setFinishCallBack(ICallback.FinishCallback callback) {
        finishCallback = callback;
        return this;
    }

    @Override
    public PcmToOpusProcessor setErrorCallBack(ICallback.ErrorCallback callback) {
        // The callback is not stored; this processor reports no errors.
        return this;
    }

    @Override
    public boolean hasCompleteTail() {
        return pending.length == 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public int getAudioChannelCount() {
        return channelCount;
    }

    @Override
    public void finish(int originalDataLen) {
        processDataCallback = null;
        originalDataCallback = null;
        // Any partial frame is discarded.
        pending = new short[0];
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (finishCallback != null) {
            finishCallback.finish(originalDataLen);
        }
        finishCallback = null;
    }
}
