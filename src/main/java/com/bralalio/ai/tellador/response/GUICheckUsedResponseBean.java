/*
 * Extends BaseResponseBean with data of type IFlyCheckUsedBean, the same payload type as
 * IFlyCheckUsedResponseBean.
 */
package com.bralalio.ai.tellador.response;

public class GUICheckUsedResponseBean extends BaseResponseBean {

    private IFlyCheckUsedBean data;

    public IFlyCheckUsedBean getData() {
        return data;
    }

    public void setData(IFlyCheckUsedBean data) {
        this.data = data;
    }
}
