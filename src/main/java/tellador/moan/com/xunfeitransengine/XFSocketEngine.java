/*
 * Runs a real-time transcription session over a WebSocket and relays its events to an Android
 * Handler. getInstance returns one shared engine, and startRecordTrans signs an auth string with
 * HMAC-SHA1 and opens the socket with a new XFWebSocketListener. After that, updateToAL pushes raw
 * PCM bytes through that listener until stopRecordTrans sends the end frame. The listener calls
 * back into xfTranscriberCallback, which turns each event into a Handler message carrying one of
 * the TRANSLATE_ codes. myHandler must therefore be set through setMyHandler or updateToAL before
 * results arrive.
 */
package tellador.moan.com.xunfeitransengine;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

import tellador.moan.com.xunfeitransengine.bean.SocketMsgBean;
import tellador.moan.com.xunfeitransengine.impl.XFTranscriberCallback;

public class XFSocketEngine {

    /**
     * Created anew on each startRecordTrans; updateToAL treats null as meaning no session was
     * started.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Listener of the current session; stopRecordTrans clears it so later audio chunks are
     * dropped.
     */
    private XFWebSocketListener socketListener;

    private static XFSocketEngine xfSocketEngine;

    private static final String ALGORITHM = "UTF-8";
    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Codes sent as Message.what: begin when the socket opens, result for partial text, finish
     * result at a sentence end, new load on failure and close when the server starts closing.
     */
    public static final int TRANSLATE_BEGIN = 4000;
    public static final int TRANSLATE_START = 2000;
    public static final int TRANSLATE_RESULT = 1000;
    public static final int TRANSLATE_FINISH_RESULT = 1500;
    public static final int TRANSLATE_NEW_LOAD = 3000;
    public static final int TRANSLATE_CLOSE = 5000;

    private static final String TRANS_FILE_APP_ID = "YOUR_APP_ID";
    private static final String TRANS_FILE_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String TRANS_FILE_ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";

    /**
     * Static, so the callback shared by every session reaches whichever Handler was set last.
     */
    private static Handler myHandler;

    /**
     * Lazily creates the single shared instance on first call; later calls return the same object.
     */
    public static XFSocketEngine getInstance(){
        if (xfSocketEngine == null){
            Log.i("XFSocketEngine","____init xfSocketEngine & mOkHttpClient");
            xfSocketEngine = new XFSocketEngine();

        }
        return xfSocketEngine;
    }

    public static void setMyHandler(Handler handler){
        myHandler = handler;
    }


    public void startRecordTrans(String lang, String clientId){
        Log.i("XFSocketEngine","____startRecordTrans:"+lang);

        //v2.0,appId,accessKeyId,dateTime,uuid,signature
        String authString = getFinalAuthString();

        // The query declares signed 16-bit little-endian PCM at 16000 Hz, so bytes passed to
        // updateToAL must be in that format; authString is already URL-encoded by
        // getUrlEncodeSignature.
        Request request = new Request.Builder()
                .url(System.getProperty("xf.rt.url", "wss://api.iflyrec.com") + "/ast?lang="+lang+"&clientId="+clientId+"&codec=pcm_s16le&samplerate=16000&authString="+authString)
                .build();
        // Each start makes a fresh listener and client bound to the shared callback.
        socketListener = new XFWebSocketListener(xfTranscriberCallback);
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        mOkHttpClient.newWebSocket(request, socketListener);
        // shutdown() stops the executor from accepting new tasks but lets already submitted ones,
        // such as this connect, finish.
        mOkHttpClient.dispatcher().executorService().shutdown();

    }

    public void stopRecordTrans(){
        Log.i("XFSocketEngine","____stopRecordTrans");

        // The null check makes repeated stop calls harmless. closeSocket sends the end frame and
        // marks the close as deliberate, so the failure callback stays silent.
        if (socketListener != null){
            socketListener.closeSocket();
            socketListener = null;
        }

    }

