/*
 * Strips framing from an incoming stream of fixed-size packets and emits only their payload
 * chunks. Each receiveVoiceData call carries the stream offset of its data: contiguous calls
 * accumulate in buffer, while a gap clears it and restarts alignment from the new offset. The
 * first packet is preceded by an initialOffset-byte preamble, which is skipped; reading aligns to
 * a packet boundary, then copies chunkSize bytes after each packetHeaderSize-byte header. Partial
 * data waits for the next call. flush turns a leftover of certain sizes into a final chunk, and
 * finish releases callbacks and buffer.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.utils.TntBleLog;
import com.torsatec.penblesdk.viocedata.ICallback;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOut;
import com.torsatec.penblesdk.viocedata.IVoiceData;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Ogg 转 Opus
 **/

class OggToOpusProcessor implements ISyncVoiceDataProcessOut<byte[], byte[]> {
    /**
     * 数据接收回调
     */
    private IVoiceData<byte[]> processDataCallback;
    private IVoiceData<byte[]> originalDataCallback;
    /**
     * 错误回调
     */
    private ICallback.ErrorCallback errorCallback;
    /**
     * 完成回调
     */
    private ICallback.FinishCallback finishCallback;
    /**
     * 未处理完的缓存数据
     */
    private ByteBuffer buffer = null;
    private final int channelCount;
    private int initialOffset = 512;
    private int packetHeaderSize = 32;
    private final int chunkSize;
    private final int packetSize;
    private final int frameBytes;
    /**
     * Stream offset just past the last accepted chunk; a new chunk starting anywhere else is
     * treated as a gap.
     */
    private long lastDataEnd = 0;
    /**
     * Stream offset where the current contiguous run starts, or -1 before any data; after
     * alignment it sits on a packet boundary.
     */
    private long firstDataStart = -1;
    OggToOpusProcessor(int channelCount){
        this.channelCount = channelCount;
        frameBytes = 80 * channelCount;
        // Mono gives frameBytes 80, chunkSize 400 (5 frames) and packetSize 432. Four channels
        // give frameBytes 320, chunkSize 2560 (8 frames) and packetSize 2603.
        if (channelCount > 2) {
            initialOffset = 847;
            packetHeaderSize = 43;
            chunkSize = frameBytes * 8;
        } else {
            initialOffset = 512;
            packetHeaderSize = 32;
            chunkSize = frameBytes * 5;
        }
        packetSize = packetHeaderSize + chunkSize;
        TntBleLog.i("ogg2opus","Channel:"+channelCount);
    }
    @Override
    public void receiveVoiceData(byte[] data, long totalLength) {
        // data must be non-null. An empty chunk, or no process callback (as after finish), makes
        // the call do nothing.
        final int dataLen = data.length;
        if (processDataCallback == null || dataLen == 0) return;
        // The unprocessed chunk is forwarded before any alignment, including bytes that are later
        // skipped.
        if (originalDataCallback != null) {
            originalDataCallback.receiveVoiceData(data, totalLength);
        }
        if (lastDataEnd != totalLength) {
            if (buffer != null) {
                // 直接清空
                ((Buffer) buffer).clear();
            }
            firstDataStart = totalLength;
        }
        if (firstDataStart == -1) {
            firstDataStart = totalLength;
        }
        lastDataEnd = totalLength + data.length;
        TntBleLog.i("ogg2opus", "receive dataLen:" + dataLen+
                ", start:"+totalLength+", lastDataStart:"+lastDataEnd);

        // Allocated once, on the first chunk, with room for the preamble plus two packets or for
        // that chunk if it is larger. It never grows, so a later overflowing put lands in the
        // catch below.
        if (buffer == null) {
            buffer = ByteBuffer.allocate(Math.max(dataLen, initialOffset + packetSize*2));
        }
        try {
            buffer.put(data);
        } catch (Exception e) {
            TntBleLog.w("ogg2opus", e, "ByteBuffer put error");
            // Setting lastDataEnd back to this chunk's start makes the next chunk look like a gap,
            // which clears the buffer and resynchronises.
            lastDataEnd = totalLength;
            if (errorCallback != null) {
                errorCallback.error(Constants.DataError.DATA_ERROR_BUFFER);
            }
        }
        // 数据总长度，包含缓存中上一包未处理完的数据
        int allDataLen = buffer.position();
        int curPacketCount = 0;
        // curPacketCount counts the whole packets that end by the end of this chunk in the stream.
        // Until one exists, the buffer must also hold the preamble. For example, mono bytes 0 to
        // 600 give (600 - 512) / 432 = 0 and need 944 bytes, so the call waits.
        if (totalLength + dataLen > initialOffset) {
            curPacketCount = (int)((totalLength + dataLen - initialOffset) / packetSize);
        }
        int needAfterCounter = curPacketCount == 0 ? initialOffset : 0;
        if (allDataLen < needAfterCounter + packetSize) {
            TntBleLog.d("ogg2opus","dataLength:"+allDataLen+" add Temp");
            return;
        }
        // 变为可读
        ((Buffer) buffer).flip();
        // Only a run that began at offset 0 still holds the preamble, which is removed from the
        // count before whole packets are measured.
        if (firstDataStart == 0) {
            allDataLen -= initialOffset;
        }
        // 算数据丢包,未完整的包丢掉
        int dataLossLen = allDataLen % packetSize;
        TntBleLog.i("ogg2opus","dataLen:"+allDataLen+
                ",dataLossLen:"+dataLossLen);
        ByteBuffer middleBuffer = ByteBuffer.allocate(allDataLen - dataLossLen);
        // A run starting inside the preamble skips the rest of it. A later run skips to the next
        // packet boundary: for mono data from offset 1000, that is 488 past the preamble and 56
        // into a packet, so reading starts 376 bytes in, at stream offset 1376.
        if (firstDataStart <= initialOffset) {
            ((Buffer) buffer).position(initialOffset - (int)firstDataStart);
            firstDataStart = initialOffset;
        }
        int firstPacketLossLen =(int) firstDataStart - initialOffset;
        // 如果第一包之前还有数据，则丢掉
        int y = firstPacketLossLen % packetSize;
        if (y != 0) {
            ((Buffer) buffer).position(packetSize - y);
            firstDataStart += (packetSize - y);
        }
        // For a mono run of 1000 bytes from 0, reading starts at 512 and one 432-byte packet fits.
        // Its 32-byte header is skipped and 400 bytes are copied, and 56 bytes stay for the next
        // call.
        while (buffer.remaining() >= packetSize) {
            // 先跳过ogg帧头信息
            byte[] singleFrame = new byte[chunkSize];
            ((Buffer) buffer).position(buffer.position() + packetHeaderSize);
            buffer.get(singleFrame);
            try {
                middleBuffer.put(singleFrame);
            } catch (Exception e) {
                TntBleLog.w("ogg2opus", e, "middleBuffer put error position:"
                        + middleBuffer.position() +",limit:"+middleBuffer.limit());
                if (errorCallback != null) {
                    errorCallback.error(Constants.DataError.DATA_ERROR_BUFFER);
                }
            }
        }

        // 剩余未处理的数据保留在buffer中
        buffer.compact();

        ((Buffer) middleBuffer).flip();
        byte[] out = new byte[middleBuffer.limit()];
        middleBuffer.get(out);
        // The second argument is the cumulative payload length through this chunk, curPacketCount
        // times chunkSize (400 in the run above), not the length of out.
        processDataCallback.receiveVoiceData(out, curPacketCount * chunkSize);

    }

