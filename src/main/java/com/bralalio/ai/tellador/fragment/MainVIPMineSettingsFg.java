/*
 * Shows the user's account and settings screen: nickname, avatar, recycle-bin count, remaining
 * recording time with a percentage bar, VIP status and red update dots, plus entries that open the
 * related activities. VIP figures are kept in the shared App.vipInfoBean. onCreateView renders the
 * cached value at once, then onEventBTECollected sets the pen firmware dot and calls
 * onEventRefreshUserTransTime. That method fetches fresh VIP info over HTTP with this fragment as
 * the callback. onGetVipInfoSuccess stores the result in App and posts message 201, whose handler
 * redraws the same views. Most entries refuse to open while PlayRecordDataDetailActivity.isPlay is
 * set.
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
import com.bralalio.ai.tellador.activity.MyPayTimeAccountDetailActivity;
import com.bralalio.ai.tellador.activity.MyPayVIPAccountDetailActivity;
import com.bralalio.ai.tellador.activity.OpenBleTipsActivity;
import com.bralalio.ai.tellador.activity.PenHelpDocumentActivity;
import com.bralalio.ai.tellador.activity.PenSearchResultActivity;
import com.bralalio.ai.tellador.activity.PlayRecordDataDetailActivity;
import com.bralalio.ai.tellador.activity.PushMessageListActivity;
import com.bralalio.ai.tellador.activity.TellaDorSettingsActivity;
import com.bralalio.ai.tellador.activity.RecycleStationActivity;
import com.bralalio.ai.tellador.activity.SystemSettingsActivity;
import com.bralalio.ai.tellador.activity.UserSuggestionsListActivity;
import com.bralalio.ai.tellador.activity.VIPPayUseListActivity;
import com.bralalio.ai.tellador.activity.VIPRecordingUsedListActivity;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.response.VipInfoBean;
import com.bralalio.ai.tellador.responseImpl.GetVipInfoImpl;
import com.bralalio.ai.tellador.util.FileSizeUtil;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.bralalio.ai.tellador.util.TimeFormatUtils;

public class MainVIPMineSettingsFg extends Fragment implements GetVipInfoImpl {

    private ImageView penVersionRedImage;

    private ProgressBar progressBar;

    private TextView usernameText;

    private TextView recycleItemCountText;

    private ImageView userLogoImage;

    private View versionPoint;

    private View suggestionPoint;

    private TextView userDurationText;

    private TextView vipEndTimeText;

    private TextView vipBuyTipsText;

    private TextView vipGoTipsText;

    private ImageView vipStatusImage;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the fragment. Posting 201 from the VIP callback therefore updates views on that
     * thread, whatever thread the callback ran on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 201 redraws the VIP block from App.vipInfoBean, using the same steps
            // onCreateView uses for the first render. If the bean is null, nothing changes.
            if (msg.what == 201) {
                if (App.vipInfoBean != null) {
                    userDurationText.setText("剩余"+TimeFormatUtils.formatTimeDuration(App.vipInfoBean.getFreeTimes()));
                    // A total of zero would make the division below fail, so the bar is set to
                    // empty instead.
                    if (App.vipInfoBean.getTotalTimes() == 0) {
                        progressBar.setProgress(0);
                    } else {
                        // The percentage is free time times 100, divided by total time, with
                        // integer division. For example, 1800 free of 3600 total gives 180000 /
                        // 3600 = 50, and 1 of 3 gives 33.
                        int progressStatus = Integer.parseInt(""+ (App.vipInfoBean.getFreeTimes() * 100L) / App.vipInfoBean.getTotalTimes());
                        progressBar.setProgress(progressStatus);
                    }
                    // VIP users see the highlighted badge and the expiry date. Others get the
                    // plain badge and the two buy prompts, and the expiry text is hidden.
                    if (App.vipInfoBean.isVip()) {
                        vipStatusImage.setImageResource(R.mipmap.icon_vip_mine_member_status_focus);
                        vipEndTimeText.setVisibility(View.VISIBLE);
                        vipEndTimeText.setText("有效期至：" + App.vipInfoBean.getExpiryDate());
                        vipBuyTipsText.setVisibility(View.GONE);
                        vipGoTipsText.setVisibility(View.GONE);
                    } else {
                        vipStatusImage.setImageResource(R.mipmap.icon_vip_mine_member_status);
                        vipEndTimeText.setVisibility(View.GONE);
                        vipBuyTipsText.setVisibility(View.VISIBLE);
                        vipGoTipsText.setVisibility(View.VISIBLE);
                    }
                }
            }else if(msg.what==-1){
                Toast.makeText(getContext(), "网络无响应，请检查是否已联网", Toast.LENGTH_SHORT).show();
            }else if (msg.what==100){
                Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 5 comes from the system settings entry. A result of 2 sends the user to
        // LoginActivity and finishes the host activity, so the current screen does not stay on the
        // back stack.
        if(requestCode==5&&resultCode==2){
            getActivity().startActivity(new Intent(getContext(), LoginActivity.class));
            getActivity().finish();
        }else if (requestCode==3&&resultCode==3){
            usernameText.setText(App.getUserInfoData(getContext()).getNickName());
            // An empty avatar URL leaves the current image in place. A failed load shows the
            // corner background drawable, not the default logo used in onCreateView.
            if(!TextUtils.isEmpty(App.getUserInfoData(getContext()).getAvatarUrl())){
                Glide.with(this)
                        .load(App.getUserInfoData(getContext()).getAvatarUrl())
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .error(R.drawable.my_user_logo_corner_bg)
                        .into(userLogoImage);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public MainVIPMineSettingsFg() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fg_main_vip_mine_settings, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_storage);

        usernameText = (TextView) rootView.findViewById(R.id.tv_username);
        usernameText.setText(App.getUserInfoData(getContext()).getNickName());
        recycleItemCountText = (TextView) rootView.findViewById(R.id.tv_recycle_items_count);
        // The recycle-bin count is read from the database once, when the view is built. It is not
        // refreshed in onResume.
        long recycleDataCount = DBManager.getInstance(getContext()).getRecycleDataCount();
        recycleItemCountText.setText(recycleDataCount + "");
        userDurationText = (TextView) rootView.findViewById(R.id.tv_user_duration_tips);
        penVersionRedImage = (ImageView) rootView.findViewById(R.id.iv_pen_version_red_point);
        vipEndTimeText = (TextView) rootView.findViewById(R.id.tv_vip_end_time);
        vipBuyTipsText = (TextView) rootView.findViewById(R.id.tv_vip_buy_tips);
        vipGoTipsText = (TextView) rootView.findViewById(R.id.tv_mine_vip_go_tips);
        vipStatusImage = (ImageView) rootView.findViewById(R.id.iv_vip_status_pic);
        // The top-up button and the VIP card below open their screens without checking isPlay,
        // unlike the other entries.
        rootView.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //充值按钮
                startActivity(new Intent(getContext(), MyPayTimeAccountDetailActivity.class));
            }
        });

        userLogoImage = (ImageView) rootView.findViewById(R.id.iv_user_logo);
        // A non-empty URL is loaded through Glide as a circle crop, with the default logo as the
        // error image. An empty URL shows that default logo directly.
        if(!TextUtils.isEmpty(App.getUserInfoData(getContext()).getAvatarUrl())){
            Glide.with(this)
                    .load(App.getUserInfoData(getContext()).getAvatarUrl())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .error(R.mipmap.user_logo_default)
                    .into(userLogoImage);
        }else{
            userLogoImage.setImageResource(R.mipmap.user_logo_default);
        }
        userLogoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each guarded entry shows a toast and returns early while
                // PlayRecordDataDetailActivity.isPlay is true, so no other screen opens during
                // playback or recording.
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opened for a result with request code 3, which onActivityResult handles to
                // refresh the header.
                startActivityForResult(new Intent(getContext(), EditUserInfoActivity.class), 3);
            }
        });
        rootView.findViewById(R.id.iv_title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //消息通知
                startActivity(new Intent(getContext(), PushMessageListActivity.class));
            }
        });
        rootView.findViewById(R.id.iv_vip_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MyPayVIPAccountDetailActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_clean_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                CommonAlertDialog alertDialog = new CommonAlertDialog(getContext(),"是否一键清理已同步录音","清理后的录音需要再次同步噢", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        // The cache folder's size is read before the delete thread starts, so the
                        // toast reports what was there. The toast appears at once, without waiting
                        // for the deletion to finish.
                        final String filenamePath = Environment.getExternalStorageDirectory().getAbsolutePath()+
                                "/moan_record_pen";
                        String fileDistSize = FileSizeUtil.getAutoFileOrFilesSize(filenamePath);
                        // Glide's clearDiskCache must not run on the main thread. It runs on a new
                        // thread, followed by the folder delete.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.get(getActivity()).clearDiskCache();
                                FileUtils.deleteDir(filenamePath);
                            }
                        }).start();
                        // Stored search hot keys are also cleared here, on the calling thread, as
                        // part of the same clean-up.
                        SharedPreferenceUtils.clearSearchHotKeys(getContext());
                        Toast.makeText(getContext(),"清理缓存:"+fileDistSize,Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            }
        });
        rootView.findViewById(R.id.layout_tab_item_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //已连接时进入录音笔设置，否则跳转到扫描页面
                if(App.getBleAgent().isBtConnected()){
                    startActivity(new Intent(getContext(), TellaDorSettingsActivity.class));
                }else{
                    if(!PhoneStatusUtils.blueIsEnable(getContext())){
                        Intent intent=new Intent(getContext(), OpenBleTipsActivity.class);
                        startActivity(intent);
                        return;
                    }
                    Intent intent=new Intent(getContext(), PenSearchResultActivity.class);
                    startActivity(intent);
                }
            }
        });
        rootView.findViewById(R.id.layout_tab_item_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //录音用时列表
                startActivity(new Intent(getContext(), VIPRecordingUsedListActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_tab_item_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //购买列表
                startActivity(new Intent(getContext(), VIPPayUseListActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_tab_item_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //我的意见
                startActivity(new Intent(getContext(), UserSuggestionsListActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_item_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //回收站
                startActivity(new Intent(getContext(), RecycleStationActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_item_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //系统设置
                startActivityForResult(new Intent(getContext(), SystemSettingsActivity.class), 5);
            }
        });
        rootView.findViewById(R.id.layout_item_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                //帮助文档
                startActivity(new Intent(getContext(), PenHelpDocumentActivity.class));
            }
        });
        rootView.findViewById(R.id.layout_item_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getContext(),"请先停止录音再操作",Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(getContext(), MyPayTimeAccountDetailActivity.class));
            }
        });

        // The cached VIP info is drawn straight away, with the same logic as message 201, so the
        // block is filled before the network reply arrives.
        if (App.vipInfoBean != null) {
            userDurationText.setText("剩余"+TimeFormatUtils.formatTimeDuration(App.vipInfoBean.getFreeTimes()));
            if (App.vipInfoBean.getTotalTimes() == 0) {
                progressBar.setProgress(0);
            } else {
                int progressStatus = Integer.parseInt(""+ (App.vipInfoBean.getFreeTimes() * 100L) / App.vipInfoBean.getTotalTimes());
                progressBar.setProgress(progressStatus);
            }
            if (App.vipInfoBean.isVip()) {
                vipStatusImage.setImageResource(R.mipmap.icon_vip_mine_member_status_focus);
                vipEndTimeText.setVisibility(View.VISIBLE);
                vipEndTimeText.setText("有效期至：" + App.vipInfoBean.getExpiryDate());
                vipBuyTipsText.setVisibility(View.GONE);
                vipGoTipsText.setVisibility(View.GONE);
            } else {
                vipStatusImage.setImageResource(R.mipmap.icon_vip_mine_member_status);
                vipEndTimeText.setVisibility(View.GONE);
                vipBuyTipsText.setVisibility(View.VISIBLE);
                vipGoTipsText.setVisibility(View.VISIBLE);
            }
        }
        // Sets the firmware dot and starts a VIP refresh that always asks the server, provided a
        // token exists.
        onEventBTECollected();

        // This repeats the firmware-dot check already made inside onEventBTECollected, so both
        // give the same result for a connected pen.
        if(App.getBleAgent().isBtConnected()){
            if(App.penVersionResponseBean!=null&&App.penVersionResponseBean.getData().isUpdated()
                    &&App.penVersionResponseBean.getData().getVersionInfo()!=null){
                penVersionRedImage.setVisibility(View.VISIBLE);
            }else{
                penVersionRedImage.setVisibility(View.GONE);
            }
        }

        // These two dots are looked up only here. onResume depends on them, which works because
        // onResume runs after onCreateView.
        versionPoint = rootView.findViewById(R.id.iv_version_red_point);
        suggestionPoint = rootView.findViewById(R.id.iv_suggestion_red_point);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The app-update dot changes only when a version check result exists. Until then it keeps
        // its state from the layout.
        if(App.checkAppVersionResponseBean!=null) {
            // The dot is shown only when the result says an update exists and includes version
            // info. Otherwise it is hidden.
            if (App.checkAppVersionResponseBean.getData().isUpdated() && App.checkAppVersionResponseBean.getData().getVersionInfo() != null) {
                versionPoint.setVisibility(View.VISIBLE);
            } else {
                versionPoint.setVisibility(View.GONE);
            }
        }
        // The suggestion dot follows the shared App.suggestionIsShowRedPoint flag and is checked
        // again on every resume.
        if (App.suggestionIsShowRedPoint) {
            suggestionPoint.setVisibility(View.VISIBLE);
        } else {
            suggestionPoint.setVisibility(View.GONE);
        }
    }


    /**
     * Public, so it can be called again when the pen connection changes. It updates the firmware
     * dot and then always asks for a VIP refresh with needRefresh set to true.
     */
    public void onEventBTECollected() {
        Log.i("MineSettings", "mine setting onEventBTECollected");
        // The firmware dot is hidden whenever the pen is not connected. When it is connected, the
        // dot follows the cached pen version response, as in onCreateView.
        if (!App.getBleAgent().isBtConnected()) {
            //未连接时隐藏固件更新红点
            penVersionRedImage.setVisibility(View.GONE);
        } else {
            if(App.penVersionResponseBean!=null&&App.penVersionResponseBean.getData().isUpdated()
                    &&App.penVersionResponseBean.getData().getVersionInfo()!=null){
                penVersionRedImage.setVisibility(View.VISIBLE);
            }else{
                penVersionRedImage.setVisibility(View.GONE);
            }
        }
        onEventRefreshUserTransTime(true);
    }

    /**
     * With cached VIP info and needRefresh false, this only redraws the cache through message 201.
     * In every other case, it requests the VIP endpoint, provided the user has a token.
     */
    public void onEventRefreshUserTransTime(boolean needRefresh) {
        //刷新用户使用总时长
        Log.i("MineSettings", "mine onEventRefreshUserTransTime");
        if (App.vipInfoBean != null) {
            if (needRefresh) {
                // With no token, the method returns without a request or a redraw, and the
                // displayed values stay as they are.
                if (TextUtils.isEmpty(App.getUserInfoData(getContext()).getToken())) {
                    return;
                }
                Log.i("MineSettings", "-----mine.onEventRefreshUserDurationTime-----");
                // The reply comes back to this fragment through the GetVipInfoImpl callbacks
                // below.
                HttpUtils.doGetAuth(getContext(), HttpConstants.URL_VIP_GET_VIP_INFO, this);
            } else {
                handler.sendEmptyMessage(201);
            }
        } else {
            // With no cached info, a request is the only way to fill the block. It is skipped when
            // the token is empty.
            if (TextUtils.isEmpty(App.getUserInfoData(getContext()).getToken())) {
                return;
            }
            Log.i("MineSettings", "-----mine.onEventRefreshUserDurationTime-----");
            HttpUtils.doGetAuth(getContext(), HttpConstants.URL_VIP_GET_VIP_INFO, this);
        }
    }

    /**
     * Only logs the error. The screen keeps its last VIP values, and the handler's -1 case is not
     * used here.
     */
    @Override
    public void onNetworkError() {
        Log.i("MineSettings","mine.onNetworkError:");
    }

    @Override
    public void onGetVipInfoSuccess(VipInfoBean vipInfoBean) {
        Log.i("MineSettings", "mine.onGetVipInfoSuccess");
        // A null bean is ignored, so the earlier cached value stays in App.vipInfoBean.
        if(vipInfoBean==null){
            return;
        }
        // Stored in the shared App field so later renders in onCreateView, and any other reader of
        // App.vipInfoBean, see the new figures. Message 201 then redraws this screen.
        App.vipInfoBean = vipInfoBean;
        handler.sendEmptyMessage(201);
    }

    @Override
    public void onGetVipInfoFailure(String msg) {
        // Failure only logs the message. No toast is shown, and the handler's 100 case is not sent
        // from here.
        Log.i("MineSettings","mine.onGetVipInfoFailure:"+msg);
    }
}
