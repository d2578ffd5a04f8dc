/*
 * Prompt shown while Bluetooth is off. The button goes straight to PenSearchResultActivity if
 * Bluetooth is already on. Otherwise it opens the system Bluetooth settings with request 1, and
 * onActivityResult checks the adapter state again when the user comes back.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;

/**
 * 蓝牙未开启提示页面：去开启蓝牙，开启后进入搜索录音笔页面
 */
public class OpenBleTipsActivity extends BaseActivity {

    /**
     * Request 1 returns from the Bluetooth settings; the search screen opens only if Bluetooth is
     * now on, and this page closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's resultCode is ignored; only the live Bluetooth state decides. If
        // it is still off, this page stays open.
        if (requestCode == 1 && PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_ble_tips);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on each tap, because Bluetooth may have been turned on outside
                // this page.
                if (PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                    startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                    finish();
                } else { // 打开蓝牙设置页面
                    // Request code 1 must match the check in onActivityResult.
                    startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 1);
                }
            }
        });
    }
}
