package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 所有通过蓝牙通道返回的命令回复包的基类
 */
public abstract class BaseRspPkgBean {

    public String tag;

    /**
     * Packet layout: [packet type u8 = 1][command id u16][payload]. The constructor throws when
     * the packet is too short, is not a command response, or answers another command id.
     */
    public BaseRspPkgBean(byte[] bytes) {
        tag = this.getClass().getSimpleName();
        if (bytes == null || bytes.length < 3) {
            throw new IllegalArgumentException(tag + " pkgBytes too short");
        }
        int packetType = TntBleCommUtils.getInstance().readUInt8(bytes, 0);
        int confirmType = TntBleCommUtils.getInstance().readUInt16(bytes, 1);
        // getBleConfirmType runs while the base constructor runs, so it must return a constant.
        if (packetType != 1 || confirmType != getBleConfirmType()) {
            throw new IllegalArgumentException(tag + " Mismatch type:" + packetType + " cmd:" + confirmType);
        }
    }

    /**
     * 获取此回复包对应的期望的蓝牙命令id
     */
    public abstract int getBleConfirmType();
}
