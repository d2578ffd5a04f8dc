package com.bralalio.ai.tellador.util;

public class CommonApi {

    /**
     * The same conversion as FileUtils.shortToBytes (16-bit little-endian), under the name the
     * live-recording screen calls.
     */
    public static byte[] shortsToBytes(short[] data) {
        return FileUtils.shortToBytes(data);
    }
}
