/*
 * Runs XFFileTransEngine and XFHttpUtils uploads against the shared TransStandIn service and
 * collects each outcome in a Recorder. The success test checks that the id reported to the
 * listener equals the one the service passes to its onFileDone hook, and that progress reached the
 * file's full length. The failure test posts with a signature the service rejects and expects the
 * failure callback.
 */
package tellador.moan.com.xunfeitransengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bralalio.ai.tellador.TransStandInOnce;

import standin.trans.TransStandIn;
import tellador.moan.com.xunfeitransengine.impl.XFUploadFileListener;

@RunWith(RobolectricTestRunner.class)
public class XFFileTransEngineTest {

    private static TransStandIn service;

    @BeforeClass
    public static void startService() {
        // Reuses the process-wide service from TransStandInOnce instead of starting one for this
        // class.
        service = TransStandInOnce.SERVICE;
    }

    /** Records what the engine reports; result is the order id or "failure". */
    private static class Recorder implements XFUploadFileListener {
        /**
         * Counted down by either the success or the failure callback, so await returns on
         * whichever comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>();
        final AtomicLong sent = new AtomicLong();

        public void onXFFileUploadSuccess(String taskId) { result.set(taskId); done.countDown(); }
        /**
         * Only the latest sent count is kept; the upload test expects it to end at the file
         * length.
         */
        public void onXFFileUploadProgress(long pre, long post) { sent.set(pre); }
        public void onXFFailure() { result.set("failure"); done.countDown(); }

        String await() throws InterruptedException {
            // Fails the test if neither callback arrives within 10 seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return result.get();
        }
    }

    private static File file() throws Exception {
        File f = File.createTempFile("rec_1", ".ogg");
        f.deleteOnExit();
        // The content is all zeros, since the assertions use only the length.
        Files.write(f.toPath(), new byte[20000]);
        return f;
    }

    @Test
    public void uploadEndsInTheServicesOrderId() throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        // The hook is static and is set before the upload, so the service's report for this file
        // is caught whenever it comes.
        TransStandIn.onFileDone = (orderId, text) -> done.set(orderId);
        File f = file();
        Recorder r = new Recorder();
        XFFileTransEngine.uploadTransFile(RuntimeEnvironment.getApplication(), f, "cn",
                "http://api.recorder.example/iflyrecCallBack", f.length(), 3000, "SN1", r);
        String orderId = r.await();
        assertEquals(done.get(), orderId);
        assertEquals(f.length(), r.sent.get());
    }

    @Test
    public void rejectedSignatureEndsInFailure() throws Exception {
        Recorder r = new Recorder();
        XFHttpUtils.doPostFile(RuntimeEnvironment.getApplication(), service.fileUrl() + "/v2/upload?fileName=a.ogg",
                "bad", file(), r);
        assertEquals("failure", r.await());
    }
}
