/*
 * Checks the TimeFormatUtils durations: milliseconds become Chinese unit text that drops
 * sub-second remainders and zero parts unless all are zero, and seconds become hh:mm:ss.
 */
package com.bralalio.ai.tellador.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatUtilsTest {

    @Test
    public void formatsDurationsAsRecordListShowsThem() {
        assertEquals("1小时1分1秒", TimeFormatUtils.formatTimeDuration(3_661_000L));
        assertEquals("2分", TimeFormatUtils.formatTimeDuration(120_000L));
        assertEquals("0秒", TimeFormatUtils.formatTimeDuration(500L));
        assertEquals("01:01:01", TimeFormatUtils.formatCountDownTimeDuration(3661));
    }
}
