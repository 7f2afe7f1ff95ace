/*
 * Stores and looks up email messages tied to an event through the Hibernate session inherited from
 * GenericDAOImpl. Reads go either by primary key or by owning event through an HQL query. Saves
 * reject a null message before handing it to the session's saveOrUpdate.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.communication.EventEmailMessage;
import com.mitebex.apex.dao.EventEmailMessageDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;

import org.hibernate.Query;

/**
 * Implementation class for the Event Email Message DAO.
 */
public class EventEmailMessageDAOImpl extends GenericDAOImpl implements EventEmailMessageDAO {
    private final LogProxy logProxy = new LogProxy(getClass());

    /**
     * HQL that selects every message whose event association equals the bound Event entity.
     */
    private static final String EVENT_EMAIL_MSGS_BY_EVENT = "from " + EventEmailMessage.class.getName() + " where event = :event";

    public EventEmailMessage get(long id) {
        // Session.get returns null when no row has this id, rather than throwing.
        return (EventEmailMessage) getSession().get(EventEmailMessage.class, id);
    }

    public List<EventEmailMessage> getByEvent(Event event) {
        Query q = getSession().createQuery(EVENT_EMAIL_MSGS_BY_EVENT).setParameter("event", event);
        return HibernateCastUtil.list(q);
    }

    public void saveOrUpdate(EventEmailMessage msg) {
        // A null message never reaches the session; it becomes the save-failure exception,
        // formatted with the INVALID_EVENT log message.
        if (msg == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_EVENT));
        }

        getSession().saveOrUpdate(msg);
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}
