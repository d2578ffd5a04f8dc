/*
 * Holds one process-wide SDK agent that owns a Wi-Fi agent and a set of BLE device agents, and
 * passes their events on to listeners the app registers. Each device agent reports to bleListener
 * or wifiListener. For BLE connection events these first update the shared bookkeeping: bleAgents,
 * currentBleAgent and newBleAgentCandidate. The event then reaches every app listener through a
 * copied list, with deliver logging any exception a listener throws. The public static audio
 * fields are overwritten from whichever agent switchBleAgent makes current. init must run before
 * getInstant returns anything, and destroy clears the instance so a later init builds a new one.
 */
package com.torsatec.penblesdk;

import android.content.Context;

import com.torsatec.penblesdk.core.IBleAgent;
import com.torsatec.penblesdk.core.IWifiAgent;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.entity.WifiStatus;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BtCloseRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.TipsRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.WifiCloseRsp;
import com.torsatec.penblesdk.impl.ble.BleAgentListener;
import com.torsatec.penblesdk.impl.wifi.WifiAgentListener;
import com.torsatec.penblesdk.utils.TntBleLog;

import app.ble.BleAgentImpl;

import wifi.WifiAgentImpl;

import app.recorder.AuthManager;
import app.recorder.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK acting user agent control
 */
public class TntAgent {

    /**
     * Set only by init and cleared only by destroy, so getInstant returns null before the first
     * init and after destroy.
     */
    private static TntAgent instance; // instance

    /**
     * Kept so that every later BleAgentImpl, made in the OFF branch, in removeBleAgentBySerial or
     * in newBleAgent, gets the same application context and key as the first one.
     */
    private final Context appContext;
    private final String appKey;
    /**
     * Agent handed out by newBleAgent while the current agent is connected. It becomes current
     * only when it reports CONNECTED while the current agent is not connected. It is cleared on
     * Bluetooth OFF and by destroy.
     */
    private IBleAgent newBleAgentCandidate;
    /**
     * The agent getBleAgent returns. Every path that drops it puts a fresh BleAgentImpl or a
     * listed agent in its place; only destroy sets it to null.
     */
    private IBleAgent currentBleAgent;
    private IWifiAgent wifiAgent;
    /**
     * Created lazily by the add methods. Null means no listener was ever added or destroy has run,
     * and every dispatch path tests for null before copying.
     */
    private List<BleAgentListener> bleAgentListeners;
    private List<WifiAgentListener> wifiAgentListeners;
    /**
     * Public and static, so it can be changed without an instance. setIsUseChinaMainlandServer
     * writes it and also resets AuthManager; destroy does not restore it, so it carries over to a
     * later init.
     */
    public static boolean isUseChinaMainlandServer = true; // default use China mainland server
    /**
     * Defaults are 1 channel and frame size 80. applyAudioParams overwrites all four audio fields
     * when switchBleAgent picks an agent, and destroy puts these defaults back.
     */
    public static int OPUS_CHANNEL = 1;
    public static int OPUS_FRAME_SIZE = 80;
    public static boolean isNoNsAgc = false;
    public static boolean isOggAudio = false;

    /**
     * Agents that reported CONNECTED, in the order they connected, so switchBleAgent's choice of
     * the last entry means the most recent one. getBleAgentArr returns this same list, so callers
     * see later additions and removals.
     */
    private ArrayList<IBleAgent> bleAgents = new ArrayList<>();

    /**
     * Private, so the only way in is init. It creates the first BLE agent and the Wi-Fi agent and
     * wires each to the internal listener before starting the customer check.
     */
    private TntAgent(Context context, String appKey) {
        // The application context is kept rather than the caller's context, so the long-lived
        // singleton does not hold on to a shorter-lived one such as an activity.
        this.appContext = context.getApplicationContext();
        this.appKey = appKey;
        this.currentBleAgent = new BleAgentImpl(context.getApplicationContext(), appKey);
        // Without this wiring, the agent's events would reach neither the bookkeeping in
        // bleListener nor the app's listeners.
        currentBleAgent.setServiceListener(bleListener);
        this.wifiAgent = new WifiAgentImpl(context.getApplicationContext(), appKey);
        wifiAgent.setListener(wifiListener);

        // Authorization is handed to TaskRunner through checkCustomer. A failure is only logged
        // and does not stop construction.
        tryCheckCustomer();
    }

