package com.aldevia.gaozhonghuaxue.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.aldevia.gaozhonghuaxue.AppConstants;

/**
 * Base of the screens WeChat starts with its answers: each intent goes to the WeChat SDK, which
 * calls onResp; an intent it can't handle, or a request, closes the screen.
 */
abstract class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mWxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWxApi = WXAPIFactory.createWXAPI(this, AppConstants.WEAPP_ID, true);
        // False means the SDK did not take the intent and onResp will not come. Without finish the
        // screen would stay open and empty.
        if (!mWxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so that a later getIntent returns this intent and not the one the screen
        // started with.
        setIntent(intent);
        if (!mWxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat get no answer here; the screen only closes.
        finish();
    }
}
