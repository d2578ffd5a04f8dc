/*
 * Decodes one response packet received over the BLE channel and holds the parts that every
 * response type shares. The packet has a 3-byte total length, a 1-byte version, a 2-byte type and
 * a 2-byte data length, and a UTF-8 JSON data section starts at offset 8. The constructor runs
 * parsePackage, which rejects a type that differs from the subclass's getBleConfirmType. It leaves
 * the decoded object in the package-visible json field, which subclass constructors read once
 * super returns. A JSON syntax error is only logged and leaves json unset, while a wrong type or a
 * short buffer is rethrown unchecked.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有通过蓝牙通道返回的Pkg包的基类
 */
public abstract  class BaseRspPkgBean {

    /**
     * Simple name of the concrete subclass, used as the log tag and as the prefix of every parse
     * error message.
     */
    public String typeName;
    /**
     * Data 数据包的数据部分的长度
     */
    int dataLength;
    /**
     * PSS PDU 总长度
     */
    long totalLength;
    /**
     * uint8_t PDU version
     */
    private int pduVersion;
    /**
     * Stays null when the data section is not valid JSON, so every subclass checks it before
     * reading keys.
     */
    JSONObject json;

    public BaseRspPkgBean(byte[] bytes) {
        // Set before parsePackage so that its error messages already carry the subclass name;
        // getClass here returns the runtime subclass even inside the superclass constructor.
        typeName = this.getClass().getSimpleName();
        parsePackage(bytes);
    }

    /**
     * PSS PDU
     * total len; 字段本身之后的 PDU 总长度。
     * uint8_t version；
     * uint16_t type; PDU 的类型
     * uint16_t datalen; 数据的长度
     * uint8_t[] data;此字段内容的格式依赖于 type 字段的内容。
     */
    void parsePackage(byte[] bytes) {
        try {
            // Header layout read here: bytes 0 to 2 are the total length, byte 3 is the version,
            // bytes 4 and 5 are the type, bytes 6 and 7 are the data length, and data starts at
            // byte 8.
            totalLength = TntBleCommUtils.getInstance().readInt24(bytes, 0);
            pduVersion = TntBleCommUtils.getInstance().readUInt8(bytes, 3);
            int confirmType = TntBleCommUtils.getInstance().readUInt16(bytes, 4);
            // getBleConfirmType runs from the superclass constructor, before subclass fields are
            // initialised, so overrides must return a constant.
            if (confirmType != getBleConfirmType()) {
                throw new Exception(typeName + " Mismatch");
            }
            dataLength = TntBleCommUtils.getInstance().readUInt16(bytes, 6);
            String data = null;
            byte[] dataBytes = new byte[dataLength];
            try {
                // The array must hold at least 8 + dataLength bytes; with a dataLength of 20 and a
                // 25-byte array, 28 exceeds 25, so the copy fails and is rethrown with the length
                // in the message.
                System.arraycopy(bytes, 8, dataBytes, 0, dataLength);
            } catch (Exception e) {
                throw new Exception(typeName + " pkgBytes len:" + dataLength + " Mismatch data length");
            }
            data = new String(dataBytes, StandardCharsets.UTF_8);
            try {
                // On a JSON error json keeps its earlier value, which is null on first parse but
                // the previous packet's object when parsePackage is called again on the same
                // instance.
                json = new JSONObject(data);
            } catch (JSONException e) {
                TntBleLog.e(typeName, e, "new response Json error");
            }
        } catch (Throwable e) {
            // Rethrows checked and unchecked throwables unchanged, so callers receive the original
            // exception type even though no checked exception is declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * 获取此回复包对应的期望的蓝牙Type
     */
    public abstract int getBleConfirmType();

    public int getPduVersion() {
        return pduVersion;
    }

    @Override
    public String toString() {
        return "BaseRspPkgBean{" +
                "pduVersion=" + pduVersion +
                '}';
    }

    /**
     * 不声明受检异常而直接抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased at run time, so the throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(e) to end a code path.
        throw (T) throwable;
    }
}