    /**
     * Joins version, appId, accessKeyId, dateTime and uuid with commas, then returns that string
     * with its signature appended, URL-encoded; returns null if signing threw.
     */
    private String getFinalAuthString(){
        String localDateTime = getLocalDateTime();
        String uuid = UUID.randomUUID().toString();
        String finalAuthString = null;
        String baseString = "v2.0" + "," + TRANS_FILE_APP_ID + "," + TRANS_FILE_ACCESS_KEY_ID + ","+ localDateTime + "," + uuid;
        Log.i("XFSocketEngine","baseString = "+baseString);
        try {
            finalAuthString = getUrlEncodeSignature(baseString);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        Log.i("XFSocketEngine","!!!finalAuthString = "+finalAuthString);

        return finalAuthString;
    }

    private String getLocalDateTime(){
        //设置时间格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return sdf.format(new Date());
    }

    /**
     * 生成签名
     * @param baseString 待签名的字符串
     * @return Base64 编码的签名
     * @throws Exception
     */
    public String generateSignature(String baseString) throws Exception {
        // The base string is URL-encoded before the HMAC, so commas become %2C and the signed text
        // differs from the plain base string. An encoding failure leaves the empty signature.
        String signature = "";
        try {
            String s = URLEncoder.encode(baseString, CHARSET_UTF8);
            Log.i("XFSocketEngine","s = "+s);
            byte[] sign = hmacSHA1Signature(TRANS_FILE_ACCESS_KEY_SECRET, s);
            signature = newStringByBase64(sign);
        }catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
        return signature.trim();
    }

    /**
     * 使用 HMAC-SHA1 签名方法对encryptText进行签名
     *
     * @param encryptKey
     *            签名密钥
     * @param encryptText
     *            被签名的字符串
     * @return 签名字节, encryptText为空时返回null
     * @throws Exception
     */
    public byte[] hmacSHA1Signature(String encryptKey, String encryptText)
            throws Exception {
        // An empty key throws, while empty text returns null, which newStringByBase64 then turns
        // into an empty signature.
        if (TextUtils.isEmpty(encryptKey)) {
            throw new IOException("secret can not be empty");
        }
        if(TextUtils.isEmpty(encryptText)){
            return null;
        }
        // 获得Mac实例
        final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        // 获得密钥的Key
        SecretKeySpec secret =
                new SecretKeySpec(encryptKey.getBytes(ALGORITHM), ALGORITHM);
        mac.init(secret);
        return mac.doFinal(encryptText.getBytes(ALGORITHM));
    }
    /**
     * Base64 编码后生成新的字符串
     *
     * @param param 待编码的字节
     * @return 编码后的字符串, param为空时返回""
     * @throws UnsupportedEncodingException
     */
    public  String newStringByBase64(byte[] param)
            throws UnsupportedEncodingException {
        if (param == null || param.length == 0) {
            return "";
        }
        // Base64.DEFAULT ends the output with a newline. A 20-byte SHA1 digest gives 28
        // characters plus "\n", and trim() in generateSignature removes the newline.
        return Base64.encodeToString(param, Base64.DEFAULT);
    }

    /**
     * Returns the URL-encoded form of "baseString,signature": commas become %2C, and the Base64
     * characters + / = become %2B, %2F and %3D.
     */
    public String getUrlEncodeSignature(String baseString) throws Exception {

        String signature = generateSignature(baseString);
        Log.i("XFSocketEngine","signature = "+signature);
        String authString = baseString+","+signature;
        Log.i("XFSocketEngine","authString = "+authString);
        return URLEncoder.encode(authString, CHARSET_UTF8);

    }

    /**
     * Replaces the static handler on every call. Data goes out as one binary frame only while a
     * session is started and not stopped, and the listener drops it until the socket has opened.
     */
    public void updateToAL(byte[] data, android.os.Handler handler){

        myHandler = handler;

        if (mOkHttpClient == null || xfSocketEngine == null || socketListener == null){
            return;
        }
        socketListener.sendMessage(ByteString.of(data));
    }

    /**
     * Shared by every listener this engine creates; each event is posted to myHandler, or dropped
     * when no handler is set.
     */
    private XFTranscriberCallback xfTranscriberCallback = new XFTranscriberCallback() {
        @Override
        public void onTranscriptionStarted(String message) {
            Log.i("XFSocketEngine","XFTranscriberCallback.onTranscriptionStarted:"+message);
            if (myHandler != null){
                myHandler.sendEmptyMessage(TRANSLATE_BEGIN);
            }
        }

        @Override
        public void onTaskClosed() {
            Log.i("XFSocketEngine","XFTranscriberCallback.onTaskClosed");
            if (myHandler != null){
                myHandler.sendEmptyMessage(TRANSLATE_CLOSE);
            }
        }

        @Override
        public void onTranscriptionResultChanged(String message, String bg) {
            Log.i("XFSocketEngine","XFTranscriberCallback.onTranscriptionResultChanged:"+message);
            if (myHandler != null){

                // The partial text and its begin time travel together in a SocketMsgBean as
                // Message.obj.
                SocketMsgBean socketMsgBean = new SocketMsgBean();
                socketMsgBean.setBgTime(bg);
                socketMsgBean.setMessage(message);

                Message messageSend = new Message();
                messageSend.what = TRANSLATE_RESULT;
                messageSend.obj = socketMsgBean;
                myHandler.sendMessage(messageSend);
            }
        }

        @Override
        public void onSentenceEnd(String message, String bg) {
            Log.i("XFSocketEngine","XFTranscriberCallback.onSentenceEnd:"+message);
            if (myHandler != null){

                SocketMsgBean socketMsgBean = new SocketMsgBean();
                socketMsgBean.setBgTime(bg);
                socketMsgBean.setMessage(message);

                Message messageSend = new Message();
                messageSend.what = TRANSLATE_FINISH_RESULT;
                messageSend.obj = socketMsgBean;
                myHandler.sendMessage(messageSend);
            }
        }

        @Override
        public void onTaskFailed(String message) {
            Log.i("XFSocketEngine","XFTranscriberCallback.onTaskFailed:"+message);

            if (myHandler != null){
                // The failure text, possibly mapped from a numeric error code by the listener,
                // goes in obj as a String.
                Message messageSend = new Message();
                messageSend.what = TRANSLATE_NEW_LOAD;
                messageSend.obj = message;
                myHandler.sendMessage(messageSend);
            }

        }
    };

}
