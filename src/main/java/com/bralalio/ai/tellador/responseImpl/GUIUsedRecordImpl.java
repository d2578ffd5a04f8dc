/*
 * Callbacks: GUI used record succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface GUIUsedRecordImpl extends BaseImpl {
    void onGUIUsedRecordSuccess();
    void onGUIUsedRecordFailure(String des);
}
