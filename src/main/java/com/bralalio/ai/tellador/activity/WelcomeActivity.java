/*
 * Runs the launch flow. It shows a one-time consent popup (gated by the GEBAOFA preference),
 * checks the network, then queries the app version and the transcription-engine config before
 * routing to login, pen search or the main screen. The version response is kept in
 * App.checkAppVersionResponseBean, where the update dialogs, the permission callback and
 * downloadApk read it later. An update is fetched by DownloadManager into the app's external
 * Downloads folder. A DownloadBroadcast receiver then launches the installer only when the APK's
 * package name and signatures match the installed app. initSpeexJump starts the next screen and
 * finishes this one.
 */
package com.bralalio.ai.tellador.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jpush.android.api.JPushInterface;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.AppVersionUpdateDialog;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.dui.DUISpeachEngine;
import com.bralalio.ai.tellador.response.CheckAppVersionResponseBean;
import com.bralalio.ai.tellador.response.GetTransConfigBean;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.responseImpl.CheckAppNewVersionImpl;
import com.bralalio.ai.tellador.responseImpl.GetTransEngineConfigImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.PhoneUtils;
import com.bralalio.ai.tellador.util.SPUtils;

import java.io.File;
import java.util.Arrays;

public class WelcomeActivity extends BaseActivity implements CheckAppNewVersionImpl, GetTransEngineConfigImpl {
    private DownloadBroadcast mDownloadBroadcast;
    /**
     * Preference key for the consent popup. When the key is unset, the default true shows the
     * popup, and the confirm button stores false.
     */
    public static final String GEBAOFA = "gebaofa";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Installs a VmPolicy built with no detections enabled, so no VM-level StrictMode checks
        // apply to the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // On first launch the key is absent, so the popup appears and checkVer waits for
        // confirmation. Later launches call checkVer directly.
        boolean bl = (Boolean) SPUtils.get(this, GEBAOFA, true);
        if (bl) {
            showGebaofaDialog();
        } else {
            checkVer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Wi-Fi settings screen opened by checkVer. Whatever the result, the
        // network check runs again, so the prompt repeats until a network is available.
        if (requestCode == 1) {
            checkVer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the download only if every entry in grantResults is granted. A single denial
        // shows a toast instead.
        boolean isPass = true;
        for (int i=0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isPass = false;
                break;
            }
        }
        if (isPass) {
            // The file name follows "tellador_" + versionName + ".apk", e.g. tellador_2.1.apk.
            // requestPermission() builds the same name.
            downloadApk(App.checkAppVersionResponseBean.getData().getVersionInfo().getOssUri(), "tellador_"+App.checkAppVersionResponseBean.getData().getVersionInfo().getVersionName()+".apk");
        } else {
            Toast.makeText(this,
                    "下载新版本需要文件读写权限", Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Downloads at once when both storage permissions are already held. Otherwise it requests both
     * with code 1, and onRequestPermissionsResult resumes the download.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadApk(App.checkAppVersionResponseBean.getData().getVersionInfo().getOssUri(), "tellador_"+App.checkAppVersionResponseBean.getData().getVersionInfo().getVersionName()+".apk");
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
        }
    }

    @Override
    public void onCheckAppNewVersionSuccess(CheckAppVersionResponseBean checkAppVersionResponseBean) {
        // Logs which thread delivers the callback. The dialog and navigation helpers below all
        // wrap their work in runOnUi.
        Log.i("tellador", "===Thread.currentThread()===" + Thread.currentThread().getName());

        // Stored globally before branching, because the dialogs, requestPermission and
        // onRequestPermissionsResult read the version info from here.
        App.checkAppVersionResponseBean = checkAppVersionResponseBean;
        if (App.checkAppVersionResponseBean.getData().isUpdated()) {//有新版本
            // forceType 1 shows the non-cancellable dialog, 2 shows the dialog with type 12, and 4
            // with type 13. Any other value, or no update at all, continues straight to
            // initSpeexJump.
            if (App.checkAppVersionResponseBean.getData().getVersionInfo().getForceType() == 1) {
                showNoCancelUpdateDialog();
            } else if (App.checkAppVersionResponseBean.getData().getVersionInfo().getForceType() == 2){//正式版本升级
                showUpdateDialog(12);
            } else if(App.checkAppVersionResponseBean.getData().getVersionInfo().getForceType() == 4){//内测版本升级
                showUpdateDialog(13);
            } else {
                initSpeexJump();
            }
        } else {//无新版本
            initSpeexJump();
        }
    }

    @Override
    public void onCheckAppNewVersionFailure(String msg) {
        Log.i("tellador", "===onCheckAppNewVersionFailure===");
        // A failed version check does not block launch; it proceeds as if no update exists.
        initSpeexJump();
    }

    /**
     * Queues the APK with DownloadManager into the app-specific Downloads folder. It then
     * registers a receiver holding the same File, so the completion handler checks the exact path
     * the download targets.
     */
    public void downloadApk(String fileUrl, String fileName) {
        Toast.makeText(getApplicationContext(),
                "安装包下载中...", Toast.LENGTH_LONG)
                .show();

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fileName);
        request.setMimeType("application/vnd.android.package-archive");

        // Removes any earlier file with the same name before queuing, so the File the receiver
        // later checks is the new download rather than a leftover.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (file.exists()) {
            file.delete();
        }

        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        long downloadId = downloadManager.enqueue(request);
        Log.d("tellador", "downloadId:" + downloadId);

