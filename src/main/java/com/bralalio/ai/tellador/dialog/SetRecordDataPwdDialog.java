/*
 * Checks a typed password against the file lock password stored through SharedPreferenceUtils. A
 * match calls onPass, while a mismatch shows a toast saying the password is incorrect. The dialog
 * closes on OK either way. The input has a clear button that appears only while text is present,
 * and an eye button that switches between masked and plain display. A forgotten-password link
 * closes the dialog and calls onForgetPwdClick.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

public class SetRecordDataPwdDialog extends AppCompatDialog {

    private Context context;
    private EditText passwordEdit;
    /**
     * True while the password is shown as plain text. It starts false, matching the masked field.
     */
    private boolean isShowPwd = false;
    private boolean isShowPwd2 = false;
    private ImageView showPwdBtn;
    private ImageView deleteBtn;
    private OnPwdOkListener listener;

    public SetRecordDataPwdDialog(Context context, OnPwdOkListener listener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_set_record_data_pwd);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the check, so a wrong password also closes it and the
                // caller must open a new one to retry.
                dismiss();
                String pwdStr = SharedPreferenceUtils.getFileLockPwd(getContext());
                // String.equals is false for a null stored password, so with nothing stored onPass
                // is never reached.
                if (passwordEdit.getText().toString().equals(pwdStr)) {
                    listener.onPass();
                } else {
                    Toast.makeText(getContext(), "密码不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        deleteBtn = findViewById(R.id.iv_input_delete);
        showPwdBtn = findViewById(R.id.iv_show_pwd_status);
        passwordEdit = findViewById(R.id.et_password);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.getText().clear();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field has text.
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

        showPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and swaps both the icon and the transformation, keeping
                // all three in step.
                if (isShowPwd) {
                    isShowPwd = false;
                    showPwdBtn.setImageResource(R.mipmap.undisplay);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShowPwd = true;
                    showPwdBtn.setImageResource(R.mipmap.display);
                    // HideReturnsTransformationMethod shows the characters as typed.
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        findViewById(R.id.tv_forget_record_data_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first, so the listener can open its own reset flow.
                dismiss();
                listener.onForgetPwdClick();
            }
        });

    }

    /**
     * onPass runs only after a successful match, and onForgetPwdClick only from the
     * forgotten-password link.
     */
    public interface OnPwdOkListener {
        void onPass();
        void onForgetPwdClick();
    }

}
