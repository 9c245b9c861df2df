package com.aldevia.gaozhonghuaxue.utils;

import java.util.Map;

/**
 * 支付宝支付结果: the answer of PayTask.payV2. A resultStatus of "9000" means paid.
 */
public class AliPayResult {
    private String mResultStatus;
    private String mResult;

    /**
     * A key absent from the map leaves its field null.
     */
    public AliPayResult(Map<String, String> rawResult) {
        mResultStatus = rawResult.get("resultStatus");
        mResult = rawResult.get("result");
    }

    public String getResultStatus() {
        return mResultStatus;
    }

    public String getResult() {
        return mResult;
    }
}
