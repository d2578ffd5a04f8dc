/*
 * Turns raw PCM into a playable WAV file. It builds a 44-byte header from the PCM file's length
 * and format, writes it first, and then copies the PCM after it in 8 KB blocks.
 */
package com.bralalio.ai.tellador.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RecordUtils {

    /**
     * @description PCM 文件加 44 字节 WAV 头另存为 WAV
     * @param bitNum 每个采样的位数（本应用的 PCM 为 16）
     */
    public static void convertPcm2Wav(String inPcmFilePath, String outWavFilePath, int sampleRate, int channels, int bitNum) {
        try (FileInputStream in = new FileInputStream(inPcmFilePath);
             OutputStream out = new FileOutputStream(outWavFilePath)) {
            // The length is read before copying because the header's size fields come before the
            // data.
            long dataLen = in.getChannel().size();
            out.write(wavHeader(dataLen, sampleRate, channels, bitNum));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No partial WAV is left, so callers that check the file see that it is missing.
            new File(outWavFilePath).delete();
        }
    }

    private static byte[] wavHeader(long dataLen, int sampleRate, int channels, int bitNum) {
        // Bytes per frame, for example 2 channels × 16 bits / 8 = 4.
        int blockAlign = channels * bitNum / 8;
        // A new byte array starts zeroed, so the high bytes of the 16-bit fields at 20, 22, 32 and
        // 34 are already 0.
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        // The RIFF size counts everything after this field: the 36 header bytes that follow plus
        // the data.
        putInt(header, 4, (int) (dataLen + 36));
        putText(header, 8, "WAVE");
        putText(header, 12, "fmt ");
        putInt(header, 16, 16);            // fmt chunk size
        header[20] = 1;                    // PCM
        header[22] = (byte) channels;
        putInt(header, 24, sampleRate);
        // Byte rate, for example 16000 Hz × 4 = 64,000 bytes per second.
        putInt(header, 28, sampleRate * blockAlign);
        header[32] = (byte) blockAlign;
        header[34] = (byte) bitNum;
        putText(header, 36, "data");
        // Sizes go into 32-bit fields, so the PCM must stay below 2^31 bytes for the int cast to
        // keep its value.
        putInt(header, 40, (int) dataLen);
        return header;
    }

    private static void putText(byte[] header, int pos, String text) {
        for (int i = 0; i < 4; i++) {
            // Only the first four chars are used, each cast to one byte, which fits ASCII chunk
            // ids.
            header[pos + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] header, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian with the lowest byte first, so 16000 (0x3E80) is written as 80 3E 00
            // 00.
            header[pos + i] = (byte) (value >> (8 * i));
        }
    }
}
