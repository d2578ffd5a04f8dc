/*
 * Callbacks: VIP used record succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface VipUsedRecordImpl extends BaseImpl {
    void onVipUsedRecordSuccess();
    void onVipUsedRecordFailure(String des);
}
