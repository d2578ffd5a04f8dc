/*
 * Offers five share targets and a close button. Tapping a target closes the dialog and then
 * reports that target's zero-based position through OnItemClickListener. Close only dismisses and
 * reports nothing.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class RecordDataShareDialog extends AppCompatDialog {

    private Context context;
    private OnItemClickListener listener;

    public RecordDataShareDialog(Context context, OnItemClickListener listener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_record_data_share);

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.layout_share_item_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so anything the listener shows
                // appears without this dialog on top.
                dismiss();
                listener.onClick(0);
            }
        });
        findViewById(R.id.layout_share_item_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(1);
            }
        });
        findViewById(R.id.layout_share_item_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(2);
            }
        });
        findViewById(R.id.layout_share_item_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(3);
            }
        });
        findViewById(R.id.layout_share_item_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(4);
            }
        });
    }

    /**
     * idx runs from 0 to 4, matching layout_share_item_1 through layout_share_item_5.
     */
    public interface OnItemClickListener {
        void onClick(int idx);
    }

}
