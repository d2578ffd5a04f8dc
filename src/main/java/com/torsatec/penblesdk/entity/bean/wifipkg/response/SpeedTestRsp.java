/*
 * Decodes the type 100 packet, which holds an "index" in its JSON section followed by a raw
 * payload. The payload size comes from the header's total length rather than from a JSON field.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

import java.util.Arrays;

public class SpeedTestRsp extends BaseRspPkgBean {

    private int index;
    private byte[] packData;

    public SpeedTestRsp(byte[] bytes) {
        super(bytes);
        try {
            if (json != null) {
                if (json.has("index")) {
                    index = json.getInt("index");
                }
                // Payload size is totalLength minus dataLength minus 8; totalLength 1032 with
                // dataLength 24 gives 1000 bytes, which must also fit in the array after the
                // header and JSON.
                long packLength = totalLength - dataLength - 8L;
                if (packLength < 0 || packLength > bytes.length - 8L - dataLength) {
                    throw new Exception(typeName + " pkgBytes len:" + packLength + " Mismatch data length");
                }
                // The int cast cannot overflow here, because the check above bounds the size by
                // the array length.
                packData = new byte[(int) packLength];
                System.arraycopy(bytes, 8 + dataLength, packData, 0, packData.length);
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }



    public int getIndex() {
        return index;
    }

    public byte[] getPackData() {
        return packData;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every payload byte, so this string grows with the payload.
        return "SpeedTestRsp{" +
                "index=" + index +
                ", packData=" + Arrays.toString(packData) +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 100;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
