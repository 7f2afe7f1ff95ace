/*
 * Hibernate-backed data access for device notifications: it looks them up by id or by device,
 * saves them, checks whether another stored notification already links the same device and source
 * notification, and lists the notifications for a source notification. Each query text and
 * parameter name is a static string built at class load by decodeString, which XORs every
 * character with a key that cycles over five values. getSession, getHibernateTemplate,
 * getTableName and isPartitionPruneAvailable come from the parent class. When partition pruning is
 * available, the duplicate check switches to a second query variant and binds the
 * live-notification table name as an extra parameter.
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

public class DeviceNotificationDAOImpl extends DBMetaDataDAOImpl implements DeviceNotificationDAO {

    /**
     * Logger for this class
     */
    private LogProxy logProxy = new LogProxy(getClass());

    // Query texts and parameter names are stored masked and decoded when the class loads.
    private static final String QUERY_DEVICE_NOTIFICATIONS =
            decodeString(prepareChars(""));

    private static final String QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE =
            decodeString(prepareChars(""));

    /**
     * This variant is derived from the plain duplicate query by swapping one decoded fragment for
     * another, so it depends on that constant being declared and initialised above it, because
     * static initialisers run in textual order.
     */
    private static final String QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE_USE_PRUNE =
        QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE.replace(decodeString(prepareChars("")),
            decodeString(prepareChars("")));

    /**
     * isDuplicate binds index 2 to the device and index 1 to the source notification, and binds
     * index 0 to a table name only when pruning is available.
     */
    private static final String[] PARAMETER_NAMES = new String[] {
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")) };

    private static final String QUERY_ALL_DEVICE_NOTIFICATIONS =
        decodeString(prepareChars(""));

    public DeviceNotification getNotification(long id) {
        return (DeviceNotification) getHibernateTemplate().get(DeviceNotificationImpl.class, id);
    }

    /**
     * A null device is rejected with an exception whose message is also passed through the log
     * proxy. Otherwise the device is bound as positional parameter 0.
     */
    public Collection<DeviceNotification> getNotifications(Device device) {
        if (device == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_DEVICE_QUERY));
        }
        Query query = getSession().createQuery(QUERY_DEVICE_NOTIFICATIONS);
        query.setParameter(0, device);
        return query.list();
    }

    public void saveOrUpdateNotification(DeviceNotification deviceNotification) {
        getHibernateTemplate().saveOrUpdate(deviceNotification);
    }

    /**
     * Null arguments or a notification without a device give false without running a query. Only
     * the first row counts: a stored row with id 7 against a notification with id 7 means it
     * matched itself, so the result is false, while the same row against id 9 gives true.
     */
    public boolean isDuplicate(DeviceNotification deviceNotification, SourceNotification sourceNotification) {
        boolean result = false;
        if (deviceNotification != null && sourceNotification != null &&
                deviceNotification.getDevice() != null) {
            String query = QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE;
            // The same check chooses the query text and decides whether PARAMETER_NAMES[0] is
            // bound, so the two branches must stay in step.
            if (isPartitionPruneAvailable()) {
                query = QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE_USE_PRUNE;
            }
            Query queryInstance = getSession().createQuery(query);
            queryInstance.setParameter(PARAMETER_NAMES[2], deviceNotification.getDevice());
            queryInstance.setParameter(PARAMETER_NAMES[1], sourceNotification);
            if (isPartitionPruneAvailable()) {
                String tableName = getTableName(LiveNotificationImpl.class);
                queryInstance.setParameter(PARAMETER_NAMES[0], tableName);
            }
            List resultList = queryInstance.list();
            if (resultList != null && resultList.size() > 0) {
                result = (((DeviceNotification) resultList.get(0)).getId() != deviceNotification.getId());
            }
        }
        return result;
    }

    /**
     * sourceNotification must be non-null, because its id is the single positional argument. A
     * null find result is replaced with an empty list.
     */
    public List<DeviceNotification> getAllDeviceNotifications(SourceNotification sourceNotification) {
        @SuppressWarnings("unchecked")
        List<DeviceNotification> notifications = (List) getHibernateTemplate().
            find(QUERY_ALL_DEVICE_NOTIFICATIONS,sourceNotification.getId());

        if (notifications == null) {
            notifications = new ArrayList<DeviceNotification>();
        }

        return notifications;
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * A one-character value is first XORed with 0x4f, and decodeString then XORs it again with its
     * index-0 key.
     */
    private static char[] prepareChars(String masked) {
        char[] chars = masked.toCharArray();
        // Single-character values carry an extra mask on their only character.
        if (chars.length == 1) {
            chars[0] ^= 0x4f;
        }
        return chars;
    }

    /**
     * The key depends on the position modulo 5: index 0 uses 57, index 4 uses 79, and index 5 uses
     * 57 again. XOR undoes itself, so applying the same keys twice restores the input. The array
     * is changed in place, and the interned string is returned.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
