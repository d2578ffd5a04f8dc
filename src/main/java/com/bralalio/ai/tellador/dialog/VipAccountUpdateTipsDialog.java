/*
 * A one-button information dialog: OK only dismisses it.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class VipAccountUpdateTipsDialog extends AppCompatDialog {

    public VipAccountUpdateTipsDialog(Context context) {
        super(context, R.style.custom_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vip_account_update_tips);

        // Nothing is reported to the caller; the dialog just closes.
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
