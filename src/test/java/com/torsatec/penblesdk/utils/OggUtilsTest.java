package com.torsatec.penblesdk.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric like the app's tests: a native library loads into one class loader only. */
@RunWith(RobolectricTestRunner.class)
public class OggUtilsTest {

    @Test
    public void opusPacketsMakeAnOggOpusFileEndingInAnEosPage() throws Exception {
        File f = File.createTempFile("rec", ".ogg");
        f.deleteOnExit();
        OpusUtils opus = OpusUtils.getInstance();
        long enc = opus.createEncoder(16000, 1, 3);
        OggUtils ogg = OggUtils.getInstance();
        assertEquals(0, ogg.initWithDefaults(f.getPath(), 1));
        for (int i = 0; i < 100; i++) {
            byte[] packet = new byte[80];
            opus.encode(enc, OpusUtilsTest.tone(1, i), 0, packet);
            assertEquals(0, ogg.putPkg(packet, packet.length));
        }
        ogg.destroy();
        opus.destroyEncoder(enc);

        byte[] b = Files.readAllBytes(f.toPath());
        String s = new String(b, StandardCharsets.ISO_8859_1);
        assertEquals("OggS", s.substring(0, 4));
        assertEquals("OpusHead", s.substring(28, 36));
        assertEquals(1, b[37]); // channel count
        int last = s.lastIndexOf("OggS");
        assertEquals(4, b[last + 5] & 4); // end of stream
        assertEquals(100 * 960, ByteBuffer.wrap(b, last + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }
}
