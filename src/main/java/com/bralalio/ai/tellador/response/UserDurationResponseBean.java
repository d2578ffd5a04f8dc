/*
 * Extends BaseResponseBean with a data field holding a UserDurationBean.
 */
package com.bralalio.ai.tellador.response;

public class UserDurationResponseBean extends BaseResponseBean {

    private UserDurationBean data;

    public UserDurationBean getData() {
        return data;
    }

    public void setData(UserDurationBean data) {
        this.data = data;
    }
}
