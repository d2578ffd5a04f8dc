/*
 * Callbacks: VIP check used success delivers an IFlyCheckUsedBean, shared with IFly and GUI
 * checks.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.IFlyCheckUsedBean;

public interface VipCheckUsedImpl extends BaseImpl {
    void onVipCheckUsedSuccess(IFlyCheckUsedBean data);
    void onVipCheckUsedFailure(String des);
}
