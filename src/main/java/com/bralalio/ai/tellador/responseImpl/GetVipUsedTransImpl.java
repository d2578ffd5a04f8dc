/*
 * Callbacks for VIP used trans: success delivers a VipUsedTransGroupBean, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.VipUsedTransGroupBean;

public interface GetVipUsedTransImpl extends BaseImpl {
    void onGetVipUsedTransImplSuccess(VipUsedTransGroupBean data);
    void onGetVipUsedTransImplFailure(String des);
}
