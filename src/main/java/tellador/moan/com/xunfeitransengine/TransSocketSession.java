/*
 * Opens a transcription websocket through OkHttp with a signed auth string appended to the URL,
 * forwards audio bytes to it, and turns the listener's events into Handler messages. setHandler
 * should come before open so that early events are delivered. send and close do nothing before
 * open or after close, since both check the listener. Signing failures and task failures arrive as
 * TRANSLATE_NEW_LOAD with a plain string; other events arrive as a SocketMsgBean or with no
 * object.
 */
package tellador.moan.com.xunfeitransengine;

import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.ByteString;
import tellador.moan.com.xunfeitransengine.bean.SocketMsgBean;
import tellador.moan.com.xunfeitransengine.impl.XFTranscriberCallback;

/**
 * One live transcription session over the transcription service's socket, as the app's other
 * engines (AliEngine, DUISpeachEngine) open it: signed as XFSocketEngine signs, replies posted to
 * the handler with XFSocketEngine's TRANSLATE_ codes.
 */
public class TransSocketSession {

    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";

    private Handler handler;
    private XFWebSocketListener socketListener;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Opens url with "&authString=" for "v2.0,appId,accessKeyId,dateTime,uuid" appended. */
    public void open(OkHttpClient client, String url, String appId) {
        String authString;
        try {
            // The date format uses the device's default locale and time zone, so both shape the
            // signed string; the random UUID makes each auth string different.
            authString = XFSocketEngine.getInstance().getUrlEncodeSignature("v2.0," + appId + "," + ACCESS_KEY_ID + ","
                    + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()) + "," + UUID.randomUUID());
        } catch (Exception ex) {
            // A signing error reports through the same code as a task failure, and no socket is
            // opened.
            post(XFSocketEngine.TRANSLATE_NEW_LOAD, ex.toString(), null);
            return;
        }
        socketListener = new XFWebSocketListener(callback);
        // url must already carry a query string, since the auth string is joined with & rather
        // than ?.
        client.newWebSocket(new Request.Builder().url(url + "&authString=" + authString).build(), socketListener);
    }

    /** Sends the end of the audio; the last sentence and TRANSLATE_CLOSE follow from the service. */
    public void close() {
        if (socketListener != null) {
            // The reference is cleared at once, so later send calls are dropped even while the
            // final results still reach the handler.
            socketListener.closeSocket();
            socketListener = null;
        }
    }

    public void send(byte[] data) {
        if (socketListener != null) {
            socketListener.sendMessage(ByteString.of(data));
        }
    }

    private void post(int what, String message, String bg) {
        // Read once into a local so that a concurrent setHandler(null) cannot clear it between the
        // check and the send.
        Handler target = handler;
        if (target == null) {
            return;
        }
        Message msg = new Message();
        msg.what = what;
        // New-load messages carry the bare string; others wrap the text and begin time in a
        // SocketMsgBean, and begin and close messages carry no object.
        if (what == XFSocketEngine.TRANSLATE_NEW_LOAD) {
            msg.obj = message;
        } else if (message != null) {
            SocketMsgBean socketMsgBean = new SocketMsgBean();
            socketMsgBean.setBgTime(bg);
            socketMsgBean.setMessage(message);
            msg.obj = socketMsgBean;
        }
        target.sendMessage(msg);
    }

    /**
     * Maps each listener event to one handler code; the text of the start event is dropped.
     */
    private final XFTranscriberCallback callback = new XFTranscriberCallback() {
        @Override
        public void onTranscriptionStarted(String message) {
            post(XFSocketEngine.TRANSLATE_BEGIN, null, null);
        }

        @Override
        public void onTaskClosed() {
            post(XFSocketEngine.TRANSLATE_CLOSE, null, null);
        }

        @Override
        public void onTranscriptionResultChanged(String message, String bg) {
            post(XFSocketEngine.TRANSLATE_RESULT, message, bg);
        }

        @Override
        public void onSentenceEnd(String message, String bg) {
            post(XFSocketEngine.TRANSLATE_FINISH_RESULT, message, bg);
        }

        @Override
        public void onTaskFailed(String message) {
            // Task failures share the code used for signing errors in open.
            post(XFSocketEngine.TRANSLATE_NEW_LOAD, message, null);
        }
    };
}
