/*
 * Callbacks: OSSSTS success delivers an AliOSSBean, failure a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.AliOSSBean;

public interface GetOSSSTSImpl extends BaseImpl {
    void onGetOSSSTSSuccess(AliOSSBean data);
    void onGetOSSSTSFail(String des);

}
