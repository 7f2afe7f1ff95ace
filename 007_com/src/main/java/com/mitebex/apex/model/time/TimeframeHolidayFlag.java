package com.mitebex.apex.model.time;

public class TimeframeHolidayFlag {
}
