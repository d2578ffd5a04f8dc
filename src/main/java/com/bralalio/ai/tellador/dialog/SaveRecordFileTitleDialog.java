/*
 * Asks for a title when a record is saved. The title field is pre-filled with the constructor's
 * title and has a clear button. OK with a non-empty title closes the dialog and hands the text to
 * OnOKClickListener. setAddressText can later show an address and make it clickable, reporting
 * taps through the same listener. Both setters touch views looked up in onCreate, so they must run
 * after the dialog is shown.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

public class SaveRecordFileTitleDialog extends AppCompatDialog {

    private EditText titleEdit;
    private TextView addressText;
    private ImageView addrImage;
    private String title;
    private Context context;
    private ImageView deleteBtn;
    private OnOKClickListener listener;

    public SaveRecordFileTitleDialog(Context context, String title, OnOKClickListener listener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_save_record_file_title);

        // Attaching this before titleEdit is looked up is fine, because the click can only happen
        // after onCreate finishes.
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty title shows a toast saying it cannot be empty, and the dialog stays
                // open.
                if (TextUtils.isEmpty(titleEdit.getText().toString())) {
                    Toast.makeText(getContext(), "标题不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The text is read again after dismiss, so the listener gets exactly what was
                    // in the field.
                    dismiss();
                    listener.onClick(titleEdit.getText().toString());
                }
            }
        });

        deleteBtn = findViewById(R.id.iv_input_delete);
        titleEdit = findViewById(R.id.et_title);
        addressText = findViewById(R.id.et_address);
        addrImage = findViewById(R.id.iv_address);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleEdit.getText().clear();
            }
        });

        // The pre-fill happens before the watcher is attached, so the clear button keeps its
        // layout visibility until the text changes.
        titleEdit.setText(this.title);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while there is text to clear.
                if (s.length() > 0) {
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Goes through the watcher, so the clear button's visibility follows the new text.
     */
    public void setContentText(String title) {
        titleEdit.setText(title);
    }

    /**
     * A null or empty address leaves the default text, colour and icon, with no click handler.
     * Otherwise the text turns orange, rgb(255,103,0), and the icon changes.
     */
    public void setAddressText(String address) {
        if (!TextUtils.isEmpty(address)) {
            addressText.setText(address);
            addressText.setTextColor(Color.rgb(0xff, 103, 0));
            addrImage.setImageResource(R.mipmap.icon_location_1);
            addressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddressClick();
                }
            });
        }
    }

    public interface OnOKClickListener {
        void onClick(String title);
        void onAddressClick();
    }

}
