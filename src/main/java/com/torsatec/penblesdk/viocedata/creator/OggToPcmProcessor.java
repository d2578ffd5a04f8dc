/*
 * Opus-to-PCM processor fixed in Ogg mode regardless of the global flag, exposing the stripped
 * Opus through a middle-data callback.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcess2Out;
import com.torsatec.penblesdk.viocedata.IVoiceData;

/**
 * Ogg 转 PCM：Ogg 先去页头得到 Opus（中间数据），再解码为 PCM
 */
class OggToPcmProcessor extends OpusToPcmProcessor implements ISyncVoiceDataProcess2Out<byte[], byte[], short[]> {

    OggToPcmProcessor(int channelCount) {
        super(channelCount, true);
    }

    @Override
    public OggToPcmProcessor setMiddleDataCallBack(IVoiceData<byte[]> callback) {
        // Stored in the package-visible field that receives each stripped Opus chunk.
        middleDataCallback = callback;
        return this;
    }
}
