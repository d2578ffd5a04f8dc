/*
 * Decodes a battery report from two bytes read in the constructor: the charging flag at offset 3
 * and the level at offset 4.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class BattStatusRsp extends BaseRspPkgBean {
        private boolean charging;
    private int level;

    public BattStatusRsp(byte[] bytes) {
        super(bytes);
        int value = 3;
        // Only the value 1 counts as charging; any other byte reads as not charging. The
        // post-increment moves value to 4 for the level read on the next line.
        charging = TntBleCommUtils.getInstance().bytesToUInt8(bytes, value++) == 1;
        level = TntBleCommUtils.getInstance().bytesToUInt8(bytes, value);
    }

    public int getLevel() {
        return level;
    }

    public boolean isCharging() {
        return charging;
    }

    @Override
    public String toString() {
        return "BattStatusRsp{" +
                "charging=" + charging +
                ", level=" + level +
                '}' +
                " ";
    }

    @Override
    public int getBleConfirmType() {
        return 0x09;
    }
}
