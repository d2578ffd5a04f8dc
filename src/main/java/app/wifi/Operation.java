package app.wifi;

/**
 * Receives the frames that answer one pending WiFi request.
 */
public interface Operation {
    void handle(byte[] data);
}
