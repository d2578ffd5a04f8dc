/*
 * Wraps the router SSID setting reply as a single unsigned state byte read from offset 3; the
 * codes it can take are listed on getState.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 路由器SSID设置回复
 */

public class SetRouterSsidRsp extends BaseRspPkgBean {

    private int state;

    public SetRouterSsidRsp(byte[] data) {
        super(data);
        // The value is stored unmapped, so any code outside 0 to 4 passes through unchanged.
        this.state = TntBleCommUtils.getInstance().readUInt8(data, 3);
    }

    /**
     * 返回设置结果<br>
     * 0：成功<br>
     * 1: 密码太短(少于8位字符) <br>
     * 2: 密码不正确(包含数字/字母/符号之外的字符) <br>
     * 3: CRC校验错误 <br>
     * 4: 其他错误
     */
    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"SetRouterSsidRsp{state=%d}", state);
    }

    @Override
    public int getBleConfirmType() {
        return 14;
    }
}
