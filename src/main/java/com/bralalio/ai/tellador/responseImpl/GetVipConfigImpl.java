/*
 * Callbacks for VIP config: success delivers a list of VipConfigBean, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.VipConfigBean;

import java.util.List;

public interface GetVipConfigImpl extends BaseImpl {
    void onGetVipConfigSuccess(List<VipConfigBean> data);
    void onGetVipConfigFailure(String des);
}
