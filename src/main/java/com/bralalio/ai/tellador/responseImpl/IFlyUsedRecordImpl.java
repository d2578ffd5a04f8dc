/*
 * Callbacks: IFly used record succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface IFlyUsedRecordImpl extends BaseImpl {
    void onIFlyUsedRecordSuccess();
    void onIFlyUsedRecordFailure(String des);
}
