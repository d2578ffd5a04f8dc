/*
 * Help screen with two tabs that share one WebView. showDocument colours the chosen tab and loads
 * its URL from HttpConstants. The hardware tab is shown first. Back steps through the WebView
 * history before it closes the screen.
 */
package com.bralalio.ai.tellador.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.HttpConstants;

/**
 * 帮助文档：硬件帮助与软件帮助两个网页
 */
public class PenHelpDocumentActivity extends BaseActivity {

    private WebView webView;
    private TextView hardwareText;
    private TextView softwareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_help_document);
        webView = findViewById(R.id.web_view);
        // Links inside the help pages stay in this WebView.
        webView.setWebViewClient(new WebViewClient());
        hardwareText = findViewById(R.id.tv_hardware_help);
        softwareText = findViewById(R.id.tv_software_help);
        hardwareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocument(true);
            }
        });
        softwareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocument(false);
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The hardware page is the one shown on opening.
        showDocument(true);
    }

    private void showDocument(boolean hardware) {
        // The chosen tab is drawn in blue and the other in gray, so exactly one tab is
        // highlighted.
        hardwareText.setTextColor(hardware ? Color.parseColor("#1E88E5") : Color.GRAY);
        softwareText.setTextColor(hardware ? Color.GRAY : Color.parseColor("#1E88E5"));
        // Each switch starts a new load, and the earlier page stays in the WebView's back history.
        webView.loadUrl(hardware ? HttpConstants.URL_HARDWARE_HELP_DOC : HttpConstants.URL_SOFTWARE_HELP_DOC);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages opened inside the WebView, including a switch between the
        // two tabs. The activity closes only when there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
