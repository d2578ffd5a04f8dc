/*
 * A two-button alert dialog with an optional title, a content text, and OK and cancel listeners.
 * The constructor only stores the texts and listeners. The views are found and filled in onCreate,
 * which runs when the dialog is first shown. Each button dismisses the dialog first and then runs
 * its listener, if one was given.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class CommonAlertDialog extends AppCompatDialog {

    private String title;
    private String content;
    private TextView titleText;
    private TextView contentText;
    private TextView okBtn;
    private TextView cancelBtn;
    private OnOKClickListener onOKClickListener;
    private OnCancelClickListener onCancelClickListener;

    public interface OnOKClickListener {
        void onClick();
    }

    public interface OnCancelClickListener {
        void onClick();
    }

    /**
     * No cancel listener is stored, so the cancel button still shows and only dismisses the
     * dialog.
     */
    public CommonAlertDialog(Context context, String title, String content, OnOKClickListener onOKClickListener) {
        this(context, title, content, onOKClickListener, null);
    }

    public CommonAlertDialog(Context context, String title, String content, OnOKClickListener onOKClickListener,
                             OnCancelClickListener onCancelClickListener) {
        // The custom_dialog style supplies the window look; the layout is set later, in onCreate.
        super(context, R.style.custom_dialog);
        this.title = title;
        this.content = content;
        this.onOKClickListener = onOKClickListener;
        this.onCancelClickListener = onCancelClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_alert);

        titleText = findViewById(R.id.tv_title);
        contentText = findViewById(R.id.tv_content);
        okBtn = findViewById(R.id.btn_ok);
        cancelBtn = findViewById(R.id.btn_cancel);
        // A null or empty title hides the title view completely instead of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }
        contentText.setText(content);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already closed when the listener runs, so the listener can open
                // another dialog.
                dismiss();
                if (onOKClickListener != null) {
                    onOKClickListener.onClick();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null cancel listener means cancel only closes the dialog.
                dismiss();
                if (onCancelClickListener != null) {
                    onCancelClickListener.onClick();
                }
            }
        });
    }

    /**
     * cancelBtn is found only in onCreate, so call this after show(); before that the field is
     * still null.
     */
    public void hideCancelBtn() {
        cancelBtn.setVisibility(View.GONE);
    }

    /**
     * Changes only the OK button's label, and has the same after-show() precondition as
     * hideCancelBtn.
     */
    public void setBtnText(String text) {
        okBtn.setText(text);
    }
}
