/*
 * Shown when a Bluetooth pen search finds no devices; its search-again button only finishes this
 * activity, returning to the screen that opened it.
 */
package com.bralalio.ai.tellador.activity;

import android.os.Bundle;
import android.view.View;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;

/**
 * 蓝牙录音笔配对搜索不到任何设备页面
 */
public class PenSearchNothingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_search_nothing);
        init();
    }

    private void init() {
        findViewById(R.id.btn_search_again).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
