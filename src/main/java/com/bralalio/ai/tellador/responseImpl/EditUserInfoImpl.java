/*
 * Callbacks: edit user info success delivers an EditUserInfoResponseBean, failure a description
 * string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.EditUserInfoResponseBean;

public interface EditUserInfoImpl extends BaseImpl{
    void onEditUserInfoSuccess(EditUserInfoResponseBean data);
    void onEditUserInfoFailure(String des);
}
