/*
 * Reads and writes source notifications and answers id lookups around them. Lookups run by linked
 * recipient, by subscription, by event (with or without conclusion notifications) and by event
 * plus response script name. They also find the recipient notifications created under a source
 * notification. HQL is used against mapped entities and native SQL against tables, with native
 * results typed by addScalar or an explicit cast. retrieveRecipientCount and getRecipients both
 * read the sns_recipients link table: one counts rows for a notification, the other returns up to
 * a given number of them.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SourceNotificationDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.NotificationType;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotificationImpl;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * Default DAO implementation for Source Notifications using Hibernate.
 */
public class SourceNotificationDAOImpl extends GenericDAOImpl implements SourceNotificationDAO {
  
  /**
   * Query for the source notifications with a specific recipient.
   */
  private static final String QUERY_BY_LINKED_RECIPIENT =
      "select sn from com.mitebex.apex.model.notifications.source.SourceNotificationImpl as sn"
      + " where :recipient in elements(sn.recipients)"
      ;
  
  /**
   * Ids of the recipient notifications that belong to one source notification and one recipient
   * id.
   */
  private static final String QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT =
      "select rn.id"
      + " from com.mitebex.apex.model.notifications.RecipientNotificationImpl as rn"
      + " where rn.sourceNotification.id = :sourceNotificationId"
      + " and rn.recipientId = :recipientId "
      ;
  
  /**
   * HQL query to fetch the source notification ids for an event.
   */
  private static final String QUERY_SOURCE_NOTIFICATION_BY_EVENT =
      "select sn.id"
      + " from com.mitebex.apex.model.notifications.source.SourceNotificationImpl sn"
      + " where sn.event.id = :eventId "
      ;

  /**
   * HQL query to fetch the source notification ids for an event, excluding conclusion notifications.
   */
  private static final String QUERY_SOURCE_NOTIFICATION_BY_EVENT_WITHOUT_CONCLUSION =
      "select sn.id"
      + " from com.mitebex.apex.model.notifications.source.SourceNotificationImpl sn"
      + " where sn.event.id = :eventId "
      + "and (sn.type is null or sn.type !='"
      + NotificationType.CONCLUSION
      + "') "
      ;

  /**
   * Native SQL query to fetch the notification ids for an event with a given response script.
   */
  private static final String QUERY_SOURCE_NOTIFICATION_BY_EVENT_RESPONSE_SCRIPT =
      "select n.ntfn_id"
      + " from SNS s"
      + " inner join NTFN n on n.ntfn_id = s.ntfn_id"
      + " inner join SCR scr on scr.id = s.response_scr_id"
      + " where n.ev_id = :eventId and scr.name = :responseScriptName "
      ;

  /**
   * HQL query to fetch recipient notifications by source notification id.
   */
  private static final String QUERY_NOTIFICATIONS_BY_NOTIFICATION_ID =
      "SELECT DISTINCT rn.id"
      + " FROM com.mitebex.apex.model.notifications.RecipientNotification AS rn"
      + " LEFT OUTER JOIN rn.sourceNotification AS sn, RecipientImpl r"
      + " WHERE rn.recipientId = r.id"
      + " AND rn.category IN ('PERSON','TEAM','GROUP') AND sn.id = :notificationId "
      ;
  
  /**
   * HQL query to fetch recipient notifications by source notification id, limited to the given targets.
   */
  private static final String QUERY_NOTIFICATIONS_BY_NOTIFICATION_ID_AND_RECIPIENTS =
      QUERY_NOTIFICATIONS_BY_NOTIFICATION_ID + " AND r.targetName IN (:targets) ";

  /**
   * SQL query to count the number of recipients on a notification.
   */
  private static final String QUERY_NOTIFICATION_RECIPIENTS_COUNT = "SELECT COUNT(*) FROM sns_recipients WHERE ntfn_id = :ntfnId";

  /**
   * SQL query to retrieve the recipients on a notification with limit set.
   */
  private static final String QUERY_NOTIFICATION_RECIPIENTS_WITH_LIMIT = "SELECT r.uuid, "
      + "CASE WHEN odn.name IS NOT NULL THEN "
      + "  r.target_name || '|' ||  odn.name "
      + "ELSE r.target_name END as target_name, r.recipient_cat "
      + "FROM sns_recipients nr "
      + "JOIN recipients r ON r.recipient_id = nr.recipient_id "
      + "LEFT JOIN org_dvc_names odn ON odn.org_dvc_name_id = r.org_dvc_name_id "
      + "WHERE nr.ntfn_id = :ntfnId "
      + "ORDER BY r.target_name LIMIT :limit";

