/*
 * Decodes the type 15 response, whose JSON data section carries only an optional "status" value.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

public class FileSyncStopRsp extends BaseRspPkgBean{
    private int status;

    public FileSyncStopRsp(byte[] bytes) {
        super(bytes);
        try {
            // Status stays 0 when the data section was not valid JSON or has no "status" key.
            if (json != null) {
                if (json.has("status")) {
                    status = json.getInt("status");
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "FileSyncStopRsp{" +
                "status=" + status +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 15;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
