/*
 * Describes one file on a device, identified by session id, and converts between byte offsets and
 * time in 20 ms frames. A raw file counts 80 bytes per scene unit for each frame. With isOgg set,
 * the data has a leading block, then repeating groups of fixed overhead plus frames; scenes 1 and
 * 2 share one layout and scene 4 has its own. Only sessionId and fileSize pass through a Parcel.
 */
package com.torsatec.penblesdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

public class BleFile implements Parcelable {

    public static final Creator<BleFile> CREATOR = new Creator<BleFile>() {
        @Override
        public BleFile createFromParcel(Parcel in) {
            return new BleFile(in);
        }

        @Override
        public BleFile[] newArray(int size) {
            return new BleFile[size];
        }
    };

    private final long sessionId;
    private final long fileSize;
    private int attribute;
    private int scene = 1;

    public BleFile(long sessionId, long fileSize, int attribute) {
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        this.attribute = attribute;
    }

    public BleFile(long sessionId, long fileSize, int attribute, int scene) {
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        this.attribute = attribute;
        this.scene = scene;
    }

    /**
     * Reads the two longs in the order writeToParcel writes them; attribute stays 0 and scene
     * keeps its default of 1.
     */
    protected BleFile(Parcel in) {
        sessionId = in.readLong();
        fileSize = in.readLong();
    }

    /**
     * Counts whole 20 ms frames before offset. Offsets inside the leading block give 0. After it,
     * each group is packetSize bytes plus packetFrameCount frames of scene*80 bytes. For example,
     * with 512, 32, 5, scene 1 and offset 1000: 488 bytes lie past the block, a group is 432
     * bytes, so 1 group (5 frames) plus 56/80 = 0 frames gives 100 ms.
     */
    private static long offsetToTime(int firstPacketSize, int packetSize, int packetFrameCount, long offset, int scene) {
        if (offset < firstPacketSize) {
            return 0;
        }
        int realPacketSize = scene * 80;
        long totalSize = offset - firstPacketSize;
        long realPackSize = packetSize + realPacketSize * packetFrameCount;
        long modNum = totalSize % realPackSize / realPacketSize;
        long divNum = totalSize / realPackSize;
        return (divNum * packetFrameCount + modNum) * 20L;
    }

    /**
     * Works at whole-group granularity, rounding time down to multiples of packetFrameCount*20 ms.
     * With 512, 32, 5 and scene 1, 250 ms gives 2 groups and offset 512 + 2*432 = 1376.
     */
    private static long timeToOffset(int firstPacketSize, int packetSize, int packetFrameCount, long time, int scene) {
        int realPacketSize = scene * 80;
        int realDividend = packetFrameCount * 20;
        long divNum = time / realDividend;
        long realPackSize = realPacketSize * packetFrameCount;
        return firstPacketSize + divNum * (packetSize + realPackSize);
    }

    public static long calculateDuration(long fileSize, int scene, boolean isOgg, boolean zopusFile) {
        if (zopusFile) {
            // Zopus files count 20 ms per full 3840-byte block; for example, 7680 bytes give 40
            // ms, and a trailing partial block adds nothing.
            return fileSize / 3840L * 20L;
        } else if (isOgg) {
            long time;
            if (scene == 1 || scene == 2) {
                time = offsetToTime(512, 32, 5, fileSize, scene);
            } else if (scene == 4) {
                time = offsetToTime(847, 43, 8, fileSize, scene);
            } else {
                // Ogg files in scenes other than 1, 2 and 4 report 0.
                time = 0;
            }
            return time;
        } else {
            // For raw data, scene 2 and 1600 bytes give 1600/160*20 = 200 ms. A scene of 0 makes
            // this integer division throw ArithmeticException.
            return fileSize / (80 * scene) * 20;
        }
    }

    public static long calculateOffset(long timeMs, int scene, boolean isOgg) {
        long offset = 0;
        if (isOgg) {
            if (scene == 1 || scene == 2) {
                offset = timeToOffset(512, 32, 5, timeMs, scene);
            } else if (scene == 4) {
                offset = timeToOffset(847, 43, 8, timeMs, scene);
            }
        } else {
            // Truncates to a whole frame first, so 45 ms in scene 1 gives 2 frames and offset 160.
            // Unlisted Ogg scenes keep offset 0.
            offset = timeMs / 20 * 80 * scene;
        }
        return offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Object.equals is only an identity check; after it, sessionId alone decides, matching
        // hashCode.
        if (super.equals(obj)) {
            return true;
        }

        if (!(obj instanceof BleFile)) {
            return false;
        }

        BleFile bleFile = (BleFile) obj;

        return Objects.equals(sessionId, bleFile.sessionId);
    }

    public int getAttribute() {
        return attribute;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getScene() {
        return scene;
    }

    public long getSessionId() {
        return sessionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }

    public boolean isMusic() {
        return scene == 4;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "BleFile{sessionId=%d, fileSize=%d}", sessionId, fileSize);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeLong(fileSize);
    }
}
