/*
 * Manages a Wi-Fi session with a pen device and exposes it through IWifiAgent. Connecting runs an
 * app-key check on a worker thread, arms a timeout message and joins the device's network through
 * WifiOperation. Once Wi-Fi is up, a WebSocketOperation server starts; the device connects, says
 * hello, and a handshake carrying the stored token completes the link. After that, requests are
 * queued on the socket link as PendingResponse entries whose reply handlers parse responses and
 * call the caller's callbacks. Listener events are always dispatched through TaskRunner, and state
 * such as battery values, serial, token and the sync-stop flag is shared across these callbacks.
 */
package wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;

import app.recorder.AuthManager;
import recorder.FileListManager;
import app.recorder.HexUtils;
import app.recorder.PacketUtils;
import app.wifi.Operation;
import app.recorder.TaskRunner;

import app.request.FileDeleteReq;
import app.request.FileSyncReq;
import app.request.FileSyncStopReq;
import app.request.GetDeviceLogReq;
import app.request.GetFileListReq;
import app.request.HandshakeReq;
import app.request.PingReq;
import app.request.SpeedTestReq;

import ble.model.PendingResponse;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.core.IWifiAgent;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.WifiStatus;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileDeleteRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileSyncContentRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileSyncStatusRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileSyncStopRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.GetDeviceLogRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.GetFileListRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.HandshakeRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.HeartbeatPing;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.SayHelloRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.SpeedTestRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.TipsRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.UniversalErrRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.WifiCloseRsp;
import com.torsatec.penblesdk.impl.wifi.WifiAgentListener;
import com.torsatec.penblesdk.utils.TntBleLog;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Serves as both the public agent and the listener for its own Wi-Fi controller and socket link,
 * so controller and link events come back into this object and are turned into listener events.
 */
public class WifiAgentImpl implements IWifiAgent, WebSocketOperation.OperationListener, WifiOperation.WifiListener {
    private static final String TAG = "WifiAgentImpl";
    private final Context context;
    /**
     * Holds message 1 while a connection attempt is pending. Handshake success or failure, any
     * connect failure, a busy port and destroy all remove it, so the timeout failure fires only if
     * none of these happen first.
     */
    private final TimeoutHandler timeoutHandler;
    private final WifiOperation wifiController;
    private final WebSocketOperation clientLink;
    private final String appKey;
    private WifiAgentListener listener;
    private WifiInfo wifiInfo;
    /**
     * Blocks overlapping connect calls. It is set before the worker starts and cleared only when
     * connectWithValidation ends.
     */
    private boolean connecting = false;
    private BleDevice currDevice = null;
    private String deviceSn = "";
    private String token = "";
    /**
     * Becomes true only after a handshake reply with status 0. It decides whether a later socket
     * disconnect is reported to the listener.
     */
    private boolean clientConnected = false;
    private boolean charging = false;
    /**
     * Set to -1 by destroy and by a Wi-Fi disconnect. connectWifi seeds it from the BLE agent, and
     * heartbeats update it.
     */
    private int batteryLevel = -1;
    private int batteryVoltage = -1;
    /**
     * Static, so all instances share it. It starts at 1 and is replaced by the version from each
     * hello message, then handed to FileListManager on every file-list request.
     */
    public static int pduVersion = 0x01;
    /**
     * Shared by every file-sync operation, not by one transfer alone. It is true while packet-loss
     * recovery has sent a stop and is waiting to restart, and startFileSync clears it when a new
     * round begins.
     */
    private boolean syncStopped = false;

    public WifiAgentImpl(Context context, String appKey) {
        logInfo("--- create ---");
        this.context = context;
        this.appKey = appKey;
        timeoutHandler = new TimeoutHandler();
        wifiController = new WifiOperation(context);
        wifiController.setListener(this);
        clientLink = new WebSocketOperation();
        clientLink.setListener(this);
    }

    @Override
    public void clientConnected() {
        logInfo("clientConnected");
    }

    @Override
    public void clientDisconnect() {
        logInfo("clientDisconnect");
        // Reports a disconnect only if the handshake had succeeded, so a socket that drops before
        // the handshake is silent. The flag is cleared either way.
        if (clientConnected && listener != null) {
            TaskRunner.runTask(this::notifyClientDisconnected, "clientDisconnect");
        }
        clientConnected = false;
    }

