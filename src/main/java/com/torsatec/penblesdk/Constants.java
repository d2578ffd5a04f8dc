/*
 * Holds the pen SDK's constant sets: failure reasons for scanning, Bluetooth and WiFi connection
 * and firmware push, plus device state, manufacturer, data error, and the action and setting codes
 * of the common settings command. Enums that mirror a numeric value keep it in a private final
 * field. Where present, find maps an incoming number back to a constant and falls back to a
 * default instead of null, while getCode maps a constant out to its number. Failure messages are
 * Chinese text read through getErrMsg.
 */
package com.torsatec.penblesdk;

/**
 * SDK 常量：错误码、设备状态、设置类型
 */
public class Constants {

    /**
     * The private constructor blocks instances, so only the nested types are used.
     */
    private Constants() {
    }

    /**
     * 扫描失败原因，码值同 android.bluetooth.le.ScanCallback.SCAN_FAILED_*
     */
    public enum ScanFailed {
        SCAN_FAILED_UNKNOWN(0),
        SCAN_FAILED_ALREADY_STARTED(1),
        SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(2),
        SCAN_FAILED_INTERNAL_ERROR(3),
        SCAN_FAILED_FEATURE_UNSUPPORTED(4),
        SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES(5),
        SCAN_FAILED_SCANNING_TOO_FREQUENTLY(6);

        private final int code;

        ScanFailed(int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(). An unmatched code such as 7 returns SCAN_FAILED_UNKNOWN, the
         * same result as code 0, so the two cannot be told apart.
         */
        public static ScanFailed find(int code) {
            for (ScanFailed value : values()) {
                if (value.code == code) return value;
            }
            return SCAN_FAILED_UNKNOWN;
        }
    }

    /**
     * 蓝牙连接失败原因
     */
    public enum ConnectBleFailed {
        /**
         * Each constant carries only a display message and no numeric code, so the constant itself
         * identifies the reason.
         */
        CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH("AppKey校验失败"),
        CONNECT_BLE_FAILED_BLE_CONNECT_FAIL("蓝牙连接失败"),
        CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL("握手命令发送失败"),
        CONNECT_BLE_FAILED_HANDSHAKE_FAIL("握手失败"),
        CONNECT_BLE_FAILED_HANDSHAKE_FAIL_DEVICE_RECORDING("握手失败，设备正在录音"),
        CONNECT_BLE_FAILED_HANDSHAKE_FAIL_USER_REFUSE("握手失败，用户拒绝连接"),
        CONNECT_BLE_FAILED_SN_NOT_MATCH("设备SN校验失败"),
        CONNECT_BLE_FAILED_SYNC_TIME_FAIL("同步时间失败"),
        CONNECT_BLE_FAILED_TIMEOUT("连接超时"),
        CONNECT_BLE_FAILED_UUID_IS_EMPTY("用户ID为空");

        private final String errMsg;

        ConnectBleFailed(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    /**
     * WiFi 连接失败原因
     */
    public enum ConnectWifiFailed {
        /**
         * Unlike the Bluetooth reasons, these carry neither a message nor a code, so callers
         * supply their own text.
         */
        CONNECT_WIFI_FAILED_APP_KEY_NOT_MATCH,
        CONNECT_WIFI_FAILED_HANDSHAKE_FAIL,
        CONNECT_WIFI_FAILED_SERVER_PORT_USED,
        CONNECT_WIFI_FAILED_TIMEOUT,
        CONNECT_WIFI_FAILED_WIFI_CONNECT_FAIL
    }

    /**
     * 固件推送错误
     */
    public enum OtaPushError {
        OTA_PUSH_ERROR_BT_DISCONNECT("蓝牙已断开"),
        OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL("设备Flash写入失败"),
        OTA_PUSH_ERROR_DEVICE_RECORDING("设备正在录音"),
        OTA_PUSH_ERROR_DEVICE_SPACE_LOW("设备空间不足"),
        OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL("设备升级失败"),
        OTA_PUSH_ERROR_DEVICE_U_DISK_MODE("设备处于U盘模式"),
        OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH("固件版本不匹配"),
        OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT("设备写入次数过多"),
        OTA_PUSH_ERROR_FILE_ERROR("固件文件错误"),
        OTA_PUSH_ERROR_FILE_NOT_EXISTS("固件文件不存在"),
        OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE("固件文件过大"),
        OTA_PUSH_ERROR_RESTART("设备重启"),
        OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL("蓝牙命令发送失败"),
        OTA_PUSH_ERROR_SEND_BLE_FAIL("蓝牙数据发送失败"),
        OTA_PUSH_ERROR_USER_INTERRUPT("用户中断升级");

        private final String errMsg;

        OtaPushError(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    /**
     * 设备状态（GetStateRsp 的状态码）
     */
    public enum DeviceStatus {
        NONE(0),
        /**
         * 0x1003 is 4099 in decimal. The field is a long, so find takes long codes without a cast.
         */
        RECORDING(0x1003);

        private final long code;

        DeviceStatus(long code) {
            this.code = code;
        }

        /**
         * Codes other than RECORDING read as NONE.
         */
        public static DeviceStatus find(long code) {
            for (DeviceStatus value : values()) {
                if (value.code == code) return value;
            }
            return NONE;
        }
    }

    /**
     * 设备厂商（广播中的厂商码）
     */
    public enum Manufacturer {
        UNKNOWN(0),
        /**
         * 0x0A5D is 2653 in decimal.
         */
        TORSATEC(0x0A5D);

        private final int code;

        Manufacturer(int code) {
            this.code = code;
        }

        /**
         * An unknown code yields UNKNOWN and never null, so results can be compared with ==
         * directly.
         */
        public static Manufacturer find(int code) {
            for (Manufacturer value : values()) {
                if (value.code == code) return value;
            }
            return UNKNOWN;
        }
    }

    /**
     * 音频数据处理错误
     */
    public enum DataError {
        /**
         * A single constant with no code or message attached.
         */
        DATA_ERROR_BUFFER
    }

    /**
     * 通用设置命令（0x08）
     */
    public static class CommonSettings {

        /**
         * There is no find method here, so a received code can only be matched by searching
         * values() and comparing getCode.
         */
        public enum ActionType {
            READ(0x01),
            SETTING(0x02);

            private final int code;

            ActionType(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }

        public enum SettingType {
            /**
             * The codes run from 1 to 8 in order, so ordinal() + 1 equals getCode() as listed.
             * Still, use getCode, because ordinals shift if the constants are reordered.
             */
            DEGREE(0x01),
            USER_ID(0x02),
            LANGUAGE(0x03),
            BACK_LIGHT_BRIGHTNESS(0x04),
            BACK_LIGHT_TIME(0x05),
            AUTO_DELETE_RECORD_FILE(0x06),
            RECHARGE_DURATION(0x07),
            OVERDRAW_DURATION(0x08);

            private final int code;

            SettingType(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }
    }
}
