/*
 * Payload of a version check: an update flag plus the version details.
 */
package com.bralalio.ai.tellador.response;

public class CheckAppVersionData {

    private boolean updated;   // true  需要更新    false  不需要更新
    /**
     * Stays null unless set, and nothing here ties it to the updated flag.
     */
    private VersionInfoBean versionInfo;

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public VersionInfoBean getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfoBean versionInfo) {
        this.versionInfo = versionInfo;
    }
}
