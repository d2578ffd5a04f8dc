/*
 * Callbacks: account off succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface UserAccountOffImpl extends BaseImpl {
    void onUserAccountOffSuccess();
    void onUserAccountOffFailure(String des);
}
