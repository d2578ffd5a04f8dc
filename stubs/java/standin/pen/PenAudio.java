// Stand-in of the pen device: its audio path (WAV in, 16 kHz mono Opus in 80-byte frames, Ogg pages as the pen stores them).
package standin.pen;

import com.torsatec.penblesdk.utils.OpusUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The pen records 16 kHz mono Opus, one 80-byte packet per 20 ms (what the SDK's OpusDecoder and
 * BleFile.calculateDuration expect), stored as Ogg: a 512-byte header (OpusHead and OpusTags pages),
 * then pages of 5 packets (27 + 5 header bytes), a last page holding the 1 to 4 packets left.
 */
public final class PenAudio {
    public static final int RATE = 16000, FRAME_SAMPLES = 320, FRAME_BYTES = 80, FRAMES_PER_PAGE = 5, HEADER_SIZE = 512;

    private PenAudio() {
    }

    /** A PCM16 WAV file as 16 kHz mono samples (channels averaged, other rates resampled linearly). */
    public static short[] readWav(File wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("not a WAV file: " + wav);
        int channels = 1, rate = RATE, bits = 16, pos = 12;
        while (pos + 8 <= b.limit()) {
            int id = b.getInt(pos), len = b.getInt(pos + 4), body = pos + 8;
            if (id == 0x20746d66) { // "fmt "
                if (b.getShort(body) != 1) throw new IOException("only PCM WAV files: " + wav);
                channels = b.getShort(body + 2);
                rate = b.getInt(body + 4);
                bits = b.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                if (bits != 16) throw new IOException("only 16-bit WAV files: " + wav);
                int n = Math.min(len, b.limit() - body) / 2 / channels;
                short[] mono = new short[n];
                for (int i = 0; i < n; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += b.getShort(body + (i * channels + c) * 2);
                    mono[i] = (short) (sum / channels);
                }
                return rate == RATE ? mono : resample(mono, rate);
            }
            pos = body + len + (len & 1);
        }
        throw new IOException("no data chunk: " + wav);
    }

    private static short[] resample(short[] in, int rate) {
        int n = (int) ((long) in.length * RATE / rate);
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            double src = (double) i * rate / RATE;
            int a = (int) src;
            int c = Math.min(a + 1, in.length - 1);
            out[i] = (short) Math.round(in[a] + (in[c] - in[a]) * (src - a));
        }
        return out;
    }

    /** Encodes through the SDK's Opus natives with the parameters of app.recorder.OpusEncoder.create(1). */
    public static byte[][] encode(short[] pcm) {
        int frames = (pcm.length + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
        byte[][] out = new byte[frames][];
        OpusUtils utils = OpusUtils.getInstance();
        long enc = utils.createEncoder(RATE, 1, 3);
        try {
            for (int f = 0; f < frames; f++) {
                short[] frame = Arrays.copyOfRange(pcm, f * FRAME_SAMPLES, f * FRAME_SAMPLES + FRAME_SAMPLES);
                byte[] buf = new byte[FRAME_BYTES];
                int n = utils.encode(enc, frame, frame.length, buf);
                if (n <= 0) throw new IllegalStateException("opus encode failed: " + n);
                out[f] = pad(buf, n);
            }
        } finally {
            utils.destroyEncoder(enc);
        }
        return out;
    }

    /** Pads a one-frame Opus packet to exactly 80 bytes (RFC 6716 code 3 with padding), as the pen's CBR frames are. */
    static byte[] pad(byte[] p, int n) {
        if (n == FRAME_BYTES) return Arrays.copyOf(p, n);
        if ((p[0] & 3) != 0) throw new IllegalStateException("cannot pad opus packet, code " + (p[0] & 3));
        int len = n - 1;
        byte[] o = new byte[FRAME_BYTES];
        o[0] = (byte) (p[0] | 3);
        if (len == FRAME_BYTES - 2) {
            o[1] = 1;
            System.arraycopy(p, 1, o, 2, len);
        } else {
            o[1] = 0x41;
            o[2] = (byte) (FRAME_BYTES - 3 - len);
            System.arraycopy(p, 1, o, 3, len);
        }
        return o;
    }

    /** Duration in ms of a stored Ogg file of the given size (whole 20 ms frames). */
    public static long durationMs(long size) {
        if (size < HEADER_SIZE) return 0;
        long page = 27 + FRAMES_PER_PAGE * (FRAME_BYTES + 1L), rest = (size - HEADER_SIZE) % page;
        return ((size - HEADER_SIZE) / page * FRAMES_PER_PAGE + (rest > 27 ? (rest - 27) / (FRAME_BYTES + 1) : 0)) * 20;
    }

    /** An Ogg Opus stream the pen writes page by page while it records. */
    public static final class OggWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final int serial;
        private int seq;
        private long granule;

        public OggWriter(int serial) {
            this.serial = serial;
            ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put("OpusHead".getBytes()).put((byte) 1).put((byte) 1).putShort((short) 0).putInt(RATE).putShort((short) 0).put((byte) 0);
            page(2, 0, head.array());
            // OpusTags padded so that both header pages take 512 bytes: 47 + 27 + 2 + 436.
            ByteBuffer tags = ByteBuffer.allocate(436).order(ByteOrder.LITTLE_ENDIAN);
            byte[] vendor = Arrays.copyOf("standin pen".getBytes(), 420);
            Arrays.fill(vendor, 11, 420, (byte) ' ');
            tags.put("OpusTags".getBytes()).putInt(vendor.length).put(vendor).putInt(0);
            page(0, 0, tags.array());
        }

        /** Appends one page of packets (at most 5 of 80 bytes); returns the page bytes. */
        public synchronized byte[] addPage(byte[][] packets, boolean last) {
            granule += packets.length * 960L;
            return page(last ? 4 : 0, granule, packets);
        }

        private byte[] page(int type, long gp, byte[]... packets) {
            ByteArrayOutputStream lacing = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
            for (byte[] p : packets) {
                int n = p.length;
                while (n >= 255) {
                    lacing.write(255);
                    n -= 255;
                }
                lacing.write(n);
                body.write(p, 0, p.length);
            }
            ByteBuffer pg = ByteBuffer.allocate(27 + lacing.size() + body.size()).order(ByteOrder.LITTLE_ENDIAN);
            pg.put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(gp).putInt(serial).putInt(seq++).putInt(0)
                    .put((byte) lacing.size()).put(lacing.toByteArray()).put(body.toByteArray());
            byte[] a = pg.array();
            int crc = 0;
            for (byte x : a) crc = (crc << 8) ^ CRC[((crc >>> 24) ^ x) & 0xFF];
            ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc);
            synchronized (this) {
                out.write(a, 0, a.length);
            }
            return a;
        }

        public synchronized byte[] bytes() {
            return out.toByteArray();
        }

        public synchronized int size() {
            return out.size();
        }
    }

    /** A whole stored file made of the given packets. */
    public static byte[] oggFile(byte[][] packets, int serial) {
        OggWriter w = new OggWriter(serial);
        for (int i = 0; i < packets.length; i += FRAMES_PER_PAGE) {
            int end = Math.min(packets.length, i + FRAMES_PER_PAGE);
            w.addPage(Arrays.copyOfRange(packets, i, end), end == packets.length);
        }
        return w.bytes();
    }

    private static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            CRC[i] = r;
        }
    }
}
