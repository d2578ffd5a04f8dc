/*
 * Drives one BLE device over BleOperation: scan and link calls pass straight through, while
 * connecting runs a chain of authorization, notification setup, handshake, serial check, battery
 * read and time sync, guarded by one Handler timeout. Each device request sends one command
 * through sendData and reports twice: an OnRequest with whether the write was acknowledged, and an
 * OnResponse with the parsed reply or null. Multi-packet replies collect in shared caches, and
 * file sync tracks offsets so it can stop and resume from the last byte received. Unsolicited
 * packets and link events reach BleAgentListener through bleEventListener, which also updates
 * shared fields such as recording and batteryLevel.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.command.ConnectCmd;
import app.command.DeviceNameCmd;
import app.command.FlagCmd;
import app.command.GetInfoCommand;
import app.command.GetPowerCommand;
import app.command.GetStateCommand;
import app.command.GetStatusCommand;
import app.command.GetVersionCommand;
import app.command.HeaderOnlyCmd;
import app.command.IntValueCmd;
import app.command.ModeParamCmd;
import app.command.MotorCmdPacket;
import app.command.OptionalTimeCmd;
import app.command.OwnerNameCmd;
import app.command.PowerCmd;
import app.command.QueryCommand;
import app.command.RangeCmd;
import app.command.ResetAllCmd;
import app.command.ResetCmd;
import app.command.ResetCommand;
import app.command.SetActionCommand;
import app.command.SetBrightnessCommand;
import app.command.SetFlagCommand;
import app.command.SetLongCommand;
import app.command.SetModeCommand;
import app.command.SetPairCommand;
import app.command.SetSwitchCommand;
import app.command.SetTimeCommand;
import app.command.SetTimestampCommand;
import app.command.SetTripleCommand;
import app.command.SetValueCommand;
import app.command.SetWifiCommand;
import app.command.SleepCmd;
import app.command.StartCommand;
import app.command.StatusCmd;
import app.command.StopCommand;
import app.command.TimeZoneCmd;
import app.command.TimestampCmd;
import app.command.VersionCmd;
import app.recorder.AuthManager;
import app.recorder.HexUtils;
import app.recorder.MotorCmdCache;
import app.recorder.OtaPushHelper;
import app.recorder.RecMarkingCache;
import app.recorder.RecSessionCache;
import app.recorder.ScanResultConverter;
import app.recorder.StatisticsManager;
import app.recorder.SyncEyeDataCache;
import app.recorder.TaskRunner;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.Constants.ConnectBleFailed;
import com.torsatec.penblesdk.Constants.ScanFailed;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.core.IBleAgent;
import com.torsatec.penblesdk.entity.AgentCallback.BleAgentOtaPushListener;
import com.torsatec.penblesdk.entity.AgentCallback.OnRequest;
import com.torsatec.penblesdk.entity.AgentCallback.OnResponse;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.entity.bean.blepkg.request.GetWebsocketReq;
import com.torsatec.penblesdk.entity.bean.blepkg.request.MotorCmd;
import com.torsatec.penblesdk.entity.bean.blepkg.request.SetWebsocketReq;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BattStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BtCloseRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ClearEyeDataRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ClearRecordFileRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.CloseWiFiRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.CommonSettingsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.DataEntryRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.DepairRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ExecutionRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetMotorCmdsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecMarkingRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecSessionsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRouterSsidRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetSetWebsocketRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetSsnRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.HandShakeRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.MotorCmdRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.OpenWiFiRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.PrivacySetRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordPauseRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordResumeRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ResetLensRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ResetPasswordRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SetRouterSsidRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncEyeDataRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileHeadRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileTailRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileDelRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncStatFileRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.TestWebsocketRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.TimeSyncRsp;
import com.torsatec.penblesdk.impl.ble.BleAgentListener;
import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one device at a time. Its fields hold two kinds of state: the binding
 * credentials and link status for the current attempt, which resetState clears, and the
 * capabilities learned from the handshake, such as portVersion and audioChannel, which resetState
 * keeps.
 */
public class BleAgentImpl implements IBleAgent {
    private static final String TAG_APP = "BleAgentImpl";
    /**
     * The only message kind timeoutHandler sends. When it fires, the connect attempt fails with
     * CONNECT_BLE_FAILED_TIMEOUT, so the paths that finish or abandon an attempt remove it first.
     */
    private static final int MSG_WHAT_TIMEOUT = 0x01;
    /**
     * Built in the constructor with Handler's no-argument constructor, which binds to the calling
     * thread's Looper. The agent must therefore be created on a thread that has one, and timeouts
     * are handled on that thread.
     */
    private TimeoutHandler timeoutHandler;
    private BleOperation bleOperation;
    private final Context context;
    /**
     * Checked by AuthManager.authorizeCustomer at the start of each connect attempt; setAppKey
     * affects attempts that start afterwards.
     */
    private String appKey;
    /**
     * Copied from the uuid argument of connectionBLE and sent in both handshake steps.
     * sendHandShakeOne fails the attempt with CONNECT_BLE_FAILED_UUID_IS_EMPTY when it is null or
     * empty.
     */
    private String bindToken;
    /**
     * bindSecret and bindExtra come from the randomKey and socketServerIpPort arguments of
     * connectionBLE and are sent only in the second handshake step.
     */
    private String bindSecret;
    private String bindExtra;
    /**
     * -1 means no reading yet. It is set from the battery characteristic during the older
     * handshake, from BattStatusRsp replies and from notifications, and resetState restores it to
     * -1.
     */
    private int batteryLevel = -1;
    private boolean charging = false;

    /**
     * Set true by a handshake reply. isBtConnected and getBleStatus need it together with the link
     * state. handleConnectFailed and the DISCONNECTED branch read it to choose between leaving the
     * device alone, depairing, disconnecting or reporting a connect failure.
     */
    private boolean connected = false;
    /**
     * Set only by a first-step handshake reply. When a later failure finds the serial not
     * authorized, this flag decides that the device is depaired instead of simply disconnected.
     */
    private boolean handshakeDone = false;

    private BleDevice device;

    /**
     * Protocol version reported by the handshake reply, as opposed to the one on the BleDevice. At
     * 7 or more it adds the timestamp to pause and resume and expects a session id in file-sync
     * data packets. It is also handed to the reply caches and to SyncRecFileDelRsp.
     */
    private int portVersion;
    /**
     * Both timezone values come from the latest accepted handshake reply and are exposed only
     * through getters.
     */
    private int timezone;
    private int timezoneMin;

    /**
     * Audio channel count from the handshake. It is also copied to the static TntAgent fields,
     * where it sets the frame size.
     */
    private int audioChannel;

    private boolean supportWifi = false;
    private boolean noNsAgc = false;
    private boolean oggAudio = false;


    /**
     * Stays -1 until connectionBLE stores the caller's value, where a negative value becomes 30
     * 000 ms. handleSyncFailed re-arms the timeout with it after a handshake step is acknowledged,
     * and does nothing while it is not positive.
     */
    private long handshakeTimeout = -1;

    private BleAgentListener listener;
    /**
     * Set before a requested disconnect and cleared at each connect attempt. When the link drops,
     * it selects a plain DISCONNECTED status report over a CONNECT_BLE_FAILED_BLE_CONNECT_FAIL
     * report.
     */
    private boolean userDisconnect = false;

    /**
     * bleEventListener is a field initializer, so it is already assigned when the constructor body
     * passes it to BleOperation. The operation is given the application context rather than the
     * Context passed in.
     */
    public BleAgentImpl(Context context, String appKey) {
        logInfo("--- create ---");
        this.context = context;
        this.appKey = appKey;
        timeoutHandler = new TimeoutHandler();
        bleOperation = new BleOperation(context.getApplicationContext());
        bleOperation.setListener(bleEventListener);
    }

    /**
     * usbState and recording mirror the device's last reported state. getState replies, record
     * start, stop, pause and resume replies, and unsolicited state and record packets all write
     * them. resetState clears usbState but leaves recording as it was.
     */
    private boolean usbState = false;
    private boolean recording = false;

    private void logInfo(String msg) {
        TntBleLog.i(TAG_APP, msg);
    }

    private void logWarn(String msg) {
        TntBleLog.w(TAG_APP, msg);
    }

