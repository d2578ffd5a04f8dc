// Stand-in of the pen device: the BLE protocol side (commands written by the SDK in, notifications out), with the pen's state and recordings.
package standin.pen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pen as the SDK (app.ble.BleAgentImpl, BleOperation, OtaPushHelper) speaks to it. All integers
 * little-endian. The app writes [01][id u16][payload] to 0x2BB1 (type 3 for OTA data); the pen
 * answers on 0x2BB0 with [01][same id][payload], file data as [02][sid][offset][len][data].
 * Everything runs on one "pen" thread; a host (the Robolectric GATT shadow) passes writes in through
 * {@link #onWrite} and gets notifications through its {@link Link}.
 */
public class PenDevice {
    /** As app.ble.BleUuids: the pen service, 0x2BB1 (app writes), 0x2BB0 (pen notifies), battery, CCCD. */
    public static final UUID SERVICE = uuid(0x1910), WRITE = uuid(0x2BB1), NOTIFY = uuid(0x2BB0),
            BATTERY_SERVICE = uuid(0x180F), BATTERY_LEVEL = uuid(0x2A19), CCCD = uuid(0x2902);
    /** Company id of the manufacturer data (Constants.Manufacturer). */
    public static final int MANUFACTURER_ID = 0x0A5D;
    /** State codes of GetStateRsp (Constants.DeviceStatus). */
    public static final long STATE_IDLE = 0, STATE_RECORDING = 0x1003;

    public interface Link {
        void notify(UUID characteristic, byte[] value);
    }

    /** One recording: session id (its start, unix seconds) and its stored Ogg bytes, growing while it records. */
    public static final class Recording {
        public final long sid;
        final PenAudio.OggWriter ogg;
        private byte[] data;
        volatile boolean done;

        Recording(long sid, byte[] data) {
            this.sid = sid;
            this.data = data;
            this.ogg = null;
            this.done = true;
        }

        Recording(long sid) {
            this.sid = sid;
            this.ogg = new PenAudio.OggWriter((int) sid);
        }

        public synchronized byte[] bytes() {
            if (ogg != null && (data == null || data.length != ogg.size())) data = ogg.bytes();
            return data;
        }

        public int size() {
            return ogg != null ? ogg.size() : data.length;
        }

        public long durationMs() {
            return PenAudio.durationMs(size());
        }

        public boolean isDone() {
            return done;
        }
    }

    private static final class Sync {
        final Recording rec;
        long pos;
        final long end;

        Sync(Recording rec, long pos, long end) {
            this.rec = rec;
            this.pos = pos;
            this.end = end;
        }
    }

    public final String name, serialNumber, mac;
    public volatile int portVersion = 7, projectCode = 1, versionCode = 1003, battery = 80;
    public volatile char versionType = 'V';
    /** Answer the app's bind request (handshake two) by itself after this many ms; negative waits for {@link #confirmBind}. */
    public volatile long autoConfirmMs = 300;
    public volatile long totalStorage = 8L << 30;
    /** The pen holds usage statistics of today to hand over after the next time sync. */
    public volatile boolean statistics;
    private final long tickMs = Long.getLong("pen.tickMs", 100);

    private final ScheduledExecutorService pen;
    private volatile Link link;
    private int mtu = 23;
    private volatile String boundUser;
    private String pendingUser;
    private volatile boolean charging, ledOn = true, privacy, usb, keyStarted, paused;
    private final Map<Integer, Long> settings = new HashMap<>();
    private final String[] websocket = {"", "", "", ""};
    private final TreeMap<Integer, byte[]> motorCmds = new TreeMap<>();
    private final TreeMap<Long, Recording> files = new TreeMap<>();
    private volatile Recording current;
    private ScheduledFuture<?> ticker;
    private short[] livePcm = new short[0];
    private byte[][] liveFrames;
    private int livePos;
    private byte[] silence;
    private Sync sync;
    private boolean pumpQueued, rateTest;
    private long otaUid, otaSize, otaAsked;
    private ByteArrayOutputStream otaData;
    private String otaTarget;
    private volatile byte[] otaImage;
    private final StringBuilder log = new StringBuilder();

    public PenDevice(String name, String serialNumber, String mac) {
        this.name = name;
        this.serialNumber = serialNumber;
        this.mac = mac;
        ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "pen-" + serialNumber);
            t.setDaemon(true);
            return t;
        });
        pen = ex;
    }

    /**
     * The pen the settings describe: pen.name (default the name the app's pen search filters for),
     * pen.sn, pen.mac, pen.wavDir (its recordings, one per *.wav), pen.liveWav (what it hears while recording).
     */
    public static PenDevice fromSettings() throws IOException {
        PenDevice p = new PenDevice(System.getProperty("pen.name", DEFAULT_NAME), System.getProperty("pen.sn", "TNT2024000123"),
                System.getProperty("pen.mac", "C0:FF:EE:00:12:34"));
        String dir = System.getProperty("pen.wavDir");
        File[] wavs = dir == null ? null : new File(dir).listFiles((d, n) -> n.toLowerCase().endsWith(".wav"));
        if (wavs != null) {
            Arrays.sort(wavs);
            for (File w : wavs) p.addRecording(w);
        }
        String live = System.getProperty("pen.liveWav");
        if (live != null) p.setLiveSource(new File(live));
        return p;
    }

    /** The advertised name by default: the one PenSearchResultActivity's scan filter asks for. */
    static final String DEFAULT_NAME = "墨案AI录音笔";

    // region API for hosts and tests

    public void setLink(Link link) {
        this.link = link;
    }

    public void post(Runnable r) {
        pen.execute(guard(r));
    }

    public void postDelayed(Runnable r, long ms) {
        pen.schedule(guard(r), ms, TimeUnit.MILLISECONDS);
    }

    public <T> T call(Callable<T> c) {
        try {
            return pen.submit(c).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A characteristic write from the app. */
    public void onWrite(UUID characteristic, byte[] value) {
        if (WRITE.equals(characteristic) && value != null && value.length > 0) {
            byte[] v = value.clone();
            post(() -> handle(v));
        }
    }

    /** A characteristic read from the app (only the battery level is readable). */
    public byte[] onRead(UUID characteristic) {
        return BATTERY_LEVEL.equals(characteristic) ? new byte[]{(byte) battery} : null;
    }

    /** The link the host passed is gone: transfers stop, a bind waiting for confirmation is dropped. */
    public void disconnected(Link l) {
        post(() -> {
            if (link == l) link = null;
            sync = null;
            pendingUser = null;
            rateTest = false;
        });
    }

    public void onMtu(int mtu) {
        post(() -> this.mtu = mtu);
    }

    /** Scan record bytes: flags, complete local name, manufacturer data (see {@link #manufacturerData}). */
    public byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8), m = manufacturerData();
        return new Buf().u8(2).u8(1).u8(6).u8(n.length + 1).u8(9).put(n).u8(m.length + 3).u8(0xFF).u16(MANUFACTURER_ID).put(m).bytes();
    }

    /**
     * Manufacturer data after the company id, as app.recorder.ScanResultConverter reads it:
     * [projectCode u32][versionType char][versionCode u16][portVersion u8][bindInfo u8: 0 unbound, 1 bound][serial number, ASCII, the rest].
     */
    public byte[] manufacturerData() {
        return new Buf().u32(projectCode).u8(versionType).u16(versionCode).u8(portVersion).u8(boundUser == null ? 0 : 1)
                .put(serialNumber.getBytes(StandardCharsets.US_ASCII)).bytes();
    }

    /** Adds a finished recording made from a WAV file; its session id is the file's time. */
    public long addRecording(File wav) throws IOException {
        return addRecording(PenAudio.readWav(wav), wav.lastModified() / 1000);
    }

    public long addRecording(short[] pcm16k, long startSeconds) {
        return addEncoded(PenAudio.encode(pcm16k), startSeconds);
    }

    long addEncoded(byte[][] opusFrames, long startSeconds) {
        byte[] data = PenAudio.oggFile(opusFrames, (int) startSeconds);
        return call(() -> {
            long sid = freeSid(startSeconds);
            files.put(sid, new Recording(sid, data));
            log("file added " + sid + " size " + data.length);
            return sid;
        });
    }

    /** What the pen hears while recording (a WAV file); silence once it runs out. */
    public void setLiveSource(File wav) throws IOException {
        setLiveSource(PenAudio.readWav(wav));
    }

    public void setLiveSource(short[] pcm16k) {
        post(() -> {
            livePcm = pcm16k;
            liveFrames = null;
        });
    }

    /** The pen's own record button: starts a recording (unsolicited 0x14) or stops it (0x17). While a bind waits, it confirms. */
    public void pressRecordButton() {
        post(() -> {
            if (pendingUser != null) {
                bind();
            } else if (current == null) {
                notifyCmd(0x14, startRsp(startRecording(1, true), 0, 0));
            } else {
                Recording r = current;
                stopRecording();
                notifyCmd(0x17, stopRsp(r, 0));
            }
        });
    }

    public void confirmBind() {
        post(this::bind);
    }

    public void setBattery(int level, boolean charging) {
        post(() -> {
            battery = level;
            this.charging = charging;
            notifyCmd(0x09, new Buf().u8(charging ? 1 : 0).u8(level).bytes());
        });
    }

    public List<Recording> recordings() {
        return call(() -> {
            List<Recording> l = new ArrayList<>();
            for (Recording r : files.values()) if (r.done) l.add(r);
            return l;
        });
    }

    public Recording recording(long sid) {
        return call(() -> files.get(sid));
    }

    public boolean deleteRecording(long sid) {
        return call(() -> {
            Recording r = files.get(sid);
            if (r == null || r == current) return false;
            files.remove(sid);
            log("file deleted " + sid);
            return true;
        });
    }

    public boolean isRecording() {
        return current != null;
    }

    public boolean isLedOn() {
        return ledOn;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public String getBoundUser() {
        return boundUser;
    }

    public String versionName() {
        return versionType + String.format("%04d", versionCode);
    }

    /** The last firmware image pushed completely by the app. */
    public byte[] otaImage() {
        return otaImage;
    }

    public byte[] deviceLog() {
        synchronized (log) {
            return log.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    public void shutdown() {
        pen.shutdownNow();
    }
    // endregion

    private void handle(byte[] v) {
        int type = v[0] & 0xFF;
        if (type == 3) {
            otaData(v);
            return;
        }
        if (type != 1 || v.length < 3) return;
        int id = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
        ByteBuffer in = ByteBuffer.wrap(v, 3, v.length - 3).slice().order(ByteOrder.LITTLE_ENDIAN);
        log(String.format("cmd 0x%02X len %d", id, v.length));
        switch (id) {
            case 0x01: handshake(v); break;
            case 0x02: notifyCmd(0x02, ssn()); break;
            case 0x03: notifyCmd(0x03, new Buf().u32(current != null ? STATE_RECORDING : STATE_IDLE).u8(privacy ? 1 : 0)
                    .u8(keyStarted && current != null ? 1 : 0).u8(usb ? 1 : 0).bytes()); break;
            case 0x04: notifyCmd(0x04, new byte[]{(byte) (statistics ? 1 : 0)}); break; // time taken; statistics waiting?
            case 0x3D: statistics(in); break;
            case 0x05: boundUser = null; notifyCmd(0x05, new byte[]{0}); break;
            case 0x06: storage(); break;
            case 0x08: setting(in); break;
            case 0x09: notifyCmd(0x09, new Buf().u8(charging ? 1 : 0).u8(battery).bytes()); break;
            case 0x0A: case 0x12: notifyCmd(id, new byte[]{0}); break; // WiFi on/off, websocket test
            case 0x10: motorCmd(in); break;
            case 0x0B: notifyCmd(0x0B, new Buf().u32(u32(in, 0)).u32(0).u8(0).u8(0).u8(0).bytes()); break; // no eye data
            case 0x11: websocket(in); break;
            case 0x13: motorCmdList(); break;
            case 0x14: recordStart(in); break;
            case 0x15: recordPause(); break;
            case 0x16: recordResume(); break;
            case 0x17: recordStop(); break;
            case 0x1A: listFiles(in); break;
            case 0x1C: syncStart(in); break;
            case 0x1E: sync = null; notifyCmd(0x1E, new byte[0]); break;
            case 0x1F: deleteFile(in); break;
            case 0x21: notifyCmd(0x21, new byte[]{(byte) (ledOn ? 0 : 1)}); break;
            case 0x22: ledOn = in.get(0) == 0; notifyCmd(0x22, new byte[]{in.get(0)}); break;
            case 0x23: notifyCmd(0x23, new Buf().u32(u32(in, 0)).u8(0).u8(1).u8(0).u8(0).bytes()); break; // no markings
            case 0x32: otaPrepare(in); break;
            case 0x33: otaFinish(in); break;
            case 0x65: rateTest(); break;
            case 0x66: boundUser = null; ledOn = true; privacy = false; settings.clear(); break; // factory reset, no answer
            case 0x67: privacy = (in.getShort(0) & 0xFFFF) == 1; notifyCmd(0x67, new byte[]{(byte) (privacy ? 1 : 0)}); break;
            case 0x68: files.values().removeIf(r -> r != current); notifyCmd(0x68, new byte[]{0}); break;
            case 0x69: break; // the app disconnects after the write
            default: notifyCmd(id, new byte[40]); // other products' commands: an all-zero answer
        }
    }

    // region handshake and state

    private void handshake(byte[] v) {
        int sub = portVersion >= 3 && v.length > 5 ? v[5] : 0, off = portVersion >= 3 ? 6 : 5;
        String user = new String(v, off, Math.max(0, Math.min(portVersion >= 9 ? 32 : 16, v.length - off)), StandardCharsets.US_ASCII);
        if (boundUser == null) {
            if (sub == 0) {
                notifyCmd(0x02, ssn()); // unbound: push the serial number, the app then asks to bind
            } else {
                pendingUser = user;
                if (autoConfirmMs >= 0) postDelayed(this::bind, autoConfirmMs);
            }
            return;
        }
        notifyCmd(0x01, handshakeRsp(boundUser.equals(user) ? 0 : 3));
    }

    /** Keeps a motor command the app writes (its index, then the command's bytes); index 0 starts a new list. */
    private void motorCmd(ByteBuffer in) {
        int idx = in.getShort(0) & 0xFFFF;
        if (idx == 0) motorCmds.clear();
        byte[] cmd = new byte[in.limit() - 2];
        in.position(2);
        in.get(cmd);
        motorCmds.put(idx, cmd);
        notifyCmd(0x10, new byte[]{0});
    }

    /** Answers the kept motor commands, one packet each (status, total, position from 1, command); status 1 when none were written. */
    private void motorCmdList() {
        if (motorCmds.isEmpty()) {
            notifyCmd(0x13, new byte[]{1});
            return;
        }
        int pos = 0;
        for (byte[] cmd : motorCmds.values()) notifyCmd(0x13, new Buf().u8(0).u8(motorCmds.size()).u8(++pos).put(cmd).bytes());
    }

    private void bind() {
        if (pendingUser == null) return;
        boundUser = pendingUser;
        pendingUser = null;
        log("bound to " + boundUser);
        notifyCmd(0x01, handshakeRsp(0));
    }

    private byte[] handshakeRsp(int status) {
        int tz = TimeZone.getDefault().getRawOffset() / 60000;
        return new Buf().u8(status).u16(portVersion).u8(tz / 60).u8(Math.abs(tz % 60)).u8(1).u8(1).u8(0).u8(1).bytes();
    }

    private byte[] ssn() {
        return new Buf().put(Arrays.copyOf(serialNumber.getBytes(StandardCharsets.US_ASCII), 56)).u8(versionType).u24(versionCode).bytes();
    }

    private void storage() {
        long used = 0, secs = 0;
        for (Recording r : files.values()) {
            used += r.size();
            secs += r.durationMs() / 1000;
        }
        notifyCmd(0x06, new Buf().u64(totalStorage - used).u64(totalStorage).u64(secs).bytes());
    }

    private void setting(ByteBuffer in) {
        int action = in.get(0), type = in.getShort(1) & 0xFFFF;
        if (action == 2 && in.limit() >= 7) settings.put(type, u32(in, 3));
        notifyCmd(0x08, new Buf().u16(type).u32(settings.getOrDefault(type, 0L)).bytes());
    }

    /** 0x3D [date u32, 0 = first]: today's record [version][20 counters u32] as part 0 of 1, then reason 0 (no more). */
    private void statistics(ByteBuffer in) {
        int today = (int) (System.currentTimeMillis() / 86_400_000L);
        if (u32(in, 0) != 0 || !statistics) {
            notifyCmd(0x3D, new Buf().u32(today).u8(0).u16(0).u16(0).bytes());
            return;
        }
        long secs = 0;
        for (Recording r : files.values()) secs += r.durationMs() / 1000;
        Buf b = new Buf().u32(today).u8(-1).u16(1).u16(0).u8(1).u32(files.size()).u32(0).u32(secs);
        for (int i = 3; i < 20; i++) b.u32(0);
        notifyCmd(0x3D, b.bytes());
    }

    private void websocket(ByteBuffer in) {
        int sub = in.get(0), type = in.get(1) & 3, len = type == 1 ? 64 : 16;
        if (sub == 2) {
            byte[] c = new byte[Math.min(len, in.limit() - 2)];
            in.position(2);
            in.get(c);
            websocket[type] = new String(c, StandardCharsets.UTF_8).replace("\0", "");
        }
        notifyCmd(0x11, new Buf().u8(type).put(Arrays.copyOf(websocket[type].getBytes(StandardCharsets.UTF_8), len)).bytes());
    }
    // endregion

    // region recording

    private void recordStart(ByteBuffer in) {
        // Already recording: the app joins a recording the pen's button started (status 0), while one the app started
        // and never stopped answers 102; either way with the session and the offset reached, where a live sync resumes.
        if (current != null) notifyCmd(0x14, startRsp(current, current.size(), keyStarted ? 0 : 102));
        else notifyCmd(0x14, startRsp(startRecording(in.limit() > 1 ? in.get(1) : 1, false), 0, 0));
    }

    private void recordPause() {
        if (current == null) {
            notifyCmd(0x15, new Buf().u32(0).u8(4).u8(0).u32(0).bytes());
            return;
        }
        paused = true;
        notifyCmd(0x15, stopRsp(current, 0));
    }

    private void recordResume() {
        Recording r = current;
        if (r == null) {
            notifyCmd(0x16, new Buf().u32(0).u32(0).u8(2).u8(1).u32(0).bytes());
            return;
        }
        paused = false;
        notifyCmd(0x16, new Buf().u32(r.sid).u32(r.size()).u8(0).u8(1).u32(r.sid).bytes());
    }

    private void recordStop() {
        Recording r = current;
        if (r == null) {
            notifyCmd(0x17, new Buf().u32(0).u8(1).u8(0).u32(0).bytes());
            return;
        }
        stopRecording();
        notifyCmd(0x17, stopRsp(r, 0));
    }

    private static byte[] startRsp(Recording r, long start, int status) {
        return new Buf().u32(r.sid).u32(start).u8(status).u8(1).u32(r.sid).bytes();
    }

    private static byte[] stopRsp(Recording r, int reason) {
        return new Buf().u32(r.sid).u8(reason).u8(1).u32(r.size()).bytes();
    }

    private Recording startRecording(int scene, boolean key) {
        Recording r = new Recording(freeSid(System.currentTimeMillis() / 1000));
        files.put(r.sid, r);
        current = r;
        keyStarted = key;
        paused = false;
        livePos = 0;
        log("recording " + r.sid + (key ? " (button)" : ""));
        ticker = pen.scheduleAtFixedRate(guard(this::tick), tickMs, tickMs, TimeUnit.MILLISECONDS);
        return r;
    }

    /** Every 100 ms the recording grows by one Ogg page of 5 frames from the live source. */
    private void tick() {
        Recording r = current;
        if (r == null || paused) return;
        if (liveFrames == null) liveFrames = PenAudio.encode(livePcm);
        byte[][] page = new byte[PenAudio.FRAMES_PER_PAGE][];
        for (int i = 0; i < page.length; i++) {
            if (livePos < liveFrames.length) page[i] = liveFrames[livePos++];
            else page[i] = silence != null ? silence : (silence = PenAudio.encode(new short[PenAudio.FRAME_SAMPLES])[0]);
        }
        r.ogg.addPage(page, false);
        if (!pumpQueued) pump();
    }

    private void stopRecording() {
        Recording r = current;
        if (ticker != null) ticker.cancel(false);
        ticker = null;
        current = null;
        keyStarted = false;
        r.done = true;
        log("recording stopped " + r.sid + " size " + r.size());
        if (!pumpQueued) pump();
    }

    private long freeSid(long sid) {
        while (files.containsKey(sid)) sid++;
        return sid;
    }
    // endregion

    // region files and sync

    private void listFiles(ByteBuffer in) {
        long start = u32(in, 0), ts = u32(in, 4);
        boolean reversed = in.limit() >= 10 && in.getShort(8) != 0;
        List<Recording> l = new ArrayList<>();
        for (Recording r : files.values()) if (r.done && (ts == 0 || r.sid > ts)) l.add(r);
        if (reversed) java.util.Collections.reverse(l);
        int entry = portVersion >= 7 ? 10 : portVersion >= 2 ? 9 : 8, per = Math.max(1, Math.min(8, (mtu - 3 - 11) / entry));
        int i = (int) Math.min(start, l.size());
        do {
            Buf b = new Buf().u32(ts).u16(l.size()).u16(i);
            for (int k = 0; k < per && i < l.size(); k++, i++) {
                Recording r = l.get(i);
                b.u32(r.sid).u32(r.size());
                if (portVersion >= 7) b.u8(1);
                if (portVersion >= 2) b.u8(0);
            }
            notifyCmd(0x1A, b.bytes());
        } while (i < l.size());
    }

    private void syncStart(ByteBuffer in) {
        long sid = u32(in, 0), offset = u32(in, 4), end = u32(in, 8);
        Recording r = files.get(sid);
        notifyCmd(0x1C, new Buf().u32(sid).u8(r == null ? 2 : 0).bytes());
        if (r == null) return;
        log("sync " + sid + " from " + offset + " to " + end);
        sync = new Sync(r, offset, end);
        if (!pumpQueued) pump();
    }

    /** Sends some data frames of the file being synced, then lets other commands in before going on. */
    private void pump() {
        pumpQueued = false;
        Sync s = sync;
        if (s == null) return;
        boolean done = s.rec.done;
        byte[] data = s.rec.bytes();
        long limit = s.end > 0 ? Math.min(s.end, data.length) : data.length;
        int chunk = Math.min(240, mtu - 3 - 10);
        for (int n = 0; n < 16 && s.pos < limit; n++) {
            int len = (int) Math.min(chunk, limit - s.pos);
            Buf b = new Buf().u8(2);
            if (portVersion >= 7) b.u32(s.rec.sid);
            link(NOTIFY, b.u32(s.pos).u8(len).put(Arrays.copyOfRange(data, (int) s.pos, (int) s.pos + len)).bytes());
            s.pos += len;
        }
        if (s.pos < limit) {
            pumpQueued = true;
            post(this::pump);
        } else if (done || s.end > 0) {
            sync = null;
            Buf empty = new Buf().u8(2);
            if (portVersion >= 7) empty.u32(s.rec.sid);
            link(NOTIFY, empty.u32(0xFFFFFFFFL).u8(0).u8(0).bytes()); // end of file, code 0; THEN the tail
            notifyCmd(0x1D, new Buf().u32(s.rec.sid).u16(crc16(data, (int) limit)).bytes());
        }
    }

    private void deleteFile(ByteBuffer in) {
        long sid = u32(in, 0);
        Recording r = files.get(sid);
        boolean ok = r != null && r != current;
        if (ok) files.remove(sid);
        notifyCmd(0x1F, new Buf().u32(sid).u8(ok ? 0 : 1).bytes());
    }

    private void rateTest() {
        rateTest = !rateTest;
        if (!rateTest) return;
        for (int i = 0; i < 10; i++) link(NOTIFY, new Buf().u8(4).u32(i * 80L).u8(80).put(new byte[80]).bytes());
    }
    // endregion

    // region OTA

    private void otaPrepare(ByteBuffer in) {
        long uid = u32(in, 0), size = in.limit() >= 16 ? u32(in, 12) : 0;
        String target = in.limit() >= 12 ? (char) in.get(8) + String.format("%04d", (in.getInt(8) >>> 8)) : "";
        int status = current != null ? 7 : size > totalStorage ? 8 : size <= 0 ? 4 : 0;
        notifyCmd(0x32, new Buf().u32(uid).u8(status).u8(versionType).u24(versionCode).bytes());
        if (status != 0) return;
        otaUid = uid;
        otaSize = size;
        otaAsked = 0;
        otaTarget = target;
        otaData = new ByteArrayOutputStream();
        log("ota " + uid + " size " + size + " to " + target);
        postDelayed(() -> notifyCmd(0x34, new Buf().u32(uid).u32(0).u32(0).bytes()), 50);
    }

    private void otaData(byte[] v) {
        if (otaData == null || v.length < 6) return;
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        long offset = in.getInt(1) & 0xFFFFFFFFL;
        int len = Math.min(v[5] & 0xFF, v.length - 6), have = otaData.size();
        if (offset == have) {
            otaData.write(v, 6, len);
        } else if (offset > have && otaAsked != have) {
            otaAsked = have; // a gap: ask for the rest again from what arrived
            notifyCmd(0x34, new Buf().u32(otaUid).u32(have).u32(0).bytes());
        }
    }

    private void otaFinish(ByteBuffer in) {
        long uid = u32(in, 0);
        int code = in.limit() > 4 ? in.get(4) & 0xFF : 1;
        boolean ok = otaData != null && uid == otaUid && code == 0 && otaData.size() == otaSize;
        int status = ok || (otaData != null && code == 1) ? 0 : 1;
        if (ok) {
            otaImage = otaData.toByteArray();
            if (otaTarget.length() == 5) {
                versionType = otaTarget.charAt(0);
                versionCode = Integer.parseInt(otaTarget.substring(1));
            }
            log("ota done, now " + versionName());
            postDelayed(() -> notifyCmd(0x32, new Buf().u32(uid).u8(0).u8(versionType).u24(versionCode).bytes()), 200);
        }
        otaData = null;
        notifyCmd(0x33, new Buf().u32(uid).u8(status).bytes());
    }
    // endregion

    // region wire

    private void notifyCmd(int id, byte[] payload) {
        link(NOTIFY, new Buf().u8(1).u16(id).put(payload).bytes());
    }

    private void link(UUID ch, byte[] value) {
        Link l = link;
        if (l != null) l.notify(ch, value);
    }

    private void log(String s) {
        synchronized (log) {
            if (log.length() > 65536) log.setLength(0);
            log.append(System.currentTimeMillis() / 1000).append(' ').append(s).append('\n');
        }
    }

    private static Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
    }

    private static long u32(ByteBuffer b, int i) {
        return b.limit() >= i + 4 ? b.getInt(i) & 0xFFFFFFFFL : 0;
    }

    /** CRC-16/CCITT (init 0xFFFF) of the bytes sent; the SDK only passes it on in SyncFileTailRsp. */
    static int crc16(byte[] d, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }

    /** Little-endian packet builder. */
    static final class Buf {
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Buf u8(long v) {
            o.write((int) v);
            return this;
        }

        Buf u16(long v) {
            return u8(v).u8(v >> 8);
        }

        Buf u24(long v) {
            return u16(v).u8(v >> 16);
        }

        Buf u32(long v) {
            return u16(v).u16(v >> 16);
        }

        Buf u64(long v) {
            return u32(v).u32(v >> 32);
        }

        Buf put(byte[] b) {
            o.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return o.toByteArray();
        }
    }
    // endregion
}
