package com.bralalio.ai.tellador.dui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aispeech.AIError;
import com.aispeech.export.listeners.AILASRListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.trans.TransStandIn;

@RunWith(RobolectricTestRunner.class)
public class DUIFileUploadEngineTest {

    @Test
    public void encodedRecordingIsUploadedAndItsTaskGivesTheText() throws Exception {
        File dir = Files.createTempDirectory("dui").toFile();
        // The encoder writes its output into this temporary directory, where the file is found
        // after clear.
        DUIPcmToOggSpeexEngine.initSpeexKernel(dir.getPath());
        DUIPcmToOggSpeexEngine.startKernel();
        // Steps of 160 samples give 3 × 16000 / 160 = 300 pieces of 320 bytes each.
        for (int i = 0; i < 3 * 16000; i += 160) {           // 3 s of tone in the app's 320-byte pieces
            byte[] pcm = new byte[320];
            for (int j = 0; j < 160; j++) {
                // Indexing by i + j keeps the sine phase continuous across pieces, so the tone has
                // no clicks at the 160-sample boundaries.
                short s = (short) (8000 * Math.sin((i + j) * 2 * Math.PI * 440 / 16000));
                pcm[2 * j] = (byte) s;
                pcm[2 * j + 1] = (byte) (s >> 8);
            }
            DUIPcmToOggSpeexEngine.sendData(pcm);
        }
        DUIPcmToOggSpeexEngine.clear();
        // The encoded file is found by its speex_out prefix. If clear left no such file, indexing
        // [0] throws and the test fails.
        File ogg = dir.listFiles((d, name) -> name.startsWith("speex_out"))[0];

        TransStandIn service = TransStandIn.start(0);
        System.setProperty("dui.file.url", service.fileUrl());
        AtomicReference<String> orderId = new AtomicReference<>(), taskId = new AtomicReference<>(), result = new AtomicReference<>();
        TransStandIn.onFileDone = (id, text) -> orderId.set(id);
        CountDownLatch done = new CountDownLatch(1);
        DUIFileUploadEngine.startFileUpload(RuntimeEnvironment.getApplication(), ogg.getPath(), new AILASRListener() {
            public void onInit(int status, String errMsg) { }
            public void onUploadFileProcess(String audioFilePath, int process) { }
            public void onUploadFileResult(String audioFilePath, String audioId, AIError error) {
                assertNull(error);
                // The task can only be created for an uploaded file, so it starts from inside the
                // upload result with the audioId the service returned.
                DUIFileUploadEngine.startFileTask(audioFilePath, audioId, "cn", false);
            }
            public void onTaskCreate(String audioId, String id, AIError error) { taskId.set(id); }
            public void onTaskProcess(String id, int process, AIError error) { }
            public void onTaskResult(String id, String results, AIError error) { result.set(results); done.countDown(); }
        });
        // Only onTaskResult counts the latch down, so this waits for the whole upload-then-task
        // chain, up to 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        service.stop();
        assertEquals(orderId.get(), taskId.get());
        // The result text is the assertion message, so a failure shows what the service returned.
        assertTrue(result.get(), result.get().startsWith("第1句，0.0秒至3.0秒"));
    }
}
