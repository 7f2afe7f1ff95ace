/*
 * Turns a notification-stream filter into SQL text and parameter bindings for native report
 * queries. Callers pass a query template holding $...$ placeholders. The build methods replace the
 * CTE placeholder with a WITH list, and replace each alias placeholder with an AND (...) condition
 * on that alias's ROOT_NTFN_ID. setFilterParameters then binds the list that those fragments
 * reference, so both steps must receive the same filter for the emitted and bound parameters to
 * match. The build and bind methods replace a null filter with a freshly constructed
 * NotificationStreamFilter.
 */
package com.quabelor.reb.services.report;

import com.quabelor.reb.client.reporting.NotificationStreamFilter;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportFilter;

import org.hibernate.Query;

public class NotificationStreamFilterUtil {

  /**
   * Placeholder inside the two sub-query templates below; buildNotificationStream replaces it with
   * the table alias whose ROOT_NTFN_ID is being tested.
   */
  public static final String AUDIT_EVS_TABLE_ALIAS = "$AUDIT_EVS_TABLE_ALIAS$";
  /**
   * Placeholders that a response-counts template carries for the aliases ae and ae_other.
   */
  public static final String NOTIFICATION_STREAM_RESPONSE_COUNTS_AE = "$NOTIFICATION_STREAM_RESPONSE_COUNTS_AE$";
  public static final String NOTIFICATION_STREAM_RESPONSE_COUNTS_AE_OTHER = "$NOTIFICATION_STREAM_RESPONSE_COUNTS_AE_OTHER$";
  public static final String NOTIFICATION_STREAM_CTES = "$NOTIFICATION_STREAM_CTES$";

  /**
   * Person-delivery templates use this pair instead, filled for the aliases aei and ae1.
   */
  public static final String NOTIFICATION_STREAM_PERSON_DELIVERY_AEI = "$NOTIFICATION_STREAM_PERSON_DELIVERY_AEI$";
  public static final String NOTIFICATION_STREAM_PERSON_DELIVERY_AE1 = "$NOTIFICATION_STREAM_PERSON_DELIVERY_AE1$";

  /**
   * Collects the notification ids of the event whose subscription belongs to one of the chosen
   * subscription domains; it needs :eventId and the list :subscriptionDomainIds.
   */
  public static final String SUB_QUERY_SUBSCRIPTION_NTFN_CTE = " get_subdomain_ntfns AS ( SELECT nt.ntfn_id FROM NTFN nt JOIN SUBS sb ON nt.SUB_ID = sb.SUB_ID JOIN SUB_DMN sd ON sd.SUB_DMN_ID = sb.SUB_DMN_ID AND sd.SUB_DMN_ID IN (:subscriptionDomainIds) WHERE nt.ev_id = :eventId )";
  public static final String SUB_QUERY_SUBSCRIPTION_NTFN = " EXISTS( SELECT 1 FROM get_subdomain_ntfns sdn WHERE sdn.NTFN_ID = $AUDIT_EVS_TABLE_ALIAS$.ROOT_NTFN_ID )";

  /**
   * Collects the notification ids of the event's audit rows whose type is in :subscriptionTypes;
   * it is emitted only when direct notifications are included, for the NOT EXISTS test below.
   */
  public static final String SUB_QUERY_NON_SUBSCRIPTION_NTFN_CTE = " get_subscription_audits AS (  SELECT ae_sub.NTFN_ID " +
                                                                   " FROM AUDIT_EVS_ALL ae_sub " +
                                                                   " WHERE ae_sub.ev_id = :eventId " +
                                                                   " AND   ae_sub.AP_AUDIT_EV_TYPE IN (:subscriptionTypes) )";
  public static final String SUB_QUERY_NON_SUBSCRIPTION_NTFN = " NOT EXISTS( SELECT 1 FROM get_subscription_audits ae_sub WHERE ae_sub.NTFN_ID = $AUDIT_EVS_TABLE_ALIAS$.ROOT_NTFN_ID )";

  /**
   * Check if PersonDeliveryReportFilter was created correctly
   * @param filter - PersonDeliveryReportFilter
   * @return true if filter has valid value in notificationStreamFilter field
   */
  public static boolean hasValidNotificationStreams(PersonDeliveryReportFilter filter) {
    // A missing person-delivery filter counts as valid; otherwise its stream filter decides, and a
    // null stream filter also counts as valid.
    return (filter == null || hasValidNotificationStreams(filter.getNotificationStreamFilter()));
  }

  /**
   * Check if filter was created correctly
   * @param filter - NotificationStreamFilter
   * @return true if includeDirectNotification = true or hasSubscriptionDomains = true
   */
  public static boolean hasValidNotificationStreams(NotificationStreamFilter filter) {
    boolean hasValidNotificationStreams = true;
    if (filter != null) {
      // A non-null filter is valid only if at least one stream flag is set; with both false the
      // built condition and CTE list are empty strings.
      hasValidNotificationStreams = filter.isIncludeDirectNotification() || filter.hasSubscriptionDomains();
    }
    return hasValidNotificationStreams;
  }

