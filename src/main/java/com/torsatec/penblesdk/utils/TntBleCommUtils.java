/*
 * Byte-level helpers for building and reading byte buffers. Fixed-width integer reads and writes
 * of 8 to 64 bits go to the native tnt_ble_utils library through packInt and readInt, while
 * toBytes1 to toBytes4 and toHex are plain Java. The many short methods are aliases over these
 * primitives. The put methods return the next write offset, so a buffer can be filled field by
 * field.
 */
package com.torsatec.penblesdk.utils;

public class TntBleCommUtils {
    static {
        System.loadLibrary("tnt_ble_utils");
    }

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile TntBleCommUtils instance=null;

    private TntBleCommUtils() {

    }

    public static TntBleCommUtils getInstance() {
        if (null == instance) {
            synchronized (TntBleCommUtils.class) {
                if (null == instance) {
                    instance = new TntBleCommUtils();
                }
            }
        }
        return instance;
    }

    //For file
    public native int tntGetFileCrc(String fileName, int sLen);

    /**
     * Native primitives behind every fixed-width reader and writer below. At the call sites shown,
     * bits is 8, 16, 24 or 32 for packInt, and the same widths plus 64 for readInt.
     */
    public native int packInt(int bits, byte[] output, int start, long value);

    public native long readInt(int bits, byte[] data, int offset);

    public int packInt8(byte[] output, int start, long value) {
        return packInt(8, output, start, value);
    }

    public int packInt16(byte[] output, int start, long value) {
        return packInt(16, output, start, value);
    }

    public int packInt24(byte[] output, int start, long value) {
        return packInt(24, output, start, value);
    }

    public int packInt32(byte[] output, int start, long value) {
        return packInt(32, output, start, value);
    }

    public long readInt64(byte[] input, int start) {
        return readInt(64, input, start);
    }

    public long readInt32(byte[] input, int start) {
        return readInt(32, input, start);
    }

    public long readInt24(byte[] input, int start) {
        return readInt(24, input, start);
    }

    /**
     * The 16- and 8-bit readers narrow the native long result to int, while the wider readers keep
     * it as long.
     */
    public int readInt16(byte[] input, int start) {
        return (int) readInt(16, input, start);
    }

    public int readInt8(byte[] input, int start) {
        return (int) readInt(8, input, start);
    }

    /**
     * Little-endian: the least significant byte goes to index 0, so 0x12345678 becomes {0x78,
     * 0x56, 0x34, 0x12}. Bits above the low 32 are dropped.
     */
    public byte[] toBytes4(long value) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((value >> 24) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[0] = (byte) (value & 0xFF);
        return bytes;
    }

    /**
     * Keeps only the low byte of the little-endian form, so out-of-range values are cut without
     * notice; for example, 300 (0x12C) gives {0x2C}.
     */
    public byte[] toBytes1(int value) {
        byte[] bytes1 = toBytes4(value);
        byte[] bytes2 = new byte[1];
        System.arraycopy(bytes1, 0, bytes2, 0, 1);
        return bytes2;
    }

    /**
     * Low two bytes, little-endian: 0x1234 gives {0x34, 0x12}, and 0x12345 loses its top bits and
     * gives {0x45, 0x23}.
     */
    public byte[] toBytes2(int value) {
        byte[] bytes1 = toBytes4(value);
        byte[] bytes2 = new byte[2];
        System.arraycopy(bytes1, 0, bytes2, 0, 2);
        return bytes2;
    }

    public byte[] toBytes3(int value) {
        byte[] bytes1 = toBytes4(value);
        byte[] bytes2 = new byte[3];
        System.arraycopy(bytes1, 0, bytes2, 0, 3);
        return bytes2;
    }

    // Other names the callers use for the helpers above. Readers are unsigned little-endian;
    // writers put the value at start and return the offset just past it.

    public byte[] intToByte(int value) {
        // Returns one byte despite the int argument, through toBytes1.
        return toBytes1(value);
    }

    public byte[] intToBytes(int value) {
        return toBytes2(value);
    }

    /**
     * Four little-endian bytes; the upper 32 bits of the long are discarded.
     */
    public byte[] longToBytes(long value) {
        return toBytes4(value);
    }

    public int readByte(byte[] input, int start) {
        return readInt8(input, start);
    }

    public int readUInt8(byte[] input, int start) {
        return readInt8(input, start);
    }

    public int bytesToUInt8(byte[] input, int start) {
        return readInt8(input, start);
    }

    /**
     * The byte at start, or defaultValue when the array ends before it.
     */
    public int readUInt8OrDefault(byte[] input, int start, long defaultValue) {
        // Bounds-checked single-byte read. Null input, a negative start, or a start at or past the
        // end yields defaultValue narrowed to int; for example, a 3-byte array with start 3
        // returns the default.
        return input != null && start >= 0 && start < input.length ? readInt8(input, start) : (int) defaultValue;
    }

    public int readShort(byte[] input, int start) {
        return readInt16(input, start);
    }

    public int readUInt16(byte[] input, int start) {
        return readInt16(input, start);
    }

    public int bytesToUInt16(byte[] input, int start) {
        return readInt16(input, start);
    }

    public long bytesToVersionNumber(byte[] input, int start) {
        return readInt24(input, start);
    }

    public long readUnsignedInt(byte[] input, int start) {
        return readInt32(input, start);
    }

    public long readUInt32(byte[] input, int start) {
        return readInt32(input, start);
    }

    public long bytesToUInt32(byte[] input, int start) {
        return readInt32(input, start);
    }

    public long bytesToLong(byte[] input, int start) {
        return readInt32(input, start);
    }

    public long readUInt64(byte[] input, int start) {
        return readInt64(input, start);
    }

    public int putByte(byte[] output, int start, int value) {
        packInt8(output, start, value);
        // Chained use starting at 0: putByte returns 1, putShort from there returns 3,
        // putPacketLength returns 6 and putInt returns 10, so output needs at least 10 bytes.
        return start + 1;
    }

    public int putShort(byte[] output, int start, int value) {
        packInt16(output, start, value);
        return start + 2;
    }

    public int putPacketLength(byte[] output, int start, int value) {
        packInt24(output, start, value);
        return start + 3;
    }

    public int putInt(byte[] output, int start, long value) {
        packInt32(output, start, value);
        return start + 4;
    }

    /**
     * byte数组转 十六进制文本串
     */
    public String toHex(byte[] input) {
        // Null input gives null, and an empty array gives an empty string.
        if (input == null) {
            return null;
        } else {
            char[] digitList = "0123456789ABCDEF".toCharArray();
            char[] resultCharArray = new char[input.length * 2];
            int byteStar = 0;
            int remainder = 0;
            for (int i = 0; i < input.length; i++) {
                // Masking with 0xff turns a negative byte such as (byte) 0xAB, which is -85, into
                // 171, whose high and low nibbles index 'A' and 'B'. Without the mask, the
                // unsigned shift of the sign-extended int would index past the 16-entry table.
                byteStar = input[i] & 0xff;
                remainder = i * 2;
                resultCharArray[remainder] = digitList[byteStar >>> 4];
                resultCharArray[remainder + 1] = digitList[byteStar & 0xf];
            }
            return new String(resultCharArray);
        }
    }
}
