/*
 * Runs the main screen: a record-list fragment and a settings fragment share one container and are
 * switched by hiding one and showing the other. A center button either starts recording through
 * the list fragment or sends the user to turn on Bluetooth or search for a pen. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy, and in between its subscribers
 * pass pen, battery, storage, list and time events to whichever fragments exist. On destroy it
 * stops a pen recording if a note was playing and deletes leftover speex temp files.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.dialog.CommonTipsDialog;
import com.bralalio.ai.tellador.eventbean.RefreshBatteryLevelBean;
import com.bralalio.ai.tellador.eventbean.RefreshBleStatusChangedBean;
import com.bralalio.ai.tellador.eventbean.RefreshCountDownTimeBean;
import com.bralalio.ai.tellador.eventbean.RefreshOfflineTransBean;
import com.bralalio.ai.tellador.eventbean.RefreshPenBtnClickBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecordListBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecycleStationItemCountBean;
import com.bralalio.ai.tellador.eventbean.RefreshUserTransTimeBean;
import com.bralalio.ai.tellador.fragment.MainRecordListFg;
import com.bralalio.ai.tellador.fragment.MainVIPMineSettingsFg;
import com.bralalio.ai.tellador.responseImpl.FeedBackRedImpl;
import com.bralalio.ai.tellador.responseImpl.GetAliToenImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements FeedBackRedImpl so it can be the callback for the feedback red-point request that
 * init sends.
 */
public class MainActivity extends FragmentActivity implements FeedBackRedImpl{

    private ImageView bottomTabImage1, bottomTabImage2, bottomTabImage3;

    /**
     * Both fragment fields stay null until they are restored by tag or first created in
     * setSelected, so every event handler checks them for null before forwarding.
     */
    private MainRecordListFg mainRecordListFg;
    private MainVIPMineSettingsFg mainMineSettingsFg;

    // 当前选择的Fragment
    private Fragment currentFragment;

