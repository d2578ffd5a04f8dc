/*
 * Decodes the type 3 packet, which carries battery readings as JSON. The "volume" key feeds
 * batteryLevel, the "voltage" key feeds batteryVoltage, and the "charging" key sets the charging
 * flag. Any missing key leaves its field at 0 or false.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

public class HeartbeatPing extends BaseRspPkgBean{

    private int batteryLevel;
    private int batteryVoltage;
    private boolean charging;

    public HeartbeatPing(byte[] bytes) {
        super(bytes);
        try {
            if (json != null) {
                // The JSON key is "volume", and its value is stored as batteryLevel.
                if (json.has("volume")) {
                    batteryLevel = json.getInt("volume");
                }
                if (json.has("voltage")) {
                    batteryVoltage = json.getInt("voltage");
                }
                if (json.has("charging")) {
                    // Only the value 1 means charging; 0, any other number, or a missing key
                    // leaves charging false.
                    charging = json.getInt("charging")==1;
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public boolean isCharging() {
        return charging;
    }

    @Override
    public String toString() {
        return "HeartbeatPing{" +
                "batteryLevel=" + batteryLevel +
                ", batteryVoltage=" + batteryVoltage +
                ", charging=" + charging +
                "} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 3;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
