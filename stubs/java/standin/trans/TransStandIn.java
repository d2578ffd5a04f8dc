// Stand-in of the transcription service (real-time WebSocket + file upload); no recognizer, its words describe the audio.
package standin.trans;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.HandshakeBuilder;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Real-time: ws://host:port/ast?lang=&clientId=&authString= takes 16 kHz 16-bit mono PCM and the text frame
 * {"end": true}; it answers frames {"seg_id","cn":{"st":{"bg","ed","type","rt":[{"ws":[{"wb","we","cw":[{"w","wp"}]}]}]}}}
 * with type "1" for interim and "0" for final sentences. A sentence ends after 0.5 s of quiet or 15 s of audio.
 * A final sentence after the first opens with {"w":"。","wp":"g"}, closing the sentence before it with a paragraph.
 * File: POST http://host:port+1/v2/upload?{params} with header "signature" and the file as body; answers
 * {"code":"000000","descInfo":"success","content":{"orderId":...}} and hands (orderId, text) to {@link #onFileDone}.
 * GET http://host:port+1/v2/getResult?{params with orderId} with header "signature" answers the order's text as
 * {"code":"000000","content":{"orderId":...,"orderResult":text}}, or code "26601" for an unknown order.
 * Bad auth: the handshake fails with "401 35001 ..."; a bad upload signature answers code "26000".
 */
public class TransStandIn {

    /** Called with (orderId, transcript text) when an upload is done, before the upload is answered. */
    public static volatile BiConsumer<String, String> onFileDone;

    private static final int RATE = 16000;
    private static final int WINDOW = RATE / 10 * 2;      // 100 ms of PCM in bytes
    private static final double QUIET_DB = 40;
    private static final int QUIET_WINDOWS = 5;
    private static final int MAX_WINDOWS = 150;

    private final String accessKeySecret;
    private final WebSocketServer wsServer;
    private final HttpServer httpServer;
    private final Map<String, String> results = new java.util.concurrent.ConcurrentHashMap<>();

    private TransStandIn(int port, String accessKeySecret) throws IOException {
        this.accessKeySecret = accessKeySecret;
        wsServer = new RealTimeServer(new InetSocketAddress("127.0.0.1", port));
        wsServer.setReuseAddr(true);
        wsServer.start();
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1), 0);
        httpServer.createContext("/v2/upload", this::upload);
        httpServer.createContext("/v2/getResult", this::getResult);
        httpServer.start();
    }

    /** WebSocket on port, HTTP on port + 1 (port 0: two free ports); keys are the engine's placeholders. */
    public static TransStandIn start(int port) throws IOException {
        return start(port, "YOUR_ACCESS_KEY_SECRET");
    }

    public static TransStandIn start(int port, String accessKeySecret) throws IOException {
        TransStandIn s = new TransStandIn(port, accessKeySecret);
        for (int i = 0; i < 100 && s.wsServer.getPort() <= 0; i++) { // -1 while the socket is not yet bound
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return s;
    }

    /** Value for the system property xf.rt.url. */
    public String rtUrl() {
        return "ws://127.0.0.1:" + wsServer.getPort();
    }

    /** Value for the system property xf.file.url. */
    public String fileUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
        try { wsServer.stop(1000); } catch (InterruptedException ignored) { }
    }

    public static void main(String[] args) throws IOException {
        TransStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("transcription stand-in: -Dxf.rt.url=" + s.rtUrl() + " -Dxf.file.url=" + s.fileUrl());
    }

    // ---------------------------------------------------------------- auth and signature

    private String hmacBase64(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new TreeMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** authString = "v2.0,appId,accessKeyId,dateTime,uuid,Base64(HMAC(URLEncode(first five)))"; null when good. */
    private String authError(String resource) {
        int q = resource.indexOf('?');
        String auth = query(q < 0 ? null : resource.substring(q + 1)).get("authString");
        if (auth == null) return "35015 authString is empty";
        int last = auth.lastIndexOf(',');
        if (last < 0 || !auth.startsWith("v2.0,")) return "35016 authString format";
        if (!hmacBase64(encode(auth.substring(0, last))).equals(auth.substring(last + 1))) return "35001 auth failed";
        return null;
    }

    // ---------------------------------------------------------------- sentence text

    private static double db(long sumSquares, long samples) {
        if (samples == 0) return 0;
        double rms = Math.sqrt((double) sumSquares / samples);
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    /** The words of one sentence: its number, its time span and its level. */
    private static List<String> words(boolean en, int index, long bgMs, long edMs, String level) {
        // A real recognizer answers with the spoken words, but this one builds each sentence from
        // its number, its span and its level. For example, words(true, 2, 1500, 4200, "52 dB")
        // gives the list "Sentence 2", ", ", "1.5s-4.2s", ", ", "52 dB" when the default locale
        // writes decimals with a dot.
        String span = String.format("%.1f", bgMs / 1000.0) + (en ? "s-" : "秒至") + String.format("%.1f", edMs / 1000.0) + (en ? "s" : "秒");
        List<String> w = new ArrayList<>();
        w.add(en ? "Sentence " + index : "第" + index + "句");
        w.add(en ? ", " : "，");
        w.add(span);
        w.add(en ? ", " : "，");
        w.add(level);
        return w;
    }

    private static JsonObject word(String w, String wp) {
        JsonObject o = new JsonObject();
        o.addProperty("w", w);
        o.addProperty("wp", wp);
        return o;
    }

    private static String frame(long segId, long bgMs, long edMs, String type, List<String> words,
                                boolean paragraphFirst, boolean endPunct, boolean en) {
        JsonArray cw = new JsonArray();
        if (paragraphFirst) cw.add(word(en ? "." : "。", "g"));
        for (String w : words) cw.add(word(w, w.trim().equals(",") || w.equals("，") ? "p" : "n"));
        if (endPunct) cw.add(word(en ? "." : "。", "p"));
        JsonObject ws = new JsonObject();
        ws.addProperty("wb", 0);
        ws.addProperty("we", (edMs - bgMs) / 10);
        ws.add("cw", cw);
        JsonArray wsList = new JsonArray();
        wsList.add(ws);
        JsonObject rt = new JsonObject();
        rt.add("ws", wsList);
        JsonArray rtList = new JsonArray();
        rtList.add(rt);
        JsonObject st = new JsonObject();
        st.addProperty("bg", String.valueOf(bgMs));
        st.addProperty("ed", String.valueOf(edMs));
        st.addProperty("type", type);
        st.add("rt", rtList);
        JsonObject cn = new JsonObject();
        cn.add("st", st);
        JsonObject f = new JsonObject();
        f.addProperty("seg_id", segId);
        f.add("cn", cn);
        return f.toString();
    }

    // ---------------------------------------------------------------- real-time

    /** One connection: cuts the PCM into 100 ms windows and sentences by their loudness. */
    private static final class Session {
        final boolean en;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        long windows, segId;
        int sentences, quietRun, sentenceWindows;
        long sentenceStart = -1, sumSquares, samples;

        Session(boolean en) { this.en = en; }

        String level() {
            return Math.round(db(sumSquares, samples)) + (en ? " dB" : "分贝");
        }

        /** Frames for the new audio. */
        List<String> feed(byte[] pcm) {
            List<String> out = new ArrayList<>();
            pending.write(pcm, 0, pcm.length);
            byte[] all = pending.toByteArray();
            int off = 0;
            for (; off + WINDOW <= all.length; off += WINDOW) {
                long sq = 0;
                for (int i = off; i < off + WINDOW; i += 2) {
                    int s = (short) ((all[i] & 0xff) | (all[i + 1] << 8));
                    sq += (long) s * s;
                }
                boolean quiet = db(sq, WINDOW / 2) < QUIET_DB;
                if (sentenceStart < 0 && !quiet) {
                    sentenceStart = windows;
                    sumSquares = samples = sentenceWindows = quietRun = 0;
                }
                windows++;
                if (sentenceStart < 0) continue;
                sentenceWindows++;
                quietRun = quiet ? quietRun + 1 : 0;
                if (!quiet) { sumSquares += sq; samples += WINDOW / 2; }
                if (quietRun >= QUIET_WINDOWS || sentenceWindows >= MAX_WINDOWS) {
                    out.add(finalFrame(false));
                } else if (sentenceWindows % 10 == 0) {
                    out.add(frame(segId++, sentenceStart * 100, windows * 100, "1",
                            words(en, sentences + 1, sentenceStart * 100, windows * 100, level()), false, false, en));
                }
            }
            pending.reset();
            pending.write(all, off, all.length - off);
            return out;
        }

        String finalFrame(boolean last) {
            long ed = (windows - quietRun) * 100;
            String f = frame(segId++, sentenceStart * 100, ed, "0",
                    words(en, sentences + 1, sentenceStart * 100, ed, level()), sentences > 0, last, en);
            sentences++;
            sentenceStart = -1;
            return f;
        }

        /** Frames for the end of the audio: the open sentence, or the full stop of the last one. */
        List<String> end() {
            if (sentenceStart >= 0) return Collections.singletonList(finalFrame(true));
            if (sentences == 0) return Collections.emptyList();
            return Collections.singletonList(frame(segId++, windows * 100, windows * 100, "0",
                    Collections.<String>emptyList(), false, true, en));
        }
    }

    /** Rejects a bad authString in the handshake's status line, as "401 <code> ...". */
    private final class AuthDraft extends Draft_6455 {
        @Override
        public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request, ServerHandshakeBuilder response)
                throws InvalidHandshakeException {
            super.postProcessHandshakeResponseAsServer(request, response);
            String error = authError(request.getResourceDescriptor());
            if (error != null) {
                response.setHttpStatus((short) 401);
                response.setHttpStatusMessage(error);
            }
            return response;
        }

        @Override
        public List<ByteBuffer> createHandshake(Handshakedata handshake, boolean withContent) {
            if (handshake instanceof ServerHandshake && ((ServerHandshake) handshake).getHttpStatus() == 401) {
                String line = "HTTP/1.1 " + ((ServerHandshake) handshake).getHttpStatus() + " "
                        + ((ServerHandshake) handshake).getHttpStatusMessage() + "\r\nContent-Length: 0\r\n\r\n";
                return Collections.singletonList(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)));
            }
            return super.createHandshake(handshake, withContent);
        }

        @Override
        public Draft copyInstance() {
            return new AuthDraft();
        }
    }

    private final class RealTimeServer extends WebSocketServer {
        RealTimeServer(InetSocketAddress address) {
            super(address, Collections.<Draft>singletonList(new AuthDraft()));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            if (authError(resource) != null) {
                conn.close();
                return;
            }
            int q = resource.indexOf('?');
            conn.setAttachment(new Session("en".equals(query(q < 0 ? null : resource.substring(q + 1)).get("lang"))));
            conn.send("{\"action\":\"started\",\"code\":\"0\",\"sid\":\"" + UUID.randomUUID() + "\"}");
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Session session = conn.getAttachment();
            if (session == null) return;
            byte[] pcm = new byte[message.remaining()];
            message.get(pcm);
            for (String f : session.feed(pcm)) conn.send(f);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Session session = conn.getAttachment();
            if (session == null) return;
            try {
                JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
                if (frame.has("end") && frame.get("end").getAsBoolean()) {
                    for (String f : session.end()) conn.send(f);
                    conn.close(1000, "end");
                }
            } catch (RuntimeException e) {
                conn.send("{\"action\":\"error\",\"code\":\"35016\",\"desc\":\"bad frame\"}");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

        @Override
        public void onError(WebSocket conn, Exception ex) { }

        @Override
        public void onStart() { }
    }

    // ---------------------------------------------------------------- file upload

    private void upload(HttpExchange ex) throws IOException {
        String reply;
        try (InputStream in = ex.getRequestBody()) {
            byte[] file = readAll(in);
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            if (!"POST".equals(ex.getRequestMethod()) || !signed(ex, params)) {
                reply = "{\"code\":\"26000\",\"descInfo\":\"signature error\"}";
            } else {
                String orderId = "DKHJQ" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                String text = fileText(file, "en".equals(params.get("language")), parseLong(params.get("duration")));
                BiConsumer<String, String> done = onFileDone;
                if (done != null) done.accept(orderId, text);
                results.put(orderId, text);
                reply = "{\"code\":\"000000\",\"descInfo\":\"success\",\"content\":{\"orderId\":\"" + orderId + "\"}}";
            }
        }
        answer(ex, reply);
    }

    /** The "signature" header is Base64(HMAC-SHA1) of the sorted, form-encoded query parameters. */
    private boolean signed(HttpExchange ex, Map<String, String> params) {
        String signature = ex.getRequestHeaders().getFirst("signature");
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (base.length() > 0) base.append('&');
            base.append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return signature != null && hmacBase64(base.toString()).equals(signature);
    }

    private void getResult(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String text = params.get("orderId") == null ? null : results.get(params.get("orderId"));
        JsonObject reply = new JsonObject();
        if (!signed(ex, params)) {
            reply.addProperty("code", "26000");
            reply.addProperty("descInfo", "signature error");
        } else if (text == null) {
            reply.addProperty("code", "26601");
            reply.addProperty("descInfo", "order not found");
        } else {
            JsonObject content = new JsonObject();
            content.addProperty("orderId", params.get("orderId"));
            content.addProperty("orderResult", text);
            reply.addProperty("code", "000000");
            reply.addProperty("descInfo", "success");
            reply.add("content", content);
        }
        answer(ex, reply.toString());
    }

    private static void answer(HttpExchange ex, String reply) throws IOException {
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The compressed file is not decoded: its Ogg pages give the time (granule position / sample rate, 48 kHz for Opus) and
     * the bytes spent on each second, which stand for loudness. A second below a third of the mean ends a
     * sentence. Without Ogg pages, the whole duration is one sentence.
     */
    static String fileText(byte[] file, boolean en, long durationMs) {
        List<long[]> pages = new ArrayList<>();           // {end ms, bytes}
        long rate = 0;
        for (int p = 0; p + 27 <= file.length && file[p] == 'O' && file[p + 1] == 'g' && file[p + 2] == 'g' && file[p + 3] == 'S'; ) {
            long granule = 0;
            for (int i = 13; i >= 6; i--) granule = (granule << 8) | (file[p + i] & 0xff);
            int segments = file[p + 26] & 0xff, body = 0;
            if (p + 27 + segments > file.length) break;
            for (int i = 0; i < segments; i++) body += file[p + 27 + i] & 0xff;
            int start = p + 27 + segments;
            if (rate == 0 && start + 16 <= file.length && file[start] == 1 && file[start + 1] == 'v') {
                rate = (file[start + 12] & 0xff) | (file[start + 13] & 0xff) << 8 | (file[start + 14] & 0xff) << 16 | (long) (file[start + 15] & 0xff) << 24;
            }
            if (rate == 0 && start + 8 <= file.length && new String(file, start, 8, StandardCharsets.ISO_8859_1).equals("OpusHead")) {
                rate = 48000;
            }
            if (rate > 0 && granule > 0 && granule != -1) pages.add(new long[]{granule * 1000 / rate, body});
            p = start + body;
        }
        List<String> sentences = new ArrayList<>();
        if (pages.isEmpty()) {
            sentences.add(String.join("", words(en, 1, 0, durationMs, file.length / 1024 + (en ? " KB" : "KB"))));
        } else {
            long lastMs = pages.get(pages.size() - 1)[0];
            long[] perSecond = new long[(int) (lastMs / 1000) + 1];
            long prev = 0;
            for (long[] page : pages) {
                perSecond[(int) Math.min(perSecond.length - 1, prev / 1000)] += page[1];
                prev = page[0];
            }
            long mean = 0;
            for (long b : perSecond) mean += b;
            mean /= perSecond.length;
            int start = -1;
            long bytes = 0;
            for (int s = 0; s <= perSecond.length; s++) {
                boolean quiet = s == perSecond.length || perSecond[s] * 3 < mean;
                if (!quiet && start < 0) { start = s; bytes = 0; }
                if (!quiet) bytes += perSecond[s];
                if (quiet && start >= 0) {
                    String level = (bytes * 8 / 1000 / (s - start)) + " kbps";
                    sentences.add(String.join("", words(en, sentences.size() + 1, start * 1000L, Math.min(s * 1000L, lastMs), level)));
                    start = -1;
                }
            }
        }
        return String.join(en ? ".\n\n" : "。\n\n", sentences) + (sentences.isEmpty() ? "" : en ? "." : "。");
    }
}
