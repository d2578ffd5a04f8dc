/*
 * Drives the detail screen for one pen recording: playback with a wave view, transcript display
 * and editing, sharing, and submitting the audio for server transcription. The static
 * recoedDataEntity is the state every path reads and changes, and needSaveData lets most edits be
 * written to the database only once, in onDestroy. Pen sync callbacks, playback and upload worker
 * threads, and network replies all report through integer message codes to one handler. The
 * handler updates the views and starts the next step. Transcription runs as a chain: a usage check
 * through message 601; then the stored result or an upload of an .ogg file; that .ogg is
 * compressed from the local .pcm, which may first have to be synced from the pen. The flags
 * isSendEmail, isWXShare and isDoUploadTransFile decide what message 11 does once a file is ready.
 */
package com.bralalio.ai.tellador.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bralalio.ai.tellador.dui.DUIFileUploadEngine;
import com.bralalio.ai.tellador.dui.DUIPcmToOggSpeexEngine;
import com.bralalio.ai.tellador.eventbean.RefreshRecordListBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecycleStationItemCountBean;
import com.bralalio.ai.tellador.eventbean.RefreshTransDataBean;
import com.bralalio.ai.tellador.receiver.HeadsetPlugReceiver;
import com.bralalio.ai.tellador.request.VipUsedRecordBean;
import com.bralalio.ai.tellador.response.IFlyCheckUsedBean;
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
import com.bralalio.ai.tellador.util.TimeFormatUtils;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileHeadRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileTailRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileDelRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;
import com.torsatec.penblesdk.viocedata.ICallback;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOut;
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
 * The activity also serves as the callback target for three network reply interfaces: the
 * upload-success call, the used-record post and the usage check.
 */
public class RecordingDataDetailActivity extends BaseActivity implements RecUploadSuccessCallImpl, VipUsedRecordImpl, VipCheckUsedImpl {

    /**
     * The image and label for the current audio output route, redrawn by changeOutputModeView from
     * voiceOutputMode.
     */
    private ImageView outSpeakImage;
    private TextView outSpeakText;
    private TextView loadingDataTipsText, uploadingDateTipsText, dateSizeText;
    private ImageView playImage;
    /**
     * Whether the user wants playback on. The play button toggles on it, and playRecord and
     * addRecordByLoading refuse to start while it is false.
     */
    private boolean isPlay = false;
    /**
     * Append stream for the .tmp_pcm file that receives decoded pen audio during a sync. It is
     * null whenever no sync is writing, and receiveVoiceData checks that before writing.
     */
    private FileOutputStream fos;
    /**
     * Bytes of decoded PCM counted for the current sync, starting from the existing temp file
     * length when a sync resumes. It keeps growing even past the write cap, so the percent shown
     * by message 201 follows the pen transfer rather than the file size.
     */
    private long receiveDataLength;
    /**
     * Read by the sync tail callback. When true, the synced file is prepared for upload or
     * sharing; when false, it is played at once.
     */
    private boolean onlySave;
    private TextView titleText;
    /**
     * One-shot routing flags for message 11. The handler clears whichever one it acts on, so a
     * later message 11 falls through to the next case.
     */
    private boolean isSendEmail = false;
    private boolean isWXShare = false;
    /**
     * Millisecond offset from which playRecord starts writing audio. Seeking sets it, and
     * stopRecord stores the pause point in it or resets it to 0 after playback reaches the end.
     */
    private long progressEndPosTime = 0;
    private TextView transforDataText;
    private PlayWaveLineView playWaveLineView;
    private AudioPlayTask audioPlayTask;
    /**
     * True from the start of getFileFromPenAndSave until the sync ends, fails or the pen reports
     * it is recording. It blocks the play button and a second sync, and it tells onDestroy to send
     * syncFileStop instead of stopping playback.
     */
    private boolean isUpdatePenData = false;
    /**
     * Set while a usage check request is out, so a network failure on it ends the transcribing state.
     */
    private volatile boolean isCheckingUsed = false;
    /**
     * Set by the playback thread when it reaches end of file while still playing. The next
     * stopRecord then rewinds to 0 instead of keeping the last position.
     */
    private boolean isPlayEnd = false;
    /**
     * Marks that recoedDataEntity changed. onDestroy then writes it once and posts a list refresh.
     */
    private boolean needSaveData = false;
    /**
     * Set first thing in onDestroy so that a late call to playRecord or addRecordByLoading does
     * not start audio for a destroyed screen.
     */
    private boolean isExit = false;
    private HeadsetPlugReceiver mHeadsetPlugReceiver;
    /**
     * Marks that the file now being produced (compressed or synced) is meant for transcription.
     * Message 11 then calls doUploadTransFile again instead of sharing.
     */
    private boolean isDoUploadTransFile = false;
    /**
     * Last upload percent posted. It starts at -1 so the first progress report, even 0, always
     * reaches the handler.
     */
    private long uplodaProgressValue = -1;
    private String aliTransKey = "";
    /**
     * Whether a playback thread is running for the current audioPlayTask. The thread loop stops
     * when it turns false, and playRecord refuses to start a second thread while it is true.
     */
    boolean isPlaying = false;
    /**
     * Output route code. 1 is the wired headset, 2 is the speaker, 5 is the active Bluetooth
     * route, and 3 and 4 are the other Bluetooth choices offered by ChooseRecordOutputModeDialog.
     */
    private int voiceOutputMode = 0;
    /**
     * Kept so that a location picked in the request-50 result can also be written into the dialog
     * if it is still showing.
     */
    private RecordDataMoreInfoDialog recordDataMoreInfoDialog;
    /**
     * Becomes 1 when the recording is longer than 17,999,000 ms. It lowers the sync byte cap from
     * 18000 to 17999 seconds of audio.
     */
    private int cutRecordTimer = 0;
    /**
     * True from the moment a transcription request is sent until a result, failure or quota
     * message arrives. It greys out the transcribe button and makes its click do nothing, so the
     * request is not sent twice.
     */
    boolean isZhuanxieStatus;
    /**
     * Last choice in the language dialog; 1 selects "en" and any other value selects "cn".
     */
    private int chooseLanguageIdx;

    /**
     * Path of the partial .tmp_pcm file for this session. The sync tail callback renames it to
     * .pcm.
     */
    private String tmpFilenamePath;
    /**
     * Built by doShareWeixin and sent by message 200, either at once or after authorization
     * completes.
     */
    private ShareParams shareParams;

    private LinearLayout transDataLayout;
    private SpannableStringBuilder spannableStringBuilder;
    /**
     * Index of the transcript entry being edited in EditTransDataDetailActivity. Request code 2
     * writes the edited text back into the list at this index.
     */
    private int editTransDataIdx = -1;
    /**
     * Static and set before this activity starts. init dereferences it without a null check, and
     * onEventRefreshTransData replaces it with a fresh copy from the database.
     */
    public static RecoedDataEntity recoedDataEntity;
    private int clickLineIdx = -1;
    /**
     * Time of the last highlight recalculation in message 301, used to limit that work to once per
     * second.
     */
    private long refreshRecordTransContentTime;
    /**
     * Offset passed to syncFileStart, equal to the existing temp file length divided by 8. A fresh
     * sync starts at 0.
     */
    private long syncStartPos;
    /**
     * Set only when the user agrees in the message -15 dialog. It lets doUploadTransFile go past
     * the daily limit as long as freeTimes still covers the recording.
     */
    private boolean isUsedPayTimeToTrans = false;

