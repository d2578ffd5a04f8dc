/*
 * Accumulates every received chunk in memory in arrival order, ignoring positions, until finish;
 * getData returns a copy of everything kept so far.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;

import java.io.ByteArrayOutputStream;

/**
 * 原样保存收到的数据
 */
class OriginalDataKeeper implements ISyncVoiceDataKeepOut<byte[]> {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean finished = false;

    @Override
    public void receiveVoiceData(byte[] bytes, long position) {
        // After finish further data is dropped; null chunks are skipped.
        if (finished || bytes == null) return;
        data.write(bytes, 0, bytes.length);
    }

    @Override
    public void finish(int originalDataLen) {
        finished = true;
    }

    public byte[] getData() {
        return data.toByteArray();
    }
}
