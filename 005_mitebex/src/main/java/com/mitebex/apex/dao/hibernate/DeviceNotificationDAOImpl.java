/*
 * Persists and queries device notifications, and decides whether a device notification duplicates
 * an earlier one raised for the same device from the same source notification. From
 * DBMetaDataDAOImpl it inherits the partition-prune availability check and the table-name lookup.
 * When pruning is available, these switch the duplicate query to a variant limited to live
 * notifications above a prune key.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.DeviceNotificationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;

/**
 * DAO for managing persisting/retrieving notifications for devices.
 */
public class DeviceNotificationDAOImpl extends DBMetaDataDAOImpl implements DeviceNotificationDAO {

    private LogProxy logProxy = new LogProxy(getClass());

    private static final String QUERY_DEVICE_NOTIFICATIONS =
        "from com.mitebex.apex.model.notifications.device.DeviceNotificationImpl as d "
        + "where d.recipient = ?";

    /**
     * Selects the parent device notification of each live notification for the device that stems
     * from the given source notification, skipping those in state DUPLICATE. Ordering by live
     * notification id ascending puts the earliest first, and isDuplicate relies on that.
     */
    private static final String QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE =
        "select l.parent from "
            + "com.mitebex.apex.model.notifications.live.LiveNotificationImpl as l "
            + "where l.parent.recipient = :device and l.root = :sourceNotification and l.state not in ('DUPLICATE') order by l.id asc";

    // variant of the duplicate check restricted to the active partition
    private static final String QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE_USE_PRUNE =
        QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE.replace("and l.state not in ('DUPLICATE') ",
                "and l.state not in ('DUPLICATE') and l.id > part_prune.pk(:lnActivePrune)");

    /**
     * The outer join to the source notification is filtered on its id, so only device
     * notifications with that source are kept; distinct removes the repeats the join can produce.
     */
    private static final String QUERY_ALL_DEVICE_NOTIFICATIONS = "select distinct d "
            + "from com.mitebex.apex.model.notifications.device.DeviceNotificationImpl as d left outer join d.sourceNotification as sn"
            + " where sn.id = ? ";

    /** {@inheritDoc} */
    @Override
    public DeviceNotification getNotification(long notificationId) {
        return (DeviceNotification) getHibernateTemplate().get(
            DeviceNotificationImpl.class, Long.valueOf(notificationId));
    }

    /** {@inheritDoc} */
    @Override
    public Collection<DeviceNotification> getNotifications(Device device) {
        if (device == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_DEVICE_QUERY));
        }
        Query query = getSession().createQuery(QUERY_DEVICE_NOTIFICATIONS);
        query.setParameter(0, device);
        return query.list();
    }

    /** {@inheritDoc} */
    @Override
    public void saveOrUpdateNotification(final DeviceNotification notification) {
        getHibernateTemplate().saveOrUpdate(notification);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDuplicate(DeviceNotification deviceNotification, SourceNotification sourceNotification) {
        boolean result = false;
        // The device, the notification and its source must all be non-null; otherwise no query
        // runs and false is returned.
        if ((deviceNotification != null) && (sourceNotification != null) && (deviceNotification.getDevice() != null)) {
            String strQuery = QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE;
            // The prune variant adds the named parameter lnActivePrune, so the same availability
            // test both picks the query and decides whether that parameter is bound. The parameter
            // must be bound exactly when the prune query is used.
            if (isPartitionPruneAvailable()) {
                strQuery = QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE_USE_PRUNE;
            }
            Query query = getSession().createQuery(strQuery);
            query.setParameter("device", deviceNotification.getDevice());
            query.setParameter("sourceNotification", sourceNotification);
            if (isPartitionPruneAvailable()) {
                // Passes the live notification table name to part_prune.pk inside the query,
                // keeping only live notification ids above the value it returns.
                query.setParameter("lnActivePrune", getTableName(LiveNotificationImpl.class));
            }
            List<DeviceNotification> notifications = query.list();

            if ((notifications != null) && (notifications.size() > 0)) {
                // Only the earliest match counts as the original. For example, if the parents come
                // back as 7 then 9, checking notification 7 gives false and checking 9 gives true.
                if (notifications.get(0).getId() == deviceNotification.getId()) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Retrieves all device notifications (including inactive) for
     * sourceNotification.
     *
     * @param sourceNotification
     *            sourceNotification - assumed non-null
     * @return all device notifications (inactive and active) for
     *         sourceNotification
     */
    @Override
    public List<DeviceNotification> getAllDeviceNotifications(SourceNotification sourceNotification) {
        List l;
        // sourceNotification must be non-null because its id is read before the query runs. A null
        // result from find is replaced by an empty list so callers can always iterate.
        l = getHibernateTemplate().find(QUERY_ALL_DEVICE_NOTIFICATIONS, Long.valueOf(sourceNotification.getId()));
        if (l == null)
            l = new ArrayList();
        return l;
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

}
