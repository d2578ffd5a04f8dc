/*
 * Click handler for RecordingDataDetailActivity with the same flow as its counterpart in
 * RecordingDataDetail2Activity. A set isZhuanxieStatus flag only produces a wait toast. A
 * connected Bluetooth agent leads through the optional notification notice and the optional
 * use-times tip, and ends by posting 601 to the activity's handler. A missing connection opens
 * OpenBleTipsActivity when Bluetooth is disabled, otherwise PenSearchResultActivity. Both prompts
 * are controlled by boolean flags in SharedPreferenceUtils that the dialogs clear or update.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.dialog.TransNeedUseTimesTipsDialog;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

class RecordingDataDetailActivity$8 implements View.OnClickListener {
    final RecordingDataDetailActivity this$0;

    RecordingDataDetailActivity$8(RecordingDataDetailActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.this$0.isZhuanxieStatus) {
            Toast.makeText(this.this$0.getApplicationContext(), "正在转写中，请耐心等待", Toast.LENGTH_SHORT).show();
        } else if (App.getBleAgent().isBtConnected()) {
            // True means the notice has not yet been accepted through its first action.
            boolean hasPushTipsDialogShow = SharedPreferenceUtils.getPushTipsShow(this.this$0);
            if (hasPushTipsDialogShow) {
                // Only the first action clears the flag and continues toward 601. The second
                // action is empty, so choosing it ends the click and the notice shows again next
                // time.
                CommonAlertDialog dialog = new CommonAlertDialog(this.this$0, "温馨提示", "为了通知您转写结果，请允许开启通知推送功能，该功能可以在我的——设置——隐私权限中管理", () -> {
                    SharedPreferenceUtils.setPushTipsShow(this.this$0, false);
                    boolean isShowTransUseDialog = SharedPreferenceUtils.getTransUseTimesTipsShow(this.this$0.getApplicationContext());
                    if (isShowTransUseDialog) {
                        TransNeedUseTimesTipsDialog dialog2 = new TransNeedUseTimesTipsDialog(this.this$0, false, new RecordingDataDetailActivity$8$1(this));
                        dialog2.show();
                    } else {
                        this.this$0.handler.sendEmptyMessage(601);
                    }

                }, () -> {});
                dialog.show();
            } else {
                // The notice was accepted earlier, so the flow goes straight to the use-times
                // check.
                boolean isShowTransUseDialog = SharedPreferenceUtils.getTransUseTimesTipsShow(this.this$0.getApplicationContext());
                if (isShowTransUseDialog) {
                    TransNeedUseTimesTipsDialog dialog2 = new TransNeedUseTimesTipsDialog(this.this$0, false, new RecordingDataDetailActivity$8$2(this));
                    dialog2.show();
                } else {
                    this.this$0.handler.sendEmptyMessage(601);
                }
            }
        } else {
            // The choice between the two screens rests only on whether the Bluetooth adapter is
            // enabled.
            boolean isOpen = PhoneStatusUtils.blueIsEnable(this.this$0.getApplicationContext());
            if (!isOpen) {
                this.this$0.startActivity(new Intent(this.this$0.getApplicationContext(), OpenBleTipsActivity.class));
            } else {
                this.this$0.startActivity(new Intent(this.this$0.getApplicationContext(), PenSearchResultActivity.class));
            }
        }
    }
}