    @Override
    public void setServiceListener(BleAgentListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSendFailMaxCount(int maxCount) {
        bleOperation.setMaxFailCount(maxCount);
    }

    @Override
    public int getSendFailMaxCount() {
        return bleOperation.getMaxFailCount();
    }

    @Override
    public boolean removeScanFilter(ScanFilter filter) {
        return bleOperation.removeScanFilter(filter);
    }

    @Override
    public boolean addScanFilter(ScanFilter filter) {
        return bleOperation.addScanFilter(filter);
    }

    @Override
    public void clearScanFilter() {
        bleOperation.clearScanFilters();
    }

    @Override
    public boolean setEnableBt(boolean enable) {
        return enable ? bleOperation.enableAdapter() : bleOperation.disableAdapter();
    }

    @Override
    public boolean scanBle(boolean enable) {
        return enable ? bleOperation.startScan() : bleOperation.stopScan();
    }

    @Override
    public boolean setMtu(int mtu) {
        return bleOperation.requestMtu(mtu);
    }

    @Override
    public void setPriorityHigh() {
        bleOperation.requestHighPriority();
    }

    @Override
    public void setPriorityLow() {
        bleOperation.requestLowPowerConnection();
    }

    @Override
    public boolean updateRssi() {
        return bleOperation.readRemoteRssi();
    }

    @Override
    public boolean isEnableBt() {
        return bleOperation.isBluetoothEnabled();
    }

    @Override
    public boolean isSupportedBLE() {
        return bleOperation.isBleSupported();
    }

    @Override
    public boolean isScanningBle() {
        return bleOperation.isScanning();
    }

    @Override
    public boolean isUsbState() {
        return usbState;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isBtConnected() {
        // True only when the GATT link is up and a handshake reply has set connected. A freshly
        // opened link therefore reads false until the handshake answers.
        return bleOperation.isConnected() && connected;
    }

    @Override
    public BluetoothStatus getBleStatus() {
        BluetoothStatus status = BluetoothStatus.DISCONNECTED;
        // Starts from the link's own status. A link that is CONNECTED before the handshake has set
        // connected is reported as CONNECTING, for example while notifications are enabled and the
        // handshake is pending.
        if ((status = bleOperation.getCurrentStatus()) == BluetoothStatus.CONNECTED) {
            status = connected ? BluetoothStatus.CONNECTED : BluetoothStatus.CONNECTING;
        }
        return status;
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public int getAudioChannel() {
        return audioChannel;
    }

    @Override
    public String getBindToken() {
        return bindToken;
    }

    @Override
    public int getTimeZone() {
        return timezone;
    }

    @Override
    public int getTimezoneMin() {
        return timezoneMin;
    }

    @Override
    public boolean isNoNsAgc() {
        return noNsAgc;
    }

    @Override
    public boolean isOggAudio() {
        return oggAudio;
    }

    @Override
    public boolean isSupportWifi() {
        return supportWifi;
    }

    @Override
    public void connectionBLE(BleDevice bleDevice, String uuid, String randomKey, String socketServerIpPort) {
        // Uses defaults of 10 s to establish the link and 30 s for the extended handshake wait.
        connectionBLE(bleDevice, uuid, randomKey, socketServerIpPort, 10 * 1000, 30 * 1000);
    }

    @Override
    public void appFotaPush(String devToken, String serToken, String userId, BleAgentOtaPushListener listener) {
        OtaPushHelper otaPushUtil = OtaPushHelper.getInstance();
        // With a known device, the helper's send delay is switched on exactly when the project
        // code equals 501. With no device, setSendDelay is not called at all.
        if (device != null) otaPushUtil.setSendDelay(device.getProjectCode() == 501);
        otaPushUtil.start(devToken, serToken, userId, listener);
    }

    @Override
    public boolean isNewBatteryService() {
        // Decided by the port version carried on the BleDevice, which is available before any
        // handshake. Versions 5 and up take the data-notification handshake path and read battery
        // through getBattStatus instead of the battery characteristic.
        return device != null && device.getPortVersion() >= 5;
    }

    @Override
    public void interruptFotaPush() {
        OtaPushHelper otaPushUtil = OtaPushHelper.getInstance();
        otaPushUtil.cancel();
    }

    @Override
    public void requestDeviceDisconnect(OnRequest callback) {
        // A file-sync stop goes out first and its outcome is discarded, so any running sync is
        // asked to end before the stop command.
        syncFileStop(status -> ignoreResult(status), null);

        // The link is dropped only from onDisconnectAck, after the command is acknowledged. If the
        // command cannot be queued, the callback gets false and the link stays up.
        if (bleOperation.sendData(new int[]{0x00}, new StopCommand().toBytes(), (bytes, errorCode) -> onDisconnectAck(callback, bytes, errorCode), null))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    /**
     * Reports whether the device acknowledged, then disconnects whatever the errorCode. It goes
     * through disconnectBle so the drop counts as requested by the user.
     */
    private void onDisconnectAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
        disconnectBle();
    }

    @Override
    public void disconnectBle() {
        // Set before calling disconnect so that the DISCONNECTED event that follows is reported as
        // a status change rather than a connect failure.
        userDisconnect = true;
        bleOperation.disconnect();
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void bleRateTest(OnRequest callback, ISyncVoiceDataKeepOut voiceDataResponse) {
        // Rate test with the default value 80.
        bleRateTest(80, callback, voiceDataResponse);
    }

    @Override
    public void bleRateTest(final int value, OnRequest callback, ISyncVoiceDataKeepOut voiceDataResponse) {
        // Id 0x65 carries both the acknowledgement, routed to onCmdSent together with the value,
        // and the voice packets that follow, routed to onVoiceData.
        bleOperation.sendData(new int[]{0x65}, new SetModeCommand(value).toBytes(), (bytes, errorCode) -> onCmdSent(value, callback, bytes, errorCode), bytes -> onVoiceData(voiceDataResponse, bytes));
    }

    /**
     * Value of the last rate test that has not yet been matched. A second acknowledged call with
     * the same value resets it to 0 and stops the 0x65 deliveries.
     */
    private int pendingCmd = 0;

    private void onCmdSent(int value, OnRequest callback, byte[] data, int errorCode) {
        boolean ok = errorCode == 0;
        // Example: with pendingCmd at 0, an acknowledged call with 80 stores 80 and voice packets
        // keep flowing. A second acknowledged call with 80 matches, clears pendingCmd and removes
        // the 0x65 receiver. A failed send also stores its value, and an acknowledged call with 0
        // while pendingCmd is 0 removes the receiver at once.
        if (ok && value == pendingCmd) {
            pendingCmd = 0;
            bleOperation.removePendingResponses(0x65);
        } else {
            pendingCmd = value;
        }
        if (callback != null) {
            callback.onCallback(ok);
        }
    }

    /**
     * Only packets whose first byte is 4 are voice data. Bytes 1 to 4 hold the unsigned file
     * offset, byte 5 the data length, and the data starts at byte 6. Any other packet, or a null
     * receiver, is dropped.
     */
    private static void onVoiceData(ISyncVoiceDataKeepOut voiceDataResponse, byte[] bytes) {
        if (voiceDataResponse == null) return;
        int cmdType = TntBleCommUtils.getInstance().readByte(bytes, 0);
        if (cmdType != 4) return;
        long offset = TntBleCommUtils.getInstance().readUnsignedInt(bytes, 1);
        int dataLen = TntBleCommUtils.getInstance().readByte(bytes, 5);
        // Clamps the declared length to the packet, so the copy from byte 6 stays within bounds.
        if (dataLen + 6 > bytes.length) {
            dataLen = bytes.length - 6;
        }
        // Example: a 20-byte packet that declares 30 bytes yields 14 bytes of data, copied from
        // index 6.
        byte[] voiceData = new byte[dataLen];
        System.arraycopy(bytes, 6, voiceData, 0, voiceData.length);
        voiceDataResponse.receiveVoiceData(voiceData, offset);
    }

    @Override
    public BleOperation getBleOperation() {
        return bleOperation;
    }

    @Override
    public void connectionBLE(BleDevice bleDevice, String uuid, String randomKey, String socketServerIpPort, long timeout, long handshakeTimeout) {
        // The flag is set here and cleared when startConnection returns. It therefore rejects a
        // second call only while the first is still authorizing and opening the link, not for the
        // whole handshake.
        if (connecting) {
            logWarn("frequently connectionBLE ignore!!!");
            return;
        }
        connecting = true;
        // A new attempt is not user-initiated, so a link drop before the handshake finishes is
        // reported as a connect failure.
        userDisconnect = false;
        bindToken = uuid;
        bindSecret = randomKey;
        bindExtra = socketServerIpPort;
        // The device object is kept for the whole session. The handshake reads its port version,
        // bind info and serial, and the capability values are written back to it.
        device = bleDevice;
        // Clears a timeout left over from an earlier attempt before startConnection arms a new
        // one.
        timeoutHandler.removeMessages(MSG_WHAT_TIMEOUT);
        // Negative values select defaults: a timeout of -1 gives 10 000 ms and a handshakeTimeout
        // of -1 gives 30 000 ms, while 0 is kept as 0.
        long delay = timeout < 0 ? 10 * 1000L : timeout;
        this.handshakeTimeout = -1;
        this.handshakeTimeout = handshakeTimeout < 0 ? (30 * 1000L) : handshakeTimeout;
        // One worker with a one-slot queue runs startConnection off the caller's thread. Only one
        // task is ever submitted to this fresh pool, so the AbortPolicy never triggers. shutdown
        // lets that task finish and then ends the thread.
        ThreadPoolExecutor service = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1),
                new ThreadFactoryBuilder().setNameFormat("tnt-connectionBLE-pool-%d").build(),
                new ThreadPoolExecutor.AbortPolicy());
        service.execute(() -> startConnection(delay));
        service.shutdown();
    }

    /**
     * Guards connectionBLE. It is true from the start of an attempt until startConnection returns.
     */
    private boolean connecting = false;

    private void startConnection(long delay) {
        logInfo("start validCustomer");
        // Authorization with the app key runs first, and a failure reports
        // CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH. The link is opened only when AuthManager then
        // reports the customer as authorized.
        if (AuthManager.getInstance().authorizeCustomer(context, appKey)) {
            logInfo("validCustomer result: Pass");
        } else {
            logWarn("validCustomer result: Fail");
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH);
        }
        if (AuthManager.getInstance().isCustomerAuthorized()) {
            // The timeout is armed before connecting. A link that never comes up, or a handshake
            // that stalls, then fails with CONNECT_BLE_FAILED_TIMEOUT after delay ms.
            timeoutHandler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT, delay);
            // Exceptions from connect, including one caused by a null device, are only logged. The
            // timeout armed just above then reports the failure.
            try {
                logInfo("bleOperation.connection:" + device.getMacAddress());
                bleOperation.connect(device.getMacAddress());
            } catch (Exception e) {
                TntBleLog.e(TAG_APP, e);
            }
        }
        // Cleared on every path, so the next connectionBLE is accepted as soon as the link request
        // has been issued.
        connecting = false;
    }

