/*
 * Extends the device-name payload with an 8-byte device name field and a length-prefixed owner
 * name. When both extras are null, the plain DeviceNameCmd payload is sent.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class OwnerNameCmd extends DeviceNameCmd {
    private String devName;
    private String ownerName;
    public OwnerNameCmd(int _id,int _sub,String _name, int _pv, String dev, String owner){
        super(_id,_sub,_name,_pv);
        devName = dev;
        ownerName = owner;
    }
    @Override
    public byte[] buildPayload() {
        if((devName==null)&&(ownerName==null)){
            return super.buildPayload();
        }
        // The extra fields are appended after the full parent payload, not after the bare header.
        byte[] _parent = super.buildPayload();
        // fixed 8-byte field, longer values are cut
        byte[] dev = new byte[8];
        if(devName!=null&&devName.length()>0) {
            byte[] bytes = devName.getBytes();
            // Bytes past the eighth are skipped, and shorter names leave the rest of the field
            // zero. For example, "AB" fills two bytes followed by six zeros.
            for (int i = 0; i < bytes.length; i++) {
                if (i < 8) {
                    dev[i] = bytes[i];
                }
            }
        }
        if(ownerName!=null&&ownerName.length()>0){
            byte[] owner_len = TntBleCommUtils.getInstance().intToBytes(ownerName.getBytes().length);
            return pack(_parent, dev,owner_len,ownerName.getBytes());
        }else{
            // An empty or null owner still writes a zero length, so the layout stays fixed.
            byte[] owner_len = TntBleCommUtils.getInstance().intToBytes(0);
            return pack(_parent, dev,owner_len);
        }
    }
}
