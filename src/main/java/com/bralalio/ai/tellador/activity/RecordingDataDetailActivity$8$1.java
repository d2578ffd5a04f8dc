/*
 * Callback for the use-times tip shown after the notification notice: it saves the reverse of the
 * user's "don't show again" choice, then posts 601 to the activity's handler.
 */
package com.bralalio.ai.tellador.activity;

import com.bralalio.ai.tellador.dialog.TransNeedUseTimesTipsDialog;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

class RecordingDataDetailActivity$8$1 implements TransNeedUseTimesTipsDialog.OnDeleteClickListener {
   final RecordingDataDetailActivity$8 this$1;

   RecordingDataDetailActivity$8$1(RecordingDataDetailActivity$8 clickListener) {
      this.this$1 = clickListener;
   }

   @Override
   public void onClick(boolean noTipsAgain) {
      // Ticking the box stores false, so later clicks skip this tip and post 601 directly.
      SharedPreferenceUtils.setTransUseTimesTipsShow(this.this$1.this$0.getApplicationContext(), !noTipsAgain);
      this.this$1.this$0.handler.sendEmptyMessage(601);
   }
}
