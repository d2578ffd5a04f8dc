package tellador.moan.com.xunfeitransengine.request;

public class XFContent {

    /**
     * 文件上传成功后服务端返回的订单号
     */
    private String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
