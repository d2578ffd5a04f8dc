/*
 * Shows the privacy and user-agreement screen. Its one wired button stores true under the
 * preferences key "gebaofa", then returns to MainActivity with the extra "Exitme" set to true and
 * closes this screen.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.SPUtils;

public class PrivacyAndUseragreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_and_useragreement);
        findViewById(R.id.btn_noagreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtils.put(PrivacyAndUseragreementActivity.this,"gebaofa",true);
                Intent intent = new Intent(PrivacyAndUseragreementActivity.this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in
                // the task before the intent with the "Exitme" extra is delivered to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exitme",true);
                startActivity(intent);
                finish();
            }
        });
    }


}
