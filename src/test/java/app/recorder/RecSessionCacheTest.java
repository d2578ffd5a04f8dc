/*
 * Feeds hand-built 0x1A replies to the RecSessionCache singleton and checks how the session list
 * is gathered over several pages. The next page index must advance by the number of entries
 * received. A page that echoes another timestamp, or repeats an index already taken, must not add
 * sessions.
 */
package app.recorder;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.command.RangeCmd;

import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecSessionsRsp;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

@RunWith(RobolectricTestRunner.class)
public class RecSessionCacheTest {

    /** A 0x1A reply: [01 1A 00][echo ts u32][totals u16][index u16] then entries [start u32][size u32][scene][type]. */
    private static byte[] page(long ts, int totals, int index, long... sessions) {
        // Each entry is 10 bytes with a fixed size of 3200, scene 1 and type 0, so only the
        // session ids vary.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 1, 1);
        write(out, 2, 0x1A);
        write(out, 4, ts);
        write(out, 2, totals);
        write(out, 2, index);
        for (long sid : sessions) {
            write(out, 4, sid);
            write(out, 4, 3200);
            write(out, 1, 1);
            write(out, 1, 0);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int width, long value) {
        for (int b = 0; b < width; b++) out.write((int) (value >> (8 * b)));
    }

    @Test
    public void listArrivesOverSeveralPacketsAndIgnoresOtherRequestsAndRepeats() {
        RecSessionCache cache = RecSessionCache.getInstance();
        // reset runs first because the singleton outlives a single test; the pages below all echo
        // 0 except the one meant to be ignored.
        cache.reset(0, 7);
        byte[] req = new RangeCmd(cache.getIndex(), 0, false).toBytes();
        // 13 bytes: the header 01 1A 00, then ten zero bytes for index 0 and the other two
        // arguments.
        assertArrayEquals(new byte[]{1, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, req);

        // Totals is 3 and this page carries two entries at index 0, so the index moves to 2 with
        // one session still missing.
        cache.append(page(0, 3, 0, 1700000000L, 1700000100L));
        assertFalse(cache.isComplete());
        assertEquals(2, cache.getIndex());
        cache.append(page(99, 3, 2, 1800000000L));            // another request's echo
        cache.append(page(0, 3, 0, 1700000000L, 1700000100L)); // a repeat of the first page
        assertFalse(cache.isComplete());
        // The third session, at index 2, brings the count up to totals, so the cache is complete.
        cache.append(page(0, 3, 2, 1700000200L));
        assertTrue(cache.isComplete());

        GetRecSessionsRsp rsp = cache.getResult();
        assertEquals(3, rsp.getFileList().size());
        BleFile last = rsp.getFileList().get(2);
        assertEquals(1700000200L, last.getSessionId());
        assertEquals(3200, last.getFileSize());
    }
}
