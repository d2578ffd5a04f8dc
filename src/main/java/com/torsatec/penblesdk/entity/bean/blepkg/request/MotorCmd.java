/*
 * Holds settings for two motors and turns them into bytes. The setters store values unchecked.
 * getBytes checks every field against its range and throws IllegalArgumentException before
 * encoding anything. It then hands HexUtils.pack the encoded enable mask, left speed, right speed,
 * stop time and the two end degrees, in that order.
 */
package com.torsatec.penblesdk.entity.bean.blepkg.request;

import app.command.SetBrightnessCommand;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import app.recorder.HexUtils;

public class MotorCmd {
    private boolean leftEnable;     // bit0
    private boolean rightEnable;    // bit1
    private int leftSpeed;          // 1-10
    private int rightSpeed;         // 1-10
    private int stopTime;
    private int leftDegreeEnd;      // 角度值[-700， 100]
    private int rightDegreeEnd;     // 角度值[-700， 100]

    /**
     * Leaves both speeds at 0, outside [1,10], so getBytes throws until valid speeds are set.
     */
    public MotorCmd() {
    }

    public MotorCmd(boolean leftEnable, boolean rightEnable, int leftSpeed, int rightSpeed, int stopTime,
                    int leftDegreeEnd, int rightDegreeEnd) {
        this.leftEnable = leftEnable;
        this.rightEnable = rightEnable;
        this.leftSpeed = leftSpeed;
        this.rightSpeed = rightSpeed;
        this.stopTime = stopTime;
        this.leftDegreeEnd = leftDegreeEnd;
        this.rightDegreeEnd = rightDegreeEnd;
    }

    /**
     * Left sets bit0 and right sets bit1, so both enabled give 3 and neither gives 0.
     */
    private int getMotorValue() {
        int value = 0;
        if (leftEnable) {
            value += 0x01;
        }
        if (rightEnable) {
            value += 0x02;
        }
        return value;
    }

    public byte[] getBytes() {
        if (leftSpeed < 1 || leftSpeed > 10) {
            throw new IllegalArgumentException("leftSpeed must be in range [1,10]");
        }
        if (rightSpeed < 1 || rightSpeed > 10) {
            throw new IllegalArgumentException("rightSpeed must be in rang [1, 10]");
        }
        // Zero passes; only negative stop times are rejected.
        if (stopTime < 0) {
            throw new IllegalArgumentException("stopTime must be positive");
        }
        // Both end degrees share the inclusive range -700 to 100; for example, -700 passes and
        // -701 throws.
        if (leftDegreeEnd < -700 || leftDegreeEnd > 100) {
            throw new IllegalArgumentException("leftDegreeEnd must be in rang [-700, 100]");
        }
        if (rightDegreeEnd < -700 || rightDegreeEnd > 100) {
            throw new IllegalArgumentException("rightDegreeEnd must be in rang [-700, 100]");
        }

        // The mask and speeds go through intToByte, while stopTime goes through intToBytes.
        byte[] result = TntBleCommUtils.getInstance().intToByte(getMotorValue());
        byte[] leftSpeedBytes = TntBleCommUtils.getInstance().intToByte(leftSpeed);
        byte[] rightSpeedBytes = TntBleCommUtils.getInstance().intToByte(rightSpeed);
        byte[] stopTimeBytes = TntBleCommUtils.getInstance().intToBytes(stopTime);
        // Each end degree is passed through SetBrightnessCommand.fromPercent, and that result is
        // encoded with longToBytes.
        byte[] leftDegreeBytes = TntBleCommUtils.getInstance().longToBytes(SetBrightnessCommand.fromPercent(leftDegreeEnd));
        byte[] rightDegreeBytes = TntBleCommUtils.getInstance().longToBytes(SetBrightnessCommand.fromPercent(rightDegreeEnd));

        return HexUtils.pack(result, leftSpeedBytes, rightSpeedBytes, stopTimeBytes, leftDegreeBytes, rightDegreeBytes);
    }

    public int getLeftDegreeEnd() {
        return leftDegreeEnd;
    }

    public int getLeftSpeed() {
        return leftSpeed;
    }

    public int getRightDegreeEnd() {
        return rightDegreeEnd;
    }

    public int getRightSpeed() {
        return rightSpeed;
    }

    public int getStopTime() {
        return stopTime;
    }

    public boolean isLeftEnable() {
        return leftEnable;
    }

    public boolean isRightEnable() {
        return rightEnable;
    }

    /**
     * No setter checks its value; range errors surface only when getBytes runs.
     */
    public void setLeftDegreeEnd(int leftDegreeEnd) {
        this.leftDegreeEnd = leftDegreeEnd;
    }

    public void setLeftEnable(boolean enable) {
        this.leftEnable = enable;
    }

    public void setLeftSpeed(int leftSpeed) {
        this.leftSpeed = leftSpeed;
    }

    public void setRightDegreeEnd(int rightDegreeEnd) {
        this.rightDegreeEnd = rightDegreeEnd;
    }

    public void setRightEnable(boolean enable) {
        this.rightEnable = enable;
    }

    public void setRightSpeed(int speed) {
        this.rightSpeed = speed;
    }

    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

    @Override
    public String toString() {
        // Prints fields as stored, so out-of-range values show here without any error.
        return "MotorCmd{" +
                "leftEnable=" + leftEnable +
                ", rightEnable=" + rightEnable +
                ", leftSpeed=" + leftSpeed +
                ", rightSpeed=" + rightSpeed +
                ", stopTime=" + stopTime +
                ", leftDegreeEnd=" + leftDegreeEnd +
                ", rightDegreeEnd=" + rightDegreeEnd +
                '}';
    }
}