  public static String buildPersonResponseCountsQueryString(String query, NotificationStreamFilter filter) {
    filter = createDefaultFilterIfNull(filter);

    // The CTE list goes in first; the stream conditions refer to get_subscription_audits and
    // get_subdomain_ntfns by name, so the template must put NOTIFICATION_STREAM_CTES where a WITH
    // clause can precede them.
    String queryString = query.replace(NOTIFICATION_STREAM_CTES,
      buildNotificationStreamCTEs(filter.isIncludeDirectNotification(), filter.hasSubscriptionDomains()));

    queryString = queryString.replace(NOTIFICATION_STREAM_RESPONSE_COUNTS_AE,
            buildNotificationStream(filter.isIncludeDirectNotification(), filter.hasSubscriptionDomains(), "ae"));

    queryString = queryString.replace(NOTIFICATION_STREAM_RESPONSE_COUNTS_AE_OTHER,
            buildNotificationStream(filter.isIncludeDirectNotification(), filter.hasSubscriptionDomains(), "ae_other"));

    return queryString;
  }

  public static String buildPersonDeliveryQueryString(String query, NotificationStreamFilter filter) {
    filter = createDefaultFilterIfNull(filter);

    String queryString = query.replace(NOTIFICATION_STREAM_CTES,
      buildNotificationStreamCTEs(filter.isIncludeDirectNotification(), filter.hasSubscriptionDomains()));

    queryString = queryString.replace(NOTIFICATION_STREAM_PERSON_DELIVERY_AEI,
            buildNotificationStream(filter.isIncludeDirectNotification(), filter.hasSubscriptionDomains(), "aei"));
    queryString = queryString.replace(NOTIFICATION_STREAM_PERSON_DELIVERY_AE1,
            buildNotificationStream(filter.isIncludeDirectNotification(), filter.hasSubscriptionDomains(), "ae1"));
    return queryString;
  }

  /**
   * Binds only :subscriptionDomainIds, and only when the filter has domains, which is exactly when
   * get_subdomain_ntfns is emitted; :eventId and :subscriptionTypes in the fragments are not bound
   * here.
   */
  public static Query setFilterParameters(NotificationStreamFilter filter, Query query) {

    filter = createDefaultFilterIfNull(filter);

    if (filter.hasSubscriptionDomains()) {
      query.setParameterList("subscriptionDomainIds", filter.getSubscriptionDomainIds());
    }

    return query;
  }

  /**
   * Builds the condition for one alias. With both flags and alias ae the result is ' AND  ( NOT
   * EXISTS(... ae.ROOT_NTFN_ID ) OR EXISTS(... ae.ROOT_NTFN_ID ) ) '. With only domains it is '
   * AND  ( EXISTS(...) ) ', and with neither it is empty, so the placeholder simply disappears.
   */
  private static String buildNotificationStream(boolean includeDirectNotification, boolean hasSubscriptionDomains, String tableAlias) {

    StringBuilder notificationStream = new StringBuilder();

    if (includeDirectNotification) {
      notificationStream.append(" AND ");
      notificationStream.append(" ( ");

      notificationStream.append(SUB_QUERY_NON_SUBSCRIPTION_NTFN.replace(AUDIT_EVS_TABLE_ALIAS, tableAlias));
    }

    if (hasSubscriptionDomains) {
      if (includeDirectNotification) {
        notificationStream.append(" OR ");
      } else {
        notificationStream.append(" AND ");
        notificationStream.append(" ( ");
      }
      notificationStream.append(SUB_QUERY_SUBSCRIPTION_NTFN.replace(AUDIT_EVS_TABLE_ALIAS, tableAlias));
    }

    // The parenthesis opened by whichever branch ran first is closed once here, keeping the OR
    // inside it so it does not bind to the template's other AND terms.
    if (includeDirectNotification || hasSubscriptionDomains) {
      notificationStream.append(" ) ");
    }

    return notificationStream.toString();
  }

  private static NotificationStreamFilter createDefaultFilterIfNull(NotificationStreamFilter filter) {
    if (filter == null) {
      filter = new NotificationStreamFilter();
    }

    return filter;
  }

  /**
   * Returns an empty string when no stream is selected; otherwise 'WITH' followed by one or both
   * CTEs, e.g. both flags give 'WITH get_subscription_audits AS (...) , get_subdomain_ntfns AS
   * (...)'. The CTE constants start with a space, which separates them from WITH.
   */
  private static String buildNotificationStreamCTEs(boolean includeDirectNotification, boolean hasSubscriptionDomains) {
    if (!includeDirectNotification && !hasSubscriptionDomains) {
      return "";
    }

    StringBuilder ctes = new StringBuilder("WITH");

    if (includeDirectNotification) {
      ctes.append(SUB_QUERY_NON_SUBSCRIPTION_NTFN_CTE);
    }

    if (hasSubscriptionDomains) {
      ctes.append(includeDirectNotification ? " , " : "")
        .append(SUB_QUERY_SUBSCRIPTION_NTFN_CTE);
    }

    return ctes.toString();
  }
}
