package com.bralalio.ai.tellador.response;

/**
 * Data is true when the verify code matched, false when it is wrong.
 */
public class CheckVerifyCodeResponseBean extends BaseResponseBean {

    private boolean data;

    public boolean isData() {
        return data;
    }
}
