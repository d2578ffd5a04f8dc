/*
 * Callbacks for trans engine config: success delivers a GetTransConfigBean, failure a description
 * string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.GetTransConfigBean;

public interface GetTransEngineConfigImpl extends BaseImpl {
    void onGetTransEngineConfigSuccess(GetTransConfigBean data);
    void onGetTransEngineConfigFailure(String desc);
}
