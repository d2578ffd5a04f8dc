/*
 * Holds one public, mutable battery level integer, batLevel, with no validation.
 */
package com.bralalio.ai.tellador.eventbean;

public class RefreshBatteryLevelBean {

    public int batLevel;

}