    // 记录退出时间
    private long exitTime = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the storage callback can post the dialog to the UI from whatever thread
     * it runs on.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only what == 5 is handled, and it is the one message the storage check sends; its OK
            // listener has no action.
            if(msg.what == 5){
                CommonTipsDialog commonTipsDialog = new CommonTipsDialog(MainActivity.this, "笔端存储空间将满，请及时清理", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
                commonTipsDialog.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registering before init lets subscribers receive events as soon as the fragments exist;
        // the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        init();

        // The token is fetched only when one of the two engine flags equals 1.
        if(App.TRANS_ENGINE_ONLINE_TYPE == 1 || App.TRANS_ENGINE_RECORDING == 1){
            getAliToekn(getApplicationContext());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An existing instance that receives an intent with Exitme set to true finishes itself;
        // other intents are ignored.
        boolean isExitme = intent.getBooleanExtra("Exitme", false);
        if (isExitme){
            Log.d("test1111", "onCreate: Exit me");
            finish();
        }
    }

    private void init(){
        bottomTabImage1 = findViewById(R.id.iv_bottom_tab_1);
        bottomTabImage2 = findViewById(R.id.iv_bottom_tab_2);
        bottomTabImage3 = findViewById(R.id.iv_bottom_tab_3);

        findViewById(R.id.layout_bottom_tab_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(0);
            }
        });

        // This listener sits on the image itself, while tabs 1 and 3 listen on their whole
        // layouts. With no agent or no connection it goes to OpenBleTipsActivity when Bluetooth is
        // off and to PenSearchResultActivity when it is on; with a connected pen it starts
        // recording.
        findViewById(R.id.iv_bottom_tab_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.getBleAgent() == null){
                    if(!PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                        startActivity(new Intent(getApplicationContext(), OpenBleTipsActivity.class));
                        return;
                    }

                    startActivity(new Intent(MainActivity.this, PenSearchResultActivity.class));
                    return;
                }

                if(App.getBleAgent().isBtConnected()){
                    //是否是列表正在播放中的笔记
                    if(PlayRecordDataDetailActivity.isPlay){
                        // When a note is playing, its entity is saved to the detail activity's
                        // static field before recording starts.
                        PlayRecordDataDetailActivity.playingRecoedDataEntity = mainRecordListFg.getPlayDataEntity();
                    }

                    // Passes false here, whereas the pen-button event passes true.
                    if(mainRecordListFg != null)
                        mainRecordListFg.onEventStartRecordAndSave(false);
                    else
                        startActivity(new Intent(getApplicationContext(), PlayRecordDataDetailActivity.class));
                } else{
                    if(!PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                        startActivity(new Intent(getApplicationContext(), OpenBleTipsActivity.class));
                        return;
                    }
                    startActivity(new Intent(MainActivity.this, PenSearchResultActivity.class));
                }

            }
        });

        findViewById(R.id.layout_bottom_tab_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(1);
            }
        });

        // Looking fragments up by tag reuses the instances the manager restored after recreation;
        // setSelected only creates and adds a fragment when its field is still null, so duplicates
        // are not stacked in the container.
        FragmentManager restoredManager = getSupportFragmentManager();
        mainRecordListFg = (MainRecordListFg) restoredManager.findFragmentByTag("main_record_list_fg");
        mainMineSettingsFg = (MainVIPMineSettingsFg) restoredManager.findFragmentByTag("main_mine_settings_fg");

        // Selecting tab 0 here creates the record-list fragment on a first launch.
        setSelected(0);

        //检查是否红点显示
        if(App.checkAppVersionResponseBean != null && App.checkAppVersionResponseBean.getData().isUpdated()
                && App.checkAppVersionResponseBean.getData().getVersionInfo() != null)
            findViewById(R.id.iv_version_red_point).setVisibility(View.VISIBLE);


        // The push tag set holds one entry, the current user's id, sent with sequence number 0.
        Set<String> tagsList = new HashSet<>();
        //用户设置tag
        tagsList.add(App.getUserInfoData(getApplicationContext()).getId());
        //给用户设置tag
        JPushInterface.setTags(getApplicationContext(), 0, tagsList);

        //红点
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_FEED_BACK_RED, this);
    }

    /**
     * 选中状态
     *
     * @param flag 0:pen   其他:mine_setting
     */
    private void setSelected(int flag) {
        // Builds one transaction that hides both fragments, adds the target one if it is missing,
        // and shows it. For example, a first call with flag 1 hides the list fragment, creates the
        // settings fragment, adds it under "main_mine_settings_fg" and shows it.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ftr = manager.beginTransaction();
        // Hiding both first leaves only the chosen fragment visible, whichever tab was showing
        // before.
        hideTransaction(ftr);

        if (flag == 0) {
            if (mainRecordListFg == null) {
                mainRecordListFg = new MainRecordListFg();
                ftr.add(R.id.container, mainRecordListFg, "main_record_list_fg");
            }
            currentFragment = mainRecordListFg;
            ftr.show(mainRecordListFg);

            // Only the icons of tabs 1 and 3 swap between selected and normal drawables; the
            // center icon never changes here.
            bottomTabImage1.setImageResource(R.drawable.main_bottom_btn_1_sel_selector);
            bottomTabImage3.setImageResource(R.drawable.main_bottom_btn_3_selector);
        } else {
            if (mainMineSettingsFg == null) {
                mainMineSettingsFg = new MainVIPMineSettingsFg();
                ftr.add(R.id.container, mainMineSettingsFg, "main_mine_settings_fg");
            }
            currentFragment = mainMineSettingsFg;
            ftr.show(mainMineSettingsFg);

            bottomTabImage1.setImageResource(R.drawable.main_bottom_btn_1_selector);
            bottomTabImage3.setImageResource(R.drawable.main_bottom_btn_3_sel_selector);
        }
        // commit() is asynchronous, so a newly added fragment's view does not exist yet right
        // after this call.
        ftr.commit();
    }

    private void hideTransaction(FragmentTransaction ftr) {
        if (mainRecordListFg != null)
            ftr.hide(mainRecordListFg);

        if (mainMineSettingsFg != null)
            ftr.hide(mainMineSettingsFg);
    }

    /**
     * 退出程序
     */
    public void exit() {
        // Double press to quit within 1500 ms. exitTime starts at 0, so the first press always
        // shows the toast. For example, a press at t=10000 stores 10000; a press at 11000
        // (difference 1000) finishes; a press at 12000 (difference 2000) shows the toast again and
        // resets the stored time.
        if ((System.currentTimeMillis() - exitTime) > 1500) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops EventBus from delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);

        //退出时，同时停掉正在播放的笔记
        if(PlayRecordDataDetailActivity.isPlay){
            // Clears the play detail activity's static play state so that no playing session
            // outlives the main screen.
            PlayRecordDataDetailActivity.isPlay = false;
            PlayRecordDataDetailActivity.isCountDownTimerStart = false;
            PlayRecordDataDetailActivity.stSessionId = 0;
            // Asks the pen for its state first, so a stop is sent only when the reply says it is
            // recording.
            App.getBleAgent().getState(new AgentCallback.OnRequest() {
                @Override
                public void onCallback(boolean b) {

                }
            }, new AgentCallback.OnResponse<GetStateRsp>() {
                @Override
                public void onCallback(GetStateRsp getStateRsp) {
                    // Stops only when the pen reports RECORDING and isKeyState() is false;
                    // otherwise the recording is left running.
                    if(getStateRsp.getState() == Constants.DeviceStatus.RECORDING && !getStateRsp.isKeyState()){

                        App.getBleAgent().stopRecord(new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean b) {

                            }
                        }, new AgentCallback.OnResponse<RecordStopRsp>() {
                            @Override
                            public void onCallback(RecordStopRsp recordStopRsp) {

                            }
                        });
                    }
                }
            });
        }

        // Clears the static auto-connect flag of the search screen.
        PenSearchResultActivity.autoConnIsOpen = false;

        //删除没用的本地文件
        cleanDuiTmpFiles();
    }

    /**
     * 清除残留的speex_in和speex_out文件
     */
    private void cleanDuiTmpFiles() {
        try {
            // Scans only the top level of the moan_record_pen folder under the external storage
            // root and deletes each file whose name contains speex_in or speex_out.
            File topFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");

            if (topFileDir.exists()) {
                File[] files = topFileDir.listFiles();

                for (File subfile : files) {
                    if (subfile.getName().contains("speex_in") || subfile.getName().contains("speex_out")) {
                        Log.i("main_log", "cleanDuiTmpFiles delete:" + subfile.getName());
                        subfile.delete();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is logged and swallowed, so onDestroy always
            // completes.
            Log.d("Exception", e.getMessage());
        }
    }

    //回收站条目数变化了
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecycleStationChanged(RefreshRecycleStationItemCountBean refreshRecycleStationItemCountBean) {
        if(mainMineSettingsFg != null){
            // Reads the count view straight from the settings fragment's layout.
            TextView recycleItemCountText = mainMineSettingsFg.getView().findViewById(R.id.tv_recycle_items_count);

            // Concatenating with "" turns the number into a string, so setText shows the number
            // and does not treat it as a resource id.
            recycleItemCountText.setText("" + refreshRecycleStationItemCountBean.getNum());
        }
    }

    //刷新录音列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshRecordList(RefreshRecordListBean refreshRecordListBean) {
        Log.i("main_log", "onEventRefreshRecordList.needComparePenStorage:" + refreshRecordListBean.needComparePenStorage);
        Log.i("main_log", "onEventRefreshRecordList.needSmoothToTop:" + refreshRecordListBean.needSmoothToTop);
        if(mainRecordListFg != null){
            // The compare flag is set before the reload so that newLoadRecordList can use it.
            mainRecordListFg.setNeedComparePenStorage(refreshRecordListBean.needComparePenStorage);
            mainRecordListFg.newLoadRecordList(refreshRecordListBean.needSmoothToTop);
        }
    }

    //蓝牙状态变化了
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBTECollected(RefreshBleStatusChangedBean refreshBleStatusChangedBean) {

        /**
         *  1. 是否连上蓝牙
         *  2. 距离上次提醒是否超过24小时
         *  3. 若笔端剩余空间不足： 发消息给UI进行弹框提示
         */
        //是否连上蓝牙的了
        if (App.getBleAgent().isBtConnected()) {
            // The tip time is read only when the pen is connected; the dialog can reappear only
            // after more than 24 hours (86,400,000 ms) since the last shown tip.
            final long savedTime = SharedPreferenceUtils.getPenStorageFullTipsTime(getApplicationContext());
            final long currentTime = System.currentTimeMillis();

            //超过1天才能再次提醒
            if (currentTime - savedTime > 24 * 60 * 60 * 1000) {
                // The storage reply arrives in a callback, which is why the dialog is posted
                // through mhandler rather than shown directly.
                App.getBleAgent().getStorage(new AgentCallback.OnRequest() {
                    @Override
                    public void onCallback(boolean b) {
                        Log.i("main_log", "getPenStorageStatus:" + b);
                    }
                }, new AgentCallback.OnResponse<StorageRsp>() {
                    @Override
                    public void onCallback(final StorageRsp storageRsp) {
                        Log.i("main_log", "storageRsp.toString():" + storageRsp.toString());
                        Log.i("main_log", "storageRsp.getFree():" + storageRsp.getFree());
                        Log.i("main_log", "storageRsp.getTotal():" + storageRsp.getTotal());

                        // Warns when free space is below 5% of total; the total > 0 check skips an
                        // empty or invalid reply. For example, with total 8000 the threshold is
                        // 400: free 350 shows the tip and free 400 does not. The time is saved
                        // only when the tip fires, so the 24-hour window counts from the last
                        // warning.
                        if(storageRsp.getTotal() > 0 && storageRsp.getFree() < storageRsp.getTotal() * 0.05){//小于5%
                            SharedPreferenceUtils.savePenStorageFullTipsTime(MainActivity.this.getApplicationContext(), currentTime);
                            mhandler.sendEmptyMessage(5);
                        }
                    }
                });
            }
        }
        // The fragments are told about every Bluetooth status change, whether or not the pen is
        // connected.
        if (mainRecordListFg != null)
            mainRecordListFg.onEventBTECollected();
        if (mainMineSettingsFg != null)
            mainMineSettingsFg.onEventBTECollected();
    }

    //笔上的按钮点击了
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventPenBtnClick(RefreshPenBtnClickBean refreshPenBtnClickBean) {
        Log.i("main_log", "mainActivity onEventPenBtnClick");
        if (mainRecordListFg != null) {
            // isStart false stops and saves the recording; true starts one with the argument true.
            if (!refreshPenBtnClickBean.isStart)
                mainRecordListFg.onEventStopRecordAndSave();
            else
                mainRecordListFg.onEventStartRecordAndSave(true);
        }
    }

    //刷新离线数据
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventRefreshOfflineTrans(RefreshOfflineTransBean refreshOfflineTransBean) {
        // The ASYNC thread mode means this runs on a background thread, so the fragment method is
        // called off the main thread.
        Log.i("main_log", "mainActivity onEventRefreshOfflineTrans");
        if (mainRecordListFg != null) {
            mainRecordListFg.onEventRefreshOfflineTrans();
        }
    }

    //刷新用户可用转写时长
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshUserTransTime(RefreshUserTransTimeBean refreshUserTransTimeBean) {
        Log.i("main_log", "=====MainActivity onEventRefreshUserTransTime=====" + mainMineSettingsFg);
        if (mainMineSettingsFg != null) {
            mainMineSettingsFg.onEventRefreshUserTransTime(refreshUserTransTimeBean.isNeedRefresh());
        }
    }

    //刷新录音列表Item的电池电量显示
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateBatteryLevel(RefreshBatteryLevelBean refreshBatteryLevelBean) {
        Log.i("main_log", "=====MainActivity onEventUpdateBatteryLevel=====");
        // Levels above 100 are dropped and never reach the list fragment.
        if (mainRecordListFg != null && refreshBatteryLevelBean.batLevel <= 100) {
            mainRecordListFg.onEventUpdateBatteryLevel(refreshBatteryLevelBean.batLevel);
        }
    }

    //录音列表倒计时
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshCountTime(RefreshCountDownTimeBean refreshCountDownTimeBean) {
        Log.i("main_log", "=====MainActivity onEventRefreshCountTime=====");
        if (mainRecordListFg != null) {
            mainRecordListFg.onEventRefreshCountTime(refreshCountDownTimeBean);
        }
    }

    /**
     * Reuses the saved token when it is non-empty and at most 24 hours old (86,400,000 ms,
     * boundary inclusive); otherwise it requests a new one. The method is static and takes a
     * Context, so it can run without this activity.
     */
    public static void getAliToekn(final Context context) {
        long aliKeyTime = SharedPreferenceUtils.getAliKeyTime(context);
        String aliKeyString = SharedPreferenceUtils.getAliAccessToken(context);
        //判断key是否过期
        if (!TextUtils.isEmpty(aliKeyString) && (System.currentTimeMillis() - aliKeyTime) <= 1000 * 60 * 60 * 24) {
            // A valid cached token is loaded into App.accessToken without a network call.
            App.accessToken = aliKeyString;
        } else {
            Log.d("token_log", "getAliToekn");
            HttpUtils.doGetAuth(context, HttpConstants.URL_GET_ALI_TOKEN, new GetAliToenImpl() {
                @Override
                public void onGetAliToenSuccess(String token) {
                    Log.d("token_log", "onGetAliToenSuccess");
                    // An empty token is ignored, so App.accessToken and the saved token and time
                    // keep their previous values.
                    if (!TextUtils.isEmpty(token)) {
                        App.accessToken = token;
                        // Saving the time along with the token restarts the 24-hour validity
                        // window used by the check above.
                        SharedPreferenceUtils.setAliKeyTime(context, System.currentTimeMillis());
                        SharedPreferenceUtils.setAliAccessToken(context, token);
                    }
                }

                @Override
                public void onGetAliToenFail(String msg) {
                    // On failure or network error the failure is only logged, so App.accessToken
                    // keeps whatever value it had.
                    Log.d("token_log", "onGetAliToenFail = " + msg);
                }

                @Override
                public void onNetworkError() {
                    Log.d("token_log", "onNetworkError");
                }
            });
        }
    }

    @Override
    public void onFeedBackRedSuccess(boolean haveRed) {
        Log.i("main_log", "onFeedBackRedSuccess:"+haveRed);
        // The result is kept only in a static App flag for other screens to read; this activity
        // does not show the red point itself.
        App.suggestionIsShowRedPoint = haveRed;
    }

    @Override
    public void onFeedBackRedFailure(String message) {
        // On failure the red-point flag is left unchanged.
        Log.i("main_log", "onFeedBackRedFailure:"+message);
    }

    /**
     * Network errors on the red-point request are ignored.
     */
    @Override
    public void onNetworkError() {}
}
