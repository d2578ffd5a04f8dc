/*
 * Writes an Opus byte stream into an Ogg file through OggUtils: the file is opened on the first
 * non-empty chunk, bytes are buffered until whole frames of 80 bytes per channel exist, each frame
 * is put as one package, and finish closes the file.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.utils.OggUtils;
import com.torsatec.penblesdk.utils.TntBleLog;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOutFile;

import java.io.ByteArrayOutputStream;

/**
 * 把 Opus 帧（每声道 80 字节）写入 Ogg 文件
 */
class OpusToOggFileWriter implements ISyncVoiceDataProcessOutFile<byte[]> {

    private final String fileName;
    private final int channelCount;
    private final int frameBytes;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Lazy open, so a stream that never delivers data never calls initWithDefaults.
     */
    private boolean opened = false;

    OpusToOggFileWriter(String fileName, int channelCount) {
        this.fileName = fileName;
        this.channelCount = channelCount;
        this.frameBytes = 80 * channelCount;
    }

    @Override
    public void receiveVoiceData(byte[] data, long position) {
        if (data == null || data.length == 0) return;
        if (!opened) {
            int ret = OggUtils.getInstance().initWithDefaults(fileName, channelCount);
            TntBleLog.i("opus2ogg", "init " + fileName + " result:" + ret);
            opened = true;
        }
        pending.write(data, 0, data.length);
        // Only whole frames are written: with 2 channels a frame is 160 bytes, so 400 buffered
        // bytes write two frames and keep 80.
        byte[] all = pending.toByteArray();
        int frames = all.length / frameBytes;
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[frameBytes];
            System.arraycopy(all, i * frameBytes, frame, 0, frameBytes);
            OggUtils.getInstance().putPkg(frame, frameBytes);
        }
        // Reset, then write the remainder back so the next chunk continues the partial frame.
        pending.reset();
        pending.write(all, frames * frameBytes, all.length - frames * frameBytes);
    }

    @Override
    public void finish(int originalDataLen) {
        // Closes only when opened, so finish without data leaves the file alone; clearing opened
        // lets later data reopen the same file name.
        if (opened) {
            OggUtils.getInstance().destroy();
            opened = false;
        }
        // A partial frame left at the end is dropped and never written.
        pending.reset();
    }
}
