/*
 * Reads and writes person notification records through Hibernate, using HQL strings that gain a
 * partition-prune condition whenever isPartitionPruneAvailable() reports true. Each prune variant
 * is derived from its base query when the class loads, by text replacement. The matching methods
 * bind the extra pnActivePrune parameter only under that same check, so the query text and its
 * bound parameters stay in step. The two paging methods run a count query first, clamp the
 * starting row to that count, fetch one page, and fill a PersonNotificationsPageImpl with the
 * rows, the total and a rounded-up page count. Other methods fetch by id, recipient, source
 * notification or process, or test for the DELINKED state.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.PersonNotificationsPage;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.person.PersonNotificationState;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;

/**
 * Data management system for PersonNotification objects.  Uses Hibernate
 * to roll up SQL.
 */
public class PersonNotificationDAOImpl extends RecipientSearchDAOImpl
        implements PersonNotificationDAO {

    /**
     * Logger
     */
    private LogProxy logProxy = new LogProxy( getClass() );

    /**
     * Uses a positional '?' parameter, which getNotifications binds at index 0; it matches every
     * notification for the recipient, whatever its state or active flag.
     */
    private final static String QUERY_PERSON_NOTIFICATIONS =
            "from com.mitebex.apex.model.notifications.person." +
            "PersonNotificationImpl as p where p.recipient = ?";

    private final static String QUERY_PERSON_NOTIFICATIONS_FOR_SOURCE =
            "from com.mitebex.apex.model.notifications.person." +
                    "PersonNotificationImpl as p" +
                    " where p.sourceNotification = :sourceNotification";

    /**
     * Returns only ids, made distinct and sorted by id. getActiveNotificationIds appends a further
     * ordering after "order by pn.id", so this constant must keep ending with that clause.
     */
    private static final String QUERY_PERSON_ACTIVE_NOTIFICATION_IDS =
            "select distinct pn.id " +
                    " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn " +
                    "  where " +
                    "   pn.recipient.id = :recipientId " +
                    "   and pn.state in (:activeStates) " +
                    " order by pn.id ";


    /**
     * Built by String.replace on the exact recipient condition text, so if that wording changes in
     * the base query, nothing is replaced and the prune condition is quietly left out. The added
     * condition keeps ids greater than what part_prune.pk returns for the table name bound to
     * pnActivePrune.
     */
    private static final String QUERY_PERSON_ACTIVE_NOTIFICATION_IDS_USE_PRUNE =
            QUERY_PERSON_ACTIVE_NOTIFICATION_IDS.
                    replace( "pn.recipient.id = :recipientId", 
                    "pn.recipient.id = :recipientId " +
                    " and pn.id > part_prune.pk(:pnActivePrune)" );

    /**
     * Besides being in an active state, a row must have its active flag set to 'Y'; the newest
     * creation date comes first.
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT =
            " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn " +
                    " where " +
                    "   pn.recipient = :recipient and pn.active = 'Y' and " +
                    "   pn.state in (:activeStates) " +
		    " order by pn.creationDate desc ";
    
    /**
     * Same replace technique as above; the search text must match the base query character for
     * character, including the single spaces around '='.
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE =
            QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT.
                    replace( "pn.recipient = :recipient",
                    "pn.recipient = :recipient and " +
                    "pn.id > part_prune.pk(:pnActivePrune)" );

    //this query is to help find the total number of 'unread' notifications for a person
    private static final String COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT =
            "select count(distinct pn.id) " +
                    " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn " +
                    " where " +
                    "   pn.recipient = :recipient and pn.active = 'Y' and " +
                    "   pn.state in (:activeStates) ";

    /**
     * Keeps the content query's where clause with no ordering, so the total used for paging counts
     * the same rows the page query can return.
     */
    private static final String COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE =
            COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT.
                    replace( "pn.recipient = :recipient",
                    "pn.recipient = :recipient and " +
                    "pn.id > part_prune.pk(:pnActivePrune)" );

    /**
     * Finds Person Notification for a delinked state 
     */
    private static final String SELECT_DELINKED_PERSON_NOTIFICATION =
            "select count(n) from com.mitebex.apex.model.notifications.person." +
                    "PersonNotificationImpl as n where n.id = :notificationId  " +
                    " and n.state = 'DELINKED' ";

    /**
     * Default constructor.
     */
    public PersonNotificationDAOImpl() {
    }

    // inherit javadoc.
    public PersonNotification getNotification( long notificationId ) {
        // HibernateTemplate.get returns null, rather than throwing, when no row has this id.
        return (PersonNotification) getHibernateTemplate().get(
                PersonNotificationImpl.class,
                notificationId );
    }

    // inherit javadoc.
    public void saveOrUpdateNotification( PersonNotification n ) {
        // Hibernate chooses insert or update from the state of n's identifier.
        getHibernateTemplate().saveOrUpdate( n );
    }

    // inherit javadoc
    @SuppressWarnings("unchecked")
    public List<Long> getActiveNotificationIds( long personId, ResponseOrder order ) {
        Query query;
        String strQuery = QUERY_PERSON_ACTIVE_NOTIFICATION_IDS;

        // The same check at the binding step below must agree with this choice, or Hibernate fails
        // on an unbound or unknown named parameter.
        if ( isPartitionPruneAvailable() ) {
                strQuery = QUERY_PERSON_ACTIVE_NOTIFICATION_IDS_USE_PRUNE;
        }

        // The order's string form is appended directly after "order by pn.id", so it must render
        // as text that is valid HQL in that position.
        query =
            getSession().createQuery(strQuery + order);
        query.setLong( "recipientId", personId );
        // setParameterList expands the active states into the IN list.
        query.setParameterList( "activeStates", PersonNotificationState.getActiveStates() );
        if ( isPartitionPruneAvailable() ) {
            query.setParameter( "pnActivePrune", getTableName( PersonNotificationImpl.class ) );
        }

        // The select projects pn.id alone, so each element is a Long, not an entity.
        return (List<Long>)query.list();
    }

    // inherit javadoc.
    @SuppressWarnings("unchecked")
    public List<PersonNotification> getNotifications( Person person ) {
        // A null recipient is rejected with a logged message before any query runs.
        if ( person == null ) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                            LogMessages.INVALID_NOTI_RECIP,
                            new Object[] {} ) );
        }

        Query query = getSession().createQuery( QUERY_PERSON_NOTIFICATIONS );
        // Index 0 binds the single '?' in QUERY_PERSON_NOTIFICATIONS.
        query.setParameter( 0, person );
        return query.list();
    }

    // inherit javadoc.
    @SuppressWarnings("unchecked")
    public List<PersonNotification> getActiveNotifications( Person person ) {
        if ( person == null ) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                            LogMessages.INVALID_NOTI_RECIP,
                            new Object[] {} ) );
        }
        // Pruned text is chosen the same way as in getActiveNotificationIds; rows come back newest
        // first.
        String strQuery = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;

        if ( isPartitionPruneAvailable() ) {
            strQuery = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
        }

        Query query = getSession().createQuery( strQuery );
        query.setParameter( "recipient", person );
        query.setParameterList( "activeStates",
                PersonNotificationState.getActiveStates() );
        if ( isPartitionPruneAvailable() ) {
            query.setParameter( "pnActivePrune", getTableName( PersonNotificationImpl.class ) );
        }
        return query.list();
    }

    /**
     * Finds a page of person notifications matching the given criteria,
     * optionally limited to the given coverage group.
     *
     * @param criteria the search criteria; must not be empty
     * @param coverage the group whose notifications are searched, or null
     * @param paginationSettings page number, page size and sort direction
     * @param entityNames entity names keyed by notification type
     * @return the requested page of person notifications
     */
    @SuppressWarnings("unchecked")
    public PersonNotificationsPage findPersonNotifications( SearchCriteria criteria,
                                                            Group coverage,
                                                            PaginationSettings paginationSettings,
                                                            Map<String, String> entityNames ) {

        final int pageNumber = paginationSettings.getCurrentPageNumber();
        final int pageSize = paginationSettings.getDisplayListSize();
        // Zero-based offset of the page's first row; for example, page 3 with 10 rows per page
        // starts at row 20.
        int firstRecord = ( pageNumber - 1 ) * pageSize;
        // A null or empty criteria set is reported as not found, not as an invalid argument.
        if ( criteria == null || criteria.isEmpty() ) {
            throw new TelviRoNotFoundException(
                    getLogProxy().logString( LogMessages.INVALID_CRI, new Object[] {} ) );
        }
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        // The FROM text below declares the alias person_ntfn, the same name given to the helper
        // here; the prune criteria also refer to person_ntfn.id.
        queryUtil.setUseAlias( false );
        queryUtil.setEntityName( "person_ntfn" );
        // Entity names come from the caller's map under PersonNotification, TeamNotification and
        // GroupNotification; "WHERE 1=1" gives later conditions a where clause to follow.
        StringBuilder sb = new StringBuilder( "FROM " )
                .append( entityNames.get( "PersonNotification" ) )
                .append( " as person_ntfn WHERE 1=1 " );
        queryUtil.setQueryString( sb.toString() );
        queryUtil.setHibernateSession( getSession() );
        if ( coverage != null ) {
            String teamNTFNEntityName = entityNames.get( "TeamNotification" );
            String groupNTFNEntityName = entityNames.get( "GroupNotification" );
            // Keeps person notifications whose parent team notification has a parent group
            // notification addressed to coverage. The gn alias declared here is the one the group
            // prune criteria use.
            queryUtil.and( new StringBuilder( " person_ntfn.parent IN (select tn from " ).append( teamNTFNEntityName ).append( " tn " )
                    .append( " where tn.parent IN (select gn from " ).append( groupNTFNEntityName ).append( " gn " )
                    .append( " where gn.recipient = :coverage) ) " ).toString() );
        }
        
        // add partiton query to the SearchCriteria object
        if ( isPartitionPruneAvailable() ) {
            // Must run before queryUtil.and(criteria), because it adds criteria to the same
            // SearchCriteria object that is then turned into conditions.
            addPartitionPruneForFindPersonNotifications( criteria, coverage );
        }
        queryUtil.and( criteria );
        // The count query is built before orderBy. Coverage is bound on it and on the page query
        // separately, since each is its own Query.
        Query countQuery = queryUtil.getCountQuery();
        if ( coverage != null ) {
            countQuery.setParameter( "coverage", coverage );
        }
        // Total matches across all pages; it is used both to clamp the offset and to count pages.
        Integer size = ( (Long) countQuery.uniqueResult() ).intValue();
        // A start past the end is moved to the end: with 15 matches, page 3 of size 10 would start
        // at 20, is clamped to 15, and returns an empty list.
        if ( firstRecord > size ) {
            firstRecord = size;
        }
        List<String> columnsToOrder = new ArrayList<String>();
        columnsToOrder.add( "creationDate" );
        // Stays true unless the label is exactly REVERSE; a null label keeps the default.
        boolean order = true;
        // By default sort the result
        if ( null != paginationSettings.getSortDirectionLabel() &&
                paginationSettings.getSortDirectionLabel().equals( "REVERSE" ) ) {
            order = false;
        }
        queryUtil.orderBy( columnsToOrder, order );
        Query query = queryUtil.getQuery();
        if ( coverage != null ) {
            query.setParameter( "coverage", coverage );
        }
        // A page size of zero or less sets no limit, so every row from the offset onward is
        // returned.
        if ( pageSize > 0 ) {
            query.setMaxResults( pageSize );
        }
        if ( firstRecord > 0 ) {
            query.setFirstResult( firstRecord );
        }
        List<PersonNotification> results = query.list();
        PersonNotificationsPage page = new PersonNotificationsPageImpl();
        page.setAlerts( results );
        // Rounds up: 25 matches at 10 per page give 2 from integer division plus 1 for the
        // remainder, so 3 pages. With a page size of 0, all rows form one page, or no pages when
        // nothing matches.
        int numberOfPages = pageSize != 0 ? size / pageSize : ( size > 0 ? 1 : 0 );
        if ( pageSize != 0 && size % pageSize > 0 ) {
            numberOfPages = numberOfPages + 1;
        }
        page.setNumberOfPages( numberOfPages );
        page.setNumberOfAlerts( size );
        return page;
    }

    /**
     * This method add partition prune search criteria for Person Notfications
     * @param criteria
     * @param group
     * @return the number of prune criteria added
     */
    int addPartitionPruneForFindPersonNotifications( SearchCriteria criteria, Group group ) {
            // Prune criteria are collected here and added only after the loop, so the loop never
            // changes the collection it is iterating.
            List<SearchCriterion> pruneCriteria = new ArrayList<SearchCriterion>();

            for ( SearchCriterion criterion : criteria.getSearchCriterion() ) {
                    // add prune if criteria object contains Notification creation date with > condition
                    if ( criterion.getSearchFieldName().equals( "creationDate" ) && criterion.getOperator() == SearchType.GREATER_THAN ) {
                            // A creationDate lower bound becomes a prune on person_ntfn.id,
                            // derived from that date and the table name; the criterion value must
                            // be a Date, or the cast fails.
                            pruneGreaterThan( pruneCriteria, (Date) criterion.getValue(), "person_ntfn.id", getTableName( PersonNotificationImpl.class ) );
                            if ( group != null ) {
                                    // When coverage is given, the group notification table in the
                                    // coverage subquery gets the same bound on gn.id.
                                    pruneGreaterThan( pruneCriteria, (Date) criterion.getValue(), "gn.id", getTableName( GroupNotificationImpl.class ) );
                            }

                    }
                    // add prune if criteria object contains Notification creation date with < condition
                    if ( criterion.getSearchFieldName().equals( "creationDate" ) && criterion.getOperator() == SearchType.LESS_THAN ) {
                            // Upper bounds are mirrored through pruneLessThan on the same one or
                            // two ids.
                            pruneLessThan( pruneCriteria, (Date) criterion.getValue(), "person_ntfn.id", getTableName( PersonNotificationImpl.class ) );
                            if ( group != null ) {
                                    pruneLessThan( pruneCriteria, (Date) criterion.getValue(), "gn.id", getTableName( GroupNotificationImpl.class ) );
                            }
                    }
            }
            for ( SearchCriterion criterion : pruneCriteria ) {
                    criteria.addSearchCriterion( criterion );
            }

            // Criteria other than creationDate with GREATER_THAN or LESS_THAN add nothing, so the
            // result can be 0.
            return pruneCriteria.size();
    }

    // inherit javadoc
    public List<String> getRelatedPersons( TelviRoProcess process ) {
        // The where test on sn.process.id drops rows that have no source notification despite the
        // outer join. There is no distinct, so a name appears once per matching notification.
        return getHibernateTemplate().find(
                "select r.targetName from " +
                        "com.mitebex.apex.model.notifications.person.PersonNotificationImpl as p " +
                        "left outer join p.recipient as r " +
                        "left outer join p.sourceNotification as sn where sn.process.id = ?",
                Long.valueOf( process.getId() ) );
    }

    /**
     * Get all 'active' Person Notifications for a given Person with pagination
     */
    @SuppressWarnings("unchecked")
    public PersonNotificationsPage getActiveNotifications( Person person, int pageNumber, int pageSize ) {
        // Same offset rule as findPersonNotifications: page 2 of size 10 starts at row 10.
        int firstRecord = ( pageNumber - 1 ) * pageSize;
        String strQuery = COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT;

        if ( isPartitionPruneAvailable() ) {
                strQuery = COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
        }

        // Shares the content query's filters so that the count and the page agree.
        Query countQuery = getSession().createQuery( strQuery );
        countQuery.setParameter( "recipient", person );
        countQuery.setParameterList( "activeStates",
                PersonNotificationState.getActiveStates() );
        if ( isPartitionPruneAvailable() ) {
                countQuery.setParameter( "pnActivePrune", getTableName( PersonNotificationImpl.class ) );
        }

        int size = ( (Long) countQuery.uniqueResult() ).intValue();
        // Clamped as in findPersonNotifications, so a page beyond the last returns an empty list.
        if ( firstRecord > size ) {
            firstRecord = size;
        }

        // strQuery is reused for the page query, and pruning is chosen again by the same check.
        strQuery = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;

        if ( isPartitionPruneAvailable() ) {
                strQuery = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
        }

        Query query =
                getSession().createQuery(strQuery);
        query.setParameter( "recipient", person );
        query.setParameterList( "activeStates",
                PersonNotificationState.getActiveStates() );
        if ( isPartitionPruneAvailable() ) {
                query.setParameter( "pnActivePrune", getTableName( PersonNotificationImpl.class ) );
        }

        if ( pageSize > 0 ) {
            query.setMaxResults( pageSize );
        }
        if ( firstRecord > 0 ) {
            query.setFirstResult( firstRecord );
        }
        List<PersonNotification> results = query.list();
        PersonNotificationsPage page = new PersonNotificationsPageImpl();
        page.setAlerts( results );
        // Same rounding up as findPersonNotifications: 21 rows at 10 per page give 3 pages.
        int numberOfPages = pageSize != 0 ? size / pageSize : ( size > 0 ? 1 : 0 );
        if ( pageSize != 0 && size % pageSize > 0 ) {
            numberOfPages = numberOfPages + 1;
        }
        page.setNumberOfPages( numberOfPages );
        page.setNumberOfAlerts( size );
        return page;

    }

    /**
     * Mutable holder filled by the two paging methods; as a non-static inner class, each instance
     * keeps a reference to the DAO that created it.
     */
    public class PersonNotificationsPageImpl implements PersonNotificationsPage {

        /**
         * Holds only the rows of the current page, while totalAlerts holds the count across all
         * pages.
         */
        List<PersonNotification> alerts;
        int numberOfPages;
        int totalAlerts;

        public List<PersonNotification> getAlerts() {
            return alerts;
        }

        public void setAlerts( List<PersonNotification> alerts ) {
            this.alerts = alerts;
        }

        public int getNumberOfPages() {
            return numberOfPages;
        }

        public void setNumberOfPages( int numberOfPages ) {
            this.numberOfPages = numberOfPages;
        }

        public int getNumberOfAlerts() {
            return totalAlerts;
        }

        public void setNumberOfAlerts( int totalAlerts ) {
            this.totalAlerts = totalAlerts;
        }

    }

    /**
     * This method will be used to retrieve all the Person Notifications associated
     * with a Source Notification
     *
     * @param sourceNotification Source notification
     * @return All the person notifications originating from the source notification
     */
    @SuppressWarnings("unchecked")
    public Set<PersonNotification> getAllPersonNotifications( SourceNotification sourceNotification ) {
        // Results are copied into a HashSet, so entries equal under PersonNotification's equals
        // collapse into one, and no match gives an empty, non-null set.
        Set<PersonNotification> personNotifications = new HashSet<PersonNotification>();
        Query query = getSession().createQuery( QUERY_PERSON_NOTIFICATIONS_FOR_SOURCE );
        query.setParameter( "sourceNotification", sourceNotification );
        List<PersonNotification> personNotificationList = query.list();
        if ( personNotificationList != null && !personNotificationList.isEmpty() ) {
            personNotifications.addAll( personNotificationList );
        }
        return personNotifications;
    }

    /**
     * Determines if a person notification exists in the delinked
     * state.
     *
     * @param notificationId The ID of the notification to lookup.
     * @return TRUE if the notification exists and is in the delinked state,
     *         FALSE otherwise.
     */
    public boolean isDelinked( final long notificationId ) {
        Query query = getSession().createQuery( SELECT_DELINKED_PERSON_NOTIFICATION );
        query.setParameter( "notificationId", Long.valueOf( notificationId ) );

        // The count query yields a single Long.
        Long result = (Long) query.uniqueResult();

        // A count of one or more means a row with this id exists in state DELINKED; a null count
        // is treated as false.
        if ( ( result != null ) && ( result >= 1L ) ) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Retrieves the log proxy of this DAO.
     *
     * @return The configured log proxy.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

}
