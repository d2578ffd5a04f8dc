package org.brivarel.vorbis.encoder;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

@RunWith(RobolectricTestRunner.class)
public class VorbisEncoderTest {

    /** Encodes seconds of a 16 kHz mono 16-bit tone as the recording screens do; returns the stream and the calls. */
    private static byte[] encode(int seconds, StringBuilder calls) {
        byte[] pcm = new byte[seconds * 32000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(pcm);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ret = VorbisEncoder.startEncodingWithBitrate(16000, 1, 16000, new EncodeFeed() {
            public long readPCMData(byte[] buffer, int amountToRead) { return Math.max(in.read(buffer, 0, amountToRead), 0); }
            public int writeVorbisData(byte[] data, int amount) { out.write(data, 0, amount); return amount; }
            public void start() { calls.append("start "); }
            public void stopEncoding() { calls.append("stopEncoding "); }
            public void stop() { calls.append("stop"); }
        });
        assertEquals(0, ret);
        return out.toByteArray();
    }

    @Test
    public void pcmBecomesAnOggVorbisStreamThatGrowsWithTheInput() {
        StringBuilder calls = new StringBuilder();
        byte[] one = encode(1, calls);
        assertEquals("start stopEncoding stop", calls.toString());
        String head = new String(one, 0, 35, StandardCharsets.ISO_8859_1);
        assertEquals("OggS", head.substring(0, 4));
        assertEquals("\u0001vorbis", head.substring(28, 35));
        byte[] five = encode(5, new StringBuilder());
        assertTrue(one.length + " < " + five.length, five.length > one.length);
    }
}
