/*
 * Sends authenticated requests through HttpUtils to the BackendStandIn server and checks that each
 * reply reaches the matching callback. One object implements all four listener interfaces, and
 * each callback appends a label to calls. The test waits for the list to grow after every request,
 * so replies land in the order they were sent and can be compared as one list. A new user is
 * signed in first, before any authenticated call.
 */
package com.bralalio.ai.tellador.util;

import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.request.SaveUserPayOrderBean;
import com.bralalio.ai.tellador.response.PayOrderListBean;
import com.bralalio.ai.tellador.response.VipOrderPageGroupBean;
import com.bralalio.ai.tellador.responseImpl.GetPayOrderListImpl;
import com.bralalio.ai.tellador.responseImpl.GetVerifyCodeImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipOrderPageImpl;
import com.bralalio.ai.tellador.responseImpl.SaveUserPayOrderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertEquals;

/** doCallBack routes a reply by its request URL; paths sharing a prefix must reach their own handlers. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsRoutingTest {
    /**
     * Callbacks add to this list from whichever thread delivers the reply while the test thread
     * polls its size, so a thread-safe list is used.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * One object serves every interface, so a reply routed to the wrong handler shows up as a
     * wrong label, not as a missing call.
     */
    private class Handlers implements SaveUserPayOrderImpl, GetPayOrderListImpl, GetVipOrderPageImpl, GetVerifyCodeImpl {
        public void onNetworkError() { calls.add("network"); }
        /**
         * Only whether the body starts with app_id= is recorded, so the check does not depend on
         * the rest of the body.
         */
        public void onSaveUserPayOrderSuccess(com.bralalio.ai.tellador.response.SaveUserPayOrderBean data) { calls.add("order " + data.getBody().startsWith("app_id=")); }
        public void onSaveUserPayOrderFailure(String des) { calls.add("order failed " + des); }
        public void onSaveUserPayZeroOrder() { calls.add("zero order"); }
        public void onGetPayOrderListSuccess(List<PayOrderListBean> data) { calls.add("order page " + data.size()); }
        public void onGetPayOrderListFailure(String des) { calls.add("order page failed"); }
        public void onGetVipOrderPageSuccess(VipOrderPageGroupBean data) { calls.add("vip page " + data.getDataResult().size()); }
        public void onGetVipOrderPageFailure(String des) { calls.add("vip page failed"); }
        public void onGetVerifyCodeSuccess() { calls.add("code sent"); }
        public void onGetVerifyCodeFailure(int code, String des) { calls.add("code failed"); }
    }

    @Test
    public void orderPagesAndOrderPostReachTheirOwnHandlers() throws Exception {
        BackendStandIn.signIn(RuntimeEnvironment.getApplication(), BackendStandIn.newMobile(), "secret1");
        SaveUserPayOrderBean order = new SaveUserPayOrderBean();
        order.setPayKey("30");
        order.setPlatform("android");
        order.setPayType(2);
        Handlers handlers = new Handlers();
        HttpUtils.doPostAuth(RuntimeEnvironment.getApplication(), HttpConstants.URL_SAVE_USER_PAY_ORDER, order, handlers);
        // Each request waits for its reply before the next one is sent, which keeps the labels in
        // request order.
        await(() -> calls.size() == 1);
        HttpUtils.doGetAuth(RuntimeEnvironment.getApplication(), HttpConstants.URL_GET_USER_PAY_ORDER_LIST + "?pageSize=20&pageNo=1", handlers);
        await(() -> calls.size() == 2);
        HttpUtils.doGetAuth(RuntimeEnvironment.getApplication(), HttpConstants.URL_VIP_ORDER_VIP_PAGE + "?pageNo=1&pageSize=20", handlers);
        await(() -> calls.size() == 3);
        HttpUtils.doGetAuth(RuntimeEnvironment.getApplication(), HttpConstants.URL_SEND_VERIFY_CODE + "?type=4", handlers);
        await(() -> calls.size() == 4);
        // The saved order yields a body starting with app_id=. The new user's order list then
        // holds one entry, the VIP page holds none, and the code request succeeds.
        assertEquals(List.of("order true", "order page 1", "vip page 0", "code sent"), calls);
    }

    @Test
    public void anErrorStatusReachesTheNetworkErrorHandler() {
        HttpUtils.doGet(BackendStandIn.SERVER.baseUrl() + "/files/none", new Handlers());
        await(() -> calls.size() == 1);
        assertEquals(List.of("network"), calls);
    }
}
