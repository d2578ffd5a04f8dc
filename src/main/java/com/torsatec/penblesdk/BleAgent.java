/*
 * Acts as a process-wide singleton bridge between the core BLE agent and any number of app
 * listeners. init builds the core agent with the given context and tag and registers the private
 * listener field as its service listener. Each callback the core agent makes on that field is
 * wrapped in a Runnable and handed to i.a. When that Runnable runs, it copies the current listener
 * list and forwards the event to each entry. The static agent and instance stay null until init
 * runs and are cleared again by destroy, after which a new init builds a fresh core agent.
 */
package com.torsatec.penblesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.torsatec.penblesdk.core.IAgent;
import com.torsatec.penblesdk.core.a;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;
import com.torsatec.penblesdk.utils.TntBleLog;
import com.torsatec.penblesdk.utils.i;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙硬件代理。
 * 这个类的作用，就是对外提供触发和对内接收到的消息的泄洪口。
 */
public class BleAgent {

    /**
     * Used as the log tag and as the prefix of every task name and log message, for example
     * "BleAgent-scanFail".
     */
    private static final String TAG = "BleAgent";

    /**
     * Static so getAgent can return it without an instance; assigned only in the constructor and
     * nulled by destroy.
     */
    private static IAgent agent;
    /**
     * Set by init at most once per init/destroy cycle; getInstant returns null outside that cycle.
     */
    @SuppressLint("StaticFieldLeak")
    private static BleAgent instance;

