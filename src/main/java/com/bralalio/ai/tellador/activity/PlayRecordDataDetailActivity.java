/*
 * Runs a live recording on a connected pen through App.getBleAgent(). It starts, pauses, resumes
 * and stops the pen recording, and it streams the decoded PCM into a waveform view. While
 * transcription is on, the same PCM also goes to one of three speech engines, chosen by
 * App.TRANS_ENGINE_ONLINE_TYPE. Button handlers, pen callbacks and EventBus subscribers turn
 * events into messages on myHandler, whose switch holds the state machine and often posts further
 * messages to itself. Engine text builds up in the static transStr and is folded into the last
 * entry of the static recordTransDataList, which refreshRecordTransContent draws and
 * saveRecordData writes to the database under the pen session id. Most recording state is static,
 * so an instance opened while the pen is still recording can reattach in init; onDestroy either
 * saves a snapshot and keeps that state, or tears all of it down.
 */
package com.bralalio.ai.tellador.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.ali.AliConstans;
import com.bralalio.ai.tellador.ali.AliEngine;
import com.bralalio.ai.tellador.customview.PlayWaveLineView;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.db.RecordTransDataBean;
import com.bralalio.ai.tellador.dialog.ChooseAreaDialog;
import com.bralalio.ai.tellador.dialog.ChooseLanguageDialog;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.dialog.CommonTipsDialog;
import com.bralalio.ai.tellador.dialog.EditRecordFileTitleDialog;
import com.bralalio.ai.tellador.dialog.SaveRecordFileTitleDialog;
import com.bralalio.ai.tellador.dui.DUISpeachEngine;
import com.bralalio.ai.tellador.eventbean.RefreshBleStatusChangedBean;
import com.bralalio.ai.tellador.eventbean.RefreshCountDownTimeBean;
import com.bralalio.ai.tellador.eventbean.RefreshOfflineTransBean;
import com.bralalio.ai.tellador.eventbean.RefreshPenBtnClickBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecordListBean;
import com.bralalio.ai.tellador.eventbean.RefreshUserDurationTimeBean;
import com.bralalio.ai.tellador.eventbean.RefreshUserTransTimeBean;
import com.bralalio.ai.tellador.request.VipUsedRecordBean;
import com.bralalio.ai.tellador.response.VipInfoBean;
import com.bralalio.ai.tellador.responseImpl.GetAliToenImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipInfoImpl;
import com.bralalio.ai.tellador.responseImpl.VipUsedRecordImpl;
import com.bralalio.ai.tellador.util.CommonApi;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.bralalio.ai.tellador.util.TimeFormatUtils;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordPauseRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileHeadRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileTailRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;
import com.torsatec.penblesdk.viocedata.IVoiceData;
import com.torsatec.penblesdk.viocedata.creator.VoiceDataCreatorFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tellador.moan.com.xunfeitransengine.XFSocketEngine;
import tellador.moan.com.xunfeitransengine.bean.SocketMsgBean;

// 笔端实时录音与转写页面
public class PlayRecordDataDetailActivity extends BaseActivity implements GetVipInfoImpl, VipUsedRecordImpl {

    /**
     * Shows the record title while idle; during recording onEventRefreshCountTime overwrites it
     * with the elapsed time, so recordTitle, not this view, holds the real title.
     */
    private TextView titleText;
    private ImageView playImage; //播放、暂停按钮
    /**
     * Shows a formatted time followed by the fixed sample-rate and codec text; when a database row
     * is loaded, its create time replaces the current time here.
     */
    private TextView dateSizeText;
    ImageView zhuanxieImage; //转写
    private ImageView markImage;
    TextView laguageText; //语言
    TextView areaText; //场景
    TextView zhuanxieText; //转写
    private TextView markText;
    PlayWaveLineView playWaveLineView;
    /**
     * Serial number of the connected pen, read when transcription starts and at the end of init;
     * doUploadUserUsedTime reports nothing while it is empty.
     */
    private String serialNumber;
    /**
     * Points at the text view of the newest transcript row. refreshRecordTransContent reassigns it
     * on every rebuild, so live engine text always lands in the last row and never in an older
     * one.
     */
    private TextView transforCurDataText; //当前转写内容
    boolean isStartingTransEngine = false;
    /**
     * Static database row of the recording being shown, loaded by session id when the screen opens
     * on a recording already running on the pen. saveRecordData writes into it and then sets it to
     * null, so later saves look the row up again by session id.
     */
    public static RecoedDataEntity playingRecoedDataEntity; //当前数据库条目
    /**
     * Static so that it outlives this instance; init checks it to decide between reattaching to a
     * running recording and setting up a fresh screen.
     */
    public static boolean isPlay = false; //true:正在录音，false：已暂停或停止
    /**
     * Static final text from the engine for the live segment that is not yet stored in
     * recordTransDataList. It is cleared by a mark, by saveRecordData with isRecordStop true, and
     * on a fresh init, and it is kept across instances otherwise.
     */
    public static String transStr = "";
    //开启、停止标记, true:开启转写, false:未开启转写
    public static boolean isZhuanxieBegin = false;
    /**
     * Formats both the default title and the date line shown under it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
    /**
     * Static pen session id, taken from the start, pause and stop responses or from a pen button
     * event. A value of 0 means no session; saveRecordData refuses any id of 0 or less and resets
     * this to 0 after a final save.
     */
    public static long stSessionId = 0;
    /**
     * Static elapsed seconds, computed as the waveform view's getCurrentTime() divided by 1000. It
     * stamps segment start and end times, sets the resume position in init, and is stored to
     * preferences in onDestroy.
     */
    public static long countDownTimer = 0; //录音计时
    /**
     * Static flag that becomes true when PEN_COUNT_DOWN_TIMER_START runs. It gates progress
     * updates, and the transcription toggle only works once it is set.
     */
    public static boolean isCountDownTimerStart = false;

    /**
     * Codes of the messages handled by myHandler. The TRANSLATE_ codes arrive from the speech
     * engines, which receive myHandler through setMyHandler and updateToAL.
     */
    public static final int TRANSLATE_RESULT = 1000; //云端转写结果
    public static final int TRANSLATE_FINISH_RESULT = 1500; //语音转写文本结果
    public static final int TRANSLATE_START = 2000; //启动语音转写
    public static final int TRANSLATE_NEW_LOAD = 3000; //启动语音转写错误
    public static final int TRANSLATE_BEGIN = 4000; //转写已开始
    public static final int TRANSLATE_CLOSE = 5000; //关闭结束
    /**
     * Its obj carries a RefreshPenBtnClickBean, either from onEventPenBtnClick or built by init
     * for a recording already running on the pen.
     */
    public static final int RECORD_PEN_BTN_STATUS_CHANGE = 220;

    /**
     * Static; set when a PCM chunk is passed to an engine, and cleared wherever transcription is
     * stopped.
     */
    public static boolean hasReceivedData = false;

    /**
     * Number of bytes calWavePicValue gathers in tempBuffer2 before it produces one waveform
     * value.
     */
    private final int bufferSize = 32000;

    /**
     * Static mirror of every waveform value added since the last recording start, so that a
     * reattaching instance can redraw the curve.
     */
    private static List<Float> waveList = new ArrayList<>();

    /**
     * Kept as a field so that RECORD_PEN_BTN_STATUS_CHANGE can see whether it is showing: a pen
     * start event during that time saves the record at once instead of starting a new one.
     */
    private SaveRecordFileTitleDialog saveRecordFileTitleDialog;

    /**
     * Posted for status 1, 2 and 3 of the startSyncRecord response; each handler resets the play
     * state, shows a toast and finishes.
     */
    public static final int PEN_START_ERROR_1 = 501; // 1：空间不足
    public static final int PEN_START_ERROR_2 = 502;
    public static final int PEN_START_ERROR_3 = 503; // 3：硬件错误

    /**
     * Posted 500 ms after init when the launching intent has needStartRecord, and handled by
     * calling doPlayBtnClickAction.
     */
    public static final int DO_START_RECORD_ACTION = 600;

    /**
     * Posted by doStartRecordAction on resume when transcription was running at the pause, so that
     * transcription restarts with the recording.
     */
    public static final int PLAY_RECORD_USE_TIMES_TIPS = 651;
    /**
     * Triggers a VIP info request whose answer arrives in onGetVipInfoSuccess and reloads
     * canUseTransTime.
     */
    public static final int REFRESH_USER_DURATION = 901;

    /**
     * Shown while type 2 or 3 transcription is starting, and hidden once TRANSLATE_START has
     * started an engine.
     */
    private View loadingTipsLayout;

    /**
     * START sets the clock from the waveform and enables progress; PROGRESS follows each new
     * waveform value.
     */
    public static final int PEN_COUNT_DOWN_TIMER_START = 350;
    public static final int PEN_COUNT_DOWN_TIMER_PROGRESS = 351;

    /**
     * Codes for asking the pen to pause, refusing a stop while the pen key is held, handling the
     * pen's stop reply, and sending the stop request.
     */
    public static final int PEN_APP_CAN_PAUSE_RECORD = 701;
    public static final int PEN_APP_CAN_NOT_STOP_RECORD = 702;
    public static final int PEN_APP_RECORD_FILE_EXIST = 703;
    public static final int PEN_APP_DO_STOP_RECORD = 704;

    /**
     * Posted once the pen confirms a pause, and it runs the pause bookkeeping and saving.
     */
    public static final int PEN_RECORD_PAUSE = 1101;

    /**
     * Codes for a disconnect during recording and for one waveform value carried in obj.
     */
    public static final int PEN_BLE_UNCOLLECTED_STOP_RECORD = 821;
    public static final int PEN_SET_WAVE_PIC_STATUS = 801;

    /**
     * Static times read from the waveform view's getMaxTime() when transcription starts and ends;
     * their difference is the usage reported by doUploadUserUsedTime.
     */
    public static long transStartTime = 0,transEndTime = 0;

    /**
     * Free transcription allowance from the VIP info. TRANSLATE_RESULT compares it with the time
     * transcribed so far; it stays 0 until the first VIP info arrives.
     */
    long canUseTransTime = 0;

    /**
     * The scroll view and the layout of transcript rows that refreshRecordTransContent rebuilds.
     */
    private ScrollView transDataScrollView;
    private LinearLayout transDataLayout;

    /**
     * Location name, address and coordinates that onActivityResult fills from request 50; every
     * save writes them, still null when no location was chosen.
     */
    private String recAoiName;

    private String recAddress;
    private Double recLatitude;

    private Double recLongitude;

    /**
     * Title written into the database. It starts as the formatted current time and is replaced by
     * the edit dialog, the save dialog or the loaded row's name.
     */
    private String recordTitle;

    /**
     * File size from the pen's stop response.
     */
    private long savedRecordFileLength = 0;

    /**
     * Static snapshot of all waveform points taken at the last pause. doStartRecordAction clears
     * waveList on resume, so init replays this list before waveList to rebuild the whole curve.
     */
    private static ArrayList<Float> pausedFrequencyList = new ArrayList<>();

    /**
     * Guard against overlapping pen commands from the play button. It is released by the
     * startSyncRecord request callback, by PEN_RECORD_PAUSE, by PEN_APP_CAN_NOT_STOP_RECORD and by
     * the stopRecord request callback.
     */
    private boolean isPenSdkRuning = false;
    /**
     * Taken from the pen's stop reply or the stop event; while it is false, saveRecordData shows a
     * toast and writes nothing. A disconnect during recording sets it back to true.
     */
    private boolean isStopFileExist = true;
    /**
     * Set when a pause stopped transcription; doStartRecordAction reads and clears it to restart
     * transcription on resume.
     */
    private boolean isPausedRecordTrans = false;
    /**
     * Decides whether leaving must first stop the pen, and lets a pen start or disconnect event
     * end the paused file by saving it.
     */
    private boolean isPausedRecord = false; //暂停录音了
    /**
     * Session id at the last pause, kept after the pause save resets stSessionId.
     */
    private long pausedSessionId = 0;
    /**
     * Marks a stop that the user asked for (back, save, or play on firmware that cannot pause), so
     * that PEN_APP_RECORD_FILE_EXIST shows the save dialog instead of saving silently.
     */
    private boolean isStopRecord = false;

    /**
     * Static transcript segments. Each holds a start time, a mode (2 for a transcription start, 1
     * for a mark), line start times, content and an end time. Only the last segment is live.
     */
    public static List<RecordTransDataBean> recordTransDataList = new ArrayList<>();

