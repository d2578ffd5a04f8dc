package com.bralalio.ai.tellador.eventbean;

/**
 * Posted after a payment; needRefresh asks the screens to read the VIP info and minutes again.
 */
public class RefreshUserTransTimeBean {

    private boolean needRefresh;

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }
}
