/*
 * Closes the use-times tip that follows the push-notification prompt in TransClickListener. It
 * saves the negated don't-show-again choice, then sends the activity's PLAY_RECORD_USE_TIMES_TIPS
 * message.
 */
package com.bralalio.ai.tellador.activity;

import com.bralalio.ai.tellador.dialog.TransNeedUseTimesTipsDialog;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

class PushTipsDeleteListener implements TransNeedUseTimesTipsDialog.OnDeleteClickListener{

    final TransClickListener clickListener;

    PushTipsDeleteListener(TransClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(boolean isNoTipsForever) {
        // A ticked box stores false, so later taps send the handler message directly without this
        // dialog.
        SharedPreferenceUtils.setPlayRecordUseTimesTipsShow(clickListener.activity.getApplicationContext(), !isNoTipsForever);
        clickListener.activity.myHandler.sendEmptyMessage(PlayRecordDataDetailActivity.PLAY_RECORD_USE_TIMES_TIPS);
    }

}
