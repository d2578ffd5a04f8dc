/*
 * Callbacks for a VIP order page: success delivers a VipOrderPageGroupBean, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.VipOrderPageGroupBean;

public interface GetVipOrderPageImpl extends BaseImpl{
    void onGetVipOrderPageSuccess(VipOrderPageGroupBean data);
    void onGetVipOrderPageFailure(String des);
}
