/*
 * Checks small FileUtils, CommonApi and FileSizeUtil helpers under Robolectric: 16-bit samples
 * packed to little-endian bytes and back, size and duration strings, and measuring then clearing a
 * folder tree made in a TemporaryFolder.
 */
package com.bralalio.ai.tellador.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void samplesTravelAsLittleEndianBytesBothWays() {
        short[] samples = {0x1234, -2, Short.MIN_VALUE};
        byte[] bytes = FileUtils.shortToBytes(samples);
        // 0x1234 packs low byte first as 34 12; -2 is 0xfffe, so fe ff; Short.MIN_VALUE is 0x8000,
        // so 00 80.
        assertArrayEquals(new byte[]{0x34, 0x12, (byte) 0xfe, (byte) 0xff, 0x00, (byte) 0x80}, bytes);
        assertArrayEquals(samples, FileUtils.bytesToShort(bytes));
        assertArrayEquals(bytes, CommonApi.shortsToBytes(samples));
    }

    @Test
    public void formatsSizesAndDurations() {
        assertEquals("1023B", FileUtils.formetFileSize("1023"));
        // 1536 / 1024 = 1.5, printed with two decimals; anything under 1024, as above, stays whole
        // bytes.
        assertEquals("1.50KB", FileUtils.formetFileSize("1536"));
        assertEquals("2.00MB", FileUtils.formetFileSize("" + 2 * 1024 * 1024));
        assertEquals("0B", FileUtils.formetFileSize(null));
        // 3661999 ms is 3661 s, or 1 h 1 min 1 s; the spare 999 ms are dropped, not rounded up.
        assertEquals("01:01:01", FileUtils.longTimeToString("3661999"));
    }

    @Test
    public void measuresAFolderTreeThenEmptiesItButKeepsIt() throws IOException {
        File dir = tmp.newFolder("moan_record_pen");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        write(new File(dir, "a.pcm"), 1000);
        write(new File(sub, "b.pcm"), 1048);

        // 1000 + 1048 = 2048 bytes, so the subfolder's file must be counted to reach 2.00KB.
        assertEquals("2.00KB", FileSizeUtil.getAutoFileOrFilesSize(dir.getPath()));
        FileUtils.deleteDir(dir.getPath());
        // deleteDir empties the folder, subfolder included, but leaves the folder itself in place.
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        assertEquals("0B", FileSizeUtil.getAutoFileOrFilesSize(dir.getPath()));
    }

    private static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
