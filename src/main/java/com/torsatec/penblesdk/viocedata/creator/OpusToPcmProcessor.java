/*
 * Decodes an Opus stream into PCM, first stripping Ogg pages through an inner OggToOpusProcessor
 * when Ogg mode is on, whose output re-enters receiveOpus. Input is buffered until whole frames of
 * 80 bytes per channel exist; each frame is decoded and passed on with the stream position of its
 * first Opus byte. Nothing flows until a process callback is set, and finish flushes the Ogg tail,
 * releases the decoder, clears the data callbacks and reports the original length.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.utils.TntBleLog;
import com.torsatec.penblesdk.viocedata.ICallback;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOut;
import com.torsatec.penblesdk.viocedata.IVoiceData;

import java.io.ByteArrayOutputStream;

import app.recorder.OpusDecoder;

/**
 * Opus 转 PCM：按每声道 80 字节（20 ms）切帧，解码为 16 kHz 的 PCM。
 * Ogg 音频先经 OggToOpusProcessor 去掉 Ogg 页头。
 */
class OpusToPcmProcessor implements ISyncVoiceDataProcessOut<byte[], short[]> {

    /**
     * Receives each raw input chunk, Ogg or Opus, before any processing.
     */
    private IVoiceData<byte[]> originalDataCallback;
    private IVoiceData<short[]> processDataCallback;
    /**
     * Package-visible so OggToPcmProcessor can set it; receives Opus chunks after Ogg stripping
     * and before framing.
     */
    IVoiceData<byte[]> middleDataCallback;
    private ICallback.FinishCallback finishCallback;
    /**
     * Only forwarded to the Ogg processor; this class never calls it.
     */
    private ICallback.ErrorCallback errorCallback;

    private final int channelCount;
    /**
     * One decoder frame: 80 bytes per channel, so 160 for stereo.
     */
    private final int frameBytes;
    /**
     * Null for plain Opus input; chosen once in the constructor.
     */
    private final OggToOpusProcessor oggProcessor;
    /**
     * Opus bytes of a frame that has not fully arrived yet.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Stream position of the first byte in pending.
     */
    private long pendingPosition = -1;
    /**
     * Created on the first whole frame and released in finish.
     */
    private OpusDecoder decoder;

    OpusToPcmProcessor(int channelCount) {
        // Reads the global TntAgent.isOggAudio once, at construction; later changes do not affect
        // this processor.
        this(channelCount, TntAgent.isOggAudio);
    }

    OpusToPcmProcessor(int channelCount, boolean oggAudio) {
        this.channelCount = channelCount;
        this.frameBytes = 80 * channelCount;
        if (oggAudio) {
            oggProcessor = new OggToOpusProcessor(channelCount);
            // The Ogg processor reports the payload total after its output, so the output starts
            // that many bytes earlier.
            oggProcessor.setProcessDataCallBack((opus, end) -> receiveOpus(opus, end - opus.length));
        } else {
            oggProcessor = null;
        }
    }

    @Override
    public void receiveVoiceData(byte[] data, long position) {
        // Without a process callback nothing happens, not even the original-data callback; once
        // finish clears it, further data is ignored.
        if (processDataCallback == null || data == null || data.length == 0) return;
        if (originalDataCallback != null) {
            originalDataCallback.receiveVoiceData(data, position);
        }
        if (oggProcessor != null) {
            // The Ogg processor calls back into receiveOpus with stripped Opus data.
            oggProcessor.receiveVoiceData(data, position);
        } else {
            receiveOpus(data, position);
        }
    }

    private void receiveOpus(byte[] opus, long position) {
        if (opus.length == 0) return;
        if (middleDataCallback != null) {
            middleDataCallback.receiveVoiceData(opus, position);
        }
        // pendingPosition is set only when no partial frame is held, so it stays the position of
        // the first buffered byte.
        if (pending.size() == 0) {
            pendingPosition = position;
        }
        pending.write(opus, 0, opus.length);
        byte[] all = pending.toByteArray();
        // Stereo example: 100 leftover bytes plus 300 new give 400, so two 160-byte frames are
        // decoded, at pendingPosition and pendingPosition + 160, and 80 bytes remain.
        int frames = all.length / frameBytes;
        if (frames == 0) return;
        // Lazy creation, so a stream shorter than one frame never creates a decoder.
        if (decoder == null) {
            decoder = OpusDecoder.create(channelCount);
        }
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[frameBytes];
            System.arraycopy(all, i * frameBytes, frame, 0, frameBytes);
            short[] pcm = decoder.decode(frame);
            // An empty result counts as a failed frame: it is logged and skipped, and the
            // positions of later frames are unaffected.
            if (pcm.length == 0) {
                TntBleLog.w("opus2pcm", "decode fail at " + (pendingPosition + (long) i * frameBytes));
                continue;
            }
            if (processDataCallback != null) {
                processDataCallback.receiveVoiceData(pcm, pendingPosition + (long) i * frameBytes);
            }
        }
        pending.reset();
        int rest = all.length - frames * frameBytes;
        pending.write(all, frames * frameBytes, rest);
        // Advances by the bytes consumed; in the example above it moves 320 and now points at the
        // 80 leftover bytes.
        pendingPosition += (long) frames * frameBytes;
    }

    @Override
    public OpusToPcmProcessor setOriginalDataCallBack(IVoiceData<byte[]> callback) {
        originalDataCallback = callback;
        return this;
    }

    @Override
    public OpusToPcmProcessor setProcessDataCallBack(IVoiceData<short[]> callback) {
        processDataCallback = callback;
        return this;
    }

    @Override
    public OpusToPcmProcessor setFinishCallBack(ICallback.FinishCallback callback) {
        finishCallback = callback;
        return this;
    }

    @Override
    public OpusToPcmProcessor setErrorCallBack(ICallback.ErrorCallback callback) {
        errorCallback = callback;
        // Forwarded so Ogg parsing errors reach the same callback.
        if (oggProcessor != null) {
            oggProcessor.setErrorCallBack(callback);
        }
        return this;
    }

    /**
     * Plain Opus has a complete tail when no partial frame is left over.
     */
    @Override
    public boolean hasCompleteTail() {
        // For Ogg input the answer comes from the page parser instead.
        return oggProcessor != null ? oggProcessor.hasCompleteTail() : pending.size() == 0;
    }

    @Override
    public void flush() {
        // Only the Ogg side holds tails that flush can complete; a partial Opus frame here is
        // never decoded.
        if (oggProcessor != null) {
            oggProcessor.flush();
        }
    }

    @Override
    public int getAudioChannelCount() {
        return channelCount;
    }

    /**
     * Decodes what the Ogg tail still holds, frees the decoder and passes finish on.
     */
    @Override
    public void finish(int originalDataLen) {
        // Runs before processDataCallback is cleared so that output from the Ogg tail still
        // reaches it.
        flush();
        if (oggProcessor != null) {
            oggProcessor.finish(originalDataLen);
        }
        processDataCallback = null;
        originalDataCallback = null;
        // A partial frame left at this point is dropped.
        pending.reset();
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (finishCallback != null) {
            finishCallback.finish(originalDataLen);
        }
        // Cleared after the call, so a second finish reports nothing.
        finishCallback = null;
    }
}
