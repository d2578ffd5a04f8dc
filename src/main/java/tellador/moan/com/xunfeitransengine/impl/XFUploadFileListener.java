/*
 * Upload callbacks: success with a task id, progress as two percentages, and failure.
 */
package tellador.moan.com.xunfeitransengine.impl;

public interface XFUploadFileListener {


    void onXFFileUploadSuccess(String taskId);

    void onXFFileUploadProgress(long pre_percent,long post_percent);

    void onXFFailure();
}
