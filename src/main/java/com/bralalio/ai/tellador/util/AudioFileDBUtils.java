/*
 * Reads a 16-bit PCM file one second at a time on a single background thread and reports a
 * loudness figure for each chunk to a DBListener. newFile() sets the path and listener. start()
 * builds a fresh one-thread executor and submits the reading loop. stop() shuts that executor down
 * and closes the shared file streams. The loop checks that its executor is still the current one
 * before each chunk and before each callback, so a later start() or stop() makes an earlier loop
 * exit.
 */
package com.bralalio.ai.tellador.util;

import android.util.Log;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 录音文件音量大小 工具类
 */
public class AudioFileDBUtils {

    /**
     * The shared instance is created lazily. The constructor is public, so separate instances can
     * exist, and they all share the static executor field.
     */
    private static AudioFileDBUtils audioFileDBUtils;
    private String filePath = "";
    private DBListener dbListener;
    private FileInputStream fileInputStream;
    private BufferedInputStream bufferedInputStream;
    /**
     * Holds the executor that owns the current reading loop. Each start() replaces it and stop()
     * clears it.
     */
    private static volatile ThreadPoolExecutor asynchronousRun;
    /**
     * 32000 bytes is 16000 two-byte samples, so each chunk covers one second at 16 kHz.
     */
    private final int bufferSize = 16000 * 2;//每秒多少字节.有多少字节组成一个短整型
    private ArrayList<Byte> tempBuffer = new ArrayList<>();

    public AudioFileDBUtils() {
    }

    public static AudioFileDBUtils getInstance() {
        if (audioFileDBUtils == null) {
            audioFileDBUtils = new AudioFileDBUtils();
        }
        return audioFileDBUtils;
    }

    public void newFile(String filePath, DBListener dbListener) {
        this.filePath = filePath;
        this.dbListener = dbListener;
    }

    public void start() {
        // Each start() gets a new executor, but the streams are not reset here. Call stop() first
        // to read the file again from the beginning.
        asynchronousRun = AudioFileDBUtils.getAsynchronousRun("AudioFileDBUtils");
        final ThreadPoolExecutor executor = asynchronousRun;
        if (asynchronousRun != null) {
            asynchronousRun.execute(new Runnable() {
                @Override
                public void run() {
                    int size = 0;
                    while (true) {
                        //如果任务关闭？
                        if (asynchronousRun != executor || executor.isShutdown()) {
                            break;
                        }
                        byte[] readBuffer = new byte[bufferSize];
                        //文件读取为空，则新建
                        if (fileInputStream == null || bufferedInputStream == null) {
                            File file = new File(filePath);
                            if (!file.exists()) {
                                break;
                            }
                            try {
                                fileInputStream = new FileInputStream(file);
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                            }
                            bufferedInputStream = new BufferedInputStream(fileInputStream, bufferSize);
                        }
                        int read = 0;
                        try {
                            read = bufferedInputStream.read(readBuffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // End of file returns -1, and a one-byte tail is too short for a sample,
                        // so both cases end the loop.
                        if (read < 2) {
                            break;
                        }
                        double sumVolume = 0.0;
                        short[] buffer = FileUtils.bytesToShort(readBuffer);
                        // Only the samples read in this pass are used. For example, a final chunk
                        // of 1001 bytes gives count 500, and the zero bytes after it are ignored.
                        int count = Math.min(buffer.length, read / 2);
                        //计算平均音量大小
                        for (int i = 0; i < count; i++) {
                            // Each sample is scaled into [-1, 1) and squared, so sumVolume is the
                            // total energy of the chunk.
                            double data = buffer[i] / 32768.0;
                            sumVolume += data * data;
                        }
                        // The result is 20·log10 of the mean square plus 120. A chunk of samples
                        // all at ±16384 gives a mean of 0.25 and log10 of -0.602, so 120 - 12.04 =
                        // 107.96. An all-zero chunk gives negative infinity.
                        double volume = 20.0 * Math.log10(sumVolume / Double.parseDouble(count + "")) + 120;
                        size++;
                        //如果任务关闭？
                        if (asynchronousRun != executor || executor.isShutdown()) {
                            // Returns instead of breaking, so the final stop() below is skipped
                            // and the shared fields are left to whichever call replaced the
                            // executor.
                            return;
                        }
                        Log.i("AudioFileDBUtils", "volume: " + volume + "  read: " + readBuffer.length);
                        // The listener is called on the executor's worker thread, not the
                        // caller's.
                        dbListener.currentDB(volume);
                    }
                    Log.i("AudioFileDBUtils", "finish....." + size);
                    // After a normal end of file, stop() runs only if no newer start() has taken
                    // over.
                    if (asynchronousRun == executor) {
                        stop();
                    }
                }
            });
        }
    }

    public void stop() {
        if (asynchronousRun != null) {
            // shutdown() does not interrupt a read in progress. The loop notices isShutdown at its
            // next check.
            asynchronousRun.shutdown();
        }
        asynchronousRun = null;
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bufferedInputStream = null;
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fileInputStream = null;
        tempBuffer.clear();
    }

    /**
     * One core thread, one maximum thread, a queue of one and AbortPolicy. A second task submitted
     * while one runs is queued, and a third is rejected with RejectedExecutionException. Guava's
     * ThreadFactoryBuilder names the threads tnt-<name>-N.
     */
    public static ThreadPoolExecutor getAsynchronousRun(String name) {
        ThreadFactory asynchronousRunNamedThreadFactory = new ThreadFactoryBuilder().setNameFormat("tnt-" + name + "-%d")
                .build();
        return new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                asynchronousRunNamedThreadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Receives one loudness value per chunk on the reading thread.
     */
    public interface DBListener {
        void currentDB(double db);
    }
}
