/*
 * Callbacks for pay exchange values: success delivers a list of PayExchangeValueBean, failure a
 * description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.PayExchangeValueBean;

import java.util.List;

public interface GetPayExchangeValueImpl extends BaseImpl {
    void onGetPayExchangeValueSuccess(List<PayExchangeValueBean> data);
    void onGetPayExchangeValueFailure(String des);
}
