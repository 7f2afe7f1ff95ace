package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.Group;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PersonNotificationDAO {

    PersonNotification getNotification(long notificationId);

    void saveOrUpdateNotification(PersonNotification n);

    List<Long> getActiveNotificationIds(long pId, ResponseOrder order);

    List<PersonNotification> getNotifications(Person p);

    List<PersonNotification> getActiveNotifications(Person p);

    PersonNotificationsPage findPersonNotifications(SearchCriteria searchCriteria, Group group,
            PaginationSettings pagination, Map<String, String> globalSearchString);

    List<String> getRelatedPersons(TelviRoProcess process);

    /**
     * Paged form of getActiveNotifications. startIndex and limit are ints, and the result carries
     * page and alert counts alongside the list.
     */
    PersonNotificationsPage getActiveNotifications(Person p, int startIndex, int limit);

    /**
     * Returned as a Set, so no order is promised.
     */
    Set<PersonNotification> getAllPersonNotifications(SourceNotification incidentEvent);

    boolean isDelinked(long personNotificationId);

    /**
     * Counts the active person notifications of the person kept from events older than the alert
     * report (see Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION).
     */
    int countActivePersonNotifications(Person person);

    /**
     * Those notifications, newest first, from firstRecord on (0 or less: the first), at most
     * returnSize of them (0 or less: all).
     */
    List<PersonNotification> getActivePersonNotifications(Person person, int firstRecord, int returnSize);
}
