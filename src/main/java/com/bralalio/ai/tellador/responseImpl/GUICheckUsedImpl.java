/*
 * Callbacks: GUI check used success delivers an IFlyCheckUsedBean, failure a description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.IFlyCheckUsedBean;

public interface GUICheckUsedImpl extends BaseImpl {
    void onGUICheckUsedSuccess(IFlyCheckUsedBean data);
    void onGUICheckUsedFailure(String des);
}
