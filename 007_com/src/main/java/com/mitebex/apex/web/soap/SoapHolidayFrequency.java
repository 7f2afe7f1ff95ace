/*
 * Holds a holiday's frequency as three separately settable parts: day of month, day of week and
 * one-time only. Each starts null from the no-argument constructor, and nothing here stops more
 * than one of them from being set.
 */
package com.mitebex.apex.web.soap;

public class SoapHolidayFrequency {

    private SoapDayOfMonth dayOfMonth;
    private SoapDayOfWeek dayOfWeek;
    private SoapOneTimeOnly oneTimeOnly;

    public SoapHolidayFrequency() {
    }

    public SoapDayOfMonth getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(final SoapDayOfMonth dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public SoapDayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(final SoapDayOfWeek dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public SoapOneTimeOnly getOneTimeOnly() {
        return oneTimeOnly;
    }

    public void setOneTimeOnly(final SoapOneTimeOnly oneTimeOnly) {
        this.oneTimeOnly = oneTimeOnly;
    }
}
