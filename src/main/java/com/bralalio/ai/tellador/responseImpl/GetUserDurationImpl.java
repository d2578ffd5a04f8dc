/*
 * Callbacks: user duration success delivers a UserDurationBean, failure a description string.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.UserDurationBean;

public interface GetUserDurationImpl extends BaseImpl{
    void onGetUserDurationSuccess(UserDurationBean data);
    void onGetUserDurationFailure(String desc);
}
