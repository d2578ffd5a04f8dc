/*
 * Collects WAV bytes addressed by byte offset, cuts them into fixed-size frames that start 512
 * bytes in, and passes each frame on as 16-bit samples. Every packet goes to the original-data
 * callback first; framing only runs when a processed-data callback is set. The setters chain and
 * should be called before receiveVoiceData. finish drops the callbacks and the buffer, then
 * reports through the finish callback.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.utils.TntBleLog;
import com.torsatec.penblesdk.viocedata.ICallback;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOut;
import com.torsatec.penblesdk.viocedata.IVoiceData;

import audio.SampleConverter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * * 将wav文件转换为pcm
 */
class Wav2PcmProcessor implements ISyncVoiceDataProcessOut<byte[], short[]> {

    private IVoiceData<byte[]> originalDataCallBack;
    private IVoiceData<short[]> processDataCallBack;
    private ICallback.FinishCallback finishCallBack;
    private ICallback.ErrorCallback errorCallBack;

    private ByteBuffer buffer = null;
    private int frameSize = 640;
    private long dataEndPosition = 0;
    private final int channelCount;
    private long firstTimestamp = -1;
    private final boolean extractSingleChannel;
    private int delayOffset = 512;

    Wav2PcmProcessor(boolean extractSingleChannel) {
        // Two channels at 48000 give frameSize 2 * 640 * 3 = 3840 bytes.
        this(2, 48000, extractSingleChannel);
    }

    Wav2PcmProcessor(int channelCount, int frameRate, boolean extractSingleChannel) {
        this.channelCount = channelCount;
        this.extractSingleChannel = extractSingleChannel;
        // frameRate / 16000 is integer division, so 44100 counts as 2. gap, later frameSize / 640,
        // equals channelCount * that ratio.
        this.frameSize = channelCount * 640 * (frameRate / 16000);
        TntBleLog.i("wav2pcm", "channel:" + channelCount + ", frameRate:" + frameRate);
    }

    @Override
    public int getAudioChannelCount() {
        return channelCount;
    }

    @Override
    public Wav2PcmProcessor setOriginalDataCallBack(IVoiceData<byte[]> originalDataCallBack) {
        this.originalDataCallBack = originalDataCallBack;
        return this;
    }

    @Override
    public Wav2PcmProcessor setProcessDataCallBack(IVoiceData<short[]> processDataCallBack) {
        this.processDataCallBack = processDataCallBack;
        return this;
    }

    @Override
    public Wav2PcmProcessor setFinishCallBack(ICallback.FinishCallback finishCallBack) {
        this.finishCallBack = finishCallBack;
        return this;
    }

    @Override
    public Wav2PcmProcessor setErrorCallBack(ICallback.ErrorCallback errorCallBack) {
        this.errorCallBack = errorCallBack;
        return this;
    }

    @Override
    public boolean hasCompleteTail() {
        return false;
    }

    @Override
    public void receiveVoiceData(byte[] pack, long frameIndex) {
        if (pack == null || pack.length == 0) {
            return;
        }

        if (null != this.originalDataCallBack) {
            this.originalDataCallBack.receiveVoiceData(pack, frameIndex);
        }

        //如果没有接收数据回调，则不处理
        if (null == this.processDataCallBack) {
            return;
        }

        if (firstTimestamp == -1) {
            firstTimestamp = frameIndex;
        }
        // frameIndex is taken as the byte offset of the packet's first byte, so this is one past
        // its last byte.
        this.dataEndPosition = frameIndex + pack.length;

        if (this.buffer == null) {
            // The buffer is allocated once and never grows. A put that would overflow throws, and
            // the packet is then dropped and reported as DATA_ERROR_BUFFER.
            this.buffer = ByteBuffer.allocate(Math.max(pack.length, this.frameSize * 2));
        }

        try {
            this.buffer.put(pack);
        } catch (Exception ex) {
            TntBleLog.w("wav2pcm", ex, "ByteBuffer put error");
            if (errorCallBack != null) {
                errorCallBack.error(Constants.DataError.DATA_ERROR_BUFFER);
            }
        }

        int position = this.buffer.position();
        int needSize = frameSize;
        // A stream that starts at offset 0 must also cover the 44-byte WAV header before it is
        // framed.
        if (position >= needSize && firstTimestamp == 0) {
            needSize += 44; //加上头文件, 44 字节
        }

        if (position < needSize) {
            return; //数据不够从新存储
        }
        this.buffer.flip();

        //对齐到帧边界
        if (firstTimestamp <= delayOffset) {
            this.buffer.position(delayOffset - (int) firstTimestamp);
            firstTimestamp = delayOffset;
        }
        // For a start of 1000 with frameSize 3840, offset is 488. The code skips 3352 bytes, so
        // framing starts at 4352 = 512 + 3840.
        int offset = (int) (firstTimestamp - delayOffset) % frameSize;
        if (offset != 0) {
            this.buffer.position(frameSize - offset);
            firstTimestamp += frameSize - offset;
        }

        {
            byte[] bytes = new byte[frameSize];
            int gap = frameSize / 640;
            List<byte[]> frames = new ArrayList<>();
            while (this.buffer.remaining() >= this.frameSize) {
                this.buffer.get(bytes);
                frames.add(bytes);
                bytes = new byte[frameSize];
            }
            // Any partial frame left over moves to the front and waits for the next packet.
            this.buffer.compact();

            // dataIndex is the number of the last complete frame counted from byte 512. An end of
            // 512 + 3 * 3840 gives 2.
            long dataIndex = (this.dataEndPosition - delayOffset) / frameSize - 1;
            for (int f = 0; f < frames.size(); f++) {
                bytes = frames.get(f);
                // Frames are numbered back from the last one, and each frame covers 320 samples,
                // which is 640 bytes of 16-bit mono.
                long processPosition = (dataIndex - (frames.size() - 1 - f)) * 320;
                if (null != processDataCallBack) {
                    if (extractSingleChannel) {
                        byte[] bytes1 = new byte[640];
                        // This keeps the first 16-bit sample of each group of gap samples. With
                        // gap 6 that is 320 samples, filling bytes1 exactly.
                        for (int i = 0; i < bytes.length; i += gap * 2) {
                            bytes1[i / gap] = bytes[i];
                            bytes1[i / gap + 1] = bytes[i + 1];
                        }
                        processDataCallBack.receiveVoiceData(SampleConverter.bytesToShorts(bytes1), processPosition);
                    } else {
                        // The full interleaved frame holds gap times as many samples, so its
                        // position is scaled to match.
                        processDataCallBack.receiveVoiceData(SampleConverter.bytesToShorts(bytes), processPosition * gap);
                    }
                }
            }
        }
    }

    /**
     * Nothing is pushed out here; a partial frame still in the buffer is discarded by finish.
     */
    @Override
    public void flush() {
    }

    @Override
    public void finish(int errorCode) {
        // Clearing the callbacks first means no data is delivered once finishing starts, and the
        // finish callback runs at most once.
        this.originalDataCallBack = null;
        this.processDataCallBack = null;
        if (null != this.buffer) {
            this.buffer.clear();
            this.buffer = null;
        }
        if (null != this.finishCallBack) {
            this.finishCallBack.finish(errorCode);
        }
        this.finishCallBack = null;
    }
}
