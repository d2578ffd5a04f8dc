/*
 * Turns the password reset reply into a display string built from the three bytes at offsets 3, 4
 * and 5.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 蓝牙密码重置回复
 */
public class ResetPasswordRsp  extends BaseRspPkgBean {
    private String defaultPassword = "";

    public ResetPasswordRsp(byte[] data) {
        super(data);
        // Each byte is printed with at least two digits, and the first two are followed by a
        // space. Bytes 1, 23 and 5 give "01 23 05", while a byte of 150 keeps all three digits.
        defaultPassword += String.format(Locale.getDefault(),"%02d ",  TntBleCommUtils.getInstance().readUInt8(data, 3));
        defaultPassword += String.format(Locale.getDefault(),"%02d ",  TntBleCommUtils.getInstance().readUInt8(data, 4));
        defaultPassword += String.format(Locale.getDefault(),"%02d",  TntBleCommUtils.getInstance().readUInt8(data, 5));
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    @Override
    public String toString() {
        return "ResetPasswordRsp{" +
                "defaultPassword=" + defaultPassword +
                '}';
    }

    @Override
    public int getBleConfirmType() {
        return 7;
    }
}
