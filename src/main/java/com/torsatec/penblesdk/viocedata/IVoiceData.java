package com.torsatec.penblesdk.viocedata;

/**
 * 音频数据接收
 *
 * @param <T> byte[]（Opus/Ogg/原始数据）或 short[]（PCM）
 */
public interface IVoiceData<T> {
    /**
     * @param data     一段音频数据
     * @param position 该段数据在流中的位置
     */
    void receiveVoiceData(T data, long position);
}
