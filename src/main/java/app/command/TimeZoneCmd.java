/*
 * Sends command 4 with the construction-time Unix seconds plus the zone's standard offset as hours
 * and minutes. The offset is parsed from the short display name, with a raw-offset fallback.
 */
package app.command;

import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

import java.util.TimeZone;

public class TimeZoneCmd extends BleCommand {
    private int tz = 0;
    private int tzm = 0;
    /**
     * Captured once when the object is created, so a delayed build still sends the creation time.
     */
    private  final long timestamp = System.currentTimeMillis() / 1000L;
    public TimeZoneCmd() {
        super();
        TimeZone tm = TimeZone.getDefault();
        String strTz = tm.getDisplayName(false, TimeZone.SHORT);
        // short display name in the form "GMT+hh:mm"
        try {
            // For "GMT-03:30" this yields -3 and 30, since parseInt accepts the leading sign.
            tz = Integer.parseInt(strTz.substring(3, 6));
            tzm = Integer.parseInt(strTz.substring(7));
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            TntBleLog.e("err", "strTz:" + strTz);
            e.printStackTrace();
            // otherwise derive the standard offset directly from the zone
            int rawMinutes = tm.getRawOffset() / 60000;
            tz = rawMinutes / 60;
            tzm = Math.abs(rawMinutes % 60);
        }
    }
    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 4;
    }

    @Override
    public byte[] buildPayload() {
        byte[] head = packHead();
        if (head.length <= 0) return head;
        byte[] curTime = TntBleCommUtils.getInstance().longToBytes(timestamp);
        byte[] strTz = TntBleCommUtils.getInstance().intToBytes(tz);
        byte[] strTzm = TntBleCommUtils.getInstance().intToBytes(tzm);
        return pack(head, curTime, strTz, strTzm);
    }
}
