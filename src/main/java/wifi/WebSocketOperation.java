/*
 * Runs a WebSocket server on port 8081 for one current client, sends queued binary requests, and
 * routes replies. Callers enqueue PendingResponse objects, and a polling loop on a single executor
 * sends each one once a client is open. Sent requests that carry an Operation wait in
 * pendingRequests. Each incoming packet is first matched to a waiting request by its command code;
 * unmatched packets are parsed by command and passed to OperationListener. The expected call order
 * is setListener, startServer, enqueueRequest any number of times, and finally destroy.
 */
package wifi;

import android.util.Log;

import com.torsatec.penblesdk.entity.bean.wifipkg.response.HeartbeatPing;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.SayHelloRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.TipsRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.UniversalErrRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.WifiCloseRsp;
import com.torsatec.penblesdk.utils.TntBleLog;

import app.recorder.PacketUtils;
import app.recorder.TaskRunner;
import app.recorder.HexUtils;
import ble.model.PendingResponse;
import app.wifi.Operation;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * websocket 服务操作类 （服务的开启与关闭，websocket 的连接与断开连接，websocket 的发送消息与接收消息）
 */
class WebSocketOperation {

    /**
     * Thread-safe; any thread may add through enqueueRequest, and only sendLoop removes. A request
     * leaves this queue only after a successful send, so one that is waiting while no client is
     * connected is kept and retried.
     */
    private final LinkedBlockingQueue<PendingResponse> requestQueue = new LinkedBlockingQueue<>(); // 待发送的请求队列
    /**
     * Holds sent requests whose Operation awaits a reply, in send order, so the tail is the
     * newest. LinkedList is not thread-safe, so every access goes through this object's monitor,
     * either in synchronized methods or in synchronized blocks.
     */
    private final LinkedList<PendingResponse> pendingRequests = new LinkedList<>(); //待响应的请求队列
    /**
     * Set only inside sendRequest during a send and reset to null before it returns; sendLoop
     * clears it once it has expired.
     */
    private volatile PendingResponse currentRequest;

    /**
     * 设置Operation监听事件接口
     *
     * @param l Operation监听事件接口
     */
    void setListener(OperationListener l) {
        // Read on WebSocket and TaskRunner threads; events that arrive while it is null are
        // dropped, so set it before startServer.
        listener = l;
    }

    private OperationListener listener;

    /**
     * websocket 服务端启动
     */
    void startServer() {
        logInfo("---server create start---");
        // Binds port 8081 on all interfaces with a single decoder thread. The callbacks below run
        // on the library's threads, not on the caller's thread.
        server = new WebSocketServer(new InetSocketAddress(8081), 1) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                logInfo("new client wifiConnected:" + conn.getRemoteSocketAddress().getHostString());
                // Each new connection replaces socket, so later sends go only to the newest
                // client, and the older client's close or error is ignored by the checks below.
                socket = conn;
                if (listener != null) {
                    listener.clientConnected();
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                logWarn("client socket close " + conn.getRemoteSocketAddress().getHostString() + " code:" + code + " reason:" + reason + " remote:" + remote);
                // A close from a connection other than the current one is ignored. If socket is
                // already null, the listener is still told that the client disconnected.
                if (socket != null && conn != socket) {
                    return;
                }
                socket = null;
                if (listener != null) {
                    listener.clientDisconnect();
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                logDebug("new String Message " + conn.getRemoteSocketAddress().getHostString() + " :" + message);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                super.onMessage(conn, message);
                byte[] data = message.array();
                if (TntBleLog.printLog && TntBleLog.logLevel <= Log.DEBUG) {
                    logDebug("new bytes Message " + conn.getRemoteSocketAddress().getHostString() + " :" + HexUtils.toHexString(data));
                }
                // Runs on the WebSocket thread, so any handler that dispatchMessage calls
                // synchronously delays the reading of the next message.
                dispatchMessage(data);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                String clientAdd = conn != null ? conn.getRemoteSocketAddress().getHostString() : "";
                String exMessage = ex.getLocalizedMessage();
                logError("server Error " + clientAdd + " Exception:" + exMessage);
                // A failed bind is recognised only by the exception text, and in that case only
                // onAddressInUse fires; the current socket is left untouched.
                if (exMessage != null && exMessage.contains("Address already in use")) {
                    logWarn("webSocketServer Address already in use");
                    if (listener != null) {
                        listener.onAddressInUse();
                    }
                    return;
                }
                // Errors from a non-current connection are ignored. A null conn is a server-level
                // error and falls through, dropping the current client and reporting a disconnect.
                if (conn != null && conn != socket) {
                    return;
                }
                if (socket != null) {
                    socket.close();
                }
                socket = null;
                if (listener != null) {
                    listener.clientDisconnect();
                }
            }

            @Override
            public void onStart() {
                logInfo("server create success:" + server.getAddress().toString());
            }
        };
        // Must be set before start; it lets port 8081 be bound again while a socket from a
        // previous run still lingers.
        server.setReuseAddr(true);
        server.start();

        // 开启发送命令线程
        executor = TaskRunner.createExecutor("wifi-loops");
        executor.execute(sendLoop);
    }

