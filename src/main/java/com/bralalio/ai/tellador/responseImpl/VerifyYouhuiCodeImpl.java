/*
 * Callbacks: Youhui code verification success delivers a VerifyYouhuiCodeBean, failure a
 * description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.VerifyYouhuiCodeBean;

public interface VerifyYouhuiCodeImpl extends BaseImpl {
    void onVerifyYouhuiCodeSuccess(VerifyYouhuiCodeBean data);
    void onVerifyYouhuiCodeFailure(String desc);
}
