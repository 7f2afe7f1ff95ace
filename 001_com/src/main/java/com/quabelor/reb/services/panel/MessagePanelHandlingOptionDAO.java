package com.quabelor.reb.services.panel;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.panel.MessagePanelHandlingOption;

import org.hibernate.Query;

public class MessagePanelHandlingOptionDAO extends GenericDAOImpl {
    
    /**
     * Uses the fully qualified class name; the msgPanelId parameter name must match the one bound
     * below.
     */
    public static final String GET_PANEL_HANDLING_OPTION = "FROM " + MessagePanelHandlingOption.class.getName() + " where messagePanelId = :msgPanelId";

    /**
     * Will create or update the provided Message Panel Handling Option
     * 
     * @param handlingOption
     */
    public void createOrUpdate(MessagePanelHandlingOption handlingOption){
        // Inserts a new option or reattaches an existing one to the session.
        getSession().saveOrUpdate(handlingOption);
    }

    /**
     * Returns the Message Panel Handling Option for the specified messagePanelId
     * 
     * @param messagePanelId
     * @return MessagePanelHandlingOption
     */
    public MessagePanelHandlingOption retrieveHandlingOptionByMessagePanelId(long messagePanelId) {
        // Reads at most one row; null when the panel has no handling option.
        Query query = getSession().createQuery(GET_PANEL_HANDLING_OPTION).setParameter("msgPanelId", messagePanelId)
                .setFetchSize(1).setMaxResults(1);
        return (MessagePanelHandlingOption) HibernateCastUtil.listFirst(query, null);
    }

}
