package com.aldevia.gaozhonghuaxue.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.aldevia.gaozhonghuaxue.AppConstants;

/**
 * 微信支付回调: WeChat starts it with the payment answer. A successful payment is broadcast; it
 * always closes itself.
 */
public class WXPayEntryActivity extends WXCallbackActivity {
    @Override
    public void onResp(BaseResp resp) {
        // Only a pay answer with ERR_OK is broadcast. Cancelled or failed payments and other
        // answer types just close the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            sendBroadcast(new Intent(AppConstants.ACTION_ID_WECHAT_PAY_SUCCESS));
        }
        finish();
    }
}
