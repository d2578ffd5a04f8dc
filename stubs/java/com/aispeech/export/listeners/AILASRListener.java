// Stand-in for AISpeech's AILASRListener: callbacks of a long-audio file transcription (upload, task create, progress, result).
package com.aispeech.export.listeners;

import com.aispeech.AIError;

public interface AILASRListener {

    void onInit(int status, String errMsg);

    void onUploadFileProcess(String audioFilePath, int process);

    void onUploadFileResult(String audioFilePath, String audioId, AIError error);

    void onTaskCreate(String audioId, String taskId, AIError error);

    void onTaskProcess(String taskId, int process, AIError error);

    void onTaskResult(String taskId, String results, AIError error);
}
