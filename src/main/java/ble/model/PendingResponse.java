/*
 * Records one response: raw int values, payload bytes, a success flag and an optional Operation.
 * It is stamped with its creation time, so isExpired becomes true 1000 ms later.
 */
package ble.model;

import app.wifi.Operation;

public class PendingResponse {
    private int[] values;         // valores crus
    private byte[] payload;       // bytes da resposta
    private long createdAt;       // timestamp de criação
    private boolean success;
    private Operation operation;

    public PendingResponse(int[] values, byte[] payload, boolean success, Operation operation) {
        this.values = values;
        this.operation = operation;
        this.payload = payload;
        // Taken at construction, so expiry is counted from when the object is made.
        this.createdAt = System.currentTimeMillis();
        this.success = success;
    }

    public Operation getOperation() {
        return operation;
    }

    public int[] getValues() {
        return values;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isSuccess() {
        return success;
    }

    // Passou 1s desde a criação.
    public boolean isExpired() {
        return System.currentTimeMillis() - createdAt >= 1000;
    }

    // Construtor simplificado: values={-1}, success=true, sem operação.
    public PendingResponse(byte[] payload) {
        // Delegates to the full constructor, so createdAt is set there for this form as well.
        this(new int[]{-1}, payload, true, null);
    }
}
