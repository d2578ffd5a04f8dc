/*
 * Callbacks: IFly check used success delivers an IFlyCheckUsedBean, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.IFlyCheckUsedBean;

public interface IFlyCheckUsedImpl extends BaseImpl {
    void onIFlyCheckUsedSuccess(IFlyCheckUsedBean data);
    void onIFlyCheckUsedFailure(String des);
}