    /**
     * get created instance
     */
    public static TntAgent getInstant(){
        // Never creates the instance; it returns null until init has run.
        return instance;
    }

    /**
     *  SDK init, only first create instance
     * @param context Application context
     * @param appKey payed key
     * @return instance
     */
    public static TntAgent init(Context context, String appKey){
        // Double-checked locking. The outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from building two agents. Once an
        // instance exists, later calls ignore their context and appKey.
        if(instance == null){
            synchronized (TntAgent.class) {
                if(instance == null){
                    instance = new TntAgent(context, appKey);
                }
            }
        }
        return instance;
    }

    /**
     * set is use China mainland server
     * @param isUseChinaMainlandServer
     *              true: use China mainland server
     *              false: use Abroad server
     */
    public static void setIsUseChinaMainlandServer(boolean isUseChinaMainlandServer) {
        // Static, so it can be called before init. The AuthManager reset follows the flag change.
        TntAgent.isUseChinaMainlandServer = isUseChinaMainlandServer;
        AuthManager.getInstance().reset();
    }

    /**
     * One listener shared by every BLE agent this class creates. Events carry the device serial,
     * which is how btStatusChange and the removal helpers tell agents apart.
     */
    private final BleAgentListener bleListener = new BleAgentListener() {
        @Override
        public void btStatusChange(String sn, BluetoothStatus btStatus) {
            // Logs both the reporting serial and the current agent's serial, so the log shows
            // which agent an event belonged to.
            logMessage("btStatusChange:" + sn + ", " + btStatus);
            logMessage("cur sn:" + currentBleAgent.getSerialNumber());
            // On CONNECTED, the reporting agent joins bleAgents only if it is the current agent or
            // the pending candidate. A candidate is promoted only when the current agent is not
            // connected. Example: A is connected and current, newBleAgent returns B, and B
            // connects. B is added to bleAgents, A stays current, and B stays the candidate.
            if (btStatus == BluetoothStatus.CONNECTED) {
                if (currentBleAgent.getSerialNumber() == sn) {
                    bleAgents.add(currentBleAgent);
                } else if (newBleAgentCandidate != null && newBleAgentCandidate.getSerialNumber() == sn) {
                    bleAgents.add(newBleAgentCandidate);
                    if (!currentBleAgent.isBtConnected()) {
                        currentBleAgent = newBleAgentCandidate;
                        newBleAgentCandidate = null;
                    }
                }
            } else if (btStatus == BluetoothStatus.DISCONNECTED) {
                // Disconnect removes and destroys the agent with that serial, then switchBleAgent
                // falls back to the most recently connected remaining agent if the current one is
                // not connected.
                removeBleAgentBySerial(sn);
                switchBleAgent();
            }else if(btStatus == BluetoothStatus.OFF){
                // Bluetooth off resets to a single fresh idle current agent: the connected list
                // and the candidate are both dropped.
                TntBleLog.w("TntAgent", "BluetoothStatus.OFF");
                bleAgents.clear();
                newBleAgentCandidate = null;
                currentBleAgent = new BleAgentImpl(appContext, appKey);
                currentBleAgent.setServiceListener(bleListener);
            }
            // Bookkeeping above has already run, so listeners notified through TaskRunner see the
            // updated current agent and list. No task is queued when no listener was ever added.
            if (bleAgentListeners != null) {
                TaskRunner.execute(() -> notifyBtStatusChange(sn, btStatus), "TntAgent-btStatusChange");
            }
        }

        @Override
        public void scanBleDeviceReceiver(BleDevice bleDevice) {
            // Scan results touch no bookkeeping; they only go to the listeners.
            if (bleAgentListeners != null) {
                try {
                    // Listeners are iterated over a copy, so a callback that adds or removes
                    // listeners does not break the loop. An exception from one listener is only
                    // logged, and delivery goes on to the rest.
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.scanBleDeviceReceiver(bleDevice), "scanBleDeviceReceiver");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    // Only failures outside deliver land here, such as one raised while copying
                    // the list, since each listener call is already guarded.
                    TntBleLog.w("TntAgent", e, "TntAgent-scanBaleDeviceReceiver-" + bleDevice);
                }
            }
        }

