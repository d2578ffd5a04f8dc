/*
 * Asks the user to confirm a deletion and offers a check option whose state goes to the listener
 * when OK is pressed. The starting state comes from the constructor, onCreate draws the matching
 * image, and tapping the check row flips isChecked and the image together so the two stay in step.
 * Cancel closes without calling the listener.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class DeleteRecordDataDialog extends AppCompatDialog {

    private Context context;
    /**
     * Current check state; the OK callback receives this value, including any toggles made while
     * the dialog was open.
     */
    private boolean isChecked = false;
    private ImageView checkImage;
    private OnDeleteClickListener listener;

    public interface OnDeleteClickListener {
        void onClick(boolean isChecked);
    }

    public DeleteRecordDataDialog(Context context, boolean isChecked, OnDeleteClickListener listener) {
        super(context, R.style.custom_dialog);

        this.context = context;
        this.isChecked = isChecked;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_record_data);

        checkImage = findViewById(R.id.iv_check);
        if (isChecked) {
            checkImage.setImageResource(R.drawable.delete_file_checked);
        } else {
            checkImage.setImageResource(R.drawable.delete_file_unchecked);
        }

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog closes first, then the listener gets the current value, e.g. built
                // with false and tapped once, it receives true.
                listener.onClick(isChecked);
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.layout_check_delete_pen_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChecked) {
                    isChecked = false;
                    checkImage.setImageResource(R.drawable.delete_file_unchecked);
                } else {
                    isChecked = true;
                    checkImage.setImageResource(R.drawable.delete_file_checked);
                }
            }
        });
    }
}
