/*
 * Extends BaseResponseBean with a data field holding the version-check payload.
 */
package com.bralalio.ai.tellador.response;

public class CheckAppVersionResponseBean extends BaseResponseBean {

    private CheckAppVersionData data;

    public CheckAppVersionData getData() {
        return data;
    }

    public void setData(CheckAppVersionData data) {
        this.data = data;
    }
}
