/*
 * Callbacks for a transcription task: start, changed results as JSON, sentence end, close, and
 * failure with a message.
 */
package tellador.moan.com.xunfeitransengine.impl;

public interface XFTranscriberCallback {
    void onTranscriptionStarted(String task_id);

    void onTranscriptionResultChanged(String taskId,String structJSON);

    void onSentenceEnd(String task_id,String s);

    void onTaskClosed();

    void onTaskFailed(String msg);
}
