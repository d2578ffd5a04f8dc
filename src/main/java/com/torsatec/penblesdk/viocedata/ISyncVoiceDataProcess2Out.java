/*
 * Adds a callback that receives the intermediate M data between input and output.
 */
package com.torsatec.penblesdk.viocedata;

/**
 * 两级处理器：I 先转为中间数据 M，再转为 O
 */
public interface ISyncVoiceDataProcess2Out<I, M, O> extends ISyncVoiceDataProcessOut<I, O> {

    ISyncVoiceDataProcess2Out<I, M, O> setMiddleDataCallBack(IVoiceData<M> callback);
}
