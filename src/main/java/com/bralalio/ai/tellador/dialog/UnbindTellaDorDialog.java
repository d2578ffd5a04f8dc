/*
 * Confirms unbinding with an optional extra check. The check always starts unchecked and is
 * flipped by taps on its row. OK dismisses the dialog and passes the check's final state to the
 * listener. Cancel only dismisses.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

/**
 * Confirms unbinding the pen; the check tells whether the pen's files are wiped too.
 */
public class UnbindTellaDorDialog extends AppCompatDialog {

    /**
     * Each new dialog starts unchecked; there is no constructor argument to preset it.
     */
    private boolean isChecked = false;
    private ImageView checkImage;
    private OnOKClickListener listener;

    public interface OnOKClickListener {
        void onClick(boolean isChecked);
    }

    public UnbindTellaDorDialog(Context context, OnOKClickListener listener) {
        super(context, R.style.custom_dialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_unbind_telladdor);

        checkImage = findViewById(R.id.iv_check);
        // The starting image matches isChecked being false.
        checkImage.setImageResource(R.drawable.delete_file_unchecked);
        findViewById(R.id.layout_check_delete_pen_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and the image are updated together on every tap of the row.
                isChecked = !isChecked;
                checkImage.setImageResource(isChecked ? R.drawable.delete_file_checked : R.drawable.delete_file_unchecked);
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener must be non-null; it receives true only if the row was tapped an
                // odd number of times.
                listener.onClick(isChecked);
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog without calling the listener, so no unbinding is
                // reported.
                dismiss();
            }
        });
    }
}
