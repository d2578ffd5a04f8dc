/*
 * Runs file transcription in two calls that share static state. startFileUpload saves the listener
 * and posts the file with a signed query. Its success callback hands back the service's order id,
 * which the caller passes to startFileTask as audioId. startFileTask signs a query for that order,
 * reports the task as created, fetches the result once, and reports either the order text or an
 * error. destory clears the listener and cancels the pending fetch, so callbacks that arrive
 * afterwards find no listener and are dropped.
 */
package com.bralalio.ai.tellador.dui;

import android.content.Context;
import android.util.Log;

import com.aispeech.AIError;
import com.aispeech.export.listeners.AILASRListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tellador.moan.com.xunfeitransengine.NRTSignature;
import tellador.moan.com.xunfeitransengine.XFHttpUtils;
import tellador.moan.com.xunfeitransengine.impl.XFUploadFileListener;

/**
 * File transcription by the transcription service: the upload gives the audioId (the service's
 * order); the task reads the order's text. Requests are signed like XFFileTransEngine's. The host
 * comes from the system property dui.file.url. Reports go to the AILASRListener on OkHttp's thread.
 */
public class DUIFileUploadEngine {

    /**
     * Put into every query as accessKeyId and so sent in the clear.
     */
    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    /**
     * Used only to compute the signature; it is never put into the parameter map.
     */
    private static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
    /**
     * Compared as text against the response's code field.
     */
    private static final String SUCCESS_CODE = "000000";

    /**
     * Replaced by each startFileUpload and read again inside every callback, so after destory, or
     * after a newer upload, old callbacks report to the current listener or to none.
     */
    private static AILASRListener listener;
    /**
     * Holds only the latest fetch; a second startFileTask overwrites it, and destory then cancels
     * only that one.
     */
    private static Call taskCall;
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The property is read on every request, so a change applies from the next call.
     */
    private static String serviceUrl() {
        return System.getProperty("dui.file.url", "https://lasr.dui.ai");
    }

    /** The query with dateTime, accessKeyId and signatureRandom added, and its signature. */
    private static String[] signedQuery(Map<String, Object> parameterMap) throws Exception {
        // Adds three keys to the caller's map. Callers pass a TreeMap, so keys stay in sorted
        // order for both the query and the signature. The time is local, with a numeric zone
        // offset.
        parameterMap.put("dateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
        parameterMap.put("accessKeyId", ACCESS_KEY_ID);
        // A fresh random value on every call makes two signatures differ even for identical
        // parameters within the same second.
        parameterMap.put("signatureRandom", UUID.randomUUID().toString());
        // Index 0 is the URL-encoded query, and index 1 is the signature of the same map.
        return new String[]{NRTSignature.formUrlEncodedValueParameters(parameterMap),
                NRTSignature.gernerateSignature(parameterMap, ACCESS_KEY_SECRET)};
    }

    public static void startFileUpload(Context context, final String audioFilePath, AILASRListener asrListener) {
        listener = asrListener;
        File file = new File(audioFilePath);
        Map<String, Object> parameterMap = new TreeMap<>();
        parameterMap.put("fileName", file.getName());
        // File.length gives 0 for a file that does not exist, so a missing file is still sent with
        // size 0.
        parameterMap.put("fileSize", file.length());
        parameterMap.put("language", "cn");
        String[] query;
        try {
            // A signing failure is reported as a failed upload with a null id, and nothing is
            // sent.
            query = signedQuery(parameterMap);
        } catch (Exception ex) {
            asrListener.onUploadFileResult(audioFilePath, null, new AIError(-1, ex.toString()));
            return;
        }
        // The signature is passed to doPostFile as its own argument rather than added to the query
        // string.
        XFHttpUtils.doPostFile(context, serviceUrl() + "/v2/upload?" + query[0], query[1], file, new XFUploadFileListener() {
            @Override
            public void onXFFileUploadSuccess(String orderId) {
                // The listener is copied to a local once, so a destory that runs between the check
                // and the call cannot turn it null.
                final AILASRListener current = listener;
                if (current != null) current.onUploadFileResult(audioFilePath, orderId, null);
            }

            @Override
            public void onXFFileUploadProgress(long currentSize, long totalSize) {
                final AILASRListener current = listener;
                // Worked example: 512 of 2048 bytes gives 100 × 512 / 2048 = 25; the product is a
                // long, so large files do not overflow before the division.
                if (current != null) current.onUploadFileProcess(audioFilePath, (int) (100 * currentSize / totalSize));
            }

            @Override
            public void onXFFailure() {
                final AILASRListener current = listener;
                if (current != null) current.onUploadFileResult(audioFilePath, null, new AIError(-1, "upload failed"));
            }
        });
    }

    public static void startFileTask(String audioFilePath, String audioId) {
        startFileTask(audioFilePath, audioId, "cn", false);
    }

    /**
     * The task is the order the upload made: reports it created, then reads its text. The service
     * sets the language at upload, so lang and smooth are only logged.
     */
    public static void startFileTask(String audioFilePath, final String audioId, String lang, boolean smooth) {
        Log.i("DUIFileUploadEngine", "startFileTask:" + audioFilePath + " " + audioId + " " + lang + " " + smooth);
        // Works only after startFileUpload has set a listener; after destory, or with no upload,
        // it returns without reporting anything.
        final AILASRListener taskListener = listener;
        if (taskListener == null) {
            return;
        }
        Map<String, Object> parameterMap = new TreeMap<>();
        parameterMap.put("orderId", audioId);
        String[] query;
        try {
            query = signedQuery(parameterMap);
        } catch (Exception ex) {
            // A signing failure is reported on onTaskCreate and no request is made.
            taskListener.onTaskCreate(audioId, null, new AIError(-1, ex.toString()));
            return;
        }
        // The task id is simply the order id, reported as created at once, before any network
        // call.
        taskListener.onTaskCreate(audioId, audioId, null);
        // Here the signature travels in the signature header of a GET request.
        Request request = new Request.Builder().url(serviceUrl() + "/v2/getResult?" + query[0]).header("signature", query[1]).build();
        taskCall = client.newCall(request);
        // The callbacks run on OkHttp's threads, not on the main thread.
        taskCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final AILASRListener current = listener;
                if (current != null) current.onTaskResult(audioId, null, new AIError(-1, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the listener check, so it is consumed and closed even
                // when nobody listens.
                String body = response.body() == null ? "" : response.body().string();
                final AILASRListener current = listener;
                if (current == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    // One request gives the final answer: on success, progress jumps straight to
                    // 100 and then the order text follows.
                    if (SUCCESS_CODE.equals(json.optString("code"))) {
                        current.onTaskProcess(audioId, 100, null);
                        // If content or orderResult is missing, the JSON exception falls to the
                        // catch below and the raw body is reported as the error.
                        current.onTaskResult(audioId, json.getJSONObject("content").getString("orderResult"), null);
                    } else {
                        // A code that is not a number becomes -1, and descInfo becomes the error
                        // text.
                        current.onTaskResult(audioId, null, new AIError(json.optInt("code", -1), json.optString("descInfo")));
                    }
                } catch (Exception ex) {
                    // A body that is not JSON is reported as the error message itself.
                    current.onTaskResult(audioId, null, new AIError(-1, body));
                }
            }
        });
    }

    /** Stops the task still running and reports nothing more. */
    public static void destory() {
        // The listener is cleared before the cancel, so the onFailure that the cancel triggers
        // finds no listener and reports nothing.
        listener = null;
        if (taskCall != null) {
            taskCall.cancel();
            taskCall = null;
        }
    }
}
