/*
 * Decodes a type 101 device log chunk. The JSON section gives the chunk offset and length, and the
 * log bytes themselves follow directly after the JSON section in the same packet.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

public class GetDeviceLogRsp extends BaseRspPkgBean {
    private int offset;
    private int length;
    private byte[] pkgData;

    public GetDeviceLogRsp(byte[] bytes) {
        super(bytes);
        try {
            if (json != null) {
                if (json.has("offset")) {
                    offset = json.getInt("offset");
                }
                if(json.has("length")){
                    length = json.getInt("length");
                }
                // The JSON length must fit in the bytes left after the 8-byte header and the JSON
                // section; for example, a 200-byte array with dataLength 50 allows at most 142
                // bytes.
                if (this.length < 0 || this.length > bytes.length - 8 - dataLength) {
                    throw new Exception(typeName + " pkgBytes len:" + this.length + " Mismatch data length");
                }
                // pkgData stays null when json is null; a length of 0, including a missing key,
                // yields an empty array.
                pkgData = new byte[this.length];
                System.arraycopy(bytes, 8 + dataLength, pkgData, 0, pkgData.length);
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public byte[] getPkgData() {
        return pkgData;
    }

    @Override
    public String toString() {
        return "GetDeviceLogRsp{" +
                "offset=" + offset +
                ", length=" + length +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 101;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