    /**
     * WifiServer 断开连接
     */
    private void stopServer() {
        logInfo("---server stop---");
        // Closes the client before stopping the server, which waits up to 1000 ms. Both fields end
        // up null even if that wait is interrupted.
        if (socket != null) {
            socket.close();
        }
        socket = null;
        if (server != null) {
            try {
                server.stop(1_000);
            } catch (InterruptedException e) {
                logError("stopServer Error:" + e.getLocalizedMessage());
            }
        }
        server = null;
    }

    /**
     * wifiClient 是否连接
     *
     * @return wifi是否连接
     */
    boolean isConnected() {
        // All three checks are needed, because socket can be non-null while it is still closing.
        return server != null && socket != null && socket.getReadyState() == ReadyState.OPEN;
    }

    private ExecutorService executor;
    private final Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            // Re-reads executor on every pass. shutdown does not interrupt this task, so the loop
            // exits only on the check after destroy clears the field.
            while (executor != null && !executor.isShutdown()) {
                try {
                    if (isConnected() && !requestQueue.isEmpty()) {
                        if (currentRequest == null) {
                            // peek rather than poll: the head stays queued until sendRequest
                            // returns true, and a false result, such as a lost connection, is
                            // retried on a later pass.
                            PendingResponse pendingResponse = requestQueue.peek();
                            if (sendRequest(pendingResponse)) {
                                requestQueue.remove(pendingResponse);
                                // Skips the sleep, so a burst of queued requests is sent
                                // back-to-back.
                                continue;
                            }
                        } else {
                            // Clearing an expired current request lets the queue move on.
                            if (currentRequest.isExpired()) {
                                currentRequest = null;
                            }
                        }
                    }
                    // A 30 ms poll sets the delay between an enqueue and its send when the loop is
                    // idle.
                    Thread.sleep(30);
                } catch (Exception e) {
                    // Catching every exception, including an interrupt during sleep, keeps the
                    // loop running.
                    TntBleLog.e("WebSocketOperation", e);
                }
            }
        }
    };

    /**
     * Holds the same monitor that findPendingRequest uses, so a reply handled on another thread
     * cannot search pendingRequests until this request has been added.
     */
    private synchronized boolean sendRequest(PendingResponse pendingResponse) {
        // A local copy means that onClose setting socket to null cannot slip in between the check
        // and the send.
        WebSocket ws = socket;
        if (!isConnected() || ws == null || pendingResponse == null) {
            return false;
        }
        currentRequest = pendingResponse;
        Operation handler = currentRequest.getOperation();
        TntBleLog.i("WebSocketOperation", HexUtils.toHexString(currentRequest.getPayload()) + "-checkRequest-" + Arrays.toString(currentRequest.getValues()) + "-response:" + (handler != null));
        byte[] bytes = currentRequest.getPayload();
        ws.send(bytes);
        // Only requests that have an Operation wait for a reply; the others are finished once
        // sent. Every pending entry therefore has a non-null handler, which dispatchMessage relies
        // on.
        if (handler != null) {
            pendingRequests.add(currentRequest);
        }
        currentRequest = null;
        return true;
    }

    /**
     * Queues the request only; nothing is sent until startServer has started the loop and a client
     * is open.
     */
    void enqueueRequest(PendingResponse request) {
        requestQueue.add(request);
    }

    /**
     * 分发Wifi 接收的数据
     *
     * @param data 数据
     */
    private void dispatchMessage(final byte[] data) {
        int cmd = PacketUtils.getCmd(data);
        // A reply to a pending request takes priority, so a command code listed in any pending
        // request's values never reaches the switch below.
        PendingResponse request = findPendingRequest(cmd);
        if (request != null) {
            // 这些命令的请求保留在待响应队列中
            if (!(cmd == 100
                    || cmd == 101
                    || cmd == 11
                    || cmd == 12
                    || cmd == 13)) {
                synchronized (this) {
                    pendingRequests.remove(request);
                }
            }
            final Operation handler = request.getOperation();
            // When isSuccess is true, the handler runs on a TaskRunner task. Otherwise it runs
            // synchronously on the WebSocket thread, before the next message is read.
            if (request.isSuccess()) {
                TaskRunner.run(() -> invokeHandler(handler, data), "clientResponse");
            } else {
                handler.handle(data);
            }
            return;
        }
        // Unsolicited packets: each known code is parsed into its response type and passed to the
        // listener on a TaskRunner task.
        switch (cmd) {
            case 2: {
                logInfo("--- client SayHello ---");
                SayHelloRsp sayHelloRsp;
                try {
                    sayHelloRsp = new SayHelloRsp(data);
                } catch (Exception e) {
                    logError("clientSayHello pkg Error:" + e.getLocalizedMessage());
                    return;
                }
                if (listener != null) {
                    TaskRunner.run(() -> notifySayHello(sayHelloRsp), "clientSayHello");
                }
            }
            break;
            case 3: {
                logInfo("--- client Heartbeat Ping ---");
                HeartbeatPing heartbeatPing;
                try {
                    heartbeatPing = new HeartbeatPing(data);
                } catch (Exception e) {
                    logError("heartbeatPing pkg Error:" + e.getLocalizedMessage());
                    return;
                }
                if (listener != null) {
                    TaskRunner.run(() -> notifyHeartbeat(heartbeatPing), "clientHeartbeatPing");
                }
            }
            break;
            case 4: {
                logInfo("--- client Wifi Close ---");
                WifiCloseRsp wifiCloseRsp;
                try {
                    wifiCloseRsp = new WifiCloseRsp(data);
                } catch (Exception e) {
                    logError("WifiCloseRsp pkg Error:" + e.getLocalizedMessage());
                    return;
                }
                if (listener != null) {
                    TaskRunner.run(() -> notifyWifiClose(wifiCloseRsp), "clientWifiClosing");
                }
            }
            break;
            case 5: {
                logInfo("--- client Tips ---");
                TipsRsp tipsRsp;
                try {
                    tipsRsp = new TipsRsp(data);
                } catch (Exception e) {
                    logError("clientTips pkg Error:" + e.getLocalizedMessage());
                    return;
                }
                if (listener != null) {
                    TaskRunner.run(() -> notifyTips(tipsRsp), "clientTips");
                }
            }
            break;
            case 0: {
                logInfo("--- client UniversalErr ---");
                UniversalErrRsp errRsp;
                try {
                    errRsp = new UniversalErrRsp(data);
                } catch (Exception e) {
                    logError("clientUniversalErr pkg Error:" + e.getLocalizedMessage());
                    return;
                }
                if (listener != null) {
                    TaskRunner.run(() -> notifyUniversalErr(errRsp), "clientUniversalErr");
                }
            }
            break;
            default: {
                // Codes without a dedicated case pass the raw bytes to onOtherMessage.
                if (listener != null) {
                    TaskRunner.run(() -> notifyOtherMessage(data), "socketOtherMessage");
                }
            }
            break;
        }
    }

    /**
     * 销毁websocket服务端，队列
     */
    void destroy() {
        logWarn("---destroy---");
        // Stops the send loop first so nothing new goes out, then empties both queues, then closes
        // the client and the server.
        if (executor != null) {
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            executor = null;
        }
        requestQueue.clear();
        synchronized (this) {
            pendingRequests.clear();
        }
        stopServer();
    }

    /**
     * 处理事件
     *
     * @param handler 处理的Operation
     * @param data    数据
     */
    private static void invokeHandler(Operation handler, byte[] data) {
        // Runs inside a TaskRunner task; the handler is never null here because only requests with
        // an Operation are pending.
        handler.handle(data);
    }

    /**
     * 回调Say Hello 数据
     *
     * @param sayHelloRsp 数据
     */
    private void notifySayHello(SayHelloRsp sayHelloRsp) {
        // Runs later on a TaskRunner task and reads listener at that moment; the other notify
        // methods below work the same way.
        listener.onSayHello(sayHelloRsp);
    }

    /**
     * 回调Heartbeat 数据
     *
     * @param heartbeatPing 数据
     */
    private void notifyHeartbeat(HeartbeatPing heartbeatPing) {
        listener.onHeartbeat(heartbeatPing);
    }

    /**
     * 回调Wifi关闭数据
     *
     * @param wifiCloseRsp 数据
     */
    private void notifyWifiClose(WifiCloseRsp wifiCloseRsp) {
        listener.onWifiClose(wifiCloseRsp);
    }

    /**
     * 回调Tips数据
     *
     * @param tipsRsp 数据
     */
    private void notifyTips(TipsRsp tipsRsp) {
        listener.clientTips(tipsRsp);
    }

    private void notifyUniversalErr(UniversalErrRsp errRsp) {
        listener.onUniversalError(errRsp);
    }

    /**
     * 回调其它数据
     *
     * @param data 数据
     */
    private void notifyOtherMessage(byte[] data) {
        listener.onOtherMessage(data);
    }


    /**
     * 判断数组中是否包含指定数据
     *
     * @param cmdArray 数据
     * @param key      查询数据
     * @return 是否包含
     */
    private boolean containsCode(final int[] cmdArray, final int key) {
        // Linear scan; an empty array gives false, and cmdArray must be non-null.
        for (int value : cmdArray) {
            if (value == key) return true;
        }
        return false;
    }

    /**
     * websocket 查询相应的请求回复队列
     *
     * @param cmd 命令代码
     * @return 请求回复
     */
    private synchronized PendingResponse findPendingRequest(int cmd) {
        // Scans from newest to oldest, keeps the newest match and deletes older matches. For
        // example, with [A{5,6}, B{6}, C{7}] and cmd 6, it returns B and leaves [B, C].
        PendingResponse bean = null;
        if (pendingRequests.size() > 0) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                PendingResponse rb = pendingRequests.get(i);
                int[] responseCodeArray = rb.getValues();
                if (containsCode(responseCodeArray, cmd)) {
                    if (bean == null) {
                        bean = pendingRequests.get(i);
                    } else {
                        pendingRequests.remove(i);
                    }
                }
            }
        }
        return bean;
    }

    /**
     * Drops every pending request whose values include code. Walking backwards keeps the remaining
     * indices valid while entries are removed.
     */
    public synchronized void removeResponses(int code) {
        if (pendingRequests.size() > 0) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                PendingResponse rb = pendingRequests.get(i);
                boolean flag = containsCode(rb.getValues(), code);
                if (flag) {
                    pendingRequests.remove(i);
                    TntBleLog.i("WebSocketOperation", "removeResponseBean:" + Arrays.toString(rb.getValues()));
                }
            }
        }
    }

    // 日志输出
    private void logDebug(String message) {
        // All four helpers log under the tag "WebSocketOperation".
        TntBleLog.d("WebSocketOperation", message);
    }

    private void logInfo(String message) {
        TntBleLog.i("WebSocketOperation", message);
    }

    private void logWarn(String message) {
        TntBleLog.w("WebSocketOperation", message);
    }

    private void logError(String message) {
        TntBleLog.e("WebSocketOperation", message);
    }

    /**
     * Null before startServer and after stopServer.
     */
    private WebSocketServer server;
    /**
     * The most recently opened client; set to null on its close or error, or when the server
     * stops.
     */
    private WebSocket socket;

    /**
     * webSocket Operation 监听事件接口
     */
    interface OperationListener {

        /**
         * 同步其它消息
         *
         * @param data 消息
         */
        void onOtherMessage(byte[] data);

        /**
         * 地址被使用
         */
        void onAddressInUse();

        /**
         * 客户端 Tips 回复
         *
         * @param rsp Tips 回复
         */
        void clientTips(TipsRsp rsp);

        /**
         * Heartbeat 回复
         *
         * @param rsp Heartbeat 回复
         */
        void onHeartbeat(HeartbeatPing rsp);

        /**
         * SayHello 回复
         *
         * @param rsp SayHello 回复
         */
        void onSayHello(SayHelloRsp rsp);

        /**
         * WifiClose 回复
         *
         * @param rsp WifiClose 回复
         */
        void onWifiClose(WifiCloseRsp rsp);

        /**
         * Receives a parsed command-0 packet, delivered on a TaskRunner task.
         */
        void onUniversalError(UniversalErrRsp rsp);

        /**
         * client 建立指令
         */
        void clientConnected();

        /**
         * client 消失指令
         */
        void clientDisconnect();
    }
}
