/*
 * Shows one recording held in the static recoedDataEntity, plays it, exports it and drives its
 * transcription. Audio comes from a local 16 kHz mono PCM file or is pulled from the connected pen
 * into a .tmp_pcm file, which is renamed to .pcm at the tail response and resumed from its length
 * after an interruption. Playback, sync, encoding and network callbacks post numbered messages to
 * the main-thread handler, and message 11 routes a finished WAV or OGG to email, WeChat, upload or
 * a toast. Edits gather in the entity and are written in onDestroy when needSaveData is set.
 */
package com.bralalio.ai.tellador.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.wechat.Wechat;

import com.aispeech.AIError;
import com.aispeech.export.listeners.AILASRListener;
import com.google.gson.reflect.TypeToken;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.customview.PlayWaveLineView;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.db.RecordTransDataBean;
import com.bralalio.ai.tellador.dialog.ChooseLanguageDialog;
import com.bralalio.ai.tellador.dialog.ChooseRecordOutputModeDialog;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.dialog.CommonTipsDialog;
import com.bralalio.ai.tellador.dialog.DeleteRecordDataDialog;
import com.bralalio.ai.tellador.dialog.EditRecordFileTitleDialog;
import com.bralalio.ai.tellador.dialog.RecordDataMoreInfoDialog;
import com.bralalio.ai.tellador.dialog.RecordDataShareDialog;
import com.bralalio.ai.tellador.dialog.UsetxtSmoothWindow;
import com.bralalio.ai.tellador.dui.DUIFileUploadEngine;
import com.bralalio.ai.tellador.dui.DUIPcmToOggSpeexEngine;
import com.bralalio.ai.tellador.eventbean.RefreshRecordListBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecycleStationItemCountBean;
import com.bralalio.ai.tellador.eventbean.RefreshTransDataBean;
import com.bralalio.ai.tellador.receiver.HeadsetPlugReceiver;
import com.bralalio.ai.tellador.request.VipUsedRecordBean;
import com.bralalio.ai.tellador.response.IFlyCheckUsedBean;
import com.bralalio.ai.tellador.response.TransContentListBean;
import com.bralalio.ai.tellador.responseImpl.RecUploadSuccessCallImpl;
import com.bralalio.ai.tellador.responseImpl.VipCheckUsedImpl;
import com.bralalio.ai.tellador.responseImpl.VipUsedRecordImpl;
import com.bralalio.ai.tellador.task.AudioPlayTask;
import com.bralalio.ai.tellador.util.AudioFileDBUtils;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.RecordUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.bralalio.ai.tellador.util.TimeFormatUtils;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileHeadRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileTailRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileDelRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;
import com.torsatec.penblesdk.viocedata.ICallback;
import com.torsatec.penblesdk.viocedata.IVoiceData;
import com.torsatec.penblesdk.viocedata.creator.VoiceDataCreatorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brivarel.vorbis.encoder.EncodeFeed;
import org.brivarel.vorbis.encoder.VorbisEncoder;

import tellador.moan.com.xunfeitransengine.XFFileTransEngine;
import tellador.moan.com.xunfeitransengine.impl.XFUploadFileListener;

/**
 * 录音笔详情
 */
public class RecordingDataDetail2Activity extends BaseActivity implements RecUploadSuccessCallImpl, VipUsedRecordImpl,VipCheckUsedImpl {

    private TextView titleText;
    private TextView dateSizeText;
    private TextView transforDataText;
    /**
     * Set by the launching screen before this activity starts. init dereferences it without a null
     * check, so it must be non-null by onCreate. onEventRefreshTransData replaces it with a fresh
     * database copy, and every edit goes to whichever object it holds at that moment.
     */
    public static RecoedDataEntity recoedDataEntity;

    /**
     * User-facing play state. It is true from the moment play is requested, including while the
     * file is still being synced from the pen, so the sync tail's playRecord call passes its
     * isPlay check. stopRecord clears it.
     */
    private boolean isPlay = false;
    /**
     * Set by the share dialog's email choice and consumed by message 11, which clears it and mails
     * the WAV path. It is checked before isWXShare, so email wins if both are set.
     */
    private boolean isSendEmail = false;
    /**
     * Set by the WeChat choice of the share dialog; message 11 clears it and shares the WAV path
     * carried in msg.obj.
     */
    private boolean isWXShare = false;
    /**
     * Append stream onto the .tmp_pcm file during a pen sync. receiveVoiceData drops data while it
     * is null, and closePenDataStream closes and nulls it on decoder finish, on a missing file or
     * when the pen is busy.
     */
    private FileOutputStream fos;
    private ImageView playImage;
    /**
     * Playback start position in milliseconds. playRecord reads but does not write every
     * one-second chunk whose time is below it; stopRecord saves the waveform position here, or
     * resets it to 0 after a natural end.
     */
    private long progressEndPosTime = 0;
    /**
     * True while a pen sync runs, from getFileFromPenAndSave until the tail response, a
     * missing-file head response or a busy pen. The play button is ignored meanwhile, and
     * onDestroy asks the pen to stop the sync instead of calling stopRecord.
     */
    private boolean isUpdatePenData = false;
    /**
     * Set while a usage check request is out, so a network failure on it ends the transcribing state.
     */
    private volatile boolean isCheckingUsed = false;
    /**
     * Built by doShareWeixin and read by the GET_PSS_SUCCESS branch, possibly after an
     * authorization round trip.
     */
    private ShareParams shareParams;
    /**
     * Written by the playback thread when its loop ends: true when the file ran out while
     * isPlaying was still set, false after a user stop. stopRecord then resets the position to 0
     * instead of saving it, and clears this flag.
     */
    private boolean isPlayEnd = false;
    /**
     * When set, onDestroy writes recoedDataEntity to the database and posts a list refresh. Title,
     * address, password, plain-text edits and check results only set this flag; group edits, sync
     * results and deletes also write straight away.
     */
    private boolean needSaveData = false;
    /**
     * Path of the partial PCM file of the current sync; the tail callback renames it to the .pcm
     * path.
     */
    private String tmpFilenamePath;
    /**
     * Set in onDestroy so a playRecord call arriving later, for example from a sync tail, does
     * nothing.
     */
    private boolean isExit = false;
    /**
     * Marks that the current sync or compression was started by doUploadTransFile. The sync tail
     * then compresses to OGG instead of writing a WAV, and message 11 clears it and calls
     * doUploadTransFile again, which then finds the OGG.
     */
    private boolean isDoUploadTransFile = false;
    private TextView loadingDataTipsText;
    private TextView uploadingDateTipsText;
    private PlayWaveLineView playWaveLineView;
    private String sn;
    private ListView tranContentList;
    private TransDataAdapter transDataAdapter;
    /**
     * Copied from getFileFromPenAndSave and read in the sync tail: true exports or compresses the
     * new PCM, false plays it at once.
     */
    private boolean onlySave;
    private TextView outSpeakText;
    private ImageView outSpeakImage;
    private LinearLayout ll_setting;
    private HeadsetPlugReceiver mHeadsetPlugReceiver;
    /**
     * Audio route shown on the output button and passed to AudioPlayTask. init picks 5 when the
     * Bluetooth headset profile is connected, 1 with a wired headset and 2 otherwise; modes 1 and
     * 2 carry the loudspeaker label, 3, 4 and 5 the Bluetooth label.
     */
    private int voiceOutputMode = 0;
    /**
     * 0 normally, 1 when the recording exceeds 17,999 seconds. It lowers both the reported upload
     * length and the byte cap on PCM written during sync by one second's worth.
     */
    private int cutRecordTimer = 0;
    /**
     * Message codes for handler. Bare literals are used as well: 11 finishes an export, 21 ends
     * playback, 161 shows the syncing toast, 301 reports playback progress, -14 and -15 report
     * daily-limit cases, -99 and -100 report WeChat errors.
     */
    private static final int GET_PSS_SUCCESS = 200;           //开始微信分享
    private static final int GET_PEN_PCM_DATA_SUCCESS = 201;  //更新同步进度

    private static final int SCROLL_FILE_NAME = 351;          //开始从录音笔同步文件
    private static final int GET_PEN_PCM_DATA_FAILED = -11;   //获取录音笔的文件失败
    private static final int TRANS_TIME_INSUFFICIENT = -12;   //转写时间不足
    private static final int GET_RECORD_FILE_FAILED = -13;    //获取文件失败
    private static final int URL_INVALIDE = 100;              //显示提交失败信息
    private static final int SEND_OGG_TO_SERVER_SUCCESS = 101; //发送ogg到服务器成功
    private static final int SHOW_UPLOADING_DATA_TIPS = 151;  //显示正在上传数据的提示
    private static final int HIDE_UPLOADING_DATA_TIPS = 152;  //隐藏正在上传数据提示

    private static final int URL_TRANS_TXT_VISIBILE = 550;  //显示压缩文件提示
    private static final int URL_UPLOAD_CALL_BACK = 551;    //正在提交转写
    private static final int URL_UPLOAD_PROCESS = 552;      //文件上传进度。
    private static final int URL_TRANS_LOADING = 553;       //正在转写
    private static final int URL_TRANS_FAILED = 554;        //上传失败
    private static final int TRANS_TXT_RECORD = 555;        //转写内容已更新
    private static final int TRANS_TXT_RECORD_1 = 556;        //转写结果写入后刷新
    private static final int TRANS_TXT_TASK_START = 557;        //开始转写

    private static final int RECUSE_NOT_IN_USED = -21;        //录音笔正在录音，无法同步
    private static final int GET_XF_TRANS_ZH_EN = 601;        //选择转写语言
    private static final int ENTER_RECORD_DETAIL_TIPS = 700;  //显示更多信息弹窗
    private static final int NET_TRANS_UPDATE = 951;                 //刷新转写列表

    /**
     * Kept so a location picked on the request-50 screen can update the dialog while it is still
     * showing.
     */
    private RecordDataMoreInfoDialog recordDataMoreInfoDialog;
    /**
     * Language key sent with the check request and to the upload engine. Engine 3 uses cn, en or
     * ce and engine 2 uses cn or en; it stays null until a language is chosen, and the XF usage
     * report then falls back to cn.
     */
    private String xfLanguage;
    /**
     * Resume offset passed to syncFileStart: the partial file's byte length divided by 8, or 0 for
     * a new file.
     */
    private long syncStartPos;
    /**
     * Decoded PCM bytes counted in the current sync, starting at the partial file's length. Chunks
     * past the cap are counted but not written. Divided by 8 it is compared with the record's data
     * size for the progress percentage.
     */
    private long receiveDataLength;
    /**
     * Recording length in milliseconds reported as used time after an upload, capped at 17,999,000
     * in init.
     */
    private long uploadRecordLength;
    /**
     * Index of the last language chosen, passed back to the dialog as its preselection.
     */
    private int chooseLanguageIdx;
    /**
     * Set when the user agrees to use paid time beyond the daily limit; doUploadTransFile then
     * checks free time instead of sending -15. Nothing on this screen clears it again.
     */
    private boolean isUsedPayTimeToTrans = false;

    /**
     * Seek messages: 851 and 852 move 15 seconds back or forward from the waveform position, 901
     * jumps to the millisecond value in msg.obj.
     */
    private static final int MOVE_FIRTEN_SECOND = 851;        //向左移动十五秒
    private static final int MOVE_RIGHT_FIFTEEN_SECONF = 852;        //向右移动十五秒
    private static final int MOVE_SOMETIME = 901;        //跳转到指定位置播放

    /**
     * Set when a language is chosen or when the check answer starts a task, and cleared by the
     * quota, failure, submit-success and result messages of the handler.
     */
    boolean isZhuanxieStatus = false;    //true:正在转写  false:未转写

