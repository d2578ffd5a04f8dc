/*
 * Represents the reply to stopping a file transfer. It reads no payload and differs from the other
 * replies only by its type code, 30.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

/**
 * 停止传输文件(0x0001E)
 */
public class SyncRecFileStopRsp extends BaseRspPkgBean {


    public SyncRecFileStopRsp(byte[] data) {
        super(data);

    }

    @Override
    public String toString() {
        return "SyncRecFileStopRsp{}";
    }

    @Override
    public int getBleConfirmType() {
        return 30;
    }
}
