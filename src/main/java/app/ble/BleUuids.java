package app.ble;

import java.util.UUID;

public interface BleUuids {
    UUID penServiceUuid = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    UUID wifiWriteUuid = UUID.fromString("00002BB0-0000-1000-8000-00805f9b34fb");
    UUID wifiNotifyUuid = UUID.fromString("00002BB1-0000-1000-8000-00805f9b34fb");

    //电池服务
    UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    // 电池电量
    UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // 通知描述符
    UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
