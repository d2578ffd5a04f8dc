package com.bralalio.ai.tellador.ali;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.ByteString;
import tellador.moan.com.xunfeitransengine.XFSocketEngine;
import tellador.moan.com.xunfeitransengine.XFWebSocketListener;
import tellador.moan.com.xunfeitransengine.bean.SocketMsgBean;
import tellador.moan.com.xunfeitransengine.impl.XFTranscriberCallback;

/**
 * Live transcription with the app key chosen in AliConstans, over the transcription service's
 * socket. Results reach the handler with XFSocketEngine's TRANSLATE_ codes. The host comes from
 * the system property ali.rt.url.
 */
public class AliEngine {

    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";

    private static Handler myHandler;
    private static XFWebSocketListener socketListener;

    public static void setMyHandler(Handler handler) {
        myHandler = handler;
    }

    public static void startRecordTrans() {
        Log.i("AliEngine", "____startRecordTrans:" + AliConstans.getAppKey());
        String authString;
        try {
            authString = getAuthString(AliConstans.getAppKey());
        } catch (Exception ex) {
            post(XFSocketEngine.TRANSLATE_NEW_LOAD, ex.toString(), null);
            return;
        }
        Request request = new Request.Builder()
                .url(System.getProperty("ali.rt.url", "wss://nls-gateway.aliyuncs.com") + "/ast?lang=" + AliConstans.getLang()
                        + "&appkey=" + AliConstans.getAppKey() + "&codec=pcm_s16le&samplerate=16000&authString=" + authString)
                .build();
        socketListener = new XFWebSocketListener(callback);
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        client.newWebSocket(request, socketListener);
        client.dispatcher().executorService().shutdown();
    }

    /** Sends the end of the audio; the last sentence and TRANSLATE_CLOSE follow from the service. */
    public static void stopRecordTrans() {
        Log.i("AliEngine", "____stopRecordTrans");
        if (socketListener != null) {
            socketListener.closeSocket();
            socketListener = null;
        }
    }

    /** Ends the session and reports nothing more. */
    public static void destoryRecordTrans() {
        stopRecordTrans();
        myHandler = null;
    }

    public static void updateToAL(byte[] data, Handler handler) {
        myHandler = handler;
        if (socketListener != null) {
            socketListener.sendMessage(ByteString.of(data));
        }
    }

    /** "v2.0,appKey,accessKeyId,dateTime,uuid,signature", URL-encoded; the signature is Base64(HMAC-SHA1(URL-encoded base)). */
    private static String getAuthString(String appKey) throws Exception {
        String baseString = "v2.0," + appKey + "," + ACCESS_KEY_ID + "," + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date())
                + "," + UUID.randomUUID();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(ACCESS_KEY_SECRET.getBytes("UTF-8"), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(URLEncoder.encode(baseString, "UTF-8").getBytes("UTF-8")), Base64.NO_WRAP);
        return URLEncoder.encode(baseString + "," + signature, "UTF-8");
    }

    private static void post(int what, String message, String bg) {
        Handler handler = myHandler;
        if (handler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = what;
        if (what == XFSocketEngine.TRANSLATE_NEW_LOAD) {
            msg.obj = message;
        } else if (message != null) {
            SocketMsgBean socketMsgBean = new SocketMsgBean();
            socketMsgBean.setBgTime(bg);
            socketMsgBean.setMessage(message);
            msg.obj = socketMsgBean;
        }
        handler.sendMessage(msg);
    }

    private static final XFTranscriberCallback callback = new XFTranscriberCallback() {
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
            post(XFSocketEngine.TRANSLATE_NEW_LOAD, message, null);
        }
    };
}
