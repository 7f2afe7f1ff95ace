/*
 * Declares a device's timeframe, with its device, holiday flag, web-update value, a holiday end
 * lookup and a per-week schedule.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.Device;
import java.util.Date;

public interface DeviceTimeframe extends Timeframe {
    DeviceTimeframe getScheduleForWeekOf(Date date);
    Date getEndOfHoliday(Date now);
    Device getDevice();
    void setDevice(Device value);
    TimeframeHolidayFlag getTimeframeHolidayFlag();
    void setTimeframeHolidayFlag(TimeframeHolidayFlag t);
    Long getWebUpdated();
    void setWebUpdated(Long webUpdated);
}
