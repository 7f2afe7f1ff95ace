/*
 * Forwards each call unchanged to the DAO, which is given by setter injection. The setter must run
 * before any call, or the field is still null.
 */
package com.quabelor.reb.services.oncall;

import com.quabelor.model.oncall.OncallShiftNotificationStatus;

import java.util.Date;

/**
 * The stored on-call shift notifications, on OncallShiftNotificationDAO.
 */
public class OncallShiftNotificationServiceImpl implements OncallShiftNotificationService {

    private OncallShiftNotificationDAO oncallShiftNotificationDAO;

    @Override
    public void deleteByNotifyDateRange(Date beforeNotifyDate, OncallShiftNotificationStatus status) {
        // Adds no checks of its own, so null arguments go straight into the query parameters.
        oncallShiftNotificationDAO.deleteByNotifyDateRange(beforeNotifyDate, status);
    }

    public void setOncallShiftNotificationDAO(OncallShiftNotificationDAO oncallShiftNotificationDAO) {
        this.oncallShiftNotificationDAO = oncallShiftNotificationDAO;
    }
}
