package com.torsatec.penblesdk.viocedata.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsatec.penblesdk.TntAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OpusToPcmProcessorTest {

    /** A 300 Hz mono tone, one 20 ms frame at 16 kHz. */
    private static short[] tone(int frame) {
        short[] pcm = new short[320];
        for (int i = 0; i < 320; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * (frame * 320 + i) / 16000.0));
        }
        return pcm;
    }

    /** The sync sink as the app chains it: Opus arriving in uneven BLE chunks comes out as whole 20 ms PCM frames. */
    @Test
    public void opusInUnevenChunksDecodesToWholeFrames() {
        TntAgent.isOggAudio = false; // a pen that sends bare Opus (a connected pen's handshake may have said Ogg)
        ByteArrayOutputStream opus = new ByteArrayOutputStream();
        var pcmToOpus = VoiceDataCreatorFactory.newPcmToOpus(1);
        pcmToOpus.setProcessDataCallBack((data, pos) -> opus.write(data, 0, data.length));
        for (int f = 0; f < 50; f++) {
            pcmToOpus.receiveVoiceData(tone(f), f * 320L);
        }
        byte[] all = opus.toByteArray();
        assertEquals(50 * 80, all.length);

        int[] samples = {0};
        int[] crossings = {0};
        short[] last = {0};
        var opusToPcm = VoiceDataCreatorFactory.newOpusToPcm(1).setProcessDataCallBack((pcm, pos) -> {
            for (short s : pcm) {
                if (samples[0]++ >= 8000 && (s >= 0) != (last[0] >= 0)) crossings[0]++;
                last[0] = s;
            }
        });
        for (int off = 0; off < all.length; off += 37) {
            byte[] chunk = new byte[Math.min(37, all.length - off)];
            System.arraycopy(all, off, chunk, 0, chunk.length);
            opusToPcm.receiveVoiceData(chunk, off);
        }
        assertEquals(50 * 320, samples[0]);
        assertTrue(crossings[0] + " Hz", Math.abs(crossings[0] - 300) <= 10);
    }

    /** A 16 kHz mono WAV (header, then a ramp of samples) comes out as its samples, in 20 ms frames from the processor's start offset. */
    @Test
    public void wavToPcmGivesTheWavsSamples() {
        byte[] wav = new byte[44 + 32000];
        for (int i = 0; i < 16000; i++) {
            wav[44 + 2 * i] = (byte) i;
            wav[45 + 2 * i] = (byte) (i >> 8);
        }
        StringBuilder frames = new StringBuilder();
        int[] next = {(512 - 44) / 2};
        VoiceDataCreatorFactory.newWavToPcm(16000, 16, false).setProcessDataCallBack((pcm, pos) -> {
            frames.append(pcm.length).append(' ');
            for (short s : pcm) assertEquals(next[0]++, s);
        }).receiveVoiceData(wav, 0);
        assertEquals("320 ".repeat((wav.length - 512) / 640), frames.toString());
    }
}
