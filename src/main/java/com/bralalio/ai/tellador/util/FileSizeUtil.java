/*
 * Adds up the bytes of a file, or of everything under a folder, by recursion and formats the
 * total.
 */
package com.bralalio.ai.tellador.util;

import java.io.File;

public class FileSizeUtil {

    /**
     * @description 文件或文件夹（含子文件夹）的总大小，格式同 FileUtils.formetFileSize
     */
    public static String getAutoFileOrFilesSize(String filePath) {
        return FileUtils.formetFileSize("" + getSize(new File(filePath)));
    }

    private static long getSize(File file) {
        // listFiles returns null for a plain file or for a missing or unreadable path, and that
        // ends the recursion.
        File[] files = file.listFiles();
        if (files == null) {
            // A missing path counts as 0, so the result becomes "0" and then "0B".
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File sub : files) {
            size += getSize(sub);
        }
        return size;
    }
}
