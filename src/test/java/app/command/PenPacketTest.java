/*
 * Checks the pen's binary protocol in both directions. Command objects must serialize to exact
 * byte arrays, and response classes must read their fields from hand-built packets or throw
 * IllegalArgumentException on a wrong header. Every packet starts with a 3-byte header: a type
 * byte (1 here) and a 2-byte little-endian command id. The le helper builds these arrays from
 * width/value pairs, and concat joins the pieces.
 */
package app.command;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torsatec.penblesdk.entity.bean.blepkg.request.GetWebsocketReq;
import com.torsatec.penblesdk.entity.bean.blepkg.request.SetWebsocketReq;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPackRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetSetWebsocketRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetSsnRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.HandShakeRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncEyeDataRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileHeadRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileTailRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileDelRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.TestWebsocketRsp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.Test;

/**
 * Pen packets built by the SDK's commands and parsed by its responses (all integers little-endian).
 */
@RunWith(RobolectricTestRunner.class)
public class PenPacketTest {

    /** Little-endian packet: each pair is (width in bytes, value). */
    static byte[] le(long... widthValue) {
        // Writes the lowest width bytes of each value, least significant first; out.write keeps
        // only the low 8 bits of its int. For example, le(1, 1, 2, 0x1C) gives 01 1C 00, and le(3,
        // 1003) gives EB 03 00 because 1003 is 0x3EB. Arguments must come in pairs.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < widthValue.length; i += 2) {
            for (int b = 0; b < widthValue[i]; b++) out.write((int) (widthValue[i + 1] >> (8 * b)));
        }
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf zero-fills the added length, and arraycopy then overwrites it with b.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void handshakeOneCarriesMtuSubIdAndPaddedUserIdThenParsesStatusAndSerial() {
        byte[] req = new DeviceNameCmd(255, 0, "u42", 5).toBytes();
        // Expected bytes: type 1 and command 1 (01 01 00), then 2, the MTU 255 (FF) and sub id 0.
        // They are followed by "u42" padded with '0' characters to 16, which makes 22 bytes for
        // port version 5.
        byte[] expected = concat(le(1, 1, 2, 1, 1, 2, 1, 255, 1, 0), "u420000000000000".getBytes());
        assertArrayEquals(expected, req);
        // from port version 9 the user id is 32 characters
        assertEquals(3 + 3 + 32, new DeviceNameCmd(255, 0, "u42", 9).toBytes().length);

        // After the header 01 01 00 come status 0 and the 2-byte port version 7. The remaining
        // bytes 8, 0, 2, 1, 0, 1 yield audio channel 2 and the two flags that read as true.
        HandShakeRsp rsp = new HandShakeRsp(le(1, 1, 2, 1, 1, 0, 2, 7, 1, 8, 1, 0, 1, 2, 1, 1, 1, 0, 1, 1));
        assertEquals(0, rsp.getStatus());
        assertEquals(7, rsp.getPortVersion());
        assertEquals(2, rsp.getAudioChannel());
        assertTrue(rsp.isSupportWifi());
        assertTrue(rsp.isOggAudio());
        // a short status frame keeps the defaults
        assertEquals(1, new HandShakeRsp(le(1, 1, 2, 1, 1, 3, 2, 4, 1, 8)).getAudioChannel());

        // A 63-byte reply to command 2. It holds serial "SN0001" at offset 3 with zeros after it,
        // and at offset 59 a 'V' plus a 3-byte number. The zero padding is not part of getSsn, and
        // the version reads as "V1003".
        byte[] ssn = new byte[63];
        System.arraycopy(le(1, 1, 2, 2), 0, ssn, 0, 3);
        System.arraycopy("SN0001".getBytes(), 0, ssn, 3, 6);
        System.arraycopy(concat("V".getBytes(), le(3, 1003)), 0, ssn, 59, 4);
        GetSsnRsp ssnRsp = new GetSsnRsp(ssn);
        assertEquals("SN0001", ssnRsp.getSsn());
        assertEquals("V1003", ssnRsp.getVersionName());
    }

    @Test
    public void responseForAnotherCommandOrPacketTypeIsRejected() {
        // The header carries command id 2 instead of 1.
        assertThrows(IllegalArgumentException.class, () -> new HandShakeRsp(le(1, 1, 2, 2, 1, 0, 2, 7, 1, 8)));
        // The type byte is 2 instead of 1.
        assertThrows(IllegalArgumentException.class, () -> new HandShakeRsp(le(1, 2, 2, 1, 1, 0, 2, 7, 1, 8)));
        // An empty array has no header at all.
        assertThrows(IllegalArgumentException.class, () -> new SyncRecFileStopRsp(new byte[0]));
    }

