/*
 * Shows the installed app version and two rows that open the service agreement and the privacy
 * policy in RedWebViewActivity. onCreate finds the views, sets the toolbar title through the
 * swipe-back base class and binds one shared click listener. The listener tells the rows apart by
 * identity and passes a title string and a fixed page address as the TITLE and URL extras.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.ui.RedWebViewActivity;

import java.util.Locale;

public class AboutActivity extends SwipeBackBaseActivity {

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mLayoutServiceAgreement) {
                Intent intent = new Intent(AboutActivity.this, RedWebViewActivity.class);
                intent.putExtra("TITLE", getString(R.string.service_agreement));
                intent.putExtra("URL", "http://app-server.example/agreement_gzhx.html?a");
                startActivity(intent);
            } else if (view == mLayoutPrivacy) {
                Intent intent = new Intent(AboutActivity.this, RedWebViewActivity.class);
                intent.putExtra("TITLE", getString(R.string.privacy_policy));
                intent.putExtra("URL", "http://app-server.example/privacy_gzhx.html?a");
                startActivity(intent);
            }
        }
    };

    private TextView mTvVersionName;
    private LinearLayout mLayoutServiceAgreement;
    private LinearLayout mLayoutPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mTvVersionName = findViewById(R.id.tv_about_version_name);
        mLayoutServiceAgreement = findViewById(R.id.layout_about_service_agreement);
        mLayoutPrivacy = findViewById(R.id.layout_about_privacy);
        super.setToolbarTitle(R.string.about_me_about);

        mLayoutServiceAgreement.setOnClickListener(mOnClickListener);
        mLayoutPrivacy.setOnClickListener(mOnClickListener);

        // With versionName 1.2.0 the label reads V1.2.0.
        mTvVersionName.setText(String.format(Locale.getDefault(), "V%s", getAppVersionName(this)));
    }

    /**
     * Reads versionName from the package manager for this package. If the lookup throws, the error
     * is logged and null is returned, which the %s format in onCreate prints as "Vnull".
     */
    private String getAppVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
}
