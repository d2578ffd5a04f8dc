/*
 * Callbacks for the pay order list: success delivers a list of PayOrderListBean, failure a
 * description.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.PayOrderListBean;

import java.util.List;

public interface GetPayOrderListImpl extends BaseImpl {
    void onGetPayOrderListSuccess(List<PayOrderListBean> data);
    void onGetPayOrderListFailure(String des);
}
