/*
 * Saves, looks up and removes the device filter that belongs to a message panel, keyed by the
 * panel's id, working directly on the current Hibernate session. The delete method reuses the
 * lookup method, so both go through the same query and the same rule for picking a filter.
 */
package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.panel.MessagePanelDeviceFilter;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class MessagePanelDeviceFilterDAO extends HibernateDaoSupport
{
    /**
     * Uses the entity's fully qualified class name as the HQL entity name and binds the panel id
     * as the named messagePanelId parameter.
     */
    private static final String HQL_RETRIEVE_DEVICE_FILTER_BY_MESSAGE_PANEL_ID =
            "FROM "+MessagePanelDeviceFilter.class.getName()+" WHERE messagePanelId = :messagePanelId";

    public void createOrUpdateMessagePanelDeviceFilter(MessagePanelDeviceFilter messagePanelDeviceFilter)
    {
        getSession().saveOrUpdate(messagePanelDeviceFilter);
    }
	
	public MessagePanelDeviceFilter retrieveDeviceFilterByMessagePanelId(long messagePanelId)
	{
	    MessagePanelDeviceFilter messagePanelDeviceFilter = null;
        @SuppressWarnings("unchecked")
		List<MessagePanelDeviceFilter> filters = getSession().createQuery(HQL_RETRIEVE_DEVICE_FILTER_BY_MESSAGE_PANEL_ID)
            .setParameter("messagePanelId", Long.valueOf(messagePanelId))
            .list();

	    // If several filters match, the first one in query order is returned; if none match, null
	    // is returned.
	    if(filters != null && !filters.isEmpty())
	    {
	    	messagePanelDeviceFilter = filters.get(0);
	    }
       
		return messagePanelDeviceFilter;
	}

	public void deleteDeviceFilterByMessagePanelId(long messagePanelId)
	{
	    MessagePanelDeviceFilter deviceFilter = retrieveDeviceFilterByMessagePanelId(messagePanelId);

	    // A panel without a filter is skipped, so deleting one twice is harmless.
	    if(deviceFilter != null)
	    {
	        getSession().delete(deviceFilter);
	    }
	}
}
