/*
 * Callbacks: VIP info success delivers a VipInfoBean, failure a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.VipInfoBean;

public interface GetVipInfoImpl extends BaseImpl {
    void onGetVipInfoSuccess(VipInfoBean data);
    void onGetVipInfoFailure(String des);
}