  /**
   * {@inheritDoc}
   */
  @Override
  public SourceNotification getNotification(long notificationId) {
    // Boxes the id to Long to match the entity's identifier type for get.
    return get(SourceNotificationImpl.class, Long.valueOf(notificationId));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<SourceNotification> getNotificationsWithLinkedRecipient(Recipient recipient) {
    // A null recipient is rejected with the project's invalid-data exception before any query is
    // built.
    if (recipient == null) {
      throw new TelviRoInvalidDataException("Cannot query on a NULL Recipient.");
    }
    // elements() tests whether the recipient is a member of each notification's recipients
    // collection.
    return findByNamedParam(QUERY_BY_LINKED_RECIPIENT, "recipient", recipient);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void saveOrUpdateNotification(SourceNotification n) {
    saveOrUpdate(n);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<SourceNotification> getSourceNotificationBySubscriptionId(long subscriptionId) {
    
    // Only source notifications of the subscription whose state is not COMPLETE are returned. The
    // state is compared as a string literal.
    return findByNamedParam("from com.mitebex.apex.model.notifications.source."
        + "SourceNotification as sn where sn.relatedSubscription.id = :subscriptionId and "
        + "sn.state != 'COMPLETE'", "subscriptionId", subscriptionId);
    
  }

  @Override
  public List<Long> getRelatedRecipientNotificationIds(long notificationId, List<String> recipients) {
    // Drops null entries from the requested targets.
    List<String> filteredRecipients = recipients.stream().filter(Objects::nonNull).collect(Collectors.toList());

    // With no non-null targets, the target filter is left out. All PERSON, TEAM or GROUP recipient
    // notifications of the source notification are then returned.
    Query q = filteredRecipients.isEmpty() ?
            getSession().createQuery(QUERY_NOTIFICATIONS_BY_NOTIFICATION_ID)
              .setParameter("notificationId", notificationId) :
            getSession().createQuery(QUERY_NOTIFICATIONS_BY_NOTIFICATION_ID_AND_RECIPIENTS)
              .setParameter("notificationId", notificationId)
              .setParameterList("targets", recipients);

    return HibernateCastUtil.list(q);
  }
  
  @Override
  public List<Long> getRecipientNotificationIds(long sourceNotificationId, Recipient recipient) {
    
    // Calls recipient.getId(), so a null recipient throws NullPointerException here.
    Query query = getSession().createQuery(QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT)
        .setParameter("recipientId", recipient.getId())
        .setParameter("sourceNotificationId", sourceNotificationId);
    return HibernateCastUtil.list(query);
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("checkstyle:JavadocMethod")
  public List<Long> getSourceNotificationIdsByEventId(long eventId) {
    // The single-argument form leaves conclusion notifications out.
    return getSourceNotificationIdsByEventId(eventId, false); 
  }

  @Override
  public List<Long> getSourceNotificationIdsByEventId(long eventId, boolean includeConclusion) {
    // Starts with the query that excludes conclusion notifications and switches only when they are
    // asked for. That query keeps rows whose type is null, because a SQL comparison such as null
    // != 'X' is never true.
    String queryString = QUERY_SOURCE_NOTIFICATION_BY_EVENT_WITHOUT_CONCLUSION;
    if (includeConclusion) {
      queryString = QUERY_SOURCE_NOTIFICATION_BY_EVENT;
    }
    Query query = getSession().createQuery(queryString)
        .setParameter("eventId", eventId);
    return HibernateCastUtil.list(query);
  }
  
  @Override
  public List<Long> getByEventIdResponseScript(long eventId, String responseScriptName) {
    NativeQuery query = getSession().createNativeQuery(QUERY_SOURCE_NOTIFICATION_BY_EVENT_RESPONSE_SCRIPT).
        setParameter("eventId", eventId).setParameter("responseScriptName", responseScriptName);
    // Declares ntfn_id as a Long scalar, so the list holds Long values whatever numeric type the
    // column has.
    query.addScalar("ntfn_id", StandardBasicTypes.LONG);

    return HibernateCastUtil.list(query);
  }

  @Override
  public int retrieveRecipientCount(Long notificationId) {
    // The cast assumes the native COUNT(*) comes back as a BigInteger; any other type throws
    // ClassCastException. intValue() keeps only the low 32 bits of larger counts.
    return ((BigInteger) getSession().createNativeQuery(QUERY_NOTIFICATION_RECIPIENTS_COUNT)
        .setParameter("ntfnId", notificationId)
        .uniqueResult()).intValue();
  }

  @Override
  public List<Object[]> getRecipients(long notificationId, int limit) {
    // Each row is Object[] {uuid, target_name, recipient_cat}. target_name is the recipient's
    // target joined to its org device name with '|' when one exists, for example "t1|phone". Rows
    // are ordered by the raw target name and cut off at limit.
    return HibernateCastUtil.list(getSession()
        .createNativeQuery(QUERY_NOTIFICATION_RECIPIENTS_WITH_LIMIT)
        .setParameter("ntfnId", notificationId)
        .setParameter("limit", limit));
  }
}
