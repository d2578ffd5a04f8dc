/*
 * Formats durations into Chinese unit text, zero-padded clock text, or bare hour and minute
 * numbers. Millisecond inputs are cut to whole seconds first, and each method peels off hours,
 * then minutes, by dividing and subtracting the consumed part.
 */
package com.bralalio.ai.tellador.util;

import android.util.Log;

public class TimeFormatUtils {

    /**
     * @description 将毫秒时长格式化为“x小时x分x秒”
     */
    public static String formatTimeDuration(long time) {
        // Integer division drops the sub-second part, so 1999 ms becomes 1 second.
        long seconds = time / 1000;

        Log.i("kestrel", "______seconds:" + seconds);
        StringBuffer sb = new StringBuffer();
        // Example: 3725 s appends "1小时", leaving 125, then "2分", leaving 5, then "5秒", giving
        // "1小时2分5秒".
        if (seconds >= 3600) {
            long tmpHour = seconds / 3600;
            sb.append(tmpHour + "小时");
            seconds = seconds - tmpHour * 3600;
        }
        if (seconds >= 60) {
            long tmpMinute = seconds / 60;
            sb.append(tmpMinute + "分");
            seconds = seconds - tmpMinute * 60;
        }
        if (seconds > 0) {
            sb.append(seconds + "秒");
        } else {
            // A zero seconds part is written only when nothing else was appended, so 3600000 ms
            // gives "1小时" and 0 ms gives "0秒".
            if (sb.length() <= 0) {
                sb.append(seconds + "秒");
            }
        }

        return sb.toString();
    }

    /**
     * @description 时长倒计时显示方式
     */
    public static String formatCountDownTimeDuration(long seconds) {
        // The input is already in seconds, not milliseconds, and each part is padded to two
        // digits, so 3725 gives "01:02:05" and 0 gives "00:00:00".
        StringBuffer sb = new StringBuffer();

        if (seconds >= 3600) {
            long tmpHour = seconds / 3600;
            if (tmpHour < 10) {
                sb.append("0");
            }
            sb.append(tmpHour + ":");
            seconds = seconds - tmpHour * 3600;
        } else {
            sb.append("00:");
        }

        if (seconds >= 60) {
            long tmpMinute = seconds / 60;
            if (tmpMinute < 10) {
                sb.append("0");
            }
            sb.append(tmpMinute + ":");
            seconds = seconds - tmpMinute * 60;
        } else {
            sb.append("00:");
        }

        if (seconds > 0) {
            if (seconds < 10) {
                sb.append("0");
            }
            sb.append(seconds);
        } else {
            sb.append("00");
        }

        return sb.toString();
    }

    /**
     * @description 将毫秒时长格式化为“时-分”
     */
    public static String formatTimeDurationToMinute(long time) {

        long seconds = time / 1000;

        Log.i("kestrel", "______seconds:" + seconds);
        // Leftover seconds are dropped, so 3725000 ms gives "1-2", and anything under 60 s ends up
        // as "0-0".
        if (seconds > 0) {
            StringBuffer sb = new StringBuffer();
            if (seconds >= 3600) {
                long tmpHour = seconds / 3600;
                sb.append(tmpHour + "-");
                seconds = seconds - tmpHour * 3600;
            } else {
                sb.append("0-");
            }

            if (seconds >= 60) {
                long tmpMinute = seconds / 60;
                sb.append(tmpMinute);
            } else {
                sb.append("0");
            }

            return sb.toString();
        } else {
            return "0-0";
        }
    }

    /**
     * @description 只返回分钟数
     */
    public static String formatTimeToMinute(long time) {

        long seconds = time / 1000;

        Log.i("kestrel", "______seconds:" + seconds);
        // Total minutes are not wrapped at 60, so 3725000 ms gives "62".
        if (seconds >= 60) {
            long tmpMinute = seconds / 60;
            return tmpMinute + "";
        } else {
            return "0";
        }
    }

}
