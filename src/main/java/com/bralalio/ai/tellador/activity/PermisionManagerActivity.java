/*
 * Shows whether storage read access, fine location and notifications are allowed for the app,
 * labelling each row 已开启 when granted and 去设置 otherwise. All three rows open the same system
 * app-details settings page. init runs in onResume, so the labels refresh when the user comes back
 * from that page.
 */
package com.bralalio.ai.tellador.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;

public class PermisionManagerActivity extends BaseActivity {

    TextView tvStorage;
    TextView tvLocation;
    TextView tvPush;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permision_manager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads all three states on every resume, which also re-binds the click listeners; each
        // new listener replaces the previous one.
        init();
    }

    private void init() {
        // Only READ_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION are checked; a denied or
        // not-yet-requested permission shows the settings label.
        boolean hasStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasLoacation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Notification state comes from NotificationManagerCompat rather than from a runtime
        // permission check.
        boolean hasPush = manager.areNotificationsEnabled();
        tvStorage = findViewById(R.id.text_agree);
        tvLocation = findViewById(R.id.text_agree_blue);
        tvPush = findViewById(R.id.text_agree_push);
        tvStorage.setText(hasStorage?"已开启":"去设置");
        tvLocation.setText(hasLoacation?"已开启":"去设置");
        tvPush.setText(!hasPush?"去设置":"已开启");
        findViewById(R.id.layout_storage).setOnClickListener(v->{
            Intent perit = new Intent();
            // The action string matches Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and the
            // package: URI selects this app's page.
            perit.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            perit.setData(Uri.parse("package:" + getPackageName()));
            startActivity(perit);
        });
        findViewById(R.id.layout_location).setOnClickListener(v->{
            Intent perit = new Intent();
            perit.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            perit.setData(Uri.parse("package:" + getPackageName()));
            startActivity(perit);
        });
        findViewById(R.id.layout_push).setOnClickListener(v->{
            Intent perit = new Intent();
            perit.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            perit.setData(Uri.parse("package:" + getPackageName()));
            startActivity(perit);
        });
    }
}
