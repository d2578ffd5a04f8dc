package com.torsatec.penblesdk.viocedata;

/**
 * 把收到的数据写入文件的接收端，finish 时关闭文件
 */
public interface ISyncVoiceDataProcessOutFile<I> extends ISyncVoiceDataKeepOut<I> {
}
