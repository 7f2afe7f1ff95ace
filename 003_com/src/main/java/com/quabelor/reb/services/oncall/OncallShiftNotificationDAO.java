/*
 * Runs a single bulk HQL delete through the session that Spring's HibernateDaoSupport provides.
 */
package com.quabelor.reb.services.oncall;

import com.quabelor.model.oncall.OncallShiftNotificationStatus;

import java.util.Date;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * The stored on-call shift notifications, through the current Hibernate session.
 */
public class OncallShiftNotificationDAO extends HibernateDaoSupport {

    private static final String DELETE_BY_STATUS_BEFORE_NOTIFY_DATE =
            "delete from OncallShiftNotification n where n.status = :status and n.notifyDate < :beforeNotifyDate";

    public void deleteByNotifyDateRange(Date beforeNotifyDate, OncallShiftNotificationStatus status) {
        // executeUpdate deletes rows in the database without loading entities, and its row count
        // is discarded. The date comparison is strict, so a notification dated exactly at
        // beforeNotifyDate is kept.
        getSession().createQuery(DELETE_BY_STATUS_BEFORE_NOTIFY_DATE)
                .setParameter("status", status)
                .setParameter("beforeNotifyDate", beforeNotifyDate)
                .executeUpdate();
    }
}
