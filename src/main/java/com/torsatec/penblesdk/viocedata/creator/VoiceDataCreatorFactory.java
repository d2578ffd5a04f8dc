/*
 * Static factory that exposes the processor classes only through the voice-data interfaces, with
 * one method or overload pair per conversion among WAV, music, Ogg, Opus and PCM data, plus a
 * pass-through keeper and an Opus-to-Ogg file writer. Overloads without a channel argument use
 * TntAgent.OPUS_CHANNEL.
 */
package com.torsatec.penblesdk.viocedata.creator;

import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcess2Out;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOut;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataProcessOutFile;

public class VoiceDataCreatorFactory {

    private VoiceDataCreatorFactory() {
    }


    /**
     * byteBit is not passed on. The channel count is 2 for stereo and 1 otherwise, and isStereo is
     * passed along as well.
     */
    public static ISyncVoiceDataProcessOut<byte[], short[]> newWavToPcm(int sampleRate, int byteBit, boolean isStereo) {
        // The processor reads 16-bit samples; a stereo stream gives its first channel.
        return new Wav2PcmProcessor(isStereo ? 2 : 1, sampleRate, isStereo);
    }
    public static ISyncVoiceDataProcessOut<byte[], short[]> newMusicToPcm(boolean isStereo) {
        return new Wav2PcmProcessor(isStereo);
    }

    public static ISyncVoiceDataKeepOut<byte[]> newOriginalData() {
        return new OriginalDataKeeper();
    }

    /**
     * The writer is bound to fileName and channelCount from construction.
     */
    public static ISyncVoiceDataProcessOutFile<byte[]> newOpusToOgg(String fileName, int channelCount) {
        return new OpusToOggFileWriter(fileName, channelCount);
    }
    public static ISyncVoiceDataProcess2Out<byte[], byte[], short[]> newOggToPcm() {
        return new OggToPcmProcessor(TntAgent.OPUS_CHANNEL);
    }
    public static ISyncVoiceDataProcess2Out<byte[], byte[], short[]> newOggToPcm(int opusChannel) {
        return new OggToPcmProcessor(opusChannel);
    }

    /**
     * Each call builds a new processor with its own buffer and offsets, so separate streams need
     * separate instances.
     */
    public static ISyncVoiceDataProcessOut<byte[], byte[]> newOggToOpus() {
        return new OggToOpusProcessor(TntAgent.OPUS_CHANNEL);
    }
    public static ISyncVoiceDataProcessOut<byte[], byte[]> newOggToOpus(int opusChannel) {
        return new OggToOpusProcessor(opusChannel);
    }

    public static ISyncVoiceDataProcessOut<byte[], short[]> newOpusToPcm() {
        return new OpusToPcmProcessor(TntAgent.OPUS_CHANNEL);
    }
    public static ISyncVoiceDataProcessOut<byte[], short[]> newOpusToPcm(int opusChannel) {
        return new OpusToPcmProcessor(opusChannel);
    }

    public static ISyncVoiceDataProcessOut<short[], byte[]> newPcmToOpus() {
        return new PcmToOpusProcessor(TntAgent.OPUS_CHANNEL);
    }
    public static ISyncVoiceDataProcessOut<short[], byte[]> newPcmToOpus(int opusChannel) {
        return new PcmToOpusProcessor(opusChannel);
    }

}
