package com.bralalio.ai.tellador.ali;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import tellador.moan.com.xunfeitransengine.TransSocketSession;

/**
 * Live transcription with the app key chosen in AliConstans, over the transcription service's
 * socket. Results reach the handler with XFSocketEngine's TRANSLATE_ codes. The host comes from
 * the system property ali.rt.url.
 */
public class AliEngine {

    private static final TransSocketSession session = new TransSocketSession();

    public static void setMyHandler(Handler handler) {
        session.setHandler(handler);
    }

    public static void startRecordTrans() {
        Log.i("AliEngine", "____startRecordTrans:" + AliConstans.getAppKey());
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        session.open(client, System.getProperty("ali.rt.url", "wss://nls-gateway.aliyuncs.com") + "/ast?lang=" + AliConstans.getLang()
                + "&appkey=" + AliConstans.getAppKey() + "&codec=pcm_s16le&samplerate=16000", AliConstans.getAppKey());
        client.dispatcher().executorService().shutdown();
    }

    /** Sends the end of the audio; the last sentence and TRANSLATE_CLOSE follow from the service. */
    public static void stopRecordTrans() {
        Log.i("AliEngine", "____stopRecordTrans");
        session.close();
    }

    /** Ends the session and reports nothing more. */
    public static void destoryRecordTrans() {
        stopRecordTrans();
        session.setHandler(null);
    }

    public static void updateToAL(byte[] data, Handler handler) {
        session.setHandler(handler);
        session.send(data);
    }
}
