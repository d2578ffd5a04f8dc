package audio;

/**
 * PCM sample conversions.
 */
public class SampleConverter {

    private SampleConverter() {
    }

    /**
     * Little-endian 16-bit samples; an odd last byte is dropped.
     */
    public static short[] bytesToShorts(byte[] bytes) {
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }
}
