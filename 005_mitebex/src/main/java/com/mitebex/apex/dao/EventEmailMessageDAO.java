/*
 * Declares lookup of email messages by id or by event, and one save-or-update for writing them.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.component.communication.EventEmailMessage;
import com.mitebex.apex.model.event.Event;
import java.util.List;

public interface EventEmailMessageDAO {

    EventEmailMessage get(long id);

    List<EventEmailMessage> getByEvent(Event event);

    void saveOrUpdate(EventEmailMessage msg);
}
