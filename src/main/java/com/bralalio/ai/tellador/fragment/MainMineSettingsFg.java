/*
 * Builds the account and settings screen: it inflates the layout, fills in the nickname, avatar,
 * recycle-bin count, pen connection status and remaining-time bar from app-wide static state, and
 * wires each row to open another activity. Most rows first refuse to act while
 * PlayRecordDataDetailActivity.isPlay is set. Remaining time is refreshed by
 * onEventRefreshUserTransTime, which sends an authenticated request with this fragment as the
 * callback. onGetUserDurationSuccess stores the reply in App.userDurationBean and posts message
 * 201 so the handler redraws the text and progress bar. onResume re-reads the app-update and
 * suggestion red-dot flags.
 */
package com.bralalio.ai.tellador.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.activity.EditUserInfoActivity;
import com.bralalio.ai.tellador.activity.LoginActivity;
import com.bralalio.ai.tellador.activity.MyAccountTaocanDetailActivity;
import com.bralalio.ai.tellador.activity.MyPayAccountDetailActivity;
import com.bralalio.ai.tellador.activity.OpenBleTipsActivity;
import com.bralalio.ai.tellador.activity.PenHelpDocumentActivity;
import com.bralalio.ai.tellador.activity.PenSearchResultActivity;
import com.bralalio.ai.tellador.activity.PlayRecordDataDetailActivity;
import com.bralalio.ai.tellador.activity.PushMessageListActivity;
import com.bralalio.ai.tellador.activity.TellaDorSettingsActivity;
import com.bralalio.ai.tellador.activity.RecycleStationActivity;
import com.bralalio.ai.tellador.activity.SystemSettingsActivity;
import com.bralalio.ai.tellador.activity.UserSuggestionsListActivity;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.response.UserDurationBean;
import com.bralalio.ai.tellador.responseImpl.GetUserDurationImpl;
import com.bralalio.ai.tellador.util.FileSizeUtil;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.bralalio.ai.tellador.util.TimeFormatUtils;

/**
 * Implements GetUserDurationImpl so it can pass itself to HttpUtils.doGetAuth and receive the
 * duration reply through the three callbacks at the end.
 */
public class MainMineSettingsFg extends Fragment implements GetUserDurationImpl {

    private TextView usernameText;
    private TextView recycleItemCountText;

    private TextView penConnectStatusText;

    /**
     * Visible only while the pen is connected and App.penVersionResponseBean reports an update
     * that includes version info.
     */
    private ImageView penVersionRedImage;

    /**
     * Both red dots are looked up at the end of onCreateView and toggled in onResume, which the
     * lifecycle runs after the view exists.
     */
    private View versionPoint;
    private View suggestionPoint;

