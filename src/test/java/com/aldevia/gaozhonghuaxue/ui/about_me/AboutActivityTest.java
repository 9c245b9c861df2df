/*
 * Checks the about screen. It shows version V1.0.0, and its service-agreement and privacy rows
 * each start RedWebViewActivity with the page title and address in the TITLE and URL extras that
 * the web screen reads.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.ui.RedWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void showsTheVersionAndOpensTheAgreementAndPrivacyPages() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        assertNotNull(text(about.findViewById(android.R.id.content), "V1.0.0"));

        click(about.findViewById(R.id.layout_about_service_agreement));
        Intent agreement = nextStarted(about);
        assertEquals(RedWebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("服务协议", agreement.getStringExtra("TITLE"));
        // Both addresses point at the same server and differ only in the page name, each with the
        // same query suffix.
        assertEquals("http://app-server.example/agreement_gzhx.html?a", agreement.getStringExtra("URL"));

        click(about.findViewById(R.id.layout_about_privacy));
        Intent privacy = nextStarted(about);
        assertEquals(RedWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("隐私声明", privacy.getStringExtra("TITLE"));
        assertEquals("http://app-server.example/privacy_gzhx.html?a", privacy.getStringExtra("URL"));
    }
}
