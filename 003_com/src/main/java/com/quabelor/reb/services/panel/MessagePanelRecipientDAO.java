/*
 * Reads and deletes the recipients attached to message panels. Reads go through the Hibernate
 * template with a positional panel id, while the delete runs a bulk HQL statement on the current
 * session.
 */
package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.panel.MessagePanelRecipient;

import java.util.ArrayList;
import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class MessagePanelRecipientDAO extends HibernateDaoSupport
{
	private static final String HQL_GET_MESSAGEPANEL_RECIPIENT = "from MessagePanelRecipient psr where psr.messagePanel.id = ?";
	private static final String REMOVE_MESSAGE_PANEL_RECIPIENT = "delete from MessagePanelRecipient where recipientId = :id";

	public List<MessagePanelRecipient> getMessagePanelRecipients(long messagePanelId)
	{
		// The template's result is copied into a new list, so callers can change the returned
		// list.
		List<MessagePanelRecipient> psr = new ArrayList<MessagePanelRecipient>();
		psr.addAll((List) getHibernateTemplate().find(HQL_GET_MESSAGEPANEL_RECIPIENT, messagePanelId));
		return psr;
	}
	
	public void deleteMessagePanelRecipient(long recipientId)
	{
		// Bulk delete: removes every row with this recipient id, whatever its panel, and bypasses
		// per-entity cascades.
		getSession().createQuery(REMOVE_MESSAGE_PANEL_RECIPIENT).setLong("id", recipientId).executeUpdate();
	}

}
