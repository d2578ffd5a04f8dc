/*
 * Asks the user for a new recording title. The field starts with the caller's current title. A
 * clear icon empties it, OK passes the new text to the listener, and cancel closes the dialog
 * without calling the listener.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class EditRecordFileTitleDialog extends AppCompatDialog {

    private EditText titleEdit;
    private String title;
    private OnOKClickListener listener;

    public interface OnOKClickListener {
        void onClick(String title);
    }

    /**
     * The listener is called without a null check, so callers must pass one.
     */
    public EditRecordFileTitleDialog(Context context, String title, OnOKClickListener listener) {
        super(context, R.style.custom_dialog);
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_record_file_title);

        titleEdit = findViewById(R.id.et_title);
        // The existing title is put in the field so the user edits it rather than retyping it.
        titleEdit.setText(title);
        findViewById(R.id.iv_input_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleEdit.getText().clear();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is refused: TextUtils.isEmpty checks length, so a title
                // made only of spaces is accepted.
                if (TextUtils.isEmpty(titleEdit.getText().toString())) {
                    Toast.makeText(getContext(), "标题不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    dismiss();
                    // The dialog is dismissed before the listener runs, and the listener receives
                    // the raw text as it was typed, without trimming.
                    listener.onClick(titleEdit.getText().toString());
                }
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the edited text; the listener is never called.
                dismiss();
            }
        });
    }
}
