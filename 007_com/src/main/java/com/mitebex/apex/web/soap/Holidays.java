package com.mitebex.apex.web.soap;

/**
 * This is going to hold all of the different types of holiday lists that the add holiday lists request can
 * utilize.
 *
 * @see com.mitebex.apex.web.soap.DayOfMonthHoliday
 * @see com.mitebex.apex.web.soap.DayOfWeekHoliday
 * @see com.mitebex.apex.web.soap.OneTimeHoliday
 *
 */
public class Holidays
{
    DayOfMonthHoliday[] dayOfMonthHoliday;
    DayOfWeekHoliday[] dayOfWeekHoliday;
    OneTimeHoliday[] oneTimeHoliday;

    /**
     * The lists start empty rather than null, so a request that omits a list still yields zero
     * entries of that kind.
     */
    public Holidays(){
        dayOfMonthHoliday = new DayOfMonthHoliday[0];
        dayOfWeekHoliday = new DayOfWeekHoliday[0];
        oneTimeHoliday = new OneTimeHoliday[0];
    }

    public DayOfMonthHoliday[] getDayOfMonthHoliday() {
        return dayOfMonthHoliday;
    }

    public void setDayOfMonthHoliday( DayOfMonthHoliday[] dayOfMonthHoliday ) {
        this.dayOfMonthHoliday = dayOfMonthHoliday;
    }

    public DayOfWeekHoliday[] getDayOfWeekHoliday() {
        return dayOfWeekHoliday;
    }

    public void setDayOfWeekHoliday( DayOfWeekHoliday[] dayOfWeekHoliday ) {
        this.dayOfWeekHoliday = dayOfWeekHoliday;
    }

    public OneTimeHoliday[] getOneTimeHoliday() {
        return oneTimeHoliday;
    }

    public void setOneTimeHoliday( OneTimeHoliday[] oneTimeHoliday ) {
        this.oneTimeHoliday = oneTimeHoliday;
    }
}
