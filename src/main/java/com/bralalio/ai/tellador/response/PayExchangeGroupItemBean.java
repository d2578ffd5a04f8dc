/*
 * Pairs one PayExchangeActivityBean with a list of PayExchangeValueBean entries in a field named
 * android. Although it extends BaseResponseBean, it is itself the data of
 * PayExchangeValueResponseBean.
 */
package com.bralalio.ai.tellador.response;

import java.util.List;

public class PayExchangeGroupItemBean extends BaseResponseBean {

    private PayExchangeActivityBean activity;
    private List<PayExchangeValueBean> android;

    public PayExchangeActivityBean getActivity() {
        return activity;
    }

    public void setActivity(PayExchangeActivityBean activity) {
        this.activity = activity;
    }

    public List<PayExchangeValueBean> getAndroid() {
        return android;
    }

    public void setAndroid(List<PayExchangeValueBean> android) {
        this.android = android;
    }
}
