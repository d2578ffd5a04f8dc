/*
 * Handles the transcription button of PlayRecordDataDetailActivity, reading and writing that
 * activity's fields and statics directly. A tap goes ahead only with VIP status or remaining time,
 * an active recording and no engine start under way. A tap while transcription runs stops the
 * selected engine, uploads used time, closes the last segment and saves. Otherwise engine type 2
 * opens the language dialog, and the other types show an optional push-notification prompt and
 * then the use-times tip. Each path that continues ends in the activity's
 * PLAY_RECORD_USE_TIMES_TIPS message.
 */
package com.bralalio.ai.tellador.activity;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.ali.AliEngine;
import com.bralalio.ai.tellador.dialog.ChooseLanguageDialog;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.dialog.TransNeedUseTimesTipsDialog;
import com.bralalio.ai.tellador.dui.DUISpeachEngine;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import tellador.moan.com.xunfeitransengine.XFSocketEngine;

class TransClickListener implements View.OnClickListener {

    final PlayRecordDataDetailActivity activity;

    TransClickListener(PlayRecordDataDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // && binds tighter than ||, so the test reads as (VIP info present and VIP) or time
        // remaining. A non-VIP user with canUseTransTime 0 gets the top-up toast.
        if (App.vipInfoBean != null && App.vipInfoBean.isVip() || activity.canUseTransTime > 0) {
            if (!PlayRecordDataDetailActivity.isPlay) {
                Toast.makeText(activity.getApplicationContext(), "请先开启录音", Toast.LENGTH_SHORT).show();
                return;
            }
            if (activity.isStartingTransEngine) {
                Toast.makeText(activity.getApplicationContext(), "转写启动中", Toast.LENGTH_SHORT).show();
                return;
            }
            // When isZhuanxieBegin is true, transcription is running, so this branch stops it and
            // restores the idle look.
            if (PlayRecordDataDetailActivity.isZhuanxieBegin) {
                activity.laguageText.setTextColor(activity.getResources().getColor(R.color.pay_price_unclicked_999));
                activity.areaText.setTextColor(activity.getResources().getColor(R.color.pay_price_unclicked_999));
                // transEndTime is taken from the wave view's maximum time at the moment of
                // stopping.
                PlayRecordDataDetailActivity.transEndTime = activity.playWaveLineView.getMaxTime();
                PlayRecordDataDetailActivity.isZhuanxieBegin = false;
                activity.zhuanxieImage.setImageResource(R.mipmap.play_record_write);
                activity.zhuanxieText.setTextColor(activity.getResources().getColor(R.color.common_999999));
                activity.zhuanxieText.setText("转写");
                // Engine types 1 and 3 have their own stop calls. Any other value, including 2,
                // falls through to XFSocketEngine.
                if (App.TRANS_ENGINE_ONLINE_TYPE == 1) {
                    AliEngine.stopRecordTrans();
                } else if (App.TRANS_ENGINE_ONLINE_TYPE == 3) {
                    DUISpeachEngine.stopRecordTrans();
                } else {
                    XFSocketEngine.getInstance().stopRecordTrans();
                }
                PlayRecordDataDetailActivity.hasReceivedData = false;
                Log.i("trans_debug", "-------doUploadUserUsedTime isZhuanxieBegin-----");
                activity.doUploadUserUsedTime();
                // Closes the newest transcription segment with the current countDownTimer value.
                // recordTransDataList must be non-empty here, or get(size - 1) throws.
                PlayRecordDataDetailActivity.recordTransDataList.get(PlayRecordDataDetailActivity.recordTransDataList.size() - 1).setTransEdTime(PlayRecordDataDetailActivity.countDownTimer);
                activity.saveRecordData(PlayRecordDataDetailActivity.stSessionId, false, false);
                PlayRecordDataDetailActivity.transStr = "";
                activity.refreshRecordTransContent();
            } else {
                // Type 2 asks for a language first. LanguageChooseListener then carries on to the
                // use-times step.
                if (App.TRANS_ENGINE_ONLINE_TYPE == 2) {
                    ChooseLanguageDialog chooseLanguageDialog = new ChooseLanguageDialog(activity, PlayRecordDataDetailActivity.languageChooseIdx, new LanguageChooseListener(this));
                    // Neither the back key nor a touch outside the dialog dismisses it.
                    chooseLanguageDialog.setCancelable(false);
                    chooseLanguageDialog.setCanceledOnTouchOutside(false);
                    // Anchors the dialog at the bottom and stretches it to full width: zero decor
                    // padding, MATCH_PARENT width and a minimum width equal to the display width.
                    Window dialogWindow = chooseLanguageDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.horizontalMargin = 0f;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.getDecorView().setMinimumWidth(activity.getResources().getDisplayMetrics().widthPixels);
                    chooseLanguageDialog.show();
                } else {
                    // The push prompt is shown until confirmed. Confirming stores false, after
                    // which taps go straight to the use-times step. Cancelling leaves the flag
                    // true and stops the flow there.
                    boolean showPush = SharedPreferenceUtils.getPushTipsShow(activity);
                    if (showPush) {
                        CommonAlertDialog alertDialog = new CommonAlertDialog(activity, "温馨提示", "为了通知您转写结果，请允许开启通知推送功能，该功能可以在我的——设置——隐私权限中管理", new CommonAlertDialog.OnOKClickListener() {
                            @Override
                            public void onClick() {
                                SharedPreferenceUtils.setPushTipsShow(activity, false);
                                boolean isShowDialog = SharedPreferenceUtils.getPlayRecordUseTimesTipsShow(activity.getApplicationContext());
                                if (!isShowDialog) {
                                    activity.myHandler.sendEmptyMessage(PlayRecordDataDetailActivity.PLAY_RECORD_USE_TIMES_TIPS);

                                } else {
                                    TransNeedUseTimesTipsDialog transNeedUseTimesTipsDialog = new TransNeedUseTimesTipsDialog(activity, false,
                                            new PushTipsDeleteListener(TransClickListener.this));
                                    transNeedUseTimesTipsDialog.show();
                                    transNeedUseTimesTipsDialog.hideTipsContent();
                                }
                            }
                        }, new CommonAlertDialog.OnCancelClickListener() {
                            @Override
                            public void onClick() {

                            }
                        });
                        alertDialog.show();

                    } else {
                        // This is the same choice as after a language pick. With the tip disabled,
                        // the message is sent now; otherwise the tip dialog sends it when closed.
                        boolean isShowDialog = SharedPreferenceUtils.getPlayRecordUseTimesTipsShow(activity.getApplicationContext());
                        if (!isShowDialog) {
                            activity.myHandler.sendEmptyMessage(PlayRecordDataDetailActivity.PLAY_RECORD_USE_TIMES_TIPS);

                        } else {
                            TransNeedUseTimesTipsDialog transNeedUseTimesTipsDialog = new TransNeedUseTimesTipsDialog(activity, false,
                                    new UseTimesDeleteListener(this));
                            transNeedUseTimesTipsDialog.show();
                            transNeedUseTimesTipsDialog.hideTipsContent();
                        }
                    }
                }
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), "账户时长不足，请先充值", Toast.LENGTH_SHORT).show();
        }
    }
}
