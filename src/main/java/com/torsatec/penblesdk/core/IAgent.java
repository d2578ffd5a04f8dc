/*
 * Shared interface for device agents; its single member is destroy.
 */
package com.torsatec.penblesdk.core;

/**
 * 设备代理（蓝牙、WiFi）的共同接口
 */
public interface IAgent {
    void destroy();
}
