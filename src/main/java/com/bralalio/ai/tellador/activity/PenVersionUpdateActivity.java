/*
 * Drives a firmware update for the pen connected over Bluetooth. The server's version data in App
 * decides whether the update controls appear. The start button checks battery and pen storage,
 * then either pushes an already-downloaded .BIN file or fetches it through DownloadManager first.
 * The download receiver, the SDK state query and the OTA push listener all report back by posting
 * numbered messages to one main-thread Handler, which updates the UI and holds the flags
 * isDoingOTA, canTryAgain and installStarted. While a push runs, leaving asks for confirmation and
 * interrupts the push; when installation begins the activity returns result code 2 and closes.
 */
package com.bralalio.ai.tellador.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.eventbean.RefreshStartAutoConnectBleBean;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class PenVersionUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.bralalio.ai.tellador.R.layout.activity_pen_version_update);
        // Keeps the screen awake for as long as this page is open, which covers the whole
        // Bluetooth transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        init();
    }

    private TextView xieyiText;
    private TextView yinsiText;
    private TextView updateText;
    private ProgressBar progressBar;
    private Button startBtn;
    /**
     * Time the last progress message was posted; otaPushProgress uses it to post at most one
     * progress refresh every 3000 ms.
     */
    private long lastTime;
    /**
     * Receiver registered by downloadApk; it stays null when no download was started, which is why
     * onDestroy checks it before unregistering.
     */
    private DownloadBroadcast mDownloadBroadcast;
    /**
     * Latest push percentage, truncated to int by otaPushProgress and read by messages 10 and 13.
     */
    private int updateProgress;
    /**
     * Target .BIN file in the app's external Downloads folder, named after the server's version;
     * set when the upgrade is confirmed and reused by retries and by the download receiver.
     */
    private File downloadFile;
    /**
     * Allows one pending retry: otaPushError clears it when it schedules message 12, and message
     * 12 sets it again when the retry runs.
     */
    private boolean canTryAgain = true;
    /**
     * Set by message 13 when a push starts and cleared when the user confirms leaving; it turns on
     * the exit confirmation and decides whether message 12 retries or interrupts.
     */
    private boolean isDoingOTA = false;
    /**
     * Makes message 11 act only once, because both a 100% progress report and otaPushFinish post
     * it.
     */
    private boolean installStarted = false;
    /**
     * Created on the main thread along with the activity, so every message below runs on the UI
     * thread even when posted from SDK or broadcast callbacks. Codes: 1 show update controls, 10
     * progress, 11 install started, 12 retry after error, 13 push started, 14 file missing, 15
     * leave, 16 pen on USB, 21 reconnect check.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Re-checks the server response before showing the update controls, the version
                // text and the red dot; init posts this code only after the same check plus a null
                // check on the response.
                if (App.penVersionResponseBean.getData().isUpdated() && App.penVersionResponseBean.getData().getVersionInfo() != null) {
                    //发现新版本
                    updateText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    startBtn.setVisibility(View.VISIBLE);
                    TextView tv = findViewById(com.bralalio.ai.tellador.R.id.tv_pen_version_num);
                    tv.setText("发现新的固件版本");
                    findViewById(com.bralalio.ai.tellador.R.id.iv_version_red_point).setVisibility(View.VISIBLE);
                }
            }else if(msg.what==10){
                progressBar.setProgress(updateProgress);
                startBtn.setText("正在同步到录音笔"+updateProgress+"%");
            } else if (msg.what == 11) {
                if (installStarted) return;
                installStarted = true;
                startBtn.setText("安装中，成功后录音笔自动重启");
                // Keeps the install text on screen for 1.5 s before message 15 closes the page.
                handler.sendEmptyMessageDelayed(15, 1500);
            } else if (msg.what == 12) {
                //升级中则重试，否则中断推送
                if (isDoingOTA) {
                    // Re-arms canTryAgain before pushing the same file again, so a later error can
                    // schedule another retry; the push restarts only if the pen is still
                    // connected.
                    canTryAgain = true;
                    if (App.getBleAgent().isBtConnected())
                        doUpdatePenVersion(downloadFile.getAbsolutePath(), App.getBleAgent().getCurrentConnectedDevice().getVersionName(), App.penVersionResponseBean.getData().getVersionInfo().getVersionName());

                } else {
                    // With no push active, the error is answered by stopping the SDK's push
                    // instead of retrying.
                    if (App.getBleAgent().isBtConnected())
                        App.getBleAgent().interruptFotaPush();
                }
            } else if (msg.what == 13) {
                // From here on, leaving the page needs confirmation and push errors lead to
                // retries.
                isDoingOTA = true;
                startBtn.setText("正在同步到录音笔");
                progressBar.setProgress(updateProgress);
            } else if (msg.what == 14) {
                Toast.makeText(getApplicationContext(), "安装失败，固件文件不存在", Toast.LENGTH_SHORT).show();
            }else if (msg.what == 15) {
                // onDestroy only unregisters the receiver, so this queued message still runs 60 s
                // after finish(); result code 2 tells the caller that installation has begun.
                handler.sendEmptyMessageDelayed(21,1000*60);
                setResult(2);
                finish();
            }else if (msg.what == 16) {
                Toast.makeText(getApplicationContext(), "录音笔连接电脑，无法升级", Toast.LENGTH_SHORT).show();
            }else if (msg.what == 21) {//60s超时
                // The install text says the pen restarts on success; if it is still not connected
                // after the 60 s, a toast asks to reconnect and an event asks listeners to restart
                // automatic Bluetooth connection.
                if(!App.getBleAgent().isBtConnected()) {
                    Toast.makeText(getApplicationContext(), "重新连接录音笔", Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new RefreshStartAutoConnectBleBean());
                }
            }
        }
    };

    private void init() {
        xieyiText = findViewById(R.id.tv_xieyi);
        yinsiText = findViewById(R.id.tv_yinsi);
        updateText = findViewById(R.id.tv_update_tips);
        progressBar = findViewById(R.id.progress_bar);
        startBtn = findViewById(R.id.btn_start);

        // Underlines the two link texts, whose clicks open the HttpConstants document URLs through
        // ACTION_VIEW.
        xieyiText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        yinsiText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        xieyiText.getPaint().setAntiAlias(true);
        yinsiText.getPaint().setAntiAlias(true);
        xieyiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(HttpConstants.URL_USER_AGREEMENT_DOC);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        yinsiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(HttpConstants.URL_PRIVACY_DOC);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // The on-screen back arrow uses the same confirmation as onBackPressed: during a push,
        // confirming clears isDoingOTA, interrupts the push and closes.
        findViewById(com.bralalio.ai.tellador.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoingOTA) {
                    CommonAlertDialog commonAlertDialog = new CommonAlertDialog(PenVersionUpdateActivity.this, "", "退出将会取消固件升级，确定退出吗？", new CommonAlertDialog.OnOKClickListener() {
                        @Override
                        public void onClick() {
                            isDoingOTA = false;
                            App.getBleAgent().interruptFotaPush();
                            finish();
                        }
                    });
                    commonAlertDialog.show();
                } else {
                    finish();
                }

            }
        });
        TextView tv1 = findViewById(com.bralalio.ai.tellador.R.id.tv_app_version_num);
        // Displays the firmware version reported by the currently connected pen.
        tv1.setText(App.getBleAgent().getCurrentConnectedDevice().getVersionName());

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Battery gate: a level of 40 or lower refuses, so 40 blocks and 41 proceeds.
                if (App.getBleAgent().getBatteryLevel() <= 40) {
                    Toast.makeText(getApplicationContext(), "录音笔升级所需电量不足,请先充电", Toast.LENGTH_LONG).show();
                    return;
                }
                // free stays -1 until the pen answers getStorage, and -1 skips this check; a known
                // value under 10 × 1024 × 1024 = 10,485,760 bytes refuses, e.g. 5,000,000 is
                // refused and 20,000,000 passes.
                if (free >= 0 && free < 10 * 1024 * 1024) {
                    Toast.makeText(getApplicationContext(), "录音笔剩余空间不足,无法升级", Toast.LENGTH_LONG).show();
                    return;
                }
                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(PenVersionUpdateActivity.this, "", "发现新的固件版本" + App.penVersionResponseBean.getData().getVersionInfo().getVersionName() + ",是否要升级?", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        // Reuses a firmware file downloaded earlier for the same version name,
                        // e.g. version V1.2 maps to V1.2.BIN in the app's Downloads folder.
                        downloadFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), App.penVersionResponseBean.getData().getVersionInfo().getVersionName() + ".BIN");
                        if (downloadFile.exists()) {
                            Log.d("PenUpdate", "downloadFile:" + downloadFile.getAbsolutePath());
                            App.getBleAgent().getState(new AgentCallback.OnRequest() {
                                @Override
                                public void onCallback(boolean result) {

                                }
                            }, new AgentCallback.OnResponse<GetStateRsp>() {
                                @Override
                                public void onCallback(GetStateRsp getStateRsp) {
                                    // The pen's USB state is queried first; a pen attached to a
                                    // computer only gets the toast of message 16 and no push.
                                    if(getStateRsp.isUsbState())
                                    {
                                        handler.sendEmptyMessage(16);
                                    }else {
                                        handler.sendEmptyMessage(13);
                                        doUpdatePenVersion(downloadFile.getAbsolutePath(), App.getBleAgent().getCurrentConnectedDevice().getVersionName(), App.penVersionResponseBean.getData().getVersionInfo().getVersionName());
                                    }
                                }
                            });
                        } else {
                            //下载固件
                            startBtn.setText("固件下载中");
                            downloadApk(App.penVersionResponseBean.getData().getVersionInfo().getOssUri(), App.penVersionResponseBean.getData().getVersionInfo().getVersionName() + ".BIN");
                        }
                        // Disables and greys the button whichever branch ran, so the upgrade
                        // cannot be started twice from this screen.
                        startBtn.setEnabled(false);
                        startBtn.setBackgroundResource(R.drawable.btn_corner_gray_bg);
                        startBtn.setTextColor(Color.rgb(0x3F, 0x3F, 0x3F));
                    }
                });
                commonAlertDialog.show();
                commonAlertDialog.setBtnText("升级");
            }
        });

        // Storage is requested and the update controls shown only when a pen is connected and the
        // server reported a newer version with details; otherwise the controls keep their layout
        // state.
        if (App.getBleAgent().isBtConnected()) {
            if (App.penVersionResponseBean != null && App.penVersionResponseBean.getData().isUpdated() && App.penVersionResponseBean.getData().getVersionInfo() != null) {
                getPenStorageStatus();
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Free space reported by the pen, -1 meaning not yet known.
     */
    private long free = -1;

    public void getPenStorageStatus() {
        Log.i("PenUpdate", "mine setting onEventBTECollected getPenStorageStatus()");
        App.getBleAgent().getStorage(new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean result) {
                Log.i("PenUpdate", "getPenStorageStatus:" + result);
            }
        }, new AgentCallback.OnResponse<StorageRsp>() {
            @Override
            public void onCallback(StorageRsp storageRsp) {
                Log.i("PenUpdate", "storageRsp.toString():" + storageRsp.toString());
                Log.i("PenUpdate", "storageRsp.getFree():" + storageRsp.getFree());
                Log.i("PenUpdate", "storageRsp.getTotal():" + storageRsp.getTotal());
                // Written from the SDK callback and read by the start button's space check.
                free = storageRsp.getFree();
            }
        });
    }

    /**
     * Queues the firmware URL with DownloadManager, saving it in the app's external Downloads
     * folder under name, and registers a receiver holding the same path so the push can start when
     * the download completes.
     */
    public void downloadApk(String targetPath, String name) {

        Log.d("PenUpdate", "downloadApk:" + name);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(targetPath));
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadRequest.setTitle(name);
        downloadRequest.setMimeType("application/vnd.android.package-archive");
        downloadRequest.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
        long id = downloadManager.enqueue(downloadRequest);

        Log.d("PenUpdate", "downloadId:" + id);

        // The receiver also listens for notification clicks and download-list views, but onReceive
        // acts only on download completion.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        intentFilter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        mDownloadBroadcast = new DownloadBroadcast(file);
        registerReceiver(mDownloadBroadcast, intentFilter);
    }

    /**
     * Links a finished download to the push: it normalises the saved file name, then runs the same
     * USB check and push as the start button.
     */
    private class DownloadBroadcast extends BroadcastReceiver {

        private final File mFile;

        public DownloadBroadcast(File file) {
            mFile = file;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("PenUpdate", "action:" + action);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                Log.i("PenUpdate", "mFile.getPath():" + mFile.getAbsolutePath());
                Log.i("PenUpdate", "pen VersionName:" + App.getBleAgent().getCurrentConnectedDevice().getVersionName());
                Log.i("PenUpdate", "update VersionName:" + App.penVersionResponseBean.getData().getVersionInfo().getVersionName());
                if (mFile != null) {
                    // If a file exists at the expected path with every "BIN" replaced by "apk", it
                    // is renamed to the expected .BIN path before the existence check, e.g.
                    // V1.2.apk becomes V1.2.BIN.
                    String targePath = mFile.getAbsolutePath().replace("BIN", "apk");
                    File file = new File(targePath);
                    if (file.exists()) {
                        FileUtils.renameFile(targePath, mFile.getAbsolutePath());
                    }
                    // A file still missing after the download ends in message 14's toast instead
                    // of a push.
                    if (mFile.exists()) {
                        App.getBleAgent().getState(new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean result) {

                            }
                        }, new AgentCallback.OnResponse<GetStateRsp>() {
                            @Override
                            public void onCallback(GetStateRsp getStateRsp) {
                                if(getStateRsp.isUsbState())
                                {
                                    handler.sendEmptyMessage(16);
                                }else {
                                    handler.sendEmptyMessage(13);
                                    // Pushes downloadFile, which the start button set to the same
                                    // path this receiver holds.
                                    doUpdatePenVersion(downloadFile.getAbsolutePath(), App.getBleAgent().getCurrentConnectedDevice().getVersionName(), App.penVersionResponseBean.getData().getVersionInfo().getVersionName());
                                }
                            }
                        });
                    } else {
                        handler.sendEmptyMessage(14);
                    }
                } else {
                    handler.sendEmptyMessage(14);
                }
            }
        }
    }

    /**
     * Starts the SDK's push of filePath, passing the pen's current version and the server's target
     * version; the listener turns progress, errors and completion into handler messages.
     */
    private void doUpdatePenVersion(String filePath, String currVer, String expVer) {
        App.getBleAgent().appFotaPush(filePath, currVer, expVer, new AgentCallback.BleAgentOtaPushListener() {




                    @Override
                    public void otaPushProgress(double fotaPushProgress) {
                        Log.i("PenUpdate", "otaPushProgress:" + fotaPushProgress);
                        // The cast truncates, e.g. 57.8 becomes 57.
                        updateProgress= (int) fotaPushProgress;
                        // Reports arriving within 3000 ms of the last refresh only update
                        // updateProgress; the bar catches up at the next refresh.
                        if (System.currentTimeMillis() - lastTime > 3000) {
                            lastTime = System.currentTimeMillis();
                            handler.sendEmptyMessage(10);
                        }
                        // At 100 a final refresh is posted regardless of the throttle, and message
                        // 11 follows 500 ms later; otaPushFinish may post 11 too, which
                        // installStarted absorbs.
                        if(updateProgress>=100)
                        {
                            handler.sendEmptyMessage(10);
                            handler.sendEmptyMessageDelayed(11, 500);
                        }
                    }

                    @Override
                    public void otaPushSpeed(double currSpeed, double avgSpeed) {
                    }

                    @Override
                    public void otaPushError(Constants.OtaPushError error) {
                        Log.i("PenUpdate", "otaPushError:" + error.getErrMsg());
                        // Errors arriving while a retry is already queued are only logged.
                        if(canTryAgain) {
                            canTryAgain=false;
                            //retry once after 2s
                            handler.sendEmptyMessageDelayed(12, 2000);
                        }
                    }

                    @Override
                    public void otaPushFinish() {
                        Log.i("PenUpdate", "otaPushFinish");
                        handler.sendEmptyMessage(11);
                    }
                }

        );
    }


    @Override
    public void onBackPressed() {
        // Matches the back arrow: during a push the user must confirm, which interrupts the push;
        // otherwise normal back handling closes the page.
        if (isDoingOTA) {
            CommonAlertDialog commonAlertDialog = new CommonAlertDialog(PenVersionUpdateActivity.this, "", "退出将会取消固件升级，确定退出吗？", new CommonAlertDialog.OnOKClickListener() {
                @Override
                public void onClick() {
                    isDoingOTA = false;
                    App.getBleAgent().interruptFotaPush();
                    finish();
                }
            });
            commonAlertDialog.show();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the download receiver when one was registered, so it no longer receives
        // broadcasts once the activity is gone.
        if (mDownloadBroadcast != null) {
            unregisterReceiver(mDownloadBroadcast);
        }

    }

}
