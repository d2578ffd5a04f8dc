/*
 * Finds nearby recording pens over Bluetooth LE, lists them, connects to the one the user taps,
 * and handles everything that follows a connection. Scanning starts only after storage and
 * location permissions are granted: initBT installs a name scan filter and one SDK listener. That
 * listener forwards scan hits, status changes and failures to myHandler, which runs them on the
 * main thread; battery and record-button events go straight to EventBus. A successful connection
 * saves the device, asks the server for pen firmware info and binds the device, then closes the
 * screen. Failures are retried up to three times, and a disconnect can start an auto-reconnect
 * scan. That scan looks for the last saved MAC address, with its state kept in static and App-wide
 * fields.
 */
package com.bralalio.ai.tellador.activity;

import android.Manifest;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.eventbean.RefreshBatteryLevelBean;
import com.bralalio.ai.tellador.eventbean.RefreshBleStatusChangedBean;
import com.bralalio.ai.tellador.eventbean.RefreshPenBtnClickBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecordListBean;
import com.bralalio.ai.tellador.eventbean.RefreshStartAutoConnectBleBean;
import com.bralalio.ai.tellador.eventbean.RefreshUserDurationTimeBean;
import com.bralalio.ai.tellador.request.BindDeviceBean;
import com.bralalio.ai.tellador.response.CheckAppVersionResponseBean;
import com.bralalio.ai.tellador.response.VipInfoBean;
import com.bralalio.ai.tellador.responseImpl.BindDeviceImpl;
import com.bralalio.ai.tellador.responseImpl.CheckAppNewVersionImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipInfoImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BtCloseRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;
import com.torsatec.penblesdk.impl.ble.BleAgentListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PenSearchResultActivity extends BaseActivity implements BindDeviceImpl, CheckAppNewVersionImpl, GetVipInfoImpl {

    /**
     * Message codes handled by myHandler. The values only need to be distinct from one another
     * within this handler.
     */
    public static final int UPDATE_SEARCH_VIEW = 701;//更新搜索界面
    public static final int OTA_UPDATE_MSG = 301;//固件升级结果提示
    public static final int RECONNEXT_RECORD_PEN = 901;//重连录音笔
    public static final int BT_AUTO_TO_CONNECT = 501;//触发蓝牙重连操作查询蓝牙 注意这里不是重这蓝牙

    public static final int BT_CONNECT_FAIL = -100;//连接异常断开
    public static final int BT_CONNECT_RESULT = 1001;//蓝牙连接状态改变

    public static final int REFRESH_RECORD_LIST = 888;//刷新录音笔数据
    /**
     * Adapter over searchResultList. The list only grows, and it changes only on the handler
     * thread, so the adapter and the item click always see the same data.
     */
    private PenSearchResultAdapter penSearchResultAdapter;
    private ListView listView;
    private List<BleDevice> searchResultList = new ArrayList<>();
    private RelativeLayout isSearchingLayout;
    private RelativeLayout searchResultLayout;
    private AnimationDrawable animationDrawable;//搜索蓝牙时的loading动画
    private AnimationDrawable animationDrawableSearching;
    /**
     * Retry counter for BT_CONNECT_FAIL. No shown code resets it, so it counts across every
     * failure this instance handles.
     */
    private int reConnectCnt = 0;//重连次数
    /**
     * Number of scan results seen during an auto-connect scan. It is reset to 0 each time
     * auto-connect starts, and the scan gives up when it passes 10.
     */
    private int autoConnReceiverCnt = 0;

    /**
     * Set from the "closeToMainView" intent extra in initBT. It picks whether the close button
     * opens MainActivity or returns result code 2 to the caller.
     */
    private boolean closeToMainView = false;

    /**
     * Dialogs from requestLocPermission: the first asks for location services, the second for
     * location permission. They are kept as fields so a repeated call does not stack a second copy
     * while one is still showing.
     */
    private CommonAlertDialog commonAlertDialog1;
    private CommonAlertDialog commonAlertDialog2;

    @Override
    protected void onResume() {
        super.onResume();
        // animationDrawable is only set in initBT, so this skips scanning until permissions are
        // granted and the filter and listener are installed. onDestroy nulls it again.
        if (animationDrawable != null) {
            App.getBleAgent().scanBle(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is restarted in onResume once initBT has run.
        App.getBleAgent().scanBle(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_search_result);
        // Registered before init and requestPermission, because initBT can post and receive
        // events. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        init();
        // Starts initBT at once if all four permissions are already held. Otherwise initBT runs
        // from onRequestPermissionsResult.
        requestPermission();
    }

    private void init() {
        isSearchingLayout = (RelativeLayout) findViewById(R.id.layout_is_searching);
        searchResultLayout = (RelativeLayout) findViewById(R.id.layout_pen_search_result);
        listView = (ListView) findViewById(R.id.list_view);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 2 is the same code set after a successful connection, so the caller
                // gets 2 either way and cannot tell the two apart by the code alone.
                if (closeToMainView) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                } else {
                    setResult(2);
                    finish();
                }
            }
        });

        penSearchResultAdapter = new PenSearchResultAdapter(this);
        listView.setAdapter(penSearchResultAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("PenBle", "connectionBLE:" + App.getUserInfoData(getApplicationContext()).getId());
                // Scanning is stopped before connecting so the scanner and the connection attempt
                // do not run at the same time. The tapped device is stored in
                // App.currChooseBleDevice because the retry and auto-reconnect paths connect to it
                // again.
                App.getBleAgent().scanBle(false);
                App.getBleAgent().connectionBLE(searchResultList.get(i), App.getUserInfoData(getApplicationContext()).getId(), null, null);
                Log.i("PenBle", "click ble:" + searchResultList.get(i).getMacAddress());
                App.currChooseBleDevice = searchResultList.get(i);
                // Makes a later DISCONNECTED or OFF status schedule BT_AUTO_TO_CONNECT.
                autoConnIsOpen = true;
            }
        });
        findViewById(R.id.tv_no_find_pen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a separate screen and leaves this one running.
                startActivity(new Intent(getApplicationContext(), PenSearchNothingActivity.class));
            }
        });
    }

    private void initBT() {
        ImageView iv_loading = findViewById(R.id.iv_loading);
        // Both backgrounds are cast to AnimationDrawable, so the layout must give these views
        // animation-list drawables, or the cast throws.
        animationDrawable = (AnimationDrawable) iv_loading.getBackground();
        animationDrawable.start();
        ImageView helpImage4 = (ImageView) findViewById(R.id.help_image_4);
        animationDrawableSearching = (AnimationDrawable) helpImage4.getBackground();
        animationDrawableSearching.start();

        // Makes sure a directory exists at this external storage path. If a plain file has the
        // same name, it is deleted so mkdirs can make the directory. mkdirs does nothing when the
        // directory already exists.
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen";
        File file = new File(externalPath);
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
                file.mkdirs();
            }
        } else {
            file.mkdirs();
        }

        //蓝牙扫描过滤
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("墨案AI录音笔").build();
        //设置过滤
        App.getBleAgent().clearScanFilter();
        App.getBleAgent().addScanFilter(scanFilter);

        // Clears every listener already on the shared agent, so from here on only this activity's
        // listener gets SDK callbacks.
        App.getAgentInstant().clearBleAgentListeners();
        App.getAgentInstant().addBleAgentListeners(new BleAgentListener() {
            @Override
            public void scanFail(Constants.ScanFailed errType) {
            }

            @Override
            public void btStatusChange(String addr, BluetoothStatus bluetoothStatus) {
                Log.d("PenBle", "addBleAgentListeners .btStatusChange:" + bluetoothStatus);
                // The status enum is sent as its toString text. BT_CONNECT_RESULT compares that
                // text with "CONNECTED", "DISCONNECTED" and "OFF", so other statuses are ignored.
                Message msg = new Message();
                msg.obj = bluetoothStatus.toString();
                msg.what = BT_CONNECT_RESULT;
                myHandler.sendMessage(msg);
            }

            @Override
            public void scanBleDeviceReceiver(BleDevice bleDevice) {
                if (bleDevice == null)
                    return;
                // In auto-connect mode the results are not shown. Instead each one is checked
                // against the MAC address of App.currChooseBleDevice, and on a match the scan
                // stops and a connection starts.
                if (isAutoConnStatus) {
                    autoConnReceiverCnt++;
                    if (App.currChooseBleDevice != null && !TextUtils.isEmpty(bleDevice.getMacAddress()) && bleDevice.getMacAddress().equals(App.currChooseBleDevice.getMacAddress())) {
                        App.getBleAgent().scanBle(false);
                        App.getBleAgent().connectionBLE(bleDevice, App.getUserInfoData(getApplicationContext()).getId(), null, null);
                        isAutoConnStatus = false;
                        autoConnIsOpen = true;
                    }
                    // Gives up after the 11th result. Both checks run on every result, so a match
                    // that arrives on the 11th result still starts a connection, but it leaves
                    // autoConnIsOpen false.
                    if (autoConnReceiverCnt > 10) {
                        App.getBleAgent().scanBle(false);
                        isAutoConnStatus = false;
                        autoConnIsOpen = false;
                    }
                } else {
                    // Scan hits are handed to the handler so searchResultList and the list view
                    // are only touched on the handler thread.
                    Message msg = new Message();
                    msg.what = UPDATE_SEARCH_VIEW;
                    msg.obj = bleDevice;
                    myHandler.sendMessage(msg);
                }
            }

            @Override
            public void rssiChange(String addr, int rssi) {
            }

            @Override
            public void bleConnectFail(String addr, Constants.ConnectBleFailed errType) {
                Log.d("PenBle", "addBleAgentListeners .bleConnectFail:" + errType.toString());
                Message msg = new Message();
                msg.what = BT_CONNECT_FAIL;
                // Only the error text is passed on. The BT_CONNECT_FAIL case logs it but retries
                // the same way whatever the reason.
                msg.obj = errType.getErrMsg();
                myHandler.sendMessage(msg);
            }

            @Override
            public void handshakeWaitSure(String addr, long overTime) {

            }

            @Override
            public void mtuChange(String addr, int mtu, boolean success) {
            }

            @Override
            public void batteryLevelUpdate(String addr, int batterylevel) {
                Log.d("PenBle", "addBleAgentListeners .batteryLevelUpdate" + batterylevel);
                RefreshBatteryLevelBean refreshBatteryLevelBean = new RefreshBatteryLevelBean();
                refreshBatteryLevelBean.batLevel = batterylevel;
                // Battery level goes straight to EventBus subscribers, not through myHandler.
                EventBus.getDefault().post(refreshBatteryLevelBean);
            }

            @Override
            public void chargingStatusChange(String addr, boolean chargingStatus) {

            }

            @Override
            public void deviceOpRecordStart(String addr, RecordStartRsp recordStartRsp) {
                Log.d("PenBle", "===deviceOpRecordStart===" + recordStartRsp.getStatus());
                // Record start and stop from the pen's button both become a
                // RefreshPenBtnClickBean. isStart tells them apart, and only a stop carries
                // isStopFileExist.
                RefreshPenBtnClickBean penBtnClickBean = new RefreshPenBtnClickBean();
                penBtnClickBean.isStart = true;
                penBtnClickBean.sessionId = recordStartRsp.getSessionId();
                penBtnClickBean.start = recordStartRsp.getStart();
                EventBus.getDefault().post(penBtnClickBean);
            }

            @Override
            public void deviceOpRecordStop(String addr, RecordStopRsp recordStopRsp) {
                Log.d("PenBle", "===deviceOpRecordStop===" + recordStopRsp.toString());
                RefreshPenBtnClickBean penBtnClickBean = new RefreshPenBtnClickBean();
                penBtnClickBean.isStart = false;
                penBtnClickBean.sessionId = recordStopRsp.getSessionId();
                penBtnClickBean.isStopFileExist = recordStopRsp.isFileExist();
                EventBus.getDefault().post(penBtnClickBean);
            }

            @Override
            public void deviceOpStorageRsp(String addr, StorageRsp storageRsp) {

            }

            @Override
            public void deviceFotaResult(String addr, AppFotaPushRsp appFotaPushRsp) {
                Log.i("PenBle", "-----deviceFotaResult-----" + appFotaPushRsp.toString());
                Message msg = new Message();
                msg.what = OTA_UPDATE_MSG;
                // The result object is only logged. The toast always shows the same success text.
                msg.obj = "设备固件升级成功";
                myHandler.sendMessage(msg);
            }

            @Override
            public void deviceStatusRsp(String addr, GetStateRsp getStateRsp) {
                Log.i("PenBle", "-----deviceStatusRsp-----" + getStateRsp.toString());
                // A pen in USB mode is treated as a connection failure, so it goes through the
                // same retry-then-dialog path.
                if (getStateRsp.isUsbState()) {
                    Message msg = new Message();
                    msg.what = BT_CONNECT_FAIL;
                    msg.obj = "录音笔处于U盘模式";
                    myHandler.sendMessage(msg);
                }
            }

            @Override
            public void deviceSwitchWifiMode(String addr, BtCloseRsp btCloseRsp) {

            }

            @Override
            public void sendMoreFailDisconnect(String addr) {
                Log.i("PenBle", "-----sendMoreFailDisconnect-----");
                Message msg = new Message();
                msg.what = BT_CONNECT_FAIL;
                msg.obj = "蓝牙出现异常无法正常通讯";
                myHandler.sendMessage(msg);
            }

            @Override
            public void motorStatus(String addr, int type) {
            }

        });
        // Starts the normal scan. Results are listed unless the auto-connect branch below switches
        // the mode.
        App.getBleAgent().scanBle(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With autoConnectBle set and location usable, this screen never shows a list. It
            // loads the last saved device, starts an auto-connect scan if there is one, opens
            // MainActivity and finishes. If location is not usable, it stays open with a dialog
            // shown.
            boolean autoConnectBle = bundle.getBoolean("autoConnectBle", false);
            closeToMainView = bundle.getBoolean("closeToMainView", false);
            if (autoConnectBle) {
                if (requestLocPermission()) {
                    Log.i("PenBle", "start mainActivity and auto connect ble");
                    App.currChooseBleDevice = SharedPreferenceUtils.getLastConnectBleInfo(getApplicationContext());
                    if (App.currChooseBleDevice != null) {
                        autoConnReceiverCnt = 0;
                        // isAutoConnStatus is static, so the mode set here still holds after
                        // finish() for the listener that keeps getting scan results.
                        isAutoConnStatus = true;
                        App.getBleAgent().scanBle(true);
                    }
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }
        }
    }

    /**
     * Created while the activity is being built, on the main thread, so it uses the main looper
     * and every case below runs on the UI thread.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_SEARCH_VIEW:
                    BleDevice search = (BleDevice) msg.obj;
                    boolean update = true;
                    // Drops duplicates by serial number. Entries in the list always have non-empty
                    // serials, so calling getSerialNumber on them is fine. A device with a null or
                    // empty serial is never added.
                    for (BleDevice device : searchResultList) {
                        if (device.getSerialNumber().equals(search.getSerialNumber())) {
                            update = false;
                            break;
                        }
                    }
                    if (update) {
                        if (!TextUtils.isEmpty(search.getSerialNumber())) {
                            searchResultList.add(search);
                            penSearchResultAdapter.notifyDataSetChanged();
                            // The first accepted device swaps the searching layout for the result
                            // layout. Later devices only refresh the list.
                            if (searchResultLayout.getVisibility() != View.VISIBLE) {
                                isSearchingLayout.setVisibility(View.GONE);
                                searchResultLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case OTA_UPDATE_MSG:
                    toast(msg.obj.toString());
                    break;
                case BT_AUTO_TO_CONNECT:
                    Log.i("PenBle", "BT_AUTO_TO_CONNECT");
                    //蓝牙异常进行一次重连操作
                    if (App.currChooseBleDevice != null) {
                        toast("尝试重新连接蓝牙");
                        autoConnReceiverCnt = 0;
                        isAutoConnStatus = true;
                        App.getBleAgent().scanBle(true);
                    }
                    break;
                case BT_CONNECT_FAIL:
                    String reason = msg.obj.toString().trim();
                    Log.i("PenBle", "BT_CONNECT_FAIL:" + reason);
                    Log.i("PenBle", "BT_CONNECT_FAIL reConnectCnt:" + reConnectCnt);
                    // With reConnectCnt at 0, 1 and 2, each failure schedules a reconnect one
                    // second later. The fourth failure finds 3 and shows the dialog instead.
                    if (reConnectCnt < 3) {
                        reConnectCnt++;
                        myHandler.sendEmptyMessageDelayed(RECONNEXT_RECORD_PEN, 1000);//延迟1秒重连
                    } else {
                        // Skipped while the activity is finishing so the dialog is not shown on a
                        // window that is closing.
                        if (!isFinishing()) {
                            CommonAlertDialog commonAlertDialog = new CommonAlertDialog(PenSearchResultActivity.this, "连接失败", "连接失败，请重新尝试", new CommonAlertDialog.OnOKClickListener() {

                                @Override
                                public void onClick() {
                                }
                            });
                            commonAlertDialog.show();
                            commonAlertDialog.hideCancelBtn();
                        }
                    }
                    break;
                case RECONNEXT_RECORD_PEN:
                    if (App.currChooseBleDevice != null) {
                        // Reconnects straight to the stored device without scanning, using the
                        // same user id as the first connection.
                        App.getBleAgent().connectionBLE(App.currChooseBleDevice, App.getUserInfoData(getApplicationContext()).getId(), null, null);
                        Log.i("PenBle", "reconnect click ble:" + App.currChooseBleDevice.getMacAddress());
                    }
                    break;
                case BT_CONNECT_RESULT:
                    String result = msg.obj.toString().trim();
                    Log.i("PenBle", "bluetooch BT_CONNECT_RESULT:" + result);
                    if (result.equals("CONNECTED")) {
                        Log.i("PenBle", "App.currChooseBleDevice1:" + App.currChooseBleDevice);
                        // With no chosen device there is nothing to save or bind. It only tells
                        // subscribers the status changed and closes.
                        if (App.currChooseBleDevice == null) {
                            EventBus.getDefault().post(new RefreshBleStatusChangedBean());
                            finish();
                            return;
                        }
                        // Saved so the auto-connect paths can find this device again by MAC
                        // address.
                        SharedPreferenceUtils.setLastConnectBleInfo(getApplicationContext(), App.currChooseBleDevice);
                        // The connected device's firmware version name is appended to the URL. The
                        // reply arrives in onCheckAppNewVersionSuccess.
                        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.ULT_GET_PEN_VERSION + App.getBleAgent().getCurrentConnectedDevice().getVersionName(), PenSearchResultActivity.this);

                        BindDeviceBean bindDeviceBean = new BindDeviceBean();
                        bindDeviceBean.setToBind(true);
                        bindDeviceBean.setSsn(App.currChooseBleDevice.getSerialNumber());
                        bindDeviceBean.setMac(App.currChooseBleDevice.getMacAddress());
                        // Binds the serial number and MAC to the account. On success,
                        // onBindDeviceSuccess refreshes the VIP info.
                        HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_DEVICE_BOUND, bindDeviceBean, PenSearchResultActivity.this);
                        toast("蓝牙连接成功");
                        Log.i("PenBle", "=======isDisconnectAndRetry:=============");

                        // Posted before finish() and still delivered, because onDestroy does not
                        // remove this handler's messages.
                        myHandler.sendEmptyMessageDelayed(REFRESH_RECORD_LIST, 500);//延迟0.5秒刷新

                        setResult(2);
                        finish();
                    } else if (result.equals("DISCONNECTED") || result.equals("OFF")) {
                        Log.i("PenBle", "bluetooch DISCONNECTED");
                        toast("蓝牙已断开");
                        EventBus.getDefault().post(new RefreshBleStatusChangedBean());
                        // The 6-second delay comes before the auto-connect scan. Without
                        // autoConnIsOpen a disconnect is only reported.
                        if (autoConnIsOpen) {
                            myHandler.sendEmptyMessageDelayed(BT_AUTO_TO_CONNECT, 6000);
                        }
                        // A plain private method, not an EventBus subscriber. It refreshes VIP
                        // info on every disconnect.
                        onEventRefreshUserDurationTime(new RefreshUserDurationTimeBean());
                    }
                    break;
                case REFRESH_RECORD_LIST:
                    EventBus.getDefault().post(new RefreshBleStatusChangedBean());
                    RefreshRecordListBean refreshRecordListBean = new RefreshRecordListBean();
                    // Asks record-list subscribers to compare their list with what is stored on
                    // the pen, now that a connection is up.
                    refreshRecordListBean.needComparePenStorage = true;
                    EventBus.getDefault().post(refreshRecordListBean);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Both flags are static and shared across instances. isAutoConnStatus switches
     * scanBleDeviceReceiver between listing results and matching a MAC address. autoConnIsOpen
     * decides whether a disconnect schedules auto-reconnect, and it is public so code outside this
     * class can read or set it.
     */
    private static boolean isAutoConnStatus = false;
    public static boolean autoConnIsOpen = false;

    private void onEventRefreshUserDurationTime(RefreshUserDurationTimeBean bean) {
        Log.i("PenBle", "-----onEventRefreshUserDurationTime-----");
        // The VIP info reply is handled in onGetVipInfoSuccess or onGetVipInfoFailure below.
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_INFO, this);
    }

    /**
     * ASYNC means this runs on an EventBus background thread, not the main thread. It only sets
     * fields and starts a scan, and does not touch views.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventRefreshStartAutoConnectBle(RefreshStartAutoConnectBleBean bean) {
        Log.i("PenBle", "-----onEventRefreshStartAutoConnectBle-----");
        if (App.currChooseBleDevice == null) {
            // Falls back to the saved device. If that is null too, the scan still runs in auto
            // mode, but nothing can match, so it only stops after the 11th result.
            App.currChooseBleDevice = SharedPreferenceUtils.getLastConnectBleInfo(getApplicationContext());
        }
        autoConnReceiverCnt = 0;
        isAutoConnStatus = true;
        autoConnIsOpen = true;
        App.getBleAgent().scanBle(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Detaching the callbacks stops the animations from holding on to their views. Nulling
        // animationDrawable also keeps onResume from scanning.
        if (animationDrawable != null){
            animationDrawable.setCallback(null);
            animationDrawable = null;
        }
        if (animationDrawableSearching != null){
            animationDrawableSearching.setCallback(null);
            animationDrawableSearching = null;
        }
    }

    @Override
    public void onBindDeviceSuccess() {
        Log.d("PenBle", "onBindDeviceSuccess");
        onEventRefreshUserDurationTime(new RefreshUserDurationTimeBean());
    }

    @Override
    public void onBindDeviceFailure(String errorMsg) {
        Log.d("PenBle", "onBindDeviceFailure:" + errorMsg);
    }

    @Override
    public void onCheckAppNewVersionSuccess(CheckAppVersionResponseBean responseBean) {
        // Stored App-wide for other screens to read. This class does not read it again.
        App.penVersionResponseBean = responseBean;
    }

    @Override
    public void onCheckAppNewVersionFailure(String errorMsg) {
        Log.d("PenBle", "penSearchResult.onCheckAppNewVersionFailure:" + errorMsg);
    }

    @Override
    public void onGetVipInfoSuccess(VipInfoBean vipInfoBean) {
        Log.d("PenBle", "penSearchResult.onGetVipInfoSuccess");
        // A null body is ignored so an earlier App.vipInfoBean is kept.
        if (vipInfoBean == null) {
            return;
        }
        App.vipInfoBean = vipInfoBean;
    }

    @Override
    public void onGetVipInfoFailure(String errorMsg) {
        Log.d("PenBle", "penSearchResult.onGetVipInfoFailure:" + errorMsg);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 检查定位
     * 6.0以后，必须要求开启GPS定位，才能搜到BLE设备
     * 这里先判断手机是否打开了定位，没有打开就提示用户去设置界面打开
     * 如果已经打开定位了就检查定位权限，没有权限同样提示用户去设置
     */
    private boolean requestLocPermission() {
        // Location services must be on first. The permission check runs only after that. Each
        // failed check shows its dialog at most once at a time and returns false, so the caller
        // does not go on with auto-connect.
        if (!PhoneUtils.isLocationEnabled(getApplicationContext())) {
            if (commonAlertDialog1 == null || !commonAlertDialog1.isShowing()) {
                commonAlertDialog1 = new CommonAlertDialog(this, "", "请先打开定位", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request codes 1 and 11 tell the two settings screens apart when their
                        // results come back.
                        startActivityForResult(intent, 1);
                    }
                });
                commonAlertDialog1.show();
            }
            return false;
        }
        // Both fine and coarse location must be granted. Missing either one shows the settings
        // dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (commonAlertDialog2 == null || !commonAlertDialog2.isShowing()) {
                commonAlertDialog2 = new CommonAlertDialog(this, "", "Android 6.0以后需要开启定位权限才能搜索到蓝牙BLE设备", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 11);
                    }
                });
                commonAlertDialog2.show();
            }
            return false;
        } else {
            return true;
        }
    }

    private void requestPermission() {
        // If any one of the four permissions is missing, all four are requested together with
        // request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            initBT();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues only if every result is granted. The request code is not checked, and an empty
        // grantResults array leaves ispass true, so initBT still runs.
        boolean ispass = true;
        for (int i = 0; i < grantResults.length; i++) {//判断是否申请到权限
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {//没有获得授权
                ispass = false;
                break;
            }
        }
        if (ispass) {
            Log.d("test1111", "onRequestPermissionsResult ispass");
            initBT();
        }
    }

    private class PenSearchResultAdapter extends BaseAdapter {

        private Context context = null;

        public PenSearchResultAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return searchResultList.size();
        }

        @Override
        public Object getItem(int i) {
            return searchResultList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, which matches a list that only grows by appending.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused as they are. Only the text is set again below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_pen_search_result_view, null);
            }
            TextView itemContent = convertView.findViewById(R.id.tv_item_content);
            // The label is the name plus four characters of the serial, taken from 7 to 3 places
            // before its end. With serial "ABCDEFGHIJ" (length 10), substring(3, 7) gives "DEFG".
            // A 7-character serial gives its first four characters. Shorter serials show the name
            // only.
            if (searchResultList.get(i).getSerialNumber().length() >= 7) {
                String sbStr = searchResultList.get(i).getSerialNumber().substring(searchResultList.get(i).getSerialNumber().length() - 7, searchResultList.get(i).getSerialNumber().length() - 3);
                itemContent.setText(searchResultList.get(i).getName() + sbStr);
            } else {
                itemContent.setText(searchResultList.get(i).getName());
            }

            return convertView;
        }
    }
}