    /**
     * Created lazily by the first addBleAgentListeners call; null means nothing has been added yet
     * or destroy has run, and every dispatch method then does nothing.
     */
    private List<BleAgentListener> listeners;
    /**
     * Only this object is registered with the core agent. Every method repeats one pattern: check
     * the list, post a Runnable through i.a under the name TAG plus the method name, then copy the
     * list and call the same method on each entry.
     */
    private BleAgentListener listener = new BleAgentListener() {
        @Override
        public void sendMoreFailDisconnect() {
            // Skips posting a task at all when no listener list exists yet.
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from one listener is logged, never rethrown, and delivery
                        // continues with the listeners after it in the copy.
                        try {
                            // The field is read again when the task runs, not when it is posted,
                            // so destroy nulling it in between leaves nothing to deliver, and
                            // listeners added in between still receive the event.
                            if (null != listeners) {
                                // Iterating a copy lets a listener add or remove listeners inside
                                // its own callback without disturbing this loop.
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.sendMoreFailDisconnect();
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-sendMoreFailDisconnect", e);
                                    }
                                }
                                // Empties only the local copy; the registered list is unchanged.
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            // Catches failures outside the per-listener calls, such as an error
                            // while copying the list.
                            TntBleLog.w(TAG, TAG + "-sendMoreFailDisconnect", e);
                        }
                    }
                }, TAG + "-sendMoreFailDisconnect");
            }
        }

        // The scanned device is captured as a final parameter, so every listener receives the same
        // object that arrived with this callback.
        @Override
        public void scanBaleDeviceReceiver(@NonNull final BleDevice device) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.scanBaleDeviceReceiver(device);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-scanBaleDeviceReceiver", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            // The outer failure log also includes the device's string form, while
                            // the per-listener log above carries only the method name.
                            TntBleLog.w(TAG, TAG + "-scanBaleDeviceReceiver-" + device, e);
                        }
                    }
                }, TAG + "-scanBaleDeviceReceiver");
            }
        }

        // Forwards the scan failure reason unchanged to each listener.
        @Override
        public void scanFail(@NonNull final Constants.ScanFailed reason) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.scanFail(reason);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-scanFail", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-scanFail-" + reason, e);
                        }
                    }
                }, TAG + "-scanFail");
            }
        }

        // Relays the Bluetooth on/off status passed in by the core agent.
        @Override
        public void btStatusChange(@NonNull final BluetoothStatus newStatus) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.btStatusChange(newStatus);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-btStatusChange", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-btStatusChange-" + newStatus, e);
                        }
                    }
                }, TAG + "-btStatusChange");
            }

        }

        // Forwards the connection failure reason unchanged; the outer log line appends the reason
        // for diagnosis.
        @Override
        public void bleConnectFail(@NonNull final Constants.ConnectBleFailed reason) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.bleConnectFail(reason);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-bleConnectFail", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-bleConnectFail-" + reason, e);
                        }
                    }
                }, TAG + "-bleConnectFail");
            }
        }

        // Delivers the record-start response object as received from the core agent.
        @Override
        public void deviceOpRecordStart(@NonNull final RecordStartRsp rsp) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.deviceOpRecordStart(rsp);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-deviceOpRecordStart", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-deviceOpRecordStart-" + rsp, e);
                        }
                    }
                }, TAG + "-deviceOpRecordStart");
            }
        }

        // The long value max is passed through to each listener unchanged; the outer log line
        // appends it.
        @Override
        public void handshakeWaitSure(final long max) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.handshakeWaitSure(max);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-handshakeWaitSure", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-handshakeWaitSure-" + max, e);
                        }
                    }
                }, TAG + "-handshakeWaitSure");
            }
        }

        // Delivers the record-stop response object in the same way as the record-start response.
        @Override
        public void deviceOpRecordStop(@NonNull final RecordStopRsp rsp) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.deviceOpRecordStop(rsp);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-deviceOpRecordStop", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-deviceOpRecordStop-" + rsp, e);
                        }
                    }
                }, TAG + "-deviceOpRecordStop");
            }
        }

        // Delivers the storage response object unchanged to every listener in the copy.
        @Override
        public void deviceOpStorageRsp(@NonNull final StorageRsp rsp) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.deviceOpStorageRsp(rsp);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-deviceOpStorageRsp", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-deviceOpStorageRsp-" + rsp, e);
                        }
                    }
                }, TAG + "-deviceOpStorageRsp");
            }
        }

        // Both arguments are forwarded together, but only newMtu appears in the outer failure log,
        // not isOk.
        @Override
        public void mtuChange(final int newMtu, final boolean isOk) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.mtuChange(newMtu, isOk);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-mtuChange", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            // For example, a failure with newMtu 185 is logged with the message
                            // "BleAgent-mtuChange-185".
                            TntBleLog.w(TAG, TAG + "-mtuChange-" + newMtu, e);
                        }
                    }
                }, TAG + "-mtuChange");
            }
        }

        // Relays the device state response to each listener in the copy.
        @Override
        public void deviceStatusRsp(@NonNull final GetStateRsp rsp) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.deviceStatusRsp(rsp);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-deviceStatusRsp", e);
                                    }
                                }
                                listenerList.clear();
                            }

                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-deviceStatusRsp-" + rsp, e);
                        }
                    }
                }, TAG + "-deviceStatusRsp");
            }
        }

        // Relays the firmware update result response to each listener in the copy.
        @Override
        public void deviceFotaResult(@NonNull final AppFotaPushRsp rsp) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);
                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.deviceFotaResult(rsp);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-deviceFotaResult", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-deviceFotaResult-" + rsp, e);
                        }
                    }
                }, TAG + "-deviceFotaResult");
            }
        }

        // Forwards each new RSSI value; a burst of reports posts one task per value.
        @Override
        public void rssiChange(final int rssi) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);

                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.rssiChange(rssi);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-rssiChange", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-rssiChange-" + rssi, e);
                        }
                    }
                }, TAG + "-rssiChange");
            }
        }

        // Forwards the new battery level as given, with no range check or conversion here.
        @Override
        public void batteryLevelUpdate(final int newLevel) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);

                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.batteryLevelUpdate(newLevel);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-batteryLevelUpdate", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-batteryLevelUpdate-" + newLevel, e);
                        }
                    }
                }, TAG + "-batteryLevelUpdate");
            }
        }

        // Forwards the charging flag; the outer log line appends true or false.
        @Override
        public void chargingStatusChange(final boolean isCharging) {
            if (null != listeners) {
                i.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != listeners) {
                                List<BleAgentListener> listenerList = new ArrayList<>(listeners);

                                for (BleAgentListener listener : listenerList) {
                                    try {
                                        listener.chargingStatusChange(isCharging);
                                    } catch (Exception e) {
                                        TntBleLog.w(TAG, TAG + "-chargingStatusChange", e);
                                    }
                                }
                                listenerList.clear();
                            }
                        } catch (Exception e) {
                            TntBleLog.w(TAG, TAG + "-chargingStatusChange-" + isCharging, e);
                        }
                    }
                }, TAG + "-chargingStatusChange");
            }
        }
    };

    /**
     * Private, so only init creates instances. The core agent is built first and then given the
     * listener field, so events the core agent emits from then on reach this object's dispatch
     * methods. It also overwrites the static agent.
     */
    private BleAgent(@NonNull Context context, @NonNull String tag) {
        agent = new a(context, tag);
        agent.setServiceListener(listener);
    }

    /**
     * Returns the core agent created by init, or null before init and after destroy.
     */
    public static IAgent getAgent() {
        return agent;
    }

    /**
     * Never creates an instance; returns null until init has run.
     */
    public static BleAgent getInstant() {
        return instance;
    }

    /**
     * Double-checked creation: only the first call builds the agent. Later calls return the
     * existing instance and ignore their arguments, so init(ctxB, "b") after init(ctxA, "a") still
     * uses ctxA and tag "a".
     */
    @NonNull
    public static BleAgent init(@NonNull Context context, @NonNull String tag) {
        if (null == instance) {
            synchronized (BleAgent.class) {
                if (null == instance) {
                    instance = new BleAgent(context, tag);
                }
            }
        }
        return instance;
    }

    /**
     * 添加BLE设备状态消息监听器
     *
     * @param listener BLE设备状态消息监听器
     * @return 如果添加成功。则返回true, 否则返回false.
     */
    public boolean addBleAgentListeners(BleAgentListener listener) {
        // Lazy creation; after destroy the next add starts a new empty list.
        if (null == listeners) {
            listeners = new ArrayList<>();
        }
        // ArrayList accepts duplicates, so adding the same listener twice makes it receive each
        // event twice. ArrayList.add returns true, so this returns true.
        return listeners.add(listener);
    }

    /**
     * 清空所有BLE设备监听器
     */
    public void clearBleAgentListeners() {
        // With no list yet there is nothing to clear; otherwise the list object is kept and only
        // emptied, so later adds reuse it.
        if (null == listeners) {
            return;
        }
        listeners.clear();
    }

    /**
     * Order matters. The core agent is destroyed through the static reference before that
     * reference is nulled. The list is emptied and dropped, so tasks still waiting in i.a find it
     * null and deliver nothing. Nulling instance lets the next init build everything again.
     */
    public void destroy() {
        log("--- onDestroy ---");
        agent.destroy();
        if (null != listeners) {
            listeners.clear();
        }
        listeners = null;
        agent = null;
        instance = null;
    }

    /**
     * 移除BLE设备状态消息监听器
     *
     * @param listener BLE设备状态消息监听器
     * @return 如果移除成功，则返回true, 否则返回false；尚未添加过监听器时也返回true.
     */
    public boolean removeBleAgentListeners(BleAgentListener listener) {
        // Matches the Javadoc: with no list ever created, removal reports true even though nothing
        // was removed.
        if (null == listeners) {
            return true;
        }
        // ArrayList.remove drops only the first equal entry, so a listener added twice needs two
        // removals before it stops receiving events.
        return listeners.remove(listener);
    }

    /**
     * Writes at info level under TAG; only destroy uses it here.
     */
    private void log(String message) {
        TntBleLog.i(TAG, message);
    }
}
