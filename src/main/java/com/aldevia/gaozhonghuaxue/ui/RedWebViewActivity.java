/*
 * Shows a web page whose title and URL come from the TITLE and URL extras of the launching intent,
 * with the title placed on the toolbar. A chrome client watches load progress and hides the
 * loading view once the page is done.
 */
package com.aldevia.gaozhonghuaxue.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;

public class RedWebViewActivity extends SwipeBackBaseActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_web_view);

        mWebView = findViewById(R.id.wv_webview_privacy_policy);

        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        String weburl = intent.getStringExtra("URL");

        super.setToolbarTitle(title);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // 100 is the final progress value; lower values leave the loading view shown.
                if (newProgress == 100) {
                    findViewById(R.id.about_privacy_policy_loading).setVisibility(View.GONE);
                }
            }
        });

        mWebView.loadUrl(weburl);
    }
}
