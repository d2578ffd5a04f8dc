/*
 * Decodes the type 12 response, reading the optional "session" and "status" keys from the JSON
 * data section into fields that default to 0.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

public class FileSyncStatusRsp extends BaseRspPkgBean {

    private long sessionId;
    private int status;

    public FileSyncStatusRsp(byte[] bytes) {
        super(bytes);
        try {
            // Without a parsed JSON object both fields stay 0; a non-numeric value under either
            // key throws a JSONException from the constructor.
            if (json != null) {
                if (json.has("session")) {
                    sessionId = json.getLong("session");
                }
                if (json.has("status")) {
                    status = json.getInt("status");;
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "FileSyncStatusRsp{" +
                "sessionId=" + sessionId +
                ", status=" + status +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 12;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
