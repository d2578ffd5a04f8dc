/*
 * Immutable record of one day's value together with its year, month and day.
 */
package com.torsatec.penblesdk.entity;

import java.util.Locale;

/**
 * 一天的用眼数据
 */
public class EyeData {
    private final int year;
    private final int month;
    private final int day;
    private final long value;

    public EyeData(int year, int month, int day, long value) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.value = value;
    }

    @Override
    public String toString() {
        // Zero-pads the date fields, so year 7, month 5, day 3 prints as 0007-05-03.
        return String.format(Locale.getDefault(), "EyeData{%04d-%02d-%02d value=%d}", year, month, day, value);
    }
}
