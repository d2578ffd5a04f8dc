/*
 * Byte-array and text helpers for the recorder code. concat builds one array from several, and
 * join and pack are other names for it. The hex methods hand their formatting to the SDK's
 * TntBleCommUtils, and hashHex digests text through that same hex path. The remaining helpers
 * treat a null string like an empty one.
 */
package app.recorder;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte array and text helpers.
 */
public class HexUtils {

    private HexUtils() {
    }

    /**
     * Joins the arrays in order; null arrays are skipped.
     */
    public static byte[] concat(byte[]... arrays) {
        // The first pass sizes the result exactly, so no resizing is needed. For example,
        // concat({1,2}, null, {3}) gives length 3.
        int length = 0;
        for (byte[] array : arrays) {
            if (array != null) length += array.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        // The second pass copies each non-null array at the running offset pos, which keeps the
        // input order.
        for (byte[] array : arrays) {
            if (array == null) continue;
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    /**
     * Both join and pack give exactly the result of concat.
     */
    public static byte[] join(byte[]... arrays) {
        return concat(arrays);
    }

    public static byte[] pack(byte[]... arrays) {
        return concat(arrays);
    }

    public static String toHex(byte[] bytes) {
        // The text format is whatever the SDK's toHex produces, and toHexString uses it as well.
        return TntBleCommUtils.getInstance().toHex(bytes);
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * MD5 of the UTF-8 text, as upper-case hex.
     */
    public static String hashHex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isEmpty(String value) {
        // Null and "" both count as empty; whitespace does not.
        return value == null || value.length() == 0;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
