/*
 * Reads the recipients of a message panel and removes a single recipient by id, both through HQL
 * on the current session.
 */
package com.quabelor.reb.services.panel;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.panel.MessagePanelRecipient;

import java.util.List;

import org.hibernate.query.Query;

public class MessagePanelRecipientDAO extends GenericDAOImpl {

    private static final String HQL_GET_MESSAGEPANEL_RECIPIENT = "from MessagePanelRecipient psr where psr.messagePanel.id = :id";
    /**
     * A bulk HQL delete runs directly against the database, so recipient instances already loaded
     * in this session are neither updated nor removed by it.
     */
    private final static String REMOVE_MESSAGE_PANEL_RECIPIENT = "delete from MessagePanelRecipient where recipientId = :id";
    
    public List<MessagePanelRecipient> getMessagePanelRecipients(long messagePanelId) {
        Query query = getSession().createQuery(HQL_GET_MESSAGEPANEL_RECIPIENT).setParameter("id", messagePanelId);
        return HibernateCastUtil.list(query);
    }
    
    public void deleteMessagePanelRecipient(long recipientId) {
        getSession().createQuery(REMOVE_MESSAGE_PANEL_RECIPIENT).setParameter("id", recipientId).executeUpdate();
    }
    
}
