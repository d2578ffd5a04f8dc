/*
 * Contract for a processor: input arrives through receiveVoiceData, results go to the set
 * callbacks, and finish ends the stream.
 */
package com.torsatec.penblesdk.viocedata;

/**
 * 接收 I 类型数据、处理后输出 O 类型数据的处理器。设置方法返回处理器本身，可链式调用。
 */
public interface ISyncVoiceDataProcessOut<I, O> extends ISyncVoiceDataKeepOut<I> {

    ISyncVoiceDataProcessOut<I, O> setOriginalDataCallBack(IVoiceData<I> callback);

    ISyncVoiceDataProcessOut<I, O> setProcessDataCallBack(IVoiceData<O> callback);

    /**
     * Called when the stream ends, with the length given to finish.
     */
    ISyncVoiceDataProcessOut<I, O> setFinishCallBack(ICallback.FinishCallback callback);

    ISyncVoiceDataProcessOut<I, O> setErrorCallBack(ICallback.ErrorCallback callback);

    /**
     * 缓存中剩下的数据是否为完整的尾包
     */
    boolean hasCompleteTail();

    /**
     * 处理缓存中剩下的完整尾包
     */
    void flush();

    int getAudioChannelCount();
}
