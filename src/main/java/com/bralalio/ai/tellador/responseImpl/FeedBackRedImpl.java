/*
 * Callbacks: feedback red success carries a boolean, failure a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface FeedBackRedImpl extends BaseImpl {
    void onFeedBackRedSuccess(boolean data);
    void onFeedBackRedFailure(String des);
}
