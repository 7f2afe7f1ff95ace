package com.quabelor.reb.services.oncall;

import com.quabelor.model.oncall.OncallShiftNotificationStatus;

import java.util.Date;

/**
 * The stored notifications of on-call shifts (the reminders of upcoming shifts).
 */
public interface OncallShiftNotificationService {

    /**
     * Deletes the shift notifications in the given status whose notify date is before the given
     * date.
     */
    void deleteByNotifyDateRange(Date beforeNotifyDate, OncallShiftNotificationStatus status);
}
