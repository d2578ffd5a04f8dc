/*
 * Extends BaseResponseBean with data of type IFlyCheckUsedBean, the same payload type as
 * GUICheckUsedResponseBean.
 */
package com.bralalio.ai.tellador.response;

public class IFlyCheckUsedResponseBean extends BaseResponseBean {

    private IFlyCheckUsedBean data;

    public IFlyCheckUsedBean getData() {
        return data;
    }

    public void setData(IFlyCheckUsedBean data) {
        this.data = data;
    }
}
