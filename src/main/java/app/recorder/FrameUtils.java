package app.recorder;

/**
 * Helpers for fixed-size command frames.
 */
public class FrameUtils {

    private FrameUtils() {
    }

    /**
     * Drops the zero bytes at the end of a frame, e.g. the unused rest of the 255-byte handshake.
     */
    public static byte[] trim(byte[] frame) {
        int end = frame.length;
        while (end > 0 && frame[end - 1] == 0) {
            end--;
        }
        byte[] result = new byte[end];
        System.arraycopy(frame, 0, result, 0, end);
        return result;
    }
}
