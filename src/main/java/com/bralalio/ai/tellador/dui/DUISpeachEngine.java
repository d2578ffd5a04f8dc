package com.bralalio.ai.tellador.dui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import tellador.moan.com.xunfeitransengine.TransSocketSession;

/**
 * Live Mandarin transcription over the transcription service's socket. Results reach the handler
 * with XFSocketEngine's TRANSLATE_ codes. The host comes from the system property dui.rt.url.
 */
public class DUISpeachEngine {

    private static final String PRODUCT_ID = "YOUR_PRODUCT_ID";

    private static final TransSocketSession session = new TransSocketSession();
    private static OkHttpClient client;

    /** Builds the engine's client; startRecordTrans builds it again after uninit. */
    public static void init(Context context) {
        Log.i("DUISpeachEngine", "____init");
        client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /** Releases the client; a session still open runs on until the service closes it. */
    public static void uninit() {
        Log.i("DUISpeachEngine", "____uninit");
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            client = null;
        }
    }

    public static void setMyHandler(Handler handler) {
        session.setHandler(handler);
    }

    public static void startRecordTrans() {
        Log.i("DUISpeachEngine", "____startRecordTrans");
        if (client == null) {
            init(null);
        }
        session.open(client, System.getProperty("dui.rt.url", "wss://asr.dui.ai") + "/ast?lang=cn&productId=" + PRODUCT_ID
                + "&codec=pcm_s16le&samplerate=16000", PRODUCT_ID);
    }

    /** Sends the end of the audio; the last sentence and TRANSLATE_CLOSE follow from the service. */
    public static void stopRecordTrans() {
        Log.i("DUISpeachEngine", "____stopRecordTrans");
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
