package com.bralalio.ai.tellador.dui;

import android.util.Log;

import com.torsatec.penblesdk.utils.OggUtils;
import com.torsatec.penblesdk.utils.OpusUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Compresses 16 kHz 16-bit mono PCM for the file upload: each 10 ms frame becomes one packet of
 * the pen SDK's Opus encoder, written by OggUtils into speex_out_{time}.ogg in the kernel's
 * directory. clear() ends the file.
 */
public class DUIPcmToOggSpeexEngine {

    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = 160;

    private static String outDir;
    private static long encoder;
    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public static void initSpeexKernel(String dir) {
        outDir = dir;
        new File(dir).mkdirs();
    }

    public static void startKernel() {
        clear();
        String outPath = new File(outDir, "speex_out_" + System.currentTimeMillis() + ".ogg").getPath();
        encoder = OpusUtils.getInstance().createEncoder(SAMPLE_RATE, 1, 10);
        if (encoder == 0 || OggUtils.getInstance().init(outPath, SAMPLE_RATE, 1, FRAME_SAMPLES) != 0) {
            Log.e("DUIPcmToOggSpeex", "startKernel failed: " + outPath);
            clear();
        }
    }

    /** Little-endian PCM in any length; whole frames are encoded, the rest waits for more. */
    public static void sendData(byte[] data) {
        if (encoder == 0) {
            return;
        }
        pending.write(data, 0, data.length);
        byte[] all = pending.toByteArray();
        short[] frame = new short[FRAME_SAMPLES];
        byte[] packet = new byte[1024];
        int off = 0;
        for (; off + FRAME_SAMPLES * 2 <= all.length; off += FRAME_SAMPLES * 2) {
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                frame[i] = (short) ((all[off + 2 * i] & 0xff) | (all[off + 2 * i + 1] << 8));
            }
            int len = OpusUtils.getInstance().encode(encoder, frame, FRAME_SAMPLES, packet);
            if (len > 0) {
                byte[] out = new byte[len];
                System.arraycopy(packet, 0, out, 0, len);
                OggUtils.getInstance().putPkg(out, len);
            }
        }
        pending.reset();
        pending.write(all, off, all.length - off);
    }

    public static void clear() {
        if (encoder != 0) {
            OggUtils.getInstance().destroy();
            OpusUtils.getInstance().destroyEncoder(encoder);
            encoder = 0;
        }
        pending.reset();
    }
}
