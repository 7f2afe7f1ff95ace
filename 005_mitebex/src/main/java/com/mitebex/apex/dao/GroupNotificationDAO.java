package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.Group;

import java.util.Collection;
import java.util.List;

public interface GroupNotificationDAO {

  public GroupNotification getNotification(final long id);

  public void saveOrUpdateNotification(final GroupNotification groupNotification);

  public Collection<GroupNotification> getRelatedGroupNotifications(final Person person);

  public Collection<GroupNotification> getActiveRelatedGroupNotifications(final Person person);

  /**
   * Takes a list of SearchCriteria, not a single one, plus the totalSelect text.
   */
  public GroupNotificationsPage findGroupNotifications(final List<SearchCriteria> searchCriteria,
      final PaginationSettings paginationSettings, final String totalSelect);
    
    
  public List<GroupNotification> getActiveNotifications(final Group group);

  /**
   * Person overload of getActiveNotifications. It returns a page, while the Group form returns a
   * plain List.
   */
  public GroupNotificationsPage getActiveNotifications(final Person person, final int pageNumber,
      final int pageSize);

      
  /**
   * Both counts take the group notification and a notification, and return a plain int.
   */
  public int unattemptedChildCount(final GroupNotification groupNotification, 
		final Notification notification);

  public int nonFailedChildCount(final GroupNotification groupNotification, 
		final Notification notification);

  /**
   * Counts the active notifications of the groups the person supervises kept from events older
   * than the alert report (see Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION).
   */
  public int countActiveNotifications(Person person);

  /**
   * The notifications countActiveNotifications counts, newest first: returnSize of them from
   * firstRecord on (0 or less: no limit / the first row).
   */
  public List<GroupNotification> getOldActiveNotifications(Person person, int firstRecord, int returnSize);

}