    /**
     * Handles three screens, all signalling success with resultCode 2: request 1 returns edited
     * plain transcript text, request 2 returns the text of one group of the JSON transcript, and
     * request 50 returns a chosen location. Plain-text and location results only mark the entity
     * for saving, while group edits are written to the database at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("RecDetail", "===onActivityResult:" + requestCode + " " + resultCode);

        // Request 1 stores the returned string as the whole transcript, so the tips layout comes
        // back when it is empty.
        if (requestCode == 1 && resultCode == 2) {
            if (data != null) {
                String transDataEditStr = data.getStringExtra("transDataEdit");

                //显示试转写内容
                if (TextUtils.isEmpty(transDataEditStr)) {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
                }
                // Edit times are stored as millisecond strings throughout this screen.
                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                recoedDataEntity.setTransContent(transDataEditStr);
                transforDataText.setText(transDataEditStr);
                needSaveData = true;
            }

        } else if (requestCode == 2 && resultCode == 2) {
            Log.i("RecDetail", "===editTransDataIdx:" + editTransDataIdx);
            // editTransDataIdx is the group index in the stored JSON array, set by a row's edit
            // icon, not the list row position.
            if (editTransDataIdx >= 0) {
                String transDataEditStr = data.getStringExtra("transDataEdit");
                // The edit screen received the group's full text, blank-line separated sub-lines
                // included, so the result replaces the whole group content; initRecordTransContent
                // splits it again when the rows are rebuilt.
                List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
                }.getType());
                recordTransDataList.get(editTransDataIdx).setContent(transDataEditStr);

                recoedDataEntity.setTransContent(App.getGson().toJson(recordTransDataList));
                // Written at once, unlike the other edits on this screen, and the record list is
                // told to refresh.
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);

                // Rebuilds the rows from the updated JSON after 500 ms through NET_TRANS_UPDATE.
                handler.sendEmptyMessageDelayed(NET_TRANS_UPDATE, 500);
                RefreshRecordListBean refreshRecordListBean = new RefreshRecordListBean();
                // Refreshes the record list without comparing against pen storage or scrolling it
                // to the top.
                refreshRecordListBean.needComparePenStorage = false;
                refreshRecordListBean.needSmoothToTop = false;
                EventBus.getDefault().post(refreshRecordListBean);
            }

        } else if (requestCode == 50 && resultCode == 2) {
            Log.i("RecDetail", "=======onActivityResult====== 50 2:" + data.getExtras());

            Bundle bundle = data.getExtras();
            if (bundle != null) {
                double lat = bundle.getDouble("lat");
                double lon = bundle.getDouble("lon");
                String aoiName = bundle.getString("aoiName");
                String address = bundle.getString("address");
                // A location is taken only with non-zero latitude and longitude and a non-empty
                // area name; a result with lat 0, for instance, leaves the stored location
                // unchanged. The street address itself may be empty.
                if (lat != 0 && lon != 0
                        && !TextUtils.isEmpty(aoiName)) {

                    recoedDataEntity.setRecLatitude(lat);
                    recoedDataEntity.setRecLongitude(lon);
                    recoedDataEntity.setRecAoiName(aoiName);
                    recoedDataEntity.setRecAddress(address);
                    needSaveData = true;
                    ((TextView) findViewById(R.id.et_address)).setText(recoedDataEntity.getRecAoiName());

                    // Keeps an open more-info dialog in step with the new location.
                    if(null != recordDataMoreInfoDialog && recordDataMoreInfoDialog.isShowing()) {
                        recordDataMoreInfoDialog.setRecAddress(recoedDataEntity.getRecAoiName(), recoedDataEntity.getRecLatitude(), recoedDataEntity.getRecLongitude());
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the screen on, registers for transcript refresh events and reads the connected pen's
     * serial number before init builds the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_data_detail2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registration serves onEventRefreshTransData; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // sn is sent with check requests and usage reports; it is the empty string when no pen is
        // connected.
        if (App.getBleAgent().getCurrentConnectedDevice() != null) {
            sn = App.getBleAgent().getCurrentConnectedDevice().getSerialNumber();
        } else {
            sn = "";
        }

        init();
    }

    /**
     * Binds the views and their click handlers, shows the stored transcript, sets up the waveform
     * when a local PCM file exists, picks the initial audio route, registers the headset receiver
     * and computes the capped upload length. recoedDataEntity must be set before this runs.
     */
    private void init() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When the launcher passes showEnterDetailTips, the entity's flag is cleared and the
            // change is saved on exit.
            boolean showEnterDetailTips = bundle.getBoolean("showEnterDetailTips", false);
            if (showEnterDetailTips) {
                if (recoedDataEntity != null) {
                    recoedDataEntity.setHasShowEnterDetailTips(false);
                }

                needSaveData = true;
            }
        }

        outSpeakImage = findViewById(R.id.iv_out_speak);
        outSpeakText = findViewById(R.id.tv_ou_speak);

        playWaveLineView = findViewById(R.id.play_wave_line_view);
        loadingDataTipsText = findViewById(R.id.tv_loading_data_tips);
        uploadingDateTipsText = findViewById(R.id.tv_uploading_data_tips);
        tranContentList = findViewById(R.id.list_view);

        //设置
        ll_setting = findViewById(R.id.layout_bottom_item_4);
        // Opens the option window with a freshly inflated copy of this screen's layout as root
        // view, not the displayed view hierarchy.
        ll_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootview = LayoutInflater.from(RecordingDataDetail2Activity.this).inflate(R.layout.activity_recording_data_detail2, null);
                UsetxtSmoothWindow.showAppOptWindow(RecordingDataDetail2Activity.this, rootview);
            }
        });

        playImage = findViewById(R.id.iv_play);
        // Taps are ignored during a pen sync; otherwise they toggle between stopRecord, which
        // keeps the position, and startRecord.
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUpdatePenData) {
                    return;
                }

                if (isPlay) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        });
        titleText = findViewById(R.id.tv_record_data_title);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty title is ignored; a new one is shown at once and saved on exit.
                EditRecordFileTitleDialog editRecordFileTitleDialog = new EditRecordFileTitleDialog(RecordingDataDetail2Activity.this, titleText.getText().toString(), new EditRecordFileTitleDialog.OnOKClickListener() {
                    @Override
                    public void onClick(String title) {
                        if (!TextUtils.isEmpty(title)) {
                            titleText.setText(title);
                            recoedDataEntity.setName(title);
                            recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                            needSaveData = true;
                        }
                    }
                });
                editRecordFileTitleDialog.show();
            }
        });

        transforDataText = findViewById(R.id.tv_trans_data);
        // Opens the full-text editor under request 1; both branches pass the current text, an
        // empty view giving an empty string.
        transforDataText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!TextUtils.isEmpty(transforDataText.getText().toString())) {
                    startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", transforDataText.getText().toString()), 1);
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", ""), 1);
                }
            }
        });

        // A transcript that starts with '[' and ends with ']' is treated as the JSON group list:
        // the plain text view is hidden and the rows are built 500 ms later by NET_TRANS_UPDATE.
        // Anything else is shown as plain text.
        if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
            findViewById(R.id.scorll_trans_data_1).setVisibility(View.GONE);
            tranContentList.setVisibility(View.VISIBLE);

            handler.sendEmptyMessageDelayed(NET_TRANS_UPDATE, 500);
        } else {
            transforDataText.setText(recoedDataEntity.getTransContent());
        }

        titleText.setText(recoedDataEntity.getName());

        //显示试转写内容
        if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
            // The tips layout invites a first transcription while the transcript is empty.
            findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
        }

        dateSizeText = findViewById(R.id.tv_record_data_date_size);
        dateSizeText.setText(FileUtils.longTimeToString(recoedDataEntity.getRecordLength()) + " " + FileUtils.formetFileSize(recoedDataEntity.getDataSize()));

        // Leaving is refused while the Vorbis encoder runs, the same rule onBackPressed applies;
        // the dialog only informs.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("RecDetail", "======isOggRunning======" + isOggRunning);
                if (isOggRunning) {
                    CommonTipsDialog commonAlertDialog = new CommonTipsDialog(RecordingDataDetail2Activity.this, "正在压缩中，请耐心等待", new CommonAlertDialog.OnOKClickListener() {
                        @Override
                        public void onClick() {

                        }
                    });
                    commonAlertDialog.show();
                } else {
                    finish();
                }
            }
        });

        findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The more-info dialog is built in the handler branch for this message.
                handler.sendEmptyMessage(ENTER_RECORD_DETAIL_TIPS);

            }
        });

        // Share choices: 0 WeChat file, 1 email, 2 transcript text, 3 save. For audio choices
        // without a local PCM file the pen is synced with onlySave true and the flags set here
        // route the resulting WAV through message 11; with a local file the WAV is made here if
        // missing and message 11 is posted directly.
        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RecordDataShareDialog recordDataShareDialog = new RecordDataShareDialog(RecordingDataDetail2Activity.this, new RecordDataShareDialog.OnItemClickListener() {
                    @Override
                    public void onClick(int idx) {
                        if (idx == 0) {
                            if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
                                isWXShare = true;
                                // 161 shows the syncing toast; getFileFromPenAndSave posts it
                                // again and returns when a sync is already running.
                                handler.sendEmptyMessage(161);

                                getFileFromPenAndSave(true);
                            } else {
                                // An existing WAV is reused as is; convertPcm2Wav runs at 16000
                                // Hz, 1 channel, 16 bits only when the file is absent.
                                String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                                File outFile = new File(outfilenamePath);
                                if (!outFile.exists()) {
                                    RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                                }
                                isWXShare = true;
                                Message msg = new Message();
                                msg.what = 11;
                                msg.obj = outfilenamePath;
                                handler.sendMessage(msg);
                            }
                        } else if (idx == 1) {
                            // Email needs a connected pen even when the audio is already local;
                            // otherwise Bluetooth is requested first or the pen search opens.
                            if (App.getBleAgent().isBtConnected()) {
                                if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
                                    isSendEmail = true;
                                    handler.sendEmptyMessage(161);

                                    getFileFromPenAndSave(true);
                                } else {
                                    String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                                    File outFile = new File(outfilenamePath);
                                    if (!outFile.exists()) {
                                        RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                                    }
                                    isSendEmail = true;
                                    Message msg = new Message();
                                    msg.what = 11;
                                    msg.obj = outfilenamePath;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                // When Bluetooth is off the enable-tips screen opens instead of
                                // the pen search.
                                if (!PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                                    startActivity(new Intent(getApplicationContext(), OpenBleTipsActivity.class));
                                    return;
                                }

                                startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                            }

                        } else if (idx == 2) {
                            // Writes the transcript to a .txt file and shares it through WeChat.
                            doShareTransTxtData();
                        } else if (idx == 3) {
                            //保存
                            if (App.getBleAgent().isBtConnected()) {
                                // With no share flag set, message 11 ends in a toast showing the
                                // saved WAV path.
                                if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
                                    handler.sendEmptyMessage(161);

                                    getFileFromPenAndSave(true);
                                } else {
                                    String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                                    File outFile = new File(outfilenamePath);
                                    if (!outFile.exists()) {
                                        RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                                    }

                                    Message msg = new Message();
                                    msg.what = 11;
                                    msg.obj = outfilenamePath;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                if (!PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                                    startActivity(new Intent(getApplicationContext(), OpenBleTipsActivity.class));
                                    return;
                                }

                                startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                            }
                        }

                    }
                });
                // Docks the dialog at the bottom at full screen width; the same window setup is
                // repeated for each bottom dialog on this screen.
                Window dialogWindow = recordDataShareDialog.getWindow();
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.horizontalMargin = 0;
                dialogWindow.setAttributes(lp);
                dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                recordDataShareDialog.show();
            }
        });

        findViewById(R.id.layout_bottom_item_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isZhuanxieStatus) {
                    uploadingDateTipsText.setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
                    uploadingDateTipsText.setText("正在转写，请耐心等待...");
                    return;
                }


                if (transforDataText.isEnabled()) {
                    if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
                        handler.sendEmptyMessage(161);

                        getFileFromPenAndSave(true);
                    } else {
                        String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                        File outFile = new File(outfilenamePath);
                        if (!outFile.exists()) {
                            RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                        }

                        Message msg = new Message();
                        msg.what = 11;
                        msg.obj = outfilenamePath;
                        handler.sendMessage(msg);

                    }
                }

            }
        });
        // The transcribe button's listener is the detached RecordingDataDetail2Activity$9 (tips, then 601).
        findViewById(R.id.layout_bottom_item_1).setOnClickListener(new RecordingDataDetail2Activity$9(this));

        // Modes 1 and 2 swap on each tap. Any Bluetooth mode opens a chooser preselected by mode:
        // 4 is row 0, 3 is row 1 and 5 is row 2.
        findViewById(R.id.layout_bottom_item_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (voiceOutputMode == 1) {
                    voiceOutputMode = 2;
                    changeOutputModeView();
                } else if (voiceOutputMode == 2) {
                    voiceOutputMode = 1;
                    changeOutputModeView();
                } else if (voiceOutputMode == 5 || voiceOutputMode == 4 || voiceOutputMode == 3) {
                    int careaClickedIdx = -1;
                    if (voiceOutputMode == 4) {
                        careaClickedIdx = 0;
                    } else if (voiceOutputMode == 3) {
                        careaClickedIdx = 1;
                    } else if (voiceOutputMode == 5) {
                        careaClickedIdx = 2;
                    }

                    // The choice maps back the same way, row 0 to 4, row 1 to 3 and row 2 to 5.
                    // Neither back nor an outside tap dismisses the dialog.
                    ChooseRecordOutputModeDialog chooseRecordOutputModeDialog = new ChooseRecordOutputModeDialog(RecordingDataDetail2Activity.this, careaClickedIdx, new ChooseRecordOutputModeDialog.OnItemClickListener() {
                        @Override
                        public void onRecordModeClick(int chooseIdx) {
                            if (chooseIdx == 0) {
                                voiceOutputMode = 4;
                                changeOutputModeView();
                            } else if (chooseIdx == 1) {
                                voiceOutputMode = 3;
                                changeOutputModeView();
                            } else if (chooseIdx == 2) {
                                voiceOutputMode = 5;
                                changeOutputModeView();
                            }
                        }
                    });
                    chooseRecordOutputModeDialog.setCancelable(false);
                    chooseRecordOutputModeDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = chooseRecordOutputModeDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.horizontalMargin = 0;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                    chooseRecordOutputModeDialog.show();
                }

            }
        });

        // Opens the plain-text editor under request 1 from the empty-transcript tips.
        findViewById(R.id.layout_loading_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", transforDataText.getText().toString()), 1);
            }
        });

        // Back 15 s works only once the waveform knows a duration. stopRecord first saves the
        // current position and ends the playback thread, then 200 ms later MOVE_FIRTEN_SECOND
        // computes the new start from the waveform and restarts.
        findViewById(R.id.iv_record_play_left_15s).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playWaveLineView.getMaxTime() > 0) {
                    stopRecord();
                    handler.sendEmptyMessageDelayed(MOVE_FIRTEN_SECOND, 200);
                }
            }
        });
        // Forward 15 s follows the same stop, 200 ms wait and restart order through
        // MOVE_RIGHT_FIFTEEN_SECONF.
        findViewById(R.id.iv_record_play_right_15s).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playWaveLineView.getMaxTime() > 0) {
                    stopRecord();
                    handler.sendEmptyMessageDelayed(MOVE_RIGHT_FIFTEEN_SECONF, 200);
                }
            }
        });

        // Touch seeking is enabled only when the stored PCM path exists on disk; otherwise the
        // sync tail enables it once the file arrives.
        if (!TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
            File savedFile = new File(recoedDataEntity.getRecordNatvieStoredPath());
            if (savedFile.exists()) {
                refreshPlayWarePic(recoedDataEntity.getRecordNatvieStoredPath());

                playWaveLineView.setEnableTouchSlide(true);
                // A drag ends in onWaveProgressChanged: a zero duration or a position at or past
                // the end is ignored, otherwise the new position becomes the start and playback
                // restarts with the route of the current task.
                playWaveLineView.setWaveChangeListener(new PlayWaveLineView.WaveChangeListener() {
                    @Override
                    public void onWaveProgressChanged(PlayWaveLineView playWaveLineView, long currentTime, long maxTime) {
                        Log.i("RecDetail", "======onWaveProgressChanged======" + currentTime);
                        if (maxTime <= 0) {
                            Log.i("RecDetail", "======maxTime<=0======");
                            return;
                        }

                        if (currentTime >= maxTime) {
                            Log.i("RecDetail", "======currentTime==maxTime======" + currentTime + " " + maxTime);
                            return;
                        }

                        progressEndPosTime = currentTime;
                        if (audioPlayTask != null) {
                            voiceOutputMode = audioPlayTask.currendOutputMode;
                        }
                        // No stop here: the touch-down callback below has already stopped a
                        // running playback, so playRecord's isPlaying guard lets the restart
                        // through.
                        startRecord();

                    }

                    @Override
                    public void onWaveProgressDown() {
                        Log.i("RecDetail", "======onWaveProgressDown======");
                        if (isPlay) {
                            stopRecord();
                        }
                    }
                });
            } else {
                playWaveLineView.setEnableTouchSlide(false);
            }
        } else {
            playWaveLineView.setEnableTouchSlide(false);
        }

        // A record already submitted shows the waiting text until a result arrives.
        if (recoedDataEntity.getNeedGetTransFromServer()) {
            uploadingDateTipsText.setVisibility(View.VISIBLE);
            uploadingDateTipsText.setText("正在转写中，请耐心等待...");
        }

        ImageView addrImage = findViewById(R.id.iv_address);
        TextView addrText = findViewById(R.id.et_address);

        // INVISIBLE keeps the address row's space when no area name is stored.
        if (TextUtils.isEmpty(recoedDataEntity.getRecAoiName())) {
            addrImage.setVisibility(View.INVISIBLE);
            addrText.setVisibility(View.INVISIBLE);
        } else {
            addrImage.setVisibility(View.VISIBLE);
            addrText.setVisibility(View.VISIBLE);
            addrText.setText(recoedDataEntity.getRecAoiName());
        }

        // Bluetooth output is chosen only when the headset profile reports connected.
        boolean isBtOutput = false;
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter(); 
        if(bAdapter != null && BluetoothProfile.STATE_CONNECTED == bAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)){
            isBtOutput = true;
        }else if(bAdapter != null && bAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothA2dp.STATE_DISCONNECTED){
            isBtOutput = false;
        }

        if(isBtOutput) {
            Log.i("RecDetail", "-----bt mode output-----");
            voiceOutputMode = 5;
        } else {
            AudioManager mAudioManager = (AudioManager) RecordingDataDetail2Activity.this.getSystemService(Context.AUDIO_SERVICE);
            // Set only on the non-Bluetooth path. onDestroy resets the mode when nothing is
            // playing.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A wired headset selects mode 1; without any headset mode 2 is used.
            if (mAudioManager.isWiredHeadsetOn()) {
                Log.i("RecDetail", "-----receiver mode output-----");
                voiceOutputMode = 1;
            } else {
                Log.i("RecDetail", "-----speaker mode output-----");
                voiceOutputMode = 2;
            }
        }

        changeOutputModeView();

        // Receiver events reset the route: a Bluetooth connect sets 5, a wired plug sets 1, and
        // any disconnect or unplug falls back to 2. changeOutputModeView forwards the change to a
        // running playback.
        mHeadsetPlugReceiver = new HeadsetPlugReceiver(new HeadsetPlugReceiver.HeadsetPlugListener() {
            @Override
            public void onHeadsetPlug(boolean isBtConn, boolean isPlug) {
                if(isBtConn) {
                    if (isPlug) {
                        Log.i("RecDetail", "=====bt mode output=====");
                        voiceOutputMode = 5;
                    } else {
                        Log.i("RecDetail", "=====speaker mode output 1=====");
                        voiceOutputMode = 2;
                    }
                } else  {
                    if (isPlug) {
                        Log.i("RecDetail", "=====receiver mode output=====");
                        voiceOutputMode = 1;
                    } else {
                        Log.i("RecDetail", "=====speaker mode output 2=====");
                        voiceOutputMode = 2;
                    }
                }

                changeOutputModeView();
            }
        });

        // Listens for wired headset plugging and Bluetooth headset connection changes; onDestroy
        // unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        registerReceiver(mHeadsetPlugReceiver, intentFilter);

        // getRecordLength must hold a decimal number of milliseconds, or parseLong throws here.
        uploadRecordLength = Long.parseLong(recoedDataEntity.getRecordLength());
        // Recordings longer than 17,999 s are capped: a 5 h record of 18,000,000 ms exceeds
        // 17,999,000, so cutRecordTimer becomes 1 and the upload length is set to 17,999,000 ms.
        if (uploadRecordLength > (18000 - 1) * 1000) {
            cutRecordTimer = 1;
            uploadRecordLength = (18000 - cutRecordTimer) * 1000;
        }
    }

    /**
     * Shows the route on the output button: modes 2 and 5 are drawn in orange, 1, 3 and 4 in grey,
     * with the loudspeaker label for 1 and 2 and the Bluetooth label for 3 to 5. A running
     * playback gets the new mode at once; otherwise playRecord applies it to its next task.
     */
    private void changeOutputModeView() {
        if (voiceOutputMode == 1) {
            outSpeakImage.setImageResource(R.mipmap.play_sound1);
            outSpeakText.setText("外放");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_999999));
        } else if (voiceOutputMode == 2) {
            outSpeakImage.setImageResource(R.mipmap.play_sound1_down);
            outSpeakText.setText("外放");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_orange));
        } else if (voiceOutputMode == 5) {
            outSpeakImage.setImageResource(R.mipmap.play_sound3_down);
            outSpeakText.setText("蓝牙");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_orange));
        } else if (voiceOutputMode == 3 || voiceOutputMode == 4) {
            outSpeakImage.setImageResource(R.mipmap.play_sound3);
            outSpeakText.setText("蓝牙");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_999999));
        }

        if (isPlaying && audioPlayTask != null) {
            audioPlayTask.setCommunicationMode(voiceOutputMode);
        }
    }

    /**
     * Back is refused while isOggRunning is set, which lasts from the start of Vorbis encoding
     * until its feed's stop runs.
     */
    @Override
    public void onBackPressed() {

        if (isOggRunning) {
            CommonTipsDialog commonAlertDialog = new CommonTipsDialog(RecordingDataDetail2Activity.this, "正在压缩中，请耐心等待", new CommonAlertDialog.OnOKClickListener() {
                @Override
                public void onClick() {

                }
            });
            commonAlertDialog.show();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tears down in order: flags first so playback and late playRecord calls stop, then the dB
     * scan, then either a pen sync stop request or stopRecord, then the pending save and
     * unregistrations, and finally the audio mode reset and the DUI engine shutdown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isExit = true;
        isPlaying = false;

        // Stops the waveform's dB scan started by refreshPlayWarePic.
        AudioFileDBUtils.getInstance().stop();

        // A running sync is stopped on the pen side; its responses are ignored.
        if (isUpdatePenData) {
            Log.i("RecDetail", "======syncFileStop======");
            App.getBleAgent().syncFileStop(new AgentCallback.OnRequest() {
                @Override
                public void onCallback(boolean status) {

                }
            }, new AgentCallback.OnResponse<SyncRecFileStopRsp>() {
                @Override
                public void onCallback(SyncRecFileStopRsp syncRecFileStopRsp) {

                }
            });
        } else {
            stopRecord();
        }

        // Unsaved edits are written here, and a list refresh event lets the record list pick them
        // up.
        if (needSaveData) {
            DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
            EventBus.getDefault().post(new RefreshRecordListBean());
        }

        EventBus.getDefault().unregister(this);

        if (mHeadsetPlugReceiver != null) {
            unregisterReceiver(mHeadsetPlugReceiver);
            mHeadsetPlugReceiver = null;
        }

        // With a task that is not playing, the task restores the audio mode itself; with no task
        // at all the audio mode is set back to normal here.
        if(audioPlayTask != null  && !isPlay) {
            audioPlayTask.reserAudioMode();
        } else if (audioPlayTask == null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        }

        DUIFileUploadEngine.destory();
    }

    /**
     * Starts a pen sync of this record into the .tmp_pcm file, resuming after a partial file if
     * one exists. It opens the append stream, computes syncStartPos, then asks the pen for its
     * state; doSyncFileFromPen runs only through SCROLL_FILE_NAME when the pen is not recording.
     * onlySave decides what the tail callback does with the finished file.
     */
    private void getFileFromPenAndSave(boolean onlySave) {
        // Stored before the busy check, so a call during a running sync also changes what that
        // sync's tail does.
        this.onlySave = onlySave;

        // Only one sync at a time. isUpdatePenData is cleared in the tail callback, or when the
        // sync cannot go on.
        if (isUpdatePenData) {
            // A second request while syncing only shows the syncing toast.
            handler.sendEmptyMessage(161);
            return;
        }

        isUpdatePenData = true;

        tmpFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".tmp_pcm";
        Log.i("RecDetail", "======tmpFilenamePath:" + tmpFilenamePath);
        /*
            1.判断tmp_pcm文件是否存在，如果存在则从已接收的长度继续往该文件写数据
            2.传输完毕后重命名为pcm文件
         */

        File tmpFile = new File(tmpFilenamePath);

        syncStartPos = 0;
        if (tmpFile.exists()) {
            try {
                fos = new FileOutputStream(tmpFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // On an open failure the busy flag is cleared so a later attempt can start.
                isUpdatePenData = false;
                return;
            }
            receiveDataLength = tmpFile.length();
            // Resume case: appending keeps the received bytes and the pen offset is the byte count
            // divided by 8, so a 3,200,000-byte partial file resumes at 400,000. The same divisor
            // turns received bytes into progress against the record's data size.
            syncStartPos = (receiveDataLength / 8);

        } else {
            //创建目录
            File fileDist = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");

            Log.i("RecDetail", "fileDist:" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
            if (!fileDist.exists()) {
                // The directory is created only for a new file; for a resumed file it already
                // holds the partial file.
                boolean mk = fileDist.mkdirs();
                Log.i("RecDetail", "fileDist.mkdirs():" + mk);
            }

            try {
                fos = new FileOutputStream(tmpFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isUpdatePenData = false;
                return;
            }

            receiveDataLength = 0;

        }

        // getState decides: a recording pen closes the stream and reports RECUSE_NOT_IN_USED, any
        // other state continues through SCROLL_FILE_NAME on the main thread.
        App.getBleAgent().getState(new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("RecDetail", "getState onCallback:" + b);
            }
        }, new AgentCallback.OnResponse<GetStateRsp>() {
            @Override
            public void onCallback(GetStateRsp rsp) {
                if (rsp.getState() == Constants.DeviceStatus.RECORDING) {
                    closePenDataStream();
                    isUpdatePenData = false;
                    handler.sendEmptyMessage(RECUSE_NOT_IN_USED);
                } else {
                    handler.sendEmptyMessage(SCROLL_FILE_NAME);
                }

            }
        });


    }

    /**
     * Requests the file from syncStartPos and wires three responses: the head response reports a
     * missing file, decoded sample chunks are appended to the temporary file, and the tail
     * response finalises the file. The decoder's finish callback closes the stream.
     */
    private void doSyncFileFromPen() {
        Log.i("RecDetail", "doSyncFileFromPen:" + receiveDataLength);

        handler.sendEmptyMessage(SHOW_UPLOADING_DATA_TIPS);

        App.getBleAgent().syncFileStart(recoedDataEntity.getSessionId(), syncStartPos, 0, new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("RecDetail", "getMbleAgaent:" + b);
            }
        }, new AgentCallback.OnResponse<SyncFileHeadRsp>() {
            @Override
            public void onCallback(SyncFileHeadRsp syncFileHeadRsp) {
                //文件是否存在
                if (syncFileHeadRsp.getStatus() == 2) {
                    // Head status 2 ends the sync as a missing file: stream closed, busy flag
                    // cleared, failure message posted.
                    closePenDataStream();
                    isUpdatePenData = false;
                    handler.sendEmptyMessage(GET_PEN_PCM_DATA_FAILED);
                }
            }
        }, new AgentCallback.OnResponse<SyncFileTailRsp>() {
            @Override
            public void onCallback(SyncFileTailRsp syncFileTailRsp) {
                Log.i("RecDetail", "receiveVoiceData AgentCallback.OnResponse");

                // The busy flag is cleared first, so play and share taps work again while the rest
                // of the tail runs.
                isUpdatePenData = false;

                handler.sendEmptyMessage(HIDE_UPLOADING_DATA_TIPS);

                String newFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".pcm";
                // Only a completed transfer loses the .tmp_pcm suffix, so an interrupted sync
                // leaves a partial file for the next resume.
                FileUtils.renameFile(tmpFilenamePath, newFilenamePath);

                recoedDataEntity.setRecordNatvieStoredPath(newFilenamePath);
                needSaveData = true;
                // Saved at once as well as flagged, so the local path is in the database for later
                // visits.
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);

                refreshPlayWarePic(newFilenamePath);

                playWaveLineView.setEnableTouchSlide(true);
                // This listener replaces the one from init: it stops a running playback itself
                // before restarting and does not reject positions at the end.
                playWaveLineView.setWaveChangeListener(new PlayWaveLineView.WaveChangeListener() {
                    @Override
                    public void onWaveProgressChanged(PlayWaveLineView playWaveLineView, long currentTime, long maxTime) {
                        if (maxTime <= 0) {
                            return;
                        }

                        Log.i("RecDetail", "======onWaveProgressChanged======" + currentTime);

                        progressEndPosTime = currentTime;
                        if (isPlay) {
                            stopRecord();
                        }

                        startRecord();
                    }

                    @Override
                    public void onWaveProgressDown() {

                        Log.i("RecDetail", "======onWaveProgressDown======");
                        if (isPlay) {
                            stopRecord();
                        }
                    }
                });

                // onlySave with isDoUploadTransFile compresses the PCM to OGG and posts message 11
                // without an object, which the handler's upload branch does not read. onlySave
                // alone rebuilds the WAV and posts its path.
                if (onlySave) {
                    if (isDoUploadTransFile) {
                        String upFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".ogg";
                        String pcmFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".pcm";

                        handler.sendEmptyMessage(URL_TRANS_TXT_VISIBILE);

                        doOggPraseRecorder(pcmFilenamePath, upFilenamePath);
                        handler.sendEmptyMessage(11);
                    } else {
                        String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                        File outFile = new File(outfilenamePath);
                        // An older WAV is deleted so the export matches the newly completed PCM.
                        if (outFile.exists()) {
                            outFile.delete();
                        }

                        RecordUtils.convertPcm2Wav(newFilenamePath, outfilenamePath, 16000, 1, 16);


                        Message msg = new Message();
                        msg.what = 11;
                        msg.obj = outfilenamePath;
                        handler.sendMessage(msg);
                    }

                } else {
                    // Play after sync: playRecord starts only if isPlay is still set, so a stop
                    // during the sync cancels it.
                    File f = new File(newFilenamePath);
                    if (f.exists()) {
                        playRecord(newFilenamePath);
                    }
                }
            }
        }, VoiceDataCreatorFactory.newOpusToPcm().setProcessDataCallBack(new IVoiceData<short[]>() {
            @Override
            public void receiveVoiceData(short[] data, long timeStamp) {
                // Receives decoded 16-bit samples; chunks arriving after the stream was closed are
                // dropped.
                if (fos == null) {
                    return;
                }

                try {
                    Log.i("RecDetail", "receiveVoiceData" + data.length + "   " + timeStamp);
                    byte[] bytes = FileUtils.shortToBytes(data);

                    //只写入不超过时长上限的数据
                    if (receiveDataLength + bytes.length <= (18000 - cutRecordTimer) * 32000) {
                        // The cap is (18000 - cutRecordTimer) seconds of 32,000 bytes each:
                        // 576,000,000 bytes normally, 575,968,000 with the one-second cut.
                        fos.write(bytes);
                    }

                    // Counted even when not written, so progress keeps rising past the cap while
                    // the file stays at the cap.
                    receiveDataLength += bytes.length;
                    Log.i("RecDetail", "receiveDataLength:" + receiveDataLength);

                    // Each chunk posts a progress update; the handler turns the count into a
                    // percentage.
                    handler.sendEmptyMessage(GET_PEN_PCM_DATA_SUCCESS);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).setFinishCallBack(new ICallback.FinishCallback() {
            @Override
            public void finish(int i) {
                Log.i("RecDetail", "receiveVoiceData finish");
                // The decoder's finish closes the append stream; chunks after that are ignored.
                closePenDataStream();
            }
        }));
    }

    /**
     * Does nothing when no stream is open, so it can run on every end path of a sync.
     */
    private void closePenDataStream() {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fos = null;
        }
    }

    /**
     * Plays the local PCM when it exists; otherwise it needs a connected pen and syncs the file
     * with onlySave false so the tail callback starts playback. Without a connection it opens the
     * Bluetooth enable tips when Bluetooth is off, or the pen search, and leaves isPlay unchanged.
     */
    private void startRecord() {
        if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
            if (!App.getBleAgent().isBtConnected()) {
                if (!PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                    startActivity(new Intent(getApplicationContext(), OpenBleTipsActivity.class));
                    return;
                }

                startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                return;
            }


            // isPlay is set before the sync so the tail's playRecord is allowed to start.
            isPlay = true;
            playImage.setImageResource(R.mipmap.play_pause);
            handler.sendEmptyMessage(161);

            getFileFromPenAndSave(false);
        } else {
            //文件是否存在
            File savedFile = new File(recoedDataEntity.getRecordNatvieStoredPath());
            if (savedFile.exists()) {
                isPlay = true;
                playImage.setImageResource(R.mipmap.play_pause);

                playRecord(recoedDataEntity.getRecordNatvieStoredPath());

            } else {
                // A stored path whose file has gone is treated like no file: the record is synced
                // again.
                if (!App.getBleAgent().isBtConnected()) {
                    if (!PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                        startActivity(new Intent(getApplicationContext(), OpenBleTipsActivity.class));
                        return;
                    }

                    startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                    return;
                }

                isPlay = true;
                playImage.setImageResource(R.mipmap.play_pause);
                handler.sendEmptyMessage(161);

                getFileFromPenAndSave(false);
            }

        }

    }

    /**
     * Clears both play flags, which ends the playback thread's loop at its next chunk, stops the
     * sink and records where to resume. After a natural end the resume point goes back to 0;
     * otherwise it is the waveform's current time when a duration is known.
     */
    private void stopRecord() {
        Log.i("RecDetail", "===stopRecord===");
        isPlay = false;
        isPlaying = false;
        playImage.setImageResource(R.mipmap.play_start);

        if (audioPlayTask != null) {
            audioPlayTask.stop();
        }

        if (isPlayEnd) {
            isPlayEnd = false;
            progressEndPosTime = 0;
        } else {
            if (playWaveLineView.getMaxTime() > 0) {
                long currentTime = playWaveLineView.getCurrentTime();
                progressEndPosTime = currentTime;
            }
        }
    }

    /**
     * True while a playback thread owns audioPlayTask; the thread loops on it and stopRecord
     * clears it. playRecord refuses to start while it is set.
     */
    boolean isPlaying = false;
    /**
     * Current audio sink; each playback replaces it, and playback threads compare against it to
     * learn they have been superseded.
     */
    private AudioPlayTask audioPlayTask;

    /**
     * Starts a worker thread that streams the PCM file into a new AudioPlayTask. Each 32,000-byte
     * read is one second at 16 kHz mono 16-bit and advances playTime by 1000 ms; chunks before
     * progressEndPosTime are read but not written, so a start at 15,000 ms skips 15 chunks and
     * writes from the 16th. Each written chunk posts 301 with its time.
     */
    private void playRecord(final String filenamePath) {

        Log.i("RecDetail", "playRecord:" + filenamePath);
        Log.i("RecDetail", "isPlay:" + isPlay);
        Log.i("RecDetail", "isPlaying:" + isPlaying);

        // Calls that arrive after destroy, after a stop or while a thread already plays are
        // dropped.
        if (isExit) {
            return;
        }

        if (!isPlay) {
            return;
        }

        if(isPlaying) {
            return;
        }

        // An earlier sink is stopped before being replaced; its thread sees the new task and
        // exits.
        if (audioPlayTask != null) {
            isPlaying = false;
            audioPlayTask.stop();
        }

        audioPlayTask = new AudioPlayTask(getApplicationContext());
        audioPlayTask.setCommunicationMode(voiceOutputMode);
        audioPlayTask.run();
        // The thread keeps its own task so the loop stops as soon as audioPlayTask points
        // elsewhere.
        final AudioPlayTask playTask = audioPlayTask;

        isPlaying = true;

        new Thread() {
            @Override
            public void run() {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(filenamePath);

                    int playTime = 0;
                    byte[] buffer = new byte[16000 * 2];
                    while (isPlaying && playTask == audioPlayTask && fis.read(buffer) != -1) {
                        if (playTime >= progressEndPosTime) {

                            playTask.write(buffer);
                            Message msg = new Message();
                            msg.what = 301;
                            msg.obj = playTime;
                            handler.sendMessage(msg);
                        }

                        playTime += 1000;
                        // A fresh array per chunk keeps the one just handed to write from being
                        // overwritten by the next read.
                        buffer = new byte[16000 * 2];
                    }

                    Log.i("RecDetail", "=====play end=====");
                    if (playTask == audioPlayTask) {
                        // isPlaying still set at loop exit means the file ran out rather than
                        // being stopped.
                        isPlayEnd = isPlaying;

                        // Sent both on a natural end and after a user stop. Message 21 calls
                        // stopRecord again and clears the highlighted line. Skipped once a newer
                        // playback has replaced this one.
                        handler.sendEmptyMessage(21);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Cleared only by the owning thread, so a newer playback's flag is left alone.
                if (isPlaying && playTask == audioPlayTask) {
                    isPlaying = false;
                }

            }
        }.start();



    }

    private void addRecordByLoading(byte[] bufferData) {
        if(isExit) {
            return;
        }

        if(!isPlay) {
            return;
        }

        if(audioPlayTask == null || !audioPlayTask.isPlay()) {
            Log.i("RecDetail", "addRecordByLoading.new AudioPlayTask");
            audioPlayTask = new AudioPlayTask(getApplicationContext());
            audioPlayTask.run();
        }

        audioPlayTask.write(bufferData);
    }

    /**
     * Streams shared with the Vorbis feed callbacks; the feed's stop closes and nulls both. The
     * Speex path uses only the input stream.
     */
    private InputStream oggInputStream;
    private OutputStream oggOutputStream;
    /**
     * True only while the Vorbis path encodes; the Speex path never sets it.
     */
    private boolean isOggRunning = false;

    /**
     * Created with the activity, so it runs on the main thread; BLE, network, encoder and playback
     * callbacks post here from any thread and every view change happens in these branches.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 11 finishes an export: email, then WeChat, then upload are tried in that
            // order, each flag cleared when used; with none set the saved WAV path is shown.
            if (msg.what == 11) {
                if (isSendEmail) {
                    isSendEmail = false;
                    doSendEamil(msg.obj.toString());
                    return;
                }

                if (isWXShare) {
                    isWXShare = false;
                    doShareWeixin(msg.obj.toString());
                    return;
                }

                if (isDoUploadTransFile) {
                    isDoUploadTransFile = false;
                    doUploadTransFile();
                    return;
                }

                Toast.makeText(getApplicationContext(), "音频文件已保存至路径:" + msg.obj.toString(), Toast.LENGTH_LONG).show();

            } else if (msg.what == GET_PSS_SUCCESS) {
                // Shares the prepared file to WeChat; error code 41009 maps to message -99, whose
                // toast reports the size limit. Completion and cancel are only logged.
                if (shareParams != null) {
                    Log.i("RecDetail", "weixin share start");
                    JShareInterface.share(Wechat.Name, shareParams, new PlatActionListener() {
                        @Override
                        public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
                            Log.i("RecDetail", "weixin share onComplete " + action);
                        }

                        @Override
                        public void onError(Platform platform, int action, int error, Throwable throwable) {
                            Log.i("RecDetail", "weixin share onError " + action + " " + error);

                            if (error == 41009) {
                                handler.sendEmptyMessage(-99);
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int action) {
                            Log.i("RecDetail", "weixin share onCancel " + action);
                        }
                    });
                }
            } else if (msg.what == -99) {
                Toast.makeText(getApplicationContext(), "微信分享文件超出限制(10M)", Toast.LENGTH_SHORT).show();
            } else if (msg.what == -100) {
                Toast.makeText(getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 301) {
                // Playback progress: the bar moves to the chunk time and the highlighted row
                // becomes the last one whose start time is below it. Rows starting at 0, 5,000 and
                // 12,000 ms with the bar at 7,000 give row 1; before any start, row 0 is chosen.
                // The adapter redraws only when the row changes.
                playImage.setImageResource(R.mipmap.play_pause);

                playWaveLineView.setProgress(Long.parseLong(msg.obj.toString()));

                int tmpCurrLineIdx = 0;
                for (int k = 0; k < tsContentList.size(); k++) {
                    if (playWaveLineView.getCurrentTime() > tsContentList.get(k).getLineBgTime()) {
                        tmpCurrLineIdx = k;
                    }
                }

                if (tmpCurrLineIdx != clickLineIdx) {
                    clickLineIdx = tmpCurrLineIdx;
                    if (transDataAdapter != null) {
                        transDataAdapter.notifyDataSetChanged();
                    }
                }

            } else if (msg.what == 21) {
                // After a natural end isPlayEnd is set, so this stopRecord resets the start
                // position to 0; after a user stop it saves the waveform time again.
                Log.i("RecDetail", "====msg.what==21====");
                stopRecord();

                clickLineIdx = -1;
                if (transDataAdapter != null) {
                    transDataAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == SHOW_UPLOADING_DATA_TIPS) {
                loadingDataTipsText.setVisibility(View.VISIBLE);
            } else if (msg.what == HIDE_UPLOADING_DATA_TIPS) {
                loadingDataTipsText.setVisibility(View.GONE);
            } else if (msg.what == GET_PEN_PCM_DATA_SUCCESS) {
                // Percent = (received bytes / 8) × 100 / data size: 800,000 bytes against a data
                // size of 200,000 give 50. The data size string must parse as a non-zero number.
                if (!TextUtils.isEmpty(recoedDataEntity.getDataSize())) {
                    long progressValue = (receiveDataLength / 8) * 100 / Long.parseLong(recoedDataEntity.getDataSize());
                    loadingDataTipsText.setText(progressValue + "%");
                }
            } else if (msg.what == GET_PEN_PCM_DATA_FAILED) {
                Toast.makeText(getApplicationContext(), "录音笔文件不存在", Toast.LENGTH_LONG).show();
                loadingDataTipsText.setVisibility(View.GONE);
                playImage.setImageResource(R.mipmap.play_start);

                // A file missing on the pen also clears the record's needUploadToTrans flag and
                // saves it straight away.
                recoedDataEntity.setNeedUploadToTrans(false);
                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
            } else if (msg.what == TRANS_TIME_INSUFFICIENT) {
                // This and the next two branches end the transcribing state and re-enable the
                // text; -15 also asks whether to use paid time, and accepting sets
                // isUsedPayTimeToTrans and retries doUploadTransFile.
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "转写时间不足，请充值", Toast.LENGTH_SHORT).show();
            } else if (msg.what == -14) {
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "时长卡剩余时长不足，请明天再次尝试转写或充值时长卡哦！", Toast.LENGTH_SHORT).show();
            } else if (msg.what == -15) {
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                //询问是否使用时长卡继续转写
                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(RecordingDataDetail2Activity.this, "", "当日剩余非实时转写时长不足，超出部分是否使用时长卡继续转写?", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        isUsedPayTimeToTrans = true;
                        doUploadTransFile();
                    }
                });
                commonAlertDialog.show();
            } else if (msg.what == URL_INVALIDE) {
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            } else if (msg.what == SEND_OGG_TO_SERVER_SUCCESS) {
                // Submission accepted: the record is marked as waiting for a server result, saved,
                // and the transcribing state ends.
                Toast.makeText(getApplicationContext(), "转写录音提交成功", Toast.LENGTH_SHORT).show();

                recoedDataEntity.setNeedGetTransFromServer(true);
                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
            } else if (msg.what == GET_RECORD_FILE_FAILED) {
                Toast.makeText(getApplicationContext(), "录音笔文件获取错误", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 161) {
                Toast.makeText(getApplicationContext(), "正在同步中，请耐心等待", Toast.LENGTH_SHORT).show();
            } else if (msg.what == URL_TRANS_TXT_VISIBILE) {
                // Status texts for the upload sequence: compressing, submitting, percentage and
                // waiting for the transcript.
                uploadingDateTipsText.setVisibility(View.VISIBLE);
                uploadingDateTipsText.setText("录音文件压缩中,请勿退出...");
            } else if (msg.what == URL_UPLOAD_CALL_BACK) {
                uploadingDateTipsText.setVisibility(View.VISIBLE);
                uploadingDateTipsText.setText("正在提交转写内容...");
            } else if (msg.what == URL_UPLOAD_PROCESS) {
                uploadingDateTipsText.setText("正在提交转写内容..." + msg.obj.toString() + "%");
            } else if (msg.what == URL_TRANS_LOADING) {
                uploadingDateTipsText.setText("正在转写中，请耐心等待...");
            } else if (msg.what == URL_TRANS_FAILED) {
                // An upload or check failure hides the status text and ends the transcribing
                // state.
                uploadingDateTipsText.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "网络传输错误，请稍后重试", Toast.LENGTH_SHORT).show();

                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
            } else if (msg.what == TRANS_TXT_RECORD) {
                // Posted by onEventRefreshTransData after it has redrawn; this only resets the
                // state and confirms.
                uploadingDateTipsText.setVisibility(View.GONE);
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "转写内容已更新", Toast.LENGTH_SHORT).show();
            } else if (msg.what == TRANS_TXT_RECORD_1) {
                // Posted after onVipCheckUsedSuccess stored a finished result: redraws the
                // transcript as rows or plain text, then ends the transcribing state. The entity
                // is saved later through needSaveData.
                if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
                    findViewById(R.id.scorll_trans_data_1).setVisibility(View.GONE);
                    tranContentList.setVisibility(View.VISIBLE);

                    initRecordTransContent(recoedDataEntity.getTransContent());
                } else {
                    if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                        transforDataText.setText("");
                    } else {
                        transforDataText.setText(recoedDataEntity.getTransContent());
                    }
                }
                //显示试转写内容
                if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
                }

                uploadingDateTipsText.setVisibility(View.GONE);
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "转写内容已更新", Toast.LENGTH_SHORT).show();
            } else if (msg.what == TRANS_TXT_TASK_START) {
                // The check reported no finished transcript yet, so the transcribing state starts
                // and doUploadTransFile runs its quota checks.
                uploadingDateTipsText.setVisibility(View.VISIBLE);
                uploadingDateTipsText.setText("正在转写中，请耐心等待...");
                isZhuanxieStatus = true;
                transforDataText.setEnabled(false);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write);
                ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));

                doUploadTransFile();
            } else if (msg.what == GET_XF_TRANS_ZH_EN) {

                // Language choice before transcription. The dialog for the engine in
                // App.TRANS_ENGINE_RECORDING sets xfLanguage, switches to the transcribing look
                // and sends the check request, whose answer arrives in onVipCheckUsedSuccess or
                // onVipCheckUsedFailure. Other engine values do nothing.
                if(App.TRANS_ENGINE_RECORDING == 3) {
                    ChooseLanguageDialog chooseLanguageDialog = new ChooseLanguageDialog(RecordingDataDetail2Activity.this, chooseLanguageIdx, new ChooseLanguageDialog.OnItemClickListener() {
                        @Override
                        public void onLanguageAndAreaClick(String chooseItemName, int chooseIdx) {

                            chooseLanguageIdx = chooseIdx;
                            // Engine 3 maps row 0 to cn, row 1 to en and any other row to ce.
                            if(chooseLanguageIdx == 0) {
                                xfLanguage = "cn";
                            } else if(chooseLanguageIdx == 1) {
                                xfLanguage = "en";
                            } else {
                                xfLanguage = "ce";
                            }

                            isZhuanxieStatus = true;
                            transforDataText.setEnabled(false);
                            transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                            ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write_gray);
                            ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));

                            // Remote file name from the user id and session id; the usage reports
                            // build the same string.
                            String ossUrl = "file/myyuyin/" + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() + ".ogg";

                            // Only engine 3 sends the smoothing preference, as use_txt_smooth 1 or
                            // 0.
                            boolean useTxtSmooth = SharedPreferenceUtils.getSmoothSetting(RecordingDataDetail2Activity.this);
                            int useSmooth = useTxtSmooth ? 1 : 0;
                            // Set before the request so onNetworkError can end the transcribing
                            // state if it fails.
                            isCheckingUsed = true;
                            HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_CHECK_USED + "?sn=" + sn + "&fileName=" + ossUrl + "&fileId=" + recoedDataEntity.getSessionId() + "&appKey=" + xfLanguage + "&use_txt_smooth="+useSmooth, RecordingDataDetail2Activity.this);

                        }
                    });
                    chooseLanguageDialog.setCancelable(false);
                    chooseLanguageDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = chooseLanguageDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.horizontalMargin = 0;
                    dialogWindow.setAttributes(lp);

                    dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                    chooseLanguageDialog.show();
                } else if(App.TRANS_ENGINE_RECORDING == 2) {
                    ChooseLanguageDialog chooseLanguageDialog = new ChooseLanguageDialog(RecordingDataDetail2Activity.this, chooseLanguageIdx, new ChooseLanguageDialog.OnItemClickListener() {
                        @Override
                        public void onLanguageAndAreaClick(String chooseItemName, int chooseIdx) {

                            isZhuanxieStatus = true;
                            transforDataText.setEnabled(false);
                            transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                            ((ImageView) findViewById(R.id.iv_zhuanxie)).setImageResource(R.mipmap.play_record_write_gray);
                            ((TextView) findViewById(R.id.tv_zhuanxie)).setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));

                            chooseLanguageIdx = chooseIdx;
                            // Engine 2 maps row 1 to en and every other row to cn.
                            if(chooseLanguageIdx == 1) {
                                xfLanguage = "en";
                            } else {
                                xfLanguage = "cn";
                            }

                            String ossUrl = "file/myyuyin/" + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() +".ogg";
                            isCheckingUsed = true;
                            HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_CHECK_USED + "?sn=" + sn + "&fileName=" + ossUrl + "&appKey=" + xfLanguage + "&fileId=" + recoedDataEntity.getSessionId() , RecordingDataDetail2Activity.this);
                        }
                    });
                    chooseLanguageDialog.setCancelable(false);
                    chooseLanguageDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = chooseLanguageDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.horizontalMargin = 0;
                    dialogWindow.setAttributes(lp);

                    dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                    chooseLanguageDialog.show();
                }

            } else if (msg.what == RECUSE_NOT_IN_USED) {
                // The pen is recording, so the sync was refused; the play button goes back to its
                // start icon.
                Toast.makeText(getApplicationContext(), "录音笔使用中,无法同步", Toast.LENGTH_SHORT).show();
                isPlay = false;
                isPlaying = false;
                playImage.setImageResource(R.mipmap.play_start);
            } else if (msg.what == SCROLL_FILE_NAME) {
                // Runs the sync start on the main thread once getState allowed it.
                doSyncFileFromPen();
            } else if (msg.what == ENTER_RECORD_DETAIL_TIPS) {
                //更多信息
                recordDataMoreInfoDialog = new RecordDataMoreInfoDialog(RecordingDataDetail2Activity.this, recoedDataEntity, new RecordDataMoreInfoDialog.OnCheckChangedListener() {
                    // Toggling the password requirement only marks the entity for saving.
                    @Override
                    public void onChanged(boolean enterNeedPwd) {
                        recoedDataEntity.setNeedEnterPwd(enterNeedPwd);
                        needSaveData = true;
                    }

                    @Override
                    public void onDeleted() {

                        // Delete moves the record to the recycle station and saves it at once,
                        // optionally also deleting it on the pen, whose answer is only logged. The
                        // choice is kept in App.needDeletePenFile as the dialog's next default,
                        // and the screen closes after the recycle count is posted.
                        DeleteRecordDataDialog deleteRecordDataDialog = new DeleteRecordDataDialog(RecordingDataDetail2Activity.this, App.needDeletePenFile, new DeleteRecordDataDialog.OnDeleteClickListener() {
                            @Override
                            public void onClick(boolean isDeletePenFile) {
                                App.needDeletePenFile = isDeletePenFile;

                                if (isDeletePenFile) {

                                    //从录音笔里删除
                                    App.getBleAgent().syncFileDel(recoedDataEntity.getSessionId(), new AgentCallback.OnRequest() {
                                        @Override
                                        public void onCallback(boolean b) {

                                        }
                                    }, new AgentCallback.OnResponse<SyncRecFileDelRsp>() {
                                        @Override
                                        public void onCallback(SyncRecFileDelRsp syncRecFileDelRsp) {

                                            Log.i("RecDetail", "syncFileDel:" + syncRecFileDelRsp.toString());
                                        }
                                    });
                                }

                                recoedDataEntity.setIsInRecycleStation(true);
                                needSaveData = true;
                                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);

                                RefreshRecycleStationItemCountBean refreshRecycleStationItemCountBean = new RefreshRecycleStationItemCountBean(DBManager.getInstance(getApplicationContext()).getRecycleDataCount());

                                EventBus.getDefault().post(refreshRecycleStationItemCountBean);

                                RecordingDataDetail2Activity.this.finish();
                                Toast.makeText(RecordingDataDetail2Activity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            }
                        });

                        deleteRecordDataDialog.show();
                    }

                    @Override
                    public void onAddressClicked() {

                        // The location screen opens only with stored non-zero coordinates, under
                        // request 50.
                        if (recoedDataEntity == null || recoedDataEntity.getRecLongitude() == 0 || recoedDataEntity.getRecLatitude() == 0) {
                            Toast.makeText(getApplicationContext(), "获取不到位置信息", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Bundle bundle = new Bundle();

                        bundle.putDouble("lat", recoedDataEntity.getRecLatitude()); // 纬度
                        bundle.putDouble("lon", recoedDataEntity.getRecLongitude()); // 经度
                        bundle.putString("aoiAddr", recoedDataEntity.getRecAoiName() == null ? "" : recoedDataEntity.getRecAoiName());
                        startActivityForResult(new Intent(getApplicationContext(), RecLocationSearchListActivity.class).putExtras(bundle), 50);
                    }
                });

                Window dialogWindow = recordDataMoreInfoDialog.getWindow();
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.horizontalMargin = 0;

                dialogWindow.setAttributes(lp);

                dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                recordDataMoreInfoDialog.show();
            } else if (msg.what == MOVE_FIRTEN_SECOND) {
                // Back 15 s from the waveform time, floored at 0: 40,000 ms gives 25,000, 9,000
                // gives 0. The current task's route is kept for the new task.
                if(playWaveLineView.getCurrentTime() - 15000 > 0) {
                    progressEndPosTime = playWaveLineView.getCurrentTime() - 15000;
                } else {
                    progressEndPosTime = 0;
                }

                Log.i("RecDetail", "--851---progressEndPosTime:" + progressEndPosTime);

                if (audioPlayTask != null) {
                    voiceOutputMode = audioPlayTask.currendOutputMode;
                }
                playWaveLineView.setProgress(progressEndPosTime);
                startRecord();
            } else if (msg.what == MOVE_RIGHT_FIFTEEN_SECONF) {
                // Forward 15 s, clamped to the waveform duration: at 50,000 of 60,000 ms it starts
                // at 60,000. If no chunk's time reaches that start, the thread writes nothing,
                // ends at the file end and message 21 resets the position to 0.
                if(playWaveLineView.getCurrentTime() + 15000 > playWaveLineView.getMaxTime()) {
                    progressEndPosTime = playWaveLineView.getMaxTime();
                } else {
                    progressEndPosTime = playWaveLineView.getCurrentTime() + 15000;
                }
                Log.i("RecDetail", "==852====progressEndPosTime:" + progressEndPosTime);
                if (audioPlayTask != null) {
                    voiceOutputMode = audioPlayTask.currendOutputMode;
                }

                playWaveLineView.setProgress(progressEndPosTime);
                startRecord();
            } else if (msg.what == MOVE_SOMETIME ) {
                // Jump from a transcript row tap; msg.obj carries the row's start time in
                // milliseconds.
                progressEndPosTime = Long.parseLong(msg.obj.toString());
                Log.i("RecDetail", "==901====progressEndPosTime:" + progressEndPosTime);
                if (audioPlayTask != null) {
                    voiceOutputMode = audioPlayTask.currendOutputMode;
                }
                playWaveLineView.setProgress(progressEndPosTime);
                startRecord();
            } else if (msg.what == NET_TRANS_UPDATE) {
                // Rebuilds the rows from the entity's current JSON.
                initRecordTransContent(recoedDataEntity.getTransContent());
            }
        }
    };


    /**
     * Sends the WAV through any app that handles ACTION_SEND, with the transcript as body: group
     * contents concatenated without separators between groups for JSON transcripts, the raw string
     * otherwise. The file goes through the app's FileProvider with a read grant; a missing file
     * stops with a toast.
     */
    private void doSendEamil(String filenamePath) {
        if (TextUtils.isEmpty(filenamePath)) {
            return;
        }

        Log.i("RecDetail", "recoedDataEntity.getTransContent():" + recoedDataEntity.getTransContent());

        if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
            List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
            }.getType());
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < recordTransDataList.size(); i++) {
                if (!TextUtils.isEmpty(recordTransDataList.get(i).getContent())) {
                    sb.append(recordTransDataList.get(i).getContent());
                }
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            File file = new File(filenamePath);
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), "音频文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            email.setType("application/octet-stream");
            email.putExtra(Intent.EXTRA_TEXT, sb.toString());
            email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.bralalio.ai.tellador.fileProvider", file));
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(email, "请选择邮件发送软件"));

        } else {

            Intent email = new Intent(Intent.ACTION_SEND);
            File file = new File(filenamePath);
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), "音频文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            email.setType("application/octet-stream");
            email.putExtra(Intent.EXTRA_TEXT, recoedDataEntity.getTransContent());
            email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.bralalio.ai.tellador.fileProvider", file));
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(email, "请选择邮件发送软件"));

        }

    }

    /**
     * Stores the share parameters, then shares at once when WeChat is already authorized or after
     * a successful authorization; both paths go through GET_PSS_SUCCESS. Authorization error 40009
     * maps to message -100, whose toast reports a missing client; cancel is only logged.
     */
    private void doShareWeixin(String filenamePath) {
        Log.i("RecDetail", "doShareWeixin filenamePath:" + filenamePath);

        shareParams = new ShareParams();
        shareParams.setShareType(7);
        shareParams.setFilePath(filenamePath);
        shareParams.setTitle(titleText.getText().toString());


        if (JShareInterface.isAuthorize(Wechat.Name)) {
            handler.sendEmptyMessage(GET_PSS_SUCCESS);
        } else {
            Log.i("RecDetail", "JShareInterface.authorize");

            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int action, BaseResponseInfo data) {
                    Log.i("RecDetail", "JShareInterface.authorize.onComplete");

                    handler.sendEmptyMessage(GET_PSS_SUCCESS);
                }

                @Override
                public void onError(Platform platform, int action, int error, Throwable throwable) {

                    Log.i("RecDetail", "JShareInterface.authorize.onError");

                    if (error == 40009) {
                        //未安装微信客户端
                        handler.sendEmptyMessage(-100);
                    }
                }

                @Override
                public void onCancel(Platform platform, int action) {

                    Log.i("RecDetail", "JShareInterface.authorize.onCancel");
                }
            });

        }
    }

    /**
     * Writes the transcript to rec_<session>.txt, replacing an old file, and shares it with
     * doShareWeixin. JSON transcripts are flattened by concatenating group contents; an empty
     * result or empty plain text stops with a toast.
     */
    private void doShareTransTxtData() {
        if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
            List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
            }.getType());
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < recordTransDataList.size(); i++) {
                if (!TextUtils.isEmpty(recordTransDataList.get(i).getContent())) {
                    sb.append(recordTransDataList.get(i).getContent());
                }
            }

            String transStr = sb.toString();
            if (TextUtils.isEmpty(transStr)) {
                Toast.makeText(getApplicationContext(), "转写内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".txt";
            File outFile = new File(outfilenamePath);
            if (outFile.exists()) {
                outFile.delete();
            }

            FileUtils.writeToTxt(transStr, outFile);

            doShareWeixin(outfilenamePath);
        } else {
            if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                Toast.makeText(getApplicationContext(), "转写内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".txt";
            File outFile = new File(outfilenamePath);
            if (outFile.exists()) {
                outFile.delete();
            }

            FileUtils.writeToTxt(recoedDataEntity.getTransContent(), outFile);

            doShareWeixin(outfilenamePath);

        }
    }

    /**
     * Clears the waveform and lets the shared AudioFileDBUtils scan the file, adding each reported
     * level as a bar; postInvalidate redraws from any thread. onDestroy stops the scan.
     */
    private void refreshPlayWarePic(String filenamePath) {
        Log.i("RecDetail", "===============refreshPlayWarePic==============");
        playWaveLineView.clearFrequency();
        AudioFileDBUtils.getInstance().newFile(filenamePath, new AudioFileDBUtils.DBListener() {
            @Override
            public void currentDB(double db) {

                playWaveLineView.addFrequencyOnly(Float.parseFloat(db + ""));
                playWaveLineView.postInvalidate();
            }
        });
        AudioFileDBUtils.getInstance().start();
    }

    /**
     * Checks quota, then uploads the OGG through the selected engine on a worker thread. Without
     * an OGG it compresses the PCM, or syncs it from the pen first, sets isDoUploadTransFile and
     * lets message 11 call this method again, so the second pass finds the OGG. Quota values are
     * milliseconds compared with the record length.
     */
    private void doUploadTransFile() {
        // Missing VIP info counts as insufficient time.
        if (App.vipInfoBean == null) {
            handler.sendEmptyMessage(TRANS_TIME_INSUFFICIENT);
            return;
        }

        if(!TextUtils.isEmpty(recoedDataEntity.getRecordLength())) {
            // Non-VIP: free time must cover the whole recording; 600,000 ms free against a 900,000
            // ms record leaves -300,000 and fails.
            if (!App.vipInfoBean.isVip()) {
                if (App.vipInfoBean.getFreeTimes() - Long.parseLong(recoedDataEntity.getRecordLength()) < 0) {
                    handler.sendEmptyMessage(TRANS_TIME_INSUFFICIENT);
                    return;
                }
            } else {
                if (App.vipInfoBean.isVip()) {
                    // VIP: a day allows 86,400,000 ms; going over needs the user's consent from
                    // -15, after which free time must cover the whole recording or -14 is sent.
                    if (App.vipInfoBean.getTodayUsed() + Long.parseLong(recoedDataEntity.getRecordLength()) > 24 * 60 * 60 * 1000) {
                        if (isUsedPayTimeToTrans) {
                            if (App.vipInfoBean.getFreeTimes() - Long.parseLong(recoedDataEntity.getRecordLength()) < 0) {
                                handler.sendEmptyMessage(-14);
                                return;
                            }
                        } else {
                            handler.sendEmptyMessage(-15);
                            return;
                        }
                    }
                }
            }
        } else {
            // An empty length stops here, since the quota checks need it.
            handler.sendEmptyMessage(GET_RECORD_FILE_FAILED);
            return;
        }

        final String upFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".ogg";

        new Thread(new Runnable() {
            @Override
            public void run() {

                File upFile = new File(upFilenamePath);
                Log.i("RecDetail", "doUploadTransFile.upFile.exists():" + upFile.exists());
                // An existing OGG is uploaded as is, without being rebuilt from the PCM.
                if (upFile.exists()) {

                    handler.sendEmptyMessage(URL_UPLOAD_CALL_BACK);
                    if (App.TRANS_ENGINE_RECORDING == 2) {
                        //使用讯飞翻译
                        XFFileTransEngine.uploadTransFile(getApplicationContext(), upFile, xfLanguage,
                                HttpConstants.URL_IFLY_CALL_BACK, upFile.length(), uploadRecordLength, sn, new XFUploadFileListener() {
                                    // Any XF failure ends the transcribing state via
                                    // URL_TRANS_FAILED.
                                    @Override
                                    public void onXFFailure() {
                                        Log.i("RecDetail", "------onXFFailure");
                                        Message msg = new Message();
                                        msg.what = URL_TRANS_FAILED;
                                        handler.sendMessage(msg);
                                    }

                                    // Upload accepted: the waiting text appears after 500 ms and
                                    // the used time is reported with the order id as task id; the
                                    // report's answer is only logged.
                                    @Override
                                    public void onXFFileUploadSuccess(String orderId) {

                                        handler.sendEmptyMessageDelayed(URL_TRANS_LOADING, 500);

                                        Log.i("RecDetail", "------onXFFileUploadSuccess orderId:" + orderId);
                                        String ossUrl = "file/myyuyin/"  + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() + ".ogg";
                                        VipUsedRecordBean vipUsedRecordBean = new VipUsedRecordBean();
                                        vipUsedRecordBean.setUsed(uploadRecordLength);
                                        vipUsedRecordBean.setFileName(ossUrl);
                                        vipUsedRecordBean.setSn(sn);
                                        if(!TextUtils.isEmpty(xfLanguage)) {
                                            vipUsedRecordBean.setAppKey(xfLanguage);
                                        } else {
                                            vipUsedRecordBean.setAppKey("cn");
                                        }
                                        vipUsedRecordBean.setTranslater("xf");
                                        vipUsedRecordBean.setTaskId(orderId);
                                        vipUsedRecordBean.setFileId(recoedDataEntity.getSessionId() + "");
                                        vipUsedRecordBean.setType(2);

                                        HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_UPLOAD_USED_RECORD, vipUsedRecordBean, RecordingDataDetail2Activity.this);
                                    }

                                    // Percent = 100 × current / total, posted only when it
                                    // changes: 512,000 of 2,048,000 bytes gives 25. Starting from
                                    // -1, the first 0 is posted too.
                                    @Override
                                    public void onXFFileUploadProgress(long currentSize, long totalSize) {

                                        long curProgress = 100 * currentSize / totalSize;
                                        if (uplodaProgressValue != curProgress) {
                                            uplodaProgressValue = curProgress;
                                            Message msg = new Message();
                                            msg.what = URL_UPLOAD_PROCESS;
                                            msg.obj = uplodaProgressValue + "";
                                            handler.sendMessage(msg);

                                        }
                                    }
                                });
                    } else if(App.TRANS_ENGINE_RECORDING == 3) {
                        // DUI sequence: the file is uploaded, its audio id starts a task with the
                        // language and smoothing preference, and task creation triggers the usage
                        // report. Task progress and results are only logged here.
                        DUIFileUploadEngine.startFileUpload(getApplicationContext(), upFilenamePath, new AILASRListener() {
                            @Override
                            public void onInit(int status, String errMsg) {
                                Log.i("RecDetail", "---DUIFileUploadEngine---onInit:" + status + " errMsg:" + errMsg);
                            }

                            @Override
                            public void onUploadFileProcess(String audioFilePath, int process) {
                                Log.i("RecDetail", "---DUIFileUploadEngine---onUploadFileProcess:" + audioFilePath + " process:" + process);

                                if (uplodaProgressValue != process) {
                                    uplodaProgressValue = process;
                                    Message msg = new Message();
                                    msg.what = URL_UPLOAD_PROCESS;
                                    msg.obj = uplodaProgressValue + "";
                                    handler.sendMessage(msg);

                                }
                            }

                            @Override
                            public void onUploadFileResult(String audioFilePath, String audioId, AIError error) {

                                if (error == null) {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---startFileTask:" + upFilenamePath + " audioId:" + audioId);
                                    boolean smooth = SharedPreferenceUtils.getSmoothSetting(RecordingDataDetail2Activity.this);
                                    DUIFileUploadEngine.startFileTask(upFilenamePath, audioId, xfLanguage, smooth);
                                } else {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---onUploadFileResult error:" + error.getErrId() + " " + error.getError());
                                    Message msg = new Message();
                                    msg.what = URL_TRANS_FAILED;
                                    handler.sendMessage(msg);
                                }


                            }

                            @Override
                            public void onTaskCreate(String audioId, String taskId, AIError error) {
                                // Task created: waiting text after 500 ms and a usage report
                                // marked sbc carrying the smoothing flag.
                                if (error == null) {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---onTaskCreate:" + audioId + " taskId:" + taskId);

                                    handler.sendEmptyMessageDelayed(URL_TRANS_LOADING, 500);


                                    String ossUrl = "file/myyuyin/" + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() + ".ogg";
                                    VipUsedRecordBean vipUsedRecordBean = new VipUsedRecordBean();
                                    vipUsedRecordBean.setUsed(uploadRecordLength);
                                    vipUsedRecordBean.setFileName(ossUrl);
                                    vipUsedRecordBean.setSn(sn);
                                    vipUsedRecordBean.setAppKey(xfLanguage);
                                    vipUsedRecordBean.setTranslater("sbc");
                                    vipUsedRecordBean.setTaskId(taskId);
                                    vipUsedRecordBean.setFileId(recoedDataEntity.getSessionId() + "");
                                    vipUsedRecordBean.setType(2);

                                    boolean usesmooth = SharedPreferenceUtils.getSmoothSetting(RecordingDataDetail2Activity.this);
                                    vipUsedRecordBean.setUse_txt_smooth(usesmooth ? 1 : 0);
                                    HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_UPLOAD_USED_RECORD, vipUsedRecordBean, RecordingDataDetail2Activity.this);
                                } else {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---onTaskCreate error:" + error.getErrId() + " " + error.getError());
                                    handler.sendEmptyMessage(URL_TRANS_FAILED);

                                }
                            }

                            @Override
                            public void onTaskProcess(String taskId, int process, AIError error) {
                                if (error == null) {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---onTaskProcess:" + taskId + " process:" + process);

                                } else {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---onTaskProcess error:" + error.getErrId() + " " + error.getError());

                                }
                            }

                            @Override
                            public void onTaskResult(String taskId, String results, AIError error) {
                                if (error == null) {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---onTaskResult:" + taskId + " results:" + results);

                                } else {
                                    Log.i("RecDetail", "---DUIFileUploadEngine---onTaskResult error:" + error.getErrId() + " " + error.getError());

                                }
                            }
                        });
                    }

                } else {
                    // No OGG but a PCM: it is compressed on this thread, then the flag is set
                    // before message 11 so the handler calls doUploadTransFile again.
                    final String pcmFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".pcm";
                    File pcmFile = new File(pcmFilenamePath);
                    if (pcmFile.exists()) {
                        handler.sendEmptyMessage(URL_TRANS_TXT_VISIBILE);
                        doOggPraseRecorder(pcmFilenamePath, upFilenamePath);
                        isDoUploadTransFile = true;

                        handler.sendEmptyMessage(11);
                    } else {
                        // No local audio at all: the pen sync with onlySave and
                        // isDoUploadTransFile set compresses in its tail and re-enters the same
                        // way.
                        handler.sendEmptyMessage(161);

                        isDoUploadTransFile = true;
                        getFileFromPenAndSave(true);
                    }
                }

            }
        }).start();
    }


    /**
     * Compresses the PCM file into the OGG path. Engine 3 streams it through the DUI Speex kernel,
     * then deletes the first work file whose name contains speex_in and renames the first
     * containing speex_out to the output path. Other engines feed the Vorbis encoder through
     * EncodeFeed callbacks that read and write the shared streams.
     */
    private void doOggPraseRecorder(String inputFilePath, final String outputFilePath) {
        if (App.TRANS_ENGINE_RECORDING == 3) {
            DUIPcmToOggSpeexEngine.initSpeexKernel(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
            DUIPcmToOggSpeexEngine.startKernel();
            try {
                oggInputStream = new FileInputStream(new File(inputFilePath));

                // 320 bytes are 160 samples, 10 ms at 16 kHz 16-bit.
                byte[] temp = new byte[320];
                while (oggInputStream.read(temp) > 0) {
                    DUIPcmToOggSpeexEngine.sendData(temp);

                    temp = new byte[320];
                }
            } catch (FileNotFoundException e) {
                android.util.Log.e("RecDetail", "Failed to write to file", e);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (oggInputStream != null) {
                    try {
                        oggInputStream.close();
                    } catch (IOException e) {
                        android.util.Log.e("RecDetail", "Failed to close input stream", e);
                    }
                    oggInputStream = null;
                }
            }

            DUIPcmToOggSpeexEngine.clear();


            File topFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
            if (topFileDir.exists()) {
                // Only the first matching name of each kind is handled; listFiles runs after the
                // exists check.
                File[] files = topFileDir.listFiles();
                for (File subfile : files) {
                    if (subfile.getName().contains("speex_in")) {

                        Log.i("RecDetail", "doOggPraseRecorder delete:" + subfile.getName());
                        subfile.delete();
                        break;
                    }
                }

                File[] outFiles = topFileDir.listFiles();
                for (File outSubfile : outFiles) {
                    if (outSubfile.getName().contains("speex_out")) {
                        Log.i("RecDetail", "doOggPraseRecorder renameFile:" + outputFilePath);
                        FileUtils.renameFile(outSubfile.getPath(), outputFilePath);
                        break;
                    }
                }
            }
        } else {
            // An open failure leaves a stream null; the feed then reads nothing or writes nothing.
            try {
                oggInputStream = new FileInputStream(new File(inputFilePath));
            } catch (FileNotFoundException e) {
                android.util.Log.e("RecDetail", "Failed to write to file", e);
            }

            try {
                oggOutputStream = new FileOutputStream(new File(outputFilePath));
            } catch (FileNotFoundException e) {
                android.util.Log.e("RecDetail", "Failed to write to file", e);
            }

            EncodeFeed encodeFeed = new EncodeFeed() {
                @Override
                public long readPCMData(byte[] pcmDataBuffer, int amountToRead) {
                    // Returns the bytes read, or 0 at end of file, on an error or with no stream.
                    if (oggInputStream != null) {
                        try {
                            int len = oggInputStream.read(pcmDataBuffer, 0, amountToRead);
                            Log.i("RecDetail", "readPCMData:" + amountToRead + " pcmDataBuffer:" + pcmDataBuffer.length);
                            if (len > 0) {
                                return len;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return 0;
                }

                @Override
                public int writeVorbisData(byte[] vorbisData, int amountToWrite) {
                    // Writes the encoded bytes and reports their count; a write error closes both
                    // streams through stop and returns 0.
                    if (vorbisData != null && amountToWrite > 0 && oggOutputStream != null) {
                        try {
                            Log.i("RecDetail", "writeVorbisData:" + vorbisData.length + " " + amountToWrite);
                            oggOutputStream.write(vorbisData, 0, amountToWrite);
                            return amountToWrite;
                        } catch (IOException e) {
                            android.util.Log.e("RecDetail", "Failed to write data to file, stopping recording", e);
                            stop();
                        }
                    }
                    return 0;
                }

                @Override
                public void start() {
                }

                @Override
                public void stop() {
                    // Flushes and closes the output, closes the input and clears isOggRunning,
                    // which lets the user leave again.
                    if (oggOutputStream != null) {
                        try {
                            oggOutputStream.flush();
                            oggOutputStream.close();
                        } catch (IOException e) {
                            android.util.Log.e("RecDetail", "Failed to close output stream", e);
                        }
                        oggOutputStream = null;
                    }

                    if (oggInputStream != null) {
                        try {
                            oggInputStream.close();
                        } catch (IOException e) {
                            android.util.Log.e("RecDetail", "Failed to close input stream", e);
                        }
                        oggInputStream = null;
                    }
                    isOggRunning = false;
                }

                @Override
                public void stopEncoding() {
                }
            };

            // Set before encoding starts so both back paths are refused during it.
            isOggRunning = true;


            // Input is the 16 kHz mono PCM written by the sync.
            VorbisEncoder.startEncodingWithBitrate(16000, 1, 16000, encodeFeed);
        }
    }


    /**
     * Transcription submission confirmed: the record is no longer marked for upload and is saved,
     * and the handler shows success and marks it as waiting for the server result.
     */
    @Override
    public void onRecUploadSuccessCallSuccess() {
        Log.i("RecDetail", "onRecUploadSuccessCallSuccess");

        recoedDataEntity.setNeedUploadToTrans(false);
        DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);


        handler.sendEmptyMessage(SEND_OGG_TO_SERVER_SUCCESS);
    }

    /**
     * The failure text is shown as a toast through URL_INVALIDE.
     */
    @Override
    public void onRecUploadSuccessCallFailure(String msg) {
        Log.i("RecDetail", "onRecUploadSuccessCallFailure:" + msg);

        Message message = new Message();
        message.what = URL_INVALIDE;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Last upload percentage posted; shared by both engines' progress callbacks.
     */
    private long uplodaProgressValue = -1;

    /**
     * Reloads the record by session id when a transcript arrives elsewhere, replaces the static
     * entity with the database copy, redraws rows or plain text and the tips, then posts
     * TRANS_TXT_RECORD. Nothing happens when no row matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshTransData(RefreshTransDataBean refreshTransDataBean) {
        Log.i("RecDetail", "=====RecordingDataDetail onEventRefreshTransData=====");
        List<RecoedDataEntity> recordList = DBManager.getInstance(getApplicationContext()).searchRecordDataBySessioinId(recoedDataEntity.getSessionId());
        if (null != recordList && recordList.size() > 0) {
            recoedDataEntity = recordList.get(0);

            if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
                findViewById(R.id.scorll_trans_data_1).setVisibility(View.GONE);
                tranContentList.setVisibility(View.VISIBLE);

                initRecordTransContent(recoedDataEntity.getTransContent());
            } else {
                if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                    transforDataText.setText("");
                } else {
                    transforDataText.setText(recoedDataEntity.getTransContent());
                }
            }

            //显示试转写内容
            if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
            }

            handler.sendEmptyMessage(TRANS_TXT_RECORD);
        }
    }

    /**
     * Rows of tsContentList. Mode 3 rows are continuation lines without a header; other rows show
     * the start time, a mode icon for 2 or 1 and an edit icon. The row at clickLineIdx is orange,
     * and the end time shows only when transEdTime is positive, which initRecordTransContent sets
     * on a group's last row.
     */
    private class TransDataAdapter extends BaseAdapter {

        private Context context = null;

        public TransDataAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return tsContentList.size();
        }

        @Override
        public Object getItem(int position) {
            return tsContentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep earlier state, so group visibility and text colour are set on
            // both branches.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.view_play_record_custom_trans_data, null);
            }

            final TransContentListBean tcListBean = tsContentList.get(position);

            if (tcListBean.getStTimeMode() == 3) {
                //换行
                convertView.findViewById(R.id.layout_start_group).setVisibility(View.GONE);
                TextView transDataText = convertView.findViewById(R.id.tv_trans_data);
                transDataText.setText(tcListBean.getContent());

                if (clickLineIdx == position) {
                    transDataText.setTextColor(getResources().getColor(R.color.common_orange));
                } else {
                    transDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                }
            } else {
                convertView.findViewById(R.id.layout_start_group).setVisibility(View.VISIBLE);
                ImageView editContentImage = convertView.findViewById(R.id.iv_edit_trans_data);
                editContentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The edit opens the whole group's text under request 2, and the result
                        // replaces that group by editTransDataIdx.
                        editTransDataIdx = tcListBean.getGroupIdx();

                        if (!TextUtils.isEmpty(tcListBean.getClickedStr())) {
                            startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", tcListBean.getClickedStr()), 2);
                        } else {
                            startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", ""), 2);
                        }
                    }
                });

                TextView stTimeText = convertView.findViewById(R.id.tv_st_time);
                // transStTime holds whole seconds when written by onVipCheckUsedSuccess.
                stTimeText.setText(TimeFormatUtils.formatCountDownTimeDuration(tcListBean.getTransStTime()));

                if (tcListBean.getStTimeMode() == 2) {
                    ((ImageView) convertView.findViewById(R.id.iv_start_status)).setImageResource(R.mipmap.icon_play_record_start);
                } else if (tcListBean.getStTimeMode() == 1) {
                    ((ImageView) convertView.findViewById(R.id.iv_start_status)).setImageResource(R.mipmap.icon_play_record_mark);
                }

                //设置内容
                TextView transDataText = convertView.findViewById(R.id.tv_trans_data);
                transDataText.setText(tcListBean.getContent());

                if (clickLineIdx == position) {
                    transDataText.setTextColor(getResources().getColor(R.color.common_orange));
                } else {
                    transDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                }
            }

            if (tcListBean.getTransEdTime() <= 0) {
                convertView.findViewById(R.id.layout_pause_group).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.layout_pause_group).setVisibility(View.VISIBLE);
                TextView edTimeText = convertView.findViewById(R.id.tv_ed_time);
                edTimeText.setText(TimeFormatUtils.formatCountDownTimeDuration(tcListBean.getTransEdTime()));
            }

            return convertView;
        }
    }

    /**
     * Highlighted row, -1 for none; set by playback progress and row taps, cleared at playback
     * end.
     */
    private int clickLineIdx = -1;

    /**
     * Display rows, cleared and refilled in place so the adapter keeps pointing at the same list.
     */
    private List<TransContentListBean> tsContentList = new ArrayList<>();

    /**
     * Group index of the row whose edit icon was tapped, read when request 2 returns.
     */
    private int editTransDataIdx = -1;

    /**
     * Turns the JSON group list into display rows. Each group is split on blank lines: the first
     * piece carries the group's mode, start time and full text, later pieces become mode 3 rows,
     * and the last piece gets the end time. Row times come from lineBgTimeList at the piece's
     * index, else start time × 1000; a group "A", blank line, "B" with times 1200 and 5300 gives A
     * at 1,200 ms and B at 5,300 ms.
     */
    private void initRecordTransContent(String contentStr) {
        Log.i("RecDetail", "refreshRecordTransContent:" + contentStr);
        if (TextUtils.isEmpty(contentStr)) {
            return;
        }
        List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(contentStr, new TypeToken<List<RecordTransDataBean>>() {
        }.getType());

        TransContentListBean transContentListBean = null;

        tsContentList.clear();

        for (int i = 0; i < recordTransDataList.size(); i++) {
            if (recordTransDataList.get(i).getContent().contains("\n\n")) {
                String[] lineStrArry = recordTransDataList.get(i).getContent().split("\n\n");
                for (int j = 0; j < lineStrArry.length; j++) {
                    // Empty pieces are skipped but keep their index, so times still line up with
                    // lineBgTimeList; if the first piece is empty the group gets no header row.
                    if (!TextUtils.isEmpty(lineStrArry[j])) {
                        if (j == 0) {
                            transContentListBean = new TransContentListBean();
                            transContentListBean.setStTimeMode(recordTransDataList.get(i).getStTimeMode());
                            transContentListBean.setTransStTime(recordTransDataList.get(i).getTransStTime());
                            if (j == lineStrArry.length - 1) {
                                transContentListBean.setTransEdTime(recordTransDataList.get(i).getTransEdTime());
                            }
                            transContentListBean.setClickedStr(recordTransDataList.get(i).getContent());
                            transContentListBean.setGroupIdx(i);
                            transContentListBean.setSubIdx(j);

                            if (recordTransDataList.get(i).getLineBgTimeList() != null && recordTransDataList.get(i).getLineBgTimeList().size() > j) {
                                Log.i("RecDetail", "line0BgTime:" + recordTransDataList.get(i).getLineBgTimeList().get(j));
                                transContentListBean.setLineBgTime(Long.parseLong(recordTransDataList.get(i).getLineBgTimeList().get(j)));
                            } else {
                                transContentListBean.setLineBgTime(recordTransDataList.get(i).getTransStTime() * 1000);
                            }
                            transContentListBean.setContent(lineStrArry[j]);

                            Log.i("RecDetail", "line0StrArry[j]:" + lineStrArry[j]);
                            tsContentList.add(transContentListBean);
                        } else {
                            TransContentListBean transContentListBean2 = new TransContentListBean();
                            transContentListBean2.setGroupIdx(i);
                            transContentListBean2.setSubIdx(j);

                            if (recordTransDataList.get(i).getLineBgTimeList() != null && recordTransDataList.get(i).getLineBgTimeList().size() > j) {
                                Log.i("RecDetail", "line1BgTime:" + recordTransDataList.get(i).getLineBgTimeList().get(j));
                                transContentListBean2.setLineBgTime(Long.parseLong(recordTransDataList.get(i).getLineBgTimeList().get(j)));
                            } else {
                                transContentListBean2.setLineBgTime(recordTransDataList.get(i).getTransStTime() * 1000);
                            }
                            transContentListBean2.setStTimeMode(3);
                            transContentListBean2.setContent(lineStrArry[j]);

                            Log.i("RecDetail", "line1StrArry[j]:" + lineStrArry[j]);
                            if (j == lineStrArry.length - 1) {
                                transContentListBean2.setTransEdTime(recordTransDataList.get(i).getTransEdTime());
                            }
                            tsContentList.add(transContentListBean2);
                        }
                    }
                }
            } else {
                transContentListBean = new TransContentListBean();
                transContentListBean.setStTimeMode(recordTransDataList.get(i).getStTimeMode());
                transContentListBean.setTransStTime(recordTransDataList.get(i).getTransStTime());
                transContentListBean.setTransEdTime(recordTransDataList.get(i).getTransEdTime());
                transContentListBean.setClickedStr(recordTransDataList.get(i).getContent());
                transContentListBean.setGroupIdx(i);
                transContentListBean.setSubIdx(0);

                // A single-line group takes the first listed time.
                if (recordTransDataList.get(i).getLineBgTimeList() != null && recordTransDataList.get(i).getLineBgTimeList().size() > 0) {
                    transContentListBean.setLineBgTime(Long.parseLong(recordTransDataList.get(i).getLineBgTimeList().get(0)));
                } else {
                    transContentListBean.setLineBgTime(recordTransDataList.get(i).getTransStTime() * 1000);
                }
                transContentListBean.setContent(recordTransDataList.get(i).getContent());
                tsContentList.add(transContentListBean);
            }

        }

        Log.i("RecDetail", "======refreshRecordTransContent end======" + tsContentList.size());
        // The adapter and tap handler are created once; later calls only redraw.
        if (transDataAdapter == null) {
            transDataAdapter = new TransDataAdapter(getApplicationContext());
            tranContentList.setAdapter(transDataAdapter);
            tranContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap highlights the row, stops playback so playRecord's guard lets the
                    // restart through, and after 200 ms seeks to the row's start time.
                    clickLineIdx = position;

                    Log.i("RecDetail", "clickLineIdx:" + clickLineIdx);
                    transDataAdapter.notifyDataSetChanged();

                    stopRecord();

                    long progressTime = tsContentList.get(position).getLineBgTime();
                    Log.i("RecDetail", "progressTime:" + progressTime);

                    Message message = new Message();
                    message.what = MOVE_SOMETIME;
                    message.obj = progressTime;


                    handler.sendMessageDelayed(message, 200);
                }
            });


        } else {
            transDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts on the check answer: status 0 starts the upload through TRANS_TXT_TASK_START, status 1
     * carries a finished transcript that is stored as a one-group JSON list, and any other status
     * or an unsuccessful answer calls doUploadTransFile directly. A stored result marks the entity
     * for saving and redraws through TRANS_TXT_RECORD_1.
     */
    @Override
    public void onVipCheckUsedSuccess(IFlyCheckUsedBean iFlyCheckUsedBean) {
        isCheckingUsed = false;
        Log.i("RecDetail", "onVipCheckUsedSuccess");
        if ("success".equals(iFlyCheckUsedBean.getSuccess()) && iFlyCheckUsedBean.getResult() != null) {
            if (iFlyCheckUsedBean.getResult().getTranslateStatus() == 0) {
                //进入转写中界面
                handler.sendEmptyMessage(TRANS_TXT_TASK_START);

            } else if (iFlyCheckUsedBean.getResult().getTranslateStatus() == 1) {
                //转写成功
                if (TextUtils.isEmpty(iFlyCheckUsedBean.getResult().getTranslateText())) {
                    // An empty text is stored as a fixed plain-text notice, shown without rows.
                    recoedDataEntity.setTransContent("当前未识别到有效声音");
                } else if (iFlyCheckUsedBean.getResult().getBgTime() >= 0 && iFlyCheckUsedBean.getResult().getEdTime() > 0) {
                    // With valid overall times the text is stored as is; times are kept in whole
                    // seconds, so 12,345 ms becomes 12.
                    RecordTransDataBean recordTransDataBean = new RecordTransDataBean();
                    recordTransDataBean.setStTimeMode(2);
                    recordTransDataBean.setTransStTime(iFlyCheckUsedBean.getResult().getBgTime() > 0 ? iFlyCheckUsedBean.getResult().getBgTime() / 1000 : 0);
                    recordTransDataBean.setTransEdTime(iFlyCheckUsedBean.getResult().getEdTime() > 0 ? iFlyCheckUsedBean.getResult().getEdTime() / 1000 : 0);
                    recordTransDataBean.setContent(iFlyCheckUsedBean.getResult().getTranslateText().trim());

                    recordTransDataBean.setLineBgTimeList(iFlyCheckUsedBean.getResult().getBgArray());
                    List<RecordTransDataBean> recordTransDataList = new ArrayList<>();
                    recordTransDataList.add(recordTransDataBean);

                    String transDataStr = App.getGson().toJson(recordTransDataList);
                    recoedDataEntity.setTransContent(transDataStr);
                } else {

                    // Otherwise the text is read as a JSON array of pieces with bg, ed and onebest
                    // fields.
                    RecordTransDataBean recordTransDataBean = new RecordTransDataBean();
                    long stTime = 0;
                    long edTime = 0;
                    StringBuffer sb = new StringBuffer();
                    List<String> bgTimeList = new ArrayList<>();

                    String transStr = iFlyCheckUsedBean.getResult().getTranslateText();


                    if (!TextUtils.isEmpty(transStr)) {
                        String trimmedStr = transStr.trim();

                        JSONArray jsonArray;
                        try {
                            // On a parse error the pieces gathered so far are kept.
                            jsonArray = new JSONArray(trimmedStr);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                long bg = jobj.getLong("bg");
                                long ed = jobj.getLong("ed");
                                String cont = jobj.getString("onebest");

                                // Start is the first positive bg and end the largest ed: pieces at
                                // 0 to 2,000 and 2,500 to 6,000 ms give start 2,500 and end 6,000,
                                // stored as 2 and 6 s, with the bg list 0 and 2500.
                                if (stTime == 0 && bg > 0) {
                                    stTime = bg;
                                }

                                if (edTime < ed) {
                                    edTime = ed;
                                }
                                bgTimeList.add(bg + "");

                                sb.append(cont);
                                // Pieces are joined by a blank line, the separator
                                // initRecordTransContent splits on.
                                if (i < jsonArray.length() - 1) {
                                    sb.append("\n\n");
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        transStr = "当前未识别到有效声音";
                        sb.append(transStr);
                    }
                    recordTransDataBean.setStTimeMode(2);
                    recordTransDataBean.setTransStTime(stTime / 1000);
                    recordTransDataBean.setTransEdTime(edTime / 1000);
                    recordTransDataBean.setContent(sb.toString());

                    recordTransDataBean.setLineBgTimeList(bgTimeList);
                    List<RecordTransDataBean> recordTransDataList = new ArrayList<>();
                    recordTransDataList.add(recordTransDataBean);

                    String transDataStr = App.getGson().toJson(recordTransDataList);
                    recoedDataEntity.setTransContent(transDataStr);
                }
                needSaveData = true;

                handler.sendEmptyMessage(TRANS_TXT_RECORD_1);
            } else {
                //其他状态重新提交转写
                doUploadTransFile();
            }
        } else {
            //接口请求失败,提交转写流程
            doUploadTransFile();
        }
    }

    /**
     * A check failure ends the transcribing state with the network error toast.
     */
    @Override
    public void onVipCheckUsedFailure(String msg) {
        Log.i("RecDetail", "onGUICheckUsedFailure:" + msg);
        isCheckingUsed = false;
        handler.sendEmptyMessage(URL_TRANS_FAILED);
    }

    /**
     * Only a network error during a pending check resets the transcribing state; errors of other
     * requests go to the base class alone.
     */
    @Override
    public void onNetworkError() {
        super.onNetworkError();
        if (isCheckingUsed) {
            isCheckingUsed = false;
            handler.sendEmptyMessage(URL_TRANS_FAILED);
        }
    }

    /**
     * The usage report's result is only logged; transcription goes on either way.
     */
    @Override
    public void onVipUsedRecordSuccess() {
        Log.i("RecDetail", "onVipUsedRecordSuccess");
    }

    @Override
    public void onVipUsedRecordFailure(String msg) {
        Log.i("RecDetail", "onIFlyUsedRecordFailure:" + msg);
    }
}
