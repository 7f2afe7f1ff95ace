package com.quabelor.reb.services.panel;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.panel.MessagePanelDeviceFilter;

import org.hibernate.query.Query;

/**
 * Data access for the single device filter stored per message panel.
 */
public class MessagePanelDeviceFilterDAO extends GenericDAOImpl {
    
    /**
     * The HQL uses the fully qualified class name, so it follows the entity if it is renamed or
     * moved.
     */
    private final static String HQL_RETRIEVE_DEVICE_FILTER_BY_MESSAGE_PANEL_ID = "FROM " + MessagePanelDeviceFilter.class.getName() +
    " WHERE messagePanelId = :messagePanelId";

    /**
     * Will create or update the provided Message Panel Device Filter
     * 
     * @param messagePanelDeviceFilter
     */
    public void createOrUpdateMessagePanelDeviceFilter(MessagePanelDeviceFilter messagePanelDeviceFilter){
        getSession().saveOrUpdate(messagePanelDeviceFilter);
    }

    /**
     * Returns the Message Panel Device Filter for the specified messagePanelId
     * 
     * @param messagePanelId
     * @return messagePanelDeviceFilter
     */
    public MessagePanelDeviceFilter retrieveDeviceFilterByMessagePanelId(long messagePanelId){
        // Reads at most one row and returns null when the panel has no filter. The query has no
        // ordering, so which row is returned is not fixed.
        Query query = getSession().createQuery(HQL_RETRIEVE_DEVICE_FILTER_BY_MESSAGE_PANEL_ID).setParameter("messagePanelId", messagePanelId)
                .setFetchSize(1).setMaxResults(1);
        return (MessagePanelDeviceFilter)HibernateCastUtil.listFirst(query, null);
    }

    /**
     * Will delete a Device Filter for the specified messagePanelId
     * 
     * @param messagePanelId
     */
    public void deleteDeviceFilterByMessagePanelId(long messagePanelId){
        // Deleting for a panel with no filter does nothing.
        MessagePanelDeviceFilter deviceFilter = retrieveDeviceFilterByMessagePanelId(messagePanelId);
        if (deviceFilter != null) {
            getSession().delete(deviceFilter);
        }
    }
}
