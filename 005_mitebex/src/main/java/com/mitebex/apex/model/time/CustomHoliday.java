/*
 * Always reports type CUSTOM whatever is stored, and clone copies this holiday into a new
 * CustomHoliday.
 */
package com.mitebex.apex.model.time;

public class CustomHoliday extends OrgHoliday {
    public CustomHoliday() {
        setType(HolidayType.CUSTOM);
    }
    public CustomHoliday(Holiday holiday){
        this();
        copy(holiday);
    }
    public HolidayType getType() {
        return HolidayType.CUSTOM;
    }
    public Object clone() throws CloneNotSupportedException {
        return new CustomHoliday(this);
    }
}
