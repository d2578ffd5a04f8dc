package com.bralalio.ai.tellador.dialog;

import android.content.Context;

/**
 * The app-update prompt: a CommonAlertDialog whose cancel choice the caller uses to leave or to go
 * on without updating.
 */
public class AppVersionUpdateDialog extends CommonAlertDialog {

    public AppVersionUpdateDialog(Context context, String title, String content,
                                  CommonAlertDialog.OnOKClickListener onOKClickListener,
                                  CommonAlertDialog.OnCancelClickListener onCancelClickListener) {
        super(context, title, content, onOKClickListener, onCancelClickListener);
    }
}