    @Override
    public OggToOpusProcessor setProcessDataCallBack(IVoiceData<byte[]> callback) {
        processDataCallback = callback;
        return this;
    }

    @Override
    public OggToOpusProcessor setOriginalDataCallBack(IVoiceData<byte[]> callback) {
        originalDataCallback = callback;
        return this;
    }

    @Override
    public OggToOpusProcessor setFinishCallBack(ICallback.FinishCallback callback) {
        finishCallback = callback;
        return this;
    }

    @Override
    public OggToOpusProcessor setErrorCallBack(ICallback.ErrorCallback callback) {
        errorCallback = callback;
        return this;
    }


    @Override
    public boolean hasCompleteTail() {
        // 检测是否尾包
        if (buffer == null) {
            return false;
        }
        // Only certain leftover sizes count as a tail. With mono's frameBytes of 80, these are
        // 108, 189, 270 and 351 bytes for i from 1 to 4. Four channels use i up to 7 and add 2 per
        // i, so the first size is 349.
        if (channelCount == 4) {
            for (int i = 1; i < 8; i++) {
                if (buffer.position() == frameBytes * i + 27 + i * 2) {
                    return true;
                }
            }
        } else {
            for (int i = 1; i < 5; i++) {
                if (buffer.position() == frameBytes * i + 27 + i) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void flush() {
        if (hasCompleteTail()) {
            processTail();
        }
    }

    @Override
    public int getAudioChannelCount() {
        return channelCount;
    }

    private void processTail() {
        TntBleLog.i("ogg2opus","尾包处理");
        // Drops position % frameBytes bytes from the front so that whole frames are emitted; a
        // mono leftover of 108 bytes loses 28 and emits 80.
        int lossLen = buffer.position()%frameBytes;
        byte[] data = new byte[buffer.position() - lossLen];
        ((Buffer) buffer).flip();
        ((Buffer) buffer).position(lossLen);

        buffer.get(data);
        // The reported length counts one packet past the whole packets through lastDataEnd: mono
        // lastDataEnd 1000 gives (1000 - 512) / 432 = 1, so 2 × 400 = 800.
        int curPacketCount = (int)((lastDataEnd - initialOffset)  / packetSize);
        if (processDataCallback != null) {
            processDataCallback.receiveVoiceData(data, ++curPacketCount * chunkSize);
        }
    }

    @Override
    public void finish(int originalDataLen) {
        // 释放回调与缓冲区的引用
        originalDataCallback = null;
        processDataCallback = null;
        if (buffer != null) {
            ((Buffer) buffer).clear();
            buffer = null;
        }
        // finishCallback fires once with the caller's length and is then dropped, so a second
        // finish notifies nobody.
        if (finishCallback != null) {
            finishCallback.finish(originalDataLen);
        }
        finishCallback = null;
    }
}
