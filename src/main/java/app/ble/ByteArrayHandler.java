/*
 * Callback that takes a byte array plus one integer value.
 */
package app.ble;

public interface ByteArrayHandler {
    void onBytes(byte[] data,int s);
}
