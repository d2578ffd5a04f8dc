/*
 * Decodes the type 5 packet, whose JSON data section carries a single optional "tips" integer.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

public class TipsRsp extends BaseRspPkgBean {
    private int tips;

    public TipsRsp(byte[] bytes) {
        super(bytes);
        try {
            // tips stays 0 when the data section was not valid JSON or has no "tips" key.
            if (json != null) {
                if (json.has("tips")) {
                    tips = json.getInt("tips");
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }

    }

    public int getTips() {
        return tips;
    }

    @Override
    public String toString() {
        return "TipsRsp{" +
                "tips=" + tips +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 5;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
