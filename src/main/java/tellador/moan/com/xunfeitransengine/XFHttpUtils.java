/*
 * Uploads a file to the transcription service over a shared OkHttp client and turns the JSON reply
 * into listener calls. doPostFile builds a POST whose body is a ProgressRequestBody. While OkHttp
 * writes the request, that body streams the file in chunks and reports the bytes sent so far. The
 * call is enqueued, so onXFFileUploadProgress and then onXFFileUploadSuccess or onXFFailure arrive
 * on OkHttp's threads. The Gson instance and the client are created on first use and reused after
 * that.
 */
package tellador.moan.com.xunfeitransengine;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import tellador.moan.com.xunfeitransengine.impl.XFUploadFileListener;
import tellador.moan.com.xunfeitransengine.request.XFUploadFileSuccessBean;

/**
 * Gson and the file upload of the transcription service. Callbacks run on OkHttp's thread.
 */
public class XFHttpUtils {

    /**
     * Reply code that counts as success in onResponse, but only together with a non-null orderId.
     */
    private static final String SUCCESS_CODE = "000000";
    /**
     * Content type for the raw file bytes: the body is the file itself, with no multipart
     * wrapping.
     */
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    private static Gson gson;
    private static OkHttpClient okHttpClient;

    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Connecting times out after 15 s, while writing and reading get 60 s each. OkHttp applies
     * these per I/O operation, not to the whole upload.
     */
    private static OkHttpClient getClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * 上传文件: the body is the file itself, the signature goes in the "signature" header.
     * Success needs code "000000" and an orderId; everything else ends in onXFFailure.
     */
    public static void doPostFile(Context context, String url, String signature, final File file, final XFUploadFileListener listener) {
        // A null signature is sent as an empty header value, because OkHttp's header() does not
        // accept a null value.
        Request request = new Request.Builder()
                .url(url)
                .header("signature", signature == null ? "" : signature)
                .post(new ProgressRequestBody(file, listener))
                .build();
        // enqueue returns at once, and the request then runs on OkHttp's dispatcher threads.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("XFHttpUtils", "doPostFile.onFailure:" + e.getMessage());
                listener.onXFFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body becomes "" so the parse below still runs; Gson yields null for
                // empty input, so the reply ends in onXFFailure.
                String body = response.body() == null ? "" : response.body().string();
                Log.i("XFHttpUtils", "doPostFile.onResponse:" + response.code() + " " + body);
                XFUploadFileSuccessBean bean = null;
                try {
                    // Malformed JSON throws here; the trace is printed and bean stays null, which
                    // leads to onXFFailure.
                    bean = getGson().fromJson(body, XFUploadFileSuccessBean.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A 2xx status alone is not enough: a 200 reply whose code is not "000000", or
                // whose content or orderId is missing, still goes to onXFFailure.
                if (response.isSuccessful() && bean != null && SUCCESS_CODE.equals(bean.getCode())
                        && bean.getContent() != null && bean.getContent().getOrderId() != null) {
                    listener.onXFFileUploadSuccess(bean.getContent().getOrderId());
                } else {
                    listener.onXFFailure();
                }
            }
        });
    }

    /**
     * Streams the file and reports the bytes written so far against the file length.
     */
    private static class ProgressRequestBody extends RequestBody {
        private final File file;
        private final XFUploadFileListener listener;

        ProgressRequestBody(File file, XFUploadFileListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return MEDIA_TYPE_STREAM;
        }

        @Override
        public long contentLength() {
            // Reporting the file length lets OkHttp send a Content-Length header, and it gives
            // writeTo its total.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            long sent = 0;
            // try-with-resources closes the file source even if a write fails partway through.
            try (Source source = Okio.source(file)) {
                long read;
                // Each read moves at most 8192 bytes into the sink's buffer, and flush pushes them
                // on before progress is reported. A 20000-byte file read in full chunks reports
                // 8192, 16384 and 20000 of 20000.
                while ((read = source.read(sink.buffer(), 8192)) != -1) {
                    sink.flush();
                    sent += read;
                    listener.onXFFileUploadProgress(sent, total);
                }
            }
        }
    }
}
