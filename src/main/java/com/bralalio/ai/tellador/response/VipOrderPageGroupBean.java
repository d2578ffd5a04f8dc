package com.bralalio.ai.tellador.response;

import java.util.List;

/**
 * One page of VIP orders.
 */
public class VipOrderPageGroupBean {

    private List<VipOrderPageBean> dataResult;

    public List<VipOrderPageBean> getDataResult() {
        return dataResult;
    }
}