    @Override
    public void resetPassword(OnRequest callback, OnResponse<ResetPasswordRsp> response) {
        // Like the other requests here, sendData takes the reply id, the encoded command, an
        // acknowledgement handler and a reply handler. A false return means nothing was queued, so
        // the OnRequest is told false at once and the OnResponse is never called.
        if (bleOperation.sendData(new int[]{0x07}, new GetVersionCommand().toBytes(), (bytes, errorCode) -> onResetPasswordAck(callback, bytes, errorCode), bytes -> parseResetPasswordRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    /**
     * Acknowledgement handlers turn the write result into a boolean that is true only for
     * errorCode 0.
     */
    private static void onResetPasswordAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    /**
     * Parse failures are printed and passed on as a null reply, so OnResponse implementations must
     * accept null. The same holds for each parse helper below.
     */
    private static void parseResetPasswordRsp(OnResponse<ResetPasswordRsp> response, byte[] bytes) {
        ResetPasswordRsp password = null;
        try {
            password = new ResetPasswordRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(password);
        }
    }

    @Override
    public void resetLens(OnRequest callback, OnResponse<ResetLensRsp> response) {
        if (bleOperation.sendData(new int[]{0x0D}, new GetInfoCommand().toBytes(), (bytes, errorCode) -> onResetLensAck(callback, bytes, errorCode), bytes -> parseResetLensRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onResetLensAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseResetLensRsp(OnResponse<ResetLensRsp> response, byte[] bytes) {
        ResetLensRsp rsp = null;
        try {
            rsp = new ResetLensRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void setDegree(int angle, int offset, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        // Degree reads and writes both go through the common-settings command: the angle travels
        // as value1 and the offset as value2.
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.DEGREE,
                angle, offset, callback, response);
    }

    @Override
    public void getDegree(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        // A read sends zero for both values.
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.DEGREE,
                0, 0, callback, response);
    }

    @Override
    public void setLedStatus(boolean enable, OnRequest callback, OnResponse<SetLedStatusRsp> response) {
        int cmdType = 0x22;
        // Sent under id 0x22, with SetSwitchCommand carrying the on/off flag.
        if (bleOperation.sendData(new int[]{cmdType}, new SetSwitchCommand(enable).toBytes(), (bytes, errorCode) -> onSetLedStatusAck(callback, bytes, errorCode), bytes -> parseSetLedStatusRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onSetLedStatusAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseSetLedStatusRsp(OnResponse<SetLedStatusRsp> response, byte[] bytes) {
        SetLedStatusRsp rsp = null;
        try {
            rsp = new SetLedStatusRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void getLedStatus(OnRequest callback, OnResponse<GetLedStatusRsp> response) {
        int cmdType = 0x21;
        // Id 0x21 with an argument-free PowerCmd; the reply parses as GetLedStatusRsp.
        if (bleOperation.sendData(new int[]{cmdType}, new PowerCmd().toBytes(), (bytes, errorCode) -> onGetLedStatusAck(callback, bytes, errorCode), bytes -> parseGetLedStatusRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetLedStatusAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseGetLedStatusRsp(OnResponse<GetLedStatusRsp> response, byte[] bytes) {
        GetLedStatusRsp rsp = null;
        try {
            rsp = new GetLedStatusRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void setPrivacy(boolean enable, OnRequest callback, OnResponse<PrivacySetRsp> response) {
        int cmdType = 0x67;
        // Id 0x67, with the flag encoded by FlagCmd.
        if (bleOperation.sendData(new int[]{cmdType}, new FlagCmd(enable).toBytes(), (bytes, errorCode) -> onPrivacyAck(callback, bytes, errorCode), bytes -> parsePrivacySetRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onPrivacyAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parsePrivacySetRsp(OnResponse<PrivacySetRsp> response, byte[] bytes) {
        PrivacySetRsp rsp = null;
        try {
            rsp = new PrivacySetRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void restoreFactorySettings(OnRequest callback) {
        // Sent with id -1 and no reply receiver, so only the acknowledgement reports back.
        if (bleOperation.sendData(new int[]{-1}, new ResetCommand().toBytes(), (bytes, errorCode) -> onRestoreFactoryAck(callback, bytes, errorCode), null))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private void onRestoreFactoryAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }

        // After a successful acknowledgement the link is dropped directly, without setting
        // userDisconnect. The DISCONNECTED handling then depends on whether the handshake had set
        // connected.
        if (errorCode == 0)
            bleOperation.disconnect();
    }

    private static void onOpenWiFiAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    @Override
    public void openWiFi(OnRequest callback, OnResponse<OpenWiFiRsp> response) {
        // Id 0x0A. The same id also arrives unsolicited and is handled as BtCloseRsp in
        // bleEventListener.
        if (bleOperation.sendData(new int[]{0x0A}, new ResetAllCmd().toBytes(), (bytes, errorCode) -> onOpenWiFiAck(callback, bytes, errorCode), bytes -> parseOpenWiFiRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void parseOpenWiFiRsp(OnResponse<OpenWiFiRsp> response, byte[] bytes) {
        OpenWiFiRsp wiFiRsp = null;
        try {
            wiFiRsp = new OpenWiFiRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(wiFiRsp);
        }
    }

    private static void onGetRouterSsidAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    @Override
    public void getRouterSsid(OnRequest callback, OnResponse<GetRouterSsidRsp> response) {
        // Id 0x0F is shared with readExecution and writeExecution, which differ from this request
        // only in the command bytes.
        if (bleOperation.sendData(new int[]{0x0F}, new ResetCmd().toBytes(), (bytes, errorCode) -> onGetRouterSsidAck(callback, bytes, errorCode), bytes -> parseGetRouterSsidRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void parseGetRouterSsidRsp(OnResponse<GetRouterSsidRsp> response, byte[] bytes) {
        GetRouterSsidRsp ssid = null;
        try {
            ssid = new GetRouterSsidRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(ssid);
        }
    }

    @Override
    public void readExecution(OnRequest callback, OnResponse<ExecutionRsp> response) {
        // The first argument is 0x01 with value 0 here; writeExecution sends 0x02 with 1 or 0.
        if (bleOperation.sendData(new int[]{0x0F}, new ModeParamCmd(0x01, 0).toBytes(), (bytes, errorCode) -> onReadExecutionAck(callback, bytes, errorCode), bytes -> parseReadExecutionRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onReadExecutionAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseReadExecutionRsp(OnResponse<ExecutionRsp> response, byte[] bytes) {
        ExecutionRsp rsp = null;
        try {
            rsp = new ExecutionRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void writeExecution(boolean enabled, OnRequest callback, OnResponse<ExecutionRsp> response) {
        int cmdType = 0x0F;
        // true is encoded as 1 and false as 0.
        if (bleOperation.sendData(new int[]{cmdType}, new ModeParamCmd(0x02, enabled ? 1 : 0).toBytes(), (bytes, errorCode) -> onWriteExecutionAck(callback, bytes, errorCode), bytes -> parseWriteExecutionRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onWriteExecutionAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseWriteExecutionRsp(OnResponse<ExecutionRsp> response, byte[] bytes) {
        ExecutionRsp rsp = null;
        try {
            rsp = new ExecutionRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void readDataEntry(OnRequest callback, OnResponse<DataEntryRsp> response) {
        // Uses the same id 0x0E as writeDataEntry and setRouterSsid. The read form passes 0x01 and
        // zeros for the flag, yaw and roll.
        if (bleOperation.sendData(new int[]{0x0E}, new SetBrightnessCommand(0x01, 0, 0, 0).toBytes(), (bytes, errorCode) -> onReadDataEntryAck(callback, bytes, errorCode), bytes -> parseReadDataEntryRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onReadDataEntryAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseReadDataEntryRsp(OnResponse<DataEntryRsp> response, byte[] bytes) {
        DataEntryRsp rsp = null;
        try {
            rsp = new DataEntryRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void writeDataEntry(final boolean enabled, int yaw, int roll, OnRequest callback, OnResponse<DataEntryRsp> response) {
        // The write form passes 0x02, the flag as 1 or 0, and the yaw and roll values unchanged.
        if (bleOperation.sendData(new int[]{0x0E}, new SetBrightnessCommand(0x02, enabled ? 1 : 0, yaw, roll).toBytes(), (bytes, errorCode) -> onWriteDataEntryAck(callback, bytes, errorCode), bytes -> parseWriteDataEntryRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onWriteDataEntryAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseWriteDataEntryRsp(OnResponse<DataEntryRsp> response, byte[] bytes) {
        DataEntryRsp rsp = null;
        try {
            rsp = new DataEntryRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void setUserId(long value, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        // The named getters and setters below differ only in SettingType. Each setter sends its
        // value as value1 with 0 as value2, and each getter sends zeros.
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.USER_ID, value, 0, callback, response);
    }

    @Override
    public void getUserId(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.USER_ID, 0, 0, callback, response);
    }

    @Override
    public void setLanguage(long value, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.LANGUAGE, value, 0, callback, response);
    }

    @Override
    public void getLanguage(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.LANGUAGE, 0, 0, callback, response);
    }

    @Override
    public void setBackLightBrightness(long value, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.BACK_LIGHT_BRIGHTNESS, value, 0, callback, response);
    }

    @Override
    public void getBackLightBrightness(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.BACK_LIGHT_BRIGHTNESS, 0, 0, callback, response);
    }

    @Override
    public void setBackLightTime(long value, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.BACK_LIGHT_TIME, value, 0, callback, response);
    }

    @Override
    public void getBackLightTime(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.BACK_LIGHT_TIME, 0, 0, callback, response);
    }

    @Override
    public void setAutoDeleteRecordFile(long value, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.AUTO_DELETE_RECORD_FILE, value, 0, callback, response);
    }

    @Override
    public void getAutoDeleteRecordFile(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.AUTO_DELETE_RECORD_FILE, 0, 0, callback, response);
    }

    @Override
    public void setRechargeDuration(long value, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.RECHARGE_DURATION, value, 0, callback, response);
    }

    @Override
    public void getRechargeDuration(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.RECHARGE_DURATION, 0, 0, callback, response);
    }

    @Override
    public void setOverdrawDuration(long value, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.SETTING, Constants.CommonSettings.SettingType.OVERDRAW_DURATION, value, 0, callback, response);
    }

    @Override
    public void getOverdrawDuration(OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        commonSettingsRequest(Constants.CommonSettings.ActionType.READ, Constants.CommonSettings.SettingType.OVERDRAW_DURATION, 0, 0, callback, response);
    }

    /**
     * Raw form that takes the integer setting code. The named helpers reach it through
     * commonSettingsRequest with SettingType.getCode(), and all of them share reply id 0x08.
     */
    @Override
    public void commonSettings(Constants.CommonSettings.ActionType actionType, int type, long value1, long value2, OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        if (bleOperation.sendData(new int[]{0x08}, new SetActionCommand(actionType, type, value1, value2).toBytes(), (bytes, errorCode) -> onCommonSettingsAck(callback, bytes, errorCode), bytes -> parseCommonSettingsRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onCommonSettingsAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseCommonSettingsRsp(OnResponse<CommonSettingsRsp> response, byte[] bytes) {
        CommonSettingsRsp rsp = null;
        try {
            rsp = new CommonSettingsRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void getSsn(OnRequest callback, OnResponse<GetSsnRsp> response) {
        // Id 0x02. The handshake also calls this after a first-step reply with status 0, and feeds
        // the serial into checkSn.
        if (bleOperation.sendData(new int[]{0x02}, new VersionCmd().toBytes(), (bytes, errorCode) -> onGetSsnAck(callback, bytes, errorCode), bytes -> parseGetSsnRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetSsnAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseGetSsnRsp(OnResponse<GetSsnRsp> response, byte[] bytes) {
        GetSsnRsp ssnRsp = null;
        try {
            ssnRsp = new GetSsnRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(ssnRsp);
        }
    }

    @Override
    public void getState(OnRequest callback, OnResponse<GetStateRsp> response) {
        int stateType = 0x03;
        // Id 0x03, which is also the id of unsolicited state packets handled in bleEventListener.
        if (bleOperation.sendData(new int[]{stateType}, new SleepCmd().toBytes(), (bytes, errorCode) -> onGetStateAck(callback, bytes, errorCode), bytes -> parseGetStateRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetStateAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void parseGetStateRsp(OnResponse<GetStateRsp> response, byte[] bytes) {
        GetStateRsp rsp = null;
        try {
            rsp = new GetStateRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fields update whenever the reply parses, even with no OnResponse; the handshake
        // calls getState(null, null) only to refresh them. recording becomes true exactly when the
        // state code equals 4099.
        if (rsp != null) {
            usbState = rsp.isUsbState();
            recording = rsp.getStateCode() == 4099L;
        }
        if (response != null) {
            response.onCallback(rsp);
        } else {
            logInfo("getState after bind");
        }
    }

    @Override
    public void getStorage(OnRequest callback, OnResponse<StorageRsp> response) {
        int stateType = 0x06;
        // Id 0x06, which unsolicited storage packets also use.
        if (bleOperation.sendData(new int[]{stateType}, new ConnectCmd().toBytes(), (bytes, errorCode) -> onGetStorageAck(callback, bytes, errorCode), bytes -> parseStorageRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetStorageAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseStorageRsp(OnResponse<StorageRsp> response, byte[] bytes) {
        StorageRsp rsp = null;
        try {
            rsp = new StorageRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void depair(OnRequest callback, OnResponse<DepairRsp> response) {
        // Delegates with switchBind set to false.
        depair(false, callback, response);
    }

    @Override
    public void depair(boolean switchBind, OnRequest callback, OnResponse<DepairRsp> response) {
        // Id 0x05. handleConnectFailed calls the two-argument form with null callbacks to unbind a
        // device whose serial failed the check.
        if (bleOperation.sendData(new int[]{0x05}, new SetFlagCommand(switchBind).toBytes(), (bytes, errorCode) -> onDepairAck(callback, bytes, errorCode), bytes -> parseDepairRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onDepairAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void parseDepairRsp(OnResponse<DepairRsp> response, byte[] bytes) {
        // The raw reply is logged in hex before parsing, even when parsing then fails.
        logInfo("depair.data:"+HexUtils.toHex(bytes));
        DepairRsp rsp = null;
        try {
            rsp = new DepairRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void setRouterSsid(String ssid, String password, OnRequest callback, OnResponse<SetRouterSsidRsp> response) {
        if (bleOperation.sendData(new int[]{0x0E}, new SetWifiCommand(ssid, password).toBytes(), (bytes, errorCode) -> onSetRouterSsidAck(callback, bytes, errorCode), bytes -> parseSetRouterSsidRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onSetRouterSsidAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseSetRouterSsidRsp(OnResponse<SetRouterSsidRsp> response, byte[] bytes) {
        SetRouterSsidRsp ssid = null;
        try {
            ssid = new SetRouterSsidRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(ssid);
        }
    }

    @Override
    public void clearEyeData(OnRequest callback, OnResponse<ClearEyeDataRsp> response) {
        if (bleOperation.sendData(new int[]{0x0C}, new GetStateCommand().toBytes(), (bytes, errorCode) -> onClearEyeDataAck(callback, bytes, errorCode), bytes -> parseClearEyeDataRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onClearEyeDataAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseClearEyeDataRsp(OnResponse<ClearEyeDataRsp> response, byte[] bytes) {
        ClearEyeDataRsp rsp = null;
        try {
            rsp = new ClearEyeDataRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void getBattStatus(OnRequest callback, OnResponse<BattStatusRsp> response) {
        // Id 0x09 also arrives unsolicited as battery updates. During the handshake, checkBattery
        // uses this request on newer devices.
        if (bleOperation.sendData(new int[]{0x09}, new QueryCommand().toBytes(), (bytes, errorCode) -> onGetBattStatusAck(callback, bytes, errorCode), bytes -> parseBattStatusRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetBattStatusAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseBattStatusRsp(OnResponse<BattStatusRsp> response, byte[] bytes) {
        BattStatusRsp rsp = null;
        try {
            rsp = new BattStatusRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public boolean isCharging() {
        return charging;
    }

    @Override
    public String getCurrentConnectedBleMac() {
        // Reads the address from the live link, not from the stored BleDevice. It returns an empty
        // string when there is no link, so callers such as startSyncFileCmd can compare the result
        // without a null check.
        BluetoothDevice device = bleOperation.getConnectedDevice();
        if (device != null) {
            return device.getAddress();
        }
        return "";
    }

    @Override
    public void getMotorCmdList(OnRequest callback, OnResponse<GetMotorCmdsRsp> response) {
        // The shared cache is cleared before sending so that the reply is assembled from empty;
        // handleMotorCmdsRsp appends each packet to it.
        MotorCmdCache.getInstance().clear();
        if (bleOperation.sendData(new int[]{0x13}, new StatusCmd().toBytes(), (bytes, errorCode) -> onGetMotorCmdListAck(callback, bytes, errorCode), bytes -> handleMotorCmdsRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetMotorCmdListAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    /**
     * Called once per packet. When the cache reports complete, further 0x13 deliveries are removed
     * and the assembled result is handed over. If appending throws, deliveries stop and whatever
     * the cache holds is handed over instead.
     */
    private void handleMotorCmdsRsp(OnResponse<GetMotorCmdsRsp> response, byte[] bytes) {
        try {
            MotorCmdCache.getInstance().append(bytes);
            if (MotorCmdCache.getInstance().isComplete()) {
                bleOperation.removePendingResponses(0x13);
                if (response != null) {
                    response.onCallback(MotorCmdCache.getInstance().getResult());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bleOperation.removePendingResponses(0x13);
            if (response != null) {
                response.onCallback(MotorCmdCache.getInstance().getResult());
            }
        }
    }

    private void sendMotorCmd(int index, MotorCmd motorCmd, OnRequest callback, OnResponse<MotorCmdRsp> response) {
        // Id 0x10; the list position is encoded alongside the command.
        if (bleOperation.sendData(new int[]{0x10}, new MotorCmdPacket(index, motorCmd).toBytes(), (bytes, errorCode) -> onMotorCmdAck(callback, bytes, errorCode), bytes -> parseMotorCmdRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }


    private static void onMotorCmdAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseMotorCmdRsp(OnResponse<MotorCmdRsp> response, byte[] bytes) {
        MotorCmdRsp rsp = null;
        try {
            rsp = new MotorCmdRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void writeMotorCmd(final ArrayList<MotorCmd> motorCmdArr, final OnRequest callback, final OnResponse<MotorCmdRsp> rsp) {
        // An empty list is rejected at once: the callback gets false and no thread is started.
        if (motorCmdArr.isEmpty()) {
            logWarn("motorCmdArr must not be empty");
            if (callback != null) {
                callback.onCallback(false);
            }
            return;
        }
        // Commands go out one at a time on a TaskRunner thread. Each send waits up to 500 ms for
        // its reply or an acknowledgement failure before the loop checks again.
        TaskRunner.execute(new Runnable() {
            // These fields are written from the reply and acknowledgement handlers and read by the
            // loop, which is why they are volatile. object is the monitor that both sides wait and
            // notify on.
            volatile int index = 0;
            volatile boolean isStopSend = false;
            // Counts consecutive failed acknowledgements; any reply resets it.
            volatile int retryCount = 0;
            // Holds the last reply received. A null value also marks a run that ended on repeated
            // acknowledgement failure or an unparsable reply.
            volatile MotorCmdRsp motorCmdRsp = null;
            Object object = new Object();

            @Override
            public void run() {
                while (!isStopSend && index < motorCmdArr.size()) {
                    final int sentIndex = index;
                    // sentIndex freezes the position for this send, so a late reply to an earlier
                    // send cannot advance a different entry.
                    sendMotorCmd(sentIndex, motorCmdArr.get(sentIndex), this::onCallback, rsp -> {
                        onRspReceived(sentIndex, rsp);
                    });
                    synchronized (object) {
                        try {
                            // If neither a reply nor a failure notifies within 500 ms, index is
                            // unchanged and the same entry is sent again. Example: entry 2 gets no
                            // reply, so after 500 ms entry 2 is resent.
                            object.wait(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // There are three outcomes. A run stopped with no reply (three failed
                // acknowledgements, or a reply that failed to parse) reports false on the
                // callback. A run stopped by a reply with a non-zero result passes that reply on.
                // A run that reaches the end of the list passes the last entry's reply. Example:
                // replies with results 0 then 5 stop after the second entry and deliver the
                // result-5 reply.
                if (isStopSend) {
                    if (motorCmdRsp == null) {
                        if (callback != null) {
                            callback.onCallback(false);
                        }
                    } else {
                        if (rsp != null) {
                            rsp.onCallback(motorCmdRsp);
                        }
                    }
                } else {
                    if (rsp != null) {
                        rsp.onCallback(motorCmdRsp);
                    }
                }
            }

            // Result 0 advances to the next entry; any other result, or an unparsable reply, stops
            // the run. The loop is woken in either case.
            private void onRspReceived(int sentIndex, MotorCmdRsp motorCmdRsp) {
                retryCount = 0;
                if (motorCmdRsp != null) {
                    if (motorCmdRsp.getResult() == 0) {
                        synchronized (object) {
                            // The index check turns a duplicate reply for an entry that has
                            // already been passed into a no-op.
                            if (index == sentIndex) index++;
                        }
                    } else {
                        isStopSend = true;
                    }
                } else {
                    isStopSend = true;
                }
                this.motorCmdRsp = motorCmdRsp;
                synchronized (object) {
                    try {
                        object.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Only failures act here; a successful acknowledgement leaves the loop waiting for the
            // reply. The first two failures wake the loop to resend the same entry, and the third
            // stops the run with no reply.
            private void onCallback(boolean state) {
                if (!state) {
                    if (retryCount < 2) {
                        retryCount++;
                        synchronized (object) {
                            try {
                                object.notify();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        isStopSend = true;
                        motorCmdRsp = null;
                        synchronized (object) {
                            try {
                                object.notify();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, "write_motor_cmd");
    }

    @Override
    public void startRecord(final int scene, OnRequest callback, OnResponse<RecordStartRsp> response) {
        // startRecord and startSyncRecord send mode 0x01, and startImmediateRecord sends 0x02.
        // Only the forms with a voice receiver go on to start a file sync.
        startRecordCmd(0x01, scene, callback, response, null);
    }

    @Override
    public void stopRecord(OnRequest callback, OnResponse<RecordStopRsp> response) {
        // Stop modes mirror the start modes: 0x01 here, 0x02 for stopImmediateRecord.
        stopRecordCmd(0x01, callback, response);
    }


    @Override
    public void startImmediateRecord(int scene, OnRequest callback, OnResponse<RecordStartRsp> response, ISyncVoiceDataKeepOut voiceDataResponse) {
        startRecordCmd(0x02, scene, callback, response, voiceDataResponse);
    }

    @Override
    public void stopImmediateRecord(OnRequest callback, OnResponse<RecordStopRsp> response) {
        stopRecordCmd(0x02, callback, response);
    }

    @Override
    public void startSyncRecord(int scene, OnRequest callback, OnResponse<RecordStartRsp> response, ISyncVoiceDataKeepOut voiceDataResponse) {
        startRecordCmd(0x01, scene, callback, response, voiceDataResponse);
    }

    @Override
    public void getRecSessions(long timestamp, OnRequest callback, OnResponse<GetRecSessionsRsp> response) {
        // Delegates with reversed set to false.
        getRecSessions(timestamp, false, callback, response);
    }

    @Override
    public void getRecSessions(long timestamp, boolean reversed, OnRequest callback, OnResponse<GetRecSessionsRsp> response) {
        final RecSessionCache cache = RecSessionCache.getInstance();
        // The shared cache is reset with the timestamp and portVersion before the request, and its
        // index goes into the RangeCmd.
        cache.reset(timestamp, portVersion);

        int cmdId = 0x1A;
        RangeCmd rangeCmd = new RangeCmd(cache.getIndex(), timestamp, reversed);

        if (bleOperation.sendData(new int[]{cmdId}, rangeCmd.toBytes(), (bytes, errorCode) -> onGetRecSessionsAck(callback, bytes, errorCode),
                bytes -> handleRecordSessionRsp(cache, response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetRecSessionsAck(final OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null)
            callback.onCallback(errorCode == 0);
    }

    private static void onSetWebsocketAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseGetSetWebsocketRsp(OnResponse<GetSetWebsocketRsp> response, byte[] bytes) {
        GetSetWebsocketRsp wsRsp = null;
        try {
            wsRsp = new GetSetWebsocketRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(wsRsp);
        }
    }

    @Override
    public void recordPause(OnRequest callback, OnResponse<RecordPauseRsp> response) {
        // Delegates with timestamp 0.
        recordPause(0, callback, response);
    }

    @Override
    public void recordPause(long timestamp, OnRequest callback, OnResponse<RecordPauseRsp> response) {
        int cmdId = 0x15;
        // The timestamp is sent only to devices at port version 7 or above. Example: portVersion 6
        // with timestamp 1000 sends 0.
        long value = portVersion >= 7 ? timestamp : 0;
        OptionalTimeCmd timeCmd = new OptionalTimeCmd(value);

        if (bleOperation.sendData(new int[]{cmdId}, timeCmd.toBytes(), (bytes, errorCode) -> onRecordPauseAck(callback, bytes, errorCode), bytes -> parseRecordPauseRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onRecordPauseAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void parseRecordPauseRsp(OnResponse<RecordPauseRsp> response, byte[] bytes) {
        RecordPauseRsp rsp = null;
        try {
            rsp = new RecordPauseRsp(bytes);

            // recording goes false as soon as the reply parses, whatever status the reply carries.
            // A parse failure leaves it unchanged.
            recording = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void recordResume(OnRequest callback, OnResponse<RecordResumeRsp> response) {
        recordResume(0, callback, response);
    }

    @Override
    public void recordResume(long timestamp, OnRequest callback, OnResponse<RecordResumeRsp> response) {
        int cmdId = 0x16;
        // Same version gate as in recordPause.
        long value = portVersion >= 7 ? timestamp : 0;

        SetTimestampCommand timestampCmd = new SetTimestampCommand(value);

        if (bleOperation.sendData(new int[]{cmdId}, timestampCmd.toBytes(), (bytes, errorCode) -> onRecordResumeAck(callback, bytes, errorCode), bytes -> parseRecordResumeRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onRecordResumeAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void parseRecordResumeRsp(OnResponse<RecordResumeRsp> response, byte[] bytes) {
        RecordResumeRsp rsp = null;
        try {
            rsp = new RecordResumeRsp(bytes);

            // recording goes true whenever the reply parses.
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void getWebsocket(GetWebsocketReq.Type data, OnRequest callback, OnResponse<GetSetWebsocketRsp> response) {
        // Id 0x11 is shared by get and set, and both replies parse as GetSetWebsocketRsp.
        if (bleOperation.sendData(new int[]{0x11}, new GetWebsocketReq(data).toBytes(), (bytes, errorCode) -> onGetWebsocketAck(callback, bytes, errorCode), bytes -> parseGetSetWebsocketRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetWebsocketAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    @Override
    public void setWebsocket(GetWebsocketReq.Type data, String value, OnRequest callback, OnResponse<GetSetWebsocketRsp> response) {
        int cmdType = 0x11;
        if (bleOperation.sendData(new int[]{cmdType}, new SetWebsocketReq(data, value).toBytes(), (bytes, errorCode) -> onSetWebsocketAck(callback, bytes, errorCode), bytes -> parseSetWebsocketRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void parseSetWebsocketRsp(OnResponse<GetSetWebsocketRsp> response, byte[] bytes) {
        GetSetWebsocketRsp wsRsp = null;
        try {
            wsRsp = new GetSetWebsocketRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(wsRsp);
        }
    }

    @Override
    public void setWebsocketUrl(String url, OnRequest callback, OnResponse<GetSetWebsocketRsp> response) {
        // The three setters only choose the GetWebsocketReq.Type that is sent with the value.
        setWebsocket(GetWebsocketReq.Type.url, url, callback, response);
    }

    @Override
    public void setWebsocketSerToken(String serToken, OnRequest callback, OnResponse<GetSetWebsocketRsp> response) {
        setWebsocket(GetWebsocketReq.Type.serToken, serToken, callback, response);
    }

    @Override
    public void setWebsocketDevToken(String devToken, OnRequest callback, OnResponse<GetSetWebsocketRsp> response) {
        setWebsocket(GetWebsocketReq.Type.devToken, devToken, callback, response);
    }

    @Override
    public void testWebsocket(OnRequest callback, OnResponse<TestWebsocketRsp> callback2) {
        int cmdType = 0x12;
        // Id 0x12 with a header-only command. The reply parser is written inline but follows the
        // same null-on-failure rule as the helpers.
        if (bleOperation.sendData(new int[]{cmdType}, new HeaderOnlyCmd().toBytes(), (bytes, errorCode) -> onTestWebsocketAck(callback, bytes, errorCode), new BytesReceiver() {
                    @Override
                    public void onBytes(byte[] bytes) {
                        TestWebsocketRsp rsp = null;
                        try {
                            rsp = new TestWebsocketRsp(bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (callback2 != null) {
                            callback2.onCallback(rsp);
                        }
                    }
                }))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onTestWebsocketAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    @Override
    public void getRecMarkings(long timestamp, OnRequest callback, OnResponse<GetRecMarkingRsp> response) {
        final RecMarkingCache cache = RecMarkingCache.getInstance();
        // Same cache pattern as getRecSessions: the cache is reset with the timestamp and
        // portVersion, then filled packet by packet in handleRecMarkingRsp.
        cache.reset(timestamp, portVersion);

        int cmdId = 0x23;
        TimestampCmd requestCmd = new TimestampCmd(timestamp);

        if (bleOperation.sendData(new int[]{cmdId}, requestCmd.toBytes(), (bytes, errorCode) -> onGetRecMarkingAck(callback, bytes, errorCode),
                bytes -> handleRecMarkingRsp(cache, response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onGetRecMarkingAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null)
            callback.onCallback(errorCode == 0);
    }

    /**
     * A packet that cannot be appended ends the query: 0x23 deliveries are removed and the
     * response gets null. Otherwise the result is delivered once the cache reports complete, and
     * both that removal and the delivery require a response listener.
     */
    private void handleRecMarkingRsp(RecMarkingCache cache, OnResponse<GetRecMarkingRsp> response, byte[] bytes) {
        try {
            cache.append(bytes);
        } catch (Exception e) {
            e.printStackTrace();

            bleOperation.removePendingResponses(0x23);

            if (response != null) {
                response.onCallback(null);
            }
            return;
        }

        if (response != null && cache.isComplete()) {
            bleOperation.removePendingResponses(0x23);
            response.onCallback(cache.getResult());
        }
    }

    private void startRecordCmd(final int mode, final int scene, final OnRequest callback,
                                final OnResponse<RecordStartRsp> response,
                                final ISyncVoiceDataKeepOut voiceDataResponse) {

        // Id 0x14. The acknowledgement goes to the callback and the reply to onRecordStartRsp,
        // which may reuse the same callback for the sync start.
        if (bleOperation.sendData(new int[]{0x14}, new SetPairCommand(mode, scene).toBytes(),
                (bytes, errorCode) -> onRecordStartAck(callback, bytes, errorCode),
                bytes -> onRecordStartRsp(response, voiceDataResponse, callback, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onRecordStartAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void onRecordStartRsp(OnResponse<RecordStartRsp> response,
                                  ISyncVoiceDataKeepOut voiceDataResponse,
                                  OnRequest callback, byte[] bytes) {
        RecordStartRsp rsp = null;
        try {
            rsp = new RecordStartRsp(bytes);

            // Status 0 marks recording as started; any other status sets recording to false.
            recording = rsp.getStatus() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
        // With a voice receiver and status 0, a file sync starts at the reply's session id and
        // start offset with end 0. Its acknowledgement is reported to the same OnRequest, so that
        // callback can fire twice: once for the record command and once for the sync.
        if (voiceDataResponse != null && rsp != null && rsp.getStatus() == 0) {
            syncFileStart(rsp.getSessionId(), rsp.getStart(), 0, status -> notifyRequest(callback, status), null, null, voiceDataResponse);
        }
    }

    private static void notifyRequest(OnRequest callback, boolean status) {
        if (callback != null) {
            callback.onCallback(status);
        }
    }

    private void stopRecordCmd(final int mode, OnRequest callback, final OnResponse<RecordStopRsp> response) {
        // Id 0x17 with the mode. 0x17 also arrives unsolicited and is handled in bleEventListener.
        if (bleOperation.sendData(new int[]{0x17}, new SetValueCommand(mode).toBytes(), (bytes, errorCode) -> onRecordStopAck(callback, bytes, errorCode), bytes -> parseRecordStopRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onRecordStopAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void parseRecordStopRsp(OnResponse<RecordStopRsp> response, byte[] bytes) {
        RecordStopRsp rsp = null;
        try {
            rsp = new RecordStopRsp(bytes);

            recording = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    /**
     * Same shape as handleRecMarkingRsp, with id 0x1A. A failed append removes pending deliveries
     * and yields null, and a complete cache yields its result.
     */
    private void handleRecordSessionRsp(RecSessionCache cache, OnResponse<GetRecSessionsRsp> response, byte[] bytes) {
        try {
            cache.append(bytes);
        } catch (Exception e) {
            e.printStackTrace();

            bleOperation.removePendingResponses(0x1A);

            if (response != null) {
                response.onCallback(null);
            }
            return;
        }

        if (response != null && cache.isComplete()) {
            bleOperation.removePendingResponses(0x1A);
            response.onCallback(cache.getResult());
        }
    }

    private static void onClearRecordFileAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseClearRecordFileRsp(OnResponse<ClearRecordFileRsp> response, byte[] bytes) {
        ClearRecordFileRsp rsp = null;
        try {
            rsp = new ClearRecordFileRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void clearRecordFile(OnRequest callback, OnResponse<ClearRecordFileRsp> response) {
        if (bleOperation.sendData(new int[]{0x68}, new StartCommand().toBytes(), (bytes, errorCode) -> onClearRecordFileAck(callback, bytes, errorCode), bytes -> parseClearRecordFileRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    @Override
    public void syncEyeData(OnRequest callback, OnResponse<SyncEyeDataRsp> response) {
        final SyncEyeDataCache cache = SyncEyeDataCache.getInstance();
        // The cache is reset with portVersion and supplies the timestamp sent in the request.
        cache.reset(portVersion);

        int cmdId = 0x0B;
        SetLongCommand requestCmd = new SetLongCommand(cache.getTimestamp());

        if (bleOperation.sendData(new int[]{cmdId}, requestCmd.toBytes(), (bytes, errorCode) -> onSyncEyeDataAck(callback, bytes, errorCode),
                bytes -> handleSyncEyeDataRsp(cache, response, bytes)))
            return;
        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onSyncEyeDataAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null)
            callback.onCallback(errorCode == 0);
    }

    /**
     * Same shape as the other cache handlers, with id 0x0B.
     */
    private void handleSyncEyeDataRsp(SyncEyeDataCache cache, OnResponse<SyncEyeDataRsp> response, byte[] bytes) {
        try {
            cache.append(bytes);
        } catch (Exception e) {
            e.printStackTrace();

            bleOperation.removePendingResponses(0x0B);

            if (response != null) {
                response.onCallback(null);
            }
            return;
        }

        if (response != null && cache.isComplete()) {
            bleOperation.removePendingResponses(0x0B);
            response.onCallback(cache.getResult());
        }
    }

    @Override
    public void syncTime(OnRequest callback, OnResponse<TimeSyncRsp> response) {
        int cmdId = 0x04;
        // Id 0x04 with a TimeZoneCmd. The handshake calls this through syncTime2 as its final
        // step.
        byte[] cmdBytes = new TimeZoneCmd().toBytes();
        if (bleOperation.sendData(new int[]{cmdId}, cmdBytes, (bytes, errorCode) -> onSyncTimeAck(callback, bytes, errorCode), bytes -> parseTimeSyncRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onSyncTimeAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void parseTimeSyncRsp(OnResponse<TimeSyncRsp> response, byte[] bytes) {
        TimeSyncRsp syncRsp = null;
        try {
            syncRsp = new TimeSyncRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(syncRsp);
        }
        // When the reply says statistics are available, a statistics sync starts at date 0 after
        // the caller has been told, whether or not the caller supplied a listener.
        if (syncRsp != null) {
            if (syncRsp.isHasStatistics()) {
                logInfo("start sync Statistics data");
                syncStatistics(0);
            } else {
                logInfo("not Statistics data");
            }
        }
    }

    @Override
    public void syncFileDel(long sessionTime, OnRequest callback, OnResponse<SyncRecFileDelRsp> response) {
        // Id 0x1F with the session time; the reply needs portVersion to parse.
        if (bleOperation.sendData(new int[]{0x1F}, new SetTimeCommand(sessionTime).toBytes(), (bytes, errorCode) -> onSyncFileDelAck(callback, bytes, errorCode), bytes -> parseSyncRecFileDelRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onSyncFileDelAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private void parseSyncRecFileDelRsp(OnResponse<SyncRecFileDelRsp> response, byte[] bytes) {
        SyncRecFileDelRsp syncRecFileDelRsp = null;
        try {
            syncRecFileDelRsp = new SyncRecFileDelRsp(bytes, portVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(syncRecFileDelRsp);
        }
    }

    @Override
    public void syncFileStart(long sessionId, long start, long end, OnRequest callback, OnResponse<SyncFileHeadRsp> headResponse, OnResponse<SyncFileTailRsp> tailResponse, ISyncVoiceDataKeepOut voiceDataResponse) {
        // A fresh sync rather than a resend, so a queueing failure is reported to the callback.
        startSyncFileCmd(sessionId, start, end, false, callback, headResponse, tailResponse, voiceDataResponse);
    }

    /**
     * Counts consecutive failed acknowledgements of resend starts. A success, or a first-attempt
     * result, resets it.
     */
    private int syncRetryCount = 0;

    // set while a sync is stopped to be resent from the last received position
    private boolean syncStopping = false;

    private void startSyncFileCmd(long sessionId, long start, long end, boolean resend, OnRequest callback, OnResponse<SyncFileHeadRsp> headResponse, OnResponse<SyncFileTailRsp> tailResponse, ISyncVoiceDataKeepOut voiceDataResponse) {
        // Without a voice receiver nothing is sent and no callback fires.
        if (voiceDataResponse == null) return;
        // Every registered agent whose link address differs from this device's address is moved to
        // low connection priority, and this link to high priority. An agent with no link returns
        // an empty address and is lowered too.
        for (IBleAgent agent : TntAgent.getInstant().getBleAgentArr()) {
            if (!agent.getCurrentConnectedBleMac().equals(this.device.getMacAddress())) {
                agent.setPriorityLow();
            }
        }
        bleOperation.requestHighPriority();
        // Each start or resend begins outside the stopping state, so a fresh receiver does not
        // inherit a stop left by the previous one.
        syncStopping = false;
        // Ids 0x1C and 0x1D are given for the head and tail replies. Each call builds a new
        // receiver with its own position, retry and timer state.
        if (bleOperation.sendData(new int[]{0x1C, 0x1D}, new SetTripleCommand(sessionId, start, end).toBytes(),
                (bytes, errorCode) -> onSyncFileStartResult(resend, sessionId, start, end, callback, headResponse, tailResponse, voiceDataResponse, bytes, errorCode),
                new BytesReceiver() {
                    // The next expected file offset. It starts at start, advances by each accepted
                    // chunk, and is where a resend resumes.
                    long lastPosition = start;
                    // True while resuming or after a gap has been seen. It hides the head callback
                    // on success, blocks repeated stop requests and keeps an empty package from
                    // finishing the stream. A chunk at the expected offset clears it.
                    boolean isRetry = resend;
                    // One-shot guard: of the timer, the stop reply, the tail reply and empty
                    // packages, only the first to react launches a resend.
                    boolean isPacketLossStopSync = false;
                    // Milliseconds left before the stop timer gives up waiting. scheduleTimeout
                    // resets it to 5000 each time a mismatched packet arrives while stopping.
                    long outTime = 5000;
                    ThreadPoolExecutor timerTask = null;
                    // Counts down in 10 ms sleeps and quits early once cancelTimer has shut the
                    // executor down or cleared the reference. Starting from 5000 the loop runs 501
                    // times, about 5 s. It then checks whether the sync is still stopping, and if
                    // so, and no resend has been launched yet, launches one from lastPosition.
                    final Runnable timeoutTask = () -> {
                        while (outTime >= 0) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                TntBleLog.e(TAG_APP, e);
                            }
                            outTime -= 10;
                            if (timerTask == null || timerTask.isShutdown()) {
                                return;
                            }
                        }
                        if (syncStopping && timerTask != null && !timerTask.isShutdown()) {
                            if (isPacketLossStopSync) {
                                return;
                            }
                            isPacketLossStopSync = true;
                            logInfo("---handleMessage isPacketLossStopSync---");
                            TaskRunner.execute(() -> retrySyncFile(sessionId, end, callback, headResponse, tailResponse, voiceDataResponse), "syncFileStart");
                        }
                        cancelTimer();
                    };

                    // Only the first call creates the executor and starts the countdown; later
                    // calls only push the deadline back to 5000 ms.
                    void scheduleTimeout() {
                        outTime = 5000;
                        if (timerTask == null) {
                            timerTask = TaskRunner.newExecutor("TimeoutSyncFileStop");
                            timerTask.execute(timeoutTask);
                        }
                    }

                    // Shutting the executor down and clearing the reference are what the countdown
                    // checks every 10 ms, so the task ends on its next tick.
                    void cancelTimer() {
                        if (timerTask != null) {
                            timerTask.shutdown();
                            timerTask = null;
                        }
                    }

                    @Override
                    public void onBytes(byte[] bytes) {
                        // Byte 0 selects the packet kind: 1 is a command reply whose short at byte
                        // 1 names the command, and 2 is a data chunk. Other kinds are ignored.
                        int cmdType = TntBleCommUtils.getInstance().readByte(bytes, 0);
                        if (cmdType == 1) {
                            boolean error = false;
                            int cmd = TntBleCommUtils.getInstance().readShort(bytes, 1);
                            SyncFileHeadRsp rsp = null;
                            if (cmd == 0x1C) {
                                try {
                                    rsp = new SyncFileHeadRsp(bytes);
                                } catch (Exception e) {
                                    TntBleLog.e(TAG_APP, e, "---SyncFileHeadRsp---(%s)", e.getLocalizedMessage());
                                }
                                // A head reply that fails to parse, or reports a status above 0,
                                // counts as an error and removes the pending 0x1D deliveries.
                                if (rsp == null || rsp.getStatus() > 0) {
                                    error = true;
                                    bleOperation.removePendingResponses(0x1D);
                                }

                                // The head callback fires on the first attempt and on any error; a
                                // successful head on a resend stays silent.
                                if (!isRetry || error) {
                                    if (headResponse != null) {
                                        headResponse.onCallback(rsp);
                                    }
                                }
                            } else if (cmd == 0x1D) {
                                // A tail that arrives while stopping, or before any chunk has been
                                // accepted, is treated as an interrupted transfer and triggers a
                                // resend from lastPosition instead of ending the sync. Example: a
                                // resend from 4096 whose tail arrives before any data still has
                                // lastPosition 4096, so it resends again.
                                if (syncStopping || lastPosition == start) {
                                    if (!isPacketLossStopSync) {
                                        isPacketLossStopSync = true;
                                        cancelTimer();
                                        TaskRunner.execute(() -> retrySyncFile(sessionId, end, callback, headResponse, tailResponse, voiceDataResponse), "syncFileStart");
                                    }
                                } else {
                                    // Normal end: pending tail deliveries are removed and the tail
                                    // callback runs on a TaskRunner thread, even when the parse
                                    // result is null.
                                    bleOperation.removePendingResponses(0x1D);
                                    if (tailResponse != null) {
                                        SyncFileTailRsp tailRsp = null;
                                        try {
                                            tailRsp = new SyncFileTailRsp(bytes);
                                        } catch (Exception e) {
                                            TntBleLog.e(TAG_APP, e, "---SyncFileTailRsp---(%s)", e.getLocalizedMessage());
                                        }
                                        SyncFileTailRsp finalTailRsp = tailRsp;
                                        TaskRunner.execute(() -> notifyTail(tailResponse, finalTailRsp), "syncFileTailRsp");
                                    }
                                }
                            }
                        } else if (cmdType == 2) {
                            // Data layout: for port version 7 and up, bytes 1 to 4 carry the
                            // session id and the offset starts at byte 5; otherwise the offset
                            // starts at byte 1. The length byte follows the offset and the data
                            // follows the length. Example: version 7 reads the length at 9 and
                            // data from 10, while version 6 reads the length at 5 and data from 6.
                            int cmdIndex = 1;
                            if (portVersion >= 7) {
                                cmdIndex += 4;
                                long curSessionId = TntBleCommUtils.getInstance().readUnsignedInt(bytes, 1);
                                // Chunks from another session are dropped without touching
                                // lastPosition.
                                if (sessionId != curSessionId) {
                                    logWarn("---sessionId miss match---" + " sessionId:" + sessionId + "  curSessionId:" + curSessionId);
                                    return;
                                }
                            }
                            long fileOffset = TntBleCommUtils.getInstance().readUnsignedInt(bytes, cmdIndex);
                            cmdIndex += 4;
                            // an offset of 0xFFFFFFFF marks an empty package
                            if (fileOffset == 4294967295L) {
                                // The code is read one byte past the length position.
                                int filteredCode = TntBleCommUtils.getInstance().readByte(bytes, cmdIndex + 1);
                                logWarn("EMPTY_PACKAGE,code: " + filteredCode);

                                // While stopping, an empty package with any code other than 1
                                // launches the resend at once instead of waiting for the timer.
                                if (syncStopping) {
                                    if (!isPacketLossStopSync) {
                                        if (filteredCode != 1) {
                                            isPacketLossStopSync = true;
                                            cancelTimer();
                                            logInfo("---isPacketLossStopSync---");
                                            TaskRunner.execute(() -> retrySyncFile(sessionId, end, callback, headResponse, tailResponse, voiceDataResponse), "syncFileStart");
                                        }
                                    }
                                } else {
                                    // Outside a stop, an empty package ends the stream with its
                                    // code only if data has been accepted and no gap is pending.
                                    if (lastPosition != start && !isRetry) {
                                        voiceDataResponse.finish(filteredCode);
                                    }
                                }
                            } else {
                                // A chunk must start exactly at lastPosition. Example: with
                                // lastPosition 1000, a chunk at 1200 gives a gap of 200 and starts
                                // a stop-and-resend, a chunk at 800 gives -200 and is dropped with
                                // no other action, and a chunk at 1000 is accepted.
                                long lossPacketSize = fileOffset - lastPosition;
                                if (lossPacketSize != 0) {
                                    logWarn("lastPosition:" + lastPosition + " fileOffset:" + fileOffset + " lossPacketSize:" + lossPacketSize + " isPacketLossStopSync:" + syncStopping);
                                    if (syncStopping) {
                                        // While a stop is under way, every mismatched chunk,
                                        // whether ahead or behind, pushes the timer back and is
                                        // dropped.
                                        scheduleTimeout();

                                        return;
                                    } else if (lossPacketSize >= 0) {
                                        // Only the first gap after an accepted chunk sends the
                                        // stop; isRetry keeps further gaps from sending more
                                        // stops.
                                        if (!isRetry) {
                                            isRetry = true;
                                            logWarn("start resend syncFileStart(sessionId:" + sessionId + ",lastPosition:" + lastPosition + ")");
                                            TaskRunner.execute(() -> stopForResend(sessionId, end, callback, headResponse, tailResponse, voiceDataResponse), "fileSyncLossPkgStop");
                                        }
                                    }
                                } else {
                                    isRetry = false;
                                    int dataLen = TntBleCommUtils.getInstance().readByte(bytes, cmdIndex);
                                    cmdIndex += 1;
                                    if (dataLen + cmdIndex > bytes.length) {
                                        dataLen = bytes.length - cmdIndex;
                                    }
                                    byte[] voiceData = new byte[dataLen];
                                    System.arraycopy(bytes, cmdIndex, voiceData, 0, voiceData.length);
                                    // lastPosition advances by the bytes actually copied, so a
                                    // clamped chunk moves it by the clamped length.
                                    lastPosition += voiceData.length;
                                    voiceDataResponse.receiveVoiceData(voiceData, fileOffset);
                                }
                            }
                        }
                    }

                    // syncFileStop resets syncStopping when it runs, so the flag is set only after
                    // that call. The timer then covers a stop reply that never comes.
                    private void stopForResend(long sessionId, long end, OnRequest callback, OnResponse<SyncFileHeadRsp> headResponse, OnResponse<SyncFileTailRsp> tailResponse, ISyncVoiceDataKeepOut voiceDataResponse) {
                        syncFileStop(null, stopRsp -> onSyncStopped(sessionId, end, callback, headResponse, tailResponse, voiceDataResponse, stopRsp));
                        syncStopping = true;
                        scheduleTimeout();
                    }

                    // On the stop reply, unless another path has already launched the resend, the
                    // timer is cancelled and the sync restarts from lastPosition.
                    private void onSyncStopped(long sessionId, long end, OnRequest callback, OnResponse<SyncFileHeadRsp> headResponse, OnResponse<SyncFileTailRsp> tailResponse, ISyncVoiceDataKeepOut voiceDataResponse, SyncRecFileStopRsp rsp2) {
                        if (isPacketLossStopSync) {
                            return;
                        }
                        cancelTimer();
                        isPacketLossStopSync = true;
                        TaskRunner.execute(() -> retrySyncFromEmpty(sessionId, end, callback, headResponse, tailResponse, voiceDataResponse), "syncFileStart");
                    }

                    private void retrySyncFromEmpty(long sessionId, long end, OnRequest callback, OnResponse<SyncFileHeadRsp> headResponse, OnResponse<SyncFileTailRsp> tailResponse, ISyncVoiceDataKeepOut voiceDataResponse) {
                        // Both restart helpers read lastPosition when they run, so chunks accepted
                        // between scheduling and running are not requested again.
                        startSyncFileCmd(sessionId, lastPosition, end, true, callback, headResponse, tailResponse, voiceDataResponse);
                    }

                    private void retrySyncFile(long sessionId, long end, OnRequest callback, OnResponse<SyncFileHeadRsp> headResponse, OnResponse<SyncFileTailRsp> tailResponse, ISyncVoiceDataKeepOut voiceDataResponse) {
                        startSyncFileCmd(sessionId, lastPosition, end, true, callback, headResponse, tailResponse, voiceDataResponse);
                    }
                })) {
            return;
        }
        // A resend that cannot be queued reports nothing; only a first attempt tells the caller
        // false.
        if (!resend && callback != null) {
            callback.onCallback(false);
        }
    }

    /**
     * Only called with a non-null tailResponse, which is checked before the task is scheduled.
     */
    private static void notifyTail(OnResponse<SyncFileTailRsp> tailResponse, SyncFileTailRsp tailRsp) {
        tailResponse.onCallback(tailRsp);
    }

    /**
     * A failed resend is retried with the same start while the count stays below 3, without
     * telling the caller. The third consecutive failure goes to the callback as false. A success
     * or a first-attempt result resets the count and is reported. Example: a resend fails, count
     * 1, retry; it fails again, count 2, retry; it fails a third time, count 3, callback(false).
     */
    void onSyncFileStartResult(boolean resend, long sessionId, long start, long end, OnRequest callback, OnResponse<SyncFileHeadRsp> headResponse, OnResponse<SyncFileTailRsp> tailResponse, ISyncVoiceDataKeepOut voiceDataResponse, byte[] bytes, int errorCode) {
        logInfo("onCallback errorCode:" + errorCode);
        if (errorCode != 0 && resend) {
            syncRetryCount++;
            if (syncRetryCount < 3) {
                startSyncFileCmd(sessionId, start, end, true, callback, headResponse, tailResponse, voiceDataResponse);
                return;
            }
        } else {
            syncRetryCount = 0;
        }
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    /**
     * Runs when the link reports CONNECTED. Newer devices enable data notifications and go
     * straight to the first handshake step. Older ones first enable the battery notification, take
     * the battery level, then enable data notifications before the same step. Each stage continues
     * from the previous stage's callback, and a failure at any stage reports
     * CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL.
     */
    private void startHandshake() {
        if (isNewBatteryService()) {
            logInfo("New Battery Service");
            if (!bleOperation.enableNotification((bytes, errorCode) -> onDataNotifySet(bytes, errorCode))) {
                logWarn("setDataNotify:fail");
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        } else {
            if (!bleOperation.setNotification(true, (bytes, errorCode) -> onBatteryNotifySet(bytes, errorCode))) {
                logWarn("setBatteryLevelNotify:fail");
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        }
    }

    @Override
    public void syncFileStop(OnRequest callback, OnResponse<SyncRecFileStopRsp> response) {
        // Clears the stopping state before sending id 0x1E; stopForResend sets it again after this
        // returns.
        syncStopping = false;
        if (bleOperation.sendData(new int[]{0x1E}, new GetStatusCommand().toBytes(), (bytes, errorCode) -> onSyncFileStopAck(callback, bytes, errorCode), bytes -> parseSyncRecFileStopRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onSyncFileStopAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseSyncRecFileStopRsp(OnResponse<SyncRecFileStopRsp> response, byte[] bytes) {
        SyncRecFileStopRsp rsp = null;
        try {
            rsp = new SyncRecFileStopRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    @Override
    public void closeWiFi(OnRequest callback, OnResponse<CloseWiFiRsp> response) {
        // Id 0x0D, the same id that resetLens uses.
        if (bleOperation.sendData(new int[]{0x0D}, new GetPowerCommand().toBytes(), (bytes, errorCode) -> onCloseWiFiAck(callback, bytes, errorCode), bytes -> parseCloseWiFiRsp(response, bytes)))
            return;

        if (callback != null) {
            callback.onCallback(false);
        }
    }

    private static void onCloseWiFiAck(OnRequest callback, byte[] bytes, int errorCode) {
        if (callback != null) {
            callback.onCallback(errorCode == 0);
        }
    }

    private static void parseCloseWiFiRsp(OnResponse<CloseWiFiRsp> response, byte[] bytes) {
        CloseWiFiRsp rsp = null;
        try {
            rsp = new CloseWiFiRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            response.onCallback(rsp);
        }
    }

    private void commonSettingsRequest(Constants.CommonSettings.ActionType actionType,
                                       Constants.CommonSettings.SettingType type,
                                       long value1, long value2,
                                       OnRequest callback, OnResponse<CommonSettingsRsp> response) {
        // Converts the enum to its integer code for commonSettings.
        commonSettings(actionType, type.getCode(), value1, value2, callback, response);
    }

    @Override
    public void destroy() {
        logInfo("--- destroy ---");
        if (timeoutHandler != null) {
            // Pending timeouts are dropped first so that a timeout cannot fire into a destroyed
            // agent.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        // resetState runs while bleOperation still exists, so it can reset the connection before
        // destroy.
        resetState();
        if (bleOperation != null) bleOperation.destroy();
        // Most methods dereference bleOperation, so the agent must not be used after this except
        // through isDestroy and the plain getters.
        bleOperation = null;
        timeoutHandler = null;
        device = null;
        bindToken = null;
        bindSecret = null;
        bindExtra = null;
    }

    private void resetState() {
        // Clears link status and binding credentials and resets the BleOperation connection.
        // Capability fields such as portVersion, audioChannel and timezone keep their last values,
        // and so does recording.
        batteryLevel = -1;
        charging = false;
        connected = false;
        handshakeDone = false;
        bindToken = null;
        bindSecret = null;
        bindExtra = null;
        device = null;
        usbState = false;
        if (bleOperation != null) {
            bleOperation.resetConnection();
        }
    }

    @Override
    public boolean isDestroy() {
        // destroy is the only place where bleOperation becomes null.
        return bleOperation == null;
    }

    private void onDataNotifySet(byte[] bytes, int errorCode) {
        if (errorCode != 0) {
            logWarn("setDataNotify:error-" + errorCode);
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        } else {
            // Data notifications are on, so the first handshake step follows.
            sendHandShakeOne();
        }
    }

    private void sendHandShakeOne() {
        // The token is required for the first step; without one, the attempt fails before anything
        // is sent.
        if (TextUtils.isEmpty(bindToken)) {
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_UUID_IS_EMPTY);
        } else {
            // Ids 0x1 and 0x2 let both the handshake reply and the serial reply reach
            // onHandShakeRsp. The command carries bleOperation's default value, step 0, the token
            // and the device's port version.
            if (bleOperation.sendData(new int[]{0x1, 0x2}, new DeviceNameCmd(bleOperation.getDefaultValue(), 0, bindToken, device.getPortVersion()).toBytes(), (bytes, errorCode) -> onHandShakeSent(bytes, errorCode), bytes -> onHandShakeRsp(bytes))) {
                return;
            }
            logWarn("HandShakeReq:one--sendFail");
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        }
    }

    private void onHandShakeSent(byte[] bytes, int errorCode) {
        if (errorCode != 0) {
            logWarn("HandShakeReq:error-" + errorCode);
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        }
        // Devices below port version 3 get the longer handshake wait as soon as the first step is
        // acknowledged; newer devices get it only after the second step.
        if (device.getPortVersion() < 3) {
            handleSyncFailed(handshakeTimeout);
        }
    }

    /**
     * Counts failed battery queries during the handshake. The attempt fails once it exceeds 3,
     * that is, on the fourth failure.
     */
    private int batteryRetry = 0;

    private void onReadBatteryLevelDone(byte[] bytes, int errorCode) {
        if (errorCode != 0) {
            logWarn("readBatteryLevel:error-" + errorCode);
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        } else {
            if (bytes != null && bytes.length > 0) {
                // The first byte of the characteristic value becomes the level.
                batteryLevel = bytes[0];
            }

            // The older path continues by enabling data notifications, which lead to the first
            // handshake step.
            if (!bleOperation.enableNotification((dat, errCode) -> onDataNotifyStarted(dat, errCode))) {
                logWarn("setDataNotify:fail");
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        }
    }

    private void onDataNotifyStarted(byte[] bytes, int errorCode) {
        if (errorCode != 0) {
            logWarn("setDataNotify:error-" + errorCode);
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        } else {
            sendHandShakeOne();
        }
    }

    private void onBatteryNotifySet(byte[] bytes, int errorCode) {
        if (errorCode != 0) {
            logWarn("setBatteryLevelNotify:error-" + errorCode);
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        } else {
            // On older devices the battery characteristic comes next, and its callback supplies
            // the level.
            if (!bleOperation.enableBatteryNotification((dat, errCode) -> onReadBatteryLevelDone(dat, errCode))) {
                logWarn("readBatteryLevel:fail");
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            }
        }
    }

    // type 1: handshake response, type 2: serial number response
    private void onHandShakeRsp(byte[] bytes) {
        // Packets whose byte 0 is not 1 are ignored. A reply type other than 1 or 2 fails the
        // attempt.
        if (TntBleCommUtils.getInstance().readByte(bytes, 0) == 1) {
            int type = TntBleCommUtils.getInstance().readShort(bytes, 1);
            if (type == 1) {
                HandShakeRsp handShakeRsp = null;
                try {
                    handShakeRsp = new HandShakeRsp(bytes);
                } catch (Exception e) {
                    TntBleLog.e(TAG_APP, e);
                    handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                    return;
                }
                // Capabilities go to the fields, to the BleDevice and to static TntAgent fields
                // shared by every agent. Example: audioChannel 2 sets OPUS_FRAME_SIZE to 160.
                portVersion = handShakeRsp.getPortVersion();
                timezone = handShakeRsp.getTimezone();
                timezoneMin = handShakeRsp.getTimezoneMin();
                audioChannel = handShakeRsp.getAudioChannel();
                supportWifi = handShakeRsp.isSupportWifi();
                noNsAgc = handShakeRsp.isNoNsAgc();
                oggAudio = handShakeRsp.isOggAudio();
                logInfo("audioChannel:" + audioChannel);
                logInfo("supportWifi:" + supportWifi);
                logInfo("noNsAgc:" + noNsAgc);
                logInfo("isOggAudio:" + oggAudio);

                device.setAudioChannel(audioChannel);
                device.setNoNsAgc(noNsAgc);
                device.setOggAudio(oggAudio);
                TntAgent.OPUS_CHANNEL = audioChannel;
                TntAgent.OPUS_FRAME_SIZE = TntAgent.OPUS_CHANNEL * 80;
                TntAgent.isNoNsAgc = noNsAgc;
                TntAgent.isOggAudio = oggAudio;

                // Both flags are set before the status is examined, so handleConnectFailed sees
                // them set whatever status follows.
                handshakeDone = true;
                connected = true;

                logInfo("old HandShakeRsp: " + handShakeRsp.toString());

                switch (handShakeRsp.getStatus()) {
                    case 0: {
                        // Status 0 continues with a serial query whose reply goes to onGetSsnRsp.
                        // Statuses 3 and 2 map to the user-refusal and device-recording failures,
                        // and any other value maps to a generic handshake failure.
                        getSsn(status -> onGetSsnResult(status), rsp -> onGetSsnRsp(rsp));
                        break;
                    }
                    case 3:
                        handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_USER_REFUSE);
                        break;
                    case 2:
                        handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_DEVICE_RECORDING);
                        break;
                    default:
                        handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                        break;
                }
            } else if (type == 2) {
                // A serial reply arriving under the handshake ids cancels the pending timeout,
                // checks the serial and moves on to the second step.
                timeoutHandler.removeMessages(MSG_WHAT_TIMEOUT);

                GetSsnRsp ssnRsp = null;
                try {
                    ssnRsp = new GetSsnRsp(bytes);
                } catch (Exception e) {
                    TntBleLog.w(TAG_APP, e, "GetSsnRsp:fail");
                    handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                    return;
                }
                logInfo("getSsnRsp:" + ssnRsp);
                checkSn(ssnRsp.getSsn());

                // handshakeTwo sends nothing unless the serial check passed.
                handshakeTwo();
            } else {
                logWarn("HandShakeReq:fail-callbackType:" + type);
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
            }
        }
    }

    private void handshakeTwo() {
        logInfo("twoHandshake");
        // The second step carries the token together with bindSecret and bindExtra, and its reply
        // comes back under id 0x1 to onTwoHandShakeRsp.
        if (AuthManager.getInstance().isSnAuthorized()) {
            if (bleOperation.sendData(new int[]{0x1}, new OwnerNameCmd(bleOperation.getDefaultValue(), 1, bindToken, device.getPortVersion(), bindSecret, bindExtra).toBytes(), (bytes, errorCode) -> onHandShakeTwoSent(bytes, errorCode), bytes -> onTwoHandShakeRsp(bytes)))
                return;

            logWarn("HandShakeReq:two--sendFail");
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        }
    }

    private void onHandShakeTwoSent(byte[] bytes, int errorCode) {
        if (errorCode != 0) {
            logWarn("HandShakeReq:error-" + errorCode);
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        }
        // Once the second step is acknowledged, the wait switches to handshakeTimeout if the
        // conditions in handleSyncFailed hold.
        handleSyncFailed(handshakeTimeout);
    }

    private void onTwoHandShakeRsp(byte[] bytes) {
        HandShakeRsp handShakeRsp;
        try {
            handShakeRsp = new HandShakeRsp(bytes);
        } catch (Exception e) {
            TntBleLog.e(TAG_APP, e);
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
            return;
        }
        logInfo("twoHandshakeRsp: " + handShakeRsp.toString());

        // On status 0 the capabilities are taken again, replacing those from the first step but
        // without being written to the BleDevice. The connect chain then continues with battery
        // and time sync plus a state refresh.
        switch (handShakeRsp.getStatus()) {
            case 0:
                portVersion = handShakeRsp.getPortVersion();
                timezone = handShakeRsp.getTimezone();
                timezoneMin = handShakeRsp.getTimezoneMin();
                audioChannel = handShakeRsp.getAudioChannel();
                supportWifi = handShakeRsp.isSupportWifi();
                noNsAgc = handShakeRsp.isNoNsAgc();
                oggAudio = handShakeRsp.isOggAudio();
                logInfo("audioChannel:" + audioChannel);
                logInfo("supportWifi:" + supportWifi);
                logInfo("noNsAgc:" + noNsAgc);
                logInfo("isOggAudio:" + oggAudio);

                TntAgent.OPUS_CHANNEL = audioChannel;
                TntAgent.OPUS_FRAME_SIZE = TntAgent.OPUS_CHANNEL * 80;
                TntAgent.isNoNsAgc = noNsAgc;
                TntAgent.isOggAudio = oggAudio;

                connected = true;
                batteryRetry = 0;
                checkBattery();
                getState(null, null);
                break;
            case 3:
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_USER_REFUSE);
                break;
            case 2:
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL_DEVICE_RECORDING);
                break;
            default:
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
                break;
        }
    }

    /**
     * Only a failed serial request fails the attempt; on success the chain waits for onGetSsnRsp.
     */
    private void onGetSsnResult(boolean status) {
        if (!status) {
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
        }
    }

    /**
     * Path taken when the first handshake step is accepted outright: once the serial check passes,
     * battery and time sync follow directly, with no second step.
     */
    private void onGetSsnRsp(GetSsnRsp rsp) {
        if (rsp == null) {
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_FAIL);
            return;
        }
        checkSn(rsp.getSsn());
        if (AuthManager.getInstance().isSnAuthorized()) {
            batteryRetry = 0;
            checkBattery();
            getState(null, null);
        }
    }

    private void checkSn(String sn) {
        logInfo("start checkSn");
        // Fails when there is no device, or when AuthManager rejects the device's serial, the
        // reported serial and the version name. Callers read the outcome back through
        // isSnAuthorized.
        if (device == null || !AuthManager.getInstance().authorizeSn(context, device.getSerialNumber(), sn, device.getVersionName())) {
            logWarn("checkSn result: Fail");
            handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_SN_NOT_MATCH);
        } else {
            logInfo("checkSn result: Pass");
        }
    }

    private void checkBattery() {
        logInfo("getBatLevelCount:" + batteryRetry);
        // Newer devices query BattStatusRsp with up to 3 retries. Older ones already took the
        // level during notification setup and go straight to time sync.
        if (isNewBatteryService()) {
            getBattStatus(status -> retryBatteryLevel(status), rsp -> onBattStatus(rsp));
        } else {
            logInfo("old battery service");
            // Each path that starts time sync resets its retry count first.
            timeSyncRetry = 0;
            syncTime2();
        }
    }

    private void retryBatteryLevel(boolean status) {
        // Only acknowledgement failures count here; on success the chain waits for onBattStatus.
        if (!status) {
            batteryRetry++;
            if (batteryRetry > 3) {
                logWarn("setBatteryLevelNotify:fail");
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            } else {
                checkBattery();
            }
        }
    }

    private void onBattStatus(BattStatusRsp rsp) {
        if (rsp != null) {
            // A reply moves on to time sync. A null reply counts as a failure and shares
            // batteryRetry with acknowledgement failures.
            batteryLevel = rsp.getLevel();
            charging = rsp.isCharging();
            timeSyncRetry = 0;
            syncTime2();
        } else {
            batteryRetry++;
            if (batteryRetry > 3) {
                logWarn("setBatteryLevelNotify:fail");
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL);
            } else {
                checkBattery();
            }
        }
    }

    /**
     * Shared by time-sync acknowledgement failures and null replies. The attempt fails with
     * CONNECT_BLE_FAILED_SYNC_TIME_FAIL once it exceeds 3.
     */
    private int timeSyncRetry = 0;

    private void syncTime2() {
        logInfo("syncTimeCount:" + timeSyncRetry);
        syncTime(status -> onSyncTimeResult(status), rsp -> onTimeSyncRsp(rsp));
    }

    private void onSyncTimeResult(boolean status) {
        if (!status) {
            timeSyncRetry++;
            if (timeSyncRetry > 3) {
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_SYNC_TIME_FAIL);
            } else {
                syncTime2();
            }
        }
    }

    private void onTimeSyncRsp(TimeSyncRsp rsp) {
        // A parsed time reply is the last step of connecting: the timeout is cancelled and
        // CONNECTED is posted to the listener. This is the only place that reports CONNECTED,
        // because the link's own CONNECTED event only starts the handshake.
        if (rsp != null) {
            timeoutHandler.removeMessages(MSG_WHAT_TIMEOUT);
            if (listener != null) {
                TaskRunner.post(() -> notifyConnected());
            }
        } else {
            timeSyncRetry++;
            if (timeSyncRetry > 3) {
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_SYNC_TIME_FAIL);
            } else {
                syncTime2();
            }
        }
    }

    private void notifyConnected() {
        try {
            // Listener exceptions are caught and logged.
            listener.btStatusChange(getSerialNumber(), BluetoothStatus.CONNECTED);
        } catch (Exception e) {
            TntBleLog.w(TAG_APP, e, "syncTime-" + timeSyncRetry);
        }
    }

    /**
     * Requests statistics for a date under id 0x3D, and the log records whether the request was
     * queued. Date 0 starts the chain from parseTimeSyncRsp.
     */
    private void syncStatistics(int date) {
        logInfo(date + " sendMsg syncStatistics:" + bleOperation.sendData(
                new int[]{0x3D},
                new IntValueCmd(date).toBytes(),
                (bytes, errorCode) -> onStatisticsSent(date, bytes, errorCode),
                bytes -> onStatisticsRsp(date, bytes)));
    }

    private void onStatisticsSent(int date, byte[] bytes, int errorCode) {
        if (errorCode != 0) {
            logWarn(date + " syncStatistics: " + Arrays.toString(bytes) + " errorCode: " + errorCode);
        } else {
            // An acknowledged request opens a statistics session in StatisticsManager for the
            // device's serial; a failed one is only logged.
            StatisticsManager.getInstance().begin(device.getSerialNumber());
        }
    }

    private void onStatisticsRsp(int date, byte[] bytes) {
        SyncStatFileRsp statFileRsp = null;
        try {
            statFileRsp = new SyncStatFileRsp(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TntBleLog.d(TAG_APP, date + " syncStatistics result: " + statFileRsp);
        // Each reply part is uploaded. A reason of 0 or more ends the chain and stops 0x3D
        // deliveries. Otherwise the last part, where index + 1 equals total (for example index 2
        // of 3), stops deliveries and, if its upload succeeded, requests the next batch using the
        // reply's date.
        if (statFileRsp != null) {
            boolean status = StatisticsManager.getInstance().upload(statFileRsp);
            if (statFileRsp.getReason() >= 0) {
                bleOperation.removePendingResponses(0x3D);
                logWarn(statFileRsp.getDate() + " syncStatistics Reason:" + statFileRsp.getReason());
            } else {
                if (statFileRsp.getTotal() == statFileRsp.getIndex() + 1) {
                    bleOperation.removePendingResponses(0x3D);
                    if (status) {
                        syncStatistics(statFileRsp.getDate());
                    } else {
                        logWarn(statFileRsp.getDate() + " uploadStatistics Fail");
                    }
                }
            }
        }
    }

    // the result of the stop request sent before disconnecting is not needed
    private static void ignoreResult(boolean result) {
    }

    private void handleSyncFailed(long handshakeTimeout) {
        // Applies only with a positive handshake timeout and a device whose bind info is 0. The
        // pending timeout is replaced by one of handshakeTimeout ms, and the listener is told how
        // long the wait will be. Example: 30000 means the attempt fails 30 s after the
        // acknowledgement unless time sync completes first.
        if (handshakeTimeout > 0 && device.getBindInfo() == 0) {
            logWarn("HandShakeReq:handshakeTimeout-" + "changeTo " + handshakeTimeout);

            timeoutHandler.removeMessages(MSG_WHAT_TIMEOUT);
            if (listener != null) {
                TaskRunner.execute(() -> notifyHandshakeWait(handshakeTimeout), "handshakeWaitSure");
            }
            timeoutHandler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT, handshakeTimeout);
        }
    }

    private void notifyHandshakeWait(long handshakeTimeout) {
        try {
            listener.handshakeWaitSure(getSerialNumber(), handshakeTimeout);
        } catch (Exception e) {
            TntBleLog.w(TAG_APP, e, "handshakeTimeoutChangeTo-" + handshakeTimeout);
        }
    }

    private void handleConnectFailed(ConnectBleFailed failed) {
        // Cancels the timeout first so that a failure is not followed by a second, timeout
        // failure.
        timeoutHandler.removeMessages(MSG_WHAT_TIMEOUT);

        logWarn("bleConnectFail-" + failed);

        if (bleOperation.isConnected()) {
            // With the link up, a handshake-connected device with an authorized serial is left as
            // it is and nothing is reported. Otherwise connectFailDisconnect is set on the
            // operation, and the device is depaired if the handshake ran but the serial was
            // rejected, or simply disconnected. With the link down, state is reset here.
            if (connected && AuthManager.getInstance().isSnAuthorized()) {
                return;
            } else {
                bleOperation.connectFailDisconnect = true;
                if (handshakeDone && !AuthManager.getInstance().isSnAuthorized()) {
                    depair(null, null);
                } else {
                    bleOperation.disconnect();
                }
            }
        } else {
            resetState();
        }

        if (listener != null) {
            // Reported last, on a posted task, so the state change above has already happened.
            TaskRunner.post(() -> notifyConnectFailed(failed));
        }
    }

    private void notifyConnectFailed(ConnectBleFailed failed) {
        try {
            listener.bleConnectFail(getSerialNumber(), failed);
        } catch (Exception e) {
            TntBleLog.w(TAG_APP, e, "bleConnectFail-" + failed);
        }
    }

    @Override
    public String getSerialNumber() {
        // Returns an empty string rather than null when no device is bound, so listener calls
        // always get a string.
        return device != null ? device.getSerialNumber() : "";
    }

    @Override
    public BleDevice getCurrentConnectedDevice() {
        return device;
    }

    @Override
    public String getMacAddress() {
        // Prefers the stored device's address and falls back to the live link's address.
        return device != null ? device.getMacAddress() : getCurrentConnectedBleMac();
    }

    @Override
    public Boolean isFotaPushing() {
        // Reads the shared helper instance, so it reflects a push started by any agent.
        return OtaPushHelper.getInstance().isRunning();
    }

    /**
     * Runs on the Looper of the thread that built the agent. The only message it handles fails the
     * connect attempt with CONNECT_BLE_FAILED_TIMEOUT.
     */
    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_TIMEOUT) {
                // Removes any further queued timeout messages before reporting the failure.
                removeMessages(MSG_WHAT_TIMEOUT);
                handleConnectFailed(ConnectBleFailed.CONNECT_BLE_FAILED_TIMEOUT);
            }
        }
    }


    /**
     * Receives link events and unsolicited packets from BleOperation and forwards them to the
     * listener through TaskRunner. Each report is wrapped so that listener exceptions are only
     * logged.
     */
    private final BleOperation.StatusListener bleEventListener = new BleOperation.StatusListener() {
        @Override
        public void onDataReceived(byte[] bytes) {
            // Only command packets, with byte 0 equal to 1, are handled. The short at byte 1 picks
            // the event, and ids not listed are ignored.
            int cmdType = TntBleCommUtils.getInstance().readByte(bytes, 0);
            if (cmdType != 1) {
                return;
            }
            int rspId = TntBleCommUtils.getInstance().readShort(bytes, 1);
            switch (rspId) {
                case 3:
                    GetStateRsp stateRsp = null;
                    try {
                        stateRsp = new GetStateRsp(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // usbState is updated only when a listener is set and the packet parses.
                    if (listener != null && stateRsp != null) {
                        usbState = stateRsp.isUsbState();
                        GetStateRsp finalStateRsp = stateRsp;
                        TaskRunner.execute(() -> reportState(finalStateRsp), "deviceStatusRsp");
                    }
                    break;
                case 0x09:
                    BattStatusRsp statusRsp = null;
                    try {
                        statusRsp = new BattStatusRsp(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (statusRsp != null) {
                        // Only changes are reported: the level and the charging flag are compared
                        // with the stored values first.
                        if (batteryLevel != statusRsp.getLevel()) {
                            batteryLevel = statusRsp.getLevel();
                            if (listener != null) {
                                TaskRunner.execute(() -> reportBatteryLevelNow(), "batteryLevelUpdate");
                            }
                        }
                        if (charging != statusRsp.isCharging()) {
                            charging = statusRsp.isCharging();
                            if (listener != null) {
                                TaskRunner.execute(() -> reportCharging(), "chargingStatusChange");
                            }
                        }
                    }
                    break;
                case 0x28:
                    // The motor status is the single byte after the id.
                    int motorStatus = TntBleCommUtils.getInstance().readByte(bytes, 3);
                    if (listener != null) {
                        TaskRunner.execute(() -> reportMotorStatus(motorStatus), "stickMotorStatus");
                    }
                    break;
                case 0x14:
                    // recording is set before parsing, so it changes even if the packet fails to
                    // parse; the listener hears only of packets that parse.
                    recording = true;
                    RecordStartRsp startRsp = null;
                    try {
                        startRsp = new RecordStartRsp(bytes);
                    } catch (Exception e) {
                    }
                    if (listener != null && startRsp != null) {
                        RecordStartRsp finalStartRsp = startRsp;
                        TaskRunner.execute(() -> reportRecordStart(finalStartRsp), "deviceOpRecordStart");
                    }
                    break;
                case 0x17:
                    // Mirrors 0x14: recording is cleared before parsing.
                    recording = false;
                    RecordStopRsp stopRsp = null;
                    try {
                        stopRsp = new RecordStopRsp(bytes);
                    } catch (Exception e) {
                    }
                    if (listener != null && stopRsp != null) {
                        RecordStopRsp finalStopRsp = stopRsp;
                        TaskRunner.execute(() -> reportRecordStop(finalStopRsp), "deviceOpRecordStop");
                    }
                    break;
                case 0x06:
                    StorageRsp storageRsp = null;
                    try {
                        storageRsp = new StorageRsp(bytes);
                    } catch (Exception e) {
                    }
                    if (listener != null && storageRsp != null) {
                        StorageRsp finalStorageRsp = storageRsp;
                        TaskRunner.execute(() -> reportStorage(finalStorageRsp), "deviceOpStorageRsp");
                    }
                    break;
                case 0x0A:
                    BtCloseRsp closeRsp = null;
                    try {
                        closeRsp = new BtCloseRsp(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (listener != null && closeRsp != null) {
                        BtCloseRsp finalCloseRsp = closeRsp;
                        TaskRunner.execute(() -> reportWifiMode(finalCloseRsp), "deviceSwitchWifiMode");
                    }
                    break;
                case 0x32:
                    AppFotaPushRsp fotaPushRsp = null;
                    try {
                        fotaPushRsp = new AppFotaPushRsp(bytes);
                    } catch (Exception e) {

                    }
                    if (listener != null && fotaPushRsp != null) {
                        AppFotaPushRsp finalFotaPushRsp = fotaPushRsp;
                        TaskRunner.execute(() -> reportFotaResult(finalFotaPushRsp), "deviceFotaResult");
                    }
                    break;
            }
        }

        @Override
        public void onMtuChanged2(final int mtu, final int status) {
            if (listener != null) {
                // Forwarded whatever the status; reportMtu turns the status into a success flag by
                // comparing it with GATT_SUCCESS.
                TaskRunner.execute(() -> reportMtu(mtu, status), "mtuChange");
            }
        }

        @Override
        public void onScanFailed2(final int errorCode) {
            if (listener != null) {
                TaskRunner.execute(() -> reportScanFail(errorCode), "scanFail");
            }
        }

        @Override
        public void onScanResult2(final ScanResult result) {
            // Devices without a name or an address are dropped before reaching the listener.
            final BleDevice bleDevice = ScanResultConverter.toBleDevice(result);
            if (!TextUtils.isEmpty(bleDevice.getName()) && !TextUtils.isEmpty(bleDevice.getMacAddress()) && listener != null) {
                TaskRunner.execute(() -> reportScanDevice(bleDevice), "scanBaleDeviceReceiver");
            }
        }

        @Override
        public void onBatteryLevel(final int level) {
            // Only a change is reported, and the task passes the batteryLevel field as it stands
            // when the task runs.
            if (batteryLevel != level) {
                batteryLevel = level;
                if (listener != null) {
                    TaskRunner.execute(() -> reportBatteryLevel(level), "batteryLevelUpdate");
                }
            }
        }

        @Override
        public void onConnectionLost() {
            // Only reported here; no agent state changes.
            logWarn("--- sendMoreFailDisconnect ---");
            if (listener != null) {
                TaskRunner.execute(() -> reportSendMoreFail(), "sendMoreFailDisconnect");
            }
        }

        @Override
        public void onRssiRead(final int rssi, final int status) {
            if (listener != null) {
                TaskRunner.execute(() -> reportRssi(rssi), "rssiChange");
            }
        }

        @Override
        public void onStatusChanged(final BluetoothStatus status) {
            // The link's CONNECTED event starts the handshake and is not forwarded. OFF and
            // TURNING_OFF cancel the timeout and are forwarded, and statuses without their own
            // case are forwarded unchanged.
            switch (status) {
                case CONNECTED:
                    startHandshake();
                    break;
                case TURNING_OFF:
                case OFF:
                    timeoutHandler.removeMessages(MSG_WHAT_TIMEOUT);
                    dispatchStatus(status);
                    break;
                case DISCONNECTED:
                    timeoutHandler.removeMessages(MSG_WHAT_TIMEOUT);

                    // A running firmware push is stopped when the link drops.
                    if (isFotaPushing()) {
                        interruptFotaPush();
                    }
                    // A drop before the handshake set connected, and not requested through
                    // disconnectBle, counts as a connect failure: state is reset and
                    // CONNECT_BLE_FAILED_BLE_CONNECT_FAIL is posted, but only if a device was
                    // bound. Otherwise DISCONNECTED is forwarded and state is reset.
                    if (!connected && !userDisconnect) {
                        if (device != null) {
                            resetState();
                            if (listener != null) {
                                TaskRunner.post(() -> reportConnectFail());
                            }
                        }
                    } else {
                        dispatchStatus(status);
                        resetState();
                    }
                    break;
                default:
                    dispatchStatus(status);
                    break;
            }
        }

        private void dispatchStatus(BluetoothStatus status) {
            if (listener != null) {
                TaskRunner.post(() -> reportStatus(status));
            }
        }

        private void reportStatus(BluetoothStatus status) {
            try {
                listener.btStatusChange(getSerialNumber(), status);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "btStatusChange-" + status);
            }
        }

        private void reportConnectFail() {
            try {
                listener.bleConnectFail(getSerialNumber(), ConnectBleFailed.CONNECT_BLE_FAILED_BLE_CONNECT_FAIL);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, "bleConnectFail-" + ConnectBleFailed.CONNECT_BLE_FAILED_BLE_CONNECT_FAIL, e);
            }
        }

        private void reportRssi(int rssi) {
            try {
                listener.rssiChange(getSerialNumber(), rssi);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "rssiChange-" + rssi);
            }
        }

        private void reportSendMoreFail() {
            try {
                listener.sendMoreFailDisconnect(getSerialNumber());
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "sendMoreFailDisconnect-");
            }
        }

        private void reportBatteryLevel(int level) {
            try {
                // Passes the batteryLevel field; level is used only in the log message.
                listener.batteryLevelUpdate(getSerialNumber(), batteryLevel);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "batteryLevelUpdate-" + level);
            }
        }

        private void reportScanDevice(BleDevice bleDevice) {
            try {
                listener.scanBleDeviceReceiver(bleDevice);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "scanBtDevice-" + bleDevice);
            }
        }

        private void reportScanFail(int errorCode) {
            try {
                // The Android scan error code is mapped through ScanFailed.find before it reaches
                // the listener.
                listener.scanFail(ScanFailed.find(errorCode));
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "scanFailed-" + errorCode);
            }
        }

        private void reportMtu(int mtu, int status) {
            try {
                // Success is reported as true only for GATT_SUCCESS.
                listener.mtuChange(getSerialNumber(), mtu, status == BluetoothGatt.GATT_SUCCESS);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "mtuChange-" + mtu);
            }
        }

        private void reportMotorStatus(int status) {
            try {
                listener.motorStatus(getSerialNumber(), status);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "stickMotorStatus-" + status);
            }
        }

        private void reportBatteryLevelNow() {
            try {
                listener.batteryLevelUpdate(getSerialNumber(), batteryLevel);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "batteryLevelUpdate");
            }
        }

        private void reportCharging() {
            try {
                listener.chargingStatusChange(getSerialNumber(), charging);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "chargingStatusChange");
            }
        }

        private void reportState(GetStateRsp stateRsp) {
            try {
                listener.deviceStatusRsp(getSerialNumber(), stateRsp);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "deviceStatusRsp-" + stateRsp);
            }
        }

        private void reportRecordStart(RecordStartRsp recordStartRsp) {
            try {
                listener.deviceOpRecordStart(getSerialNumber(), recordStartRsp);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "deviceOpRecordStart-" + recordStartRsp);
            }
        }

        private void reportRecordStop(RecordStopRsp stopRsp) {
            try {
                listener.deviceOpRecordStop(getSerialNumber(), stopRsp);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "deviceOpRecordStop-" + stopRsp);
            }
        }

        private void reportStorage(StorageRsp rsp) {
            try {
                listener.deviceOpStorageRsp(getSerialNumber(), rsp);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "deviceOpStorageRsp-" + rsp);
            }
        }

        private void reportWifiMode(BtCloseRsp closeRsp) {
            try {
                listener.deviceSwitchWifiMode(getSerialNumber(), closeRsp);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "deviceSwitchWifiMode-" + closeRsp);
            }
        }

        private void reportFotaResult(AppFotaPushRsp fotaPushRsp) {
            try {
                listener.deviceFotaResult(getSerialNumber(), fotaPushRsp);
            } catch (Exception e) {
                TntBleLog.w(TAG_APP, e, "deviceFotaResult-" + fotaPushRsp);
            }
        }
    };
}
