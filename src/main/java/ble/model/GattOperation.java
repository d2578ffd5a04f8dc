/*
 * Describes one GATT request: its operation type, its service and characteristic UUIDs, a
 * ByteArrayHandler and a BytesReceiver kept for the caller, optional int values and payload bytes,
 * a sent flag and a start time. One constructor takes no payload and sets sent; the other takes
 * values and a payload and leaves sent false. isTimedOut measures 1000 ms from the time passed to
 * setStartTime.
 */
package ble.model;

import app.ble.ByteArrayHandler;
import app.ble.BytesReceiver;
import java.util.UUID;

public class GattOperation {
    // Tipos de operações GATT.
    public enum OperationType {
        CharacteristicWrite,
        CharacteristicRead,
        DescriptorWrite,
        DescriptorRead
    }

    private OperationType type;      // qual o tipo da operação (write, read, etc.)
    private UUID serviceUuid;        // qual serviço
    private UUID characteristicUuid; // qual característica
    /**
     * Stored as given by either constructor and returned by getStatistics.
     */
    private ByteArrayHandler statistics;
    /**
     * Stored as given by either constructor and returned by getResponse.
     */
    private BytesReceiver response;
    /**
     * Set only by the payload constructor; null with the other one.
     */
    private int[] values;
    private byte[] payload;
    /**
     * Set only by the constructor without a payload; no method here changes it afterwards.
     */
    private boolean sent = false;
    private long startTime;          // timestamp de início, usado no timeout

    // Armazena quando o pedido GATT começa.
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public ByteArrayHandler getStatistics() {
        return statistics;
    }

    public OperationType getType() {
        return type;
    }

    public BytesReceiver getResponse() {
        return response;
    }

    public int[] getValues() {
        return values;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isSent() {
        return sent;
    }

    // Timeout de 1s desde o início.
    public boolean isTimedOut() {
        // Until setStartTime is called, startTime is 0 and this returns true at once, so set the
        // start time before polling.
        return System.currentTimeMillis() - startTime >= 1000;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    // Operação sem payload.
    public GattOperation(OperationType type, UUID serviceUuid, UUID characteristicUuid, boolean sent, ByteArrayHandler statistics, BytesReceiver response) {
        // values and payload stay null with this constructor.
        this.type = type;
        this.statistics = statistics;
        this.response = response;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.sent = sent;
    }

    // Operação com payload.
    public GattOperation(OperationType type, int[] values, UUID serviceUuid, UUID characteristicUuid, byte[] payload, ByteArrayHandler statistics, BytesReceiver response) {
        // values and payload are stored as given, and sent keeps its false default.
        this.type = type;
        this.values = values;
        this.statistics = statistics;
        this.response = response;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.payload = payload;
    }
}
