package app.ble;

public interface BytesReceiver {
    /**
     * 字节回调
     *
     * @param bytes 字节
     */
    void onBytes(byte[] bytes);
}
