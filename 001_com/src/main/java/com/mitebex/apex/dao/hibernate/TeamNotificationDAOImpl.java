/*
 * Loads and saves team notifications and counts the child recipient notifications under a parent.
 * One count is of children not yet attempted, the other of children whose delivery has not failed,
 * and each count leaves out one given child. retrieveRelatedNotifications lists a team's
 * notifications, matched by team id against recipientId, leaving out those in DELINKED state.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.TeamNotificationDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationImpl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.query.Query;

/**
 * Default DAO implementation for Team Notifications using Hibernate.
 */
public class TeamNotificationDAOImpl extends GenericDAOImpl implements TeamNotificationDAO {
  /**
   * Counts children of the parent, other than excludedChild, whose attempted flag is still 'N'.
   */
  private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT =
      "select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n "
          + "where n.parent = :parent "
          + "  and n != :excludedChild "
          + "  and n.attempted = 'N'";

  /**
   * Counts children of the parent, other than excludedChild, whose delivery status is not FAILED.
   * A row with a null status is not counted, since a comparison with null is never true in SQL.
   */
  private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT =
      "select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n "
          + "where n.parent = :parent "
          + "  and n != :excludedChild "
          + "  and n.deliveryStatus != 'FAILED'";
  
  private static final String SELECT_NOTIFICATIONS_BY_TEAM =
      "from TeamNotificationImpl tn where tn.recipientId = :recipientId and tn.state != 'DELINKED'"; 

  /**
   * {@inheritDoc}
   */
  @Override
  public TeamNotification getNotification(long notificationId) {
    return get(TeamNotificationImpl.class, Long.valueOf(notificationId));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void saveOrUpdateNotification(TeamNotification n) {
    saveOrUpdate(n);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int unAttemptedChildCount(TeamNotification teamNotification, Notification excludedChild) {
    Query query = getSession().createQuery(UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT);
    query.setParameter("parent", teamNotification);
    query.setParameter("excludedChild", excludedChild);

    // An HQL count(*) yields a Long, so this cast relies on it, and intValue() narrows the result.
    return ((Long) query.uniqueResult()).intValue();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int nonFailedChildCount(TeamNotification teamNotification, Notification excludedChild) {
    Query query = getSession().createQuery(NON_FAILED_CHILDREN_NOTIFICATION_COUNT);
    query.setParameter("parent", teamNotification);
    query.setParameter("excludedChild", excludedChild);

    return ((Long) query.uniqueResult()).intValue();
    
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<TeamNotification> retrieveRelatedNotifications(Team team) {
    // The team's id is compared with the notification's recipientId.
    Query query = getSession().createQuery(SELECT_NOTIFICATIONS_BY_TEAM).setParameter("recipientId", team.getId());
    List<TeamNotification> notifications = HibernateCastUtil.list(query);
    // A null result is replaced with an empty list so callers can iterate it without a check.
    if (notifications == null) {
      notifications = new ArrayList<TeamNotification>();
    }
    return notifications;
  }
}
