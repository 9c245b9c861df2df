/*
 * Drives the web page screen under Robolectric. It is started with TITLE and URL extras, must show
 * the title in its action bar, and must load exactly that URL into its WebView. It must also keep
 * its loading view up until the installed WebChromeClient reports full progress.
 */
package com.aldevia.gaozhonghuaxue.ui;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.aldevia.gaozhonghuaxue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedWebViewActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void showsItsTitleLoadsItsUrlAndHidesTheLoadingBarAtFullProgress() throws Exception {
        Intent intent = new Intent(app(), RedWebViewActivity.class)
                .putExtra("TITLE", "用户服务协议").putExtra("URL", "http://legal.example/agreement_gzhx.html?a");
        RedWebViewActivity page = start(RedWebViewActivity.class, intent);
        assertEquals("用户服务协议", page.getSupportActionBar().getTitle());
        WebView web = page.findViewById(R.id.wv_webview_privacy_policy);
        assertEquals("http://legal.example/agreement_gzhx.html?a", shadowOf(web).getLastLoadedUrl());

        View loading = page.findViewById(R.id.about_privacy_policy_loading);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The test calls the activity's own chrome client directly. At 60 the loading view is
        // still VISIBLE, and at 100 it turns GONE, so the view is hidden at full progress and not
        // at the first progress report.
        chrome.onProgressChanged(web, 60);
        assertEquals(View.VISIBLE, loading.getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
