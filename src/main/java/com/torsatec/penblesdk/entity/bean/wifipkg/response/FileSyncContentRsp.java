/*
 * Decodes a type 13 file content chunk. The JSON section gives the session, offset, length and
 * last flag. The raw chunk bytes follow directly after the JSON section, and the JSON length
 * decides how many of them are copied into pkgData.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

public class FileSyncContentRsp extends BaseRspPkgBean{

    private long sessionId;
    private int offset;
    private int length;
    private int last;

    private byte[] pkgData;

    public FileSyncContentRsp(byte[] bytes) {
        super(bytes);
        try {
            if (json != null) {
                if (json.has("session")) {
                    sessionId = json.getLong("session");
                }
                if (json.has("offset")) {
                    offset = json.getInt("offset");
                }
                if (json.has("length")) {
                    length = json.getInt("length");
                }
                if (json.has("last")) {
                    last = json.getInt("last");
                }
                // The room left after the header and JSON is bytes.length - 8 - dataLength; with a
                // 100-byte array and dataLength 40 that is 52, so a length of 60 throws and 52 is
                // accepted. A negative length is rejected before any allocation.
                if (this.length < 0 || this.length > bytes.length - 8 - dataLength) {
                    throw new Exception(typeName + " pkgBytes len:" + this.length + " Mismatch data length");
                }
                // Reached only when json is set, so pkgData stays null when the data section was
                // not valid JSON; a missing "length" key gives an empty array.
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

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Only the value 1 marks the last chunk; a missing key leaves last at 0, which reads as not
     * last.
     */
    public boolean isLastPkg() {
        return last==1;
    }

    @Override
    public String toString() {
        return "FileSyncContentRsp{" +
                "sessionId=" + sessionId +
                ", offset=" + offset +
                ", length=" + length +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 13;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