    @Test
    public void syncStartHeadAndTail() {
        // Header 01 1C 00, followed by the three constructor arguments as u32 values in order:
        // 1700000000, 800 and 0.
        assertArrayEquals(le(1, 1, 2, 0x1C, 4, 1700000000L, 4, 800, 4, 0),
                new SetTripleCommand(1700000000L, 800, 0).toBytes());
        // The head reply shares command 0x1C and holds a u32 session id, then a 1-byte status.
        SyncFileHeadRsp head = new SyncFileHeadRsp(le(1, 1, 2, 0x1C, 4, 1700000000L, 1, 2));
        assertEquals(1700000000L, head.getSessionId());
        assertEquals(2, head.getStatus());
        // The tail reply uses command 0x1D and holds the u32 session id, then a 2-byte CRC.
        SyncFileTailRsp tail = new SyncFileTailRsp(le(1, 1, 2, 0x1D, 4, 1700000000L, 2, 0xBEEF));
        assertEquals(1700000000L, tail.getSessionId());
        assertEquals(0xBEEF, tail.getCrc());
    }

    @Test
    public void otaPrepareCarriesUidVersionsSizeAndCrcThenParsesReplyAndRangeRequest() {
        // Command 0x32 holds the uid as u32, then each version as a 'V' byte plus its 3-byte
        // number. After those come the size as u32 (70000 does not fit in 2 bytes) and the CRC as
        // u16.
        assertArrayEquals(le(1, 1, 2, 0x32, 4, 0x1234, 1, 'V', 3, 1003, 1, 'V', 3, 1010, 4, 70000, 2, 0x1234),
                new SetProfileCommand(0x1234, "V1003", "V1010", 70000, 0x1234).toBytes());
        // The reply to 0x32 holds the uid, a 1-byte status of 7, then the version in the same
        // 'V'-plus-3-byte form.
        AppFotaPushRsp refused = new AppFotaPushRsp(le(1, 1, 2, 0x32, 4, 0x1234, 1, 7, 1, 'V', 3, 1003));
        assertEquals(0x1234, refused.getUid());
        assertEquals(7, refused.getStatus());
        assertEquals("V1003", refused.getVersionName());
        // Command 0x34 names a byte range: uid, start 4000 and end 0.
        AppFotaPackRsp range = new AppFotaPackRsp(le(1, 1, 2, 0x34, 4, 0x1234, 4, 4000, 4, 0));
        assertEquals(0x1234, range.getUid());
        assertEquals(4000, range.getStart());
        assertEquals(0, range.getEnd());
    }

    /** The pen echoes the request id, so each reply class must accept its command's own header. */
    @Test
    public void replyClassesAcceptTheHeaderOfTheCommandTheAgentSends() {
        // Each pair holds a command and the parser for its reply. The 40 zero bytes give every
        // parser a non-empty body after the header.
        byte[] zeros = new byte[40];
        Object[][] pairs = {
                {new SetSwitchCommand(true), (Function<byte[], Object>) SetLedStatusRsp::new},
                {new PowerCmd(), (Function<byte[], Object>) GetLedStatusRsp::new},
                {new GetWebsocketReq(GetWebsocketReq.Type.url), (Function<byte[], Object>) GetSetWebsocketRsp::new},
                {new SetWebsocketReq(GetWebsocketReq.Type.url, "ws://x"), (Function<byte[], Object>) GetSetWebsocketRsp::new},
                {new HeaderOnlyCmd(), (Function<byte[], Object>) TestWebsocketRsp::new},
                {new GetStatusCommand(), (Function<byte[], Object>) SyncRecFileStopRsp::new},
                {new SetTimeCommand(1), (Function<byte[], Object>) b -> new SyncRecFileDelRsp(b, 7)},
                {new SetLongCommand(1), (Function<byte[], Object>) SyncEyeDataRsp::new},
        };
        for (Object[] pair : pairs) {
            // Only the command's first 3 bytes, its header, are kept; the cast needs every command
            // in the table to be a BleCommand.
            byte[] header = Arrays.copyOf(((BleCommand) pair[0]).toBytes(), 3);
            @SuppressWarnings("unchecked")
            Function<byte[], Object> parse = (Function<byte[], Object>) pair[1];
            // There is no assertion: the test passes as long as no parser throws on its command's
            // header.
            parse.apply(concat(header, zeros));
        }
    }
}