    /**
     * Two results with result code 2 are handled. Request 1 returns edited text for the current
     * row. Request 50 returns the location picked in RecLocationSearchListActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == 2) {
            if (data != null) {
                String transDataEditStr = data.getStringExtra("transDataEdit");
                if (transDataEditStr != null && !TextUtils.isEmpty(transDataEditStr)) {
                    transforCurDataText.setText(transDataEditStr);
                    transDataScrollView.scrollBy(0, 9999);
                }
            }
        } else if (requestCode == 50 && resultCode == 2) {
            Log.i("PlayRecord", "=======onActivityResult====== 50 2:" + data.getExtras());
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                double lat = bundle.getDouble("lat");
                double lon = bundle.getDouble("lon");
                String aoiName = bundle.getString("aoiName");
                String address = bundle.getString("address");
                // A location is taken only when both coordinates are non-zero and the name is
                // non-empty; for example a result with lat 0 keeps the previous location.
                if (lat != 0 && lon != 0 && !TextUtils.isEmpty(aoiName)) {
                    this.recLatitude = lat;
                    this.recLongitude = lon;
                    this.recAoiName = aoiName;
                    this.recAddress = address;
                    // The open save dialog is not changed here; saveRecordData reads the stored
                    // fields when the dialog's OK runs.
                    if (saveRecordFileTitleDialog != null && saveRecordFileTitleDialog.isShowing()) {
                        Log.i("PlayRecord", "=======recAoiName======" + this.recAoiName);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks the layout by engine type (type 1 has its own, types 3 and others share one), keeps
     * the screen on, registers for EventBus and runs init. For type 1 it also fetches a token when
     * App.accessToken is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
            setContentView(R.layout.activity_play_record_data_detail_amazon);
        } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
            setContentView(R.layout.activity_play_record_data_detail);
        } else {
            setContentView(R.layout.activity_play_record_data_detail);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered before init so that the events posted once init's handler messages run reach
        // this instance's subscribers; unregistered at the end of onDestroy.
        EventBus.getDefault().register(this);

        init();
        // The token request is asynchronous; until App.accessToken is set, doPlayBtnClickAction
        // refuses to start with engine type 1.
        if (App.TRANS_ENGINE_ONLINE_TYPE == 1 && (App.accessToken == null || App.accessToken.equals(""))) {
            getAliToekn(getApplicationContext());
        }
    }

    /**
     * Binds views and click handlers, then takes one of two paths. If the static isPlay is true,
     * it reattaches to the recording still running on the pen. Otherwise it reads the intent
     * extras and sets up a fresh screen.
     */
    private void init() {
        // Without VIP info yet, canUseTransTime stays 0 and a fetch is queued; onGetVipInfoSuccess
        // fills it later.
        if (App.vipInfoBean != null) {
            canUseTransTime = App.vipInfoBean.getFreeTimes();
        } else {
            myHandler.sendEmptyMessage(REFRESH_USER_DURATION);
        }

        zhuanxieImage = findViewById(R.id.iv_zhuanxie);
        zhuanxieText = findViewById(R.id.tv_zhuanxie);
        markImage = findViewById(R.id.iv_mark);
        markText = (TextView) findViewById(R.id.tv_mark);
        loadingTipsLayout = this.findViewById(R.id.layout_loading_tips);
        playWaveLineView = this.findViewById(R.id.play_wave_line_view);
        laguageText = this.findViewById(R.id.tv_play_record_language);
        areaText = this.findViewById(R.id.tv_play_record_area);
        transDataLayout = findViewById(R.id.layout_trans_data_group);
        transDataScrollView = findViewById(R.id.sv_trans_data_scroll);
        // Touch sliding is turned off because the curve only grows from live data here.
        playWaveLineView.setEnableTouchSlide(false);
        playImage = findViewById(R.id.iv_play);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPlayBtnClickAction();
            }
        });
        titleText = findViewById(R.id.tv_record_data_title);
        recordTitle = sdf.format(new Date(System.currentTimeMillis()));
        titleText.setText(recordTitle);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is blocked while recording, since the title view shows the elapsed time
                // then.
                if (isPlay) {
                    return;
                }
                EditRecordFileTitleDialog editRecordFileTitleDialog = new EditRecordFileTitleDialog(PlayRecordDataDetailActivity.this,
                        recordTitle, title -> {
                    if (!TextUtils.isEmpty(title)) {
                        recordTitle = title;
                        titleText.setText(recordTitle);
                    }
                });
                editRecordFileTitleDialog.show();
            }
        });

        dateSizeText = findViewById(R.id.tv_record_data_date_size);
        dateSizeText.setText(sdf.format(new Date(System.currentTimeMillis())) + " 采样率16KHz 编码方式Opus");

        // Same decision as onKeyDown for the back key, but with a null check on the connected
        // device.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The firmware number is the version name after its first character. For example
                // "V1001" gives 1001; an unparsable or missing name leaves 0.
                int tellaDorVseriosn = 0;
                String penVersionName = App.getBleAgent().getCurrentConnectedDevice() == null ? null
                        : App.getBleAgent().getCurrentConnectedDevice().getVersionName();
                if (!TextUtils.isEmpty(penVersionName)) {
                    try {
                        tellaDorVseriosn = Integer.parseInt(penVersionName.substring(1, penVersionName.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i("PlayRecord", "____________tellaDorVseriosn:" + tellaDorVseriosn);
                // Firmware counts as unable to pause when the number is 1000 to 1002 or at most
                // 33. For example 1001 and 0 match, while 34 and 1003 do not.
                if (tellaDorVseriosn <= 1002 && (tellaDorVseriosn >= 1000 || tellaDorVseriosn <= 33)) { //固件太老了，无暂停功能
                    // Leaves without stopping the pen; onDestroy then saves a snapshot if isPlay
                    // is still true, or tears everything down.
                    finish();
                } else {
                    // A paused pen must be stopped before leaving, so the pen's key state is asked
                    // first.
                    if (isPausedRecord) {
                        //判断笔端状态
                        App.getBleAgent().getState(new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean b) {

                            }
                        }, new AgentCallback.OnResponse<GetStateRsp>() {
                            @Override
                            public void onCallback(GetStateRsp getStateRsp) {
                                Log.d("PlayRecord", "getStateRsp.isKeyState():" + getStateRsp.isKeyState());
                                if (getStateRsp.isKeyState()) {//笔端按键有用户按下
                                    // Stopping is refused while the pen key is pressed; the
                                    // handler shows a toast telling the user to end recording on
                                    // the pen.
                                    myHandler.sendEmptyMessage(PEN_APP_CAN_NOT_STOP_RECORD);
                                } else {
                                    // Set before the stop request so that the stop reply opens the
                                    // save dialog.
                                    isStopRecord = true;
                                    myHandler.sendEmptyMessage(PEN_APP_DO_STOP_RECORD);
                                }
                            }
                        });
                    } else {
                        // On pause-capable firmware with no pause active, the screen closes while
                        // the pen keeps recording, and the static state lets a new instance
                        // reattach.
                        finish();
                    }
                }
            }
        });

        // Save stops the pen recording after the same key-state check, and the stop reply then
        // leads to the save dialog.
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMaxTime() of 0 or less means no audio has reached the waveform yet.
                if (playWaveLineView.getMaxTime() <= 0) {
                    Toast.makeText(getApplicationContext(), "请先开启录音", Toast.LENGTH_SHORT).show();
                } else {
                    //判断笔端状态
                    App.getBleAgent().getState(new AgentCallback.OnRequest() {
                        @Override
                        public void onCallback(boolean b) {

                        }
                    }, new AgentCallback.OnResponse<GetStateRsp>() {
                        @Override
                        public void onCallback(GetStateRsp getStateRsp) {
                            Log.d("PlayRecord", "getStateRsp.isKeyState():" + getStateRsp.isKeyState());
                            if (getStateRsp.isKeyState()) {//笔端按键有用户按下
                                myHandler.sendEmptyMessage(PEN_APP_CAN_NOT_STOP_RECORD);
                            } else {
                                isStopRecord = true;
                                myHandler.sendEmptyMessage(PEN_APP_DO_STOP_RECORD);
                            }
                        }
                    });
                }
            }
        });

        // Mark closes the live segment's text and opens a new segment at the current time. It only
        // works while transcription is on and some final text exists.
        findViewById(R.id.layout_mark_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isZhuanxieBegin) {
                    Toast.makeText(getApplicationContext(), "开启转写后才能使用标记功能", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(transStr)) {
                    return;
                }

                // The live segment's content is replaced by transStr, so the text is not appended
                // twice. For example, with countDownTimer 75 the new mark segment starts at 75
                // with the line time "75000".
                recordTransDataList.get(recordTransDataList.size() - 1).setContent(transStr);
                Log.i("PlayRecord", "----------mark group transStr=\"\"---------");
                transStr = "";

                RecordTransDataBean lastRecordTransDataBean = new RecordTransDataBean();
                lastRecordTransDataBean.setTransStTime(countDownTimer);
                lastRecordTransDataBean.setStTimeMode(1);
                lastRecordTransDataBean.getLineBgTimeList().add("" + countDownTimer * 1000);
                recordTransDataList.add(lastRecordTransDataBean);

                refreshRecordTransContent();
            }
        });

        // Both choosers return at once while transcription is running, because engine settings are
        // fixed for a running session.
        laguageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseLanguageListDialog();
            }
        });
        areaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseAreaListDialog();
            }
        });
        // Restores the toggle's look from the static flag, which can already be true when
        // reattaching.
        if (isZhuanxieBegin) {
            zhuanxieImage.setImageResource(R.mipmap.play_record_write_down);
            zhuanxieText.setTextColor(getResources().getColor(R.color.common_orange));
            zhuanxieText.setText("转写中");
            laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
            areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
        } else {
            zhuanxieImage.setImageResource(R.mipmap.play_record_write);
            zhuanxieText.setTextColor(getResources().getColor(R.color.common_999999));
            zhuanxieText.setText("转写");
            laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
            areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
        }
        // Transcription toggle. It checks the free allowance first, then follows the engine type.
        // Types 2 and 3 can only switch transcription on from here, while type 1 can switch it
        // both on and off.
        findViewById(R.id.layout_zhuanxie_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without VIP info the allowance check is skipped. A non-VIP with no free time is
                // refused, and the VIP info is requested again.
                if (App.vipInfoBean != null) {
                    if (!App.vipInfoBean.isVip()) {
                        if (App.vipInfoBean.getFreeTimes() <= 0) {
                            Toast.makeText(getApplicationContext(), "账户时长不足，请先充值", Toast.LENGTH_LONG).show();
                            myHandler.sendEmptyMessage(REFRESH_USER_DURATION);
                            return;
                        }
                    }
                }
                // When transcription is already on, types 2 and 3 return here, so this tap does
                // nothing.
                if (App.TRANS_ENGINE_ONLINE_TYPE == 2 || App.TRANS_ENGINE_ONLINE_TYPE == 3) { //讯飞、思必驰转写
                    if (isZhuanxieBegin) {
                        return;
                    } else {
                        // These engine types also require App.accessToken before starting, and
                        // they request it when it is missing.
                        if (App.accessToken == null || App.accessToken.equals("")) {
                            getAliToekn(getApplicationContext());
                            Toast.makeText(getApplicationContext(), "缺少参数...", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Transcription needs a running recording whose timer has started; before
                        // the timer starts, a tap only shows a toast.
                        if (isPlay) { //正在通讯。不能关闭开启转写，转写中，关闭 需要等待返回，不能立即开启
                            if (isCountDownTimerStart) {
                                if (isZhuanxieBegin) { //关闭转写
                                    isPausedRecordTrans = false;
                                    transEndTime = playWaveLineView.getMaxTime();
                                    if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                                        DUISpeachEngine.stopRecordTrans();
                                    } else {
                                        XFSocketEngine.getInstance().stopRecordTrans();
                                    }
                                    PlayRecordDataDetailActivity.isZhuanxieBegin = false;

                                    zhuanxieImage.setImageResource(R.mipmap.play_record_write);
                                    zhuanxieText.setTextColor(getResources().getColor(R.color.common_999999));
                                    zhuanxieText.setText("转写");
                                    laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                                    areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));

                                    doUploadUserUsedTime();

                                    if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                                        DUISpeachEngine.uninit();
                                    }
                                } else { //开启转写
                                    // This path leaves isZhuanxieBegin false; the engine's
                                    // TRANSLATE_BEGIN message sets it, so PCM is forwarded only
                                    // after the engine confirms.
                                    Toast.makeText(getApplicationContext(), "正在启动转写...", Toast.LENGTH_SHORT).show();
                                    isPausedRecordTrans = false;
                                    loadingTipsLayout.setVisibility(View.VISIBLE);

                                    transStartTime = 0;
                                    transEndTime = 0;
                                    // Usage is measured from the waveform's current maximum time,
                                    // so audio recorded before this tap is not counted.
                                    transStartTime = playWaveLineView.getMaxTime();

                                    if (App.getBleAgent().isBtConnected()) {
                                        serialNumber = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
                                    }

                                    zhuanxieImage.setImageResource(R.mipmap.play_record_write_down);
                                    zhuanxieText.setTextColor(getResources().getColor(R.color.common_orange));
                                    zhuanxieText.setText("转写中");
                                    laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                                    areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                                    myHandler.sendEmptyMessage(TRANSLATE_START);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "正在启动...", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "请先开启录音", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else { //阿里转写
                    // Engine type 1 can switch transcription both on and off while recording.
                    if (isPlay) { //正在通讯。不能关闭开启转写，转写中，关闭 需要等待返回，不能立即开启
                        if (isCountDownTimerStart) {
                            if (isZhuanxieBegin) { //关闭转写
                                // The end time is taken before doUploadUserUsedTime, which reports
                                // end minus start and then moves the start up to the end.
                                transEndTime = playWaveLineView.getMaxTime();
                                AliEngine.stopRecordTrans();
                                doUploadUserUsedTime();
                                zhuanxieImage.setImageResource(R.mipmap.play_record_write);
                                zhuanxieText.setTextColor(getResources().getColor(R.color.common_999999));
                                zhuanxieText.setText("转写");
                                laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                                areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                                isZhuanxieBegin = false;
                            } else { //开启转写
                                transStartTime = 0;
                                transEndTime = 0;
                                transStartTime = playWaveLineView.getMaxTime();
                                Toast.makeText(getApplicationContext(), "正在启动转写...", Toast.LENGTH_SHORT).show();

                                if (App.getBleAgent().isBtConnected()) {
                                    serialNumber = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
                                }
                                // Type 1 sets the flag at once, so the next PCM chunk is forwarded
                                // even before the engine reports a start.
                                isZhuanxieBegin = true;
                                zhuanxieImage.setImageResource(R.mipmap.play_record_write_down);
                                zhuanxieText.setTextColor(getResources().getColor(R.color.common_orange));
                                zhuanxieText.setText("转写中");
                                laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                                areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                                myHandler.sendEmptyMessage(TRANSLATE_START);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "正在启动...", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "请先开启录音", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Reattach path: the pen is still recording from an earlier instance, so the curve is
        // redrawn, file sync resumes, and labels and transcript are restored from static state.
        if (isPlay) {
            playImage.setImageResource(R.mipmap.play_pause);

            if (isZhuanxieBegin) {
                loadingTipsLayout.setVisibility(View.GONE);
            }

            if (App.getBleAgent().isBtConnected()) {
                serialNumber = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
            }
            Log.d("PlayRecord", "________setProcessDataCallBack .receiveVoiceData1 countDownTimer:" + countDownTimer);
            // When the static timer is 0 or less, the value stored by onDestroy in preferences is
            // used.
            if (countDownTimer <= 0) {
                countDownTimer = SharedPreferenceUtils.getPlayRecordDetailStTime(getApplicationContext());
            }

            // Converts elapsed seconds into the sync start position. For example, 10 s gives
            // 10*1000/20*80 = 40000; RECORD_PEN_BTN_STATUS_CHANGE turns 40000 back into 10 using
            // the reverse steps.
            long tartPos = countDownTimer * 1000 / 20 * 80;
            Log.d("PlayRecord", "setProcessDataCallBack .receiveVoiceData1 tartPos:" + tartPos);

            hasReceivedData = false;

            // Points from before the last pause come first and points since the resume come next
            // from waveList, in that order, to rebuild the whole curve.
            if (pausedFrequencyList.size() > 0) { //暂停后赋值已知的frequencyList
                Log.i("PlayRecord", "_______________pausedFrequencyList.size()____________________" + pausedFrequencyList.size());
                for (float frequency : pausedFrequencyList) {
                    playWaveLineView.addFrequency(frequency);
                }
            }

            // Syncs the pen file from tartPos onward, so only audio after the restored time
            // streams into the view and the engine.
            App.getBleAgent().syncFileStart(stSessionId, tartPos, 0, new AgentCallback.OnRequest() {
                        @Override
                        public void onCallback(boolean isSuccess) {

                        }
                    }, new AgentCallback.OnResponse<SyncFileHeadRsp>() {
                        @Override
                        public void onCallback(SyncFileHeadRsp syncFileHeadRsp) {
                        }
                    }, new AgentCallback.OnResponse<SyncFileTailRsp>() {
                        @Override
                        public void onCallback(SyncFileTailRsp syncFileTailRsp) {
                        }
                    },
                    (ISyncVoiceDataKeepOut) VoiceDataCreatorFactory.newOpusToPcm().setProcessDataCallBack(new IVoiceData<short[]>() {
                        // Called with each decoded PCM chunk. The chunk goes to the active engine
                        // only while transcription is on, and calWavePicValue posts a waveform
                        // point only when a full block has been gathered.
                        @Override
                        public void receiveVoiceData(short[] data, long startTime) {
                            if (data != null) {
                                if (isZhuanxieBegin) {
                                    hasReceivedData = true;
                                    if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                                        AliEngine.updateToAL(CommonApi.shortsToBytes(data), myHandler);
                                    } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                                        DUISpeachEngine.updateToAL(CommonApi.shortsToBytes(data), myHandler);
                                    } else {
                                        XFSocketEngine.getInstance().updateToAL(CommonApi.shortsToBytes(data), myHandler);
                                    }
                                }

                                double wavePicValue = calWavePicValue(CommonApi.shortsToBytes(data));

                                // -99999 is calWavePicValue's result when this chunk did not
                                // complete a block.
                                if (wavePicValue != -99999) {
                                    Message pushDataMsg = new Message();
                                    pushDataMsg.what = PEN_SET_WAVE_PIC_STATUS;
                                    pushDataMsg.obj = wavePicValue;
                                    myHandler.sendMessage(pushDataMsg);
                                }
                            }
                        }
                    }));

            if (waveList.size() > 0) {
                for (float freq : waveList) {
                    playWaveLineView.addFrequency(freq);
                }
            }

            // Labels come from the static indexes; a scene label is shown only for language index
            // 0, and "--" otherwise.
            laguageText.setText(getResources().getStringArray(R.array.record_language_choose)[languageChooseIdx]);
            if (languageChooseIdx == 0) {
                areaText.setText(getResources().getStringArray(R.array.record_area_choose)[0]);
            } else {
                areaText.setText("--");
            }

            // Restores title, segments and date from the row. transStr is not yet in the segments,
            // so it is shown again in the last row.
            if (playingRecoedDataEntity != null) {
                recordTitle = playingRecoedDataEntity.getName();
                if (!TextUtils.isEmpty(recordTitle)) {
                    titleText.setText(recordTitle);
                }
                // Gson returns null for an empty transContent, and refreshRecordTransContent turns
                // a null list into an empty one.
                recordTransDataList = App.getGson().fromJson(playingRecoedDataEntity.getTransContent(),
                        new TypeToken<List<RecordTransDataBean>>() {
                        }.getType());
                refreshRecordTransContent();
                if (transforCurDataText != null && !TextUtils.isEmpty(transStr)) {
                    transforCurDataText.setText(transStr);
                    transDataScrollView.scrollBy(0, 9999);//滚动到底部
                }
                if (!TextUtils.isEmpty(playingRecoedDataEntity.getCreateTime())) {
                    dateSizeText.setText(sdf.format(new Date(Long.parseLong(playingRecoedDataEntity.getCreateTime())))
                            + " 采样率16KHz 编码方式Opus");
                }
            } else {
                // With no row loaded, the segments still held in the static list are drawn.
                if (recordTransDataList.size() > 0) {
                    refreshRecordTransContent();
                    if (transforCurDataText != null && !TextUtils.isEmpty(transStr)) {
                        transforCurDataText.setText(transStr);
                        transDataScrollView.scrollBy(0, 9999);//滚动到底部
                    }
                }
            }
        } else {
            // A fresh screen starts with no pending engine text.
            transStr = "";

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // isPenRecording means the pen is already recording; the launcher passes the pen's
                // sessionId and the byte position recordStartPos to sync from.
                boolean isPenRecording = bundle.getBoolean("isPenRecording", false);
                long recordStartPos = bundle.getLong("recordStartPos", 0);
                long sessionId = bundle.getLong("sessionId");
                Log.d("PlayRecord", "========sessionId:" + sessionId);
                Log.d("PlayRecord", "========isPenRecording:" + isPenRecording);
                Log.d("PlayRecord", "========recordStartPos:" + recordStartPos);
                if (isPenRecording) {
                    // Loads the row the pen session already has, so the transcript and title
                    // continue from it.
                    List<RecoedDataEntity> recoedDataList = DBManager.getInstance(getApplicationContext())
                            .searchRecordDataBySessioinId(sessionId);
                    if (recoedDataList != null && recoedDataList.size() > 0) {
                        playingRecoedDataEntity = recoedDataList.get(0);
                        Log.i("PlayRecord", "playingRecoedDataEntity.getTransContent:"
                                + playingRecoedDataEntity.getTransContent());
                        loadingTipsLayout.setVisibility(View.GONE);

                        recordTransDataList = App.getGson().fromJson(playingRecoedDataEntity.getTransContent(),
                                new TypeToken<List<RecordTransDataBean>>() {
                                }.getType());
                        refreshRecordTransContent();
                        if (transforCurDataText != null && !TextUtils.isEmpty(transStr)) {
                            transforCurDataText.setText(transStr);
                            transDataScrollView.scrollBy(0, 9999);//滚动到底部
                        }
                        recordTitle = playingRecoedDataEntity.getName();
                        titleText.setText(recordTitle);

                        if (!TextUtils.isEmpty(playingRecoedDataEntity.getCreateTime())) {
                            dateSizeText.setText(sdf.format(new Date(Long.parseLong(playingRecoedDataEntity.getCreateTime())))
                                    + " 采样率16KHz 编码方式Opus");
                        }
                    }

                    // Builds a pen start event and posts it, so this case takes the same handler
                    // path as a start pressed on the pen. The recording is then synced from
                    // recordStartPos.
                    RefreshPenBtnClickBean refreshPenBtnClickBean = new RefreshPenBtnClickBean();
                    refreshPenBtnClickBean.isStart = true;
                    refreshPenBtnClickBean.start = recordStartPos;
                    refreshPenBtnClickBean.sessionId = sessionId;
                    Message msg = new Message();
                    msg.what = RECORD_PEN_BTN_STATUS_CHANGE;
                    msg.obj = refreshPenBtnClickBean;
                    myHandler.sendMessage(msg);

                } else {
                    boolean needStartRecord = bundle.getBoolean("needStartRecord", false);
                    if (needStartRecord) {
                        // The start is delayed by 500 ms and runs through doPlayBtnClickAction,
                        // with the same guards as a tap.
                        myHandler.sendEmptyMessageDelayed(DO_START_RECORD_ACTION, 500);
                    }
                }
            }

            // A fresh screen resets language and scene to index 0 and the type 1 key to index 0.
            languageChooseIdx = 0;
            AliConstans.setAppKey(0);
            areaChooseIdx = 0;
            laguageText.setText(getResources().getStringArray(R.array.record_language_choose)[languageChooseIdx]);
            areaText.setText(getResources().getStringArray(R.array.record_area_choose)[0]);
        }
        if (App.getBleAgent().isBtConnected()) {
            serialNumber = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
        }
    }

    /**
     * Play button and delayed auto-start. It either starts a recording, or, while recording,
     * pauses it; on firmware that cannot pause it stops instead. isPenSdkRuning blocks a second
     * command until the first is answered.
     */
    private void doPlayBtnClickAction() {
        Log.d("PlayRecord", "playRecordDataDetailAc doPlayBtnClickAction");

        if (App.TRANS_ENGINE_ONLINE_TYPE == 1 && (App.accessToken == null || App.accessToken.equals(""))) {
            getAliToekn(getApplicationContext());
            Toast.makeText(getApplicationContext(), "缺少参数...", Toast.LENGTH_SHORT).show();
            return;
        }

        // While a pen command is still pending, a second tap only shows a toast.
        if (isPenSdkRuning) {
            Toast.makeText(getApplicationContext(), "正在通讯...", Toast.LENGTH_SHORT).show();
        } else {
            isPenSdkRuning = true;

            if (isPlay) {
                //判断固件版本。暂停
                int tellaDorVseriosn = 0;
                String penVersionName = App.getBleAgent().getCurrentConnectedDevice().getVersionName();
                if (!TextUtils.isEmpty(penVersionName)) {
                    try {
                        tellaDorVseriosn = Integer.parseInt(penVersionName.substring(1, penVersionName.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i("PlayRecord", "____________tellaDorVseriosn:" + tellaDorVseriosn);
                // The firmware range check here is the same as in the back handler; older pens get
                // a toast and then the stop path.
                if (tellaDorVseriosn <= 1002 && (tellaDorVseriosn >= 1000 || tellaDorVseriosn <= 33)) { //固件太老了，无暂停功能
                    Toast.makeText(getApplicationContext(), "需升级到最新固件版本才能使用暂停功能", Toast.LENGTH_LONG).show();
                    // 判断笔端状态
                    App.getBleAgent().getState(new AgentCallback.OnRequest() {
                        @Override
                        public void onCallback(boolean b) {

                        }
                    }, new AgentCallback.OnResponse<GetStateRsp>() {
                        @Override
                        public void onCallback(GetStateRsp getStateRsp) {
                            Log.d("PlayRecord", "getStateRsp.isKeyState():" + getStateRsp.isKeyState());
                           if (getStateRsp.isKeyState()) {//笔端按键有用户按下
                                myHandler.sendEmptyMessage(PEN_APP_CAN_NOT_STOP_RECORD);
                            } else {
                                // The stop reply then shows the save dialog.
                                isStopRecord = true;
                                myHandler.sendEmptyMessage(PEN_APP_DO_STOP_RECORD);
                            }
                        }
                    });
                } else {
                    App.getBleAgent().recordPause(new AgentCallback.OnRequest() {
                        @Override
                        public void onCallback(boolean b) {

                        }
                    }, new AgentCallback.OnResponse<RecordPauseRsp>() {
                        @Override
                        public void onCallback(RecordPauseRsp recordPauseRsp) {
                            Log.i("PlayRecord", "_____________recordPause:" + recordPauseRsp.toString());
                            isPausedRecord = true;
                            // The pause reply carries the session id, which PEN_RECORD_PAUSE saves
                            // under.
                            stSessionId = recordPauseRsp.getSessionId();
                            myHandler.sendEmptyMessage(PEN_RECORD_PAUSE);
                        }
                    });
                }
            } else {
                doStartRecordAction();
            }
        }
    }

    /**
     * Starts or resumes pen recording. The waveform buffers are cleared but the view is not, so
     * after a resume the view keeps its earlier points, which pausedFrequencyList also holds.
     */
    private void doStartRecordAction() {
        waveList.clear();
        tempBuffer2.clear();
        // isPlay and the pause icon are set before the pen answers; error statuses reset them in
        // the handler.
        isPlay = true;
        playImage.setImageResource(R.mipmap.play_pause);

        Log.d("PlayRecord", "setProcessDataCallBack .receiveVoiceData2 start");
        hasReceivedData = false;

        //常规录音
        App.getBleAgent().startSyncRecord(1, new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean isSuccess) {
                // The request callback releases the isPenSdkRuning guard whatever isSuccess is.
                Log.i("PlayRecord", "_______startSyncRecord.onCallback:" + isSuccess);
                isPenSdkRuning = false;

            }
        }, new AgentCallback.OnResponse<RecordStartRsp>() {
            @Override
            public void onCallback(RecordStartRsp response) {
                Log.i("PlayRecord", "_______startSyncRecord.OnResponse.getSessionId:" + response.getSessionId());
                Log.i("PlayRecord", "_______startSyncRecord.OnResponse.getStatus:" + response.getStatus());
                Log.i("PlayRecord", "_______startSyncRecord.OnResponse.getStart:" + response.getStart());
                // Status 0 stores the new session and ends the paused state; status 2 leads to the
                // message that a pen connected to a computer cannot record.
                if (response.getStatus() == 0) { //笔端成功
                    stSessionId = response.getSessionId();
                    isPausedRecord = false;
                } else if (response.getStatus() == 1) {
                    myHandler.sendEmptyMessage(PEN_START_ERROR_1); // 1：空间不足
                } else if (response.getStatus() == 2) {
                    myHandler.sendEmptyMessage(PEN_START_ERROR_2);
                } else if (response.getStatus() == 3) {
                    myHandler.sendEmptyMessage(PEN_START_ERROR_3); // 3：硬件错误
                }
            }
        }, (ISyncVoiceDataKeepOut) VoiceDataCreatorFactory.newOpusToPcm().setProcessDataCallBack(new IVoiceData<short[]>() {
            // Same per-chunk routing as the other sync callbacks: the engine is chosen by type,
            // and waveform values are posted to the handler.
            @Override
            public void receiveVoiceData(short[] data, long startTime) {
                if (data != null) {
                    if (isZhuanxieBegin) {
                        hasReceivedData = true;
                        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                            AliEngine.updateToAL(CommonApi.shortsToBytes(data), myHandler);
                        } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                            DUISpeachEngine.updateToAL(CommonApi.shortsToBytes(data), myHandler);
                        } else {
                            XFSocketEngine.getInstance().updateToAL(CommonApi.shortsToBytes(data), myHandler);
                        }
                    }
                    double wavePicValue = calWavePicValue(CommonApi.shortsToBytes(data));

                    if (wavePicValue != -99999) {
                        Message pushDataMsg = new Message();
                        pushDataMsg.what = PEN_SET_WAVE_PIC_STATUS;
                        pushDataMsg.obj = wavePicValue;
                        myHandler.sendMessage(pushDataMsg);
                    }
                }
            }
        }));
        // The timer starts without waiting for the pen's reply, so the transcription toggle works
        // as soon as this message runs.
        myHandler.sendEmptyMessage(PEN_COUNT_DOWN_TIMER_START);

        // When transcription was on at the pause, it is switched on again for the resumed
        // recording.
        if (isPausedRecordTrans) {
            isPausedRecordTrans = false;
            myHandler.sendEmptyMessage(PLAY_RECORD_USE_TIMES_TIPS);
        }
    }

    /**
     * Leaving while recording saves a snapshot and keeps all static state for a later instance.
     * Leaving when not recording stops the engines, syncing and any paused pen recording, and
     * clears the static state. Both paths store countDownTimer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("PlayRecord", "==============onDestroy()=============");

        if (isPlay) {
            Log.i("PlayRecord", "==============onDestroy() saveRecordData=============");
            int lastTransIdx = recordTransDataList.size() - 1;
            String lastTransContent = lastTransIdx >= 0 ? recordTransDataList.get(lastTransIdx).getContent() : null;
            // Saved with isRecordStop false, so stSessionId and transStr stay set; the list
            // refresh asks to scroll to the top.
            saveRecordData(stSessionId, false, true);
            // transStr is kept for the next instance, so the live segment keeps only its earlier content.
            if (lastTransIdx >= 0) {
                recordTransDataList.get(lastTransIdx).setContent(lastTransContent);
            }
            // Fixes the end of the usage span at the current waveform time.
            transEndTime = playWaveLineView.getMaxTime();
        } else {
            // The engine's teardown call differs by type; type 2 only gets stopRecordTrans.
            if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                AliEngine.destoryRecordTrans();
            } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                DUISpeachEngine.destoryRecordTrans();
            } else {
                XFSocketEngine.getInstance().stopRecordTrans();
            }
            hasReceivedData = false;
            playingRecoedDataEntity = null;
            waveList.clear();
            tempBuffer2.clear();

            // Tells other screens to refresh offline transcription state after this recording
            // screen closes.
            EventBus.getDefault().post(new RefreshOfflineTransBean());
            // File sync is stopped only while connected; otherwise there is no link to send it on.
            if (App.getBleAgent().isBtConnected()) {
                //停止同步笔端录音
                App.getBleAgent().syncFileStop(new AgentCallback.OnRequest() {
                    @Override
                    public void onCallback(boolean b) {

                    }
                }, new AgentCallback.OnResponse<SyncRecFileStopRsp>() {
                    @Override
                    public void onCallback(SyncRecFileStopRsp syncRecFileStopRsp) {

                    }
                });
            }

            // A paused pen recording is stopped through the handler, so the pen does not stay
            // paused with no screen.
            if (isPausedRecord) {
                myHandler.sendEmptyMessage(PEN_APP_DO_STOP_RECORD);
            }

            pausedFrequencyList.clear();

            recordTransDataList.clear();
        }
        EventBus.getDefault().unregister(this);
        Log.i("PlayRecord", "__________________savePlayRecordDetailStTime__________________");
        // Stored so that init can restore the timer when the static value is 0 or less.
        SharedPreferenceUtils.savePlayRecordDetailStTime(getApplicationContext(), countDownTimer);
    }

    /**
     * 存储录音
     * @param sessionId
     * @param isRecordStop 整个录音结束为true
     */
    final void saveRecordData(long sessionId, boolean isRecordStop, boolean needListSmoothToTop) {
        // Writes the recording under sessionId in one of three ways: update the held row, update
        // the row found by session id, or insert a new row. In the two update paths transStr is
        // appended to the last segment's content; the insert path replaces it. With isRecordStop
        // true the session and pending text are cleared afterwards.
        Log.i("PlayRecord", "==============saveRecordData:" + sessionId);
        Log.i("PlayRecord", "==============playingRecoedDataEntity:" + playingRecoedDataEntity);
        Log.i("PlayRecord", "==============isRecordStop:" + isRecordStop);
        Log.i("PlayRecord", "==============isPlay:" + isPlay);
        Log.i("PlayRecord", "==============isStopFileExist:" + isStopFileExist);
        // After a final save stSessionId is 0, so a second save with it writes nothing.
        if (sessionId <= 0) {
            Log.i("PlayRecord", "==============sessionId<=0!!!!!!!!!!!");
            return;
        }
        // The pen reported no file, which the toast attributes to a recording shorter than one
        // second.
        if (!isStopFileExist) {
            Toast.makeText(getApplicationContext(), "录音时间需要大于1秒", Toast.LENGTH_SHORT).show();
            return;
        }
        // No held row: the database decides between updating an existing row and inserting a new
        // one.
        if (playingRecoedDataEntity == null) {
            List<RecoedDataEntity> recoedDataList = DBManager.getInstance(getApplicationContext())
                    .searchRecordDataBySessioinId(sessionId);
            if (recoedDataList != null && recoedDataList.size() > 0) {
                RecoedDataEntity recoedDataEntitySaveToDB = recoedDataList.get(0);
                recoedDataEntitySaveToDB.setSessionId(sessionId);
                // The create time is reset to the current time on every save, not only the first.
                recoedDataEntitySaveToDB.setCreateTime("" + System.currentTimeMillis());
                // An empty title falls back to the current time formatted by sdf.
                if (TextUtils.isEmpty(recordTitle)) {
                    recoedDataEntitySaveToDB.setName(sdf.format(new Date(System.currentTimeMillis())));
                } else {
                    recoedDataEntitySaveToDB.setName(recordTitle);
                }

                // Appends pending text to the last segment and stamps its end. For example,
                // content "ab" with transStr "cd" becomes "abcd", with end time countDownTimer.
                if (recordTransDataList.size() > 0) {
                    String savedContentStr = recordTransDataList.get(recordTransDataList.size() - 1).getContent();
                    recordTransDataList.get(recordTransDataList.size() - 1).setContent((savedContentStr == null ? "" : savedContentStr) + transStr);
                    recordTransDataList.get(recordTransDataList.size() - 1).setTransEdTime(countDownTimer);
                    recoedDataEntitySaveToDB.setTransContent(App.getGson().toJson(recordTransDataList));
                } else {
                    recoedDataEntitySaveToDB.setTransContent("");
                }
                // saveRecordData only ever sets this flag to true, and only when no live engine
                // text is pending.
                if (TextUtils.isEmpty(transStr)) {
                    recoedDataEntitySaveToDB.setNeedUploadToTrans(true);
                }
                recoedDataEntitySaveToDB.setEditTime("" + System.currentTimeMillis());
                // The location fields may still be null when no place was picked.
                recoedDataEntitySaveToDB.setRecLatitude(recLatitude);
                recoedDataEntitySaveToDB.setRecLongitude(recLongitude);
                recoedDataEntitySaveToDB.setRecAddress(recAddress);
                recoedDataEntitySaveToDB.setRecAoiName(recAoiName);
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntitySaveToDB);
            } else {
                // A new row gets the same fields as an update.
                RecoedDataEntity recoedDataEntitySaveToDB = new RecoedDataEntity();
                recoedDataEntitySaveToDB.setSessionId(sessionId);
                recoedDataEntitySaveToDB.setCreateTime("" + System.currentTimeMillis());
                if (TextUtils.isEmpty(recordTitle)) {
                    recoedDataEntitySaveToDB.setName(sdf.format(new Date(System.currentTimeMillis())));
                } else {
                    recoedDataEntitySaveToDB.setName(recordTitle);
                }

                if (recordTransDataList.size() > 0) {
                    // Here the last segment's content is replaced by transStr instead of appended.
                    recordTransDataList.get(recordTransDataList.size() - 1).setContent(transStr);
                    recordTransDataList.get(recordTransDataList.size() - 1).setTransEdTime(countDownTimer);

                    Log.i("PlayRecord", "_____________transStr:" + App.getGson().toJson(recordTransDataList));

                    recoedDataEntitySaveToDB.setTransContent(App.getGson().toJson(recordTransDataList));
                } else {
                    recoedDataEntitySaveToDB.setTransContent("");
                }
                if (TextUtils.isEmpty(transStr)) {
                    recoedDataEntitySaveToDB.setNeedUploadToTrans(true);
                }
                recoedDataEntitySaveToDB.setEditTime("" + System.currentTimeMillis());
                recoedDataEntitySaveToDB.setRecLatitude(recLatitude);
                recoedDataEntitySaveToDB.setRecLongitude(recLongitude);
                recoedDataEntitySaveToDB.setRecAddress(recAddress);
                recoedDataEntitySaveToDB.setRecAoiName(recAoiName);
                DBManager.getInstance(getApplicationContext()).insertRecordData(recoedDataEntitySaveToDB);
            }
        } else {
            // Updates the held row. Its stored name is kept when no title is set, and filled in
            // only when it is empty.
            playingRecoedDataEntity.setSessionId(sessionId);
            playingRecoedDataEntity.setCreateTime("" + System.currentTimeMillis());
            if (TextUtils.isEmpty(recordTitle)) {
                if (TextUtils.isEmpty(playingRecoedDataEntity.getName())) {
                    playingRecoedDataEntity.setName(sdf.format(new Date(System.currentTimeMillis())));
                }
            } else {
                playingRecoedDataEntity.setName(recordTitle);
            }
            Log.i("PlayRecord", "======recordTransDataList.size()=====" + recordTransDataList.size());
            if (recordTransDataList.size() > 0) {
                String savedContentStr = recordTransDataList.get(recordTransDataList.size() - 1).getContent();
                recordTransDataList.get(recordTransDataList.size() - 1).setContent((savedContentStr == null ? "" : savedContentStr) + transStr);
                recordTransDataList.get(recordTransDataList.size() - 1).setTransEdTime(countDownTimer);
                playingRecoedDataEntity.setTransContent(App.getGson().toJson(recordTransDataList));
            } else {
                playingRecoedDataEntity.setTransContent("");
            }
            if (TextUtils.isEmpty(transStr)) {
                playingRecoedDataEntity.setNeedUploadToTrans(true);
            }
            playingRecoedDataEntity.setEditTime("" + System.currentTimeMillis());
            playingRecoedDataEntity.setRecLatitude(recLatitude);
            playingRecoedDataEntity.setRecLongitude(recLongitude);
            playingRecoedDataEntity.setRecAddress(recAddress);
            playingRecoedDataEntity.setRecAoiName(recAoiName);
            DBManager.getInstance(getApplicationContext()).updateRecordData(playingRecoedDataEntity);
        }
        // The held row is dropped, so the next save finds the row by session id.
        playingRecoedDataEntity = null;
        // Only a final save clears the session and pending text; a snapshot from onDestroy keeps
        // both for the next instance.
        if (isRecordStop) {
            stSessionId = 0;
            Log.i("PlayRecord", "----------save transStr=\"\"---------");
            transStr = "";
        }

        // Asks the record list to refresh; needComparePenStorage follows isRecordStop, and
        // needSmoothToTop comes from the caller.
        RefreshRecordListBean refreshRecordListBean = new RefreshRecordListBean();
        if (isRecordStop) {
            refreshRecordListBean.needComparePenStorage = true;
        } else {
            refreshRecordListBean.needComparePenStorage = false;
        }
        refreshRecordListBean.needSmoothToTop = needListSmoothToTop;
        EventBus.getDefault().post(refreshRecordListBean);
    }

    /**
     * Main state machine. Pen callbacks, engine callbacks, EventBus subscribers and click handlers
     * all post here, so state changes run in message order on the handler's thread.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A pen button event: isStart true starts or resumes syncing, and false means the
                // pen stopped recording.
                case RECORD_PEN_BTN_STATUS_CHANGE: {
                    Log.d("PlayRecord", "RECORD_PEN_BTN_STATUS_CHANGE");
                    RefreshPenBtnClickBean refreshPenBtnClickBean = (RefreshPenBtnClickBean) msg.obj;
                    if (refreshPenBtnClickBean.isStart) {
                        // Read as (dialog showing) or isPausedRecord. A pen start while the save
                        // dialog is open or while paused ends this file: it is saved, result 99 is
                        // set and the screen closes.
                        if (saveRecordFileTitleDialog != null && saveRecordFileTitleDialog.isShowing() || isPausedRecord) { //pause
                            Log.i("PlayRecord", "======RECORD_PEN_BTN_STATUS_CHANGE======");
                            if (saveRecordFileTitleDialog != null && saveRecordFileTitleDialog.isShowing()) {
                                saveRecordFileTitleDialog.dismiss();
                            }
                            isPausedRecord = false;
                            saveRecordData(stSessionId, true, false);
                            setResult(99);
                            finish();
                            break;
                        }

                        // Asks the list to check pen storage, since the pen has begun a new
                        // recording.
                        RefreshRecordListBean refreshRecordListBean = new RefreshRecordListBean();
                        refreshRecordListBean.needComparePenStorage = true;
                        EventBus.getDefault().post(refreshRecordListBean);

                        isPlay = true;
                        playImage.setImageResource(R.mipmap.play_pause);

                        Log.d("PlayRecord", "setProcessDataCallBack .receiveVoiceData3 start:" + refreshPenBtnClickBean.start);
                        hasReceivedData = false;

                        // Pads the curve with one zero point per elapsed second. For example,
                        // start 40000 gives 40000/80*20/1000 = 10 points.
                        if (refreshPenBtnClickBean.start > 0) { //这边直接模拟出等比相同波形
                            long preTime = refreshPenBtnClickBean.start / 80 * 20 / 1000;
                            if (preTime > 0) {
                                for (int i = 0; i < preTime; i++) {
                                    Message pushDataMsg = new Message();
                                    pushDataMsg.what = PEN_SET_WAVE_PIC_STATUS;
                                    pushDataMsg.obj = 0;
                                    myHandler.sendMessage(pushDataMsg);
                                }
                            }
                        }

                        stSessionId = refreshPenBtnClickBean.sessionId;

                        // Syncs the pen file from the event's start position, so audio recorded
                        // before this screen opened is skipped.
                        App.getBleAgent().syncFileStart(stSessionId, refreshPenBtnClickBean.start, 0, new AgentCallback.OnRequest() {
                                    @Override
                                    public void onCallback(boolean isSuccess) {

                                    }
                                }, new AgentCallback.OnResponse<SyncFileHeadRsp>() {
                                    @Override
                                    public void onCallback(SyncFileHeadRsp syncFileHeadRsp) {
                                    }
                                }, new AgentCallback.OnResponse<SyncFileTailRsp>() {
                                    @Override
                                    public void onCallback(SyncFileTailRsp syncFileTailRsp) {
                                    }
                                },
                                (ISyncVoiceDataKeepOut) VoiceDataCreatorFactory.newOpusToPcm().setProcessDataCallBack(new IVoiceData<short[]>() {
                                    @Override
                                    public void receiveVoiceData(short[] data, long startTime) {
                                        if (data != null) {
                                            if (isZhuanxieBegin) {
                                                hasReceivedData = true;
                                                if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                                                    AliEngine.updateToAL(CommonApi.shortsToBytes(data), myHandler);
                                                } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                                                    DUISpeachEngine.updateToAL(CommonApi.shortsToBytes(data), myHandler);
                                                } else {
                                                    XFSocketEngine.getInstance().updateToAL(CommonApi.shortsToBytes(data), myHandler);
                                                }
                                            }
                                            double wavePicValue = calWavePicValue(CommonApi.shortsToBytes(data));

                                            if (wavePicValue != -99999) {
                                                Message pushDataMsg = new Message();
                                                pushDataMsg.what = PEN_SET_WAVE_PIC_STATUS;
                                                pushDataMsg.obj = wavePicValue;
                                                myHandler.sendMessage(pushDataMsg);
                                            }
                                        }
                                    }
                                }));
                        // Starts the clock after the zero points were queued, so the first timer
                        // reading includes them.
                        myHandler.sendEmptyMessage(PEN_COUNT_DOWN_TIMER_START);
                    } else {
                        Log.i("PlayRecord", "===refreshPenBtnClickBean.isStart:false");
                        // 转写结束时间
                        transEndTime = playWaveLineView.getMaxTime();

                        // Stops the engine and reports usage before the flags are cleared.
                        if (isZhuanxieBegin) {
                            doUploadUserUsedTime();
                            if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                                AliEngine.stopRecordTrans();
                            } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                                DUISpeachEngine.stopRecordTrans();
                            } else {
                                XFSocketEngine.getInstance().stopRecordTrans();
                            }
                            hasReceivedData = false;
                            isZhuanxieBegin = false;
                        }
                        isPlay = false;
                        isCountDownTimerStart = false;
                        playImage.setImageResource(R.mipmap.play_record_reord);
                        Log.i("PlayRecord", "===refreshPenBtnClickBean.isStopFileExist:" + refreshPenBtnClickBean.isStopFileExist);
                        // The event says whether the pen kept a file; saveRecordData refuses to
                        // save when it did not.
                        isStopFileExist = refreshPenBtnClickBean.isStopFileExist;

                        // 4.9*60*60 evaluates to 17640.0, compared as a double against
                        // countDownTimer; past it the record is saved without asking for a title.
                        if (countDownTimer > 4.9 * 60 * 60) { //录音接近5个小时时不弹框，直接保存
                            saveRecordData(refreshPenBtnClickBean.sessionId, true, false);
                            finish();
                        } else {
                            saveRecordFileTitleDialog = new SaveRecordFileTitleDialog(PlayRecordDataDetailActivity.this,
                                    "", new SaveRecordFileTitleDialog.OnOKClickListener() {
                                @Override
                                public void onClick(String recordTitle) {
                                    PlayRecordDataDetailActivity.this.recordTitle = recordTitle;
                                    titleText.setText(PlayRecordDataDetailActivity.this.recordTitle);
                                    Log.i("PlayRecord", "refreshPenBtnClickBean.sessionId:" + refreshPenBtnClickBean.sessionId);

                                    // stSessionId is preferred; when an earlier final save reset
                                    // it to 0, the event's own session id is used.
                                    if (stSessionId > 0) {
                                        saveRecordData(stSessionId, true, false);
                                    } else {
                                        saveRecordData(refreshPenBtnClickBean.sessionId, true, false);
                                    }
                                    finish();
                                }

                                @Override
                                public void onAddressClick() {
                                    // Opens the location picker with the current location; the
                                    // result arrives in onActivityResult as request 50.
                                    Bundle bundle = new Bundle();
                                    bundle.putDouble("lat", recLatitude);
                                    bundle.putDouble("lon", recLongitude);
                                    bundle.putString("aoiAddr", recAoiName);
                                    startActivityForResult(new Intent(getApplicationContext(),
                                            RecLocationSearchListActivity.class).putExtras(bundle), 50);
                                }
                            });
                            // The dialog cannot be dismissed, so the record is saved only through
                            // its OK.
                            saveRecordFileTitleDialog.setCancelable(false);
                            saveRecordFileTitleDialog.setCanceledOnTouchOutside(false);
                            saveRecordFileTitleDialog.show();
                            // The current title is filled in after show().
                            saveRecordFileTitleDialog.setContentText(recordTitle);
                        }
                    }
                }
                break;

                // The pen confirmed the pause. Transcription is stopped and flagged to restart,
                // the curve is copied, and the record is saved as finished under the current
                // session.
                case PEN_RECORD_PAUSE: {
                    Log.d("PlayRecord", "PEN_RECORD_PAUSE");
                    isPenSdkRuning = false;
                    isPlay = false;
                    isCountDownTimerStart = false;
                    playImage.setImageResource(R.mipmap.play_record_reord);
                    // Transcription that was running is stopped, marked for restart on resume, and
                    // its usage is reported.
                    if (isZhuanxieBegin) {
                        laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                        areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                        transEndTime = playWaveLineView.getMaxTime();
                        zhuanxieImage.setImageResource(R.mipmap.play_record_write);
                        zhuanxieText.setTextColor(getResources().getColor(R.color.common_999999));
                        zhuanxieText.setText("转写");

                        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                            AliEngine.stopRecordTrans();
                        } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                            DUISpeachEngine.stopRecordTrans();
                        } else {
                            XFSocketEngine.getInstance().stopRecordTrans();
                        }
                        isPausedRecordTrans = true;
                        hasReceivedData = false;
                        isZhuanxieBegin = false;
                        Log.i("PlayRecord", "-------doUploadUserUsedTime PEN_APP_RECORD_FILE_EXIST-----");
                        doUploadUserUsedTime();
                        Log.i("PlayRecord", "-------dPEN_RECORD_PAUSE asdadasddddddddddddddddddddd-----" + transStr);
                    }

                    Log.i("PlayRecord", "_______________pausedFrequencyList.addAll____________________");
                    pausedFrequencyList.clear();
                    // Copies the view's points so that a reattaching instance can redraw the curve
                    // from before the pause.
                    pausedFrequencyList.addAll(playWaveLineView.getFrequencyList());

                    // onEventBTECollected falls back to this copy when a disconnect follows the
                    // pause.
                    pausedSessionId = stSessionId;
                    // isRecordStop true clears transStr and resets stSessionId to 0; the resume
                    // response supplies a new session id.
                    saveRecordData(stSessionId, true, false);
                    // Redraws the rows, so the last segment now shows its end time.
                    refreshRecordTransContent();
                }
                break;

                // Pauses on request, or stops on firmware that cannot pause. Unlike the play
                // button path, stSessionId is not taken from the pause response here.
                case PEN_APP_CAN_PAUSE_RECORD: {
                    Log.d("PlayRecord", "PEN_APP_CAN_PAUSE_RECORD");
                    //判断固件版本。暂停
                    int tellaDorVseriosn = 0;
                    String penVersionName = App.getBleAgent().getCurrentConnectedDevice().getVersionName();
                    if (!TextUtils.isEmpty(penVersionName)) {
                        try {
                            tellaDorVseriosn = Integer.parseInt(penVersionName.substring(1, penVersionName.length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i("PlayRecord", "____________tellaDorVseriosn:" + tellaDorVseriosn);
                    if (tellaDorVseriosn <= 1002 && (tellaDorVseriosn >= 1000 || tellaDorVseriosn <= 33)) { //固件太老了，无暂停功能
                        Toast.makeText(getApplicationContext(), "需升级到最新固件版本才能使用暂停功能", Toast.LENGTH_LONG).show();
                        isStopRecord = true;
                        myHandler.sendEmptyMessage(PEN_APP_DO_STOP_RECORD);
                    } else {
                        App.getBleAgent().recordPause(new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean b) {

                            }
                        }, new AgentCallback.OnResponse<RecordPauseRsp>() {
                            @Override
                            public void onCallback(RecordPauseRsp recordPauseRsp) {
                                Log.i("PlayRecord", "_____________recordPause:" + recordPauseRsp.toString());
                                isPausedRecord = true;
                                myHandler.sendEmptyMessage(PEN_RECORD_PAUSE);
                            }
                        });
                    }
                }
                break;

                // The pen link dropped while recording. Transcription stops and usage is reported,
                // then a dialog says the pen keeps recording and saves on OK.
                case PEN_BLE_UNCOLLECTED_STOP_RECORD: {
                    Log.d("PlayRecord", "PEN_BLE_UNCOLLECTED_STOP_RECORD");
                    playImage.setImageResource(R.mipmap.play_record_reord);
                    isPlay = false;
                    isCountDownTimerStart = false;
                    transEndTime = playWaveLineView.getMaxTime();
                    if (isZhuanxieBegin) {
                        Log.i("PlayRecord", "-------doUploadUserUsedTime PEN_BLE_UNCOLLECTED_STOP_RECORD-----");
                        doUploadUserUsedTime();
                        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                            AliEngine.stopRecordTrans();
                        } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                            DUISpeachEngine.stopRecordTrans();
                        } else {
                            XFSocketEngine.getInstance().stopRecordTrans();
                        }
                        hasReceivedData = false;
                        isZhuanxieBegin = false;
                    }

                    // The dialog cannot be dismissed; its OK saves under the current session and
                    // closes the screen.
                    CommonTipsDialog commonTipsDialog = new CommonTipsDialog(PlayRecordDataDetailActivity.this,
                            "已断开连接，笔端将继续录音。重新连接后，在录音列表中点击此文件，可同步断开期间的音频。",
                            new CommonAlertDialog.OnOKClickListener() {
                                @Override
                                public void onClick() {
                                    saveRecordData(stSessionId, true, false);
                                    finish();
                                }
                            });
                    commonTipsDialog.setCancelable(false);
                    commonTipsDialog.setCanceledOnTouchOutside(false);
                    commonTipsDialog.show();
                }
                break;

                // Releases the command guard and tells the user to end recording on the pen.
                case PEN_APP_CAN_NOT_STOP_RECORD: {
                    isPenSdkRuning = false;
                    Toast.makeText(getApplicationContext(), "请在笔端结束录音", Toast.LENGTH_LONG).show();
                }
                break;

                // Handles the pen's stop reply. Transcription is stopped and reported, then a
                // user-requested stop gets the save dialog and a stop from a pause is saved
                // directly.
                case PEN_APP_RECORD_FILE_EXIST: {
                    Log.d("PlayRecord", "PEN_APP_RECORD_FILE_EXIST");
                    playImage.setImageResource(R.mipmap.play_record_reord);
                    isPlay = false;
                    isCountDownTimerStart = false;
                    transEndTime = playWaveLineView.getMaxTime();
                    if (isZhuanxieBegin) {
                        Log.i("PlayRecord", "-------doUploadUserUsedTime PEN_APP_RECORD_FILE_EXIST-----");
                        doUploadUserUsedTime();
                        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                            AliEngine.stopRecordTrans();
                        } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                            DUISpeachEngine.stopRecordTrans();
                        } else {
                            XFSocketEngine.getInstance().stopRecordTrans();
                        }
                        hasReceivedData = false;
                        isZhuanxieBegin = false;
                    }

                    // The stop was requested by the user, so a title is asked for before saving.
                    if (isStopRecord) {
                        isPausedRecord = false;
                        saveRecordFileTitleDialog = new SaveRecordFileTitleDialog(PlayRecordDataDetailActivity.this,
                                "", new SaveRecordFileTitleDialog.OnOKClickListener() {
                            @Override
                            public void onClick(String recordTitle) {
                                PlayRecordDataDetailActivity.this.recordTitle = recordTitle;
                                titleText.setText(PlayRecordDataDetailActivity.this.recordTitle);
                                saveRecordData(stSessionId, true, false);
                                finish();
                            }

                            @Override
                            public void onAddressClick() {
                                Bundle bundle = new Bundle();
                                bundle.putDouble("lat", recLatitude);
                                bundle.putDouble("lon", recLongitude);
                                bundle.putString("aoiAddr", recAoiName);
                                startActivityForResult(new Intent(getApplicationContext(),
                                        RecLocationSearchListActivity.class).putExtras(bundle), 50);
                            }
                        });
                        saveRecordFileTitleDialog.setCancelable(false);
                        saveRecordFileTitleDialog.setCanceledOnTouchOutside(false);
                        saveRecordFileTitleDialog.show();
                        saveRecordFileTitleDialog.setContentText(recordTitle);
                    } else if (isPausedRecord) {
                        isPausedRecord = false;
                        saveRecordData(stSessionId, true, false);
                    }
                }
                break;

                // Sends the stop to the pen. Its reply records the file flag, session id and size,
                // then posts PEN_APP_RECORD_FILE_EXIST.
                case PEN_APP_DO_STOP_RECORD: { //停止笔端录音
                    Log.d("PlayRecord", "==================PEN_APP_DO_STOP_RECORD====================");
                    App.getBleAgent().stopRecord(new AgentCallback.OnRequest() {
                        @Override
                        public void onCallback(boolean isSuccess) {
                            // Pen end recording callback
                            Log.d("PlayRecord", "App.getMbleAgaent(getApplicationContext()).onCallback.stopRecord:" + isSuccess);
                            // The request callback releases the command guard whatever the
                            // outcome.
                            isPenSdkRuning = false;
                        }
                    }, new AgentCallback.OnResponse<RecordStopRsp>() {
                        @Override
                        public void onCallback(RecordStopRsp response) {
                            Log.d("PlayRecord", "App.getMbleAgaent(getApplicationContext()).stopRecord:" + response.isFileExist());
                            isStopFileExist = response.isFileExist();
                            Log.i("PlayRecord", "PEN_APP_CAN_STOP_RECORD = " + isStopFileExist);
                            stSessionId = response.getSessionId();
                            savedRecordFileLength = response.getFileSize();
                            myHandler.sendEmptyMessage(PEN_APP_RECORD_FILE_EXIST);
                        }
                    });
                }
                break;

                // Storage full: the recording state is reset and the screen closes.
                case PEN_START_ERROR_1: //1：空间不足
                    playImage.setImageResource(R.mipmap.play_record_reord);
                    isPlay = false;
                    isCountDownTimerStart = false;
                    Toast.makeText(getApplicationContext(), "启动失败,空间已满", Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case PEN_START_ERROR_2:
                    playImage.setImageResource(R.mipmap.play_record_reord);
                    isPlay = false;
                    isCountDownTimerStart = false;
                    Toast.makeText(getApplicationContext(), "录音笔连接电脑时无法录音", Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case PEN_START_ERROR_3: //3：硬件错误
                    playImage.setImageResource(R.mipmap.play_record_reord);
                    isPlay = false;
                    isCountDownTimerStart = false;
                    Toast.makeText(getApplicationContext(), "启动失败,硬件异常", Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                // Restarts transcription after a resume. Usage is measured from the current
                // waveform time, and TRANSLATE_START starts the engine for the current type.
                case PLAY_RECORD_USE_TIMES_TIPS: {
                    laguageText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                    areaText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                    //开始转写时间
                    transStartTime = 0;
                    transEndTime = 0;
                    transStartTime = playWaveLineView.getMaxTime();
                    if (App.getBleAgent().isBtConnected()) {
                        serialNumber = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
                    }
                    isZhuanxieBegin = true;
                    zhuanxieImage.setImageResource(R.mipmap.play_record_write_down);
                    zhuanxieText.setTextColor(getResources().getColor(R.color.common_orange));
                    zhuanxieText.setText("转写中");
                    Toast.makeText(getApplicationContext(), "正在启动转写...", Toast.LENGTH_SHORT).show();
                    myHandler.sendEmptyMessage(TRANSLATE_START);
                }
                break;

                // Sets the clock from the waveform and posts the time to onEventRefreshCountTime.
                case PEN_COUNT_DOWN_TIMER_START: { //只记录当前录音的播放时间
                    isCountDownTimerStart = true;
                    Log.i("PlayRecord", "playWaveLineView.getCurrentTime():"
                            + (playWaveLineView.getCurrentTime()) / 1000);
                    countDownTimer = (playWaveLineView.getCurrentTime()) / 1000;
                    RefreshCountDownTimeBean refreshCountDownTimeBean = new RefreshCountDownTimeBean();
                    refreshCountDownTimeBean.times = countDownTimer;
                    EventBus.getDefault().post(refreshCountDownTimeBean);
                }
                break;

                // Runs after each waveform point, but only once the clock has started.
                case PEN_COUNT_DOWN_TIMER_PROGRESS: {
                    if (isCountDownTimerStart) {
                        countDownTimer = (playWaveLineView.getCurrentTime()) / 1000;
                        RefreshCountDownTimeBean refreshCountDownTimeBean = new RefreshCountDownTimeBean();
                        refreshCountDownTimeBean.times = countDownTimer;
                        EventBus.getDefault().post(refreshCountDownTimeBean);
                    }
                }
                break;

                case DO_START_RECORD_ACTION: {
                    doPlayBtnClickAction();
                }
                break;

                // The bean passed here is new and empty; the request only needs this activity as
                // its callback.
                case REFRESH_USER_DURATION:
                    refreshUserDurationTime(new RefreshUserDurationTimeBean());
                    break;

                // obj is a Double from calWavePicValue or an Integer 0 from padding; toString
                // followed by parseFloat reads both.
                case PEN_SET_WAVE_PIC_STATUS: {
                    float frequency = Float.parseFloat(msg.obj.toString());

                    playWaveLineView.addFrequency(frequency);

                    // The static mirror lets a reattaching instance redraw the curve.
                    waveList.add(frequency);
                    // Each point advances the title clock, so the shown time follows the waveform.
                    myHandler.sendEmptyMessage(PEN_COUNT_DOWN_TIMER_PROGRESS);
                }
                break;

                // Starts the engine for the current type and opens a new transcript segment of
                // mode 2 at the current time.
                case TRANSLATE_START: //启动转写引擎
                    if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                        AliEngine.setMyHandler(myHandler);
                        AliEngine.startRecordTrans();
                    } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                        DUISpeachEngine.setMyHandler(myHandler);
                        DUISpeachEngine.startRecordTrans();
                    } else {
                        // Only the type 2 engine gets a language, "en" for index 1 and "cn"
                        // otherwise, plus the pen's serial number.
                        String lang = "cn";
                        if (languageChooseIdx == 1) {
                            lang = "en";
                        }
                        XFSocketEngine.setMyHandler(myHandler);
                        XFSocketEngine.getInstance().startRecordTrans(lang, App.getBleAgent().getCurrentConnectedDevice().getSerialNumber());
                    }
                    loadingTipsLayout.setVisibility(View.GONE);
                    Log.i("PlayRecord", "===TRANSLATE_START===transStr:" + transStr);

                    // The new segment becomes the last one, so the next rebuild points
                    // transforCurDataText at it.
                    RecordTransDataBean recordTransDataBean = new RecordTransDataBean();
                    recordTransDataBean.setTransStTime(countDownTimer);
                    recordTransDataBean.setStTimeMode(2);
                    recordTransDataBean.getLineBgTimeList().add("" + countDownTimer * 1000);
                    recordTransDataList.add(recordTransDataBean);

                    refreshRecordTransContent();
                    break;

                // An engine error. The engine is stopped, transcription is switched off, and the
                // usage up to now is reported.
                case TRANSLATE_NEW_LOAD: {
                    if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                        AliEngine.setMyHandler(myHandler);
                        AliEngine.stopRecordTrans();
                    } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                        DUISpeachEngine.setMyHandler(myHandler);
                        DUISpeachEngine.stopRecordTrans();
                    } else {
                        XFSocketEngine.setMyHandler(myHandler);
                        // After stopping, an error text from this engine that starts with "$$" is
                        // shown without the marker.
                        XFSocketEngine.getInstance().stopRecordTrans();
                        // 请求访问异常:
                        if (!TextUtils.isEmpty(msg.obj.toString()) && msg.obj.toString().startsWith("$$")) {
                            Toast.makeText(getApplicationContext(), msg.obj.toString().replace("$$", ""), Toast.LENGTH_SHORT).show();
                        }
                    }
                    isStartingTransEngine = false;
                    hasReceivedData = false;
                    // The generic error toast appears only while recording.
                    if (isPlay) {
                        Toast.makeText(getApplicationContext(), "转写发生错误,请重试", Toast.LENGTH_SHORT).show();
                    }
                    transEndTime = playWaveLineView.getMaxTime();
                    isZhuanxieBegin = false;
                    zhuanxieImage.setImageResource(R.mipmap.play_record_write);
                    zhuanxieText.setTextColor(getResources().getColor(R.color.common_999999));
                    Log.i("PlayRecord", "-------doUploadUserUsedTime TRANSLATE_NEW_LOAD-----");
                    doUploadUserUsedTime();
                }
                break;

                // The engine confirmed its start; only now do types 2 and 3 forward PCM.
                case TRANSLATE_BEGIN:
                    isStartingTransEngine = false;
                    isZhuanxieBegin = true;
                    zhuanxieImage.setImageResource(R.mipmap.play_record_write_down);
                    zhuanxieText.setTextColor(getResources().getColor(R.color.common_orange));
                    zhuanxieText.setText("转写中");
                    break;

                case TRANSLATE_CLOSE:
                    Log.d("PlayRecord", "TRANSLATE_CLOSE");
                    break;

                // A final engine result. Its text is appended to transStr, and a blank line inside
                // it records a new line start time in the last segment.
                case TRANSLATE_FINISH_RESULT:
                    SocketMsgBean socketMsgReceivedBean2 = (SocketMsgBean) msg.obj;
                    if (socketMsgReceivedBean2.getMessage() == null) {
                        return;
                    }
                    String returnTransMsg2 = socketMsgReceivedBean2.getMessage().trim();
                    Log.i("PlayRecord", "翻译结果2 = " + returnTransMsg2);

                    // trim() has removed any blank line at either end, so only a "\n\n" inside the
                    // text adds a line time, in milliseconds from countDownTimer.
                    if (returnTransMsg2.contains("\n\n")) {
                        Log.i("PlayRecord", " bgTime:" + socketMsgReceivedBean2.getBgTime());
                        Log.i("PlayRecord", "----------socketMsgBean.getBgTime()---------");
                        if (recordTransDataList.size() > 0) {
                            recordTransDataList.get(recordTransDataList.size() - 1).getLineBgTimeList().add("" + countDownTimer * 1000);
                        }
                    }

                    transStr = transStr + returnTransMsg2;

                    // Text is always accumulated, but it is shown only while transcription is on.
                    if (isZhuanxieBegin) {
                        transforCurDataText.setText(transStr);
                        transDataScrollView.scrollBy(0, 9999);
                    }
                    break;

                // An interim result. It is shown after transStr but not stored, and the next final
                // result replaces it on screen.
                case TRANSLATE_RESULT: //中间转写结果
                    SocketMsgBean socketMsgReceivedBean = (SocketMsgBean) msg.obj;
                    if (socketMsgReceivedBean.getMessage() == null) {
                        return;
                    }
                    String returnTransMsg = socketMsgReceivedBean.getMessage().trim();
                    Log.i("PlayRecord", "翻译结果1 = " + returnTransMsg);

                    if (isZhuanxieBegin) {
                        transforCurDataText.setText(transStr + returnTransMsg);
                        transDataScrollView.scrollBy(0, 9999);
                    }

                    // VIP users skip the allowance check. With App.vipInfoBean still null the
                    // check runs against the last loaded canUseTransTime, which is 0 before the
                    // first fetch answers.
                    if (App.vipInfoBean != null && App.vipInfoBean.isVip()) {
                        return;
                    }

                    // Compares the free-time allowance with the span transcribed since transStartTime.
                    // At 0 or below, transcription is switched off and the used span is uploaded.
                    long useFreeTime = canUseTransTime - (playWaveLineView.getMaxTime() - transStartTime);
                    Log.i("PlayRecord", "useFreeTime:" + useFreeTime);
                    // For example, an allowance of 600 with transStartTime 300 and max time 1000
                    // gives 600 - 700 = -100, so transcription is switched off.
                    if (useFreeTime <= 0) {
                        Toast.makeText(getApplicationContext(), "账户时长不足，请先充值", Toast.LENGTH_LONG).show();
                        transEndTime = playWaveLineView.getMaxTime();
                        //关闭转写
                        isZhuanxieBegin = false;
                        zhuanxieImage.setImageResource(R.mipmap.play_record_write);
                        zhuanxieText.setTextColor(getResources().getColor(R.color.common_999999));
                        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                            AliEngine.stopRecordTrans();
                        } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                            DUISpeachEngine.stopRecordTrans();
                        } else {
                            XFSocketEngine.getInstance().stopRecordTrans();
                        }
                        hasReceivedData = false;
                        Log.i("PlayRecord", "-------doUploadUserUsedTime TRANSLATE_RESULT-----");
                        doUploadUserUsedTime();
                    }
                    break;
            }
        }
    };

    /**
     * Carries leftover bytes between calls, so one block can span several chunks; cleared at
     * record start and on teardown.
     */
    private ArrayList<Byte> tempBuffer2 = new ArrayList<>();

    /**
     * Gathers bytes into blocks of bufferSize and turns each full block into 20*log10(mean square
     * of samples scaled by 1/32768) + 120. Returns -99999 when no block completes in this call, or
     * the value of the last block completed in it.
     */
    public double calWavePicValue(byte[] streamData) {
        double wavePicValue = -99999;
        for (int i = 0; i < streamData.length; i++) {
            tempBuffer2.add(streamData[i]);

            // For example, two calls of 20000 bytes: the first returns -99999 and keeps 20000; the
            // second fills the block after 12000 bytes and carries the remaining 8000 over.
            if (tempBuffer2.size() == bufferSize) {
                byte[] ableToBuffer = new byte[tempBuffer2.size()];

                for (int j = 0; j < bufferSize; j++) {
                    ableToBuffer[j] = tempBuffer2.get(j);
                }
                tempBuffer2.clear();

                short[] shortamps = FileUtils.bytesToShort(ableToBuffer);
                double sD = 0.0;

                for (int k = 0; k < shortamps.length; k++) {
                    double d = (double) shortamps[k] / 32768.0;
                    sD += d * d;
                }
                // Samples all at 16384 give 0.25 as the mean square, so 20*log10(0.25) is about
                // -12.04 and the value is about 107.96. An all-zero block gives log10(0), which is
                // negative infinity, and that value is still posted.
                double val = Math.log10(sD / Double.parseDouble("" + shortamps.length)) * 20.0;
                wavePicValue = val + 120;
            }
        }
        return wavePicValue;
    }

    /**
     * Stores the VIP info globally, reloads the free allowance, and posts a
     * RefreshUserTransTimeBean with needRefresh false.
     */
    @Override
    public void onGetVipInfoSuccess(VipInfoBean vipInfoBean) {
        Log.i("PlayRecord", "playRecordData.onGetVipInfoSuccess");
        if (vipInfoBean == null) {
            return;
        }
        App.vipInfoBean = vipInfoBean;
        canUseTransTime = App.vipInfoBean.getFreeTimes();
        RefreshUserTransTimeBean refreshUserTransTimeBean = new RefreshUserTransTimeBean();
        refreshUserTransTimeBean.setNeedRefresh(false);
        EventBus.getDefault().post(refreshUserTransTimeBean);
    }

    /**
     * A failure is only logged, so canUseTransTime keeps its last value.
     */
    @Override
    public void onGetVipInfoFailure(String failMessage) {
        Log.i("PlayRecord", "playRecordData.onGetVipInfoFailure:" + failMessage);
    }

    /**
     * After usage is reported, the VIP info is fetched again, so canUseTransTime is reloaded.
     */
    @Override
    public void onVipUsedRecordSuccess() {
        Log.i("PlayRecord", "playRecordData.onVipUsedRecordSuccess");
        myHandler.sendEmptyMessage(REFRESH_USER_DURATION);
    }

    @Override
    public void onVipUsedRecordFailure(String failMessage) {
        Log.i("PlayRecord", "playRecordData.onVipUsedRecordFailure:" + failMessage);
    }

    /**
     * 上传每次转写消耗的录音时长
     */
    final void doUploadUserUsedTime() {
        // Reports transcription usage as transEndTime minus transStartTime. It returns without
        // posting when the span is 0 or less, the serial number is empty, or no device is
        // connected. After posting it moves the start to the end. For example, 120 to 450 reports
        // 330, and an immediate second call sees 0 and does nothing.
        Log.i("PlayRecord", "-----doUploadUserUsedTime.transStartTime:" + transStartTime);
        Log.i("PlayRecord", "-----doUploadUserUsedTime.transEndTime:" + transEndTime);
        long usedTime = transEndTime - transStartTime;
        if (usedTime <= 0) {
            return;
        }

        if (TextUtils.isEmpty(serialNumber)) {
            return;
        }
        Log.i("PlayRecord", "-----doUploadUserUsedTime.usedTime:" + usedTime);
        // The file name is the user id, an underscore and the current time in milliseconds.
        String ossUrl = App.getUserInfoData(getApplicationContext()).getId() + "_"
                + System.currentTimeMillis();
        Log.i("PlayRecord", "doUploadUserUsedTime ossUrl:" + ossUrl);

        VipUsedRecordBean vipUsedRecord = new VipUsedRecordBean();
        vipUsedRecord.setUsed(usedTime); //时长
        vipUsedRecord.setFileName(ossUrl); //文件名

        if (App.getBleAgent().getCurrentConnectedDevice() == null) {
            return;
        }
        vipUsedRecord.setSn(App.getBleAgent().getCurrentConnectedDevice().getSerialNumber());

        // The app key is always "cn"; the translater is set for types 2 and 3 and left unset for
        // type 1.
        vipUsedRecord.setAppKey("cn");
        if (App.TRANS_ENGINE_ONLINE_TYPE == 2) {
            vipUsedRecord.setTranslater("xf");
        } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
            vipUsedRecord.setTranslater("sbc"); // 思必驰转写引擎
        }
        // The file id is the current session, which is 0 if a final save already reset it.
        vipUsedRecord.setFileId("" + stSessionId); //原录音编号
        vipUsedRecord.setType(1);//1转写
        HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_UPLOAD_USED_RECORD, vipUsedRecord, this);
        // Moving the start forward keeps the same span from being reported twice.
        transStartTime = transEndTime;
    }

    /**
     * Static choices that survive across instances. init shows their labels on reattach, and a
     * fresh screen resets both to 0.
     */
    static int languageChooseIdx = 0;
    static int areaChooseIdx = 0;

    /**
     * Scene chooser, ignored while transcription runs. Type 1 maps the list position to a key
     * index for AliConstans.setAppKey; other engines accept a scene only for language index 0.
     */
    private void showChooseAreaListDialog() {
        if (isZhuanxieBegin) {
            return;
        }

        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
            final String[] area_str_id = new String[]{"通用", "政法庭审", "医学", "出行", "新零售", "演讲", "远场"};
            AlertDialog.Builder listDialog = new AlertDialog.Builder(PlayRecordDataDetailActivity.this);
            listDialog.setTitle("选择场景");
            listDialog.setItems(R.array.record_area_choose, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    areaText.setText(getResources().getStringArray(R.array.record_area_choose)[which]);
                    areaChooseIdx = which;
                    // Each position passes its own key index, for example position 3 passes 8 and
                    // position 6 passes 9.
                    if (which == 0) {
                        AliConstans.setAppKey(0);
                    } else if (which == 1) {
                        AliConstans.setAppKey(1);
                    } else if (which == 2) {
                        AliConstans.setAppKey(2);
                    } else if (which == 3) {
                        AliConstans.setAppKey(8);
                    } else if (which == 4) {
                        AliConstans.setAppKey(7);
                    } else if (which == 5) {
                        AliConstans.setAppKey(4);
                    } else if (which == 6) {
                        AliConstans.setAppKey(9);
                    }
                }
            });
            listDialog.show();
        } else {
            // For engines other than type 1, scenes are only offered for language index 0.
            if (languageChooseIdx != 0) {
                Toast.makeText(getApplicationContext(), "场景选项只支持普通话", Toast.LENGTH_SHORT).show();
                return;
            }
            ChooseAreaDialog chooseAreaDialog = new ChooseAreaDialog(PlayRecordDataDetailActivity.this,
                    new ChooseAreaDialog.OnItemClickListener() {
                        @Override
                        public void onLanguageAndAreaClick(String chooseItemName, int chooseIdx) {
                            areaText.setText(chooseItemName);
                            areaChooseIdx = chooseIdx;
                        }
                    });
            chooseAreaDialog.setCancelable(false);
            chooseAreaDialog.setCanceledOnTouchOutside(false);
            // The dialog window sits at the bottom and spans the full screen width with no
            // padding.
            Window dialogWindow = chooseAreaDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            chooseAreaDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = 0;
            dialogWindow.setAttributes(lp);
            dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            chooseAreaDialog.show();
        }
    }

    /**
     * Language chooser, ignored while transcription runs. Picking a language resets the scene to
     * 0, and shows a scene label only for index 0.
     */
    private void showChooseLanguageListDialog() {
        if (isZhuanxieBegin) {
            return;
        }

        if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
            final String[] language_str_id = new String[]{"普通话", "四川话", "湖北话", "粤语", "上海话", "湖南话", "河南话",
                    "浙江话", "东北话", "山东话", "天津话", "陕西话", "山西话", "贵州话", "云南话", "甘肃话", "维语", "英语"};
            AlertDialog.Builder listDialog = new AlertDialog.Builder(PlayRecordDataDetailActivity.this);
            listDialog.setTitle("选择语言");
            listDialog.setItems(R.array.record_language_choose, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    laguageText.setText(getResources().getStringArray(R.array.record_language_choose)[which]);

                    if (which == 0) {
                        areaText.setText(getResources().getStringArray(R.array.record_area_choose)[0]);
                    } else {
                        areaText.setText("--");
                    }
                    languageChooseIdx = which;
                    areaChooseIdx = 0;

                    // For type 1 each language position maps to a key index, for example 0 to 0, 1
                    // to 3 and 17 to 6.
                    if (which == 0) {
                        AliConstans.setAppKey(0);
                    } else if (which == 1) {
                        AliConstans.setAppKey(3);
                    } else if (which == 2) {
                        AliConstans.setAppKey(5);
                    } else if (which == 3) {
                        AliConstans.setAppKey(10);
                    } else if (which == 4) {
                        AliConstans.setAppKey(11);
                    } else if (which == 5) {
                        AliConstans.setAppKey(12);
                    } else if (which == 6) {
                        AliConstans.setAppKey(13);
                    } else if (which == 7) {
                        AliConstans.setAppKey(14);
                    } else if (which == 8) {
                        AliConstans.setAppKey(15);
                    } else if (which == 9) {
                        AliConstans.setAppKey(16);
                    } else if (which == 10) {
                        AliConstans.setAppKey(17);
                    } else if (which == 11) {
                        AliConstans.setAppKey(18);
                    } else if (which == 12) {
                        AliConstans.setAppKey(19);
                    } else if (which == 13) {
                        AliConstans.setAppKey(20);
                    } else if (which == 14) {
                        AliConstans.setAppKey(21);
                    } else if (which == 15) {
                        AliConstans.setAppKey(22);
                    } else if (which == 16) {
                        AliConstans.setAppKey(23);
                    } else if (which == 17) {
                        AliConstans.setAppKey(6);
                    }
                }
            });
            listDialog.show();
        } else {
            // Other engines use their own dialog, opened on the current language index.
            ChooseLanguageDialog chooseLanguageDialog = new ChooseLanguageDialog(
                    PlayRecordDataDetailActivity.this, languageChooseIdx,
                    new ChooseLanguageDialog.OnItemClickListener() {
                        @Override
                        public void onLanguageAndAreaClick(String chooseItemName, int chooseIdx) {
                            laguageText.setText(chooseItemName);
                            if (chooseIdx == 0) {
                                areaText.setText(getResources().getStringArray(R.array.record_xf_language_choose)[0]);
                            } else {
                                areaText.setText("--");
                            }
                            languageChooseIdx = chooseIdx;
                            areaChooseIdx = 0;
                        }
                    });
            chooseLanguageDialog.setCancelable(false);
            chooseLanguageDialog.setCanceledOnTouchOutside(false);
            Window dialogWindow = chooseLanguageDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            chooseLanguageDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = 0;
            dialogWindow.setAttributes(lp);
            dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            chooseLanguageDialog.show();
        }
    }

    /**
     * Fetches an access token. On success a non-empty token is stored in App and in preferences
     * together with the fetch time; failures are only logged.
     */
    public void getAliToekn(Context context) {
        Log.i("AliToken", "getAliToekn");
        HttpUtils.doGetAuth(context, HttpConstants.URL_GET_ALI_TOKEN, new GetAliToenImpl() {
            @Override
            public void onGetAliToenSuccess(String accessToken) {
                Log.i("AliToken", "onGetAliToenSuccess = " + accessToken);
                if (!TextUtils.isEmpty(accessToken)) {
                    App.accessToken = accessToken;
                    SharedPreferenceUtils.setAliKeyTime(context, System.currentTimeMillis());
                    SharedPreferenceUtils.setAliAccessToken(context, accessToken);
                }
            }

            @Override
            public void onGetAliToenFail(String errorMsg) {
                Log.i("AliToken", "onGetAliToenFail = " + errorMsg);
            }

            @Override
            public void onNetworkError() {
                Log.i("AliToken", "onNetworkError");
            }

        });
    }

    /**
     * Priority 50 in the posting thread lets this subscriber run first and cancel delivery, so
     * lower-priority subscribers never see the event. Handling is then queued on myHandler.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 50)
    public void onEventPenBtnClick(RefreshPenBtnClickBean refreshPenBtnClickBean) {
        Log.i("PlayRecord", "playPenRecordDetail onEventPenBtnClick");
        EventBus.getDefault().cancelEventDelivery(refreshPenBtnClickBean);

        Message msg = new Message();
        msg.what = RECORD_PEN_BTN_STATUS_CHANGE;
        msg.obj = refreshPenBtnClickBean;
        myHandler.sendMessage(msg);
    }

    /**
     * Runs on the main thread whenever link status changes, but acts only on a disconnect. A
     * recording in progress goes to the disconnect path with result 5, and a paused recording is
     * offered for saving.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10)
    public void onEventBTECollected(RefreshBleStatusChangedBean refreshBleStatusChangedBean) {
        if (!App.getBleAgent().isBtConnected()) {
            Log.i("PlayRecord", "=====playPenRecordDetail onEventBTEUnCollected=====" + isPlay);
            //笔端断开
            if (isPlay) {
                // Set so that saveRecordData does not refuse the save after the disconnect.
                isStopFileExist = true;
                Log.i("PlayRecord", "=====playPenRecordDetail PEN_BLE_UNCOLLECTED_STOP_RECORD=====");
                myHandler.sendEmptyMessage(PEN_BLE_UNCOLLECTED_STOP_RECORD);
                setResult(5);
            } else if (isPausedRecord) {
                isPausedRecord = false;
                saveRecordFileTitleDialog = new SaveRecordFileTitleDialog(PlayRecordDataDetailActivity.this, "",
                        new SaveRecordFileTitleDialog.OnOKClickListener() {
                            @Override
                            public void onClick(String recordTitle) {
                                PlayRecordDataDetailActivity.this.recordTitle = recordTitle;
                                titleText.setText(PlayRecordDataDetailActivity.this.recordTitle);
                                // The pause save reset stSessionId to 0, so the session copied at
                                // the pause is used instead.
                                saveRecordData(stSessionId > 0 ? stSessionId : pausedSessionId, true, false);
                                finish();
                            }

                            @Override
                            public void onAddressClick() {
                                Bundle bundle = new Bundle();
                                bundle.putDouble("lat", recLatitude);
                                bundle.putDouble("lon", recLongitude);
                                bundle.putString("aoiAddr", recAoiName);
                                startActivityForResult(new Intent(getApplicationContext(),
                                        RecLocationSearchListActivity.class).putExtras(bundle), 50);
                            }
                        });
                saveRecordFileTitleDialog.setCancelable(false);
                saveRecordFileTitleDialog.setCanceledOnTouchOutside(false);
                saveRecordFileTitleDialog.show();
                saveRecordFileTitleDialog.setContentText(recordTitle);
            }
        }
    }

    /**
     * Cancels delivery so that lower-priority subscribers do not get the time, and shows the
     * formatted elapsed time in the title.
     */
    @Subscribe(priority = 10, threadMode = ThreadMode.POSTING)
    public void onEventRefreshCountTime(RefreshCountDownTimeBean refreshCountDownTimeBean) {
        EventBus.getDefault().cancelEventDelivery(refreshCountDownTimeBean);
        titleText.setText("录音中 " + TimeFormatUtils.formatCountDownTimeDuration(refreshCountDownTimeBean.times));
    }

    /**
     * Requests VIP info with this activity as the callback; the argument is not read.
     */
    private void refreshUserDurationTime(RefreshUserDurationTimeBean refreshUserDurationTimeBean) {
        Log.i("PlayRecord", "-----onEventRefreshUserDurationTime-----");
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_GET_VIP_INFO, PlayRecordDataDetailActivity.this);
    }

    /**
     * 刷新转写内容
     */
    final void refreshRecordTransContent() {
        // Rebuilds every transcript row from recordTransDataList. A null list, as Gson gives for
        // empty content, becomes empty first.
        if (recordTransDataList == null) {
            recordTransDataList = new ArrayList<>();
        }
        Log.i("PlayRecord", "===refreshRecordTransContent:" + recordTransDataList.size());
        transDataLayout.removeAllViews();
        for (int i = 0; i < recordTransDataList.size(); i++) {
            View mView = getLayoutInflater().inflate(R.layout.view_play_record_custom_trans_data, null);
            TextView stTiemText = mView.findViewById(R.id.tv_st_time);
            stTiemText.setText(TimeFormatUtils.formatCountDownTimeDuration(recordTransDataList.get(i).getTransStTime()));

            // Mode 2 rows get the start icon and mode 1 rows the mark icon; any other mode keeps
            // the layout's default image.
            if (recordTransDataList.get(i).getStTimeMode() == 2) {
                ImageView stTiemStatus = mView.findViewById(R.id.iv_start_status);
                stTiemStatus.setImageResource(R.mipmap.icon_play_record_start);
            } else if (recordTransDataList.get(i).getStTimeMode() == 1) {
                ImageView stTiemStatus = mView.findViewById(R.id.iv_start_status);
                stTiemStatus.setImageResource(R.mipmap.icon_play_record_mark);
            }

            // An end time of 0 or less hides the end-time group, as for the live segment before
            // any save.
            if (recordTransDataList.get(i).getTransEdTime() <= 0) {
                mView.findViewById(R.id.layout_pause_group).setVisibility(View.GONE);
            } else {
                mView.findViewById(R.id.layout_pause_group).setVisibility(View.VISIBLE);
                TextView edTiemText = mView.findViewById(R.id.tv_ed_time);
                edTiemText.setText(TimeFormatUtils.formatCountDownTimeDuration(recordTransDataList.get(i).getTransEdTime()));
            }
            TextView transContentText = mView.findViewById(R.id.tv_trans_data);
            transContentText.setText(recordTransDataList.get(i).getContent());
            Log.i("PlayRecord", "===recordTransDataList.get(i).getContent():" + recordTransDataList.get(i).getContent());
            // The last row gets the position dot and becomes transforCurDataText, which is where
            // live engine text is written.
            if (i >= recordTransDataList.size() - 1) { // 最后一个
                mView.findViewById(R.id.iv_current_pos_red_dot).setVisibility(View.VISIBLE);
                transforCurDataText = transContentText;
            } else {
                mView.findViewById(R.id.iv_current_pos_red_dot).setVisibility(View.INVISIBLE);
            }

            transDataLayout.addView(mView);
        }
        transDataScrollView.scrollBy(0, 9999);//滚动到底部
    }

    /**
     * The back key follows the same decision as the back button. It returns true, so the key is
     * consumed and the screen closes only through the finish() calls.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            int tellaDorVseriosn = 0;
            String penVersionName = App.getBleAgent().getCurrentConnectedDevice() == null ? null
                    : App.getBleAgent().getCurrentConnectedDevice().getVersionName();
            if (!TextUtils.isEmpty(penVersionName)) {
                try {
                    tellaDorVseriosn = Integer.parseInt(penVersionName.substring(1, penVersionName.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("PlayRecord", "____________tellaDorVseriosn:" + tellaDorVseriosn);
            if (tellaDorVseriosn <= 1002 && (tellaDorVseriosn >= 1000 || tellaDorVseriosn <= 33)) { //固件太老了，无暂停功能
                finish();
            } else {
                if (isPausedRecord) {
                    //判断笔端状态
                    App.getBleAgent().getState(new AgentCallback.OnRequest() {
                        @Override
                        public void onCallback(boolean b) {

                        }
                    }, new AgentCallback.OnResponse<GetStateRsp>() {
                        @Override
                        public void onCallback(GetStateRsp getStateRsp) {
                            Log.d("PlayRecord", "getStateRsp.isKeyState():" + getStateRsp.isKeyState());
                            if (getStateRsp.isKeyState()) {//笔端按键有用户按下
                                myHandler.sendEmptyMessage(PEN_APP_CAN_NOT_STOP_RECORD);
                            } else {
                                isStopRecord = true;
                                myHandler.sendEmptyMessage(PEN_APP_DO_STOP_RECORD);
                            }
                        }
                    });
                } else {
                    finish();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
