/*
 * Payload holding a list of VipConfigBean entries in a field named android, null until set.
 */
package com.bralalio.ai.tellador.response;

import java.util.List;

public class VipConfigGroupBean {

    private List<VipConfigBean> android;

    public List<VipConfigBean> getAndroid() {
        return android;
    }

    public void setAndroid(List<VipConfigBean> android) {
        this.android = android;
    }
}
