/*
 * Builds the person-delivery drill-through filter as SQL fragments over alias ae and binds the
 * named parameters they reference. buildQueryString fills the notification-stream placeholders
 * through NotificationStreamFilterUtil. buildFilterClause returns extra AND clauses for delivery
 * status, response and fill counts, and setFilterParameters binds values for exactly those
 * clauses. The two latter methods test the filter in the same order under the same conditions, so
 * a branch added to one needs its matching binding, or deliberate lack of one, in the other. All
 * three public methods replace a null filter with a new PersonDeliveryReportFilter.
 */
package com.quabelor.reb.services.report;

import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportFilter;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class PersonDeliveryFilterUtil {

  private static final String DELIVERY_STATUS_FILTER = " AND ae.PERSON_DELIVERY_STATUS = :personDeliveryStatus";
  /**
   * Here DELIVERED also matches RESPONDED rows; status names are inlined as literals, so this case
   * binds no parameter.
   */
  private static final String DELIVERY_STATUS_DELIVERED_FILTER = " AND ((ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.DELIVERED.name() + "') " +
                                                                 "OR (ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.RESPONDED.name() + "'))";
  private static final String DELIVERY_STATUS_DELIVERED_EXCLUDE_RESPONDED_FILTER = " AND ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.DELIVERED.name() + "'";
  private static final String QUERY_PERSON_DELIVERY_AUDIT_RESPONSE_FILTER = " AND lower(ae.RESPONSE) IN (:response)";
  /**
   * Matches rows with no recorded response and takes no parameters.
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_NO_RESPONSE_FILTER = " AND ae.RESPONSE IS NULL AND ae.DELIVERY_STATUS_ORDER <> 2";
  /**
   * Placeholder substituted at class initialisation to derive the group and general variants below
   * from the two fill-count templates.
   */
  private static final String AND_IN_GROUPS = "$AND_IN_GROUPS$";
  /**
   * Requires ae to be RESPONDED and the same person to have an audit row for :eventId whose
   * lowercased IS_COUNT_RESPONSE equals :countResponse, narrowed by whatever replaces
   * AND_IN_GROUPS.
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_FILL_COUNT_FILTER = " AND (ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.RESPONDED.name() + "' AND " +
                                                                           "(EXISTS (SELECT 1 FROM AUDIT_EVS_ALL aea1 WHERE aea1.EV_ID = :eventId " +
                                                                           "AND aea1.PERSON_ID = ae.PERSON_ID" + AND_IN_GROUPS + " " +
                                                                           "AND lower(aea1.IS_COUNT_RESPONSE) = :countResponse " +
                                                                           ")))";

  /**
   * Count variant for one target, where the matching audit row must have FILL_COUNT_TARGET =
   * :groupId.
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_GROUP_COUNT_FILTER = QUERY_PERSON_DELIVERY_AUDIT_FILL_COUNT_FILTER
    .replace(AND_IN_GROUPS, " AND aea1.FILL_COUNT_TARGET = :groupId");

  /**
   * Count variant with no target, where the matching audit row must have no FILL_COUNT_TARGET.
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_GENERAL_COUNT_FILTER = QUERY_PERSON_DELIVERY_AUDIT_FILL_COUNT_FILTER
    .replace(AND_IN_GROUPS, " AND aea1.FILL_COUNT_TARGET IS NULL");

  /**
   * Matches persons who are not RESPONDED, narrowed by the group test that replaces AND_IN_GROUPS.
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_FILL_COUNT_NO_RESPONSE_FILTER = " AND (ae.PERSON_DELIVERY_STATUS != '" + PersonDeliveryStatus.RESPONDED.name() + "'" + AND_IN_GROUPS + ")";
  /**
   * Keeps not-responded persons who are non-deleted members returned by
   * retrieve_members(:groupId).
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_GROUP_COUNT_NO_RESPONSE_FILTER = QUERY_PERSON_DELIVERY_AUDIT_FILL_COUNT_NO_RESPONSE_FILTER
    .replace(AND_IN_GROUPS, " AND EXISTS(SELECT 1 FROM retrieve_members(:groupId) WHERE RECIPIENT_ID = ae.PERSON_ID AND PERSON_DELETED IS NOT TRUE)");

  /**
   * Keeps not-responded persons who are not among the non-deleted members returned by
   * retrieve_members(:groupIds).
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_GENERAL_COUNT_NO_RESPONSE_FILTER = QUERY_PERSON_DELIVERY_AUDIT_FILL_COUNT_NO_RESPONSE_FILTER
    .replace(AND_IN_GROUPS, " AND NOT EXISTS(SELECT 1 FROM retrieve_members(:groupIds) WHERE RECIPIENT_ID = ae.PERSON_ID AND PERSON_DELETED IS NOT TRUE)");

  /**
   * Keeps not-responded persons, with no group condition.
   */
  private static final String QUERY_PERSON_DELIVERY_AUDIT_GENERAL_COUNT_ONLY_NO_RESPONSE_FILTER = QUERY_PERSON_DELIVERY_AUDIT_FILL_COUNT_NO_RESPONSE_FILTER
    .replace(AND_IN_GROUPS, "");

  /**
   * Add the filter clauses to the query string.
   * @param query query string with placeholders
   * @param filter filtering parameters
   * @return final query string with query clause and filter clauses
   */
  public static String buildQueryString(String query, PersonDeliveryReportFilter filter) {

    filter = createDefaultFilterIfNull(filter);

    // Only the stream placeholders are filled here; this method does not append the clauses from
    // buildFilterClause.
    return NotificationStreamFilterUtil.buildPersonDeliveryQueryString(query, filter.getNotificationStreamFilter());
  }

  /**
   * Creates StringBuilder for filter clauses
   * @param filter filtering parameters
   * @return String Builder for filter clauses
   */
  public static StringBuilder buildFilterClause(PersonDeliveryReportFilter filter) {

    StringBuilder queryString = new StringBuilder();

    filter = createDefaultFilterIfNull(filter);

    // Any status other than DELIVERED goes through the :personDeliveryStatus parameter; DELIVERED
    // picks one of two literal clauses depending on isExcludeResponded.
    if (filter.getDeliveryStatus() != null) {
      if (filter.getDeliveryStatus() == PersonDeliveryStatus.DELIVERED) {
          if (filter.isExcludeResponded()) {
            queryString.append(DELIVERY_STATUS_DELIVERED_EXCLUDE_RESPONDED_FILTER);
          } else {
            queryString.append(DELIVERY_STATUS_DELIVERED_FILTER);
          }
      } else {
        queryString.append(DELIVERY_STATUS_FILTER);
      }
    }

    if (filter.getResponse() != null && !filter.getResponse().isEmpty()) {
      // Exactly one entry equal to 'No Response' selects the IS NULL clause; a list mixing it with
      // other values takes the IN clause, and every entry is bound there.
      if (filter.getResponse().size() == 1 && "No Response".equals(filter.getResponse().get(0))) {
       queryString.append(QUERY_PERSON_DELIVERY_AUDIT_NO_RESPONSE_FILTER);
      } else {
        queryString.append(QUERY_PERSON_DELIVERY_AUDIT_RESPONSE_FILTER);
      }
    }

    if (filter.getFillCountFilter() != null) {
      Long targetRecipientId = filter.getFillCountFilter().getTargetRecipientId();

      // A non-null countResponse takes precedence, and responded is examined only when
      // countResponse is null. Only responded == false adds a clause, so responded true or null
      // adds nothing. A target recipient picks the single-group variant over the general ones.
      if (filter.getFillCountFilter().getCountResponse() != null) {
        if (targetRecipientId != null) {
          queryString.append(QUERY_PERSON_DELIVERY_AUDIT_GROUP_COUNT_FILTER);
        } else {
          queryString.append(QUERY_PERSON_DELIVERY_AUDIT_GENERAL_COUNT_FILTER);
        }
      } else if (filter.getFillCountFilter().getResponded() != null
        && !filter.getFillCountFilter().getResponded()) {
        if (targetRecipientId != null) {
          queryString.append(QUERY_PERSON_DELIVERY_AUDIT_GROUP_COUNT_NO_RESPONSE_FILTER);
        } else {
          Set<Long> fillCountGroupIds = filter.getFillCountFilter().getFillCountGroupIds();
          // With no target, a non-empty group set excludes members of those groups; a null or
          // empty set drops the group test entirely.
          if (fillCountGroupIds != null && !fillCountGroupIds.isEmpty()) {
            queryString.append(QUERY_PERSON_DELIVERY_AUDIT_GENERAL_COUNT_NO_RESPONSE_FILTER);
          } else {
            queryString.append(QUERY_PERSON_DELIVERY_AUDIT_GENERAL_COUNT_ONLY_NO_RESPONSE_FILTER);
          }
        }
      }
    }


    return queryString;
  }

  /**
   * Sets parameters for filtering
   * @param filter filtering parameters
   * @param query query with from where clauses
   * @param session hibernate session
   * @return finalized Query
   */
  public static Query setFilterParameters(PersonDeliveryReportFilter filter, Query query, Session session) {

    filter = createDefaultFilterIfNull(filter);

    // Mirrors buildFilterClause: DELIVERED used literals, so only other statuses bind their enum
    // name.
    if (filter.getDeliveryStatus() != null && filter.getDeliveryStatus() != PersonDeliveryStatus.DELIVERED) {
      query.setParameter("personDeliveryStatus", filter.getDeliveryStatus().name());
    }

    // Binds :response exactly when buildFilterClause chose the IN clause, so a single 'No
    // Response' entry binds nothing.
    if (filter.getResponse() != null && !filter.getResponse().isEmpty() &&
        (filter.getResponse().size() > 1 || !"No Response".equals(filter.getResponse().get(0)))) {
      query.setParameterList("response", filter.getResponse());
    }

    // Delegates the :subscriptionDomainIds binding for the stream conditions that buildQueryString
    // filled in.
    if (filter.getNotificationStreamFilter() != null) {
      query = NotificationStreamFilterUtil.setFilterParameters(filter.getNotificationStreamFilter(), query);
    }

    if (filter.getFillCountFilter() != null) {
      Long targetRecipientId = filter.getFillCountFilter().getTargetRecipientId();
      if (filter.getFillCountFilter().getCountResponse() != null) {
        if (targetRecipientId != null) {
          query.setParameter("groupId", targetRecipientId);
        }

        // The flag becomes 'y' or 'n' to match the lower(IS_COUNT_RESPONSE) comparison; :groupId
        // is bound above only when the group variant was emitted.
        if (filter.getFillCountFilter().getCountResponse()) {
          query.setParameter("countResponse", "y");
        } else {
          query.setParameter("countResponse", "n");
        }
      } else if (filter.getFillCountFilter().getResponded() != null
                 && !filter.getFillCountFilter().getResponded()) {
        if (targetRecipientId != null) {
          // For the not-responded group variant, :groupId is bound as a one-element list, e.g.
          // target 42 gives [42].
          List<Long> groupId = new ArrayList<>();
          groupId.add(targetRecipientId);
          query.setParameter("groupId", groupId);
        } else {
          Set<Long> fillCountGroupIds = filter.getFillCountFilter().getFillCountGroupIds();

          if (fillCountGroupIds != null && !fillCountGroupIds.isEmpty()) {
           // The set is copied into a list for :groupIds; when it is null or empty, the
           // general-only clause was emitted and needs no parameter.
           query.setParameter("groupIds", new ArrayList<>(fillCountGroupIds));
          }
        }
      }
    }

    return query;
  }

  private static PersonDeliveryReportFilter createDefaultFilterIfNull(PersonDeliveryReportFilter filter) {
    if (filter == null) {
      filter = new PersonDeliveryReportFilter();
    }

    return filter;
  }
}