        @Override
        public void scanFail(Constants.ScanFailed failedCode) {
            // Scan failures are forwarded like scan results: same copy, same per-listener guard,
            // and the enum value is put in the log tag.
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.scanFail(failedCode), "scanFail");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-scanFail-" + failedCode);
                }
            }
        }

        @Override
        public void batteryLevelUpdate(String sn, int batteryLevel) {
            // Battery and charging updates only log the serial and forward. Unlike the Wi-Fi
            // battery event, they are called directly rather than through TaskRunner.
            logMessage("batteryLevelUpdate:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.batteryLevelUpdate(sn, batteryLevel), "batteryLevelUpdate");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-batteryLevelUpdate-" + batteryLevel);
                }
            }
        }

        @Override
        public void chargingStatusChange(String sn, boolean isCharging) {
            logMessage("chargingStatusChange:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.chargingStatusChange(sn, isCharging), "chargingStatusChange");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-chargingStatusChange-" + isCharging);
                }
            }
        }

        @Override
        public void bleConnectFail(String sn, Constants.ConnectBleFailed connectBleFailedCode) {
            logMessage("bleConnectFail:" + sn);
            // A failed connect is handled like a disconnect: the agent with that serial is
            // destroyed and removed, a fallback current agent is chosen, and only then are
            // listeners told.
            removeBleAgentBySerial(sn);
            switchBleAgent();
            if (bleAgentListeners != null) {
                TaskRunner.execute(() -> notifyBleConnectFail(sn, connectBleFailedCode), "TntAgent-bleConnectFail");
            }
        }

        @Override
        public void rssiChange(String sn, int rssi) {
            // The RSSI event is forwarded without logging, so frequent signal updates do not fill
            // the info log.
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.rssiChange(sn, rssi), "rssiChange");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-rssiChange-" + rssi);
                }
            }
        }

        @Override
        public void mtuChange(String sn, int mtu, boolean support) {
            // Forwards both the new MTU and the support flag unchanged. The warning log on failure
            // includes only the MTU.
            logMessage("mtuChange:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.mtuChange(sn, mtu, support), "mtuChange");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-mtuChange-" + mtu);
                }
            }
        }

        @Override
        public void handshakeWaitSure(String sn, long requestNo) {
            // The request number is passed through as is, so the listener that confirms the
            // handshake gets the same value the agent sent.
            logMessage("handshakeWaitSure:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.handshakeWaitSure(sn, requestNo), "handshakeWaitSure");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-handshakeWaitSure-" + requestNo);
                }
            }
        }

        @Override
        public void deviceFotaResult(String sn, AppFotaPushRsp appFotaPushRsp) {
            // Firmware update results, mode switches, record start and stop, storage, state and
            // motor events all share this pattern: log the serial, copy the list, and call each
            // listener through deliver.
            logMessage("deviceFotaResult:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.deviceFotaResult(sn, appFotaPushRsp), "deviceFotaResult");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-deviceFotaResult-" + appFotaPushRsp);
                }
            }
        }

        @Override
        public void deviceSwitchWifiMode(String sn, BtCloseRsp btCloseRsp) {
            // This path forwards the switch to Wi-Fi mode but changes none of the BLE bookkeeping
            // here.
            logMessage("deviceSwitchWifiMode:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.deviceSwitchWifiMode(sn, btCloseRsp), "deviceSwitchWifiMode");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-deviceSwitchWifiMode-" + btCloseRsp);
                }
            }
        }

        @Override
        public void deviceOpRecordStart(String sn, RecordStartRsp startRsp) {
            logMessage("deviceOpRecordStart:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.deviceOpRecordStart(sn, startRsp), "deviceOpRecordStart");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-deviceOpRecordStart-" + startRsp);
                }
            }
        }

        @Override
        public void deviceOpRecordStop(String sn, RecordStopRsp stopRsp) {
            logMessage("deviceOpRecordStop:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.deviceOpRecordStop(sn, stopRsp), "deviceOpRecordStop");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-deviceOpRecordStop-" + stopRsp);
                }
            }
        }

        @Override
        public void deviceOpStorageRsp(String sn, StorageRsp storageRsp) {
            logMessage("deviceOpStorageRsp:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.deviceOpStorageRsp(sn, storageRsp), "deviceOpStorageRsp");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-deviceOpStorageRsp-" + storageRsp);
                }
            }
        }

        @Override
        public void deviceStatusRsp(String sn, GetStateRsp stateRsp) {
            logMessage("deviceStatusRsp:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.deviceStatusRsp(sn, stateRsp), "deviceStatusRsp");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-deviceStatusRsp-" + stateRsp);
                }
            }
        }

        @Override
        public void motorStatus(String sn, int type) {
            logMessage("motorStatus:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.motorStatus(sn, type), "motorStatus");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-motorStatus-" + type);
                }
            }
        }

        @Override
        public void sendMoreFailDisconnect(String sn) {
            // Only forwarded. Unlike a DISCONNECTED status, this event does not remove the agent
            // or switch the current one.
            logMessage("sendMoreFailDisconnect:" + sn);
            if (bleAgentListeners != null) {
                try {
                    List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                    for (BleAgentListener listener : safeList) {
                        deliver(() -> listener.sendMoreFailDisconnect(sn), "sendMoreFailDisconnect");
                    }
                    safeList.clear();
                } catch (Exception e) {
                    TntBleLog.w("TntAgent", e, "TntAgent-sendMoreFailDisconnect");
                }
            }
        }
    };

    /**
     * Wi-Fi events change no state in this class. Each one is handed to TaskRunner under its own
     * label and fanned out by a notify method defined inside this listener.
     */
    private final WifiAgentListener wifiListener = new WifiAgentListener() {
        @Override
        public void wifiStatusChange(WifiStatus preStatus, WifiStatus curStatus) {
            if (wifiAgentListeners != null) {
                // Both the previous and the current status are forwarded, so listeners can react
                // to the transition itself.
                TaskRunner.execute(() -> notifyWifiStatusChange(preStatus, curStatus), "TntAgent-wifiStatusChange");
            }
        }

        @Override
        public void wifiScanFinish() {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyWifiScanFinish(), "TntAgent-wifiScanFinish");
            }
        }

        @Override
        public void wifiConnectFail(Constants.ConnectWifiFailed connectWifiFailedCode) {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyWifiConnectFail(connectWifiFailedCode), "TntAgent-wifiConnectFail");
            }
        }

        @Override
        public void wifiConnected() {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyWifiConnected(), "TntAgent-wifiConnected");
            }
        }

        @Override
        public void wifiDisconnected() {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyWifiDisconnected(), "TntAgent-wifiDisconnected");
            }
        }

        @Override
        public void deviceSwitchBtMode(WifiCloseRsp wifiCloseRsp) {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyDeviceSwitchBtMode(wifiCloseRsp), "TntAgent-deviceSwitchBtMode");
            }
        }

        @Override
        public void clientTips(TipsRsp tipsRsp) {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyClientTips(tipsRsp), "TntAgent-clientTips");
            }
        }

        @Override
        public void clientConnected() {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyClientConnected(), "TntAgent-clientConnected");
            }
        }

        @Override
        public void clientDisconnect() {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyClientDisconnect(), "TntAgent-clientDisconnect");
            }
        }

        @Override
        public void batteryLevelUpdate(boolean isWarning, int level, int state) {
            if (wifiAgentListeners != null) {
                TaskRunner.execute(() -> notifyBatteryLevelUpdate(isWarning, level, state), "TntAgent-batteryLevelUpdate");
            }
        }

        // The notify helpers test the list again because they run later through TaskRunner; by
        // then destroy may have set the list to null.
        private void notifyBatteryLevelUpdate(boolean isWarning, int level, int state) {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        // level and state are passed through unchanged. isWarning lets the
                        // listener tell a warning report from a routine update.
                        deliver(() -> listener.batteryLevelUpdate(isWarning, level, state), "batteryLevelUpdate");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                TntBleLog.w("TntAgent", e, "TntAgent-batteryLevelUpdate-" + isWarning + "-" + level + "-" + state);
            }
        }

        private void notifyClientConnected() {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.clientConnected(), "clientConnected");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                // The outer catch covers only failures around the loop; each listener call is
                // guarded by deliver.
                TntBleLog.w("TntAgent", e, "TntAgent-clientConnected-");
            }
        }

        private void notifyClientDisconnect() {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.clientDisconnect(), "clientDisconnect");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                TntBleLog.w("TntAgent", e, "TntAgent-clientDisconnect-");
            }
        }

        private void notifyClientTips(TipsRsp rsp) {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.clientTips(rsp), "clientTips");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                // The tips response is appended to the log tag, so a failed delivery can be
                // matched to the message that caused it.
                TntBleLog.w("TntAgent", e, "TntAgent-clientTips-" + rsp);
            }
        }

        private void notifyDeviceSwitchBtMode(WifiCloseRsp wifiCloseRsp) {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.deviceSwitchBtMode(wifiCloseRsp), "deviceSwitchBtMode");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                TntBleLog.w("TntAgent", e, "TntAgent-deviceSwitchBtMode-" + wifiCloseRsp);
            }
        }

        private void notifyWifiConnectFail(Constants.ConnectWifiFailed connectWifiFailedCode) {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        // The failure code goes to every listener even after one of them throws,
                        // since deliver catches per call.
                        deliver(() -> listener.wifiConnectFail(connectWifiFailedCode), "wifiConnectFail");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                TntBleLog.w("TntAgent", e, "TntAgent-wifiConnectFail-" + connectWifiFailedCode);
            }
        }

        private void notifyWifiDisconnected() {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.wifiDisconnected(), "wifiDisconnected");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                TntBleLog.w("TntAgent", e, "TntAgent-wifiDisconnected-");
            }
        }

        private void notifyWifiConnected() {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.wifiConnected(), "wifiConnected");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                TntBleLog.w("TntAgent", e, "TntAgent-wifiConnected-");
            }
        }

        private void notifyWifiScanFinish() {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.wifiScanFinish(), "wifiScanFinish");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                TntBleLog.w("TntAgent", e, "TntAgent-wifiScanFinish-");
            }
        }

        private void notifyWifiStatusChange(WifiStatus preStatus, WifiStatus curStatus) {
            try {
                if (wifiAgentListeners != null) {
                    List<WifiAgentListener> safeList = new ArrayList<>(wifiAgentListeners);
                    for (WifiAgentListener listener : safeList) {
                        deliver(() -> listener.wifiStatusChange(preStatus, curStatus), "wifiStatusChange");
                    }
                    safeList.clear();
                }
            } catch (Exception e) {
                // Only the previous status is put in the log tag on failure.
                TntBleLog.w("TntAgent", e, "TntAgent-wifiStatusChange-" + preStatus);
            }
        }
    };

    /** Calls one listener; an exception from it is only logged, so the caller's loop goes on to the rest. */
    private static void deliver(Runnable call, String event) {
        // Only Exception is caught. An Error thrown by a listener escapes both this and the
        // callers' catch blocks, which also catch only Exception.
        try {
            call.run();
        } catch (Exception e) {
            TntBleLog.w("TntAgent", e, "TntAgent-" + event);
        }
    }

    /**
     * Runs as a TaskRunner task queued by bleConnectFail, after the failed agent has been removed.
     * It tests the list for null again, as destroy may have run in between.
     */
    private void notifyBleConnectFail(String sn, Constants.ConnectBleFailed connectBleFailedCode) {
        try {
            if (bleAgentListeners != null) {
                List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                for (BleAgentListener listener : safeList) {
                    deliver(() -> listener.bleConnectFail(sn, connectBleFailedCode), "bleConnectFail");
                }
                safeList.clear();
            }
        } catch (Exception e) {
            TntBleLog.w("TntAgent", e, "TntAgent-bleConnectFail-" + connectBleFailedCode);
        }
    }

    /**
     * Queued by btStatusChange after the bookkeeping for the new status is done. The status value
     * appears in the log tag if the fan-out fails.
     */
    private void notifyBtStatusChange(String sn, BluetoothStatus btStatus) {
        try {
            if (bleAgentListeners != null) {
                List<BleAgentListener> safeList = new ArrayList<>(bleAgentListeners);
                for (BleAgentListener listener : safeList) {
                    deliver(() -> listener.btStatusChange(sn, btStatus), "btStatusChange");
                }
                safeList.clear();
            }
        } catch (Exception e) {
            TntBleLog.w("TntAgent", e, "TntAgent-btStatusChange-" + btStatus);
        }
    }

    /**
     * Adding monitoring events
     *
     * @param listener Monitor event listener
     * @return Whether the addition is successful
     */
    public boolean addBleAgentListeners(BleAgentListener listener) {
        // The list is created on first use. ArrayList allows duplicates, so adding the same
        // listener twice makes it called twice per event. The result is ArrayList.add's, which for
        // an ArrayList is always true.
        if (bleAgentListeners == null) {
            bleAgentListeners = new ArrayList<>();
        }
        return bleAgentListeners.add(listener);
    }

    public boolean addWifiAgentListeners(WifiAgentListener listener) {
        if (wifiAgentListeners == null) {
            wifiAgentListeners = new ArrayList<>();
        }
        return wifiAgentListeners.add(listener);
    }

    /**
     * Empties the list but keeps the object, unlike destroy, which also sets it to null.
     */
    public void clearBleAgentListeners() {
        if (bleAgentListeners == null) return;
        bleAgentListeners.clear();
    }

    public void clearWifiAgentListeners() {
        if (wifiAgentListeners == null) return;
        wifiAgentListeners.clear();
    }

    /**
     * Release all resources (including BLE/WIFI etc.). Do not use if not necessary
     */
    public void destroy() {
        // Tear-down order: the candidate, then every connected agent, then the current agent, then
        // Wi-Fi, then the listener lists. After that, no event can reach a listener.
        logMessage("--- onDestroy ---");
        if (newBleAgentCandidate != null) {
            newBleAgentCandidate.destroy();
        }
        newBleAgentCandidate = null;
        if (bleAgents.size() > 0) {
            for (IBleAgent agent : bleAgents) {
                agent.destroy();
            }
            bleAgents.clear();
        }
        if (currentBleAgent != null) {
            currentBleAgent.destroy();
        }
        currentBleAgent = null;
        if (wifiAgent != null) {
            wifiAgent.destroy();
        }
        wifiAgent = null;
        if (bleAgentListeners != null)
            bleAgentListeners.clear();
        bleAgentListeners = null;

        if (wifiAgentListeners != null)
            wifiAgentListeners.clear();
        wifiAgentListeners = null;

        // With the instance cleared, a later init builds a fresh agent. The four audio fields
        // return to their defaults, while the server flag keeps its value.
        instance = null;
        OPUS_CHANNEL = 1;
        OPUS_FRAME_SIZE = 80;
        isNoNsAgc = false;
        isOggAudio = false;
    }

    public IBleAgent getBleAgent() {
        // Returns null after destroy.
        return currentBleAgent;
    }

    /**
     * Get BleAgent array, including all sn connected to BLE
     *
     * @return BleAgent array
     */
    public ArrayList<IBleAgent> getBleAgentArr() {
        // The live internal list, not a copy; changing it changes what switchBleAgent and switchTo
        // can select.
        return bleAgents;
    }

    public String getToken() {
        return AuthManager.getInstance().getToken();
    }

    public IWifiAgent getWiFiAgent() {
        return wifiAgent;
    }

    /**
     * Create a new BleAgent, but switching it from connected is not supported
     *
     * @return an Idle Bleagent
     */
    public IBleAgent newBleAgent() {
        // If the current agent is idle, it is returned as is instead of making a new one.
        // Otherwise a new candidate is made and wired, and it replaces any earlier candidate. It
        // joins bleAgents only once it reports CONNECTED.
        if (!currentBleAgent.isBtConnected()) return currentBleAgent;
        newBleAgentCandidate = new BleAgentImpl(appContext, appKey);
        newBleAgentCandidate.setServiceListener(bleListener);
        return newBleAgentCandidate;
    }

    /**
     * Removes listening events
     *
     * @param listener Monitor event listener
     * @return Whether to remove the listener
     */
    public boolean removeBleAgentListeners(BleAgentListener listener) {
        // With no list yet, this returns true as if removal succeeded. Otherwise it returns
        // ArrayList.remove's result: false if the listener was not registered, and only the first
        // of any duplicates is removed.
        if (bleAgentListeners == null) return true;
        return bleAgentListeners.remove(listener);
    }

    public boolean removeWifiAgentListeners(WifiAgentListener listener) {
        if (wifiAgentListeners == null) return true;
        return wifiAgentListeners.remove(listener);
    }

    /**
     * Switch the next BLE connection to be processed
     */
    public void switchBleAgent() {
        // Does nothing while the current agent is connected. Otherwise it takes the newest entry
        // and copies its audio settings into the static fields. Example: bleAgents [A, B] and
        // current C idle gives current B, and if B reports 2 channels, OPUS_CHANNEL 2 and
        // OPUS_FRAME_SIZE 160. With an empty list the current agent is unchanged.
        if (currentBleAgent.isBtConnected()) return; //return if current is connected

        if (bleAgents.size() > 0) {
            currentBleAgent = bleAgents.get(bleAgents.size() - 1);
            applyAudioParams();
        }
    }

    /**
     * Switch to a BLE connection to be processed
     */
    public void switchTo(int index) {
        // Only the upper bound is tested, so an index at or past the size is ignored, while a
        // negative index reaches get and throws IndexOutOfBoundsException. Unlike switchBleAgent,
        // this does not apply the agent's audio settings.
        if (index >= bleAgents.size()) return;
        currentBleAgent = bleAgents.get(index);
    }

    public void tryCheckCustomer() {
        // Hands checkCustomer to TaskRunner under a fixed label; the constructor calls this, and
        // callers may repeat it.
        TaskRunner.execute(this::checkCustomer, "tryCheckCustomer");
    }

    private void removeBleAgentBySerial(String serial) {
        // Walks backward so remove(i) never shifts an entry not yet visited, and each match is
        // destroyed before it is removed. Example: [A sn1, B sn2] with sn1 removed leaves [B]. If
        // B was current, it is kept unless one of the checks below replaces it.
        for (int i = bleAgents.size() - 1; i >= 0; --i) {
            if (bleAgents.get(i).getSerialNumber() == serial) {
                bleAgents.get(i).destroy();
                bleAgents.remove(i);
            }
        }
        // A fresh idle current agent replaces the old one if it is null or destroyed, the list is
        // now empty, it carries the removed serial, or its serial is empty. Callers then run
        // switchBleAgent, which moves off this idle agent onto the newest listed one when any
        // remain.
        if (currentBleAgent == null ||
                currentBleAgent.isDestroy() ||
                bleAgents.isEmpty() ||
                currentBleAgent.getSerialNumber() == serial ||
                currentBleAgent.getSerialNumber().isEmpty()) {
            currentBleAgent = new BleAgentImpl(appContext, appKey);
            currentBleAgent.setServiceListener(bleListener);
        }
    }

    /**
     * Switch to a BLE connection to be processed
     *
     * @param sn sn of the device
     */
    public void switchTo(String sn) {
        // Matches with equals, and the first match wins. An unknown serial leaves the current
        // agent unchanged, and audio settings are not reapplied.
        for (IBleAgent agent : bleAgents) {
            if (agent.getSerialNumber().equals(sn)) {
                currentBleAgent = agent;
                break;
            }
        }
    }

    private void checkCustomer() {
        // The result is only logged on failure, with the app key. Nothing here blocks or reverses
        // construction.
        boolean result = AuthManager.getInstance().authorizeCustomer(appContext, appKey);
        if (!result) {
            TntBleLog.e("TntAgent", "!!!checkCustomer fail :" + appKey);
        }
    }

    private void logMessage(String message) {
        TntBleLog.i("TntAgent", message);
    }

    private void applyAudioParams() {
        // The frame size is derived as channel count times 80, so 1 channel gives 80 and 2
        // channels give 160. The OPUS_CHANNEL and isNoNsAgc values come straight from the selected
        // agent.
        OPUS_CHANNEL = currentBleAgent.getAudioChannel();
        OPUS_FRAME_SIZE = currentBleAgent.getAudioChannel() * 80;
        isNoNsAgc = currentBleAgent.isNoNsAgc();
        isOggAudio = currentBleAgent.isOggAudio();
    }
}
