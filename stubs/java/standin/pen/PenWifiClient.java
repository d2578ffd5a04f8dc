// Stand-in of the pen device: its WiFi side, a WebSocket client of the SDK's WifiAgentImpl server (port 8081) speaking the SDK's frames.
package standin.pen;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frames both ways: [total length u24 (whole frame)][pdu version u8][cmd u16][json length u16][json][raw bytes].
 * On open the pen says hello (2, its serial number as token), answers the handshake (1) and pings (3);
 * then serves file list (11), sync (12, data as 13), delete (14), sync stop (15), speed test (100)
 * and device log (101) from the {@link PenDevice}'s recordings and log.
 */
public class PenWifiClient extends WebSocketClient {
    private static final int PDU = 1, SYNC_CHUNK = 4096, LIST_CHUNK = 20, LOG_CHUNK = 1024;
    private final PenDevice pen;
    private volatile boolean syncStop, speedStop = true;

    public PenWifiClient(PenDevice pen, URI server) {
        super(server);
        this.pen = pen;
    }

    /** Joins the phone's agent at host:port (the SDK serves 8081) and waits for the socket. */
    public static PenWifiClient connect(PenDevice pen, String hostPort) throws InterruptedException {
        PenWifiClient c = new PenWifiClient(pen, URI.create("ws://" + hostPort));
        c.connectBlocking();
        return c;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        send(2, json("token", pen.serialNumber), null);
    }

    /** Heartbeat: battery level, voltage, charging. */
    public void ping() {
        // The heartbeat sends voltage 3900 and charging 0 every time and takes only the battery
        // level from the PenDevice, whereas a real pen reports its measured voltage and whether it
        // is actually on charge.
        send(3, json("volume", pen.battery, "voltage", 3900, "charging", 0), null);
    }

    /** The pen leaves WiFi mode. */
    public void closeWifi() {
        send(4, json("status", 0), null);
        close();
    }

    @Override
    public void onMessage(ByteBuffer message) {
        byte[] d = new byte[message.remaining()];
        message.get(d);
        if (d.length < 8) return;
        int cmd = (d[4] & 0xFF) | (d[5] & 0xFF) << 8, len = (d[6] & 0xFF) | (d[7] & 0xFF) << 8;
        JSONObject j;
        try {
            j = new JSONObject(new String(d, 8, Math.min(len, d.length - 8), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(0, json("cmd", cmd, "status", 1), null);
            return;
        }
        switch (cmd) {
            case 1: // handshake {token, stamp}
                send(1, json("status", j.optString("token").isEmpty() ? 1 : 0), null);
                ping();
                break;
            case 3: // the phone's pong
                break;
            case 11: fileList(j); break;
            case 12: sync(j); break;
            case 14: {
                long sid = j.optLong("session");
                send(14, json("session", sid, "status", pen.deleteRecording(sid) ? 0 : 1), null);
                break;
            }
            case 15:
                syncStop = true;
                send(15, json("status", 0), null);
                break;
            case 100: speedTest(j); break;
            case 101: deviceLog(j); break;
            default: send(0, json("cmd", cmd, "status", 1), null);
        }
    }

    private void fileList(JSONObject j) {
        long uid = j.optLong("uid"), start = j.optLong("start");
        boolean single = j.optInt("single") == 1;
        List<PenDevice.Recording> l = new ArrayList<>();
        for (PenDevice.Recording r : pen.recordings()) if (single ? r.sid == start : r.sid > start) l.add(r);
        int i = 0;
        do {
            ByteBuffer raw = ByteBuffer.allocate(10 * Math.min(LIST_CHUNK, l.size() - i)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            JSONObject head = json("uid", uid, "status", 0, "count", l.size(), "offset", i);
            for (int k = 0; k < LIST_CHUNK && i < l.size(); k++, i++) {
                PenDevice.Recording r = l.get(i);
                raw.putInt((int) r.sid).putInt(r.size()).putShort((short) 1);
            }
            send(11, head, raw.array());
        } while (i < l.size());
    }

    private void sync(JSONObject j) {
        long sid = j.optLong("session");
        PenDevice.Recording r = pen.recording(sid);
        if (r == null || !r.isDone()) {
            send(12, json("session", sid, "status", 1), null);
            return;
        }
        send(12, json("session", sid, "status", 0), null);
        byte[] data = r.bytes();
        int end = j.optInt("end"), limit = end > 0 ? Math.min(end, data.length) : data.length, start = j.optInt("start");
        syncStop = false;
        new Thread(() -> {
            int pos = start;
            for (; pos < limit && !syncStop && isOpen(); pos += SYNC_CHUNK) {
                int n = Math.min(SYNC_CHUNK, limit - pos);
                send(13, json("session", sid, "offset", pos, "length", n, "last", 0), Arrays.copyOfRange(data, pos, pos + n));
            }
            if (!syncStop && isOpen()) send(13, json("session", sid, "offset", limit, "length", 0, "last", 1), null);
        }, "pen-wifi-sync").start();
    }

    private void speedTest(JSONObject j) {
        if (j.optInt("operate") != 1) {
            speedStop = true;
            return;
        }
        speedStop = false;
        int size = Math.max(0, j.optInt("pack_size", 1024));
        new Thread(() -> {
            for (int i = 0; i < 1000 && !speedStop && isOpen(); i++) {
                send(100, json("index", i), new byte[size]);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "pen-wifi-speed").start();
    }

    private void deviceLog(JSONObject j) {
        if (j.optInt("operate") != 1) return;
        byte[] log = pen.deviceLog();
        for (int pos = 0; pos < log.length; pos += LOG_CHUNK) {
            int n = Math.min(LOG_CHUNK, log.length - pos);
            send(101, json("offset", pos, "length", n), Arrays.copyOfRange(log, pos, pos + n));
        }
        send(101, json("offset", -1, "length", 0), null);
    }

    private synchronized void send(int cmd, JSONObject j, byte[] raw) {
        byte[] js = j.toString().getBytes(StandardCharsets.UTF_8);
        int rawLen = raw == null ? 0 : raw.length, total = 8 + js.length + rawLen;
        ByteBuffer b = ByteBuffer.allocate(total);
        b.put((byte) total).put((byte) (total >> 8)).put((byte) (total >> 16)).put((byte) PDU)
                .put((byte) cmd).put((byte) (cmd >> 8)).put((byte) js.length).put((byte) (js.length >> 8)).put(js);
        if (raw != null) b.put(raw);
        if (isOpen()) send(b.array());
    }

    private static JSONObject json(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        syncStop = true;
        speedStop = true;
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }
}
