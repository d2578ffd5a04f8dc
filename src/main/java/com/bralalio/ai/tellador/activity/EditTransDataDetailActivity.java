/*
 * Screen for editing one transcription text. It fills the box from the "transData" extra, and
 * saving sends the edited text back to the caller.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;

/**
 * 编辑转写内容：编辑传入的 "transData"，完成后以结果 2 返回 "transDataEdit"
 */
public class EditTransDataDetailActivity extends BaseActivity {

    private EditText transDataEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_trans_data_detail);
        transDataEdit = findViewById(R.id.et_trans_data);
        // If the extra is absent the box starts empty.
        String transData = getIntent().getStringExtra("transData");
        if (transData != null) {
            transDataEdit.setText(transData);
            // The cursor goes to the end of the loaded text.
            transDataEdit.setSelection(transData.length());
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without saving sets no result, so the caller gets Android's default
                // RESULT_CANCELED.
                finish();
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 2, not RESULT_OK, is what the caller must check for.
                setResult(2, new Intent().putExtra("transDataEdit", transDataEdit.getText().toString()));
                finish();
            }
        });
    }
}
