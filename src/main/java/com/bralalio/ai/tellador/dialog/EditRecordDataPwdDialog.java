/*
 * Runs a two-step flow for changing the record-data lock password kept through
 * SharedPreferenceUtils. In the first step OK compares the single field with the stored password,
 * and on a match hideShowForgetPwd switches the dialog to the second step. That step reveals a
 * repeat field and, when both fields are non-empty and equal, saves the new password and closes.
 * Each field has a clear button that shows only while the field holds text, and an eye toggle
 * between masked and plain text. The forget-password link closes the dialog and hands control to
 * the caller.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

public class EditRecordDataPwdDialog extends AppCompatDialog {

    private Context context;
    private ImageView deleteBtn;
    private ImageView showPwdBtn;
    private EditText passwordEdit;
    /**
     * Flipped by each tap on showPwdBtn; true means the first field uses
     * HideReturnsTransformationMethod and shows its text in plain form.
     */
    private boolean isShowPwd = false;

    private ImageView deleteBtn2;
    private ImageView showPwdBtn2;
    private EditText passwordEdit2;
    private boolean isShowPwd2 = false;
    /**
     * Only hideShowForgetPwd sets this to false and nothing sets it back, so once in the second
     * step the dialog stays there until it closes.
     */
    private boolean isInputPwdStatus = true; // true: 输入密码状态, false:二次输入密码状态

    private OnForgetPwdClickListener onForgetPwdClickListener;

    public interface OnForgetPwdClickListener {
        void onForgetPwdClick();
    }

    public EditRecordDataPwdDialog(Context context, OnForgetPwdClickListener onForgetPwdClickListener) {
        super(context, R.style.custom_dialog);

        this.context = context;
        this.onForgetPwdClickListener = onForgetPwdClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_record_data_pwd);
        // This listener reads passwordEdit and passwordEdit2, which are looked up further down in
        // onCreate; clicks can only arrive after onCreate returns, so the fields are set by then.
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInputPwdStatus) {
                    // 判断密码是否为空
                    if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                        Toast.makeText(context, "加密密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 密码不为空，还有判断输入的密码是否与当前设置的密码一致，不一致则提醒让输入正确的密码
                    String lockPwdStr = SharedPreferenceUtils.getFileLockPwd(getContext());
                    if (passwordEdit.getText().toString().equals(lockPwdStr)) {
                        // 隐藏忘记密码文本，并且修改title为设置加密密码
                        hideShowForgetPwd();
                    } else {
                        // A wrong password only shows a toast and keeps the typed text, so the
                        // user can retry within the first step.
                        Toast.makeText(context, "加密密码不正确", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 判断第一次，和第二次输入的密码是否为空
                    if (TextUtils.isEmpty(passwordEdit.getText().toString()) || TextUtils.isEmpty(passwordEdit2.getText().toString())) {
                        Toast.makeText(context, "加密密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 判断两次输入的密码是否一致
                    if (passwordEdit.getText().toString().equals(passwordEdit2.getText().toString())) {
                        // 保存到sp中
                        SharedPreferenceUtils.setFileLockPwd(context, passwordEdit.getText().toString());
                        Toast.makeText(context, "加密密码设置成功", Toast.LENGTH_SHORT).show();
                        // The dialog closes only after a successful save; on a mismatch both
                        // fields keep their text for correction.
                        dismiss();
                    } else {
                        Toast.makeText(context, "两次输入的加密密码不一致", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        deleteBtn = findViewById(R.id.iv_input_delete);
        showPwdBtn = findViewById(R.id.iv_show_pwd_status);
        passwordEdit = findViewById(R.id.et_password);

        deleteBtn2 = findViewById(R.id.iv_input_delete2);
        showPwdBtn2 = findViewById(R.id.iv_show_pwd_status2);
        passwordEdit2 = findViewById(R.id.et_password2);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordEdit.getText().clear();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Runs on every edit, so the clear button follows the text length, e.g. deleting
                // the last character hides it; INVISIBLE keeps its space so the field does not
                // shift.
                if (s.length() > 0) deleteBtn.setVisibility(View.VISIBLE);
                else deleteBtn.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowPwd) {
                    isShowPwd = false;
                    showPwdBtn.setImageResource(R.mipmap.undisplay);
                    // Changing the transformation method redraws the current text masked or plain
                    // without altering its content.
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShowPwd = true;
                    showPwdBtn.setImageResource(R.mipmap.display);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        deleteBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordEdit2.getText().clear();
            }
        });

        passwordEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Same visibility rule as the first field, applied to the repeat field.
                if (s.length() > 0) deleteBtn2.setVisibility(View.VISIBLE);
                else deleteBtn2.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showPwdBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowPwd2) {
                    isShowPwd2 = false;
                    showPwdBtn2.setImageResource(R.mipmap.undisplay);
                    passwordEdit2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShowPwd2 = true;
                    showPwdBtn2.setImageResource(R.mipmap.display);
                    passwordEdit2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        findViewById(R.id.tv_forget_record_data_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the callback, and the listener is called without a null
                // check, so a listener has to be supplied for this link to work.
                dismiss();
                onForgetPwdClickListener.onForgetPwdClick();
            }
        });
    }

    /**
     * Moves the dialog into the second step by hiding the forget link, retitling it to set a new
     * password, and showing the repeat field with its divider. It uses findViewById, so it only
     * works after onCreate has set the content view.
     */
    public void hideShowForgetPwd() {
        findViewById(R.id.tv_forget_record_data_pwd).setVisibility(View.INVISIBLE);
        TextView titleText = findViewById(R.id.tv_dialog_title);
        titleText.setText("设置加密密码");
        isInputPwdStatus = false;
        // The first field is cleared so it now takes the new password; the old password typed in
        // the first step is not carried over.
        passwordEdit.getText().clear();
        findViewById(R.id.layout_input_pwd_again).setVisibility(View.VISIBLE);
        findViewById(R.id.line_input_pwd_again).setVisibility(View.VISIBLE);
    }
}
