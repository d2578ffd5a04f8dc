/*
 * Groups a session id, a start value and two public flags, all unvalidated.
 */
package com.bralalio.ai.tellador.eventbean;

public class RefreshPenBtnClickBean {

    public long sessionId;
    public boolean isStopFileExist;
    public long start;
    public boolean isStart;

}
