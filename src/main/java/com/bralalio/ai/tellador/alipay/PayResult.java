package com.bralalio.ai.tellador.alipay;

import java.util.Map;

/**
 * Alipay's payV2 result map: resultStatus "9000" = paid, "4000" = failed/not installed; memo is
 * Alipay's text.
 */
public class PayResult {

    private String resultStatus;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
