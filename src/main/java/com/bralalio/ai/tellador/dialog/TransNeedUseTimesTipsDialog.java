/*
 * A dialog with a toggleable check that starts from the caller's value. Tapping the check row
 * flips the flag and swaps the check image. OK dismisses the dialog and hands the final flag to
 * the listener. Cancel dismisses it and reports nothing, so a toggle made before cancel is lost.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

/**
 * Tells that transcription uses the account's minutes, with a "don't remind me again" check; OK
 * reports the check to the listener.
 */
public class TransNeedUseTimesTipsDialog extends AppCompatDialog {

    /**
     * Starts from the constructor argument and is flipped on each tap; it is read only when OK is
     * pressed.
     */
    private boolean isChecked;
    private ImageView checkImage;
    private OnDeleteClickListener listener;

    public interface OnDeleteClickListener {
        void onClick(boolean isNoTipsForever);
    }

    public TransNeedUseTimesTipsDialog(Context context, boolean isChecked, OnDeleteClickListener listener) {
        super(context, R.style.custom_dialog);
        this.isChecked = isChecked;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_trans_need_use_times_tips);

        checkImage = findViewById(R.id.iv_check);
        // The image is set from the initial flag so a dialog opened already checked shows the
        // checked state.
        checkImage.setImageResource(isChecked ? R.drawable.delete_file_checked : R.drawable.delete_file_unchecked);
        findViewById(R.id.layout_check_delete_pen_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and the image change together, so the picture always matches the value
                // that OK will report.
                isChecked = !isChecked;
                checkImage.setImageResource(isChecked ? R.drawable.delete_file_checked : R.drawable.delete_file_unchecked);
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener is called without a null check, so callers must supply one.
                listener.onClick(isChecked);
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel does not report the flag, so the caller's stored setting stays as it was.
                dismiss();
            }
        });
    }

    /**
     * tv_content exists only after setContentView in onCreate, so call this after show().
     */
    public void hideTipsContent() {
        findViewById(R.id.tv_content).setVisibility(View.GONE);
    }
}
