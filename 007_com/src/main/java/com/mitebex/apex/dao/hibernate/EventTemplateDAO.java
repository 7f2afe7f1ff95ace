/*
 * Data access for event templates: create, update, delete, and look up by id or owner. It also
 * returns a paged list of scheduled messages and checks whether a template name exists.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScheduledMessagesPage;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.search.PaginationSettings;
import java.util.List;

public interface EventTemplateDAO {

    void addEventTemplate(EventTemplate eventTemplate);

    void deleteEventTemplate(EventTemplate eventTemplate);

    List<EventTemplate> getEventTemplates();

    EventTemplate getEventTemplateById(long id);

    List<EventTemplate> getEventTemplatesByOwner(Person owner);

    void saveOrUpdate(EventTemplate eventTemplate);

    ScheduledMessagesPage getPageOfScheduledMessages(Person person, PaginationSettings searchSettings, long companyId);

    /**
     * id and ownerId are boxed Longs, so callers may pass null for either.
     */
    boolean checkIfTemplateNameExists(String templateName, Long id, Long ownerId);
}
