/*
 * Shows a one-button notice with optional text and runs an optional callback once OK closes it.
 * The content is applied only when it is non-empty, so a null or empty string leaves whatever text
 * the layout already holds.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class CommonTipsDialog extends AppCompatDialog {

    private Context context;
    private TextView contentText;
    private TextView okBtn;
    private CommonAlertDialog.OnOKClickListener onOKClickListener;
    private String content;

    public CommonTipsDialog(Context context, String content, CommonAlertDialog.OnOKClickListener onOKClickListener) {
        super(context, R.style.custom_dialog);

        this.context = context;
        this.content = content;
        this.onOKClickListener = onOKClickListener;
    }

    public interface OnOKClickListener {
        void onClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_tips);

        contentText = findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        }
        okBtn = findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss is called before the callback runs, and with a null listener the OK
                // button just closes the dialog.
                dismiss();
                if (onOKClickListener != null) {
                    onOKClickListener.onClick();
                }
            }
        });

    }



}
