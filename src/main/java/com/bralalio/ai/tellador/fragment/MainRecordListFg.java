/*
 * Shows the recordings kept in the local database as a list, merges in the sessions that the
 * connected pen reports, and offers open, share, email, save-audio, text-share and delete actions
 * for each row. When the pen is connected, getPenFileList writes each reported session into the
 * database and posts message 1, and the handler then calls newLoadRecordList, which rebuilds the
 * adapter from the database. Audio actions go through getFileFromPenAndSave or an existing PCM
 * path. A WAV file is produced and message 11 is posted, and the handler reads the isShare and
 * isSendEmail flags to decide what to do with it. The live recording is tracked through static
 * fields of PlayRecordDataDetailActivity, such as isPlay, stSessionId, transStr and
 * countDownTimer. These mark the recording row, and its transcript is saved when the pen
 * disconnects.
 */
package com.bralalio.ai.tellador.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.wechat.Wechat;

import com.google.gson.reflect.TypeToken;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.activity.MainDeleteRecordFileLsitActivity;
import com.bralalio.ai.tellador.activity.OpenBleTipsActivity;
import com.bralalio.ai.tellador.activity.PenDataSearchListActivity;
import com.bralalio.ai.tellador.activity.PenSearchResultActivity;
import com.bralalio.ai.tellador.activity.PlayRecordDataDetailActivity;
import com.bralalio.ai.tellador.activity.RecordingDataDetail2Activity;
import com.bralalio.ai.tellador.activity.VerifyCodeCheckActivity;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.db.RecordTransDataBean;
import com.bralalio.ai.tellador.dialog.DeleteRecordDataDialog;
import com.bralalio.ai.tellador.dialog.EditRecordDataPwdDialog;
import com.bralalio.ai.tellador.dialog.RecordDataShareDialog;
import com.bralalio.ai.tellador.dialog.SetRecordDataPwdDialog;
import com.bralalio.ai.tellador.dialog.VipAccountUpdateTipsDialog;
import com.bralalio.ai.tellador.dialog.ZhuanxieVersionUpdateTipsDialog;
import com.bralalio.ai.tellador.eventbean.RefreshCountDownTimeBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecycleStationItemCountBean;
import com.bralalio.ai.tellador.eventbean.RefreshUserTransTimeBean;
import com.bralalio.ai.tellador.request.RecUploadSuccessCallRequest;
import com.bralalio.ai.tellador.responseImpl.RecUploadSuccessCallImpl;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.RecordUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.bralalio.ai.tellador.util.TimeFormatUtils;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecSessionsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileHeadRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileTailRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileDelRsp;
import com.torsatec.penblesdk.viocedata.ICallback;
import com.torsatec.penblesdk.viocedata.IVoiceData;
import com.torsatec.penblesdk.viocedata.creator.VoiceDataCreatorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class MainRecordListFg extends Fragment implements RecUploadSuccessCallImpl {

    private ImageView lowPowerTipsCloseImage;
    private View lowPowerTipsLayout;
    private TextView penCurrentBatteryText;
    private ImageView batteryStatusImage;
    private View noMsgLayout;
    private View penBottomTipsLayout;
    private ListView listView;
    private MainRecordListAdapter adapter;
    private List<RecoedDataEntity> needUploadTransList = new ArrayList<>();//需要上传转写的列表
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by the adapter while binding the row whose session id equals
     * PlayRecordDataDetailActivity.stSessionId, so it refers to the live recording's entity once
     * that row has been drawn.
     */
    private RecoedDataEntity playDataEntity;

    /**
     * Set to true on pull-to-refresh and on pen connection, and cleared once newLoadRecordList
     * takes its database branch.
     */
    private boolean needTransPenRecordFromServer = true;
    /**
     * One-shot switch: when it is true and the pen is connected, the next newLoadRecordList asks
     * the pen for its sessions instead of reading the database. It is cleared before the query, so
     * the reload that follows takes the database branch.
     */
    private boolean needComparePenStorage = false;

    /**
     * Position of the last long-pressed row. Every share, email, save and delete action indexes
     * adapter.getList() with it, so the list order must not change between the long press and the
     * chosen action.
     */
    private int longClickIdx;
    /**
     * Output stream of the PCM download in progress. getFileFromPenAndSave opens it, the decoder
     * callback writes to it, and closeFos closes it and sets it to null.
     */
    private FileOutputStream fos;
    /**
     * isSendEmail and isShare are set just before a WAV file is prepared. Handler message 11 reads
     * them, resets the one that is set, and sends or shares the file; with neither set it only
     * shows the saved path.
     */
    private boolean isSendEmail = false;
    private boolean isShare = false;
    /**
     * Tells onRecUploadSuccessCallSuccess that the pending request is the used-time upload from
     * doUploadUserUsedTime rather than a per-record upload.
     */
    private boolean isUploadUserTransTime = false;
    private RecoedDataEntity uploadDataEntity;
    private int uploadFileIdx;

    /**
     * Built without a Looper argument, so it runs on the Looper of the thread that constructs the
     * fragment. Pen and network callbacks post message codes here so that toasts, database
     * refreshes and adapter updates happen on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 11 carries the path of a ready WAV file, posted either after a pen download
            // or directly when a local PCM copy already exists.
            if (msg.what == 11) {
                if (isSendEmail) {
                    isSendEmail = false;
                    // The email body is the raw transContent of the long-pressed row, which may be
                    // the stored JSON array text.
                    doSendEamil(msg.obj.toString(), adapter.getList().get(longClickIdx).getTransContent());
                } else if (isShare) {
                    isShare = false;
                    doShareWeixin(msg.obj.toString());
                } else {
                    Toast.makeText(getContext(), "音频文件已保存至路径:" + msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 1) {
                // Message 1 is posted by getPenFileList after the pen sessions are written to the
                // database. needComparePenStorage is already false by then, so this reload reads
                // the database.
                newLoadRecordList(false);
            } else if (msg.what == -1) {//网络异常
                Toast.makeText(getContext(), "网络无响应，请检查是否已联网", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 100) {
                Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                // The needUploadToTrans flags are cleared only on the rows held by the adapter.
                // The database keeps its values, so the next reload from the database shows the
                // stored flags again.
                for (int i = 0; i < adapter.list.size(); i++) {
                    adapter.list.get(i).setNeedUploadToTrans(false);
                }
                adapter.notifyDataSetChanged();
            } else if (msg.what == 101) {
                adapter.notifyDataSetChanged();
            } else if (msg.what == -11) {
                // Message -11 is posted when the pen's sync header reports status 2.
                Toast.makeText(getContext(), "笔端文件不存在", Toast.LENGTH_LONG).show();
                RecoedDataEntity recoedDataEntity = (RecoedDataEntity) msg.obj;
                // The entity is taken from msg.obj rather than from longClickIdx, and it is saved
                // with the upload flag cleared before the list is redrawn through message 101.
                recoedDataEntity.setNeedUploadToTrans(false);
                DBManager.getInstance(getContext()).updateRecordData(recoedDataEntity);
                handler.sendEmptyMessage(101);
            } else if (msg.what == 200) {//分享到微信
                // shareParams is built by doShareWeixin just before this message is sent. The null
                // check makes a stray message 200 do nothing.
                if (shareParams != null) {
                    Log.i("recdebug", "weixin share start");
                    // The platform name comes from the Wechat class of the share library. The
                    // listener only logs the outcome, except for the one error code it forwards as
                    // another message.
                    JShareInterface.share(Wechat.Name, shareParams, new PlatActionListener() {
                        @Override
                        public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
                            Log.i("recdebug", "weixin share onComplete " + action);
                        }

                        @Override
                        public void onError(Platform platform, int action, int errorCode, Throwable error) {
                            Log.i("recdebug", "weixin share onError " + action + " " + errorCode);
                            if (errorCode == 41009) {
                                handler.sendEmptyMessage(-99);
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int action) {
                            Log.i("recdebug", "weixin share onCancel " + action);
                        }
                    });
                }
            } else if (msg.what == 301) {
                // Both tip dialogs can be dismissed with back or by tapping outside. Message 302
                // is scheduled once from onCreateView.
                ZhuanxieVersionUpdateTipsDialog zhuanxieVersionUpdateTipsDialog = new ZhuanxieVersionUpdateTipsDialog(getActivity());
                zhuanxieVersionUpdateTipsDialog.setCancelable(true);
                zhuanxieVersionUpdateTipsDialog.setCanceledOnTouchOutside(true);
                zhuanxieVersionUpdateTipsDialog.show();

            } else if (msg.what == 302) {
                VipAccountUpdateTipsDialog vipAccountUpdateTipsDialog = new VipAccountUpdateTipsDialog(getActivity());
                vipAccountUpdateTipsDialog.setCancelable(true);
                vipAccountUpdateTipsDialog.setCanceledOnTouchOutside(true);
                vipAccountUpdateTipsDialog.show();
            }
        }
    };
    /**
     * Parameters of the most recent share. doShareWeixin replaces them on each call, and handler
     * message 200 reads them.
     */
    private ShareParams shareParams;
    /**
     * Holds the animation of the last row that was bound as recording. onDestroy detaches its
     * callback.
     */
    private AnimationDrawable animationDrawable;


    /**
     * Returns whatever getView last stored for the live session. It stays null until such a row
     * has been bound.
     */
    public RecoedDataEntity getPlayDataEntity() {
        return playDataEntity;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("recdebug", "mainRecordListFg.onActivityResult:" + requestCode + " " + resultCode);
        if (requestCode == 1) {
            if (resultCode == 1) {
                EditRecordDataPwdDialog editRecordDataPwdDialog = new EditRecordDataPwdDialog(getContext(), new EditRecordDataPwdDialog.OnForgetPwdClickListener() {
                    @Override
                    public void onForgetPwdClick() {
                        // Starts verification with request code 1 again, so passing it reopens
                        // this same dialog through onActivityResult.
                        startActivityForResult(new Intent(getContext(), VerifyCodeCheckActivity.class).putExtra("type", 5), 1);
                    }
                });
                editRecordDataPwdDialog.show();
                // Called after show(), which lets the dialog create its views before the
                // forget-password entry is hidden.
                editRecordDataPwdDialog.hideShowForgetPwd();
            }

        } else if (requestCode == 3) {
            if (resultCode == 99) {//代表录音重开
                Log.i("recdebug", "====== requestCode==3 ,resultCode==99 ======");
                // Passing true goes through onEventStartRecordAndSave, which again uses request
                // code 3, so a further result 99 repeats the restart.
                onEventStartRecordAndSave(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container.
        View rootView = getLayoutInflater().inflate(R.layout.fg_main_record_list, container, false);
        penCurrentBatteryText = rootView.findViewById(R.id.tv_pen_current_battery);
        batteryStatusImage = rootView.findViewById(R.id.iv_pen_battery_status);

        noMsgLayout = rootView.findViewById(R.id.layout_no_message);
        lowPowerTipsLayout = rootView.findViewById(R.id.layout_low_power_tips);
        lowPowerTipsCloseImage = rootView.findViewById(R.id.iv_low_power_tips_close);

        listView = rootView.findViewById(R.id.list_view);
        // The adapter's list starts empty. The stored rows are added further down, once all
        // listeners are set.
        adapter = new MainRecordListAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row of the session that is currently playing reopens the player with
                // request code 3, handing over the entity through a static field instead of the
                // intent. Any other row opens the detail screen, behind a password check when the
                // row needs one.
                if (PlayRecordDataDetailActivity.isPlay && adapter.getList().get(position).getSessionId() == PlayRecordDataDetailActivity.stSessionId) {
                    PlayRecordDataDetailActivity.playingRecoedDataEntity = adapter.getList().get(position);
                    startActivityForResult(new Intent(getContext(), PlayRecordDataDetailActivity.class), 3);
                } else {
                    if (adapter.getList().get(position).getNeedEnterPwd()) {
                        // The detail screen opens only from onPass, which runs after the user
                        // enters the password. The captured position is read again at that moment.
                        SetRecordDataPwdDialog setRecordDataPwdDialog = new SetRecordDataPwdDialog(getContext(), new SetRecordDataPwdDialog.OnPwdOkListener() {
                            @Override
                            public void onPass() {
                                // RecordingDataDetail2Activity receives the entity through this
                                // static field; the intent only carries the showEnterDetailTips
                                // flag.
                                RecordingDataDetail2Activity.recoedDataEntity = adapter.getList().get(position);
                                startActivity(new Intent(getContext(), RecordingDataDetail2Activity.class).putExtra("showEnterDetailTips", adapter.getList().get(position).getHasShowEnterDetailTips()));
                            }

                            @Override
                            public void onForgetPwdClick() {
                                startActivityForResult(new Intent(getContext(), VerifyCodeCheckActivity.class).putExtra("type", 5), 1);
                            }
                        });
                        setRecordDataPwdDialog.show();
                    } else {
                        RecordingDataDetail2Activity.recoedDataEntity = adapter.getList().get(position);
                        startActivity(new Intent(getContext(), RecordingDataDetail2Activity.class).putExtra("showEnterDetailTips", adapter.getList().get(position).getHasShowEnterDetailTips()));
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the normal click is not delivered
                // either while playback is running.
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return true;
                }
                longClickIdx = position;
                showListDialog(adapter.getList().get(position).getName());
                return true;
            }
        });
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once. Both flags are set before the reload, so a
                // connected pen is queried for its sessions and the database is read again
                // afterwards.
                swipeRefreshLayout.setRefreshing(false);
                needTransPenRecordFromServer = true;
                needComparePenStorage = true;
                newLoadRecordList(false);
            }
        });

        penBottomTipsLayout = rootView.findViewById(R.id.tv_pen_bottom_tips);
        penBottomTipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With Bluetooth off the user is sent to the enable-Bluetooth tips; otherwise to
                // the pen search screen. The same choice appears in the share dialog's email and
                // save branches.
                if (!PhoneStatusUtils.blueIsEnable(getContext())) {
                    startActivity(new Intent(getContext(), OpenBleTipsActivity.class));
                } else {
                    startActivity(new Intent(getContext(), PenSearchResultActivity.class));
                }

            }
        });
        rootView.findViewById(R.id.iv_title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the batch-delete and search screens is blocked while playback runs, with
                // the same toast as the long press.
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(getContext(), MainDeleteRecordFileLsitActivity.class));

            }
        });

        rootView.findViewById(R.id.layout_search_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(getContext(), PenDataSearchListActivity.class));
            }
        });


        // Fills the list from the database before any pen query, so stored rows show even when no
        // pen is connected. A null or empty result shows the empty-state layout.
        List<RecoedDataEntity> recoedDataEntityList = getStoredRecordDataList();
        if (recoedDataEntityList != null && recoedDataEntityList.size() > 0) {
            adapter.getList().addAll(recoedDataEntityList);
            adapter.notifyDataSetChanged();
            noMsgLayout.setVisibility(View.GONE);
        } else {
            noMsgLayout.setVisibility(View.VISIBLE);
        }
        // Updates the battery and connection views and, if the pen is connected, asks it for its
        // sessions and its recording state.
        onEventBTECollected();

        // The flag is saved before the dialog appears, so the VIP tip is shown only once even if
        // the fragment is recreated. The 1000 ms delay lets the view be attached first.
        if (!SharedPreferenceUtils.getVipAccountUpdateTips(getContext())) {//提示账户升级
            SharedPreferenceUtils.setVipAccountUpdateTips(getContext(), true);
            handler.sendEmptyMessageDelayed(302, 1000);
        }

        return rootView;
    }

    public void setNeedComparePenStorage(boolean needComparePenStorage) {
        this.needComparePenStorage = needComparePenStorage;
    }

    /**
     * Chooses between a pen query and a database reload. Example: pull-to-refresh with the pen
     * connected sets needComparePenStorage, so this call clears it and runs getPenFileList. After
     * the database is updated, message 1 calls back here with false, and the database branch
     * rebuilds the adapter. On the pen path needSmoothToTop is not carried over.
     */
    public void newLoadRecordList(boolean needSmoothToTop) {
        Log.i("recdebug", "------newLoadRecordList-----" + needComparePenStorage);
        if (needComparePenStorage && App.getBleAgent().isBtConnected()) {
            //TODO 比较当前列表数据是否是最新的
            needComparePenStorage = false;
            getPenFileList();
        } else {
            // The list is cleared and refilled in place, because the adapter reads this same list
            // object and notifyDataSetChanged must follow every change to it.
            adapter.getList().clear();
            List<RecoedDataEntity> recoedDataEntityList = getStoredRecordDataList();
            if (recoedDataEntityList != null && recoedDataEntityList.size() > 0) {
                adapter.getList().addAll(recoedDataEntityList);
            }
            if (adapter.getList().size() > 0) {
                noMsgLayout.setVisibility(View.GONE);
            } else {
                noMsgLayout.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();

            // Scrolls to position 0 only when asked, after the data has been swapped in.
            if (needSmoothToTop) {
                listView.smoothScrollToPosition(0);
            }
            if (needTransPenRecordFromServer) {
                needTransPenRecordFromServer = false;
            }
        }
    }

    private void doUploadOfflineFiles() {
        Log.i("recdebug", "====doUploadOfflineFiles====");
    }

    /**
     * Callers check for null as well as empty before using the result.
     */
    private List<RecoedDataEntity> getStoredRecordDataList() {
        Log.i("recdebug", "------getStoredRecordDataList-----");
        return DBManager.getInstance(getContext()).queryRecordDataList(false);
    }

    @Override
    public void onRecUploadSuccessCallSuccess() {
        Log.i("recdebug", "onRecUploadSuccessCallSuccess");
        if (isUploadUserTransTime) {
            isUploadUserTransTime = false;
            RefreshUserTransTimeBean refreshUserTransTimeBean = new RefreshUserTransTimeBean();
            refreshUserTransTimeBean.setNeedRefresh(true);
            EventBus.getDefault().post(refreshUserTransTimeBean);
        } else {
            uploadDataEntity.setNeedUploadToTrans(false);
            DBManager.getInstance(getContext()).updateRecordData(uploadDataEntity);
        }
        handler.sendEmptyMessage(101);
    }

    @Override
    public void onRecUploadSuccessCallFailure(String msg) {
        Log.i("recdebug", "onRecUploadSuccessCallFailure:" + msg);
        Message msgs = new Message();
        msgs.what = 100;
        msgs.obj = msg;
        handler.sendMessage(msgs);
    }

    @Override
    public void onNetworkError() {
        handler.sendEmptyMessage(-1);
    }

    /**
     * Long-press menu: item 0 opens a bottom share sheet with four actions (0 share audio, 1 email
     * audio, 2 share transcript text, 3 save audio), and item 1 opens the delete dialog. Every
     * action reads the row again through longClickIdx when it runs.
     */
    private void showListDialog(String title) {
        final String[] items = {"分享", "删除"};
        AlertDialog.Builder listDialog =
                new AlertDialog.Builder(getContext());
        listDialog.setTitle(title);
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    RecordDataShareDialog recordDataShareDialog = new RecordDataShareDialog(getContext(), new RecordDataShareDialog.OnItemClickListener() {
                        @Override
                        public void onClick(int idx) {
                            // The entity is read when the share option is tapped, not when the
                            // menu opened, so it reflects any list reload that happened in
                            // between.
                            RecoedDataEntity recoedDataEntity = adapter.getList().get(longClickIdx);
                            if (idx == 0) {
                                Log.i("recdebug", "recoedDataEntity.getRecordNatvieStoredPath():" + recoedDataEntity.getRecordNatvieStoredPath());
                                if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {//存储路径为空，先从笔端下载，再发送
                                    // The flag is set before the download starts, because message
                                    // 11 arrives only when the pen transfer ends and must then
                                    // share rather than only show the saved path.
                                    isShare = true;
                                    Toast.makeText(getContext(), "正在同步...", Toast.LENGTH_SHORT).show();
                                    getFileFromPenAndSave(recoedDataEntity.getSessionId(), recoedDataEntity);
                                } else {
                                    // The WAV path is derived from the session id alone, for
                                    // example session 42 becomes rec_42.wav under the app folder.
                                    // A WAV that already exists is reused, and a missing one is
                                    // converted from the stored PCM as 16000 Hz, 1 channel, 16
                                    // bits.
                                    String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                                    File outFile = new File(outfilenamePath);
                                    if (!outFile.exists()) {
                                        RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                                    }
                                    isShare = true;
                                    // The path is posted as message 11 instead of being shared
                                    // directly, so this path and the download path finish through
                                    // the same handler branch.
                                    Message message = new Message();
                                    message.what = 11;
                                    message.obj = outfilenamePath;
                                    handler.sendMessage(message);
                                }
                            } else if (idx == 1) {
                                // Email needs a connected pen. Without one the user is sent to
                                // enable Bluetooth or to search for the pen, and nothing is sent.
                                if (App.getBleAgent().isBtConnected()) {
                                    if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {//存储路径为空，先从笔端下载，再发送
                                        isSendEmail = true;
                                        Toast.makeText(getContext(), "正在同步...", Toast.LENGTH_SHORT).show();
                                        getFileFromPenAndSave(recoedDataEntity.getSessionId(), recoedDataEntity);
                                    } else {
                                        String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                                        File outFile = new File(outfilenamePath);
                                        if (!outFile.exists()) {
                                            RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                                        }
                                        isSendEmail = true;
                                        Message message = new Message();
                                        message.what = 11;
                                        message.obj = outfilenamePath;
                                        handler.sendMessage(message);
                                    }
                                } else {
                                    if (!PhoneStatusUtils.blueIsEnable(getContext())) {
                                        startActivity(new Intent(getContext(), OpenBleTipsActivity.class));
                                    } else {
                                        startActivity(new Intent(getContext(), PenSearchResultActivity.class));
                                    }

                                }
                            } else if (idx == 2) {//转写文本分享
                                // Text sharing needs no pen connection, because it uses only the
                                // stored transcript.
                                doShareTransTxtData();
                            } else if (idx == 3) {//保存音频文件

                                // Saving leaves both isShare and isSendEmail false, so message 11
                                // only reports the WAV path in a toast.
                                if (App.getBleAgent().isBtConnected()) {
                                    if (TextUtils.isEmpty(recoedDataEntity.getRecordNatvieStoredPath())) {//存储路径为空，先从笔端下载
                                        Toast.makeText(getContext(), "正在同步...", Toast.LENGTH_SHORT).show();
                                        getFileFromPenAndSave(recoedDataEntity.getSessionId(), recoedDataEntity);
                                    } else {
                                        String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                                        File outFile = new File(outfilenamePath);
                                        if (!outFile.exists()) {
                                            RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                                        }
                                        Message message = new Message();
                                        message.what = 11;
                                        message.obj = outfilenamePath;
                                        handler.sendMessage(message);
                                    }
                                } else {
                                    if (!PhoneStatusUtils.blueIsEnable(getContext())) {
                                        startActivity(new Intent(getContext(), OpenBleTipsActivity.class));
                                    } else {
                                        startActivity(new Intent(getContext(), PenSearchResultActivity.class));
                                    }
                                }
                            }
                        }
                    });


                    // Places the share sheet at the bottom and stretches it to the full screen
                    // width. The decor padding is removed and a minimum width equal to the display
                    // width is set, so the sheet reaches both edges.
                    Window dialogWindow = recordDataShareDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    lp.horizontalMargin = 0.0f;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
                    //设置宽度

                    recordDataShareDialog.show();
                } else {//删除
                    // The dialog opens with the last choice about also deleting from the pen, and
                    // that choice is saved again in App.needDeletePenFile when the user confirms.
                    DeleteRecordDataDialog deleteRecordDataDialog = new DeleteRecordDataDialog(getContext(), App.needDeletePenFile, new DeleteRecordDataDialog.OnDeleteClickListener() {
                        @Override
                        public void onClick(boolean isDeletePenFile) {
                            App.needDeletePenFile = isDeletePenFile;
                            RecoedDataEntity recoedDataEntity = adapter.getList().get(longClickIdx);
                            // The row is moved to the recycle station, not removed. The edit time
                            // is stored as a millisecond string and marks when it entered the
                            // recycle station.
                            recoedDataEntity.setIsInRecycleStation(true);
                            recoedDataEntity.setEditTime(System.currentTimeMillis() + "");//进入回收站的编辑时间
                            DBManager.getInstance(getContext()).updateRecordData(recoedDataEntity);
                            if (isDeletePenFile) {//drop the record data from pen
                                // The delete request to the pen runs without waiting, and its
                                // response is only logged. The local list is refreshed at once
                                // whatever the pen answers.
                                App.getBleAgent().syncFileDel(recoedDataEntity.getSessionId(), new AgentCallback.OnRequest() {

                                    public void onCallback(boolean isSuccess) {
                                    }
                                }, new AgentCallback.OnResponse<SyncRecFileDelRsp>() {
                                    @Override
                                    public void onCallback(SyncRecFileDelRsp syncRecFileDelRsp) {
                                        Log.i("recdebug", "syncFileDel:" + syncRecFileDelRsp.toString());
                                    }
                                });
                            }
                            Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            newLoadRecordList(false);

                            // The new recycle-station count is read from the database after the
                            // update above, so the posted event already includes this row.
                            RefreshRecycleStationItemCountBean refreshRecycleStationItemCountBean = new RefreshRecycleStationItemCountBean(DBManager.getInstance(getContext()).getRecycleDataCount());
                            EventBus.getDefault().post(refreshRecycleStationItemCountBean);

                        }
                    });
                    deleteRecordDataDialog.show();
                }

            }
        });
        listDialog.show();
    }

    /**
     * Asks the pen for its recorded sessions and writes each one to the database. It does nothing
     * while playback runs. When the response arrives, message 1 reloads the list.
     */
    private void getPenFileList() {
        Log.i("recdebug", "=getPenFileList.isPlay====" + PlayRecordDataDetailActivity.isPlay);
        if (PlayRecordDataDetailActivity.isPlay) return;
        App.getBleAgent().getRecSessions(0, new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("recdebug", "=getRecSessions====" + b);
            }
        }, new AgentCallback.OnResponse<GetRecSessionsRsp>() {
            @Override
            public void onCallback(GetRecSessionsRsp getRecSessionsRsp) {
                Log.i("recdebug", "penRecTotals:" + getRecSessionsRsp.getTotals());
                // Names are formatted in GMT+0 from the session id taken as Unix seconds, so the
                // same session gets the same name whatever the phone's time zone is.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                for (BleFile bleFile : getRecSessionsRsp.getFileList()) {
                    // Sessions are matched by id, and only the first stored match is updated.
                    List<RecoedDataEntity> recoedDataEntityList = DBManager.getInstance(getContext()).searchRecordDataBySessioinId(bleFile.getSessionId());
                    if (recoedDataEntityList == null || recoedDataEntityList.size() <= 0) {
                        Log.i("recdebug", "new file");
                        RecoedDataEntity recoedDataEntity = new RecoedDataEntity();
                        recoedDataEntity.setSessionId(bleFile.getSessionId());
                        recoedDataEntity.setCreateTime(System.currentTimeMillis() + "");
                        // The multiplier 1000L turns seconds into the milliseconds that Date
                        // expects and keeps the product in long arithmetic.
                        recoedDataEntity.setName(sdf.format(new Date(bleFile.getSessionId() * 1000L)));
                        recoedDataEntity.setDataSize(bleFile.getFileSize() + "");
                        recoedDataEntity.setRecordLength(BleFile.calculateDuration(bleFile.getFileSize(), 1, true, false) + "");
                        // New pen sessions get the red-dot flag and are marked for upload. The
                        // native path stays empty, so sharing one later downloads it from the pen
                        // first.
                        recoedDataEntity.setHasShowEnterDetailTips(true);
                        recoedDataEntity.setNeedUploadToTrans(true);
                        DBManager.getInstance(getContext()).insertRecordData(recoedDataEntity);
                    } else {
                        RecoedDataEntity recoedDataEntity = recoedDataEntityList.get(0);
                        // For sessions already stored, only the size and the duration derived from
                        // it are refreshed. The name, password, transcript and recycle flag stay
                        // as they are.
                        recoedDataEntity.setDataSize(bleFile.getFileSize() + "");
                        recoedDataEntity.setRecordLength(BleFile.calculateDuration(bleFile.getFileSize(), 1, true, false) + "");
                        DBManager.getInstance(getContext()).updateRecordData(recoedDataEntity);
                    }
                }

                handler.sendEmptyMessage(1);

            }
        });
    }

    /**
     * Keeps the header in step with the pen connection. When connected it hides the connect hint,
     * shows the clamped battery level, pulls the session list and queries the pen's state. When
     * disconnected it hides the battery views and finishes any live recording through
     * onEventStopRecordAndSave.
     */
    public void onEventBTECollected() {
        Log.i("recdebug", "=====mainRecordListFg onEventBTECollected=====");
        setLowPowerTips();
        if (App.getBleAgent() != null && App.getBleAgent().isBtConnected()) {
            penBottomTipsLayout.setVisibility(View.GONE);
            if (App.getBleAgent() != null && App.getBleAgent().getBatteryLevel() > 0) {
                penCurrentBatteryText.setVisibility(View.VISIBLE);
                // The level is capped at 100, so a report of 120 shows "100%". A level of 0 or
                // below takes the other branch and hides the battery views.
                penCurrentBatteryText.setText((App.getBleAgent().getBatteryLevel() <= 100 ? App.getBleAgent().getBatteryLevel() : 100) + "%");
                batteryStatusImage.setVisibility(View.VISIBLE);
            } else {
                penCurrentBatteryText.setVisibility(View.INVISIBLE);
                batteryStatusImage.setVisibility(View.INVISIBLE);
            }
            needTransPenRecordFromServer = true;
            getPenFileList();
            // If the pen reports RECORDING, startRecord(1) is sent and the player opens with the
            // start position and session id from the reply. If it reports NONE, stopRecord is
            // sent, but only for some firmware versions.
            App.getBleAgent().getState(new AgentCallback.OnRequest() {
                @Override
                public void onCallback(boolean b) {
                    Log.i("recdebug", "===getState===" + b);
                }
            }, new AgentCallback.OnResponse<GetStateRsp>() {
                @Override
                public void onCallback(GetStateRsp getStateRsp) {
                    if (getStateRsp.getState() == Constants.DeviceStatus.RECORDING) {
                        //调用开始同步
                        App.getBleAgent().startRecord(1, new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean b) {
                                Log.i("recdebug", "===getState startRecord onCallback===" + b);
                            }
                        }, new AgentCallback.OnResponse<RecordStartRsp>() {
                            @Override
                            public void onCallback(RecordStartRsp recordStartRsp) {
                                Log.i("recdebug", "===getState startRecord===");
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isPenRecording", true);
                                // These extras let the player resume a recording that the pen
                                // started on its own. Request code 3 routes the player's result
                                // back to onActivityResult.
                                bundle.putLong("recordStartPos", recordStartRsp.getStart());
                                bundle.putLong("sessionId", recordStartRsp.getSessionId());
                                startActivityForResult(new Intent(getActivity(), PlayRecordDataDetailActivity.class).putExtras(bundle), 3);
                            }
                        });
                    } else if (getStateRsp.getState() == Constants.DeviceStatus.NONE) {//未录音时，按笔端版本强制结束录音
                        // The version name is parsed after its first character. "x1005" gives 1005
                        // and "x0034" gives 34, and both lead to stopRecord. "x1001" gives 1001,
                        // and a name that cannot be parsed leaves 0; neither sends it.
                        String penVersionName = App.getBleAgent().getCurrentConnectedDevice().getVersionName();
                        int tellaDorVseriosn = 0;
                        if (!TextUtils.isEmpty(penVersionName)) {
                            try {
                                tellaDorVseriosn = Integer.parseInt(penVersionName.substring(1, penVersionName.length()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (tellaDorVseriosn > 1002 || (tellaDorVseriosn < 1000 && tellaDorVseriosn > 33)) {
                            App.getBleAgent().stopRecord(new AgentCallback.OnRequest() {
                                @Override
                                public void onCallback(boolean b) {
                                    Log.d("recdebug", "MainRecordFg.onCallback.stopRecord:" + b);
                                }
                            }, new AgentCallback.OnResponse<RecordStopRsp>() {
                                @Override
                                public void onCallback(RecordStopRsp recordStopRsp) {
                                    Log.d("recdebug", "MainRecordFg.onEventBTECollected.stopRecord:" + recordStopRsp.isFileExist());
                                }
                            });
                        }

                    }
                }
            });


        } else {
            // On disconnect the connect hint returns and the battery views are hidden, then any
            // live recording is saved and its static state reset.
            penBottomTipsLayout.setVisibility(View.VISIBLE);
            penCurrentBatteryText.setVisibility(View.INVISIBLE);
            batteryStatusImage.setVisibility(View.INVISIBLE);
            onEventStopRecordAndSave();
        }
    }

    /**
     * Opens the player with request code 3. needStartRecord tells it whether to begin a new
     * recording, and its result 99 comes back here through onActivityResult.
     */
    public void onEventStartRecordAndSave(boolean needStartRecord) {
        Log.i("recdebug", "===onEventStartRecordAndSave===");
        Bundle bundle = new Bundle();
        bundle.putBoolean("needStartRecord", needStartRecord);
        startActivityForResult(new Intent(getActivity(), PlayRecordDataDetailActivity.class).putExtras(bundle), 3);
    }

    /**
     * Runs only if a live session id is set and a row with that id is in the adapter list. If no
     * row matches, the static player state stays as it is.
     */
    public void onEventStopRecordAndSave() {
        Log.i("recdebug", "===onEventStopRecordAndSave===");
        if (PlayRecordDataDetailActivity.stSessionId > 0) {
            //停止录音，保存该录音数据
            for (RecoedDataEntity dataEntity : adapter.getList()) {
                if (dataEntity.getSessionId() == PlayRecordDataDetailActivity.stSessionId) {
                    Log.i("recdebug", "===onEventStopRecordAndSave has found===" + dataEntity.getSessionId());
                    // When transcription started during this session, the used time is uploaded
                    // before the state is reset, because the reset below clears isZhuanxieBegin.
                    if (PlayRecordDataDetailActivity.isZhuanxieBegin) {
                        doUploadUserUsedTime();
                    }
                    Log.i("recdebug", "===dataEntity.getTransContent()===" + dataEntity.getTransContent());
                    // When the transcript is a JSON array, the live text is appended to its last
                    // segment, and that segment's end time is set to countDownTimer. Example:
                    // [{"content":"ab"}] with transStr "cd" becomes a last segment with content
                    // "abcd". Plain-text transcripts are left unchanged.
                    if (!TextUtils.isEmpty(dataEntity.getTransContent()) && dataEntity.getTransContent().startsWith("[") && dataEntity.getTransContent().endsWith("]")) {
                        List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(dataEntity.getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
                        }.getType());
                        if (recordTransDataList.size() > 0 && !TextUtils.isEmpty(PlayRecordDataDetailActivity.transStr)) {
                            recordTransDataList.get(recordTransDataList.size() - 1).setContent(recordTransDataList.get(recordTransDataList.size() - 1).getContent() + PlayRecordDataDetailActivity.transStr);
                            recordTransDataList.get(recordTransDataList.size() - 1).setTransEdTime(PlayRecordDataDetailActivity.countDownTimer);
                            dataEntity.setTransContent(App.getGson().toJson(recordTransDataList));
                        }
                    }
                    dataEntity.setEditTime(System.currentTimeMillis() + "");
                    DBManager.getInstance(getContext()).updateRecordData(dataEntity);
                    // Clearing the shared player state stops the adapter from showing this row as
                    // recording, and lets clicks and long presses work again.
                    PlayRecordDataDetailActivity.transStr = "";
                    PlayRecordDataDetailActivity.recordTransDataList.clear();
                    PlayRecordDataDetailActivity.stSessionId = 0;
                    PlayRecordDataDetailActivity.isPlay = false;
                    PlayRecordDataDetailActivity.isCountDownTimerStart = false;
                    PlayRecordDataDetailActivity.isZhuanxieBegin = false;
                    // The reload that follows compares with the pen first, if it is still
                    // connected, so the finished session's size and duration are refreshed.
                    needComparePenStorage = true;
                    newLoadRecordList(false);
                    // Session ids are matched once, and the loop stops after the first row is
                    // saved.
                    break;
                }
            }
        }

    }

    public void onEventRefreshOfflineTrans() {
        Log.i("recdebug", "===MainRecordListFg onEventRefreshOfflineTrans no use===");
    }


    /**
     * Rebinding all rows refreshes the countdown shown in the live row's title.
     */
    public void onEventRefreshCountTime(RefreshCountDownTimeBean refreshCountDownTimeBean) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The shown level is capped at 100. Below 20 the low-power banner appears only while the pen
     * is connected, and its close button hides it. At 20 or above this method leaves the banner as
     * it is.
     */
    public void onEventUpdateBatteryLevel(int batLevel) {

        penCurrentBatteryText.setVisibility(View.VISIBLE);
        penCurrentBatteryText.setText((batLevel <= 100 ? batLevel : 100) + "%");

        if (batLevel < 20) {
            if (App.getBleAgent().isBtConnected()) {
                lowPowerTipsLayout.setVisibility(View.VISIBLE);
                lowPowerTipsCloseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lowPowerTipsLayout.setVisibility(View.GONE);
                    }
                });
            } else {
                lowPowerTipsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the pen connected, the banner is hidden when the level is above 20 and shown at 20 or
     * below, with a close button. With no connection it is hidden.
     */
    public void setLowPowerTips() {
        Log.i("recdebug", "===MainRecordListFg setLowPowerTips===");
        if (App.getBleAgent().isBtConnected()) {
            if (App.getBleAgent().getBatteryLevel() > 20) {
                lowPowerTipsLayout.setVisibility(View.GONE);
            } else {
                if (App.getBleAgent().isBtConnected()) {
                    lowPowerTipsLayout.setVisibility(View.VISIBLE);
                    lowPowerTipsCloseImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lowPowerTipsLayout.setVisibility(View.GONE);
                        }
                    });
                } else {
                    lowPowerTipsLayout.setVisibility(View.GONE);
                }
            }
        } else {
            lowPowerTipsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inner adapter that reads and changes the fragment's fields. getView sets playDataEntity and
     * animationDrawable while binding. The fragment changes the list directly through getList and
     * then calls notifyDataSetChanged.
     */
    private class MainRecordListAdapter extends BaseAdapter {

        private Context context = null;

        private List<RecoedDataEntity> list = new ArrayList<>();
        private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

        public MainRecordListAdapter(Context context) {
            this.context = context;
        }

        public List<RecoedDataEntity> getList() {
            return list;
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, not the session id, so it changes when rows move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as it is, so every view below is set in both branches
            // to overwrite the previous row's state.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_main_record_list_view, null);
            }
            TextView titleText = convertView.findViewById(R.id.tv_item_name);
            TextView contentText = convertView.findViewById(R.id.tv_item_content);
            TextView dateSizeText = convertView.findViewById(R.id.tv_item_date_size);
            ImageView lockImage = convertView.findViewById(R.id.iv_lock);
            ImageView recordingImage = convertView.findViewById(R.id.iv_recording_anim);
            ImageView redPointImage = convertView.findViewById(R.id.iv_red_point);
            ProgressBar bar = convertView.findViewById(R.id.progressBar);
            ImageView addrImage = convertView.findViewById(R.id.iv_address);
            TextView addrText = convertView.findViewById(R.id.et_address);

            // The location icon and text are made invisible rather than gone when there is no area
            // name, so rows keep the same layout.
            if (TextUtils.isEmpty(list.get(position).getRecAoiName())) {//无定位信息
                addrImage.setVisibility(View.INVISIBLE);
                addrText.setVisibility(View.INVISIBLE);

            } else {
                addrImage.setVisibility(View.VISIBLE);
                addrText.setVisibility(View.VISIBLE);
                addrText.setText(list.get(position).getRecAoiName());
            }

            titleText.setText(list.get(position).getName());

            // Only the live session's row shows the animation. Its title is replaced by a
            // recording label with the formatted countdown, and the entity is stored in
            // playDataEntity.
            if (PlayRecordDataDetailActivity.stSessionId > 0 && list.get(position).getSessionId() == PlayRecordDataDetailActivity.stSessionId) {
                playDataEntity = list.get(position);
                Log.i("recdebug", "list adapter sessionid:" + PlayRecordDataDetailActivity.stSessionId);
                recordingImage.setVisibility(View.VISIBLE);
                // Each binding of the live row replaces this reference, so onDestroy releases only
                // the last drawable started.
                animationDrawable = (AnimationDrawable) recordingImage.getBackground();
                animationDrawable.start();
                titleText.setText("录音中 " + TimeFormatUtils.formatCountDownTimeDuration(PlayRecordDataDetailActivity.countDownTimer));
            } else {
                recordingImage.setVisibility(View.GONE);
            }

            if (list.get(position).getNeedEnterPwd()) {
                lockImage.setVisibility(View.VISIBLE);
            } else {
                lockImage.setVisibility(View.GONE);
            }

            // The red dot follows the entity's flag, which getPenFileList sets to true for newly
            // found sessions.
            if (list.get(position).getHasShowEnterDetailTips()) {
                redPointImage.setVisibility(View.VISIBLE);
            } else {
                redPointImage.setVisibility(View.GONE);
            }


            // Preview text: a JSON array transcript is shown as its segment contents joined in
            // order, and any other text is shown as stored. Both are cut to 50 characters.
            // Example: segments "Hello " and "world" give "Hello world", and an 80-character text
            // keeps its first 50.
            String transStr = list.get(position).getTransContent();
            if (!TextUtils.isEmpty(transStr)) {
                if (transStr.startsWith("[") && transStr.endsWith("]")) {
                    List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(transStr, new TypeToken<List<RecordTransDataBean>>() {
                    }.getType());
                    StringBuffer sb = new StringBuffer();
                    for (RecordTransDataBean dataBean : recordTransDataList) {
                        if (!TextUtils.isEmpty(dataBean.getContent())) {
                            sb.append(dataBean.getContent());
                        }
                    }
                    if (sb.length() > 0) {
                        transStr = sb.toString();
                    } else {
                        transStr = "";
                    }
                }
                if (transStr.length() > 50) {
                    transStr = transStr.substring(0, 50);
                }
                contentText.setText(transStr);
            } else {
                contentText.setText("");
            }


            // Duration and size are joined with a space. The field is hidden only when both parts
            // format to empty strings, which leaves a single space that trims to nothing.
            String dateSizeStr = FileUtils.longTimeToString(list.get(position).getRecordLength()) + " " + FileUtils.formetFileSize(list.get(position).getDataSize());

            if (!TextUtils.isEmpty(dateSizeStr.trim())) {
                dateSizeText.setVisibility(View.VISIBLE);
                dateSizeText.setText(dateSizeStr);
            } else {
                dateSizeText.setVisibility(View.GONE);
            }


            return convertView;
        }

    }

    /**
     * Downloads one session from the pen into rec_<id>.pcm. The previous stream is closed first,
     * and the file is opened for overwrite. syncFileStart then reports a header (status 2 posts
     * message -11) and a tail (saves the path, makes the WAV, posts message 11). Decoded PCM
     * chunks are written to fos, and the finish callback closes it.
     */
    private void getFileFromPenAndSave(long sessionid, RecoedDataEntity recoedDataEntity) {
        Log.v("recdebug", "sessionId:" + sessionid);
        String filenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + sessionid + ".pcm";
        File fileDist = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
        Log.i("recdebug", "fileDist:" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen");
        if (!fileDist.exists()) {
            // The folder is created before the stream is opened, since FileOutputStream cannot
            // create missing parent folders.
            fileDist.mkdirs();
        }
        closeFos();
        try {
            File file = new File(filenamePath);
            // Opened without append, so downloading the same session again replaces an existing
            // PCM file. fos holds the stream of the single active download, and a new call
            // closes and replaces it.
            fos = new FileOutputStream(file, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the file cannot be opened, both action flags are cleared so a later message 11
            // only shows a saved-path toast.
            isShare = false;
            isSendEmail = false;
            return;
        }
        App.getBleAgent().syncFileStart(sessionid, 0, 0, new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("recdebug", "getMbleAgaent:" + b);
            }
        }, new AgentCallback.OnResponse<SyncFileHeadRsp>() {
            @Override
            public void onCallback(SyncFileHeadRsp syncFileHeadRsp) {
                // On status 2 the stream is closed before the message is posted, and message -11
                // clears the row's upload flag.
                if (syncFileHeadRsp.getStatus() == 2) {
                    closeFos();
                    Message message = new Message();
                    message.what = -11;
                    message.obj = recoedDataEntity;
                    handler.sendMessage(message);
                }
            }
        }, new AgentCallback.OnResponse<SyncFileTailRsp>() {
            @Override
            public void onCallback(SyncFileTailRsp syncFileTailRsp) {
                // The PCM path is saved on the entity and in the database, so later shares of this
                // row convert locally instead of downloading again.
                recoedDataEntity.setRecordNatvieStoredPath(filenamePath);
                DBManager.getInstance(getContext()).updateRecordData(recoedDataEntity);
                String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + recoedDataEntity.getSessionId() + ".wav";
                File outFile = new File(outfilenamePath);
                // An existing WAV for the session is kept as it is, and only a missing one is
                // converted from the PCM just saved.
                if (!outFile.exists()) {
                    RecordUtils.convertPcm2Wav(recoedDataEntity.getRecordNatvieStoredPath(), outfilenamePath, 16000, 1, 16);
                }
                Message message = new Message();
                message.what = 11;
                message.obj = outfilenamePath;
                handler.sendMessage(message);

            }
        }, VoiceDataCreatorFactory.newOpusToPcm().setProcessDataCallBack(new IVoiceData<short[]>() {
            @Override
            public void receiveVoiceData(short[] pcmData, long timeStamp) {
                // Once closeFos has run, fos is null, so chunks that arrive afterwards are dropped
                // instead of written to a closed stream.
                if (fos != null) {
                    try {
                        // The decoder hands over 16-bit samples, which are turned into bytes
                        // before being appended to the PCM file.
                        byte[] bytes = FileUtils.shortToBytes(pcmData);
                        fos.write(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).setFinishCallBack(new ICallback.FinishCallback() {
            @Override
            public void finish(int i) {
                closeFos();
            }
        }));
    }


    /**
     * Closes fos and sets it to null. A second call does nothing, so the header and finish
     * callbacks may both call it.
     */
    private void closeFos() {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fos = null;
        }
    }

    //分享
    private void doSendEamil(String filenamePath, String content) {
        // Shares the WAV through the system chooser. The file is exposed through a FileProvider
        // content URI, and FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
        if (TextUtils.isEmpty(filenamePath)) return;
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        final File file = new File(filenamePath);
        email.setType("application/octet-stream");
        email.putExtra(Intent.EXTRA_TEXT, content);
        email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.bralalio.ai.tellador.fileProvider", file));
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
    }

    private void doShareWeixin(String filenamePath) {
        Log.d("recdebug", "doShareWeixin filenamePath:" + filenamePath);
        // A new ShareParams is built for each share, with the file path and the long-pressed row's
        // name as title. Share type 7 is passed to the share library as is.
        shareParams = new ShareParams();
        shareParams.setShareType(7);
        shareParams.setFilePath(filenamePath);
        shareParams.setTitle(adapter.getList().get(longClickIdx).getName());

        // If the app is already authorized, message 200 is posted at once. Otherwise authorization
        // is requested and message 200 is posted only when it completes; on error or cancel
        // nothing is shared.
        if (JShareInterface.isAuthorize(Wechat.Name)) {
            handler.sendEmptyMessage(200);
        } else {
            Log.d("recdebug", "JShareInterface.authorize");
            JShareInterface.authorize(Wechat.Name, new AuthListener() {
                @Override
                public void onComplete(Platform platform, int i, BaseResponseInfo baseResponseInfo) {
                    Log.d("recdebug", "JShareInterface.authorize.onComplete");
                    handler.sendEmptyMessage(200);
                }

                @Override
                public void onError(Platform platform, int i, int i1, Throwable throwable) {
                    Log.d("recdebug", "JShareInterface.authorize.onError");
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    Log.d("recdebug", "JShareInterface.authorize.onCancel");
                }
            });
        }
    }

    //转写文本分享
    private void doShareTransTxtData() {
        // A JSON array transcript is exported as its segment contents joined in order, and any
        // other text as stored. Both go into rec_<id>.txt, which is then shared through
        // doShareWeixin. An empty result shows a toast and shares nothing.
        if (!TextUtils.isEmpty(adapter.getList().get(longClickIdx).getTransContent()) && adapter.getList().get(longClickIdx).getTransContent().startsWith("[") && adapter.getList().get(longClickIdx).getTransContent().endsWith("]")) {
            List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(adapter.getList().get(longClickIdx).getTransContent(), new TypeToken<List<RecordTransDataBean>>() {
            }.getType());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < recordTransDataList.size(); i++) {
                if (!TextUtils.isEmpty(recordTransDataList.get(i).getContent())) {
                    sb.append(recordTransDataList.get(i).getContent());
                }
            }
            String transStr = sb.toString();
            if (TextUtils.isEmpty(transStr)) {
                Toast.makeText(getContext(), "转写内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + adapter.getList().get(longClickIdx).getSessionId() + ".txt";
            File outFile = new File(outfilenamePath);
            // An existing export for the session is deleted first, so the file holds only the
            // current text.
            if (outFile.exists()) {
                outFile.delete();
            }
            FileUtils.writeToTxt(transStr, outFile);
            doShareWeixin(outfilenamePath);
        } else {
            if (TextUtils.isEmpty(adapter.getList().get(longClickIdx).getTransContent())) {
                Toast.makeText(getContext(), "转写内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String outfilenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen/rec_" + adapter.getList().get(longClickIdx).getSessionId() + ".txt";
            File outFile = new File(outfilenamePath);
            if (outFile.exists()) {
                outFile.delete();
            }
            FileUtils.writeToTxt(adapter.getList().get(longClickIdx).getTransContent(), outFile);
            doShareWeixin(outfilenamePath);
        }
    }


    @Override
    public void onDestroy() {
        // The drawable's callback is cleared so it no longer keeps a reference to the row view,
        // whether or not a recording row was ever bound.
        super.onDestroy();
        if (animationDrawable != null) {
            animationDrawable.setCallback(null);
            animationDrawable = null;
        }
    }

    /**
     * The used time is transEndTime minus transStartTime, for example 61000 - 1000 = 60000, and it
     * is uploaded only when positive and a device is chosen. isUploadUserTransTime is set so the
     * success callback posts the refresh event. The start is moved up to the end, so a repeated
     * call without new time sends nothing.
     */
    private void doUploadUserUsedTime() {
        Log.i("recdebug", "-----PlayRecordDataDetailActivity.transEndTime:" + PlayRecordDataDetailActivity.transEndTime);
        Log.i("recdebug", "-----PlayRecordDataDetailActivity.transStartTime:" + PlayRecordDataDetailActivity.transStartTime);
        long usedTime = PlayRecordDataDetailActivity.transEndTime - PlayRecordDataDetailActivity.transStartTime;//转写用时
        if (usedTime > 0 && App.currChooseBleDevice != null) {
            Log.i("recdebug", "-----doUploadUserUsedTime.usedTime:" + usedTime);
            // The upload key is the user id and the current milliseconds joined by an underscore,
            // so each call produces a new key.
            String ossUrl = App.getUserInfoData(getContext()).getId() + "_" + System.currentTimeMillis();
            Log.i("recdebug", "doUploadUserUsedTime ossUrl:" + ossUrl);
            RecUploadSuccessCallRequest recUploadSuccessCallRequest = new RecUploadSuccessCallRequest();
            recUploadSuccessCallRequest.setOssUri(ossUrl);
            recUploadSuccessCallRequest.setSn(App.currChooseBleDevice.getSerialNumber());
            recUploadSuccessCallRequest.setType(1);
            Log.i("recdebug", "usedTime:" + usedTime);
            recUploadSuccessCallRequest.setUsed(usedTime);
            isUploadUserTransTime = true;
            HttpUtils.doPostAuth(getContext(), HttpConstants.URL_REC_UPLOAD_SUCCESS_CALL, recUploadSuccessCallRequest, this);

            PlayRecordDataDetailActivity.transStartTime = PlayRecordDataDetailActivity.transEndTime;
        }

    }
}
