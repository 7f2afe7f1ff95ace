/*
 * Fetches, saves and checks device notifications through Hibernate. getNotifications finds
 * notifications by the device id stored as recipient id. isDuplicate decides whether a device
 * notification repeats one already made for the same source notification, by reading the live
 * notifications that link the two. isPartitionPruneAvailable and getTableName are inherited from
 * DBMetaDataDAOImpl.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;

public class DeviceNotificationDAOImpl extends DBMetaDataDAOImpl
    implements DeviceNotificationDAO {

    private LogProxy logProxy = new LogProxy(this.getClass());
    

    private static final String QUERY_DEVICE_NOTIFICATIONS = "from com.mitebex.apex.model.notifications.device.DeviceNotificationImpl as d where d.recipientId = ?";
    
    /**
     * Yields the parent of each live notification for the device and source, skipping state
     * DUPLICATE, ordered by live notification id so the oldest comes first.
     */
    private static final String QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE =
    	"select l.parent from com.mitebex.apex.model.notifications.live.LiveNotificationImpl as l " +
		"where l.parent.recipientId = :deviceId and l.root = :sourceNotification " +
		"and l.state not in ('DUPLICATE') order by l.id asc";
    
    @Override
    public DeviceNotification getNotification(long notificationId) {
        return (DeviceNotification) getHibernateTemplate().get(DeviceNotificationImpl.class, notificationId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<DeviceNotification> getNotifications(Device device) {
    	// A null device throws instead of querying, since its id is the recipient id.
    	if(device ==null){
    		throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_DEVICE_QUERY));
    	}
    	Query sessionQuery = getSession().createQuery(QUERY_DEVICE_NOTIFICATIONS);
        sessionQuery.setParameter(0,device.getId());
        return sessionQuery.list();
    }

    @Override
    public void saveOrUpdateNotification(DeviceNotification n) {
        getHibernateTemplate().saveOrUpdate(n);
    }

    @SuppressWarnings("unchecked")
	@Override
	public boolean isDuplicate(final DeviceNotification deviceNotification, final SourceNotification sourceNotification){
		
		// Stays false when either argument or the device is null, or when no live notification
		// matches.
		boolean result = false;
		
		if(((deviceNotification != null) && (sourceNotification != null))){
			
			if(deviceNotification.getDevice() != null){
				
				String strQuery = QUERY_DEVICE_NOTIFICATION_TO_CHECK_DUPLICATE;
				
				Query query = getSession().createQuery(strQuery);
				query.setParameter("deviceId", deviceNotification.getDevice().getId());
				query.setParameter("sourceNotification", sourceNotification);
				// The prune parameter is bound only when pruning is available and the query
				// declares it.
				if ( isPartitionPruneAvailable() && Arrays.asList(query.getNamedParameters()).contains("lnActivePrune") ) {
					query.setParameter("lnActivePrune", getTableName(LiveNotificationImpl.class));
				}
				
				// Example: live notifications 10 and 12 share source S with parents A and B;
				// checking B finds A first and returns true, while checking A returns false.
				List<DeviceNotification> l = query.list();			
				if((l!=null) && (l.size() > 0) ){
					// the earliest live notification's parent is the original; any other notification is a duplicate
					if(l.get(0).getId() == deviceNotification.getId())
						result = false;
					else
						result = true;
				}
			}
		}
		return result;
	}

	private LogProxy getLogProxy() {
		return this.logProxy;
	}
		
}
