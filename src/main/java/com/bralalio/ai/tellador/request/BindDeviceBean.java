/*
 * Request body with mac and ssn strings and a toBind flag, each read and written through plain
 * accessors with no checks.
 */
package com.bralalio.ai.tellador.request;

public class BindDeviceBean extends BaseRequestBean {

    private String mac;
    private String ssn;
    /**
     * Defaults to false, so an unset request carries false.
     */
    private boolean toBind;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSsn() {
        return ssn;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    public boolean isToBind() {
        return toBind;
    }

    public void setToBind(boolean toBind) {
        this.toBind = toBind;
    }
}
