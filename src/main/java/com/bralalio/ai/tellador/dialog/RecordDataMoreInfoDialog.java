/*
 * Shows details of one stored record: size, duration, the character count of its transcribed text,
 * created and edited times, and an address. It also offers a toggle for requiring a password when
 * the file is opened, and a delete action. Choices are reported through OnCheckChangedListener.
 * setRecAddress writes into a view looked up in onCreate, so it works only after the dialog is
 * shown. If no file lock password is stored, toggling the check box closes this dialog and opens
 * EditRecordDataPwdDialog instead of notifying the listener.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordDataMoreInfoDialog extends AppCompatDialog {

    private Context context;
    private TextView addressText;
    private RecoedDataEntity recoedDataEntity;
    private View addressLayout;
    private OnCheckChangedListener listener;
    private CheckBox checkBox;

    /**
     * Formats as year, month, day, hour:minute with Chinese unit characters, using the default
     * locale and time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    public RecordDataMoreInfoDialog(Context context, RecoedDataEntity recoedDataEntity, OnCheckChangedListener listener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.recoedDataEntity = recoedDataEntity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_record_data_more_info);

        addressLayout = findViewById(R.id.layout_rec_location);
        addressText = findViewById(R.id.tv_rec_address);

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddressClicked();
            }
        });

        // Stays 0 when the transcribed content is null or empty. "hello" would give 5.
        int len = 0;
        if (!TextUtils.isEmpty(recoedDataEntity.getTransContent())) {
            len = recoedDataEntity.getTransContent().length();
        }
        ((TextView) findViewById(R.id.tv_record_info)).setText(
                "大小:" + FileUtils.formetFileSize(recoedDataEntity.getDataSize()) +
                        "  时长:" + FileUtils.longTimeToString(recoedDataEntity.getRecordLength()) +
                        "  字数:" + len + "个"
        );

        // Times are stored as strings of epoch milliseconds, parsed with Long.parseLong. A
        // non-numeric value throws NumberFormatException.
        if (!TextUtils.isEmpty(recoedDataEntity.getCreateTime())) {
            ((TextView) findViewById(R.id.tv_record_time)).setText("创建时间:" + sdf.format(new Date(Long.parseLong(recoedDataEntity.getCreateTime()))));
        }

        // With no edit time, the edited-time line falls back to the creation time. It stays unset
        // when both are empty.
        if (!TextUtils.isEmpty(recoedDataEntity.getEditTime())) {
            ((TextView) findViewById(R.id.tv_record_edit_time)).setText("修改时间:" + sdf.format(new Date(Long.parseLong(recoedDataEntity.getEditTime()))));
        } else if (!TextUtils.isEmpty(recoedDataEntity.getCreateTime())) {
            ((TextView) findViewById(R.id.tv_record_edit_time)).setText("修改时间:" + sdf.format(new Date(Long.parseLong(recoedDataEntity.getCreateTime()))));
        }

        checkBox = findViewById(R.id.check_enter_need_pwd);
        // The initial state is set before the listener is attached, so loading it fires no
        // callback.
        checkBox.setChecked(recoedDataEntity.getNeedEnterPwd());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling is allowed only after a file lock password exists in shared
                // preferences.
                String pwdStr = SharedPreferenceUtils.getFileLockPwd(getContext());
                if (TextUtils.isEmpty(pwdStr)) {
                    //开启加密,但是没有设置密码，先设置密码
                    dismiss();
                    EditRecordDataPwdDialog editRecordDataPwdDialog = new EditRecordDataPwdDialog(getContext(), new EditRecordDataPwdDialog.OnForgetPwdClickListener(){
                        @Override
                        public void onForgetPwdClick() {
                        }
                    });
                    editRecordDataPwdDialog.show();
                    editRecordDataPwdDialog.hideShowForgetPwd();
                } else {
                    // The listener gets the new state and decides how to persist it.
                    listener.onChanged(isChecked);
                }
            }
        });

        findViewById(R.id.layout_delete_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleted();
            }
        });

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Only addr is used. A null or empty addr keeps whatever text the view already shows.
     */
    public void setRecAddress(String addr, double lat, double lng) {
        if (!TextUtils.isEmpty(addr)) {
            addressText.setText(addr);
        }
    }

    public interface OnCheckChangedListener {
        void onChanged(boolean isChecked);
        void onAddressClicked();
        void onDeleted();
    }

}