        // 创建广播接收器
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Notification-click and view-downloads actions are also delivered, but onReceive acts
        // only on ACTION_DOWNLOAD_COMPLETE.
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        intentFilter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Kept in a field so onDestroy can unregister it.
        mDownloadBroadcast = new DownloadBroadcast(file);
        registerReceiver(mDownloadBroadcast, intentFilter);
    }

    @Override
    public void onGetTransEngineConfigSuccess(GetTransConfigBean getTransConfigBean) {
        Log.i("tellador", "===onGetTransEngineConfigSuccess===" + getTransConfigBean.getOnline() + " " + getTransConfigBean.getRecording());
        // Maps engine names to App codes: "ali" 1, "xf" 2, "sbc" 3. Unknown or null names leave
        // the previous code in place. Code 3 in either field makes initSpeexJump initialise
        // DUISpeachEngine.
        if ("xf".equals(getTransConfigBean.getOnline())) {
            App.TRANS_ENGINE_ONLINE_TYPE = 2;
        } else if ("sbc".equals(getTransConfigBean.getOnline())) {
            App.TRANS_ENGINE_ONLINE_TYPE = 3;
        } else if ("ali".equals(getTransConfigBean.getOnline())) {
            App.TRANS_ENGINE_ONLINE_TYPE = 1;
        }

        if ("xf".equals(getTransConfigBean.getRecording())) {
            App.TRANS_ENGINE_RECORDING = 2;
        } else if ("sbc".equals(getTransConfigBean.getRecording())) {
            App.TRANS_ENGINE_RECORDING = 3;
        } else if ("ali".equals(getTransConfigBean.getRecording())) {
            App.TRANS_ENGINE_RECORDING = 1;
        }
    }

    @Override
    public void onGetTransEngineConfigFailure(String msg) {
        // On failure both engine codes keep whatever values App already holds.
        Log.i("tellador", "===onCheckAppNewVersionFailure===");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field stays null when no download was started, because only downloadApk registers a
        // receiver.
        if (mDownloadBroadcast != null) {
            unregisterReceiver(mDownloadBroadcast);
        }
    }

    /**
     * Builds the consent popup. Exit finishes the activity without storing anything, so the popup
     * returns on the next launch. Confirm stores false, runs checkVer and dismisses the popup.
     */
    private void showGebaofaDialog(){
        PopupWindow popupWindow = new PopupWindow();
        View view = getLayoutInflater().inflate(R.layout.dialog_gebaofa, null);
        Button exitbtn = view.findViewById(R.id.btn_exit);
        exitbtn.setOnClickListener(v -> {
            finish();
        });
        Button confimbtn = view.findViewById(R.id.btn_confim);
        confimbtn.setOnClickListener(v -> {
            SPUtils.put(this,GEBAOFA, false);
            checkVer();
            popupWindow.dismiss(); //关闭弹窗
        });
        TextView textView =  view.findViewById(R.id.txtgebaofa);
        // Lets the user click the links in the consent text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // showAtLocation needs the anchor view attached to a window. The 1 s delay lets the layout
        // attach before the popup is shown, unless the user has left the screen by then.
        new Handler().postDelayed(() -> {
            if (!isFinishing()) {
                popupWindow.showAtLocation((View) findViewById(R.id.iv_logo), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }, 1000);
    }

    /**
     * Forced update: the cancel button is hidden, and neither Back nor an outside touch closes the
     * dialog. Upgrade goes through requestPermission, and the other action finishes the activity.
     */
    private void showNoCancelUpdateDialog() {
        runOnUi(() -> {
            AppVersionUpdateDialog commonAlertDialog = new AppVersionUpdateDialog(WelcomeActivity.this, "",
                    "发现新版本" + App.checkAppVersionResponseBean.getData().getVersionInfo().getVersionName() + ",是否要升级?\n" + App.checkAppVersionResponseBean.getData().getVersionInfo().getNote(),
                    () -> {
                        requestPermission();
                    },
                    () -> {
                        finish();
                    });
            commonAlertDialog.show();
            commonAlertDialog.hideCancelBtn();
            commonAlertDialog.setCancelable(false);
            commonAlertDialog.setCanceledOnTouchOutside(false);
            commonAlertDialog.setBtnText("升级");
        });
    }

    /**
     * Type 12 uses the release wording, and any other value (13 here) the test-build wording.
     * Declining continues to initSpeexJump, so launch goes on without updating.
     */
    private void showUpdateDialog(int type) {
        runOnUi(() -> {
            String findVer;
            if (type == 12) {
                findVer = "发现新版本";
            } else {
                findVer = "发现内测新版本";
            }
            AppVersionUpdateDialog commonAlertDialog = new AppVersionUpdateDialog(WelcomeActivity.this, "",
                    findVer + App.checkAppVersionResponseBean.getData().getVersionInfo().getVersionName() + ",是否要升级?\n" + App.checkAppVersionResponseBean.getData().getVersionInfo().getNote(),
                    () -> {
                        requestPermission();
                    },
                    () -> {
                        initSpeexJump();
                    });
            commonAlertDialog.show();
            commonAlertDialog.setBtnText("升级");
        });
    }

    private void initSpeexJump() {
        runOnUi(() -> {
            // Initialises DUISpeachEngine only when either engine code is 3.
            if (App.TRANS_ENGINE_ONLINE_TYPE == 3 || App.TRANS_ENGINE_RECORDING == 3) {
                DUISpeachEngine.init(getApplicationContext());
            }

            UserInfoData userInfoData = App.getUserInfoData(getApplicationContext());
            // An empty token means nobody is logged in, so the login screen opens.
            if (TextUtils.isEmpty(userInfoData.getToken())) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            } else {
                // All four storage and location permissions are needed to open pen search with
                // auto-connect. If any one is missing, the user goes straight to the main screen.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("tellador", "startActivity:PenSearchResultActivity ");
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("closeToMainView", true);
                    mBundle.putBoolean("autoConnectBle", true);
                    startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class).putExtras(mBundle));
                } else {//如果权限没有给过，就不要再检测笔了，直接进入主界面
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                }
            }
            // Finishes on every route, so Back from the next screen does not return here.
            finish();
        });
    }

    private void checkVer(){
        // A result of -1 from getNetWorkInfo is treated as no network. Confirm opens Wi-Fi
        // settings with request code 1 (handled in onActivityResult), and cancel finishes the
        // activity.
        if (PhoneStatusUtils.getNetWorkInfo(getApplicationContext()) == -1) {
            new CommonAlertDialog(WelcomeActivity.this,"","请先打开网络",() -> {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 1);
            },
                    () -> {
                        finish();
                    }).show();
        } else {
            // Appends the version code to the path, and adds the stored mobile number as a query
            // only when it is non-empty.
            String url = HttpConstants.URL_APP_CHECK_NEW_VERSION + PhoneUtils.getVersionCode(getApplicationContext());
            if (!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getMobile())) {
                url += "?mobile=" + App.getUserInfoData(getApplicationContext()).getMobile();
            }
            HttpUtils.doGetAuth(getApplicationContext(), url, WelcomeActivity.this);
            // Sends both requests without waiting on each other, so their callbacks arrive
            // independently and in either order.
            HttpUtils.doGet(HttpConstants.URL_GET_TRANS_ENGINE_CONFIG, WelcomeActivity.this);
            //极光推送
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);
            //极光分享
            JShareInterface.setDebugMode(true);
            JShareInterface.init(this);
        }
    }

    /**
     * Accepts the APK only if it parses, carries signatures, declares this app's package name, and
     * has a signature array equal in order and content to the installed app's. Any exception
     * yields false.
     */
    private boolean isSignedLikeThisApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holds the File that downloadApk targeted, so onReceive checks and installs that exact path.
     */
    private class DownloadBroadcast extends BroadcastReceiver{
        private final File mFile;
        public DownloadBroadcast(File file) {
            mFile = file;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("tellador", "action:" + action);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // If the file is missing or fails the signature check, any existing file is
                // deleted and a toast is shown instead of installing.
                if (!mFile.exists() || !isSignedLikeThisApp(context, mFile)) {
                    Log.d("tellador", "apk signature mismatch:" + mFile);
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                    Toast.makeText(context, "安装包校验失败", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW);

                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (android.os.Build.VERSION.SDK_INT > 23) {
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri apkUri =
                            FileProvider.getUriForFile(context, "com.bralalio.ai.tellador.fileProvider", mFile);
                    installIntent.setDataAndType(apkUri,
                            "application/vnd.android.package-archive");

                } else {
                    installIntent.setDataAndType(Uri.fromFile(mFile),
                            "application/vnd.android.package-archive");
                }

                Log.d("tellador", "mFile:" + mFile);
                // If the installer cannot start, the exception is caught and only logged, so the
                // user sees nothing.
                try {
                    startActivity(installIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
