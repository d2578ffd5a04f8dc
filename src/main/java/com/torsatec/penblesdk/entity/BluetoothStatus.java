/*
 * Turns raw Android adapter and connection state integers into one enum, with NONE for unknown
 * values.
 */
package com.torsatec.penblesdk.entity;

/**
 * 蓝牙状态：适配器状态（BluetoothAdapter.STATE_*）与连接状态（BluetoothProfile.STATE_*）
 */
public enum BluetoothStatus {
    /**
     * No state known yet.
     */
    NONE(-1),
    OFF(10),
    TURNING_ON(11),
    ON(12),
    TURNING_OFF(13),
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3);

    private final int status;

    BluetoothStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The two ranges never overlap, so the first match is the only one: 12 gives ON, 5 gives NONE.
     */
    public static BluetoothStatus findStatus(int status) {
        for (BluetoothStatus value : values()) {
            if (value.status == status) return value;
        }
        return NONE;
    }
}
