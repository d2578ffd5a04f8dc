/*
 * Extends BaseResponseBean with a data field holding an EditUserInfoData payload.
 */
package com.bralalio.ai.tellador.response;

public class EditUserInfoResponseBean extends BaseResponseBean {

    private EditUserInfoData data;

    public EditUserInfoData getData() {
        return data;
    }

    public void setData(EditUserInfoData data) {
        this.data = data;
    }
}
