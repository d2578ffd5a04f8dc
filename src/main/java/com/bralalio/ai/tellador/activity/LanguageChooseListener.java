/*
 * Handles a pick in the language dialog that TransClickListener opens for engine type 2. It writes
 * the chosen language to the activity's labels and static indices. It then either sends the
 * activity's PLAY_RECORD_USE_TIMES_TIPS message at once or, while the use-times tip is enabled in
 * preferences, shows that tip. The tip's close callback, LanguageTipsDeleteListener, sends the
 * same message.
 */
package com.bralalio.ai.tellador.activity;

import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.ChooseLanguageDialog;
import com.bralalio.ai.tellador.dialog.TransNeedUseTimesTipsDialog;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

class LanguageChooseListener implements ChooseLanguageDialog.OnItemClickListener {
    final TransClickListener clickListener;

    LanguageChooseListener(TransClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onLanguageAndAreaClick(String chooseItemName, int chooseIdx) {
        clickListener.activity.laguageText.setText(chooseItemName);
        // Index 0 shows the first entry of the record_xf_language_choose array as its area. Any
        // other index shows the placeholder "--".
        if (chooseIdx == 0) {
            clickListener.activity.areaText.setText(clickListener.activity.getResources().getStringArray(R.array.record_xf_language_choose)[0]);
        } else {
            clickListener.activity.areaText.setText("--");
        }
        PlayRecordDataDetailActivity.languageChooseIdx = chooseIdx;
        // The area index goes back to 0 on every language pick, so an area chosen for an earlier
        // language is not kept.
        PlayRecordDataDetailActivity.areaChooseIdx = 0;
        boolean isShowDialog = SharedPreferenceUtils.getPlayRecordUseTimesTipsShow(clickListener.activity.getApplicationContext());
        // A false preference means the tip was turned off earlier, so the flow goes on straight
        // away without the dialog.
        if (!isShowDialog) {
            clickListener.activity.myHandler.sendEmptyMessage(PlayRecordDataDetailActivity.PLAY_RECORD_USE_TIMES_TIPS);

        } else {
            TransNeedUseTimesTipsDialog transNeedUseTimesTipsDialog = new TransNeedUseTimesTipsDialog(clickListener.activity, false,
                    new LanguageTipsDeleteListener(this));
            transNeedUseTimesTipsDialog.show();
            transNeedUseTimesTipsDialog.hideTipsContent();
        }
    }
}
