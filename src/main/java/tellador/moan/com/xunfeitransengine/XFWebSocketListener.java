/*
 * Receives WebSocket events for one transcription session and forwards them to an
 * XFTranscriberCallback. The socket is kept only after onOpen, so sends before that are dropped.
 * closeSocket sends the end frame, forgets the socket and sets a flag that stops later failures
 * from being reported. Result frames are parsed as JSON, their words are joined into one string,
 * and their type decides whether they go out as partial or final text.
 */
package tellador.moan.com.xunfeitransengine;

import android.util.Log;

import com.google.gson.JsonObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import tellador.moan.com.xunfeitransengine.bean.CW;
import tellador.moan.com.xunfeitransengine.bean.MsgResult;
import tellador.moan.com.xunfeitransengine.bean.RT;
import tellador.moan.com.xunfeitransengine.bean.WS;
import tellador.moan.com.xunfeitransengine.impl.XFTranscriberCallback;

public class XFWebSocketListener extends WebSocketListener {

    /**
     * Set in onOpen and cleared by closeSocket; both send methods check it for null.
     */
    private WebSocket mSocket;

    /**
     * Once closeSocket sets it, onFailure no longer calls onTaskFailed, so a deliberate stop is
     * not reported as an error.
     */
    private boolean isColseSocket = false;

    public WebSocket getmSocket() {
        return mSocket;
    }

    private XFTranscriberCallback callback;

    public XFWebSocketListener(XFTranscriberCallback callBack){
        callback = callBack;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        mSocket = webSocket;
        Log.i("XFWebSocketListener","onOpen:连接成功！");
        if (callback != null){
            callback.onTranscriptionStarted("connect success");
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Log.i("XFWebSocketListener", "onMessage2：" + text);
        // A frame with an "action" field is a control message and skipped; every other frame is
        // parsed as a result.
        if (callback != null && !XFHttpUtils.getGson().fromJson(text, JsonObject.class).has("action")) {

            // Concatenates every w in order, walking cn.st.rt, then each ws, then each cw.
            MsgResult msgResult = XFHttpUtils.getGson().fromJson(text, MsgResult.class);
            StringBuffer msgString = new StringBuffer();
            for (RT rt : msgResult.getCn().getSt().getRt()) {
                for (WS ws : rt.getWs()) {
                    for (CW cw : ws.getCw()) {
                        msgString.append(cw.getW());

                        // A word whose wp is "g" is followed by a blank line, so "Hi" with wp "g"
                        // and then "there" give "Hi\n\nthere".
                        if("g".equals(cw.getWp())){
                            msgString.append("\n\n");
                        }
                    }
                }

            }

            Log.i("XFWebSocketListener","msgResult:"+msgString.toString());

            // Type "1" marks an interim result; any other value, including null, is treated as a
            // sentence end.
            if ("1".equals(msgResult.getCn().getSt().getType())) {
                callback.onTranscriptionResultChanged(msgString.toString(), msgResult.getCn().getSt().getBg());
            }else {
                callback.onSentenceEnd(msgString.toString(), msgResult.getCn().getSt().getBg());
            }
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.i("XFWebSocketListener","closed:"+reason);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.i("XFWebSocketListener","closing:"+reason);
        if (callback != null){
            callback.onTaskClosed();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Log.i("XFWebSocketListener","failure:"+t.getMessage());
        if (callback != null && !isColseSocket){
            // Uses the exception message, or toString when the message is null, and searches it
            // for known codes.
            callback.onTaskFailed(getErrorCodeMessage(t.getMessage() != null ? t.getMessage() : t.toString()));
        }
    }

    public void closeSocket(){
        isColseSocket = true;
        if (mSocket != null) {
            // The end marker is a text JSON frame. The reference is then dropped, so later
            // sendMessage calls do nothing.
            mSocket.send("{\"end\": true}");
            mSocket = null;
        }
    }

    public void sendMessage(ByteString byteString) {
        if (mSocket != null){
            mSocket.send(byteString);
        }
    }

    public void sendMessage(String message) {
        if (mSocket != null){
            mSocket.send(message);
        }
    }

    /**
     * Checks codes 35001 to 35020 in order by substring and returns the first match as "$$", the
     * code, a colon and a short description; text containing none of them comes back unchanged.
     */
    private String getErrorCodeMessage(String codeMessage){

        if (codeMessage.contains("35001")){
            return  "$$35001:账号鉴权失败";
        }else if(codeMessage.contains("35002")){
            return  "$$35002:用量不足";
        }else if(codeMessage.contains("35003")){
            return  "$$35003:内部错误";
        }else if(codeMessage.contains("35004")){
            return  "$$35004:appId不存在";
        }else if(codeMessage.contains("35005")){
            return  "$$35005:appId已禁用";
        }else if(codeMessage.contains("35006")){
            return  "$$35006:appId当前并发路数已满";
        }else if(codeMessage.contains("35007")){
            return  "$$35007:内部错误";
        }else if(codeMessage.contains("35008")){
            return  "$$35008:内部错误";
        }else if(codeMessage.contains("35009")){
            return  "$$35009:内部错误";
        }else if(codeMessage.contains("35010")){
            return  "$$35010:accessKeyId不存在";
        }else if(codeMessage.contains("35011")){
            return  "$$35011:内部错误";
        }else if(codeMessage.contains("35012")){
            return  "$$35012:内部错误";
        }else if(codeMessage.contains("35013")){
            return  "$$35013:时区格式错误";
        }else if(codeMessage.contains("35014")){
            return  "$$35014:时间戳偏差过大";
        }else if(codeMessage.contains("35015")){
            return  "$$35015:参数为空";
        }else if(codeMessage.contains("35016")){
            return  "$$35016:参数格式错误";
        }else if(codeMessage.contains("35017")){
            return  "$$35017:accessKeyId不匹配";
        }else if(codeMessage.contains("35018")){
            return  "$$35018:内部错误";
        }else if(codeMessage.contains("35019")){
            return  "$$35019:Accessssource不对";
        }else if(codeMessage.contains("35020")){
            return  "$$35020:语种不支持";
        }

        return codeMessage;
    }



}
