/*
 * Callbacks: clean message list succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface CleanMsgListImpl extends BaseImpl {
    void onCleanMsgListSuccess();
    void onCleanMsgListFailure(String des);
}
