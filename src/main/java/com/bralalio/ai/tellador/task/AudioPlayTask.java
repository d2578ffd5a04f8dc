/*
 * Plays 16 kHz mono 16-bit PCM through a streaming AudioTrack and switches the phone's audio route
 * between earpiece, speakerphone and Bluetooth SCO. The constructor builds the track and, if music
 * is already playing, takes transient audio focus. run() starts playback, then write() feeds
 * samples, and stop() releases the track and gives focus back. Writes made before run() or after
 * stop() are dropped. setCommunicationMode() changes the route and records the chosen constant in
 * currendOutputMode.
 */
package com.bralalio.ai.tellador.task;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.bralalio.ai.tellador.util.PhoneStatusUtils;

public class AudioPlayTask implements Runnable {
    /**
     * The *_1_* and *_2_* constants route audio the same way. A pair differs only in the value
     * left in currendOutputMode.
     */
    public static final int COMM_MODE_1_RECEIVER = 1;
    public static final int COMM_MODE_1_SPEAKER = 2;
    public static final int COMM_MODE_2_RECEIVER = 3;
    public static final int COMM_MODE_2_SPEAKER = 4;
    public static final int COMM_MODE_2_BT = 5;
    private Context context;
    private AudioManager audioManager;
    private AudioAttributes audioAttributes;
    private AudioFormat audioFormat;
    private AudioTrack audioTrack;
    private int bufferSize;
    private boolean isPlay = false;
    private boolean isPauseMusic = false;
    private int sessionId;
    /**
     * Stays -1 until setCommunicationMode gets one of the five constants. reserAudioMode does not
     * update it.
     */
    public int currendOutputMode = -1;

    public AudioPlayTask(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This is the minimum stream buffer for 16000 Hz mono 16-bit, matching the AudioFormat
        // built below, and the track is created at exactly this size.
        bufferSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
        audioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
        sessionId = audioManager.generateAudioSessionId();
        audioTrack = new AudioTrack(audioAttributes, audioFormat, bufferSize,
                AudioTrack.MODE_STREAM, sessionId);
        // Focus is requested only when music is already active. isPauseMusic records this so that
        // stop() abandons the focus taken here. With a null listener, later focus changes are not
        // reported back.
        if (audioManager.isMusicActive()) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            isPauseMusic = true;
        }
    }

    public void setCommunicationMode(int type) {
        Log.i("playtest", "currendOutputMode:" + currendOutputMode+"  setCommunicationMode:"+type);
        // Any type other than the five constants is ignored, so both the route and
        // currendOutputMode stay unchanged.
        if (type == COMM_MODE_1_RECEIVER) {
            changeToReceiver();
            currendOutputMode = COMM_MODE_1_RECEIVER;
        } else if (type == COMM_MODE_1_SPEAKER) {
            changeToSpeaker();
            currendOutputMode = COMM_MODE_1_SPEAKER;
        } else if (type == COMM_MODE_2_RECEIVER) {
            changeToReceiver();
            currendOutputMode = COMM_MODE_2_RECEIVER;
        } else if (type == COMM_MODE_2_SPEAKER) {
            changeToSpeaker();
            currendOutputMode = COMM_MODE_2_SPEAKER;
        } else if (type == COMM_MODE_2_BT) {
            changeToBT();
            currendOutputMode = COMM_MODE_2_BT;
        }
    }

    private void changeToSpeaker() {
        // The mode stays in communication when blueIsEnable returns true and goes back to normal
        // otherwise. SCO is stopped and switched off before the speakerphone is turned on.
        audioManager.setMode(PhoneStatusUtils.blueIsEnable(context) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
    }

    private void changeToReceiver() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    private void changeToBT() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // SCO is flagged on before startBluetoothSco is called. The SCO link itself comes up
        // asynchronously after this method returns.
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
    }

    @Override
    public void run() {
        // isPlay is set only after play(), so write() discards data until this runs. Run it only
        // once, because stop() releases the track.
        audioTrack.play();
        isPlay = true;
    }

    public void write(short[] bufData) {
        if (isPlay) {
            audioTrack.write(bufData, 0, bufData.length);
        }
    }

    public void write(byte[] bufData) {
        if (isPlay) {
            audioTrack.write(bufData, 0, bufData.length);
        }
    }

    public boolean isPlay() {
        return isPlay;
    }

    /**
     * release() leaves the track unusable, so this object cannot play again after stop(). A second
     * stop() skips the track entirely.
     */
    public void stop() {
        if (isPlay) {
            isPlay = false;
            this.audioTrack.stop();
            this.audioTrack.release();
        }
        if (isPauseMusic) {
            audioManager.abandonAudioFocus(null);
            isPauseMusic = false;
        }
    }

    /**
     * Routes output back to the speakerphone without touching currendOutputMode.
     */
    public void reserAudioMode() {
        changeToSpeaker();
    }
}
