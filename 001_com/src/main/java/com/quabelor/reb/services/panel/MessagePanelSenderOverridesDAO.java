package com.quabelor.reb.services.panel;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.panel.MessagePanelSenderOverrides;

import org.hibernate.Query;

public class MessagePanelSenderOverridesDAO extends GenericDAOImpl {
    
    public static final String GET_SENDER_OVERRIDES = "FROM " + MessagePanelSenderOverrides.class.getName() + " where messagePanelId = :msgPanelId";

    /**
     * Will create or update the provided Message Panel SenderOverrides
     * 
     * @param senderOverrides
     */
    public void createOrUpdateSenderOverrides(MessagePanelSenderOverrides senderOverrides){
        // saveOrUpdate reattaches this exact instance. It fails if the session already holds
        // another instance with the same id; mergeSenderOverrides covers that case.
        getSession().saveOrUpdate(senderOverrides);
    }

    /**
     * Will allow session management to call merge on the provided entity
     * 
     * @param senderOverrides
     */
    public void mergeSenderOverrides(MessagePanelSenderOverrides senderOverrides){
        // merge copies state onto the session's instance and leaves the argument detached. Later
        // changes to the argument are not saved.
        getSession().merge(senderOverrides);
    }

    /**
     * Returns the Message Panel Sender Overrides for the specified messagePanelId
     * 
     * @param messagePanelId
     * @return MessagePanelSenderOverrides
     */
    public MessagePanelSenderOverrides retrieveSenderOverridesByMessagePanelId(long messagePanelId) {
        // Reads at most one row; null when the panel has no overrides.
        Query query = getSession().createQuery(GET_SENDER_OVERRIDES).setParameter("msgPanelId", messagePanelId)
                .setFetchSize(1).setMaxResults(1);
        return (MessagePanelSenderOverrides) HibernateCastUtil.listFirst(query, null);
    }

    /**
     * Will delete a Sender Overrides for the specified messagePanelId
     * 
     * @param messagePanelId
     */
    public void deleteSenderOverridesByMessagePanelId(long messagePanelId){
        // Deleting for a panel with no overrides does nothing.
        MessagePanelSenderOverrides senderOverrides = retrieveSenderOverridesByMessagePanelId(messagePanelId);
        if (senderOverrides != null) {
            getSession().delete(senderOverrides);
        }
    }
}