    /**
     * Handles three editors. Request 1 returns the whole plain transcript, request 2 returns one
     * entry of the list transcript, and request 50 returns a picked location; each expects result
     * code 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("pendev", "===onActivityResult:" + requestCode + " " + resultCode);
        // The whole plain-text transcript was edited. The loading tip shows again when the
        // returned text is empty, and saving waits for onDestroy.
        if (requestCode == 1 && resultCode == 2) {
            if (data != null) {
                String transDataEditStr = data.getStringExtra("transDataEdit");
                if (TextUtils.isEmpty(transDataEditStr)) {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
                }
                // Edit times are stored as strings of epoch milliseconds.
                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                recoedDataEntity.setTransContent(transDataEditStr);
                transforDataText.setText(transDataEditStr);
                needSaveData = true;
            }
        } else if (requestCode == 2 && resultCode == 2) {
            // One entry of the JSON transcript was edited. Unlike request 1, this path saves to
            // the database at once and refreshes the list screen without scrolling it or comparing
            // pen storage.
            Log.i("pendev", "===editTransDataIdx:" + editTransDataIdx);
            if (editTransDataIdx >= 0) {
                String transDataEditStr = data.getStringExtra("transDataEdit");
                // The stored transcript is parsed, the single entry is changed, and the whole list
                // is serialised back. The other entries and their line start times are kept.
                List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
                }.getType());
                recordTransDataList.get(editTransDataIdx).setContent(transDataEditStr);
                recoedDataEntity.setTransContent(App.getGson().toJson(recordTransDataList));
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
                // Rebuilds the transcript views through message 951 after 500 ms instead of
                // inline.
                handler.sendEmptyMessageDelayed(951, 500);
                RefreshRecordListBean refreshRecordListBean = new RefreshRecordListBean();
                refreshRecordListBean.needComparePenStorage = false;
                refreshRecordListBean.needSmoothToTop = false;
                EventBus.getDefault().post(refreshRecordListBean);
            }
        } else if (requestCode == 50 && resultCode == 2) {
            // A location was chosen. It is accepted only when latitude and longitude are both
            // non-zero and the area name is not empty; for example lat 0 with any area name is
            // ignored.
            Log.i("pendev", "=======onActivityResult====== 50 2:" + data.getExtras());
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                double lat = bundle.getDouble("lat");
                double lon = bundle.getDouble("lon");
                String aoiName = bundle.getString("aoiName");
                String address = bundle.getString("address");
                if (lat != 0 && lon != 0 && !TextUtils.isEmpty(aoiName)) {
                    recoedDataEntity.setRecLatitude(lat);
                    recoedDataEntity.setRecLongitude(lon);
                    recoedDataEntity.setRecAoiName(aoiName);
                    recoedDataEntity.setRecAddress(address);
                    needSaveData = true;
                    ((TextView) findViewById(R.id.et_address)).setText(recoedDataEntity.getRecAoiName());
                    // Keeps an open more-info dialog in step with the new address.
                    if (recordDataMoreInfoDialog != null && recordDataMoreInfoDialog.isShowing()) {
                        recordDataMoreInfoDialog.setRecAddress(recoedDataEntity.getRecAoiName(), recoedDataEntity.getRecLatitude(), recoedDataEntity.getRecLongitude());
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The screen stays on for the whole visit, which covers long playback and syncs. The EventBus
     * registration is undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_data_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventBus.getDefault().register(this);
        init();
    }

    /**
     * Binds the views and listeners, shows the entity's title, size, transcript and address, picks
     * the first output route, registers for headset changes and caps the upload length.
     * recoedDataEntity must be set before this runs.
     */
    private void init() {
        // With showEnterDetailTips in the intent, the entity's tip flag is cleared so the tip is
        // not shown again; the change is saved in onDestroy.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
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
        playWaveLineView = (PlayWaveLineView) findViewById(R.id.play_wave_line_view);
        loadingDataTipsText = (TextView) findViewById(R.id.tv_loading_data_tips);
        uploadingDateTipsText = (TextView) findViewById(R.id.tv_uploading_data_tips);
        transDataLayout = (LinearLayout) findViewById(R.id.layout_trans_data_group);

        playImage = findViewById(R.id.iv_play);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play and pause are ignored while a pen sync is writing the file.
                if (isUpdatePenData) {
                    return;
                }
                if (isPlay) {  //播放时，关闭播放
                    stopRecord();
                } else {  //默认播放
                    startRecord();
                }
            }
        });
        titleText = (TextView) findViewById(R.id.tv_record_data_title);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-empty title replaces the name; an empty entry leaves the title as it
                // is.
                EditRecordFileTitleDialog editRecordFileTitleDialog = new EditRecordFileTitleDialog(RecordingDataDetailActivity.this, titleText.getText().toString(), new EditRecordFileTitleDialog.OnOKClickListener() {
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
        // Opens the plain-text editor with request code 1 and passes the current text or an empty
        // string.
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
        // A transcript that starts with "[" and ends with "]" is treated as a JSON list of
        // RecordTransDataBean and shown in the second scroll area. Any other text goes into the
        // single TextView of the first area.
        if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
            findViewById(R.id.scorll_trans_data_1).setVisibility(View.GONE);
            findViewById(R.id.scorll_trans_data_2).setVisibility(View.VISIBLE);
            // The list views are built by message 951 after 500 ms rather than here.
            handler.sendEmptyMessageDelayed(951, 500);
        } else {
            transforDataText.setText(recoedDataEntity.getTransContent());
        }
        titleText.setText(recoedDataEntity.getName());
        // An empty transcript shows the loading tip, which also opens the editor when tapped.
        if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
            findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
        }
        dateSizeText = (TextView) findViewById(R.id.tv_record_data_date_size);
        // Shows the duration and the file size side by side, separated by a space.
        dateSizeText.setText(FileUtils.longTimeToString(recoedDataEntity.getRecordLength()) + " " + FileUtils.formetFileSize(recoedDataEntity.getDataSize()));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("pendev", "======isOggRunning======" + isOggRunning);
                // While Vorbis encoding is running, the back arrow only shows a wait dialog; it
                // leaves once stop() clears isOggRunning.
                if (isOggRunning) {
                    CommonTipsDialog commonAlertDialog = new CommonTipsDialog(RecordingDataDetailActivity.this, "正在压缩中，请耐心等待", new CommonAlertDialog.OnOKClickListener() {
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
                // Building the more-info dialog is deferred to message 700.
                handler.sendEmptyMessage(700);
            }
        });

        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordDataShareDialog recordDataShareDialog = new RecordDataShareDialog(RecordingDataDetailActivity.this, new RecordDataShareDialog.OnItemClickListener() {
                    @Override
                    public void onClick(int idx) {
                        // Item 0 shares the audio with the share library's Wechat platform.
                        // Without a local .pcm, the file is synced first with onlySave; otherwise
                        // a .wav is made once and message 11 shares it.
                        if (idx == 0) {
                            if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
                                isWXShare = true;
                                handler.sendEmptyMessage(161);
                                getFileFromPenAndSave(true);
                            } else {
                                // The .wav is built from the .pcm only when it does not exist yet,
                                // so a stale .wav from an earlier conversion is reused here.
                                String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                                File outFile = new File(outfilenamePath);
                                if (!outFile.exists()) {
                                    // The PCM is wrapped as 16000 Hz, one channel, 16 bits, which
                                    // is 32000 bytes per second, the rate playRecord also assumes.
                                    RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                                }

                                isWXShare = true;
                                Message msg = new Message();
                                msg.what = 11;
                                msg.obj = outfilenamePath;
                                handler.sendMessage(msg);
                            }
                        } else if (idx == 1) {
                            // Item 1 sends the audio by email. Unlike item 0, it needs a connected
                            // pen even when a local file exists; otherwise it leads the user to
                            // turn Bluetooth on or to search for the pen.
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
                                if (!PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                                    startActivity(new Intent(getApplicationContext(), OpenBleTipsActivity.class));
                                    return;
                                }
                                startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                            }
                        } else if (idx == 2) {
                            // Item 2 shares the transcript text as a .txt file.
                            doShareTransTxtData();
                        } else if (idx == 3) {
                            // Item 3 sets no routing flag, so message 11 only shows a toast with
                            // the saved .wav path.
                            if (App.getBleAgent().isBtConnected()) {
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
                // Shows the sheet at the bottom with full screen width and no padding; the same
                // setup is used for the other bottom dialogs.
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
                //转写中不重复提交
                if (!isZhuanxieStatus) {
                    // Starts transcription through message 601.
                    handler.sendEmptyMessage(601);
                }
            }
        });

        findViewById(R.id.layout_bottom_item_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap swaps headset and speaker directly. For the Bluetooth codes a chooser
                // opens instead, with the current code preselected: 4 becomes item 0, 3 item 1 and
                // 5 item 2.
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
                    ChooseRecordOutputModeDialog chooseRecordOutputModeDialog = new ChooseRecordOutputModeDialog(RecordingDataDetailActivity.this, careaClickedIdx, new ChooseRecordOutputModeDialog.OnItemClickListener() {
                        @Override
                        public void onRecordModeClick(int chooseIdx) {
                            // Maps the chosen row back to a mode code, the reverse of the
                            // preselection above; for example row 2 gives 5.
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


        findViewById(R.id.layout_loading_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", transforDataText.getText().toString()), 1);
            }
        });

        findViewById(R.id.iv_record_play_left_15s).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps back 15 s only once the wave view knows a length. Playback stops first,
                // and message 851 restarts it 200 ms later from the new position.
                if (playWaveLineView.getMaxTime() > 0) {
                    stopRecord();
                    handler.sendEmptyMessageDelayed(851, 200);
                }
            }
        });

        findViewById(R.id.iv_record_play_right_15s).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playWaveLineView.getMaxTime() > 0) {
                    stopRecord();
                    handler.sendEmptyMessageDelayed(852, 200);
                }
            }
        });

        // Sliding the wave is enabled only when the local file exists. When it does not, the sync
        // tail callback attaches a listener later.
        if (!TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {
            File savedFile = new File(recoedDataEntity.getRecordNatvieStoredPath());
            if (savedFile.exists()) {
                refreshPlayWarePic(recoedDataEntity.getRecordNatvieStoredPath());
                playWaveLineView.setEnableTouchSlide(true);
                playWaveLineView.setWaveChangeListener(new PlayWaveLineView.WaveChangeListener() {
                    @Override
                    public void onWaveProgressChanged(PlayWaveLineView playVoiceView, long currentTime, long Duration) {
                        Log.i("pendev", "======onWaveProgressChanged======" + currentTime);
                        // A release with no known length, or at or past the end, is ignored. Any
                        // other position becomes the new start point and playback restarts.
                        if (Duration <= 0) {
                            Log.i("pendev", "======maxTime<=0======");
                            return;
                        }
                        if (currentTime >= Duration) {
                            Log.i("pendev", "======currentTime==maxTime======" + currentTime + " " + Duration);
                            return;
                        }
                        progressEndPosTime = currentTime;
                        if (audioPlayTask != null) {
                            // Copies the route the play task is using into voiceOutputMode so the
                            // new task that playRecord creates keeps the same output.
                            voiceOutputMode = audioPlayTask.currendOutputMode;
                        }
                        startRecord();
                    }

                    @Override
                    public void onWaveProgressDown() {
                        Log.i("pendev", "======onWaveProgressDown======");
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

        // A transcript still expected from the server shows the waiting text.
        if (recoedDataEntity.getNeedGetTransFromServer()) {
            uploadingDateTipsText.setVisibility(View.VISIBLE);
            uploadingDateTipsText.setText("正在转写中，请耐心等待...");
        }

        ImageView addrImage = (ImageView) findViewById(R.id.iv_address);
        TextView addrText = (TextView) findViewById(R.id.et_address);
        // The address row stays in the layout but is invisible when there is no area name.
        if (TextUtils.isEmpty(recoedDataEntity.getRecAoiName())) {
            addrImage.setVisibility(View.INVISIBLE);
            addrText.setVisibility(View.INVISIBLE);
        } else {
            addrImage.setVisibility(View.VISIBLE);
            addrText.setVisibility(View.VISIBLE);
            addrText.setText(recoedDataEntity.getRecAoiName());
        }
        // Chooses the first route. A connected Bluetooth headset profile gives 5; otherwise a
        // wired headset gives 1 and no headset gives 2.
        boolean isBtOutput = false;
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bAdapter != null && BluetoothProfile.STATE_CONNECTED == bAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
            isBtOutput = true;
        } else if (bAdapter != null && bAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) { //未连接
        } else { //正在进行操作
        }
        if (isBtOutput) {
            Log.i("pendev", "-----bt mode output-----");
            voiceOutputMode = 5;
        } else {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The audio manager is switched to communication mode here. onDestroy puts it back to
            // normal when no play task was created, or asks the task to reset it.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (mAudioManager.isWiredHeadsetOn()) {  // 有线耳机
                Log.i("pendev", "-----receiver mode output-----");
                voiceOutputMode = 1;
            } else {  //没有耳机
                Log.i("pendev", "-----speaker mode output-----");
                voiceOutputMode = 2;
            }
        }
        changeOutputModeView();
        // Follows headset changes. A Bluetooth connect gives 5 and a disconnect gives speaker 2; a
        // wired plug gives 1 and an unplug gives 2. changeOutputModeView passes the new route to a
        // running play task.
        mHeadsetPlugReceiver = new HeadsetPlugReceiver(new HeadsetPlugReceiver.HeadsetPlugListener() {
            @Override
            public void onHeadsetPlug(boolean isBtConn, boolean isPlug) {
                if (isBtConn) {
                    if (isPlug) {   //开启蓝牙外放
                        Log.i("pendev", "=====bt mode output=====");
                        voiceOutputMode = 5;
                    } else {  //关闭蓝牙外放,切换到扩音
                        Log.i("pendev", "=====speaker mode output 1=====");
                        voiceOutputMode = 2;
                    }
                } else {
                    if (isPlug) {
                        Log.i("pendev", "=====receiver mode output=====");
                        voiceOutputMode = 1;
                    } else {  //切换到扩音
                        Log.i("pendev", "=====speaker mode output 2=====");
                        voiceOutputMode = 2;
                    }
                }
                changeOutputModeView();
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Unregistered in onDestroy.
        registerReceiver(mHeadsetPlugReceiver, intentFilter);

        // Caps the length billed for an upload just below 18000 s. For example 18,500,000 ms
        // becomes 17,999,000 ms and sets cutRecordTimer to 1, while 600,000 ms is left as it is.
        uploadRecordLength = Long.parseLong(recoedDataEntity.getRecordLength());
        if (uploadRecordLength > 17999000L) {
            cutRecordTimer = 1;
            uploadRecordLength = (18000 - 1) * 1000;
        }
    }

    /**
     * Draws the route icon and label. Headset and the Bluetooth chooser codes 3 and 4 use grey;
     * speaker and Bluetooth 5 use orange. The new code is passed to the play task only while
     * playback is running.
     */
    private void changeOutputModeView() {
        if (voiceOutputMode == 1) {
            outSpeakImage.setImageResource(R.mipmap.play_sound1);   //外放
            outSpeakText.setText("外放");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_999999));
        } else if (voiceOutputMode == 2) {
            outSpeakImage.setImageResource(R.mipmap.play_sound1_down);   //外放
            outSpeakText.setText("外放");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_orange));
        } else if (voiceOutputMode == 5) {
            outSpeakImage.setImageResource(R.mipmap.play_sound3_down);   //蓝牙
            outSpeakText.setText("蓝牙");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_orange));
        } else if (voiceOutputMode == 3 || voiceOutputMode == 4) {
            outSpeakImage.setImageResource(R.mipmap.play_sound3);   //蓝牙
            outSpeakText.setText("蓝牙");
            outSpeakText.setTextColor(getResources().getColor(R.color.common_999999));
        }
        if (isPlaying) {
            if (audioPlayTask != null) {
                audioPlayTask.setCommunicationMode(voiceOutputMode);
            }
        }
    }

    /**
     * The hardware back button follows the same rule as the back arrow while encoding is running.
     */
    @Override
    public void onBackPressed() {
        if (isOggRunning) {
            CommonTipsDialog commonAlertDialog = new CommonTipsDialog(RecordingDataDetailActivity.this, "正在压缩中，请耐心等待", new CommonAlertDialog.OnOKClickListener() {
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
     * The main-thread hub. Worker threads, pen callbacks and network replies post codes here, and
     * each branch updates views or starts the next step of playback, sync, sharing or
     * transcription.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A file is ready. Email wins over Wechat sharing, which wins over the upload retry;
            // with no flag set, only the saved path is shown.
            if (msg.what == 11) {
                if (isSendEmail) {
                    isSendEmail = false;
                    doSendEamil(msg.obj.toString());
                } else if (isWXShare) {
                    isWXShare = false;
                    doShareWeixin(msg.obj.toString());
                } else if (isDoUploadTransFile) {
                    isDoUploadTransFile = false;
                    doUploadTransFile();
                } else {
                    Toast.makeText(getApplicationContext(), "音频文件已保存至路径:" + msg.obj.toString(), Toast.LENGTH_LONG).show();
                }

            } else if (msg.what == 200) {
                // Sends the prepared share parameters. The error code 41009 is passed on as
                // message -99, whose toast reports a file over the size limit.
                if (shareParams != null) {
                    Log.i("pendev", "weixin share start");
                    JShareInterface.share(Wechat.Name, shareParams, new PlatActionListener() {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            Log.i("pendev", "weixin share onComplete " + i);
                        }

                        @Override
                        public void onError(Platform platform, int i, int i1, Throwable throwable) {
                            Log.i("pendev", "weixin share onError " + i + " " + i1);
                            if (i1 == 41009) {  //文件超出限制
                                handler.sendEmptyMessage(-99);
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            Log.i("pendev", "weixin share onCancel " + i);
                        }
                    });
                }
            } else if (msg.what == -99) {
                Toast.makeText(getApplicationContext(), "微信分享文件超出限制(10M)", Toast.LENGTH_SHORT).show();
            } else if (msg.what == -100) {
                Toast.makeText(getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 301) {
                // Playback progress in ms from the playback thread. The wave view moves on every
                // message, but the transcript highlight is recalculated at most once per 1000 ms.
                playImage.setImageResource(R.mipmap.play_pause);
                playWaveLineView.setProgress(Long.parseLong(msg.obj.toString()));

                long currTime = System.currentTimeMillis();
                if (currTime - refreshRecordTransContentTime < 1000) {
                    return;
                }
                refreshRecordTransContentTime = currTime;

                if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
                    List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
                    }.getType());
                    // Finds the last line whose start time is below the current time; for example
                    // at 2,500 ms, with entry 0 starting lines at 0 and 1500, the result is 1.
                    // Before any line start has passed, the result stays 0.
                    int tmpCurrLineIdx = 0;
                    for (int index = 0; index < recordTransDataList.size(); index++) {
                        for (int j = 0; j < recordTransDataList.get(index).getLineBgTimeList().size(); j++) {
                            long lineBgTime = Long.parseLong(recordTransDataList.get(index).getLineBgTimeList().get(j));
                            if (playWaveLineView.getCurrentTime() > lineBgTime) {
                                tmpCurrLineIdx = index * 1000 + j;
                            }
                        }
                    }
                    // The transcript views are rebuilt only when the highlighted line changes.
                    if (tmpCurrLineIdx != clickLineIdx) {
                        clickLineIdx = tmpCurrLineIdx;
                        refreshRecordTransContent(recoedDataEntity.getTransContent());
                    }
                }
            } else if (msg.what == 21) {
                // End of the playback thread. Stopping here also rewinds to 0 when it reached the
                // end of the file, and clears the highlight.
                Log.i("pendev", "====msg.what==21====");
                stopRecord();
                clickLineIdx = -1;
            } else if (msg.what == 151) {
                loadingDataTipsText.setVisibility(View.VISIBLE);
            } else if (msg.what == 152) {
                loadingDataTipsText.setVisibility(View.GONE);
            } else if (msg.what == 201) {
                if (!TextUtils.isEmpty(recoedDataEntity.getDataSize())) {
                    // Sync percent, using the same divide-by-8 scale as syncStartPos. For example
                    // 800,000 received bytes against a data size of 200,000 gives 50%.
                    long progressValue = (receiveDataLength / 8) * 100 / Long.parseLong(recoedDataEntity.getDataSize());
                    loadingDataTipsText.setText(progressValue + "%");
                }
            } else if (msg.what == -11) {  //录音笔文件不存在
                // The pen reported the file missing. The entity is marked as not needing upload
                // and is saved at once.
                Toast.makeText(getApplicationContext(), "录音笔文件不存在", Toast.LENGTH_LONG).show();
                loadingDataTipsText.setVisibility(View.GONE);
                playImage.setImageResource(R.mipmap.play_start);
                recoedDataEntity.setNeedUploadToTrans(false);
                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
            } else if (msg.what == -12) {
                // Quota refused. Each of -12, -14 and -15 ends the transcribing state and restores
                // the transcribe button before its own notice.
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "转写时间不足，请充值", Toast.LENGTH_SHORT).show();
            } else if (msg.what == -14) {
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "时长卡剩余时长不足，请明天再次尝试转写或充值时长卡哦！", Toast.LENGTH_SHORT).show();
            } else if (msg.what == -15) {
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                // The daily limit is exceeded. Accepting sets isUsedPayTimeToTrans and calls
                // doUploadTransFile again, which then checks freeTimes instead.
                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(RecordingDataDetailActivity.this, "", "当日剩余非实时转写时长不足，超出部分是否使用时长卡继续转写?", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        isUsedPayTimeToTrans = true;
                        doUploadTransFile();
                    }
                });
                commonAlertDialog.show();
            } else if (msg.what == -13) {
                Toast.makeText(getApplicationContext(), "录音笔文件获取错误", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 100) {
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            } else if (msg.what == 101) {
                Toast.makeText(getApplicationContext(), "转写录音提交成功", Toast.LENGTH_SHORT).show();
                // The server accepted the recording. The entity now waits for a server transcript
                // and is saved at once.
                recoedDataEntity.setNeedGetTransFromServer(true);
                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
            } else if (msg.what == 161) {
                Toast.makeText(getApplicationContext(), "正在同步中，请耐心等待", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 550) {
                // Message 550 shows that compression is running, message 551 that submission
                // started, and message 552 adds the upload percent.
                uploadingDateTipsText.setVisibility(View.VISIBLE);
                uploadingDateTipsText.setText("录音文件压缩中,请勿退出...");
            } else if (msg.what == 551) {
                uploadingDateTipsText.setVisibility(View.VISIBLE);
                uploadingDateTipsText.setText("正在提交转写内容...");
            } else if (msg.what == 552) {
                uploadingDateTipsText.setText("正在提交转写内容..." + msg.obj.toString() + "%");
            } else if (msg.what == 553) {
                uploadingDateTipsText.setText("正在转写中，请耐心等待...");
            } else if (msg.what == 554) {
                // Upload or usage-check failure. The tip is hidden and the transcribe button is
                // restored.
                uploadingDateTipsText.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "网络传输错误，请稍后重试", Toast.LENGTH_SHORT).show();
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
            } else if (msg.what == 555) {
                uploadingDateTipsText.setVisibility(View.GONE);
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "转写内容已更新", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 556) {
                // A transcript arrived from the usage check. It is shown in list or plain form by
                // the same format rule as init; saving is left to onDestroy.
                if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
                    findViewById(R.id.scorll_trans_data_1).setVisibility(View.GONE);
                    findViewById(R.id.scorll_trans_data_2).setVisibility(View.VISIBLE);
                    refreshRecordTransContent(recoedDataEntity.getTransContent());
                } else {
                    if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                        transforDataText.setText("");
                    } else {
                        transforDataText.setText(recoedDataEntity.getTransContent());
                    }
                }
                if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
                }
                uploadingDateTipsText.setVisibility(View.GONE);
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
                Toast.makeText(getApplicationContext(), "转写内容已更新", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 557) {
                // The server is still transcribing. The waiting text stays visible, but the button
                // is enabled again so the user can check once more.
                uploadingDateTipsText.setVisibility(View.VISIBLE);
                uploadingDateTipsText.setText("正在转写中，请耐心等待...");
                isZhuanxieStatus = false;
                transforDataText.setEnabled(true);
                transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_666));
                ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write);
                ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_999));
            } else if (msg.what == 601) {
                // Engine 3 checks usage at once; engine 2 first asks for a language. Any other
                // engine value does nothing.
                if (App.TRANS_ENGINE_RECORDING == 3) {   //GUI
                    isZhuanxieStatus = true;
                    transforDataText.setEnabled(false);
                    transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                    ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write_gray);
                    ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));

                    // Server-side file name built from the user id and session id; the same string
                    // is later sent in the used-record post.
                    @SuppressLint("DefaultLocale") String ossUrl = "file/myyuyin/" + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() + ".ogg";
                    isCheckingUsed = true;
                    // Requires a connected pen, since its serial number goes into the query. The
                    // reply arrives at this activity's VipCheckUsedImpl methods.
                    HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_CHECK_USED + "?sn=" + App.getBleAgent().getCurrentConnectedDevice().getSerialNumber() + "&fileName=" + ossUrl + "&fileId=" + recoedDataEntity.getSessionId() + "&appKey=cn", RecordingDataDetailActivity.this);
                } else if (App.TRANS_ENGINE_RECORDING == 2) {   //讯飞
                    // The transcribing state starts only after a language is chosen. The dialog
                    // cannot be cancelled, so the user must pick one.
                    ChooseLanguageDialog chooseLanguageDialog = new ChooseLanguageDialog(RecordingDataDetailActivity.this, chooseLanguageIdx, new ChooseLanguageDialog.OnItemClickListener() {
                        @Override
                        public void onLanguageAndAreaClick(String chooseItemName, int chooseIdx) {
                            isZhuanxieStatus = true;
                            transforDataText.setEnabled(false);
                            transforDataText.setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));
                            ((ImageView) (findViewById(R.id.iv_zhuanxie))).setImageResource(R.mipmap.play_record_write_gray);
                            ((TextView) (findViewById(R.id.tv_zhuanxie))).setTextColor(getResources().getColor(R.color.pay_price_unclicked_ccc));

                            chooseLanguageIdx = chooseIdx;
                            if (chooseLanguageIdx == 1) {
                                xfLanguage = "en";
                            } else {
                                xfLanguage = "cn";
                            }
                            @SuppressLint("DefaultLocale") String ossUrl = "file/myyuyin/" + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() + ".ogg";
                            isCheckingUsed = true;
                            HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_VIP_CHECK_USED + "?sn=" + App.getBleAgent().getCurrentConnectedDevice().getSerialNumber() + "&fileName=" + ossUrl + "&appKey=" + xfLanguage + "&fileId=" + recoedDataEntity.getSessionId(), RecordingDataDetailActivity.this);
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
            } else if (msg.what == -21) {
                Toast.makeText(getApplicationContext(), "录音笔使用中,无法同步", Toast.LENGTH_SHORT).show();
                // The pen is recording, so nothing could be synced. Playback state and the play
                // button are reset.
                isPlay = false;
                isPlaying = false;
                playImage.setImageResource(R.mipmap.play_start);
            } else if (msg.what == 351) {
                // The pen is idle, so the sync itself starts.
                doSyncFileFromPen();
            } else if (msg.what == 700) {
                // Builds the more-info dialog each time it opens. Its password switch is saved in
                // onDestroy, while deletion saves and closes at once.
                recordDataMoreInfoDialog = new RecordDataMoreInfoDialog(RecordingDataDetailActivity.this, recoedDataEntity, new RecordDataMoreInfoDialog.OnCheckChangedListener() {
                    @Override
                    public void onChanged(boolean enterNeedPwd) {
                        recoedDataEntity.setNeedEnterPwd(enterNeedPwd);
                        needSaveData = true;
                    }

                    @Override
                    public void onDeleted() {
                        DeleteRecordDataDialog deleteRecordDataDialog = new DeleteRecordDataDialog(RecordingDataDetailActivity.this, App.needDeletePenFile, new DeleteRecordDataDialog.OnDeleteClickListener() {
                            @Override
                            public void onClick(boolean isDeletePenFile) {
                                // The checkbox choice is kept app-wide as the default for the next
                                // delete dialog. The pen-side delete is sent without waiting for
                                // its reply.
                                App.needDeletePenFile = isDeletePenFile;
                                if (isDeletePenFile) {
                                    App.getBleAgent().syncFileDel(recoedDataEntity.getSessionId(), new AgentCallback.OnRequest() {
                                        @Override
                                        public void onCallback(boolean b) {

                                        }
                                    }, new AgentCallback.OnResponse<SyncRecFileDelRsp>() {
                                        @Override
                                        public void onCallback(SyncRecFileDelRsp syncRecFileDelRsp) {
                                            Log.i("pendev", "syncFileDel:" + syncRecFileDelRsp.toString());
                                        }
                                    });
                                }
                                // Deleting only moves the record to the recycle station; the
                                // recycle count is then posted to listeners.
                                recoedDataEntity.setIsInRecycleStation(true);
                                needSaveData = true;
                                recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
                                RefreshRecycleStationItemCountBean refreshRecycleStationItemCountBean = new RefreshRecycleStationItemCountBean(DBManager.getInstance(getApplicationContext()).getRecycleDataCount());
                                EventBus.getDefault().post(refreshRecycleStationItemCountBean);
                                finish();
                                Toast.makeText(RecordingDataDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        deleteRecordDataDialog.show();
                    }

                    @Override
                    public void onAddressClicked() {
                        // A latitude or longitude of 0 counts as no location.
                        if (recoedDataEntity == null || recoedDataEntity.getRecLongitude() == 0 || recoedDataEntity.getRecLatitude() == 0) {
                            Toast.makeText(getApplicationContext(), "获取不到位置信息", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putDouble("lat", recoedDataEntity.getRecLatitude());
                        bundle.putDouble("lon", recoedDataEntity.getRecLongitude());
                        bundle.putString("aoiAddr", recoedDataEntity.getRecAoiName() == null ? "" : recoedDataEntity.getRecAoiName());
                        // The picked place comes back as request 50 in onActivityResult.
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
            } else if (msg.what == 851) {
                // Rewinds 15 s and clamps at 0; for example 10,000 ms becomes 0 and 40,000 ms
                // becomes 25,000 ms.
                if (playWaveLineView.getCurrentTime() - 15 * 1000 > 0) {
                    progressEndPosTime = playWaveLineView.getCurrentTime() - 15 * 1000;
                } else {
                    progressEndPosTime = 0;
                }
                Log.i("pendev", "--851---progressEndPosTime:" + progressEndPosTime);
                if (audioPlayTask != null) {
                    voiceOutputMode = audioPlayTask.currendOutputMode;
                }
                playWaveLineView.setProgress(progressEndPosTime);
                startRecord();
            } else if (msg.what == 852) {
                // Skips ahead 15 s and clamps at the length; for example 50,000 ms with a 60,000
                // ms length becomes 60,000 ms.
                if (playWaveLineView.getCurrentTime() + 15 * 1000 > playWaveLineView.getMaxTime()) {
                    progressEndPosTime = playWaveLineView.getMaxTime();
                } else {
                    progressEndPosTime = playWaveLineView.getCurrentTime() + 15 * 1000;
                }
                Log.i("pendev", "==852====progressEndPosTime:" + progressEndPosTime);
                if (audioPlayTask != null) {
                    voiceOutputMode = audioPlayTask.currendOutputMode;
                }
                playWaveLineView.setProgress(progressEndPosTime);
                startRecord();
            } else if (msg.what == 901) {
                // Seeks to the start time of a tapped transcript line, sent by SpannableClickable
                // 200 ms after it stops playback.
                progressEndPosTime = Long.parseLong(msg.obj.toString());
                Log.i("pendev", "==901====progressEndPosTime:" + progressEndPosTime);
                if (audioPlayTask != null) {
                    voiceOutputMode = audioPlayTask.currendOutputMode;
                }
                playWaveLineView.setProgress(progressEndPosTime);
                startRecord();
            } else if (msg.what == 951) {
                // Rebuilds the transcript views from the current entity.
                refreshRecordTransContent(recoedDataEntity.getTransContent());
            }
        }
    };

    /**
     * Tears down in order. Flagging exit first stops new playback; then an active sync is told to
     * stop, or playback is stopped. Pending edits are saved, listeners are dropped, and the audio
     * mode and upload engine are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isExit = true;
        isPlaying = false;
        // Stops the loudness scan that feeds the wave view.
        AudioFileDBUtils.getInstance().stop();
        if (isUpdatePenData) {
            Log.i("pendev", "======syncFileStop======");
            App.getBleAgent().syncFileStop(new AgentCallback.OnRequest() {
                @Override
                public void onCallback(boolean b) {

                }
            }, new AgentCallback.OnResponse<SyncRecFileStopRsp>() {
                @Override
                public void onCallback(SyncRecFileStopRsp syncRecFileStopRsp) {

                }
            });
        } else {
            stopRecord();
        }
        // The deferred save of everything that only set needSaveData.
        if (needSaveData) {
            DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
            EventBus.getDefault().post(new RefreshRecordListBean());
        }
        EventBus.getDefault().unregister(this);
        if (mHeadsetPlugReceiver != null) {
            unregisterReceiver(mHeadsetPlugReceiver);
            mHeadsetPlugReceiver = null;
        }
        // A play task that is not playing restores the audio mode itself. With no task ever
        // created, the communication mode set in init is replaced by normal here.
        if (audioPlayTask != null && !isPlay) {
            audioPlayTask.reserAudioMode();
        } else if (audioPlayTask == null) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        }
        DUIFileUploadEngine.destory();
    }

    /**
     * Opens or resumes the temp PCM file for this session, then asks the pen for its state. The
     * real transfer starts through message 351 only when the pen is not recording. The argument is
     * kept in the field because the sync tail callback reads it later.
     */
    private void getFileFromPenAndSave(boolean onlySave) {
        this.onlySave = onlySave;
        // A second request during a sync only shows the syncing toast; the onlySave value from
        // this call has already replaced the earlier one.
        if (isUpdatePenData) {
            handler.sendEmptyMessage(161);
            return;
        }
        isUpdatePenData = true;
        tmpFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".tmp_pcm";
        Log.i("pendev", "======tmpFilenamePath:" + tmpFilenamePath);
        File tmpFile = new File(tmpFilenamePath);
        syncStartPos = 0;
        // An existing temp file is resumed. Writing appends to it, and the pen is asked to start
        // at its length divided by 8; for example 64,000 bytes on disk gives a start of 8,000.
        if (tmpFile.exists()) {
            try {
                fos = new FileOutputStream(tmpFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isUpdatePenData = false;
                return;
            }
            receiveDataLength = tmpFile.length();
            syncStartPos = receiveDataLength / 8;
        } else {
            File fileDist = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
            Log.i("pendev", "fileDist:" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
            // The output folder on external storage is created on first use.
            if (!fileDist.exists()) {
                boolean mk = fileDist.mkdirs();
                Log.i("pendev", "fileDist.mkdirs():" + mk);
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
        //开启录音时，不允许批量同步录音文件
        App.getBleAgent().getState(new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("pendev", "getState onCallback:" + b);
            }
        }, new AgentCallback.OnResponse<GetStateRsp>() {
            @Override
            public void onCallback(GetStateRsp getStateRsp) {
                // The pen cannot sync while it is recording. The stream just opened is closed
                // again and the busy notice is shown.
                if (getStateRsp.getState() == Constants.DeviceStatus.RECORDING) {
                    isUpdatePenData = false;
                    closePenDataStream();
                    handler.sendEmptyMessage(-21);
                } else {
                    handler.sendEmptyMessage(351);
                }
            }
        });
    }

    /**
     * Starts the pen transfer. The pen's audio passes through an Opus-to-PCM converter whose
     * shorts are appended to the temp file. A head reply can end the sync as missing, and the tail
     * reply finishes it.
     */
    private void doSyncFileFromPen() {
        Log.i("pendev", "doSyncFileFromPen:" + receiveDataLength);
        handler.sendEmptyMessage(151);
        // Arguments are the session id and the resume offset computed in getFileFromPenAndSave.
        App.getBleAgent().syncFileStart(recoedDataEntity.getSessionId(), syncStartPos, 0, new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("pendev", "getMbleAgaent:" + b);
            }
        }, new AgentCallback.OnResponse<SyncFileHeadRsp>() {
            @Override
            public void onCallback(SyncFileHeadRsp syncFileHeadRsp) {
                // Head status 2 means the file is missing on the pen, as noted in the original
                // comment; the sync ends and message -11 reports it.
                if (syncFileHeadRsp.getStatus() == 2) {  //找不到文件
                    isUpdatePenData = false;
                    closePenDataStream();
                    handler.sendEmptyMessage(-11);
                }
            }
        }, new AgentCallback.OnResponse<SyncFileTailRsp>() {
            @Override
            public void onCallback(SyncFileTailRsp syncFileTailRsp) {
                Log.i("pendev", "receiveVoiceData AgentCallback.OnResponse");
                // Tail reply, sent once the pen has finished sending. The temp file becomes the
                // session's .pcm, the entity is saved at once, and the wave view is rebuilt from
                // the file.
                isUpdatePenData = false;
                handler.sendEmptyMessage(152);
                final String newFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".pcm";
                // The rename to .pcm marks a finished sync. A sync cut short leaves the .tmp_pcm
                // file to be resumed next time.
                FileUtils.renameFile(tmpFilenamePath, newFilenamePath);
                recoedDataEntity.setRecordNatvieStoredPath(newFilenamePath);
                needSaveData = true;
                DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
                refreshPlayWarePic(newFilenamePath);
                playWaveLineView.setEnableTouchSlide(true);
                // Unlike the listener in init, this one also stops a running playback before
                // restarting at the released position, and it does not ignore a release at the
                // end.
                playWaveLineView.setWaveChangeListener(new PlayWaveLineView.WaveChangeListener() {
                    @Override
                    public void onWaveProgressChanged(PlayWaveLineView playVoiceView, long currentTime, long Duration) {
                        if (Duration <= 0) return;
                        Log.i("pendev", "======onWaveProgressChanged======" + currentTime);
                        progressEndPosTime = currentTime;
                        if (isPlay) {
                            stopRecord();
                        }
                        startRecord();
                    }

                    @Override
                    public void onWaveProgressDown() {
                        Log.i("pendev", "======onWaveProgressDown======");
                        if (isPlay) {
                            stopRecord();
                        }
                    }
                });
                // For sharing or upload, a transcription request compresses the .pcm to .ogg and
                // lets message 11 call doUploadTransFile again. A share or save rebuilds the .wav
                // from scratch and sends its path in message 11.
                if (onlySave) {
                    if (isDoUploadTransFile) {
                        String upFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".ogg";
                        String pcmFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".pcm";
                        handler.sendEmptyMessage(550);
                        // With Vorbis encoding, message 11 is queued as soon as encoding has been
                        // started.
                        doOggPraseRecorder(pcmFilenamePath, upFilenamePath);

                        handler.sendEmptyMessage(11);
                    } else {
                        final String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                        File outFile = new File(outfilenamePath);
                        // The old .wav is deleted so it is rebuilt from the newly synced audio.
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
                    // A plain play request starts playback of the synced file. playRecord still
                    // checks isPlay, so a pause during the sync prevents it.
                    if (new File(newFilenamePath).exists()) {
                        playRecord(newFilenamePath);
                    }
                }
            }
        }, (ISyncVoiceDataKeepOut) ((ISyncVoiceDataProcessOut) VoiceDataCreatorFactory.newOpusToPcm().setProcessDataCallBack(new IVoiceData<short[]>() {
            @Override //short[] data, long timeStamp
            public void receiveVoiceData(short[] shorts, long l) {
                // After closePenDataStream has nulled the stream, late buffers are dropped.
                if (fos != null) {
                    try {
                        Log.i("pendev", "receiveVoiceData" + shorts.length + "   " + l);
                        byte[] bytes = FileUtils.shortToBytes(shorts);
                        // Writing stops at (18000 - cutRecordTimer) * 32000 bytes, which is
                        // 576,000,000 bytes normally and 575,968,000 bytes when the cut applies.
                        // Bytes beyond the cap are counted but not stored.
                        if (receiveDataLength + bytes.length <= (18000 - cutRecordTimer) * 32000) {
                            fos.write(bytes);
                        }
                        // The count goes up even for dropped bytes, so message 201 still shows
                        // transfer progress.
                        receiveDataLength += bytes.length;
                        Log.i("pendev", "receiveDataLength:" + receiveDataLength);
                        handler.sendEmptyMessage(201);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        })).setFinishCallBack(new ICallback.FinishCallback() {
            @Override
            public void finish(int i) {
                Log.i("pendev", "receiveVoiceData finish");
                // The converter's finish callback only closes the file; the rename and the next
                // step happen in the tail reply.
                closePenDataStream();
            }
        }));
    }

    /**
     * Safe to call twice: the stream is nulled after closing, so a second call does nothing.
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
     * Starts playback of the local .pcm when it exists. Otherwise it syncs the file from the pen
     * first, and playback then starts from the sync tail callback. Without a connected pen, the
     * user is sent to turn Bluetooth on or to find the pen, and nothing changes.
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
            isPlay = true;
            playImage.setImageResource(R.mipmap.play_pause);
            handler.sendEmptyMessage(161);
            getFileFromPenAndSave(false);
        } else {
            // A stored path whose file has since disappeared is treated like no path at all, and
            // the file is synced again.
            File savedFile = new File(recoedDataEntity.getRecordNatvieStoredPath());
            if (savedFile.exists()) {
                isPlay = true;
                playImage.setImageResource(R.mipmap.play_pause);
                playRecord(recoedDataEntity.getRecordNatvieStoredPath());
            } else {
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
     * Clears both playback flags, which ends the playback thread loop, and stops the task. It then
     * keeps the current position for resuming, or rewinds to 0 when the last run reached the end.
     */
    private void stopRecord() {
        Log.i("pendev", "===stopRecord===");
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
            // Before the wave view knows a length, the previous start point is kept.
            if (playWaveLineView.getMaxTime() > 0) {
                progressEndPosTime = playWaveLineView.getCurrentTime();
            }
        }
    }

    /**
     * Plays a 16 kHz mono 16-bit PCM file on a new AudioPlayTask fed by a worker thread. The
     * thread reports progress as message 301 and its end as message 21.
     */
    private void playRecord(final String filenamePath) {
        Log.i("pendev", "playRecord:" + filenamePath);
        Log.i("pendev", "isPlay:" + isPlay);
        Log.i("pendev", "isPlaying:" + isPlaying);
        // Nothing starts after exit, without play intent, or while a thread is already running.
        if (isExit) return;
        if (!isPlay) return;
        if (isPlaying) return;
        // Any earlier task is stopped and replaced. Its thread notices the replacement through the
        // identity check and exits quietly.
        if (audioPlayTask != null) {
            isPlaying = false;
            audioPlayTask.stop();
        }
        audioPlayTask = new AudioPlayTask(getApplicationContext());
        audioPlayTask.setCommunicationMode(voiceOutputMode);
        audioPlayTask.run();
        isPlaying = true;
        // The thread keeps its own task reference. Comparing it with the field lets a thread whose
        // task was replaced skip the end handling, so it does not stop the new playback.
        final AudioPlayTask playTask = audioPlayTask;
        new Thread() {
            public void run() {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(filenamePath);
                    // 32000 bytes is one second of this PCM format, so each buffer counts as 1000
                    // ms.
                    byte[] buffer = new byte[32000];
                    int playTime = 0;
                    // The loop ends on end of file, on stopRecord clearing isPlaying, or when a
                    // newer task has taken over.
                    while (isPlaying && playTask == audioPlayTask && fis.read(buffer) != -1) {
                        // Seconds before the start point are read and skipped without being
                        // played. For example, progressEndPosTime 15,000 skips the first 15
                        // buffers, which count as 0 to 14,000 ms, and plays from the 16th.
                        if (playTime >= progressEndPosTime) {
                            playTask.write(buffer);
                            Message msg = new Message();
                            msg.what = 301;
                            msg.obj = playTime;
                            handler.sendMessage(msg);
                        }
                        playTime += 1000;
                        // Each read gets a fresh array, so the one handed to write is never filled
                        // again.
                        buffer = new byte[32000];
                    }
                    Log.i("pendev", "=====play end=====");
                    // isPlayEnd becomes true only when the loop ended at end of file while still
                    // playing. A pause leaves it false, so the position is kept.
                    if (playTask == audioPlayTask) {
                        isPlayEnd = isPlaying;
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
                // Only the thread of the current task clears isPlaying, so a replaced thread
                // cannot clear the flag of its successor.
                if (playTask == audioPlayTask) {
                    isPlaying = false;
                }
            }
        }.start();
    }

    /**
     * Writes a buffer to the current play task, creating and starting a task when none is playing,
     * provided the screen is not exiting and play is wanted.
     */
    private void addRecordByLoading(byte[] bufferData) {
        if (isExit) return;
        if (!isPlay) return;
        if (audioPlayTask == null || !audioPlayTask.isPlay()) {
            Log.i("pendev", "addRecordByLoading.new AudioPlayTask");
            audioPlayTask = new AudioPlayTask(getApplicationContext());
            audioPlayTask.run();
        }
        audioPlayTask.write(bufferData);
    }


    /**
     * Sends the audio file through a chooser. The mail text is the transcript: for a JSON list,
     * its entries joined with no separator; otherwise the plain text. A missing file only shows a
     * toast.
     */
    private void doSendEamil(String filenamePath) {
        if (TextUtils.isEmpty(filenamePath)) return;
        Log.i("pendev", "recoedDataEntity.getTransContent():" + recoedDataEntity.getTransContent());
        if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
            List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
            }.getType());
            StringBuffer sb = new StringBuffer();
            for (int index = 0; index < recordTransDataList.size(); index++) {
                if (!TextUtils.isEmpty(recordTransDataList.get(index).getContent())) {
                    sb.append(recordTransDataList.get(index).getContent());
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
            // The file is passed as a FileProvider content URI with read permission granted, not
            // as a raw path.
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
     * Prepares a file share and sends it through message 200. If the platform is not authorized
     * yet, authorization runs first and message 200 follows on success.
     */
    private void doShareWeixin(String filenamePath) {
        Log.i("pendev", "doShareWeixin filenamePath:" + filenamePath);
        shareParams = new ShareParams();
        shareParams.setShareType(7);//分享类型
        shareParams.setFilePath(filenamePath);//文件路径
        shareParams.setTitle(titleText.getText().toString());
        if (!JShareInterface.isAuthorize(Wechat.Name)) {
            Log.i("pendev", "JShareInterface.authorize");
            JShareInterface.authorize(Wechat.Name, new AuthListener() {

                @Override
                public void onComplete(Platform platform, int action, BaseResponseInfo data) {
                    Log.i("pendev", "JShareInterface.authorize.onComplete");
                    handler.sendEmptyMessage(200);
                }

                @Override
                public void onError(Platform platform, int action, int errorCode, Throwable error) {
                    Log.i("pendev", "JShareInterface.authorize.onError");
                    // Error 40009 is passed on as message -100, whose toast reports the client is
                    // not installed; other errors are only logged.
                    if (errorCode == 40009) {   //未安装微信客户端
                        handler.sendEmptyMessage(-100);
                    }
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    Log.i("pendev", "JShareInterface.authorize.onCancel");
                }
            });
        } else {
            handler.sendEmptyMessage(200);
        }
    }

    /**
     * Writes the transcript to a .txt file for this session and shares it. A JSON list is
     * flattened by joining entry contents with no separator. An empty transcript only shows a
     * toast.
     */
    private void doShareTransTxtData() {
        if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
            List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
            }.getType());
            StringBuffer sb = new StringBuffer();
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
            // Any earlier .txt file is removed before the current text is written.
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
     * Clears the wave and rescans the file. Each loudness value from the singleton scanner is
     * added to the view, and postInvalidate, which is allowed from any thread, redraws it.
     */
    private void refreshPlayWarePic(String filenamePath) {
        Log.i("pendev", "===============refreshPlayWarePic==============");
        playWaveLineView.clearFrequency();
        AudioFileDBUtils.getInstance().newFile(filenamePath, new AudioFileDBUtils.DBListener() {
            @Override
            public void currentDB(double db) {
                playWaveLineView.addFrequencyOnly(Float.parseFloat("" + db));
                playWaveLineView.postInvalidate();
            }
        });
        AudioFileDBUtils.getInstance().start();
    }

    /**
     * Set only by the language dialog. It is null under engine 3, and the upload-success post then
     * falls back to "cn".
     */
    private String xfLanguage;
    /**
     * Length in ms reported to the transcription engine and the usage record, capped in init just
     * below 18000 s.
     */
    private long uploadRecordLength;
    /**
     * Shared with the Vorbis feed callbacks, which read the input and write the output until
     * stop() closes both.
     */
    private InputStream oggInputStream;
    private OutputStream oggOutputStream;


    //检查转写时长后上传ogg录音文件进行转写，文件不存在时先压缩或从录音笔同步
    private void doUploadTransFile() {
        // With no VIP info loaded, the request is refused as if time had run out.
        if (App.vipInfoBean == null) {
            handler.sendEmptyMessage(-12);
            return;
        }
        // An empty recording length cannot be checked against quota, so message -13 reports a
        // fetch error instead.
        if (!TextUtils.isEmpty(recoedDataEntity.getRecordLength())) {
            // Non-VIP users need freeTimes to cover the whole length; for example 300,000 free
            // against 600,000 ms is refused with -12.
            if (!App.vipInfoBean.isVip()) {
                if ((App.vipInfoBean.getFreeTimes() - Long.parseLong(recoedDataEntity.getRecordLength()) < 0)) {
                    handler.sendEmptyMessage(-12);
                    return;
                }
            } else if (App.vipInfoBean.isVip()) {
                // VIP users get 86,400,000 ms per day. For example 86,000,000 used plus 600,000 ms
                // goes over, so the user is asked to use paid time (-15), and with that consent
                // freeTimes must still cover the length (-14).
                if ((App.vipInfoBean.getTodayUsed() + Long.parseLong(recoedDataEntity.getRecordLength()) > (24 * 60 * 60 * 1000))) { //超出当日可使用
                    if (!isUsedPayTimeToTrans) {
                        handler.sendEmptyMessage(-15);
                        return;
                    } else if (App.vipInfoBean.getFreeTimes() - Long.parseLong(recoedDataEntity.getRecordLength()) < 0) {
                        handler.sendEmptyMessage(-14);
                        return;
                    }
                }
            }
            // The file work runs on a new thread: upload the .ogg if present, otherwise compress
            // the .pcm, otherwise sync from the pen first.
            final String upFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".ogg";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final File upFile = new File(upFilenamePath);
                    Log.i("pendev", "doUploadTransFile.upFile.exists():" + upFile.exists());
                    // Which engine uploads depends on App.TRANS_ENGINE_RECORDING, the same switch
                    // used by message 601.
                    if (upFile.exists()) {
                        handler.sendEmptyMessage(551);
                        if (App.TRANS_ENGINE_RECORDING == 2) {   //讯飞
                            // The XFFileTransEngine upload gets the file, the language, the
                            // callback URL, the file size, the capped length and the pen serial
                            // number.
                            XFFileTransEngine.uploadTransFile(getApplicationContext(), upFile, xfLanguage, HttpConstants.URL_IFLY_CALL_BACK, upFile.length(), uploadRecordLength, App.getBleAgent().getCurrentConnectedDevice().getSerialNumber(), new XFUploadFileListener() { //讯飞语音识别引擎回调接口
                                        @Override
                                        public void onXFFailure() {
                                            Log.i("pendev", "------onXFFailure");
                                            Message msg = new Message();
                                            msg.what = 554;
                                            handler.sendMessage(msg);
                                        }

                                        @Override
                                        public void onXFFileUploadSuccess(String orderId) { //讯飞语音识别引擎状态回调接口
                                            // The waiting text is shown 500 ms later, after the
                                            // percent updates.
                                            handler.sendEmptyMessageDelayed(553, 500);
                                            Log.i("pendev", "------onXFFileUploadSuccess orderId:" + orderId);
                                            // Records the usage on the server with the capped
                                            // length, the server file name and the returned order
                                            // id; a failure of this post is only logged.
                                            @SuppressLint("DefaultLocale") String ossUrl = "file/myyuyin/" + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() + ".ogg";
                                            VipUsedRecordBean vipUsedRecordBean = new VipUsedRecordBean();
                                            vipUsedRecordBean.setUsed(uploadRecordLength);
                                            vipUsedRecordBean.setFileName(ossUrl);
                                            vipUsedRecordBean.setSn(App.getBleAgent().getCurrentConnectedDevice().getSerialNumber());
                                            if (!TextUtils.isEmpty(xfLanguage)) {
                                                vipUsedRecordBean.setAppKey(xfLanguage);
                                            } else {
                                                vipUsedRecordBean.setAppKey("cn");
                                            }
                                            vipUsedRecordBean.setTranslater("xf");
                                            vipUsedRecordBean.setTaskId(orderId);
                                            vipUsedRecordBean.setFileId(recoedDataEntity.getSessionId() + "");
                                            vipUsedRecordBean.setType(2);
                                            HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_UPLOAD_USED_RECORD, vipUsedRecordBean, RecordingDataDetailActivity.this);
                                        }

                                        @Override
                                        public void onXFFileUploadProgress(long currentSize, long totalSize) {  //讯飞语音识别引擎上传回调接口
                                            // Percent as an integer; for example 3,000,000 of
                                            // 12,000,000 bytes gives 25. Only changes are posted.
                                            long curProgress = 100 * currentSize / totalSize;
                                            if (uplodaProgressValue != curProgress) {
                                                uplodaProgressValue = curProgress;
                                                Message msg = new Message();
                                                msg.what = 552;
                                                msg.obj = uplodaProgressValue + "";
                                                handler.sendMessage(msg);
                                            }
                                        }
                                    }
                            );
                        } else if (App.TRANS_ENGINE_RECORDING == 3) {   //GUI
                            // The DUIFileUploadEngine upload runs in two stages: the file upload
                            // returns an audio id, and startFileTask turns it into a task whose
                            // creation is billed below.
                            DUIFileUploadEngine.startFileUpload(getApplicationContext(), upFilenamePath, new AILASRListener() {
                                @Override
                                public void onInit(int status, String errMsg) {
                                    Log.i("pendev", "---DUIFileUploadEngine---onInit:" + status + " errMsg:" + errMsg);
                                }

                                @Override
                                public void onUploadFileProcess(String audioFilePath, int process) {
                                    Log.i("pendev", "---DUIFileUploadEngine---onUploadFileProcess:" + audioFilePath + " process:" + process);
                                    if (uplodaProgressValue != process) {
                                        uplodaProgressValue = process;
                                        Message msg = new Message();
                                        msg.what = 552;
                                        msg.obj = uplodaProgressValue + "";
                                        handler.sendMessage(msg);
                                    }
                                }

                                @Override
                                public void onUploadFileResult(String audioFilePath, String audioId, AIError aiError) {    //取得audioId后，开始进行文件任务
                                    if (aiError == null) {
                                        Log.i("pendev", "---DUIFileUploadEngine---startFileTask:" + upFilenamePath + " audioId:" + audioId);
                                        // A task is started only for a clean upload; any upload
                                        // error becomes message 554.
                                        DUIFileUploadEngine.startFileTask(upFilenamePath, audioId);
                                    } else {
                                        Log.i("pendev", "---DUIFileUploadEngine---onUploadFileResult error:" + aiError.getErrId() + " " + aiError.getError());
                                        Message msg = new Message();
                                        msg.what = 554;
                                        handler.sendMessage(msg);
                                    }
                                }

                                @Override
                                public void onTaskCreate(String audioId, String taskId, AIError aiError) {
                                    if (aiError == null) {
                                        Log.i("pendev", "---DUIFileUploadEngine---onTaskCreate:" + audioId + " taskId:" + taskId);
                                        // Once the task exists, the waiting text is shown and the
                                        // usage record is posted, as in the other engine's path.
                                        handler.sendEmptyMessageDelayed(553, 500);
                                        //提交录音提交成功信息
                                        @SuppressLint("DefaultLocale") String ossUrl = "file/myyuyin/" + App.getUserInfoData(getApplicationContext()).getId() + "/" + recoedDataEntity.getSessionId() + ".ogg";
                                        VipUsedRecordBean vipUsedRecordBean = new VipUsedRecordBean();
                                        vipUsedRecordBean.setUsed(uploadRecordLength);
                                        vipUsedRecordBean.setFileName(ossUrl);
                                        vipUsedRecordBean.setSn(App.getBleAgent().getCurrentConnectedDevice().getSerialNumber());
                                        vipUsedRecordBean.setAppKey("cn");
                                        vipUsedRecordBean.setTranslater("sbc");
                                        vipUsedRecordBean.setTaskId(taskId);
                                        vipUsedRecordBean.setFileId(recoedDataEntity.getSessionId() + "");
                                        vipUsedRecordBean.setType(2);
                                        HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_UPLOAD_USED_RECORD, vipUsedRecordBean, RecordingDataDetailActivity.this);
                                    } else {
                                        Log.i("pendev", "---DUIFileUploadEngine---onTaskCreate error:" + aiError.getErrId() + " " + aiError.getError());
                                        handler.sendEmptyMessage(554);
                                    }
                                }

                                @Override
                                public void onTaskProcess(String taskId, int process, AIError aiError) {
                                    //转写百分比
                                    if (aiError == null) {
                                        Log.i("pendev", "---DUIFileUploadEngine---onTaskProcess:" + taskId + " process:" + process);
                                    } else {
                                        Log.i("pendev", "---DUIFileUploadEngine---onTaskProcess error:" + aiError.getErrId() + " " + aiError.getError());
                                    }
                                }

                                @Override
                                public void onTaskResult(String taskId, String results, AIError aiError) {
                                    if (aiError == null) {
                                        Log.i("pendev", "---DUIFileUploadEngine---onTaskResult:" + taskId + " results:" + results);
                                    } else {
                                        Log.i("pendev", "---DUIFileUploadEngine---onTaskResult error:" + aiError.getErrId() + " " + aiError.getError());
                                    }
                                }
                            });
                        }
                    } else {
                        // Without an .ogg, a local .pcm is compressed first. Setting
                        // isDoUploadTransFile makes message 11 call this method again to upload
                        // the new file.
                        final String pcmFilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".pcm";
                        final File pcmFile = new File(pcmFilenamePath);
                        if (pcmFile.exists()) {
                            handler.sendEmptyMessage(550);
                            doOggPraseRecorder(pcmFilenamePath, upFilenamePath);

                            isDoUploadTransFile = true;
                            handler.sendEmptyMessage(11);
                        } else {
                            // With neither file, the audio is synced from the pen in save mode.
                            // The tail callback then compresses it and routes back here through
                            // message 11.
                            handler.sendEmptyMessage(161);
                            isDoUploadTransFile = true;
                            getFileFromPenAndSave(true);
                        }
                    }
                }
            }).start();
        } else {
            // Message -13 reports that the recording length is missing.
            handler.sendEmptyMessage(-13);
        }
    }

    /**
     * True from the start of Vorbis encoding until its stop callback. It holds the user on this
     * screen.
     */
    private boolean isOggRunning = false;

    /**
     * Compresses a PCM file to .ogg. Engine 3 uses the Speex engine synchronously and then moves
     * its output file into place. Any other engine uses the Vorbis encoder, which pulls the PCM
     * and writes the .ogg through the EncodeFeed callbacks.
     */
    private void doOggPraseRecorder(String inputFilePath, String outputFilePath) {

        // The Speex engine writes its working files into the record folder given here, and they
        // are renamed or deleted afterwards.
        if (App.TRANS_ENGINE_RECORDING == 3) {
            //用户自定义保存输出文件路径
            DUIPcmToOggSpeexEngine.initSpeexKernel(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
            DUIPcmToOggSpeexEngine.startKernel();
            try {
                oggInputStream = new FileInputStream(new File(inputFilePath));
                // Input is fed in 320-byte pieces, which is 10 ms of 16 kHz 16-bit mono audio.
                byte[] temp = new byte[320];
                while (oggInputStream.read(temp) > 0) {
                    DUIPcmToOggSpeexEngine.sendData(temp);
                    temp = new byte[320];
                }
            } catch (FileNotFoundException e) {
                Log.e("pendev", "Failed to write to file", e);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (oggInputStream != null) {
                    try {
                        oggInputStream.close();
                    } catch (IOException e) {
                        Log.e("pendev", "Failed to close input stream", e);
                    }
                    oggInputStream = null;
                }
            }

            // The engine is cleared once all input has been sent and before its files are moved.
            DUIPcmToOggSpeexEngine.clear();

            // Deletes the first file whose name contains "speex_in" and renames the first one
            // containing "speex_out" to the requested .ogg path.
            File topFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
            if (topFileDir.exists()) {
                File[] files = topFileDir.listFiles();
                for (File subfile : files) {
                    if (subfile.getName().contains("speex_in")) {
                        Log.i("pendev", "doOggPraseRecorder delete:" + subfile.getName());
                        subfile.delete();
                        break;
                    }
                }
                files = topFileDir.listFiles();
                for (File subfile : files) {
                    if (subfile.getName().contains("speex_out")) {
                        Log.i("pendev", "doOggPraseRecorder renameFile:" + outputFilePath);
                        FileUtils.renameFile(subfile.getPath(), outputFilePath);
                        break;
                    }
                }
            }
        } else {
            // A failed open is only logged. The feed then reads 0 bytes or skips writing because
            // the stream is null.
            try {
                oggInputStream = new FileInputStream(new File(inputFilePath));
            } catch (FileNotFoundException e) {
                Log.e("pendev", "Failed to write to file", e);
            }
            try {
                oggOutputStream = new FileOutputStream(new File(outputFilePath));
            } catch (FileNotFoundException e) {
                Log.e("pendev", "Failed to write to file", e);
            }
            EncodeFeed encodeFeed = new EncodeFeed() {

                @Override
                public void start() {
                }

                @Override
                public long readPCMData(byte[] pcmDataBuffer, int amountToRead) {
                    if (oggInputStream != null) {
                        try {
                            int len = oggInputStream.read(pcmDataBuffer, 0, amountToRead);
                            Log.i("pendev", "readPCMData:" + amountToRead + " pcmDataBuffer:" + pcmDataBuffer.length);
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
                    if (vorbisData != null && amountToWrite > 0) {
                        if (oggOutputStream != null) {
                            try {
                                Log.i("pendev", "writeVorbisData:" + vorbisData.length + " " + amountToWrite);
                                oggOutputStream.write(vorbisData, 0, amountToWrite);
                                return amountToWrite;
                            } catch (IOException e) {
                                Log.e("pendev", "Failed to write data to file, stopping recording", e);
                                stop();
                                return 0;
                            }
                        }
                    }
                    return 0;
                }

                @Override
                public void stop() {
                    if (oggOutputStream != null) {
                        try {
                            oggOutputStream.flush();
                            oggOutputStream.close();
                        } catch (IOException e) {
                            Log.e("pendev", "Failed to close output stream", e);
                        }
                        oggOutputStream = null;
                    }
                    if (oggInputStream != null) {
                        try {
                            oggInputStream.close();
                        } catch (IOException e) {
                            Log.e("pendev", "Failed to close input stream", e);
                        }
                        oggInputStream = null;
                    }
                    isOggRunning = false;
                }

                @Override
                public void stopEncoding() {

                }

            };
            // Set before encoding starts, so the back-navigation guard is active from the first
            // encoded byte.
            isOggRunning = true;
            // Starts encoding with the feed above, passing 16000, 1 and 16000 to the encoder.
            VorbisEncoder.startEncodingWithBitrate(16000, 1, 16000, encodeFeed);

        }
    }

    /**
     * The upload was accepted; the entity no longer needs upload, is saved at once, and message
     * 101 updates the screen.
     */
    @Override //提交录音文件到服务器，并开启异步转写成功
    public void onRecUploadSuccessCallSuccess() {
        Log.i("pendev", "onRecUploadSuccessCallSuccess");
        recoedDataEntity.setNeedUploadToTrans(false);
        DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
        handler.sendEmptyMessage(101);
    }

    @Override
    public void onRecUploadSuccessCallFailure(String msg) {
        Log.i("pendev", "onRecUploadSuccessCallFailure:" + msg);
        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * A transcript was refreshed elsewhere. The entity is reloaded by session id from the
     * database, replacing the static copy, and shown in list or plain form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshTransData(RefreshTransDataBean refreshTransDataBean) {
        Log.i("pendev", "=====RecordingDataDetail onEventRefreshTransData=====");
        List<RecoedDataEntity> recordList = DBManager.getInstance(getApplicationContext()).searchRecordDataBySessioinId(recoedDataEntity.getSessionId());
        if (recordList != null && recordList.size() > 0) {
            // Edits still waiting for onDestroy are dropped here, because the database copy
            // replaces the in-memory entity.
            recoedDataEntity = recordList.get(0);
            if (!TextUtils.isEmpty(recoedDataEntity.getTransContent()) && recoedDataEntity.getTransContent().startsWith("[") && recoedDataEntity.getTransContent().endsWith("]")) {
                findViewById(R.id.scorll_trans_data_1).setVisibility(View.GONE);
                findViewById(R.id.scorll_trans_data_2).setVisibility(View.VISIBLE);
                refreshRecordTransContent(recoedDataEntity.getTransContent());
            } else {
                if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                    transforDataText.setText("");
                } else {
                    transforDataText.setText(recoedDataEntity.getTransContent());
                }
            }
            if (TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
                findViewById(R.id.layout_loading_tips).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layout_loading_tips).setVisibility(View.GONE);
            }
            // Message 555 ends the transcribing state and shows the updated notice.
            handler.sendEmptyMessage(555);
        }
    }

    /**
     * Guards against a nested rebuild, for example one started from a span click while the views
     * are being built.
     */
    private boolean isDoRefreshRecordTrans = false;

    /**
     * Rebuilds one view per transcript entry from a JSON list. Each view shows the start icon and
     * time, an optional end time, an edit button, and text whose lines are clickable spans
     * coloured by clickLineIdx. Non-JSON or empty text leaves the views as they are.
     */
    private void refreshRecordTransContent(String contentStr) {
        Log.i("pendev", "refreshRecordTransContent:" + contentStr);
        if (isDoRefreshRecordTrans) {
            return;
        }
        if (TextUtils.isEmpty(contentStr)) return;
        isDoRefreshRecordTrans = true;
        if (contentStr.startsWith("[") && contentStr.endsWith("]")) {
            // The list is final and captured by the edit buttons, so they edit the entries as they
            // were when the views were built.
            List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(contentStr, new TypeToken<List<RecordTransDataBean>>() {
            }.getType());
            transDataLayout.removeAllViews();
            for (int index = 0; index < recordTransDataList.size(); index++) {
                View subTransDataView = getLayoutInflater().inflate(R.layout.view_play_record_custom_trans_data, null);
                ImageView editContentImage = (ImageView) subTransDataView.findViewById(R.id.iv_edit_trans_data);
                editContentImage.setVisibility(View.VISIBLE);
                // The entry index is stored in the tag and read back on click, so each button
                // opens its own entry.
                editContentImage.setTag(index);
                editContentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int idx = Integer.parseInt(view.getTag().toString());
                        editTransDataIdx = idx;
                        if (!TextUtils.isEmpty(recordTransDataList.get(idx).getContent())) {
                            startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", recordTransDataList.get(idx).getContent()), 2);
                        } else {
                            startActivityForResult(new Intent(getApplicationContext(), EditTransDataDetailActivity.class).putExtra("transData", ""), 2);
                        }
                    }
                });
                TextView stTimeText = (TextView) subTransDataView.findViewById(R.id.tv_st_time);
                // Stored times are in seconds; the usage-check parser divides the server's
                // milliseconds by 1000.
                stTimeText.setText(TimeFormatUtils.formatCountDownTimeDuration(recordTransDataList.get(index).getTransStTime()));
                // Start mode 2 shows the start icon and mode 1 the mark icon; other modes keep the
                // layout's image.
                if (recordTransDataList.get(index).getStTimeMode() == 2) {
                    ((ImageView) (subTransDataView.findViewById(R.id.iv_start_status))).setImageResource(R.mipmap.icon_play_record_start);
                } else if (recordTransDataList.get(index).getStTimeMode() == 1) {
                    ((ImageView) (subTransDataView.findViewById(R.id.iv_start_status))).setImageResource(R.mipmap.icon_play_record_mark);
                }
                // An end time of 0 or less hides the end-time group.
                if (recordTransDataList.get(index).getTransEdTime() <= 0) {
                    subTransDataView.findViewById(R.id.layout_pause_group).setVisibility(View.GONE);
                } else {
                    subTransDataView.findViewById(R.id.layout_pause_group).setVisibility(View.VISIBLE);
                    TextView edTimeText = (TextView) subTransDataView.findViewById(R.id.tv_ed_time);
                    edTimeText.setText(TimeFormatUtils.formatCountDownTimeDuration(recordTransDataList.get(index).getTransEdTime()));
                }
                TextView transDataText = (TextView) subTransDataView.findViewById(R.id.tv_trans_data);
                Log.i("pendev", "======refreshRecordTransContent 1======");
                spannableStringBuilder = new SpannableStringBuilder(recordTransDataList.get(index).getContent());
                if (recordTransDataList.get(index).getContent().contains("\n\n")) {
                    // Entries with several lines are joined by "\n\n". Each non-empty piece gets
                    // its own span with id index * 1000 + j, which must match the order of
                    // getLineBgTimeList.
                    String[] lineStrArry = recordTransDataList.get(index).getContent().split("\n\n");
                    int lineTotalStart = 0;
                    for (int j = 0; j < lineStrArry.length; j++) {
                        if (!TextUtils.isEmpty(lineStrArry[j])) {
                            Log.i("pendev", "======refreshRecordTransContent sub======" + j);
                            int start = lineTotalStart;
                            int end = lineStrArry[j].length() + start;
                            if (end > recordTransDataList.get(index).getContent().length()) {
                                end = recordTransDataList.get(index).getContent().length();
                            }
                            // Skips past the two newline characters. For "ab\n\ncde", the first
                            // span covers 0 to 2 and the second 4 to 7.
                            lineTotalStart = end + 2;
                            int lineColor = getResources().getColor(R.color.pay_price_unclicked_666);
                            // The line matching clickLineIdx is drawn orange and the others grey.
                            if (clickLineIdx == index * 1000 + j) {
                                lineColor = getResources().getColor(R.color.common_orange);
                            }
                            spannableStringBuilder.setSpan(new SpannableClickable(recordTransDataList.get(index), index * 1000 + j, lineColor, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            refreshRecordTransContent(contentStr);
                                        }
                                    }), start, end,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else {
                    // Single-line entries get one span over the whole text, with id index * 1000.
                    int start = 0;
                    int end = spannableStringBuilder.length();
                    int lineColor = getResources().getColor(R.color.pay_price_unclicked_666);
                    if (clickLineIdx == index * 1000) {
                        lineColor = getResources().getColor(R.color.common_orange);
                    }
                    spannableStringBuilder.setSpan(new SpannableClickable(recordTransDataList.get(index), index * 1000, lineColor, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshRecordTransContent(contentStr);
                                }
                            }), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                Log.i("pendev", "======transDataText.setText======");
                transDataText.setText(spannableStringBuilder);
                // LinkMovementMethod is what passes taps on to the ClickableSpan objects.
                transDataText.setMovementMethod(LinkMovementMethod.getInstance());
                Log.i("pendev", "======ransDataLayout.addView======");
                transDataLayout.addView(subTransDataView);
            }
            Log.i("pendev", "======refreshRecordTransContent end======");
        }

        // The guard is cleared even when the text was not a JSON list.
        isDoRefreshRecordTrans = false;
    }

    /**
     * A clickable transcript line with a fixed colour and no underline. A tap highlights the line,
     * redraws through the given listener and seeks playback to the line's start time.
     */
    class SpannableClickable extends ClickableSpan implements View.OnClickListener {
        private RecordTransDataBean recordTransDataBean;
        private int fontColor;
        private View.OnClickListener mListener;
        private int clickIdx;

        public SpannableClickable(RecordTransDataBean recordTransDataBean, int clickIdx, int fontColor, View.OnClickListener mListener) {
            this.recordTransDataBean = recordTransDataBean;
            this.fontColor = fontColor;
            this.clickIdx = clickIdx;
            this.mListener = mListener;
        }


        /**
         * The highlight is set before the listener runs, so the redraw already colours this line.
         * The transcript is then parsed again to find the line's start time.
         */
        @Override
        public void onClick(View view) {
            clickLineIdx = clickIdx;
            mListener.onClick(view);
            List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(recoedDataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
            }.getType());
            long progressTime = 0;
            if (recordTransDataList.get(clickLineIdx / 1000).getContent().contains("\n\n")) {
                int idx = clickLineIdx % 1000;
                // A line index past the stored start times is clamped to the last one.
                if (idx > recordTransDataList.get(clickLineIdx / 1000).getLineBgTimeList().size() - 1) {
                    idx = recordTransDataList.get(clickLineIdx / 1000).getLineBgTimeList().size() - 1;
                }
                progressTime = Long.parseLong(recordTransDataList.get(clickLineIdx / 1000).getLineBgTimeList().get(idx));
            } else {
                // A single-line entry seeks to its first start time, or to 0 when none is stored.
                if (recordTransDataList.get(clickLineIdx / 1000).getLineBgTimeList() != null && recordTransDataList.get(clickLineIdx / 1000).getLineBgTimeList().size() != 0) {
                    progressTime = Long.parseLong(recordTransDataList.get(clickLineIdx / 1000).getLineBgTimeList().get(0));
                }
            }

            // Stops playback now and seeks after 200 ms through message 901, which gives the old
            // playback thread time to leave its loop and post its end message.
            stopRecord();
            Message message = new Message();
            message.what = 901;
            message.obj = progressTime;
            handler.sendMessageDelayed(message, 200);
        }

        /**
         * Applies the colour chosen at build time and removes the default link underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(fontColor);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Handles the usage check reply. Status 0 means still transcribing, status 1 carries the
     * result, and any other status or an unsuccessful reply leads to an upload. A result is turned
     * into a one-entry JSON list and shown by message 556.
     */
    @Override
    public void onVipCheckUsedSuccess(IFlyCheckUsedBean iFlyCheckUsedBean) {
        isCheckingUsed = false;
        Log.i("pendev", "onVipCheckUsedSuccess");
        if ("success".equals(iFlyCheckUsedBean.getSuccess()) && iFlyCheckUsedBean.getResult() != null) {
            // Comparisons use the codes in the original comments: 0 in progress, 1 done.
            if (iFlyCheckUsedBean.getResult().getTranslateStatus() == 0) { //翻译中
                handler.sendEmptyMessage(557);
            } else if (iFlyCheckUsedBean.getResult().getTranslateStatus() == 1) { //翻译成功
                if (!TextUtils.isEmpty(iFlyCheckUsedBean.getResult().getTranslateText())) {
                    // Without a valid time range, the text is parsed as a JSON array of segments
                    // with "bg", "ed" and "onebest". Segments are joined with "\n\n" and their
                    // start times are kept as the line list.
                    if (iFlyCheckUsedBean.getResult().getBgTime() < 0 || iFlyCheckUsedBean.getResult().getEdTime() <= 0) { //非时间段转写
                        RecordTransDataBean recordTransDataBean = new RecordTransDataBean();
                        long stTime = 0;
                        long edTime = 0;
                        StringBuffer sb = new StringBuffer();
                        List<String> bgTimeList = new ArrayList<>();
                        String transStr = iFlyCheckUsedBean.getResult().getTranslateText();
                        if (TextUtils.isEmpty(transStr)) {
                            transStr = "当前未识别到有效声音";
                            sb.append(transStr);
                        } else {
                            transStr = transStr.trim();
                            try {
                                // A parse error is only logged. Segments read before it are kept,
                                // and the entry is still saved with them.
                                JSONArray jsonArray = new JSONArray(transStr);
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    JSONObject jobj = jsonArray.getJSONObject(index);
                                    long bg = jobj.getLong("bg");
                                    long ed = jobj.getLong("ed");
                                    String cont = jobj.getString("onebest");
                                    // The start is the first non-zero bg and the end is the
                                    // largest ed. For example bg 0 then 1500 and ed 1500 then 4200
                                    // give start 1500 and end 4200, stored as 1 and 4 seconds.
                                    if (stTime == 0 && bg > 0) {
                                        stTime = bg;
                                    }
                                    if (edTime < ed) {
                                        edTime = ed;
                                    }
                                    bgTimeList.add(bg + "");
                                    sb.append(cont);
                                    // The separator is added only between segments, which is the
                                    // format refreshRecordTransContent splits on.
                                    if (index < jsonArray.length() - 1) {
                                        sb.append("\n\n");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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
                    } else {          //时间段转写
                        // With a valid range, the text is taken as it is, and the line start times
                        // come from the reply's bg array.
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
                    }
                } else {
                    // An empty result is stored as plain text, which is shown in the single-text
                    // view.
                    recoedDataEntity.setTransContent("当前未识别到有效声音");
                }
                // The entity is saved in onDestroy; message 556 shows the result now.
                needSaveData = true;
                handler.sendEmptyMessage(556);
            } else {   //未开始转写
                // Status is neither 0 nor 1, so the file is uploaded.
                doUploadTransFile();
            }
        } else {    //未上传转写录音
            doUploadTransFile();
        }
    }

    /**
     * A rejected check ends the transcribing state with the network error notice.
     */
    @Override
    public void onVipCheckUsedFailure(String msg) {
        Log.i("pendev", "onGUICheckUsedFailure:" + msg);
        isCheckingUsed = false;
        handler.sendEmptyMessage(554);
    }

    /**
     * Handled only while a usage check is in flight, so network errors from other requests do not
     * reset the transcribing state.
     */
    @Override
    public void onNetworkError() {
        super.onNetworkError();
        if (isCheckingUsed) {
            isCheckingUsed = false;
            handler.sendEmptyMessage(554);
        }
    }

    /**
     * A successful used-record post needs no screen change; the waiting text was already shown by
     * message 553.
     */
    @Override
    public void onVipUsedRecordSuccess() {
        Log.i("pendev", "onVipUsedRecordSuccess");
    }

    @Override
    public void onVipUsedRecordFailure(String msg) {
        Log.i("pendev", "onIFlyUsedRecordFailure:" + msg);
    }
}
