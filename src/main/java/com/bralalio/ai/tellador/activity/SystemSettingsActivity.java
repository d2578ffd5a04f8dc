/*
 * Settings menu with one click listener shared by every row. Account and security opens for result
 * with request 33. Privacy and about open plainly. Logging out, whether by button or after the
 * account screen reports deletion, always runs through logout().
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

/**
 * 系统设置：账号与安全、隐私、关于、退出登录。退出登录返回 2，调用方随后打开登录页面。
 */
public class SystemSettingsActivity extends BaseActivity {

    /**
     * Request 33 with result 33 from AccountAndSecurityActivity means the account was deleted;
     * that logs out the same way as the log-out button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is called first here, unlike the other screens, and logout runs after it.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33 && resultCode == 33) {
            logout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings);
        findViewById(R.id.iv_back).setOnClickListener(listener);
        findViewById(R.id.layout_account_and_security).setOnClickListener(listener);
        findViewById(R.id.layout_privacy).setOnClickListener(listener);
        findViewById(R.id.layout_about).setOnClickListener(listener);
        findViewById(R.id.btn_logout).setOnClickListener(listener);
    }

    /**
     * The field is set when the object is built, so it is already non-null when onCreate attaches
     * it.
     */
    View.OnClickListener listener = (View v) -> {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_account_and_security:
                // Request 33 is what onActivityResult checks for, together with result 33.
                startActivityForResult(new Intent(this, AccountAndSecurityActivity.class), 33);
                break;
            case R.id.layout_privacy:
                startActivity(new Intent(this, PrivacyActivity.class));
                break;
            case R.id.layout_about:
                startActivity(new Intent(this, AboutMoAnActivity.class));
                break;
            case R.id.btn_logout:
                logout();
                break;
            // Clicks from views not registered above do nothing.
            default:
        }
    };

    private void logout() {
        // Only the stored user info is cleared here; opening the login page is left to the caller,
        // which reacts to result 2.
        SharedPreferenceUtils.clearUserInfo(getApplicationContext());
        setResult(2);
        finish();
    }
}
