package com.bralalio.ai.tellador.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.trans.TransStandIn;
import tellador.moan.com.xunfeitransengine.XFSocketEngine;
import tellador.moan.com.xunfeitransengine.bean.SocketMsgBean;

@RunWith(RobolectricTestRunner.class)
public class AliEngineTest {

    @Test
    public void theChosenKeysLanguageIsTranscribedAParagraphPerSentence() throws Exception {
        LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("ali");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a Message once handleMessage returns, so a copy is queued
                // rather than the original.
                received.add(Message.obtain(msg));
            }
        };
        TransStandIn service = TransStandIn.start(0);
        System.setProperty("ali.rt.url", service.rtUrl());
        AliConstans.setAppKey(6);
        AliEngine.setMyHandler(handler);
        AliEngine.startRecordTrans();
        // If no message arrives within 10 s, poll returns null and the test ends in an exception
        // rather than a failed assertion.
        assertEquals(XFSocketEngine.TRANSLATE_BEGIN, received.poll(10, TimeUnit.SECONDS).what);
        for (int burst = 0; burst < 2; burst++) {
            // Each chunk is 1600 samples of 16-bit audio, which is 3200 bytes or 100 ms at 16 kHz.
            // Twenty chunks make a two-second burst.
            for (int chunk = 0; chunk < 20; chunk++) {
                byte[] pcm = new byte[3200];
                // The chunk < 10 condition fills only the first ten chunks with a 440 Hz tone.
                // Chunks 10–19 stay zeroed, so each burst is 1 s of tone followed by 1 s of
                // silence.
                for (int i = 0; chunk < 10 && i < 1600; i++) {
                    short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
                    // Little-endian 16-bit samples: the low byte comes first, then the high byte.
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                AliEngine.updateToAL(pcm, handler);
            }
        }
        AliEngine.stopRecordTrans();
        StringBuilder text = new StringBuilder();
        // Only final results are kept; every other message type is skipped until the close
        // message.
        for (Message m; (m = received.poll(10, TimeUnit.SECONDS)).what != XFSocketEngine.TRANSLATE_CLOSE; ) {
            if (m.what == XFSocketEngine.TRANSLATE_FINISH_RESULT) text.append(((SocketMsgBean) m.obj).getMessage());
        }
        service.stop();
        // The engine separates paragraphs with a blank line, so two sentences should give exactly
        // two parts.
        String[] paragraphs = text.toString().split("\n\n");
        assertEquals(2, paragraphs.length);
        assertTrue(text.toString(), paragraphs[0].startsWith("Sentence 1") && paragraphs[1].startsWith("Sentence 2"));
    }
}
