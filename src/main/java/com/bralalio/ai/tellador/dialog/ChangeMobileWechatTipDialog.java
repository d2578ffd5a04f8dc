/*
 * Shows a confirmation dialog with two buttons. Cancel only closes it, while OK closes it and then
 * calls the listener given to the constructor. When isWeChatView is true, the OK label is changed
 * before the buttons are wired.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class ChangeMobileWechatTipDialog extends AppCompatDialog {
    private Context context;
    private boolean isWeChatView;
    private OnItemClickdListener listener;

    public ChangeMobileWechatTipDialog(Context context, boolean isWeChatView, OnItemClickdListener listener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.listener = listener;
        this.isWeChatView = isWeChatView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_mobile_wechat_tips);
        findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Only the OK label differs between the two modes; when the flag is false, the text from
        // the layout is kept.
        if (isWeChatView) {
            TextView textView = findViewById(R.id.tv_item_ok);
            textView.setText("解绑");
        }
        findViewById(R.id.layout_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() is requested before the callback, so the listener runs with the dialog
                // already closing.
                dismiss();
                listener.onItemClicked();
            }
        });
    }

    /**
     * The OK callback carries no data, so the caller has to know which mode it opened the dialog
     * in.
     */
    public interface OnItemClickdListener {
        void onItemClicked();
    }
}
