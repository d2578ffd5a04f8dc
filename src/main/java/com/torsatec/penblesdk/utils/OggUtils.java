/*
 * Lazily created singleton around the native jni_ogg library, which the static initialiser loads
 * the first time the class is used. A missing library surfaces as UnsatisfiedLinkError.
 */
package com.torsatec.penblesdk.utils;

public class OggUtils {
    static {
        System.loadLibrary("jni_ogg");
    }
    private static volatile OggUtils instance = null;

    private OggUtils() {
    }

    public static OggUtils getInstance() {
        if (instance == null) {
            synchronized (OggUtils.class) {
                if (instance == null) {
                    instance = new OggUtils();
                }
            }
        }
        return instance;
    }


    public native int init(String fileName, int sampleRate, int channelCount, int frameSize);

    /**
     * Fixes the sample rate at 16000 and the frame size at 320, so callers choose only the file
     * name and channel count.
     */
    public int initWithDefaults(String fileName, int channelCount) {
        return this.init(fileName, 16000, channelCount, 320);
    }

    public native int putPkg(byte[] buf, int bufLen);

    public native void destroy();

}
