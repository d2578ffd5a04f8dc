/*
 * Root callback type; each result interface here extends it for onNetworkError.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface BaseImpl {
    void onNetworkError();
}
