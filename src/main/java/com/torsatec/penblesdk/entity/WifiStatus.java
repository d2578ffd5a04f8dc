/*
 * Maps raw WifiManager state integers to an enum, with UNKNOWN for any value outside 0 to 3 as
 * well as for 4 itself.
 */
package com.torsatec.penblesdk.entity;

/**
 * WiFi 状态（WifiManager.WIFI_STATE_*）
 */
public enum WifiStatus {
    TURNING_OFF(0),
    OFF(1),
    TURNING_ON(2),
    ON(3),
    UNKNOWN(4);

    private final int status;

    WifiStatus(int status) {
        this.status = status;
    }

    public static WifiStatus findStatus(int status) {
        for (WifiStatus value : values()) {
            if (value.status == status) return value;
        }
        return UNKNOWN;
    }
}
