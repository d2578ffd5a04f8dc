/*
 * Shows the about screen: underlined agreement and privacy links, the installed version name, and
 * an upgrade entry driven by App.checkAppVersionResponseBean, which is read once in init.
 * Confirming the upgrade dialog calls downloadApk, which checks the target name with isInsideDir,
 * hands the download to DownloadManager and registers a DownloadBroadcast bound to the target
 * file. When the download completes, that receiver starts the package installer on the file. The
 * receiver field is the only state shared between these steps; it is replaced on each download and
 * unregistered in onDestroy.
 */
package com.bralalio.ai.tellador.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.PhoneUtils;

import java.io.File;
import java.io.IOException;

public class AboutMoAnActivity extends BaseActivity {

    private TextView xieyiText;
    private TextView yinsiText;

    private DownloadBroadcast mDownloadBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_moan);
        init();
    }

    private void init() {
        xieyiText = (TextView) findViewById(R.id.tv_xieyi);
        yinsiText = (TextView) findViewById(R.id.tv_yinsi);
        // Both links are drawn underlined and open their document URL in whatever app handles
        // ACTION_VIEW.
        xieyiText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        yinsiText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        xieyiText.getPaint().setAntiAlias(true);
        yinsiText.getPaint().setAntiAlias(true);
        xieyiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(HttpConstants.URL_USER_AGREEMENT_DOC);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        yinsiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(HttpConstants.URL_PRIVACY_DOC);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // app版本检查
        TextView tv_app_version_num = (TextView) findViewById(R.id.tv_app_version_num);
        tv_app_version_num.setText("V" + PhoneUtils.getVersionName(getApplicationContext()));
        // The upgrade entry is wired only when a cached check exists, reports isUpdated and
        // carries version info; otherwise the row gets no click listener and this code shows no
        // red point.
        if (App.checkAppVersionResponseBean != null) {
            if (App.checkAppVersionResponseBean.getData().isUpdated()) {
                if (App.checkAppVersionResponseBean.getData().getVersionInfo() != null) {
                    TextView tv_version_num = (TextView) findViewById(R.id.tv_pen_version_num);
                    tv_version_num.setText("发现新版本");

                    findViewById(R.id.iv_version_red_point).setVisibility(View.VISIBLE);

                    findViewById(R.id.layout_app_check_version).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            CommonAlertDialog commonAlertDialog = new CommonAlertDialog(AboutMoAnActivity.this,
                                    "", "发现新版本" + App.checkAppVersionResponseBean
                                    .getData().getVersionInfo().getVersionName() + ",是否要升级?", new CommonAlertDialog.OnOKClickListener() {
                                @Override
                                public void onClick() {
                                    Toast.makeText(getApplicationContext(), "安装包下载中...", Toast.LENGTH_LONG).show();
                                    // The file name embeds the version name, e.g. version 2.1
                                    // gives tellador_2.1.apk, and the download comes from the
                                    // version info's OSS URI.
                                    downloadApk(App.checkAppVersionResponseBean.getData().getVersionInfo().getOssUri(), "tellador_" + App
                                                    .checkAppVersionResponseBean.getData().getVersionInfo().getVersionName() + ".apk");
                                }
                            });
                            commonAlertDialog.show();
                            commonAlertDialog.setBtnText("升级");
                        }
                    });

                }
            }
        }

    }

    /**
     * Enqueues the APK into this app's external Downloads directory and registers a receiver that
     * keeps the target File for the install step.
     */
    public void downloadApk(String url, String fileName) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fileName);
        request.setMimeType("application/vnd.android.package-archive");
        File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadDir, fileName);
        // The name includes a version string from the response, so it must resolve inside the
        // download directory before anything is deleted or written; a rejected name only logs and
        // returns.
        if (!isInsideDir(downloadDir, file)) {
            Log.w(TAG, "invalid apk file name:" + fileName);
            return;
        }
        // Removes an older copy at the same path, so the File the receiver later installs is this
        // download's.
        if (file.exists()) {
            file.delete();
        }
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        long downloadId = downloadManager.enqueue(request);

        Log.d(TAG, "downloadId:" + downloadId);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        filter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Keeps a single receiver: the previous one is unregistered first, so repeated upgrades do
        // not stack receivers that each launch the installer, and the field always holds the one
        // onDestroy must remove.
        if (mDownloadBroadcast != null) {
            unregisterReceiver(mDownloadBroadcast);
        }
        mDownloadBroadcast = new DownloadBroadcast(file);
        registerReceiver(mDownloadBroadcast, filter);
    }

    /**
     * Compares canonical paths, so .. and links resolve first: with dir /x/Download, the name
     * ../a.apk becomes /x/a.apk and fails. The appended separator stops a sibling such as
     * /x/Download2/a.apk from matching the /x/Download prefix. A null dir falls back to the
     * working directory, and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = (dir == null ? new File("") : dir).getCanonicalPath();
            String base2 = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(base2);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadBroadcast != null) {
            unregisterReceiver(mDownloadBroadcast);
        }
    }

    private class DownloadBroadcast extends BroadcastReceiver {
        private final File mFile;
        public DownloadBroadcast(File file) {
            mFile = file;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "action:" + action);

            // Only download completion starts an install; notification clicks and view-downloads
            // actions are logged and ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri data = null;
                // From API 24 on, a file URI handed to another app is refused. The APK is
                // therefore shared through the FileProvider authority, which must match the
                // manifest, with a read grant; older releases take the plain file URI.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    data = FileProvider.getUriForFile(context, "com.bralalio.ai.tellador.fileProvider", mFile);
                    installIntent.setDataAndType(data, "application/vnd.android.package-archive");
                } else {
                    installIntent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
                }
                Log.d(TAG, "mFile:" + mFile);
                // A failed launch, such as no activity handling the intent, is only printed.
                try {
                    startActivity(installIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
