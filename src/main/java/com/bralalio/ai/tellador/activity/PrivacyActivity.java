/*
 * Shows a privacy menu whose rows all route through one shared click listener that dispatches on
 * view id. Back closes the screen. The permission row and the privacy-protocol row open in-app
 * activities. The third-party, privacy and user-agreement rows hand HttpConstants document URLs to
 * an external viewer through ACTION_VIEW.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.HttpConstants;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        initView();
    }

    /**
     * Seven rows are registered with the same listener; which one was tapped is decided inside it
     * by view id.
     */
    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(listener);
        findViewById(R.id.layout_permission_setting).setOnClickListener(listener);
        findViewById(R.id.layout_personal_msg).setOnClickListener(listener);
        findViewById(R.id.layout_thirdparty).setOnClickListener(listener);
        findViewById(R.id.layout_privacy).setOnClickListener(listener);
        findViewById(R.id.layout_user_protocol).setOnClickListener(listener);
        findViewById(R.id.layout_privacy_protocol).setOnClickListener(listener);
    }

    /**
     * This is a field initializer, so the listener exists before onCreate calls initView and
     * registers it.
     */
    View.OnClickListener listener = (View v) -> {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_permission_setting:
                startActivity(new Intent(this, PermisionManagerActivity.class));
                break;
            case R.id.layout_thirdparty:
                // An ACTION_VIEW intent with a web URI opens the page in whatever app handles it.
                // If none is installed, startActivity throws ActivityNotFoundException.
                Uri sdkuri = Uri.parse(HttpConstants.URL_SDK_DOC);
                Intent sdkit = new Intent(Intent.ACTION_VIEW, sdkuri);
                startActivity(sdkit);
                break;
            case R.id.layout_privacy:
                Uri ysuri = Uri.parse(HttpConstants.URL_PRIVACY_DOC);
                Intent ysit = new Intent(Intent.ACTION_VIEW, ysuri);
                startActivity(ysit);
                break;
            case R.id.layout_user_protocol://用户协议
                Uri uri = Uri.parse(HttpConstants.URL_USER_AGREEMENT_DOC);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            // Unlike the three document rows, this row opens the in-app
            // PrivacyAndUseragreementActivity rather than an external URL.
            case R.id.layout_privacy_protocol:
                //用户协议
                startActivity(new Intent(this,PrivacyAndUseragreementActivity.class));
                break;
            default:
        }
    };
}
