package com.bralalio.ai.tellador.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * File helpers for the recordings folder. PCM here is 16-bit little-endian, the byte order
 * AudioTrack and WAV use.
 */
public class FileUtils {

    /**
     * @description 字节数（文本）格式化为 B/KB/MB/GB；空值按 0 算
     */
    public static String formetFileSize(String size) {
        long fileS = TextUtils.isEmpty(size) ? 0 : Long.parseLong(size.trim());
        DecimalFormat df = new DecimalFormat("0.00");
        if (fileS < 1024) {
            return fileS + "B";
        } else if (fileS < 1024L * 1024) {
            return df.format(fileS / 1024.0) + "KB";
        } else if (fileS < 1024L * 1024 * 1024) {
            return df.format(fileS / (1024.0 * 1024)) + "MB";
        }
        return df.format(fileS / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * @description 毫秒时长（文本）格式化为“时:分:秒”；空值按 0 算
     */
    public static String longTimeToString(String time) {
        long ms = TextUtils.isEmpty(time) ? 0 : Long.parseLong(time.trim());
        return TimeFormatUtils.formatCountDownTimeDuration(ms / 1000);
    }

    public static boolean renameFile(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    public static byte[] shortToBytes(short[] data) {
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            bytes[i * 2] = (byte) data[i];
            bytes[i * 2 + 1] = (byte) (data[i] >> 8);
        }
        return bytes;
    }

    /**
     * An odd last byte has no partner and is dropped.
     */
    public static short[] bytesToShort(byte[] bytes) {
        short[] data = new short[bytes.length / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) ((bytes[i * 2] & 0xff) | (bytes[i * 2 + 1] << 8));
        }
        return data;
    }

    /**
     * Deletes the folder's files and subfolders; the folder itself stays for later recordings.
     */
    public static void deleteDir(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file.getPath());
            }
            file.delete();
        }
    }

    /**
     * Writes the text as UTF-8, replacing what the file held.
     */
    public static void writeToTxt(String content, File file) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
