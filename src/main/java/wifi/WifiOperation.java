/*
 * Connects the device to one named Wi-Fi network on request and reports connection, loss, timeout,
 * failure, scan completion and Wi-Fi on/off changes to a single WifiListener. connectWifi stores
 * the target SSID, password and security type in fields that the timeout Handler, the
 * NetworkCallback and the BroadcastReceiver all read and clear. From Android 10 (API 29) the
 * connection goes through a WifiNetworkSpecifier request with a platform timeout. Below that, the
 * code checks scan results, adds and enables a WifiConfiguration, and posts a delayed handler
 * message as the timeout. The constructor registers the receiver and a general Wi-Fi request, and
 * release undoes both.
 */
package wifi;

import static android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION;
import static android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION;
import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.torsatec.penblesdk.entity.WifiStatus;
import com.torsatec.penblesdk.utils.TntBleLog;

import app.recorder.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks at most one connection attempt at a time: a non-empty ssid marks a pending or active
 * request, and a networkId other than -1 marks a configuration that this class added through
 * addNetwork.
 */
class WifiOperation {
    /**
     * Stored with surrounding double quotes, so "Lab" is kept as "\"Lab\"", which is the form
     * compared against WifiInfo.getSSID and WifiConfiguration.SSID; empty means no request.
     */
    private String ssid = "";
    /**
     * Only the pre-Android 10 path of connectWifi sets this, and it sets it to a quoted value that
     * is never empty, so the scan receiver reads a non-empty password as a connect still waiting
     * for the target to show up in scan results.
     */
    private String password = "";
    /**
     * 1 is also the reset value; addAndEnableNetwork maps 1 to a PSK configuration, 2 to a WEP-key
     * configuration and any other value to an open one.
     */
    private int securityType = 1;
    private int networkId = -1;
    /**
     * Set on the first matching onAvailable and cleared on loss or Wi-Fi off, so connect and
     * disconnect are each reported once.
     */
    private boolean connected = false;

    private WifiListener listener;
    private Context context;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    // Fires when a pre-Android-10 connection attempt does not complete in time
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The only message sent is what 0, posted by connectWifi below API 29, so arriving
            // here means the timeout elapsed without onAvailable removing it; a request that was
            // already cleared is ignored.
            if (TextUtils.isEmpty(ssid)) {
                logInfo("not wifi connect request ignore");
                return;
            }

