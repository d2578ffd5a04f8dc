package com.torsatec.penblesdk.utils;

/**
 * Thin wrapper over the native opusJni library. Each create method returns a long handle. Pass it
 * back only to the matching destroy method, and keep Ms handles with the Ms methods.
 */
public class OpusUtils {

    static {

        // Runs once when the class is loaded. If the library is missing, the first use of
        // OpusUtils fails.
        System.loadLibrary("opusJni");
    }

    private static volatile OpusUtils instance = null;

    private OpusUtils() {
    }

    /**
     * 单例模式
     *
     * @return 获取OpusUtils实例
     */
    public static OpusUtils getInstance() {

        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (OpusUtils.class) {
                if (instance == null) {
                    // The constructor is private, so this is the only place an OpusUtils is
                    // created.
                    instance = new OpusUtils();
                }
            }
        }
        // All callers share this one object. Codec state lives in the native handles, not in this
        // instance.
        return instance;
    }

    /**
     * 创建Opus编码器
     *
     * @param sampleRate 采样率
     * @param channels   通道数
     * @param mode       模式
     * @return 对应操作指针
     */
    public native long createEncoder(int sampleRate, int channels, int mode);

    /**
     * 创建Opus解码器
     *
     * @param sampleRate 采样率
     * @param channels   通道数
     * @return 对应操作指针
     */
    public native long createDecoder(int sampleRate, int channels);

    /**
     * 创建Opus Ms编码器
     *
     * @param sampleRate 采样率
     * @param channels   通道数
     * @param mode       模式
     * @return 对应操作指针
     */
    public native long createMsEncoder(int sampleRate, int channels, int mode);

    /**
     * 创建Opus Ms解码器
     *
     * @param sampleRate 采样率
     * @param channels   通道数
     * @return 对应操作指针
     */
    public native long createMsDecoder(int sampleRate, int channels);

    /**
     * 销毁Opus编码器
     *
     * @param instance 创建返回值
     */
    public native void destroyEncoder(long instance);

    /**
     * 销毁Opus解码器
     *
     * @param instance 创建返回值
     */
    public native void destroyDecoder(long instance);

    /**
     * 销毁Opus Ms编码器
     *
     * @param instance 创建返回值
     */
    public native void destroyMsEncoder(long instance);

    /**
     * 销毁Opus Ms解码器
     *
     * @param instance 创建返回值
     */
    public native void destroyMsDecoder(long instance);

    /**
     * 编码方法
     *
     * @param instance   创建返回值
     * @param in         编码的数据
     * @param inLen      编码数据的长度
     * @param out        编码后的数据
     * @return 编码后的长度
     */
    public native int encode(long instance, short[] in, int inLen, byte[] out);

    /**
     * 解码方法
     *
     * @param instance   创建返回值
     * @param in         解码的数据
     * @param out        解码后的数据
     * @return 解码后的数据长度
     */
    public native int decode(long instance, byte[] in, short[] out);

    /**
     * 编码方法(Ms)
     *
     * @param instance   创建返回值
     * @param in         编码的数据
     * @param inLen      编码数据的个数
     * @param out        编码后的数据
     * @return 编码后的长度
     */
    public native int encodeMs(long instance, short[] in, int inLen, byte[] out);

    /**
     * 解码方法(Ms)
     *
     * @param instance   创建返回值
     * @param in         解码的数据
     * @param out        解码后的数据
     * @return 解码后的数据长度
     */
    public native int decodeMs(long instance, byte[] in, short[] out);

}
