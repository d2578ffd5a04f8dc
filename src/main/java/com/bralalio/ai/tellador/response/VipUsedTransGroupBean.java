/*
 * Wraps one page of usage rows. dataResult stays null unless the reply fills it.
 */
package com.bralalio.ai.tellador.response;

import java.util.List;

/**
 * One page of transcription usage.
 */
public class VipUsedTransGroupBean {

    private List<VipUsedTransBean> dataResult;

    public List<VipUsedTransBean> getDataResult() {
        return dataResult;
    }
}
