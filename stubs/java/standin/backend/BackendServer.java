// Stand-in of the app's backend: a small in-memory replacement server (JDK HttpServer + Gson) on this machine.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Answers the endpoints the app calls with the envelope {code, msg, data} (code 200 = success), always
 * with HTTP 200 and JSON. State lives in memory. Nobody gets minutes or VIP, coupons are unknown and orders
 * stay unpaid. Settings (system properties, read on each request): {@link #PORT}, {@link #VERSIONS},
 * {@link #ENGINE_ONLINE}, {@link #ENGINE_RECORDING}.
 */
public class BackendServer {
    public static final String PORT = "standin.backend.port";
    /** Folder holding app.json / pen.json (and the files they name); unset or missing file: no update. */
    public static final String VERSIONS = "standin.backend.versions";
    /** Engine names answered by /api/translateConfig/getConfig: "xf", "sbc" or "ali" (default "xf"). */
    public static final String ENGINE_ONLINE = "standin.backend.engine.online";
    public static final String ENGINE_RECORDING = "standin.backend.engine.recording";
    public static final int DEFAULT_PORT = 18080;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int OK = 200, NO_AUTH = 401, NOT_FOUND = 404, NOT_REGISTERED = 300101,
            REGISTERED = 300102, BAD_PASSWORD = 300103, BAD_CODE = 300104, MISSING = 300105,
            DEVICE_TAKEN = 300201, WECHAT_TAKEN = 300202, NO_PACKAGE = 300301, NO_COUPON = 300302;
    private static volatile BackendServer current;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;
    final Map<String, User> users = new LinkedHashMap<>();       // by id
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();           // "mobile/type" -> code
    final Map<String, String> devices = new HashMap<>();         // pen ssn -> user id
    final Map<String, Usage> transcriptions = new HashMap<>();   // fileId or taskId -> record
    final Map<String, byte[]> files = new HashMap<>();           // uploaded attachments and avatars

    static class User {
        String id, mobile, password, nickName, avatarUrl, wxOpenid, wxUnionid, wxNickName;
        long duration, freeTimes, totalTimes;   // ms; nothing here ever raises them
        String vipExpiry;                       // null: not VIP
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<Feedback> feedback = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final List<Usage> usage = new ArrayList<>();
    }

    static class Feedback {
        String id, content, imagePath;
        String createdTime, replyStatus = "0", replyContent, replyTime;
    }

    static class Order {
        String orderNo, createdTime;
        boolean vip;                            // never paid: paidAmount is always 0
        double amount;
        long duration;
    }

    static class Usage {
        User owner;
        String fileId, ossUri, taskId, createdTime, translateText;
        int type, translateStatus;
        long used, created, bgTime = -1, edTime;
        List<String> bgArray;
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) and makes it {@link #current()}. */
    public static synchronized BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.http.start();
        current = s;
        System.out.println("[backend] stand-in listening on http://127.0.0.1:" + s.port());
        return s;
    }

    /** The server last started in this process, or null. */
    public static BackendServer current() { return current; }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        if (current == this) current = null;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT, DEFAULT_PORT));
    }

    // ---- in-process hooks (tests, the transcription stand-in) ----

    /** Marks a file transcription done. id is the fileId (session id) or the engine's taskId; the text is
     *  the JSON-array string [{"bg":ms,"ed":ms,"onebest":"..."}] the app parses; other text (the transcription
     *  stand-in's) is put into that form as one segment. */
    public void transcribed(String id, String translateText) {
        transcribed(id, translateText.startsWith("[") ? translateText : GSON.toJson(List.of(map("bg", 0, "ed", 0, "onebest", translateText))), -1, 0, null);
    }

    /** As above; with bgTime >= 0 and edTime > 0 the text is plain and bgArray gives the line start times. */
    public synchronized void transcribed(String id, String translateText, long bgTime, long edTime, List<String> bgArray) {
        Usage u = transcriptions.computeIfAbsent(id, k -> new Usage());
        u.translateStatus = 1;
        u.translateText = translateText;
        u.bgTime = bgTime;
        u.edTime = edTime;
        u.bgArray = bgArray;
        if (u.owner != null) addMessage(u.owner, "您的录音转写已完成");
    }

    /** Adds a push message to the list of the user with this id or mobile. */
    public synchronized void pushMessage(String userIdOrMobile, String content) {
        addMessage(find(userIdOrMobile), content);
    }

    /** Answers a feedback as the service team would; the app then shows it as a new reply. */
    public synchronized void replyFeedback(String feedbackId, String reply) {
        for (User u : users.values())
            for (Feedback f : u.feedback)
                if (f.id.equals(feedbackId)) { f.replyContent = reply; f.replyTime = now(); f.replyStatus = "1"; return; }
        throw new IllegalArgumentException("no feedback " + feedbackId);
    }

    /** The verification code last sent to this mobile for this type (also printed on the console), or null. */
    public synchronized String verifyCode(String mobile, int type) { return codes.get(mobile + "/" + type); }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Object[] page = staticPage(path);
            if (page != null) {
                out = (byte[]) page[1];
                type = (String) page[0];
                status = out == null ? 404 : 200;
                if (out == null) out = new byte[0];
            } else {
                Object data;
                synchronized (this) { data = route(new Req(ex, in)); }
                out = envelope(OK, "成功", data);
            }
        } catch (Fail f) {
            out = envelope(f.code, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            out = envelope(500, "服务器错误", null);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                + (type.startsWith("application/json") ? new String(out, StandardCharsets.UTF_8) : status + " " + type));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static byte[] envelope(int code, String msg, Object data) {
        Map<String, Object> m = map("code", code, "msg", msg, "data", data);
        return GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
    }

    /** One request: query, JSON body or multipart parts, and the Authorization header. */
    private static class Req {
        final String path, auth, host;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> fileParts = new HashMap<>();
        JsonObject json = new JsonObject();

        Req(HttpExchange ex, byte[] body) {
            path = ex.getRequestURI().getPath();
            auth = ex.getRequestHeaders().getFirst("Authorization");
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null)
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) parseMultipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (body.length > 0) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) json = e.getAsJsonObject();
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;                      // skip CRLF after the delimiter
                int next = indexOf(body, delim, start);
                if (next < 0 || start >= body.length) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);   // drop CRLF before delim
                String name = head.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) fileParts.put(name, content);
                else form.put(name, new String(content, StandardCharsets.UTF_8));
                pos = next;
            }
        }

        /** The first of these keys found in the query, the form or the JSON body, else null. */
        String str(String... keys) {
            for (String k : keys) {
                if (query.containsKey(k)) return query.get(k);
                if (form.containsKey(k)) return form.get(k);
                JsonElement e = json.get(k);
                if (e != null && !e.isJsonNull()) return e.getAsString();
            }
            return null;
        }

        String need(String key) {
            String v = str(key);
            if (v == null || v.isEmpty()) throw new Fail(MISSING, "缺少参数 " + key);
            return v;
        }

        int integer(String key, int dflt) {
            String v = str(key);
            return v == null || v.isEmpty() ? dflt : (int) Double.parseDouble(v);
        }

        long number(String key) {
            String v = str(key);
            return v == null || v.isEmpty() ? 0 : (long) Double.parseDouble(v);
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routing ----

    private Object route(Req r) {
        String p = r.path;
        if (p.startsWith("/api/otaVersion/check/1/")) return version("app.json", p.substring(24), r);
        if (p.startsWith("/api/otaVersion/check/3/")) return version("pen.json", p.substring(24), r);
        if (p.startsWith("/orderWeb/getCouponCode/")) throw new Fail(NO_COUPON, "优惠码不存在");
        switch (p) {
            case "/api/translateConfig/getConfig":
                return map("online", System.getProperty(ENGINE_ONLINE, "xf"), "recording", System.getProperty(ENGINE_RECORDING, "xf"));
            case "/api/verifyCode": return sendCode(r.auth != null ? session(r) : null, r.str("mobile"), r.integer("type", 0));
            case "/api/verifyCode/sendVerifyCode": return sendCode(auth(r), null, r.integer("type", 0));
            case "/api/verifyCode/checkVerifyCodeWithoutLogin":
                return r.need("verifyCode").equals(codes.get(r.need("mobile") + "/" + r.integer("type", 0)));
            case "/api/verifyCode/checkVerifyCode":
                return r.need("verifyCode").equals(codes.get(auth(r).mobile + "/" + r.integer("type", 0)));
            case "/api/register": return register(r);
            case "/api/login": return login(r);
            case "/api/login/thirdLogin": return thirdLogin(r);
            case "/api/user/forgetPwd": {
                User u = byMobile(r.need("mobile"));
                if (u == null) throw new Fail(NOT_REGISTERED, "该手机号未注册");
                consumeCode(u.mobile, 2, r.need("verifyCode"));
                u.password = newPassword(r);
                return null;
            }
            case "/api/user/modifyPwd": return modifyPwd(auth(r), r);
            case "/api/user/modifyInfo": return modifyInfo(auth(r), r);
            case "/api/user/bind": return bindMobile(auth(r), r);
            case "/api/user/bindWx": return bindWechat(auth(r), r);
            case "/api/user/unbind": {
                User u = auth(r);
                if (u.mobile == null) throw new Fail(MISSING, "请先绑定手机号");
                u.wxOpenid = u.wxUnionid = u.wxNickName = null;
                return null;
            }
            case "/api/user/accountOff": {
                User u = auth(r);
                users.remove(u.id);
                tokens.values().removeIf(u::equals);
                devices.values().removeIf(u.id::equals);
                return null;
            }
            case "/api/device/bound": return boundDevice(auth(r), r);
            case "/api/device/userBind": {
                User u = auth(r);
                String sn = devices.entrySet().stream().filter(e -> e.getValue().equals(u.id)).map(Map.Entry::getKey).findFirst().orElse("");
                return map("sn", sn);
            }
            case "/api/feedback/feedbackRed": return map("isRed", auth(r).feedback.stream().anyMatch(f -> "1".equals(f.replyStatus)));
            case "/api/commonFeedback": return commonFeedback();
            case "/api/feedback/getMyFeedback": return page(auth(r).feedback, 1, Integer.MAX_VALUE, f -> true, this::feedbackJson);
            case "/api/feedback/feedbackDetail": {
                for (Feedback f : auth(r).feedback) if (f.id.equals(r.str("id")) && "1".equals(f.replyStatus)) f.replyStatus = "2";
                return null;
            }
            case "/api/feedback/saveFeedback": return saveFeedback(auth(r), r);
            case "/api/msg/page": return page(auth(r).messages, r.integer("pageNo", 1), r.integer("pageSize", 20), m -> true, m -> m);
            case "/api/msg/clean": auth(r).messages.clear(); return null;
            case "/api/used/vipInfo": {
                User u = auth(r);
                boolean vip = u.vipExpiry != null;
                return map("vip", vip, "expiryDate", vip ? u.vipExpiry : "", "freeTimes", u.freeTimes,
                        "totalTimes", u.totalTimes, "todayUsed", usedSince(u, "yyyy-MM-dd"));
            }
            case "/api/user/duration": {
                User u = auth(r);
                return map("duration", u.duration, "freeTimes", u.freeTimes, "totalDuration", u.duration, "allFreeTimes", u.freeTimes,
                        "monthAllDuration", usedSince(u, "yyyy-MM"), "dy", 0, "freeEndMonth", "");
            }
            case "/api/config/exchange": auth(r); return map("android", exchangeConfig());
            case "/api/config/vipConfig": auth(r); return map("android", vipConfig());
            case "/api/order": return order(auth(r), r, false);
            case "/api/order/vipOrder": return order(auth(r), r, true);
            case "/api/order/page":
                return page(auth(r).orders, r.integer("pageNo", 1), r.integer("pageSize", 20), o -> !o.vip, o -> map("orderNo", o.orderNo,
                        "totalAmount", o.amount, "createdTime", o.createdTime, "duration", o.duration, "paidAmount", 0, "couponAmount", 0));
            case "/api/order/vipPage":
                return page(auth(r).orders, r.integer("pageNo", 1), r.integer("pageSize", 20), o -> o.vip, o -> map("orderNo", o.orderNo,
                        "paidAmount", 0, "createdTime", o.createdTime, "expiryDate", "", "couponAmount", 0));
            case "/api/used/checkUsed": return checkUsed(auth(r), r);
            case "/api/used/record": return usedRecord(auth(r), r, r.integer("type", 2), r.str("fileName"));
            case "/api/device/used": return usedRecord(auth(r), r, r.integer("type", 1), r.str("ossUri"));
            case "/api/used/page": {
                String st = r.str("translateStatus");
                return page(auth(r).usage, r.integer("pageNo", 1), r.integer("pageSize", 20),
                        u -> st == null || st.isEmpty() || String.valueOf(u.translateStatus).equals(st),
                        u -> map("fileId", u.fileId, "ossUri", u.ossUri, "type", u.type, "used", u.used,
                                "createdTime", u.createdTime, "translateStatus", u.translateStatus));
            }
            case "/api/nls/token": auth(r); return map("accessToken", hex(16));
            default: throw new Fail(NOT_FOUND, "接口不存在: " + p);
        }
    }

    // ---- accounts ----

    private User session(Req r) {
        String a = r.auth;
        return a != null && a.startsWith("Token ") ? tokens.get(a.substring(6)) : null;
    }

    private User auth(Req r) {
        User u = session(r);
        if (u == null) throw new Fail(NO_AUTH, "登录已失效，请重新登录");
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) if (mobile != null && mobile.equals(u.mobile)) return u;
        return null;
    }

    private User find(String idOrMobile) {
        User u = users.containsKey(idOrMobile) ? users.get(idOrMobile) : byMobile(idOrMobile);
        if (u == null) throw new IllegalArgumentException("no user " + idOrMobile);
        return u;
    }

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextId++);
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> loginReply(User u) {
        String token = hex(16);
        tokens.put(token, u);
        return map("id", u.id, "token", token, "mobile", u.mobile, "nickName", u.nickName, "avatarUrl", u.avatarUrl,
                "wxNickName", u.wxNickName, "hasBind", u.mobile != null);
    }

    private Object sendCode(User session, String mobile, int type) {
        if (mobile == null || mobile.isEmpty()) mobile = session != null ? session.mobile : null;
        if (mobile == null || mobile.isEmpty()) throw new Fail(MISSING, "请输入手机号");
        User owner = byMobile(mobile);
        if (type == 1 && owner != null) throw new Fail(REGISTERED, "该手机号已注册");
        if ((type == 2 || type == 6) && owner == null) throw new Fail(NOT_REGISTERED, "该手机号未注册");
        // The code reaches the user only through the console and verifyCode(); no SMS is sent to
        // the mobile, as a real verification service would do.
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile + "/" + type, code);
        System.out.println("[backend] verification code for " + mobile + " (type " + type + "): " + code);
        return null;
    }

    private void consumeCode(String mobile, int type, String code) {
        if (!Objects.equals(code, codes.get(mobile + "/" + type))) throw new Fail(BAD_CODE, "验证码错误");
        codes.remove(mobile + "/" + type);
    }

    private static String newPassword(Req r) {
        String p = r.str("password", "newPassword", "pwd");
        if (p == null || p.isEmpty()) throw new Fail(MISSING, "请输入密码");
        return p;
    }

    private Object register(Req r) {
        String mobile = r.need("mobile");
        if (byMobile(mobile) != null) throw new Fail(REGISTERED, "该手机号已注册");
        String password = newPassword(r);
        consumeCode(mobile, 1, r.need("verifyCode"));
        User u = newUser();
        u.mobile = mobile;
        u.password = password;
        u.nickName = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        return loginReply(u);
    }

    private Object login(Req r) {
        User u = byMobile(r.need("mobile"));
        if (u == null) throw new Fail(NOT_REGISTERED, "该手机号未注册");
        if (u.password == null || !u.password.equals(r.str("password"))) throw new Fail(BAD_PASSWORD, "密码错误");
        return loginReply(u);
    }

    private Object thirdLogin(Req r) {
        String unionid = r.str("unionid"), openid = r.need("openid");
        User u = null;
        for (User x : users.values())
            if (openid.equals(x.wxOpenid) || (unionid != null && unionid.equals(x.wxUnionid))) u = x;
        if (u == null) {
            u = newUser();
            u.wxOpenid = openid;
            u.wxUnionid = unionid;
            u.wxNickName = u.nickName = r.str("nickname", "nickName");
            u.avatarUrl = r.str("headimgurl");
        }
        return loginReply(u);
    }

    private Object modifyPwd(User u, Req r) {
        String code = r.str("verifyCode"), old = r.str("oldPassword", "oldPwd");
        if (code != null) consumeCode(u.mobile, 2, code);
        else if (old == null || !old.equals(u.password)) throw new Fail(BAD_PASSWORD, "原密码错误");
        u.password = newPassword(r);
        return null;
    }

    private Object modifyInfo(User u, Req r) {
        String nick = r.str("nickName");
        if (nick != null && !nick.isEmpty()) u.nickName = nick;
        for (byte[] image : r.fileParts.values()) u.avatarUrl = store(r, image, ".png");
        return map("nickName", u.nickName, "avatarUrl", u.avatarUrl);
    }

    /** Binds a mobile to the session's (WeChat) account; a mobile that already has an account takes the WeChat over. */
    private Object bindMobile(User u, Req r) {
        String mobile = r.need("mobile");
        consumeCode(mobile, 3, r.need("verifyCode"));
        User other = byMobile(mobile);
        if (other != null && other != u) {
            if (other.wxOpenid != null && u.wxOpenid != null) throw new Fail(WECHAT_TAKEN, "该手机号已绑定其他微信");
            if (u.wxOpenid != null) {
                other.wxOpenid = u.wxOpenid;
                other.wxUnionid = u.wxUnionid;
                other.wxNickName = u.wxNickName;
                users.remove(u.id);
            }
            tokens.replaceAll((t, x) -> x == u ? other : x);
        } else {
            u.mobile = mobile;
        }
        return null;
    }

    private Object bindWechat(User u, Req r) {
        String openid = r.need("openid");
        for (User x : users.values())
            if (x != u && (openid.equals(x.wxOpenid) || Objects.equals(r.str("unionid"), x.wxUnionid) && x.wxUnionid != null))
                throw new Fail(WECHAT_TAKEN, "该微信已绑定其他账号");
        u.wxOpenid = openid;
        u.wxUnionid = r.str("unionid");
        u.wxNickName = r.str("nickName");
        return null;
    }

    private Object boundDevice(User u, Req r) {
        String sn = r.need("ssn");
        String holder = devices.get(sn);
        if ("true".equals(r.str("toBind"))) {
            if (holder != null && !holder.equals(u.id)) throw new Fail(DEVICE_TAKEN, "该设备已被其他账号绑定");
            devices.values().removeIf(u.id::equals);
            devices.put(sn, u.id);
        } else if (u.id.equals(holder)) {
            devices.remove(sn);
        }
        return null;
    }

    // ---- feedback and messages ----

    private Object saveFeedback(User u, Req r) {
        Feedback f = new Feedback();
        f.id = String.valueOf(nextId++);
        f.content = r.need("content");
        byte[] image = r.fileParts.get("imageUrl");
        if (image != null) f.imagePath = store(r, image, ".png");
        f.createdTime = now();
        u.feedback.add(f);
        return null;
    }

    private Object feedbackJson(Feedback f) {
        return map("id", f.id, "content", f.content, "createdTime", f.createdTime, "replyStatus", f.replyStatus,
                "replyContent", f.replyContent, "replyTime", f.replyTime,
                "attachment", f.imagePath == null ? List.of() : List.of(map("path", f.imagePath)));
    }

    private static Object commonFeedback() {
        return List.of(
                map("typeName", "录音笔", "commonFeedback", List.of(
                        map("title", "录音笔连接不上怎么办？", "content", "请打开手机蓝牙并将录音笔靠近手机，然后在搜索页重新连接。"),
                        map("title", "如何给录音笔升级固件？", "content", "连接录音笔后，在设置中点击固件版本，有新版本时按提示升级。"))),
                map("typeName", "转写", "commonFeedback", List.of(
                        map("title", "转写时长如何计算？", "content", "按录音的实际时长计算，实时转写与文件转写都会扣除时长。"))));
    }

    private void addMessage(User u, String content) {
        u.messages.add(map("content", content, "createdTime", now()));
    }

    // ---- VIP, time cards, orders (nothing here is ever paid) ----

    private static List<Map<String, Object>> exchangeConfig() {
        return List.of(map("value", 60, "donation", 0, "price", 30, "originPrice", 0),
                map("value", 300, "donation", 30, "price", 120, "originPrice", 150),
                map("value", 600, "donation", 120, "price", 200, "originPrice", 300));
    }

    private static List<Map<String, Object>> vipConfig() {
        return List.of(map("id", "vip_year", "price", 198, "originPrice", 298, "exchangeValue", 1));
    }

    private Object order(User u, Req r, boolean vip) {
        String payKey = r.need("payKey");
        String coupon = r.str("couponCode");
        if (coupon != null && !coupon.isEmpty()) throw new Fail(NO_COUPON, "优惠码不存在");
        Order o = new Order();
        for (Map<String, Object> item : vip ? vipConfig() : exchangeConfig()) {
            boolean match = vip ? payKey.equals(item.get("id")) : isNumber(payKey) && Double.parseDouble(payKey) == ((Number) item.get("price")).doubleValue();
            if (match) {
                o.amount = ((Number) item.get("price")).doubleValue();
                if (!vip) o.duration = (((Number) item.get("value")).longValue() + ((Number) item.get("donation")).longValue()) * 60_000L;
            }
        }
        if (o.amount == 0) throw new Fail(NO_PACKAGE, "套餐不存在");
        o.vip = vip;
        o.createdTime = now();
        o.orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (nextId++);
        u.orders.add(o);
        // Both answers carry a random sign, and the WeChat prepayid is built from the order number
        // rather than issued by WeChat Pay, so neither Alipay nor WeChat Pay would accept these
        // parameters.
        if (r.integer("payType", 1) == 2)
            return map("body", "app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + o.orderNo + "&total_amount=" + o.amount + "&sign=" + hex(16));
        return map("appid", "wxstandin", "partnerid", "1900000000", "prepayid", "wx" + o.orderNo, "noncestr", hex(8),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", hex(16));
    }

    private static boolean isNumber(String s) {
        try { Double.parseDouble(s); return true; } catch (NumberFormatException e) { return false; }
    }

    // ---- transcription bookkeeping ----

    private Object checkUsed(User u, Req r) {
        Usage t = transcriptions.get(r.str("fileId"));
        if (t == null || t.owner != u) return map("success", "none");
        return map("success", "success", "result", map("translateStatus", t.translateStatus, "translateText", t.translateText,
                "bgTime", t.bgTime, "edTime", t.edTime, "bgArray", t.bgArray));
    }

    /** A usage record; file jobs (type 2) become the transcription record that checkUsed reports. */
    private Object usedRecord(User u, Req r, int type, String ossUri) {
        String fileId = r.str("fileId"), taskId = r.str("taskId");
        Usage t = null;
        if (type == 2) {
            t = transcriptions.get(fileId);
            if (t == null && taskId != null) t = transcriptions.get(taskId);
        }
        if (t == null) t = new Usage();
        else u.usage.remove(t);
        boolean early = t.translateStatus == 1 && t.owner == null;   // the result came before this record
        t.owner = u;
        t.type = type;
        t.fileId = fileId;
        t.taskId = taskId;
        t.ossUri = ossUri;
        t.used = r.number("used");
        t.created = System.currentTimeMillis();
        t.createdTime = now();
        if (type != 2) t.translateStatus = 1;
        if (type == 2 && fileId != null) transcriptions.put(fileId, t);
        if (type == 2 && taskId != null) transcriptions.put(taskId, t);
        u.usage.add(t);
        u.freeTimes = Math.max(0, u.freeTimes - t.used);
        if (early) addMessage(u, "您的录音转写已完成");
        return null;
    }

    private long usedSince(User u, String period) {
        String now = new SimpleDateFormat(period).format(new Date());
        return u.usage.stream().filter(t -> new SimpleDateFormat(period).format(new Date(t.created)).equals(now)).mapToLong(t -> t.used).sum();
    }

    // ---- versions, static pages and stored files ----

    private Object version(String file, String asked, Req r) {
        String dir = System.getProperty(VERSIONS);
        Path f = dir == null ? null : Paths.get(dir, file);
        if (f == null || !Files.isRegularFile(f)) return map("updated", false);
        JsonObject v;
        try { v = JsonParser.parseString(Files.readString(f)).getAsJsonObject(); } catch (IOException e) { throw new Fail(500, "版本文件无法读取"); }
        String name = v.get("versionName").getAsString();
        boolean newer = file.equals("app.json") ? v.get("versionCode").getAsInt() > Integer.parseInt(asked) : !name.equals(asked);
        if (!newer) return map("updated", false);
        String uri = v.has("ossUri") ? v.get("ossUri").getAsString() : "http://" + r.host + "/versions/" + v.get("file").getAsString();
        return map("updated", true, "versionInfo", map("versionName", name, "ossUri", uri,
                "forceType", v.has("forceType") ? v.get("forceType").getAsInt() : 2, "note", v.has("note") ? v.get("note").getAsString() : ""));
    }

    /** {content type, bytes or null} for /files/, /versions/ and the html pages; null for API paths. */
    private Object[] staticPage(String path) throws IOException {
        if (path.startsWith("/files/")) {
            synchronized (this) { return new Object[]{"image/png", files.get(path.substring(7))}; }
        }
        if (path.startsWith("/versions/")) {
            String dir = System.getProperty(VERSIONS);
            Path f = dir == null ? null : Paths.get(dir).resolve(path.substring(10)).normalize();
            boolean ok = f != null && f.startsWith(Paths.get(dir).normalize()) && Files.isRegularFile(f);
            return new Object[]{"application/octet-stream", ok ? Files.readAllBytes(f) : null};
        }
        Map<String, String> titles = Map.of("/html/vip", "会员说明", "/html/sck", "时长卡说明", "/html/syxy", "用户协议",
                "/html/ys", "隐私政策", "/html/sdk", "第三方SDK说明", "/hardware.html", "硬件帮助文档", "/software.html", "软件帮助文档");
        String title = titles.get(path);
        if (title == null) return null;
        // Each page holds only its title as a heading, with none of the agreement, privacy or help
        // text such pages carry.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1></body></html>";
        return new Object[]{"text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
    }

    private String store(Req r, byte[] content, String suffix) {
        String name = hex(8) + suffix;
        files.put(name, content);
        return "http://" + r.host + "/files/" + name;
    }

    // ---- small helpers ----

    private static <T> Object page(List<T> all, int pageNo, int pageSize, Predicate<T> keep, java.util.function.Function<T, Object> json) {
        List<Object> out = new ArrayList<>();
        List<T> kept = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (keep.test(all.get(i))) kept.add(all.get(i));   // newest first
        long from = (long) Math.max(pageNo - 1, 0) * pageSize;
        for (long i = from; i < kept.size() && i < from + pageSize; i++) out.add(json.apply(kept.get((int) i)));
        return map("dataResult", out);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }
}
