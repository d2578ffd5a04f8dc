/*
 * Holds message text and a bgTime string through plain getters and setters.
 */
package tellador.moan.com.xunfeitransengine.bean;

public class SocketMsgBean {

   private String Message;
    private  String bgTime;


    public String getBgTime() {
        return bgTime;
    }

    public void setBgTime(String bgTime) {
        this.bgTime = bgTime;
    }

    public String getMessage() {
        return Message;
    }

    /**
     * No "this." is needed here because the field is Message and the parameter is message.
     */
    public void setMessage(String message) {
        Message = message;
    }
}
