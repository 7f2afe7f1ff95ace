package com.mitebex.apex.web.view.cronschedule;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.quartz.CronExpression;

/**
 * Job 22: the schedule screens of the scheduled jobs build the Quartz cron expression of the
 * chosen frequency (weekly days, monthly weekday of chosen months, hourly window, one time) from
 * the form's fields.
 */
public class CronScheduleViewImplTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Test
    public void eachFrequencyGivesTheCronExpressionOfItsFields() throws Exception {
        CronScheduleViewImpl weekly = view("WEEKLY", "08:30");
        weekly.setOnTuesday(true);
        weekly.setOnThursday(true);
        assertEquals("0 30 08 ? * TUES,THUR", weekly.getCronString());
        assertEquals("2024/01/02 08:30", nextFire(weekly.getCronString(), "2024/01/01 00:00"));

        CronScheduleViewImpl monthly = view("MONTHLY", "23:59");
        monthly.setMonthlyScheduleType(1);
        monthly.setStartTimeDOW("07:05");
        monthly.setMonthlyDOW(2);
        monthly.setIntervalWOM(3);
        monthly.setOnJanuary(true);
        monthly.setOnJuly(true);
        assertEquals("0 05 07 ? JAN,JUL 2#3", monthly.getCronString());
        assertEquals("2024/07/15 07:05", nextFire(monthly.getCronString(), "2024/02/01 00:00"));

        CronScheduleViewImpl hourly = view("HOURLY", "09:15");
        hourly.setHourlyInterval("2");
        hourly.setEndHours("17");
        assertEquals("0 15 09-17/2 ? * *", hourly.getCronString());
        assertEquals("2024/01/01 11:15", nextFire(hourly.getCronString(), "2024/01/01 09:30"));
        hourly.setHourlyInterval(null);
        assertEquals("0 15 * ? * *", hourly.getCronString());

        CronScheduleViewImpl once = view("ONETIME", "18:00");
        once.setStartDate("2025/03/09");
        assertEquals("0 00 18 09 03 ? 2025", once.getCronString());
    }

    private static CronScheduleViewImpl view(String frequency, String startTime) {
        CronScheduleViewImpl view = new CronScheduleViewImpl();
        view.setFrequency(frequency);
        view.setStartTime(startTime);
        return view;
    }

    private static String nextFire(String cron, String after) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        format.setTimeZone(UTC);
        CronExpression expression = new CronExpression(cron);
        expression.setTimeZone(UTC);
        Date next = expression.getNextValidTimeAfter(format.parse(after));
        return format.format(next);
    }
}
