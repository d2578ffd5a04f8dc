/*
 * Audio sink that also takes finish with the original data length.
 */
package com.torsatec.penblesdk.viocedata;

/**
 * 同步文件数据的接收端：收数据，文件结束时 finish
 */
public interface ISyncVoiceDataKeepOut<T> extends IVoiceData<T> {
    void finish(int originalDataLen);
}
