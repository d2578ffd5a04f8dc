/*
 * Wraps one long count that is set only by the constructor and read through getNum.
 */
package com.bralalio.ai.tellador.eventbean;

public class RefreshRecycleStationItemCountBean {
    private long num;

    public RefreshRecycleStationItemCountBean(long num) {
        this.num = num;
    }

    public long getNum() {
        return num;
    }
}
