/*
 * Tests real-time transcription. XFSocketEngine streams PCM to a TransStandIn started for each
 * test, whose URL is published through the xf.rt.url system property, and reports back as Android
 * Messages to a Handler. A background HandlerThread copies each message into a blocking queue, so
 * the test thread can wait for them by what code. Two further tests call XFWebSocketListener
 * directly with hand-built inputs.
 */
package tellador.moan.com.xunfeitransengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.trans.TransStandIn;
import tellador.moan.com.xunfeitransengine.bean.SocketMsgBean;
import tellador.moan.com.xunfeitransengine.impl.XFTranscriberCallback;

@RunWith(RobolectricTestRunner.class)
public class XFSocketEngineTest {

    private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private final Handler handler;

    public XFSocketEngineTest() {
        HandlerThread thread = new HandlerThread("trans");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns.
                received.add(Message.obtain(msg));
            }
        };
    }

    private Message next(int what) throws InterruptedException {
        // Messages with other codes are consumed and discarded on the way; it gives up after 10 s
        // with no message at all.
        for (Message m; (m = received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.what == what) return m;
        }
        throw new AssertionError("no message " + what);
    }

    private static TransStandIn service(String secret) throws Exception {
        TransStandIn service = TransStandIn.start(0, secret);
        // Each service starts on port 0, a port the system picks, so its URL is set again for
        // every test.
        System.setProperty("xf.rt.url", service.rtUrl());
        return service;
    }

    /** Three tone bursts of 1.5 s, each followed by 1 s of silence, as 100 ms chunks. */
    private void sendSpeech() {
        for (int burst = 0; burst < 3; burst++) {
            for (int chunk = 0; chunk < 25; chunk++) {
                byte[] pcm = new byte[3200];
                // Each chunk is 1600 16-bit samples, 3200 bytes, or 100 ms at 16 kHz. chunk < 15
                // makes the first 15 chunks (1.5 s) a 440 Hz tone and leaves the last 10 (1 s)
                // silent.
                for (int i = 0; chunk < 15 && i < 1600; i++) {
                    short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
                    // Low byte first, making little-endian 16-bit PCM.
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                XFSocketEngine.getInstance().updateToAL(pcm, handler);
            }
        }
    }

    @Test
    public void speechGivesAParagraphPerFinalSentence() throws Exception {
        // The service accepts this secret; authFailureShowsItsCode starts it with a different one
        // to get a rejection.
        TransStandIn service = service("YOUR_ACCESS_KEY_SECRET");
        XFSocketEngine.setMyHandler(handler);
        XFSocketEngine.getInstance().startRecordTrans("cn", "SN1");
        // Audio is sent only after the engine reports that it has begun.
        next(XFSocketEngine.TRANSLATE_BEGIN);
        sendSpeech();
        XFSocketEngine.getInstance().stopRecordTrans();
        StringBuilder text = new StringBuilder();
        int interim = 0;
        // Reads until TRANSLATE_CLOSE; a 10 s gap leaves poll with null and ends the test with an
        // exception.
        for (Message m; (m = received.poll(10, TimeUnit.SECONDS)).what != XFSocketEngine.TRANSLATE_CLOSE; ) {
            if (m.what == XFSocketEngine.TRANSLATE_RESULT) interim++;
            // trim strips outer whitespace, so the blank lines the split relies on must lie inside
            // a final message's text.
            if (m.what == XFSocketEngine.TRANSLATE_FINISH_RESULT) text.append(((SocketMsgBean) m.obj).getMessage().trim());
        }
        service.stop();
        String[] paragraphs = text.toString().split("\n\n");
        assertEquals(3, paragraphs.length);
        // Three bursts give three paragraphs; the last must begin with the service's
        // third-sentence label and end with a full stop.
        assertTrue(paragraphs[2].startsWith("第3句") && paragraphs[2].endsWith("。"));
        assertTrue(interim > 0);
    }

    @Test
    public void authFailureShowsItsCode() throws Exception {
        TransStandIn service = service("another secret");
        XFSocketEngine.setMyHandler(handler);
        XFSocketEngine.getInstance().startRecordTrans("cn", "SN1");
        // The rejection arrives as TRANSLATE_NEW_LOAD with the service's code and text in obj.
        Message m = next(XFSocketEngine.TRANSLATE_NEW_LOAD);
        service.stop();
        assertEquals("$$35001:账号鉴权失败", m.obj);
    }

    /** A listener whose callback records the sentences it ends and the failures it reports. */
    private static XFWebSocketListener recording(List<String> got) {
        return new XFWebSocketListener(new XFTranscriberCallback() {
            public void onTranscriptionStarted(String taskId) { }
            public void onTranscriptionResultChanged(String taskId, String structJSON) { }
            public void onSentenceEnd(String taskId, String s) { got.add(taskId); }
            public void onTaskClosed() { }
            public void onTaskFailed(String msg) { got.add(msg); }
        });
    }

    @Test
    public void aFailureWithoutAMessageIsStillReported() {
        List<String> failed = new CopyOnWriteArrayList<>();
        // With no message, the reported text equals the throwable's toString, its class name.
        recording(failed).onFailure(null, new java.io.EOFException(), null);
        assertEquals(List.of("java.io.EOFException"), failed);
    }

    @Test
    public void aSentenceSayingActionIsKept() {
        List<String> sentences = new CopyOnWriteArrayList<>();
        // A final-sentence payload (type 0) whose only word is "take action"; recording stores
        // onSentenceEnd's first argument, which here carries the sentence text.
        recording(sentences).onMessage(null, "{\"cn\":{\"st\":{\"bg\":\"0\",\"type\":\"0\",\"rt\":[{\"ws\":[{\"cw\":[{\"w\":\"take action\",\"wp\":\"n\"}]}]}]}}}");
        assertEquals(List.of("take action"), sentences);
    }
}
