/*
 * Builds command 8: the head, an action code, a setting type, and then values only for the SETTING
 * action. A DEGREE setting appends both values, any other setting appends value1 alone, and other
 * actions append no values at all.
 */
package app.command;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetActionCommand extends BleCommand {

    /**
     * Must be non-null, because buildPayload calls getCode on it.
     */
    private final Constants.CommonSettings.ActionType action;
    private final int settingType;// 设置类型
    private final long value1; // 参数1
    private final long value2; // 参数2

    public SetActionCommand(Constants.CommonSettings.ActionType actionType, int settingType, long value1, long value2) {
        this.action = actionType;
        this.settingType = settingType;
        this.value1 = value1;
        this.value2 = value2;
    }

    @Override
    public byte[] buildPayload() {
        byte[] payload = packHead();

        if (payload.length <= 0) return payload;

        byte[] actionBytes = TntBleCommUtils.getInstance().toBytes1(action.getCode());
        byte[] settingTypeBytes = TntBleCommUtils.getInstance().toBytes2(settingType);
        if(action==Constants.CommonSettings.ActionType.SETTING) {

            // DEGREE 带两个 int 参数
            if (settingType == Constants.CommonSettings.SettingType.DEGREE.getCode() ){
                // The casts keep only the low 32 bits of each long before toBytes2 encodes them.
                byte[] degreeV1 = TntBleCommUtils.getInstance().toBytes2((int)value1);
                byte[] degreeV2 = TntBleCommUtils.getInstance().toBytes2((int)value2);
                payload = pack(payload, actionBytes, settingTypeBytes,degreeV1,degreeV2);
                return payload;
            }
            // Non-DEGREE settings send value1 through toBytes4 and ignore value2.
            byte[] setV1 = TntBleCommUtils.getInstance().toBytes4(value1);
            payload = pack(payload, actionBytes, settingTypeBytes,setV1);
            return  payload;

        }else {
            // Other actions send only the action and setting type; value1 and value2 are not used.
            payload = pack(payload, actionBytes, settingTypeBytes);
        }
        return  payload;
    }

    @Override
    public int getPacketType() {
        return 1;
    }

    @Override
    public int getCommandId() {
        return 8;
    }
}
