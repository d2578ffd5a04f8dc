/*
 * Base for BLE command packets: each subclass supplies a packet type and a command id, and toBytes
 * calls buildPayload, which by default returns only the head built by packHead. Subclasses that
 * carry data override buildPayload. They return the head unchanged when it is empty, and otherwise
 * pass the head followed by their encoded fields, in order, to pack, which hands them to
 * HexUtils.join.
 */
package app.command;

import app.recorder.HexUtils;
import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

/**
 * 所有命令的基类
 */
public abstract class BleCommand {

    /**
     * Simple name of the runtime subclass, used as the prefix of the log line in packHead.
     */
    public String tag = this.getClass().getSimpleName();

    /**
     * 打包命令
     */
    public byte[] pack(byte[]... bytes){
        return HexUtils.join(bytes);
    }

    /**
     * 命令头部打包
     */
    public byte[] packHead(){
        // Stays empty for packet types other than 1, 2 or 3; the subclass payload builders return
        // an empty head as is, without adding fields.
        byte[] head=new byte[0];
        try {
            switch (getPacketType()) {
                case 1:
                    head = new byte[3];
                    // len advances by what each put returns, so the command id is written right
                    // after the type byte.
                    int len = 0;
                    len += TntBleCommUtils.getInstance().putByte(head, len, getPacketType());
                    len += TntBleCommUtils.getInstance().putShort(head, len, getCommandId());
                    break;
                case 2:
                case 3:
                    head = new byte[5];
                    len = 0;
                    len += TntBleCommUtils.getInstance().putByte(head, len, getPacketType());
                    // Types 2 and 3 get a 5-byte head holding the type and then -1 written by
                    // putInt; no command id is written for them.
                    len += TntBleCommUtils.getInstance().putInt(head, len, -1L);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            TntBleLog.e(tag+"- packHead : ",e);
        }
        return head;
    }

    /**
     * 构建负载
     */
    public byte[] buildPayload(){
        return packHead();
    }

    public byte[] toBytes() {
        return buildPayload();
    }

    /**
     * 获取包类型
     */
    public abstract int getPacketType();

    /**
     * 获取命令id
     */
    public abstract int getCommandId();
}
