/*
 * Builds command 14 with two fixed 33-byte fields, the SSID and then the password. Each is encoded
 * with the platform default charset and padded with zeros.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;
import java.util.Arrays;

public class SetWifiCommand extends BleCommand {

    private String ssid;    // wifi 名称
    private String password;      // wifi 密码


    public SetWifiCommand(String ssid, String password){
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();
        // A null ssid or password is not caught here; getBytes on it throws NullPointerException
        // after the head is built.
        if(payload.length<=0) return payload;

        // These checks run after the head is built, so bad input throws instead of returning a
        // head-only payload. The limits count encoded bytes.
        if (ssid.getBytes().length>32){
            throw new IllegalArgumentException("ssid length is too long");
        }
        if (password.getBytes().length>32){
            throw new IllegalArgumentException("ssid password length is too long");
        }
        byte[] ssidBytes = ssid.getBytes();
        // The field is 33 bytes and at most 32 are used, so each field ends in at least one zero
        // byte; "home" fills 4 bytes and leaves 29 zeros.
        byte[] ssidBytesArray = new byte[33];
        Arrays.fill(ssidBytesArray,(byte)0);
        System.arraycopy(ssidBytes,0,ssidBytesArray,0,ssidBytes.length);

        byte[] pswBytes = password.getBytes();
        byte[] pswBytesArray = new byte[33];
        Arrays.fill(pswBytesArray,(byte)0);
        System.arraycopy(pswBytes,0,pswBytesArray,0,pswBytes.length);

        // The result is the head, then 33 SSID bytes, then 33 password bytes.
        payload = pack(payload,ssidBytesArray,pswBytesArray);
        return payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 14;
    }
}