            // Drops the configuration this class added so the system stops trying to join it after
            // the timeout.
            if (networkId != -1) {
                wifiManager.removeNetwork(networkId);
                networkId = -1;
            }
            ssid = "";
logInfo("4444444444444");
            password = "";
            securityType = 1;
            if (listener != null) {
                listener.onConnectTimeout();
            }
        }
    };

    /**
     * Shared by the constructor's general Wi-Fi request and connectWifi's specific request, and
     * only one of them is registered at a time; from API 26 its calls are delivered through the
     * handler above.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            WifiInfo wifiInfo = getConnectionInfo();
            logInfo("wifiConnected:" + network + " wifi:" + wifiInfo);
            String ssidNow = wifiInfo.getSSID();
            // onAvailable fires for any Wi-Fi network that matches the active request, so it
            // counts only when the current SSID equals the stored quoted one, e.g. "\"Lab\""
            // against "\"Lab\"".
            if (TextUtils.isEmpty(ssid) || !ssid.equals(wifiInfo.getSSID())) {
                logInfo("curr connected wifi:" + ssidNow + " Mismatch:" + ssid);
                return;
            }

            if (connected) {
                logInfo("isConnected not repeat callback");
                return;
            }

            connected = true;
            // Cancels the pre-Android 10 timeout so handleMessage does not report a timeout after
            // a success.
            handler.removeMessages(0);
            if (!TextUtils.isEmpty(ssid) && listener != null) {
                listener.wifiConnected();
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            logWarn("disconnect:" + network);
            // A loss is reported only after this class has reported the matching connection.
            if (TextUtils.isEmpty(ssid) || !connected) {
                logInfo("not wifi connect request ignore");
                return;
            }

            if (SDK_INT >= 29) {
                // From API 29 the specifier request is bound to this callback, so unregistering it
                // drops that request, and nothing is registered again until the next connectWifi.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }

            if (networkId != -1) {
                logInfo("removeOldNetwork(" + networkId + ") result：" + wifiManager.removeNetwork(networkId));
                networkId = -1;
            }

            connected = false;
            ssid = "";
logInfo("55555555555555");
            password = "";
            securityType = 1;
            if (listener != null) {
                listener.wifiDisconnected();
            }
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            // From API 29 this runs when the timed specifier request ends without a network; it
            // only clears the stored request and does not call the listener.
            if (SDK_INT >= 29) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                if (!TextUtils.isEmpty(ssid)) {
                    ssid = "";
                    password = "";
                    securityType = 1;
                }
            } else {
                logWarn("wifi connect timeout,onUnavailable");
                if (TextUtils.isEmpty(ssid)) {
                    logInfo("not wifi connect request ignore");
                    return;
                }

                ssid = "";
logInfo("66666666666666");
                password = "";
                securityType = 1;
                networkId = -1;
                handler.removeMessages(0);
                // Below API 29 the request that reported unavailable is no longer active, so
                // requestWifiNetwork registers the callback again before the timeout is reported.
                requestWifiNetwork();
                if (listener != null) {
                    listener.onConnectTimeout();
                }
            }
        }
    };

    /**
     * Handles the two broadcasts registered in the constructor; listener calls go out through
     * TaskRunner.execute under a task name instead of being made inside onReceive.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WifiStatus status = WifiStatus.findStatus(intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                // Any state other than ON or TURNING_ON, such as off, turning off or unknown, ends
                // the current attempt and removes the added configuration.
                if (WifiStatus.ON != status && WifiStatus.TURNING_ON != status) {
                    if (networkId != -1) {
                        logInfo("removeOldNetwork(" + networkId + ") result：" + wifiManager.removeNetwork(networkId));
                        networkId = -1;
                    }

                    if (!TextUtils.isEmpty(ssid)) {
                        ssid = "";
                        connected = false;
                        handler.removeMessages(0);
logInfo("7777777777777");
                        password = "";
                        securityType = 1;
                        if (listener != null) {
                            TaskRunner.execute(() -> notifyWifiDisconnected(),"WIFI_STATE_CHANGED_ACTION_wifiDisconnected");
                        }
                    }
                }

                WifiStatus statusPre = WifiStatus.findStatus(intent.getIntExtra(
                        WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                logInfo("Wifi State Change state:" + status + " statePre:" + statusPre);
                if (listener != null) {
                    TaskRunner.execute(() -> notifyWifiStateChanged(status, statusPre),"WIFI_STATE_CHANGED_ACTION");
                }
            } else if (SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                logInfo("---wifiScanFinish---");
                // Scans are acted on only while no configuration has been added yet. An empty
                // password means no pre-Android 10 connect is waiting, so the scan is reported as
                // finished. Otherwise, if the target is visible, the code adds and enables the
                // configuration; if not, it scans again. The loop ends when the target appears, or
                // when the timeout handler clears password so later scans are reported as plain
                // finishes.
                if (networkId == -1) {
                    if (password.isEmpty()) {
                        if (listener != null) {
                            TaskRunner.execute(() -> notifyScanFinish(),"SCAN_RESULTS_AVAILABLE_ACTION");
                        }
                    } else {
                        if (checkSsidInScanResults()) {
                            if (!addAndEnableNetwork()) {
                                TaskRunner.execute(() -> notifyConnectFail(),"SCAN_RESULTS_AVAILABLE_ACTION.wifiConnectFail");
                            }
                        } else {
                            startScan();
                        }
                    }
                }
            }
        }

        private void notifyWifiDisconnected() {
            listener.wifiDisconnected();
        }

        private void notifyWifiStateChanged(WifiStatus status, WifiStatus statusPre) {
            listener.onWifiStateChanged(status, statusPre);
        }

        private void notifyScanFinish() {
            listener.wifiScanFinish();
        }

        private void notifyConnectFail() {
            listener.onConnectFailed();
        }
    };

    /**
     * The receiver is registered on the application context, and release unregisters from that
     * same context; the general request is registered first, so networkCallback is active before
     * any connectWifi.
     */
    WifiOperation(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        requestWifiNetwork();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WIFI_STATE_CHANGED_ACTION);
        filter.addAction(SCAN_RESULTS_AVAILABLE_ACTION);
        context.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    private boolean hasWifiPermissions() {
        // Below API 23 permissions are granted at install time, so they are treated as held;
        // otherwise both CHANGE_WIFI_STATE and INTERNET must be granted.
        if (SDK_INT < 23) return true;
        int changeWifiStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE);
        int internetPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET);
        return (changeWifiStatePermission == PackageManager.PERMISSION_GRANTED)
                && (internetPermission == PackageManager.PERMISSION_GRANTED);
    }

    // Requests any Wi-Fi network, without requiring internet access
    private void requestWifiNetwork() {
        // Without the permissions no callback is registered, and connectWifi's later unregister
        // call then takes its IllegalArgumentException branch.
        if (!hasWifiPermissions()) return;
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The overload that takes a Handler exists from API 26 onward.
        if (SDK_INT >= 26) {
            connectivityManager.requestNetwork(builder.build(), networkCallback, handler);
        } else {
            connectivityManager.requestNetwork(builder.build(), networkCallback);
        }
    }

    WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    List<ScanResult> getScanResultList() {
        // Returns a new list, which is empty when Wi-Fi is off or there is no WifiManager, so
        // checkSsidInScanResults can simply report no match.
        List<ScanResult> resultList = new ArrayList<>();
        if (wifiManager != null && isWifiEnabled()) {
            resultList.addAll(wifiManager.getScanResults());
        }
        return resultList;
    }

    WifiStatus getWifiState() {
        return WifiStatus.findStatus(wifiManager.getWifiState());
    }

    boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    boolean startScan() {
        // Returns false without scanning when Wi-Fi is disabled; otherwise the results arrive
        // later through the SCAN_RESULTS_AVAILABLE broadcast.
        if (!isWifiEnabled()) {
            return false;
        }
        logInfo("wifiManager.startScan");
        return wifiManager.startScan();
    }

    void release() {
        // The receiver is unregistered first so a late scan broadcast cannot add a configuration
        // again during teardown; each unregister is wrapped because it throws when nothing is
        // registered.
        try {
            context.getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        disconnect2();
        handler.removeMessages(0);
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes only a configuration this class added; returns false when none is recorded.
     */
    boolean disconnect2() {
        boolean result = false;
        if (-1 != networkId) {
            result = wifiManager.removeNetwork(networkId);
            logInfo("disconnect(" + networkId + ") result：" + result);
            networkId = -1;
        }
        return result;
    }

    /**
     * Expects ssid, password and securityType to have been set by connectWifi. Each loop removes
     * the first saved configuration whose SSID matches, so the configuration built below is the
     * one the system joins.
     */
    private boolean addAndEnableNetwork() {
        logInfo("start connectWifi");
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : list) {
            if (config.SSID.equals(ssid)) {
                logInfo("removeRememberedNetwork(" + config.networkId + ") result:"
                        + wifiManager.removeNetwork(config.networkId));
                break;
            }
        }
        for (WifiConfiguration config : list) {
            if (config.SSID.equals(ssid)) {
                logInfo("removeOldNetwork(" + config.networkId + ") result："
                        + wifiManager.removeNetwork(config.networkId));
                break;
            }
        }

        WifiConfiguration newConfig = new WifiConfiguration();
        // The bit sets are cleared so only the flags chosen for the security type below are set.
        newConfig.allowedAuthAlgorithms.clear();
        newConfig.allowedGroupCiphers.clear();
        newConfig.allowedKeyManagement.clear();
        newConfig.allowedPairwiseCiphers.clear();
        newConfig.allowedProtocols.clear();
        newConfig.SSID = ssid;
        switch (securityType) {
            // The password is already wrapped in quotes, which is the form WifiConfiguration
            // expects for an ASCII passphrase or key.
            case 1:
                newConfig.preSharedKey = password;
                newConfig.hiddenSSID = true;
                newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newConfig.status = WifiConfiguration.Status.ENABLED;
                break;
            case 2:
                newConfig.hiddenSSID = true;
                newConfig.wepKeys[0] = password;
                newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            // Any type other than 1 or 2 produces an open network with no key.
            default:
                newConfig.wepKeys[0] = "";
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                newConfig.wepTxKeyIndex = 0;
                newConfig.priority = 20000;
                break;
        }
        int netId = wifiManager.addNetwork(newConfig);
        // A negative id means addNetwork failed; the request is cleared and the timeout cancelled
        // so the handler does not also report a timeout, and the scan receiver turns the false
        // result into onConnectFailed.
        if (netId < 0) {
            ssid = "";
logInfo("22222222");
            password = "";
            securityType = 1;
            logWarn("add wifi config fail:" + netId);
            handler.removeMessages(0);
            return false;
        }

        // Stored before enabling so disconnect2 and release can remove it; passing true to
        // enableNetwork asks the system to prefer this network over others.
        networkId = netId;
        boolean isEnableOk = wifiManager.enableNetwork(netId, true);
        if (!isEnableOk) {
            ssid = "";
logInfo("33333333");
            password = "";
            securityType = 1;
            networkId = -1;
            handler.removeMessages(0);
        }

        return isEnableOk;
    }

    /**
     * Keeps one listener and replaces any earlier one.
     */
    void setListener(WifiListener listener) {
        this.listener = listener;
    }

    boolean setWifiEnabled(boolean enable) {
        return wifiManager.setWifiEnabled(enable);
    }

    /**
     * timeOut is in milliseconds on both paths. The method returns true once a request is issued;
     * below API 29, when the target is already visible, it returns the add-and-enable result
     * instead.
     */
    boolean connectWifi(String ssid, String password, int type, int timeOut) {
        logInfo("connectWifi ssid:" + ssid + " passWord:***" + " connectTimeout:" + timeOut);
        // A callback is registered once at a time: the request made by the constructor or an
        // earlier call is released first. From Android 10 the request below takes its place.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException ex) {
            logInfo("networkCallback was released already");
        }
        if (SDK_INT < 29) {
            requestWifiNetwork();
        }
        // For example, "Lab" is stored as "\"Lab\"" so it compares equal to WifiInfo and scan
        // SSIDs wrapped the same way.
        this.ssid = "\"" + ssid + "\"";
logInfo("1111111111");
        if (SDK_INT >= 29) {
            WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid);
            // A type outside 1 to 4 leaves the specifier with only the SSID, which requests an
            // open network; on this path password is not stored, so it stays empty.
            switch (type) {
                case 1:
                    wifiNetworkSpecifierBuilder.setWpa2Passphrase(password);
                    break;
                case 2:
                    WifiEnterpriseConfig wpa2EnterpriseConfig = new WifiEnterpriseConfig();
                    wpa2EnterpriseConfig.setPassword(password);
                    wifiNetworkSpecifierBuilder.setWpa2EnterpriseConfig(wpa2EnterpriseConfig);
                    break;
                case 3:
                    wifiNetworkSpecifierBuilder.setWpa3Passphrase(password);
                    break;
                case 4:
                    WifiEnterpriseConfig wpa3EnterpriseConfig = new WifiEnterpriseConfig();
                    wpa3EnterpriseConfig.setPassword(password);
                    wifiNetworkSpecifierBuilder.setWpa3EnterpriseConfig(wpa3EnterpriseConfig);
                    break;
            }
            WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();
            // If no matching network appears within timeOut milliseconds, onUnavailable is called,
            // and callbacks are delivered through the handler.
            connectivityManager.requestNetwork(networkRequest, networkCallback, handler, timeOut);
        } else {
            this.password = "\"" + password + "\"";
            securityType = type;
            // Below API 29 the timeout is the delayed message 0 handled above; if the target is
            // not visible yet, a scan is started and the receiver continues the connect when
            // results arrive.
            handler.sendEmptyMessageDelayed(0, timeOut);
            if (checkSsidInScanResults()) {
                return addAndEnableNetwork();
            } else {
                startScan();
            }
        }
        return true;
    }

    private boolean checkSsidInScanResults() {
        // Each scan SSID is wrapped in quotes before the comparison, so a scan entry "Lab" matches
        // the stored "\"Lab\""; an empty list gives false.
        List<ScanResult> results = getScanResultList();
        logInfo("checkWiFiResult.list.size:" + results.size());
        for (ScanResult scanResult : results) {
            if (ssid.equals("\"" + scanResult.SSID + "\"")) {
                logInfo("checkWifiResult Pass");
                return true;
            }
        }
        logInfo("checkWifiResult Fail");
        return false;
    }

    private void logInfo(String message) {
        TntBleLog.i("WifiOperation", message);
    }

    private void logWarn(String message) {
        TntBleLog.w("WifiOperation", message);
    }

    /**
     * Called either from the network callback and timeout handler directly, or from TaskRunner
     * tasks started by the broadcast receiver.
     */
    interface WifiListener {
        void wifiDisconnected();

        void wifiConnected();

        void wifiScanFinish();

        void onConnectFailed();

        void onConnectTimeout();

        void onWifiStateChanged(WifiStatus status, WifiStatus statusPre);
    }
}
