/*
 * Round-trips values through TntBleCommUtils.packInt and readInt at every width from 8 to 64 bits,
 * little-endian. It also checks packInt32's byte order and what packInt returns when the buffer is
 * too small.
 */
package com.torsatec.penblesdk.utils;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

@RunWith(RobolectricTestRunner.class)
public class TntBleCommUtilsTest {

    private final TntBleCommUtils u = TntBleCommUtils.getInstance();

    @Test
    public void packAndReadRoundTripLittleEndianAtEachWidth() {
        long[] values = {0xF1L, 0xF1F2L, 0xF1F2F3L, 0xF1F2F3F4L, 0xF1F2F3F4F5F6F7F8L};
        int[] bits = {8, 16, 24, 32, 64};
        for (int i = 0; i < bits.length; i++) {
            byte[] buf = new byte[10];
            // Bits above the width are filled with 0xAB, so a correct readInt shows that only the
            // low bytes were written. The return is the index after the last byte: offset 1 plus
            // width/8.
            assertEquals(1 + bits[i] / 8, u.packInt(bits[i], buf, 1, values[i] | (bits[i] < 64 ? 0xAB00000000000000L : 0)));
            assertEquals(values[i], u.readInt(bits[i], buf, 1));
            // The lowest byte lands first, at the offset.
            assertEquals((byte) values[i], buf[1]);
        }
        byte[] buf = new byte[4];
        u.packInt32(buf, 0, 0x12345678L);
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, buf);
        // Four bytes do not fit in three, so packInt gives -1.
        assertEquals(-1, u.packInt(32, new byte[3], 0, 1));
    }
}
