package tellador.moan.com.xunfeitransengine.request;

/**
 * Content of a successful upload reply: orderId names the transcription task.
 */
public class XFContent {

    private String orderId;

    public String getOrderId() {
        return orderId;
    }
}
