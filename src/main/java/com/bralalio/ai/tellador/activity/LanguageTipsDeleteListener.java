/*
 * Closes the use-times tip shown after a language pick. It stores whether the tip should appear
 * again, then sends the activity's PLAY_RECORD_USE_TIMES_TIPS message, the same step taken when
 * the tip is disabled.
 */
package com.bralalio.ai.tellador.activity;

import com.bralalio.ai.tellador.dialog.TransNeedUseTimesTipsDialog;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

class LanguageTipsDeleteListener implements TransNeedUseTimesTipsDialog.OnDeleteClickListener{

    final LanguageChooseListener languageListener;

    LanguageTipsDeleteListener(LanguageChooseListener languageListener) {
        this.languageListener = languageListener;
    }

    @Override
    public void onClick(boolean isNoTipsForever) {
        // The flag is stored negated, so ticking "no tips forever" saves false and later language
        // picks skip the dialog.
        SharedPreferenceUtils.setPlayRecordUseTimesTipsShow(languageListener.clickListener.activity.getApplicationContext(), !isNoTipsForever);
        languageListener.clickListener.activity.myHandler.sendEmptyMessage(PlayRecordDataDetailActivity.PLAY_RECORD_USE_TIMES_TIPS);
    }
}
