/*
 * Callbacks for saving a pay order: success with SaveUserPayOrderBean, failure text, or a separate
 * zero-order signal.
 */
package com.bralalio.ai.tellador.responseImpl;

import com.bralalio.ai.tellador.response.SaveUserPayOrderBean;

public interface SaveUserPayOrderImpl extends BaseImpl {
    void onSaveUserPayOrderSuccess(SaveUserPayOrderBean data);
    void onSaveUserPayOrderFailure(String des);
    void onSaveUserPayZeroOrder();
}
