/*
 * Exposes a static helper that hands file CRC computation to the shared TntBleCommUtils instance.
 */
package com.torsatec.penblesdk.utils;

public class CrcUtils {
    /**
     * Private so this static-only class cannot be instantiated.
     */
    private CrcUtils() {
    }

    /**
     * 计算文件crc
     *
     * @param path 文件绝对路径
     */
    public static int crcFile(String path) {
        return TntBleCommUtils.getInstance().tntGetFileCrc(path, 65535);
    }
}
