/*
 * Callbacks: onFeedBackSuccess carries no data; onFeedBackFailure carries a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface FeedBackImpl extends BaseImpl{
    void onFeedBackSuccess();
    void onFeedBackFailure(String des);
}
