package com.bralalio.ai.tellador.response;

/**
 * Sn of the pen bound to the account; empty or null when none is bound.
 */
public class DeviceUserBindData {

    private String sn;

    public String getSn() {
        return sn;
    }
}
