/*
 * Holds one public, mutable long, times, with no unit or range checks.
 */
package com.bralalio.ai.tellador.eventbean;

public class RefreshCountDownTimeBean {
    public long times;
}
