/*
 * Callbacks for the version check: success delivers a CheckAppVersionResponseBean, failure a
 * description string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.CheckAppVersionResponseBean;

public interface CheckAppNewVersionImpl extends BaseImpl {
    void onCheckAppNewVersionSuccess(CheckAppVersionResponseBean data);
    void onCheckAppNewVersionFailure(String des);
}
