/*
 * Decodes the type 0 packet, which reports an error. It reads the optional "cmd" and "status"
 * integers from the JSON data section, and each defaults to 0.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

/**
 * 通用错误回复包
 */
public class UniversalErrRsp extends BaseRspPkgBean {

    /**
     * 原始执行的命令的蓝牙token
     */
    private int cmd;
    /**
     * Stays 0 when the key is absent, so a status of 0 cannot be told apart from a missing one.
     */
    private int status;

    public UniversalErrRsp(byte[] bytes) {
        super(bytes);
        try {
            // Without a parsed JSON object, cmd and status both keep their default of 0.
            if (json != null) {
                if (json.has("cmd")) {
                    cmd = json.getInt("cmd");
                }
                if (json.has("status")) {
                    status = json.getInt("status");
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }

    }

    public int getCmd() {
        return cmd;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "UniversalErrRsp{" +
                "cmd=" + cmd +
                "status=" + status +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
