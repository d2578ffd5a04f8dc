/*
 * Wraps 3200 bytes of PCM in a WAV file with RecordUtils.convertPcm2Wav and reads back the 44-byte
 * header field by field as little-endian. It then checks that the samples follow the header
 * unchanged.
 */
package com.bralalio.ai.tellador.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wavHeaderDescribesThePcmItWraps() throws Exception {
        byte[] pcm = new byte[3200];
        Arrays.fill(pcm, (byte) 7);
        File in = tmp.newFile("rec.pcm");
        File out = new File(tmp.getRoot(), "rec.wav");
        Files.write(in.toPath(), pcm);

        RecordUtils.convertPcm2Wav(in.getPath(), out.getPath(), 16000, 1, 16);

        byte[] wav = Files.readAllBytes(out.toPath());
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus 3200
        // data bytes.
        assertEquals(36 + 3200, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        // A fmt chunk size of 16 is the plain PCM format block.
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));       // PCM
        assertEquals(1, h.getShort(22));       // mono
        assertEquals(16000, h.getInt(24));
        // 16000 samples/s × 1 channel × 16 bits / 8 = 32000 bytes per second.
        assertEquals(32000, h.getInt(28));     // byte rate
        // 1 channel × 16 bits / 8 = 2 bytes per sample frame.
        assertEquals(2, h.getShort(32));       // block align
        assertEquals(16, h.getShort(34));      // bits per sample
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        // The data chunk size is just the PCM length.
        assertEquals(3200, h.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }
}
