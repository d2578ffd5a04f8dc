/*
 * Collects motor commands delivered one per frame. The constructor reads status, totals and the
 * first frame's list index. findMoreCmds parses one command per frame, the first frame included,
 * and appends it to the list. Later frames must reach findMoreCmds in list order, and an
 * out-of-sequence frame sets status to -1 and empties the list.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.response;

import app.command.SetBrightnessCommand;

import com.torsatec.penblesdk.entity.bean.blepkg.request.MotorCmd;
import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

import java.util.ArrayList;
import java.util.Locale;

public class GetMotorCmdsRsp extends BaseRspPkgBean {

    private final ArrayList<MotorCmd> motorCmdList;
    /**
     * Not final because a sequence error overwrites it with -1.
     */
    private int status;
    private final int totals;

    public GetMotorCmdsRsp(byte[] bytes) {
        super(bytes);

        // The pre-increments read status at offset 3, totals at 4 and the list index at 5.
        int index = 2;
        status = TntBleCommUtils.getInstance().bytesToUInt8(bytes, ++index);
        motorCmdList = new ArrayList<>();
        if (status == 0) {
            totals = TntBleCommUtils.getInstance().bytesToUInt8(bytes, ++index);
            int listIndex = TntBleCommUtils.getInstance().bytesToUInt8(bytes, ++index);
            TntBleLog.w("tag", "totals:" + totals + " , index:" + listIndex);
            // The first frame must carry list index 1; otherwise status becomes -1 and no command
            // is parsed.
            if (listIndex == 1) {
                findMoreCmds(bytes);
            } else {
                status = -1;
            }
        } else {
            totals = 0;
        }
    }

    /**
     * The list index at offset 5 must be exactly one more than the number of stored commands, and
     * no greater than totals. Example with totals 3: after two commands, a frame with index 3 is
     * appended, while index 2 or 4 sets status to -1 and clears the list.
     */
    public void findMoreCmds(byte[] bytes) {

        int index = 4;
        int listIndex = TntBleCommUtils.getInstance().bytesToUInt8(bytes, ++index);
        TntBleLog.w("tag", "index:" + listIndex + ", list.size:" + motorCmdList.size());
        if (listIndex == motorCmdList.size() + 1 && listIndex <= totals) {
            // Fields follow in order: motion type at 6, speed at 7, step-or-delay at 8 and a
            // 16-bit delay at 9–10.
            int motionType = TntBleCommUtils.getInstance().bytesToUInt8(bytes, ++index);
            int speed = TntBleCommUtils.getInstance().bytesToUInt8(bytes, ++index);
            int stepOrDelay = TntBleCommUtils.getInstance().bytesToUInt8(bytes, ++index);
            int delay = TntBleCommUtils.getInstance().bytesToUInt16(bytes, ++index);

            // A second counter reads the degrees at offsets 11–14 and 15–18. They are converted to
            // percent before being stored in the command.
            int index1 = 10;
            int leftDegree = (int) TntBleCommUtils.getInstance().bytesToUInt32(bytes, ++index1);
            index1 += 3;
            int rightDegree = (int) TntBleCommUtils.getInstance().bytesToUInt32(bytes, ++index1);

            MotorCmd cmd = new MotorCmd(
                    isForward(motionType), isBackward(motionType),
                    speed, stepOrDelay, delay,
                    SetBrightnessCommand.toPercent(leftDegree), SetBrightnessCommand.toPercent(rightDegree));
            TntBleLog.w("tag", "cmd:" + cmd);
            motorCmdList.add(cmd);
        } else {
            status = -1;
            motorCmdList.clear();
        }
    }

    public ArrayList<MotorCmd> getMotorCmdList() {
        return motorCmdList;
    }

    public int getStatus() {
        return status;
    }

    public int getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetMotorCmdsRsp{totals=%d, motorCmdList=%d}", totals, motorCmdList.size());
    }

    /**
     * Motion type 3 sets both forward and backward, 1 sets only forward, 2 sets only backward, and
     * any other value sets neither.
     */
    private boolean isForward(int motionType) {
        return motionType == 1 || motionType == 3;
    }

    private boolean isBackward(int motionType){
        return motionType == 2 || motionType == 3;
    }

    @Override
    public int getBleConfirmType() {
        return 0x13;
    }

}