    @Override
    public void clientTips(TipsRsp response) {
        if (listener != null) {
            TaskRunner.runTask(() -> notifyClientTips(response), "clientTips");
        }
    }

    @Override
    public void connectWifi(String token, BleDevice bleDevice) {
        // Builds the network name and password from the serial number, so the serial must have at
        // least 8 characters or substring throws. For example, serial "AB12CD34EF56" with name
        // "Pen" gives the name "Pen-EF56" and the password "34EF56" preceded by "CD", which is
        // "CD34EF56".
        currDevice = bleDevice;
        String sn = bleDevice.getSerialNumber();
        String deviceName = bleDevice.getName();
        // An empty device name is passed on unchanged and gets no suffix. The password is derived
        // either way.
        if (!HexUtils.isEmpty(deviceName)) {
            deviceName = deviceName + "-" + sn.substring(sn.length() - 4);
        }
        String password = sn.substring(sn.length() - 8);//WIFI密码
        connectWifi(bleDevice.getSerialNumber(), token, deviceName, password);
    }

    @Override
    public void destroy() {
        logInfo("--- destroy ---");
        // Cancels a pending connect timeout first, so a destroyed agent does not report a timeout
        // failure later.
        timeoutHandler.removeMessages(1);
        clientConnected = false;
        wifiController.release();
        clientLink.destroy();
        clientConnected = false;
        charging = false;
        batteryLevel = -1;
        batteryVoltage = -1;
        currDevice = null;
        deviceSn = "";
        token = "";
    }

    @Override
    public boolean disconnect() {
        return wifiController.disconnect2();
    }

    @Override
    public void fileDelete(long sessonId, int type, AgentCallback.OnResponseWifi<FileDeleteRsp> callback) {
        // The reply handler always calls the callback, even with null when the reply cannot be
        // parsed.
        PendingResponse response = new PendingResponse(new int[]{14},
                new FileDeleteReq(sessonId, type).toBytes(),
                true,
                (rsp) -> onFileDeleteRsp(callback, rsp));
        clientLink.enqueueRequest(response);
    }

    @Override
    public void fileSyncStart(long sessonId, int type, int startPosition, int endPosition, AgentCallback.OnResponseWifi<FileSyncStatusRsp> callbackFileSyncStatus, AgentCallback.OnResponseWifi<FileSyncContentRsp> callbackFileSyncContent) {
        startFileSync(sessonId, type, startPosition, endPosition, false, callbackFileSyncStatus, callbackFileSyncContent);
    }

