/*
 * Callbacks: the upload-success call itself succeeds without data or fails with a description.
 */
package com.bralalio.ai.tellador.responseImpl;

public interface RecUploadSuccessCallImpl extends BaseImpl {
    void onRecUploadSuccessCallSuccess();
    void onRecUploadSuccessCallFailure(String des);
}
