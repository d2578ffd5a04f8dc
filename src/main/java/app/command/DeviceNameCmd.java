/*
 * Builds command 0x0001 into a 255-byte buffer. It writes the header, then a 0x02 byte and the id.
 * A sub id follows from protocol level 3 on. Last comes a fixed-width name of 16 characters, or 32
 * from level 9 on.
 */
package app.command;

import app.recorder.FrameUtils;

import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

import java.nio.ByteBuffer;

public class DeviceNameCmd extends BleCommand {
    private int id;
    private int subId;
    private int protocolLevel;
    private String name;
    public DeviceNameCmd(int _id,int _sub,String _name, int _pv){
        id = _id;
        subId = _sub;
        name = _name;
        protocolLevel = _pv;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 0x0001;
    }

    @Override
    public byte[] buildPayload() {
        byte[] _parent = packHead();
        int offset = _parent.length;
        if (_parent.length <= 0) return _parent;

        // Fixed 255-byte scratch buffer; the result is passed through FrameUtils.trim before it is
        // returned.
        byte[] content = new byte[255];

        try {
            System.arraycopy(_parent, 0, content, 0, _parent.length);
            int nextOff = TntBleCommUtils.getInstance().putByte(content, offset, 0x02);
            nextOff = TntBleCommUtils.getInstance().putByte(content, nextOff , id);
            // Below level 3 the sub id is left out, so the name starts one byte earlier.
            if(protocolLevel>=3) { //V3
                nextOff = TntBleCommUtils.getInstance().putByte(content, nextOff, subId);
            }
            int name_len = 16;
            // Example: level 9 with name "Pen" gives "Pen" plus 29 '0' characters, while level 3
            // gives 13 padding characters.
            if(protocolLevel>=9) //V9
                name_len = 32;

            // pad with '0' or cut the name to the fixed field length
            if (name.length() < name_len) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < name_len - name.length(); i++) {
                    sb.append('0');
                }
                // The field itself is replaced, so a second build sees an already fitted name.
                name = name + sb.toString();
            } else if (name.length() > name_len) {
                name = name.substring(0, name_len);
            }

            // Width is counted in characters, but getBytes uses the default charset, so non-ASCII
            // names can encode to more bytes than the field width.
            byte[] cmdHex = name.getBytes();
            ByteBuffer buffer = ByteBuffer.wrap(content, nextOff, 255-nextOff);
            buffer.put(cmdHex);
        } catch (Exception e) {
            // On any failure the error is logged, and whatever was written so far is still
            // returned.
            TntBleLog.e(tag + ": ", e);
        }
        return FrameUtils.trim(content);
    }
}
