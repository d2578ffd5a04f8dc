package com.torsatec.penblesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.recorder.OpusDecoder;
import app.recorder.OpusEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric like the app's tests: a native library loads into one class loader only. */
@RunWith(RobolectricTestRunner.class)
public class OpusUtilsTest {

    /** 20 ms frames at 16 kHz, sized as app.recorder.OpusEncoder/OpusDecoder size them. */
    public static short[] tone(int channels, int frame) {
        short[] pcm = new short[320 * channels];
        for (int i = 0; i < 320; i++) {
            for (int c = 0; c < channels; c++) {
                double t = (frame * 320 + i) / 16000.0;
                pcm[i * channels + c] = (short) (8000 * Math.sin(2 * Math.PI * (300 + 200 * c) * t));
            }
        }
        return pcm;
    }

    @Test
    public void toneKeepsItsFrequencyPerChannelPlainAndMultistream() {
        for (int channels : new int[]{1, 4}) {
            OpusEncoder encoder = OpusEncoder.create(channels);
            OpusDecoder decoder = OpusDecoder.create(channels);
            int[] crossings = new int[channels];
            short[] last = new short[channels];
            for (int f = 0; f < 50; f++) {
                byte[] packet = encoder.encode(tone(channels, f));
                assertEquals(80 * channels, packet.length);
                short[] out = decoder.decode(packet);
                assertEquals(320 * channels, out.length);
                for (int i = 0; f >= 25 && i < 320; i++) {
                    for (int c = 0; c < channels; c++) {
                        short s = out[i * channels + c];
                        if ((s >= 0) != (last[c] >= 0)) crossings[c]++;
                        last[c] = s;
                    }
                }
            }
            for (int c = 0; c < channels; c++) {
                int hz = crossings[c]; // two crossings a period over half a second
                assertTrue(channels + "ch c" + c + ": " + hz + " Hz", Math.abs(hz - (300 + 200 * c)) <= 10);
            }
            encoder.release();
            decoder.release();
        }
    }
}