    private TextView userDurationText;
    /**
     * Shows remaining time as a percentage of total time; the calculation is in onCreateView and
     * repeated in the handler.
     */
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView userLogoImage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 comes from the SystemSettingsActivity launch and 3 from
        // EditUserInfoActivity; a result code of 2 from the former sends the user to LoginActivity
        // and closes the host activity.
        if (requestCode == 5 && resultCode == 2) {
            getActivity().startActivity(new Intent(getContext(), LoginActivity.class));
            getActivity().finish();
        } else if (requestCode == 3 && resultCode == 3) {
            // After editing, the nickname and avatar are re-read from App.getUserInfoData rather
            // than from the result intent; an empty avatar URL leaves the current image as it was.
            usernameText.setText(App.getUserInfoData(getContext()).getNickName());
            if (!TextUtils.isEmpty(App.getUserInfoData(getContext()).getAvatarUrl())) {
                // Unlike onCreateView, a failed load here falls back to the corner background
                // drawable, not the default user logo.
                Glide.with(this)
                        .load(App.getUserInfoData(getContext()).getAvatarUrl())
                        .error(R.drawable.my_user_logo_corner_bg)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .into(userLogoImage);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fg_main_mine_settings, container, false);

        progressBar = view.findViewById(R.id.progress_bar_storage);
        progressText = view.findViewById(R.id.tv_storage_tips);

        usernameText = view.findViewById(R.id.tv_username);
        usernameText.setText(App.getUserInfoData(getContext()).getNickName());

        recycleItemCountText = view.findViewById(R.id.tv_recycle_items_count);
        // Concatenation turns the count into text, so setText cannot read the number as a string
        // resource id; the count is read once per view creation.
        recycleItemCountText.setText(DBManager.getInstance(getContext()).getRecycleDataCount() + "");

        penConnectStatusText = view.findViewById(R.id.tv_pen_connect_status);
        userDurationText = view.findViewById(R.id.tv_user_duration_tips);
        penVersionRedImage = view.findViewById(R.id.iv_pen_version_red_point);

        // The pay button and the storage-space row below open their screens without the isPlay
        // check that the other rows use.
        view.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MyPayAccountDetailActivity.class));
            }
        });

        userLogoImage = view.findViewById(R.id.iv_user_logo);
        // Glide loads the avatar cropped to a circle; with no URL, or if the load fails, the
        // default logo is shown.
        if (!TextUtils.isEmpty(App.getUserInfoData(getContext()).getAvatarUrl())) {
            Glide.with(this).load(App.getUserInfoData(getContext()).getAvatarUrl()).error(R.mipmap.user_logo_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(userLogoImage);
        } else {
            userLogoImage.setImageResource(R.mipmap.user_logo_default);
        }

        userLogoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While PlayRecordDataDetailActivity.isPlay is true, this row and most others show
                // a short toast asking the user to stop recording, and do nothing else.
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opened for result with request code 3 so onActivityResult can refresh the name
                // and avatar on return.
                startActivityForResult(new Intent(getContext(), EditUserInfoActivity.class), 3);
            }
        });

        view.findViewById(R.id.iv_title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(getContext(), PushMessageListActivity.class));
            }
        });

        view.findViewById(R.id.layout_pen_storage_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MyAccountTaocanDetailActivity.class));
            }
        });

        view.findViewById(R.id.layout_clean_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                CommonAlertDialog alertDialog = new CommonAlertDialog(getContext(), "是否一键清理已同步录音","清理后的录音需要再次同步噢",new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        // The folder size is measured on the calling thread before deletion
                        // starts, so the toast reports how much was there, not what remains.
                        final String filenamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moan_record_pen";
                        final String fileDistSize = FileSizeUtil.getAutoFileOrFilesSize(filenamePath);

                        // Disk-cache clearing and folder deletion run on a new thread because
                        // Glide's clearDiskCache must not run on the main thread; the toast below
                        // may appear before they finish.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.get(getActivity()).clearDiskCache();
                                FileUtils.deleteDir(filenamePath);
                            }
                        }).start();
                        // Saved search hot keys are cleared right away on the main thread,
                        // independently of the background deletion.
                        SharedPreferenceUtils.clearSearchHotKeys(getContext());
                        Toast.makeText(getContext(), "清理缓存:" + fileDistSize, Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            }
        });

        view.findViewById(R.id.layout_item_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A connected pen goes straight to pen settings; otherwise the user is sent to the
                // Bluetooth prompt if Bluetooth is off, or to the pen search screen if it is on.
                if (App.getBleAgent().isBtConnected()) {
                    startActivity(new Intent(getContext(), TellaDorSettingsActivity.class));
                } else {
                    if (!PhoneStatusUtils.blueIsEnable(getContext())) {
                        startActivity(new Intent(getContext(), OpenBleTipsActivity.class));
                    } else {
                        startActivity(new Intent(getContext(), PenSearchResultActivity.class));
                    }
                }
            }
        });

        view.findViewById(R.id.layout_item_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(getContext(), RecycleStationActivity.class));
            }
        });

        view.findViewById(R.id.layout_item_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(getContext(), UserSuggestionsListActivity.class));
            }
        });

        view.findViewById(R.id.layout_item_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Request code 5 lets onActivityResult route to LoginActivity when this screen
                // returns result 2.
                startActivityForResult(new Intent(getContext(), SystemSettingsActivity.class), 5);
            }
        });

        view.findViewById(R.id.layout_item_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(), "请先停止录音再操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(getContext(), PenHelpDocumentActivity.class));
            }
        });

        // Draws the cached duration right away; the bar is getFreeTimes plus getDuration as a
        // percentage of getAllFreeTimes plus getTotalDuration, e.g. 30 + 90 out of 200 + 100 gives
        // 120 * 100 / 300 = 40.
        if (App.userDurationBean != null) {
            userDurationText.setText("可用时间：" + TimeFormatUtils.formatTimeDuration(App.userDurationBean.getFreeTimes() + App.userDurationBean.getDuration()));
            long timeAll = App.userDurationBean.getAllFreeTimes() + App.userDurationBean.getTotalDuration();
            // A zero total is handled separately so the division below can never divide by zero.
            if (timeAll == 0) {
                progressBar.setProgress(0);
            } else {
                // The percentage is computed in long arithmetic and turned back into an int by
                // formatting it as a string and parsing it.
                int progress = Integer.parseInt((App.userDurationBean.getFreeTimes() + App.userDurationBean.getDuration()) * 100L / timeAll + "");
                progressBar.setProgress(progress);
            }
        }

        // Must run after penConnectStatusText and penVersionRedImage are bound above, since it
        // writes to both before starting a duration request.
        onEventBTECollected();

        if (App.getBleAgent().isBtConnected()) {
            if (App.penVersionResponseBean != null && App.penVersionResponseBean.getData().isUpdated() && App.penVersionResponseBean.getData().getVersionInfo() != null) {
                penVersionRedImage.setVisibility(View.VISIBLE);
            } else {
                penVersionRedImage.setVisibility(View.GONE);
            }
        }

        versionPoint = view.findViewById(R.id.iv_version_red_point);
        suggestionPoint = view.findViewById(R.id.iv_suggestion_red_point);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no app-version reply is cached, the dot keeps whatever visibility it already had.
        if (App.checkAppVersionResponseBean != null) {
            if (App.checkAppVersionResponseBean.getData().isUpdated() && App.checkAppVersionResponseBean.getData().getVersionInfo() != null) {
                versionPoint.setVisibility(View.VISIBLE);
            } else {
                versionPoint.setVisibility(View.GONE);
            }
        }
        // The suggestion dot follows App.suggestionIsShowRedPoint each time the fragment resumes.
        if (App.suggestionIsShowRedPoint) {
            suggestionPoint.setVisibility(View.VISIBLE);
        } else {
            suggestionPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Resyncs the connection label and pen-update dot with the Bluetooth agent, then calls
     * onEventRefreshUserTransTime(true) to request a fresh duration; it writes to views, so
     * onCreateView must have run first.
     */
    public void onEventBTECollected() {
        Log.i("TellaDor", "mine setting onEventBTECollected");
        if (!App.getBleAgent().isBtConnected()) {
            penConnectStatusText.setText("未连接");
            penVersionRedImage.setVisibility(View.GONE);
        } else {
            penConnectStatusText.setText("已连接");
            if (App.penVersionResponseBean != null && App.penVersionResponseBean.getData().isUpdated() && App.penVersionResponseBean.getData().getVersionInfo() != null) {
                penVersionRedImage.setVisibility(View.VISIBLE);
            } else {
                penVersionRedImage.setVisibility(View.GONE);
            }
        }
        onEventRefreshUserTransTime(true);
    }

    /**
     * With needRefresh false and a cached App.userDurationBean, it only redraws from the cache via
     * message 201; otherwise it sends a duration request, unless the stored token is empty, in
     * which case it returns with no request and no redraw.
     */
    public void onEventRefreshUserTransTime(boolean needRefresh) {
        Log.i("TellaDor", "mine onEventRefreshUserTransTime");
        if (App.userDurationBean != null) {
            if (needRefresh) {
                if (TextUtils.isEmpty(App.getUserInfoData(getContext()).getToken())) {
                    return;
                }

                Log.i("TellaDor", "-----" + "mine.onEventRefreshUserDurationTime" + "-----");
                if (App.getBleAgent().isBtConnected()) {
                    // The connected pen's serial number goes in the sn query parameter; when no
                    // pen is connected, the parameter is sent with no value.
                    HttpUtils.doGetAuth(getContext(), HttpConstants.URL_GET_USER_DURATION + "?sn=" + App.getBleAgent().getCurrentConnectedDevice().getSerialNumber(), this);
                } else {
                    HttpUtils.doGetAuth(getContext(), HttpConstants.URL_GET_USER_DURATION + "?sn=", this);
                }
            } else {
                // Posting rather than drawing directly keeps the redraw on the handler's thread,
                // the same path the network reply takes.
                handler.sendEmptyMessage(201);
            }
        } else {
            // With nothing cached, a request is sent whatever needRefresh says, since there is no
            // data to redraw.
            if (TextUtils.isEmpty(App.getUserInfoData(getContext()).getToken())) {
                return;
            }

            Log.i("TellaDor", "-----" + "mine.onEventRefreshUserDurationTime" + "-----");
            if (App.getBleAgent().isBtConnected()) {
                HttpUtils.doGetAuth(getContext(), HttpConstants.URL_GET_USER_DURATION + "?sn=" + App.getBleAgent().getCurrentConnectedDevice().getSerialNumber(), this);
            } else {
                HttpUtils.doGetAuth(getContext(), HttpConstants.URL_GET_USER_DURATION + "?sn=", this);
            }
        }
    }

    // 201: refresh available duration, -1: network error, 100: show message text
    private Handler handler = new Handler() {
        // The no-argument Handler constructor binds to the looper of the thread that constructs
        // the fragment, so callbacks from other threads can update views through it. Message 201
        // repeats the duration drawing done in onCreateView.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 201) {
                if (App.userDurationBean != null) {
                    userDurationText.setText("可用时间：" + TimeFormatUtils.formatTimeDuration(App.userDurationBean.getFreeTimes() + App.userDurationBean.getDuration()));
                    long timeAll = App.userDurationBean.getAllFreeTimes() + App.userDurationBean.getTotalDuration();
                    if (timeAll == 0) {
                        progressBar.setProgress(0);
                    } else {
                        int progress = Integer.parseInt((App.userDurationBean.getFreeTimes() + App.userDurationBean.getDuration()) * 100L / timeAll + "");
                        progressBar.setProgress(progress);
                    }
                }
            } else if (msg.what == -1) {
                Toast.makeText(getContext(), "网络无响应，请检查是否已联网", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 100) {
                // Message 100 needs a non-null obj, whose text is shown as a long toast.
                Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onGetUserDurationSuccess(UserDurationBean userDurationBean) {
        Log.i("TellaDor", "mine.onGetUserDurationSuccess");
        // Stores the reply app-wide before posting 201, because the handler reads
        // App.userDurationBean rather than the message.
        App.userDurationBean = userDurationBean;
        handler.sendEmptyMessage(201);
    }

    /**
     * Failures and network errors are only logged, so the screen keeps the duration it last drew.
     */
    @Override
    public void onGetUserDurationFailure(String msg) {
        Log.i("TellaDor", "mine.onGetUserDurationFailure:" + msg);
    }

    @Override
    public void onNetworkError() {
        Log.i("TellaDor", "mine.onNetworkError:");
    }
}