    @Override
    public void fileSyncStop(long sessonId, int type, AgentCallback.OnResponseWifi<FileSyncStopRsp> callback) {
        PendingResponse response = new PendingResponse(new int[]{15},
                new FileSyncStopReq(sessonId, type).toBytes(),
                true,
                (rsp) -> onFileSyncStopRsp(callback, rsp));
        clientLink.enqueueRequest(response);
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    @Override
    public BleDevice getCurrBleDevice() {
        return currDevice;
    }

    @Override
    public WifiInfo getCurrWifiInfo() {
        return wifiInfo;
    }

    @Override
    public void getDeviceLog(boolean start, AgentCallback.OnResponseWifi<GetDeviceLogRsp> callback) {
        PendingResponse response = new PendingResponse(new int[]{101},
                new GetDeviceLogReq(start).toBytes(),
                false,
                (rsp) -> onDeviceLogRsp(callback, rsp));
        clientLink.enqueueRequest(response);
    }

    @Override
    public String getDeviceSn() {
        return deviceSn;
    }

    @Override
    public void getFileList(long sessionId, boolean contentOnly, AgentCallback.OnResponseWifi<GetFileListRsp> callback) {
        // The shared FileListManager instance builds the request body and gathers the replies. Its
        // session and PDU version are reset on every call, so two list requests running at once
        // would share one parser.
        FileListManager fileList = FileListManager.getInstance();
        fileList.setParams(sessionId, pduVersion);
        // Several replies may arrive for one request. onFileListRsp keeps the entry registered
        // until the manager reports the list complete or a parse fails.
        PendingResponse response = new PendingResponse(new int[]{11},
                new GetFileListReq(fileList.buildRequest(), sessionId, contentOnly).toBytes(),
                false,
                (rsp) -> onFileListRsp(fileList, callback, rsp));
        clientLink.enqueueRequest(response);
    }

    @Override
    public List<ScanResult> getScanResult() {
        return wifiController.getScanResultList();
    }

    @Override
    public WifiStatus getWifiStatue() {
        return wifiController.getWifiState();
    }

    @Override
    public boolean isCharging() {
        return charging;
    }

    @Override
    public boolean isClientConnected() {
        return clientLink.isConnected();
    }

    @Override
    public boolean isWifiConnected() {
        // True once wifiConnected has stored connection info. wifiDisconnected clears it, so this
        // does not depend on the handshake.
        return wifiInfo != null && token != null;
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiController.isWifiEnabled();
    }

    @Override
    public boolean scanWifi() {
        return wifiController.startScan();
    }

    @Override
    public void setListener(WifiAgentListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setWifiEnabled(boolean enable) {
        return wifiController.setWifiEnabled(enable);
    }

    @Override
    public void speedTest(boolean start, int testType, AgentCallback.OnResponseWifi<SpeedTestRsp> callback) {
        // A stop request also clears the code-100 entries right after it is queued. The handler of
        // a running test then stops receiving replies.
        PendingResponse reponse = new PendingResponse(new int[]{100},
                new SpeedTestReq(start, testType).toBytes(),
                false,
                (rsp) -> onSpeedTestRsp(callback, rsp));
        clientLink.enqueueRequest(reponse);
        if (!start) {
            clientLink.removeResponses(100);
        }
    }

    @Override
    public void wifiConnected() {
        logWarn("wifiConnected--------");
        WifiInfo wifiInfo = wifiController.getConnectionInfo();
        // The socket server starts only when the controller reports connection info. Without it no
        // server starts and the listener is not told.
        if (wifiInfo != null) {
            clientLink.startServer();
            this.wifiInfo = wifiInfo;
            if (listener != null) {
                TaskRunner.runTask(this::notifyWifiConnected, "wifiConnected");
            }
        }
    }

    @Override
    public void wifiDisconnected() {
        logWarn("wifiDisconnected--------");
        // The socket link is always torn down. State is reset and the listener notified only when
        // wifiInfo was set, so a repeated disconnect event is reported once.
        clientLink.destroy();
        if (wifiInfo != null) {
            wifiInfo = null;
            clientConnected = false;
            charging = false;
            batteryLevel = -1;
            batteryVoltage = -1;
            currDevice = null;
            deviceSn = "";
            token = "";
            if (listener != null) {
                TaskRunner.runTask(this::notifyWifiDisconnected, "wifiDisconnected");
            }
        }
    }

    @Override
    public void wifiScanFinish() {
        logWarn("wifiScanFinish--------");
        if (listener != null) {
            TaskRunner.runTask(this::notifyWifiScanFinish, "wifiScanFinish");
        }
    }

    private void connectWithValidation(int connectionTimeOut, String sn, String deviceToken,
                                       String wifiName, String wifiPassword) {
        TntBleLog.i(TAG, "start validCustomer");
        // A failed check reports APP_KEY_NOT_MATCH right away. The code below still runs and
        // decides whether to connect from isCustomerAuthorized.
        if (AuthManager.getInstance().authorizeCustomer(context, appKey)) {
            logInfo("validCustomer result: Pass");
        } else {
            logWarn("validCustomer result: Fail");
            onWifiConnectFailed(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_APP_KEY_NOT_MATCH);
        }
        if (AuthManager.getInstance().isCustomerAuthorized()) {
            // A timeout of zero or below, as the four-argument connectWifi passes, becomes 70000
            // ms. The same value is used for the handshake timer and for the controller's connect
            // call.
            if (connectionTimeOut <= 0) {
                connectionTimeOut = 70000;
            }
            // 超时未握手成功则回调连接失败
            timeoutHandler.removeMessages(1);
            // Any earlier timeout message is removed before the new one is armed, so only one
            // attempt's timer is pending at a time.
            timeoutHandler.sendEmptyMessageDelayed(1, connectionTimeOut);
            //startWifiConnection
            deviceSn = sn;
            // The serial and token are stored before joining the network because onSayHello
            // compares the device's hello token against deviceSn and then sends this token in the
            // handshake.
            token = deviceToken;
            try {
                boolean result = wifiController.connectWifi(wifiName, wifiPassword, 1, connectionTimeOut);
                if (!result) {
                    logWarn("Wifi Connect Fail");
                    onWifiConnectFailed(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_WIFI_CONNECT_FAIL);
                }
            } catch (Exception e) {
                TntBleLog.e(TAG, e);
                onWifiConnectFailed(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_WIFI_CONNECT_FAIL);
            }
        }
        // Reached on every path, including failures and the thrown-exception path. A new
        // connectWifi call is accepted only after this point.
        connecting = false;
    }

    private void startFileSync(long sessionId, int type, int startPosition, int endPosition,
                               boolean resume,
                               AgentCallback.OnResponseWifi<FileSyncStatusRsp> callbackFileSyncStatus,
                               AgentCallback.OnResponseWifi<FileSyncContentRsp> callbackFileSyncContent) {
        // Clearing the shared flag here starts every round, first or restarted, in normal mode.
        syncStopped = false;
        PendingResponse pendingResponse = new PendingResponse(
                new int[]{12, 13},
                new FileSyncReq(sessionId, type, startPosition, endPosition).toBytes(),
                false,
                new Operation() {
                    // Makes sure each operation starts at most one restart. The stop reply, a last
                    // packet seen during a stop, and the watchdog can each trigger one, and the
                    // first to arrive wins.
                    boolean timeoutIsOver = false;
                    // The next file offset this operation expects. It starts at the requested
                    // start and grows by each in-order packet's data length, and it becomes the
                    // start position of a restart.
                    int lastPosition = startPosition;
                    long delayTimeMS = 5000L; // 过5s未收到stop回调，认为超时
                    private ThreadPoolExecutor executorStop = null;
                    // Watchdog loop. It sleeps 10 ms and subtracts 10 from delayTimeMS until the
                    // value drops below zero, which takes about 5 s from 5000. It returns early
                    // once stopExecutor has run. On expiry, if recovery is still stopped, it
                    // restarts the sync from lastPosition.
                    final Runnable runnable = () -> {
                        while (delayTimeMS >= 0) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                TntBleLog.e(TAG, e);
                            }
                            delayTimeMS = delayTimeMS - 10;
                            if (executorStop == null || executorStop.isShutdown()) {
                                return;
                            }
                        }
                        // A restart is started only if recovery is still waiting and no other path
                        // has already set timeoutIsOver.
                        if (syncStopped && executorStop != null && !executorStop.isShutdown()) { // 超时
                            if (timeoutIsOver) {
                                return;
                            }
                            timeoutIsOver = true;
                            logInfo("---handleMessage isPacketLossStopSync wifi---");
                            TaskRunner.runTask(() ->
                                            fileSyncRestart(sessionId, type, endPosition,
                                                    callbackFileSyncStatus,
                                                    callbackFileSyncContent),
                                    "wifiFileSync");
                        }

                        // The executor is shut down and cleared after expiry, so a later
                        // startExecutor creates a fresh one.
                        stopExecutor();
                    };
                    // True while a restarted round has not yet received an in-order packet. It
                    // hides the round's status reply and an early last-packet reply from the
                    // caller, who already saw them in the first round.
                    boolean isResume = resume;

                    void stopExecutor() {
                        if (executorStop != null) {
                            executorStop.shutdown();
                            executorStop = null;
                        }
                    }

                    @Override
                    public void handle(byte[] rsp) {
                        // Replies are routed by the command code read from the packet: 12 is
                        // parsed as sync status and 13 as file content, the two codes this entry
                        // was created with.
                        int cmdCode = PacketUtils.getCmd(rsp);
                        switch (cmdCode) {
                            case 12:
                                FileSyncStatusRsp fileSyncStatusRsp = null;
                                try {
                                    fileSyncStatusRsp = new FileSyncStatusRsp(rsp);
                                } catch (Exception e) {
                                    TntBleLog.e(TAG, e, "onFileStatusResponse Error");
                                }
                                boolean isError = false;
                                // A status that fails to parse or is greater than 0 is treated as
                                // an error. Its entry is removed, and the error is always passed
                                // to the caller, even during a resume.
                                if (fileSyncStatusRsp == null || fileSyncStatusRsp.getStatus() > 0) {
                                    isError = true;
                                    clientLink.removeResponses(12);
                                }
                                if (!isResume || isError) {
                                    if (callbackFileSyncStatus != null) {
                                        callbackFileSyncStatus.onCallback(fileSyncStatusRsp);
                                    }
                                }
                                break;
                            case 13:
                                FileSyncContentRsp fileSyncContentRsp = null;
                                try {
                                    fileSyncContentRsp = new FileSyncContentRsp(rsp);
                                } catch (Exception e) {
                                    TntBleLog.e(TAG, e, "onFileContentResponse Error");
                                }
                                if (fileSyncContentRsp != null) {
                                    // Content from another session is logged and dropped without
                                    // moving lastPosition.
                                    if (fileSyncContentRsp.getSessionId() != sessionId) {
                                        logWarn("sessionId Mismatch:" + sessionId + " this session:" + fileSyncContentRsp);
                                        return;
                                    }
                                    // When recovery has stopped the transfer, a last packet
                                    // triggers the restart at once instead of waiting for the stop
                                    // reply or the watchdog. Otherwise it reaches the caller only
                                    // if this round received data and is not resuming, and the
                                    // content entry is removed first.
                                    if (fileSyncContentRsp.isLastPkg()) {
                                        if (syncStopped) {
                                            if (!timeoutIsOver) {
                                                timeoutIsOver = true;
                                                stopExecutor();
                                                logInfo("---isPacketLossStopSync---");
                                                TaskRunner.runTask(() ->
                                                                fileSyncRestart(sessionId, type, endPosition,
                                                                        callbackFileSyncStatus, callbackFileSyncContent),
                                                        "wifiFileSync");
                                            }
                                        } else if (lastPosition != startPosition && !isResume) {
                                            clientLink.removeResponses(13);
                                            if (callbackFileSyncContent != null) {
                                                callbackFileSyncContent.onCallback(fileSyncContentRsp);
                                            }
                                        }
                                    } else {
                                        int fileOffset = fileSyncContentRsp.getOffset();//文件内容该包相对于文件的偏移量
                                        // Compares the packet's offset with the expected one. For
                                        // example, with lastPosition 1024, a packet at offset 1024
                                        // and 512 bytes of data is delivered and moves
                                        // lastPosition to 1536, while a packet at 2048 gives a gap
                                        // of 1024 and starts recovery.
                                        int lossPacketSize = fileOffset - lastPosition;
                                        if (lossPacketSize == 0) {
                                            isResume = false;
                                            lastPosition += fileSyncContentRsp.getPkgData().length;
                                            if (callbackFileSyncContent != null) {
                                                callbackFileSyncContent.onCallback(fileSyncContentRsp);
                                            }
                                        } else {
                                            logWarn("lastPosition:" + lastPosition + " fileOffset:" + fileOffset + " lossPacketSize:" + lossPacketSize + " isPacketLossStopSync:" + syncStopped);
                                            // While recovery waits, every out-of-order packet
                                            // resets the watchdog to 5 s, so the timeout counts
                                            // from the last packet seen. A negative gap, meaning
                                            // an already-received offset, is only logged when not
                                            // stopped.
                                            if (syncStopped) {
                                                startExecutor();
                                            } else if (lossPacketSize >= 0 && !isResume) { // 丢包
                                                // Setting isResume here keeps further gaps from
                                                // starting a second stop before the restart. The
                                                // stop and restart run off the handler through
                                                // TaskRunner.
                                                isResume = true;
                                                logWarn("start resend syncFileStart(sessionId:" + sessionId + ",lastPosition:" + lastPosition + ")");
                                                TaskRunner.runTask(() -> {
                                                    // Runs when the stop reply arrives. It cancels the
                                                    // watchdog and restarts from lastPosition, unless
                                                    // the watchdog or a last packet has already done so.
                                                    AgentCallback.OnResponseWifi<FileSyncStopRsp> onStopRsp = (tmpRsp) -> {
                                                        if (timeoutIsOver) {
                                                            return;
                                                        }
                                                        stopExecutor();
                                                        timeoutIsOver = true;
                                                        TaskRunner.runTask(() -> fileSyncRestart(sessionId, type, endPosition,
                                                                        callbackFileSyncStatus, callbackFileSyncContent),
                                                                "wifiFileSync");
                                                    };
                                                    // Stop the current transfer first. Its response
                                                    // restarts from lastPosition. syncStopped is set
                                                    // just before the request is queued, and the
                                                    // watchdog covers a stop response that never comes.
                                                    syncStopped = true;
                                                    fileSyncStop(sessionId, type, onStopRsp);
                                                    startExecutor();
                                                }, "fileSyncLossPkgStop");
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }


                    // Each call sets the countdown back to 5000 ms, but it starts a thread only
                    // when none is running, so repeated calls extend a single watchdog.
                    void startExecutor() {
                        delayTimeMS = 5000;
                        if (executorStop == null) {
                            executorStop = TaskRunner.createExecutor("TimeoutSyncFileStopWifi");
                            executorStop.execute(runnable);
                        }
                    }

                    // Starts a new round from this operation's lastPosition with resume set. The
                    // parameters passed in shadow the outer ones, but they carry the same values.
                    public void fileSyncRestart(long sessionId, int type, int endPosition,
                                                AgentCallback.OnResponseWifi<FileSyncStatusRsp> callbackFileSyncStatus,
                                                AgentCallback.OnResponseWifi<FileSyncContentRsp> callbackFileSyncContent) {
                        startFileSync(sessionId, type, lastPosition, endPosition,
                                true,
                                callbackFileSyncStatus, callbackFileSyncContent);
                    }
                }
        );
        // The new round's entry is queued while entries from the stopped round may still be
        // registered. onFileSyncStopRsp leaves code 13 in place when the stop came from recovery.
        clientLink.enqueueRequest(pendingResponse);
    }

    private void notifyClientDisconnected() {
        listener.clientDisconnect();
    }

    private void onFileDeleteRsp(AgentCallback.OnResponseWifi<FileDeleteRsp> callback, byte[] bytes) {
        FileDeleteRsp rsp = null;
        try {
            rsp = new FileDeleteRsp(bytes);
        } catch (Exception e) {
            TntBleLog.e(TAG, e, "fileDelete Error");
        }
        if (callback != null) {
            callback.onCallback(rsp);
        }
    }

    private void onSpeedTestRsp(AgentCallback.OnResponseWifi<SpeedTestRsp> callback, byte[] bytes) {
        SpeedTestRsp rsp = null;
        try {
            rsp = new SpeedTestRsp(bytes);
        } catch (Exception e) {
            TntBleLog.e(TAG, e, "speedTest Error");
        }
        // Unlike the other handlers, a reply that fails to parse is not passed on, so the callback
        // never receives null.
        if (rsp != null && callback != null) {
            callback.onCallback(rsp);
        }
    }

    private void onDeviceLogRsp(AgentCallback.OnResponseWifi<GetDeviceLogRsp> callback, byte[] bytes) {
        GetDeviceLogRsp rsp = null;
        try {
            rsp = new GetDeviceLogRsp(bytes);
        } catch (Exception e) {
            TntBleLog.e(TAG, e, "getDeviceLog Error");
        }
        // A reply that fails to parse, or one with a negative offset, ends the log stream by
        // removing its entry. The callback still receives it, possibly as null.
        if (rsp == null || rsp.getOffset() < 0) {
            clientLink.removeResponses(101);
        }
        if (callback != null) {
            callback.onCallback(rsp);
        }
    }

    private void onFileListRsp(FileListManager fileList, AgentCallback.OnResponseWifi<GetFileListRsp> callback, byte[] bytes) {
        try {
            // A parse error removes the entry and gives the callback null. Partial replies call
            // nothing until isComplete reports the whole list.
            fileList.parseResponse(bytes);
        } catch (Exception e) {
            TntBleLog.e(TAG, e, "wifi getFileList Error");
            clientLink.removeResponses(11);
            if (callback != null) {
                callback.onCallback(null);
            }
            return;
        }
        if (callback != null) {
            if (fileList.isComplete()) {
                clientLink.removeResponses(11);
                callback.onCallback(fileList.getFileList());
            }
        }
    }

    private void onFileSyncStopRsp(AgentCallback.OnResponseWifi<FileSyncStopRsp> callback, byte[] bytes) {
        // A stop the caller asked for also drops the content entry. A stop sent by loss recovery
        // keeps it, so that stream's last packet can still start the restart.
        if (!syncStopped) {
            clientLink.removeResponses(13);
        }
        FileSyncStopRsp rsp = null;
        try {
            rsp = new FileSyncStopRsp(bytes);
        } catch (Exception e) {
            TntBleLog.e(TAG, e, "fileSyncStop Error");
        }
        if (callback != null) {
            callback.onCallback(rsp);
        }
    }

    @Override
    public void onConnectTimeout() {
        logWarn("wifiConnectTimeout--------");
        onWifiConnectFailed(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_TIMEOUT);
    }

    @Override
    public void connectWifi(String sn, String token, String wifiName, String wifiPassword) {
        connectWifi(sn, token, wifiName, wifiPassword, 0);
    }

    @Override
    public void connectWifi(String sn, String token, String wifiName, String wifiPassword, int connectionTimeOut) {
        // Seeds the battery level from the BLE agent before the re-entry check, so even an ignored
        // call updates it.
        batteryLevel = TntAgent.getInstant().getBleAgent().getBatteryLevel();
        //判断连接状态是否是连接中
        if (connecting) {
            TntBleLog.w(TAG, "frequently connectionWifi ignore!!!");
            return;
        }
        // The token and password are masked before they reach the log.
        TntBleLog.i(TAG, String.format(Locale.getDefault(), "connectWifi sn:%s token:%s ssid:%s passWord:%s connectTimeout:%d", sn, "******", wifiName, "******", connectionTimeOut));
        connecting = true;
        // A single-use executor runs the check and the connection off the caller's thread.
        // shutdown right after execute lets the queued task finish and then ends the thread.
        ThreadPoolExecutor threadPoolExecutor = TaskRunner.createExecutor("connectionBLE");
        threadPoolExecutor.execute(() -> connectWithValidation(connectionTimeOut, sn, token, wifiName, wifiPassword));
        threadPoolExecutor.shutdown();
    }

    /**
     * Uses the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the agent. That thread must therefore have a Looper.
     */
    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                this.removeMessages(1);
                onWifiConnectFailed(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_TIMEOUT);
            }
        }
    }

    @Override
    public void onConnectFailed() {
        logWarn("wifiConnectFail--------");
        onWifiConnectFailed(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_WIFI_CONNECT_FAIL);
    }

    @Override
    public void onAddressInUse() {
        // A port already in use ends the attempt. The timeout is cancelled and the listener gets
        // SERVER_PORT_USED instead of a later timeout.
        timeoutHandler.removeMessages(1);
        clientConnected = false;
        if (listener != null) {
            TaskRunner.runTask(this::notifyPortUsed, "handshake_fail");
        }
    }

    @Override
    public void onSayHello(SayHelloRsp response) {
        logInfo("clientSayHello:" + response);
        // The version is stored before the token check, so even a mismatched hello changes the
        // version used by later file-list requests.
        pduVersion = response.getPduVersion();

        // The hello token must equal the stored serial, ignoring case. On a mismatch no handshake
        // is sent, and the armed timeout later reports failure unless something else ends the
        // attempt.
        if (HexUtils.nullToEmpty(deviceSn).toUpperCase().equals(response.getToken().toUpperCase())) {
            PendingResponse handshakeRequest = new PendingResponse(
                    new int[]{1},
                    new HandshakeReq(token).toBytes(),
                    true,
                    (rsp) -> onHandshakeRsp(rsp)
            );
            clientLink.enqueueRequest(handshakeRequest);

        } else {
            logInfo("---connect WiFi Miss Match---");
        }
    }

    @Override
    public void onHeartbeat(HeartbeatPing response) {//设备主动发心跳给Android
        logInfo("clientPing:" + response);
        boolean charging = response.isCharging();
        int batteryLevel = response.getBatteryLevel();
        int batteryVoltage = response.getBatteryVoltage();
        // The listener hears about battery changes only when charging, level or voltage differs
        // from the stored values. The pong is sent on every heartbeat.
        if (this.charging != charging || this.batteryLevel != batteryLevel || this.batteryVoltage != batteryVoltage) {
            this.charging = charging;
            this.batteryLevel = batteryLevel;
            this.batteryVoltage = batteryVoltage;
            if (listener != null) {
                TaskRunner.runTask(this::notifyBatteryInfo, "batteryInfoUpdate");
            }
        }
        logInfo("send HeartbeatPong");
        clientLink.enqueueRequest(new PendingResponse(new PingReq().toBytes()));
    }

    @Override
    public void onOtherMessage(byte[] rsp) {
        logInfo("Other clientReceived dataLength:" + rsp.length);
    }

    @Override
    public void onUniversalError(UniversalErrRsp response) {
        logWarn("clientUniversalErr:" + response);
    }

    @Override
    public void onWifiClose(WifiCloseRsp response) {
        // The device is leaving Wi-Fi for Bluetooth mode, so the socket link is torn down before
        // the listener hears of it.
        clientLink.destroy();
        if (listener != null) {
            TaskRunner.runTask(() -> notifyDeviceSwitchBtMode(response), "deviceSwitchBtMode");
        }
    }

    @Override
    public void onWifiStateChanged(WifiStatus oldWsta, WifiStatus newWsta) {
        logWarn("wifiStateChange--------");
        if (listener != null) {
            TaskRunner.runTask(() -> notifyWifiStatusChange(oldWsta, newWsta), "wifiStatusChange");
        }
    }

    private void logWarn(String msg) {
        TntBleLog.w(TAG, msg);
    }

    private void logInfo(String msg) {
        TntBleLog.i(TAG, msg);
    }

    private void onHandshakeRsp(byte[] rsp) {
        // Any handshake reply, good or bad, ends the connect timer. Only status 0 marks the client
        // as connected.
        timeoutHandler.removeMessages(1);
        HandshakeRsp response = null;
        try {
            response = new HandshakeRsp(rsp);
        } catch (Exception e) {
            TntBleLog.e(TAG, e, "HandshakeReq");
        }
        if (response != null && response.getStatus() == 0) {
            clientConnected = true;
            if (listener != null) {
                TaskRunner.runTask(this::notifyClientConnected, "handshake_success");
            }
        } else {
            clientConnected = false;
            if (listener != null) {
                TaskRunner.runTask(this::notifyHandshakeFail, "handshake_fail");
            }
        }
    }

    /**
     * Every connect-failure path goes through here, so the timeout is always cleared and the
     * listener sees exactly one event per call.
     */
    private void onWifiConnectFailed(Constants.ConnectWifiFailed type) {
        timeoutHandler.removeMessages(1);
        logWarn("wifiConnectFail-" + type);
        if (listener != null) {
            TaskRunner.runTask(() -> notifyWifiConnectFailed(type), "wifiConnectFail");
        }
    }

    /**
     * The notify helpers run on TaskRunner and dereference listener without a check. Their callers
     * check for null before scheduling them.
     */
    private void notifyWifiStatusChange(WifiStatus oldWsta, WifiStatus newWsta) {
        listener.wifiStatusChange(oldWsta, newWsta);
    }

    private void notifyDeviceSwitchBtMode(WifiCloseRsp rsp) {
        listener.deviceSwitchBtMode(rsp);
    }

    private void notifyWifiDisconnected() {
        listener.wifiDisconnected();
    }

    private void notifyClientTips(TipsRsp rsp) {
        listener.clientTips(rsp);
    }

    private void notifyBatteryInfo() {
        listener.batteryLevelUpdate(charging, batteryLevel, batteryVoltage);
    }

    private void notifyWifiConnected() {
        listener.wifiConnected();
    }

    private void notifyClientConnected() {
        listener.clientConnected();
    }

    private void notifyHandshakeFail() {
        listener.wifiConnectFail(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_HANDSHAKE_FAIL);
    }

    private void notifyPortUsed() {
        listener.wifiConnectFail(Constants.ConnectWifiFailed.CONNECT_WIFI_FAILED_SERVER_PORT_USED);
    }

    /**
     * Exceptions thrown by the listener are caught and logged here only, so a failing listener
     * cannot break the failure path.
     */
    private void notifyWifiConnectFailed(Constants.ConnectWifiFailed type) {
        try {
            listener.wifiConnectFail(type);
        } catch (Exception e) {
            TntBleLog.w(TAG, e, "wifiConnectFail-" + type);
        }
    }

    private void notifyWifiScanFinish() {
        listener.wifiScanFinish();
    }
}
