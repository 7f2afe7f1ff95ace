/*
 * Builds and runs Hibernate queries that return pages of events, pages of related subscriptions,
 * ids of updated device notifications and active person notifications. The static initializer
 * fills every query text and the STRINGS fragment table through decode, so each method depends on
 * that block having run. Both paging methods run a count query first and then a list query, and
 * they bind the same parameters to both in the same order. The page count comes from the count
 * query, and the rows come back wrapped in EventsPageImpl or the inherited SubscriptionsPageImpl.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.EventDAO.EventsPage;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SoapEventDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil.HibernateQueryParameter;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationState;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

/**
 * Data access object for events, subscriptions and person notifications.
 * 
 */
public class SoapEventDAOImpl extends EventDAOImpl implements SoapEventDAO
{
    /*
     * Gets the PersonNotifications for a person that are in an active state
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;

    /**
     * Chosen by getActivePersonNotifications when both the domain and the incident id are empty.
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN;

    /*
     * Same as above, but the notification also has to match the given incident id
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID;

    /**
     * Chosen when an incident id is given but the domain is empty.
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN;

    /**
     * This query and the one below are each run by getUpdatedDeviceNotifications, and their
     * results are merged into one set.
     */
    private static final String QUERY_UPDATED_DEVICE_NTFN;

    private static final String QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN;

    private static final String QUERY_NTFN_AUDIT_EVENTS_BY_DATE;

    /**
     * Set as the builder's entity name in every event branch except the one with a negative
     * recipient and no dates, and used as the prefix of the date-range clause through
     * getEntityName.
     */
    private static final String QUERY_EVENTS_BY_RECIPIENT_ENTITY;

    private static final String QUERY_EVENT_DOMAIN_INCLUDE;
    private static final String QUERY_ORDER_INCLUDE;
    private static final String QUERY_INCIDENT_ID_INCLUDE;
    /**
     * Default sort property for event pages, always paired with descending order when no property
     * is given.
     */
    private static final String CREATION_DATE;

    private static final String QUERY_BASE;

    /**
     * Base list query for related subscriptions, and below it the count query that must accept the
     * same positional parameters; the DISTINCT pair replaces both when forDelegates is true.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;

    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;

    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;

    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;

    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;

    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;

    /**
     * Template with two MessageFormat slots: {0} gets the any-value text and {1} gets the
     * concatenated per-value subqueries.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH;

    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE;

    /**
     * Template whose {0} slot receives the database-specific match clause; each copy consumes four
     * positional parameters.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE;

    /**
     * Match clause used unless isDB2 reports a DB2 product name, in which case the DB2 variant
     * below is used.
     */
    private static final String GENERIC_QUERY_MATCH_PREDICATE_VALUE;

    private static final String DB2_QUERY_MATCH_PREDICATE_VALUE;

    @Override
    public EventsPage getPageOfEventsByDate( long incidentId, List<SearchCriterion> searchCriteria,
                    final List<Date> searchDateRange, String orderByProperty, boolean ascendingOrder, int currentPageNumber, int displayListSize,
                    Map<String, String> aliases )
    {
        // Passing recipientId -1 and null dates routes the call into the branch with no recipient
        // and no dates, so only the criteria, the date range and the incident id filter the
        // events.
        return getPageOfEventsByRecipientAndCriteria( incidentId, -1, searchCriteria, searchDateRange, orderByProperty, ascendingOrder,
                        currentPageNumber, displayListSize, null, aliases );
    }

    /**
     * @see com.mitebex.apex.dao.EventDAO#getPageOfEventsByRecipientAndCriteria(long, long,
     *      java.util.List, java.util.List, java.lang.String, boolean, int, int, java.util.List,
     *      java.util.Map)
     */
    @Override
    public EventsPage getPageOfEventsByRecipientAndCriteria( final long incidentId, final long recipientId, List<SearchCriterion> searchCriteria,
                    final List<Date> searchDateRange, String orderByProperty, boolean ascendingOrder, int currentPageNumber, int displayListSize,
                    List<Date> eventDatesToSearch, Map<String, String> aliases )
    {
        // Assembles one TelviRoQueryBuilder, derives a count query and a paged list query from it,
        // binds the date parameters to each separately, and drops events that have no commodity.
        // Every loop over eventDatesToSearch uses the same numbering, so the clauses, the count
        // bindings and the list bindings line up.
        List<Event> events;
        TelviRoQueryBuilder query = new TelviRoQueryBuilder();
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
        // Starts from a fixed fragment and gains one numbered fragment for each usable date; the
        // final text is spliced into the query string only when addDateQueries is true.
        String eventDateString = STRINGS[10];
        boolean addDateQueries = false;

        if( (eventDatesToSearch != null) )
        {
            // count grows for every element, null ones included, so the numbers follow list
            // positions: for dates [d1, null, d3] the fragments use 1 and 3, and the later clause
            // and binding loops also use 1 and 3.
            int count = 1;
            Iterator itr = eventDatesToSearch.iterator();
            while( itr.hasNext() )
            {
                Date date = (Date) itr.next();
                if( (date != null) && (!StringUtility.isEmptyString( date.toString() )) )
                {
                    eventDateString = eventDateString.concat( STRINGS[7] + count + " " );
                    addDateQueries = true;
                }
                count++;
            }
        }

        // Four branches. A negative recipientId means no recipient filter, and addDateQueries
        // tells whether any usable date was seen.
        if( (recipientId < 0) && addDateQueries )
        {
            query.setEntityName( QUERY_EVENTS_BY_RECIPIENT_ENTITY );
            query.setUseAlias( false );
            query.setSelectDistinct( true );
            // The two recipient cases look up different alias keys, so the aliases map must hold
            // the key for whichever branch runs.
            String subscription = aliases.get( STRINGS[26] );
            query.setQueryString( STRINGS[11] + subscription + STRINGS[1] + eventDateString + STRINGS[31] );
            query.setHibernateSession( session );
        }
        else if( addDateQueries )
        {
            query.setEntityName( QUERY_EVENTS_BY_RECIPIENT_ENTITY );
            query.setUseAlias( false );
            query.setSelectDistinct( true );
            query.setHibernateSession( session );

            query.setIncludeSelect( true );
            String subscription = aliases.get( STRINGS[22] );
            query.setQueryString( STRINGS[11] + subscription + STRINGS[9] + STRINGS[2] + eventDateString + STRINGS[14] );
            // The recipient filter is a bound EQUALS parameter and exists only in the branches
            // where recipientId is not negative.
            HibernateQueryParameter hibernateQueryParameter = new HibernateQueryParameter( STRINGS[33] );
            hibernateQueryParameter.setOperator( SearchType.EQUALS );
            hibernateQueryParameter.setValue( recipientId );
            query.addParameter( hibernateQueryParameter );
        }
        else if( recipientId < 0 )
        {
            // This branch sets neither entity name nor alias nor distinct options, so it keeps the
            // builder's defaults.
            String subscription = aliases.get( STRINGS[26] );
            query.setQueryString( STRINGS[11] + subscription + STRINGS[13] );
            query.setHibernateSession( session );
        }
        else
        {
            query.setEntityName( QUERY_EVENTS_BY_RECIPIENT_ENTITY );
            query.setUseAlias( false );
            query.setHibernateSession( session );
            query.setIncludeSelect( true );
            query.setSelectDistinct( true );
            String subscription = aliases.get( STRINGS[22] );
            query.setQueryString( STRINGS[11] + subscription + STRINGS[9] + STRINGS[2] + STRINGS[14] );
            HibernateQueryParameter hibernateQueryParameter = new HibernateQueryParameter( STRINGS[33] );
            hibernateQueryParameter.setOperator( SearchType.EQUALS );
            hibernateQueryParameter.setValue( recipientId );
            query.addParameter( hibernateQueryParameter );
        }

        // Each criterion is ANDed in list order; a null list adds nothing.
        if( searchCriteria != null )
        {
            for( SearchCriterion criterion : searchCriteria )
            {
                query.and( criterion );
            }
        }

        // The range is applied only when it has exactly two entries; its start and end are named
        // parameters bound later as UTC timestamps.
        if( (searchDateRange != null) && (searchDateRange.size() == 2) )
        {
            String dateCreation = aliases.get( STRINGS[15] );
            query.and( " " + query.getEntityName() + STRINGS[12] + STRINGS[4] + dateCreation + STRINGS[16] + STRINGS[20] + STRINGS[5]
                            + STRINGS[8] );
        }

        if( addDateQueries )
        {
            int count = 1;
            Iterator itr = eventDatesToSearch.iterator();
            while( itr.hasNext() )
            {
                Date date = (Date) itr.next();
                if( (date != null) && (!StringUtility.isEmptyString( date.toString() )) )
                {
                    // One clause per usable date, reusing the positional number so it matches the
                    // fragment added to eventDateString above.
                    query.and( STRINGS[3] + count + STRINGS[28] + STRINGS[32] + STRINGS[23] + STRINGS[25] + STRINGS[30]
                                    + count + STRINGS[29] + STRINGS[19] + STRINGS[27] + count + STRINGS[24] + count + STRINGS[6] );
                }
                count++;
            }
        }

        // Incident ids of zero or below mean no incident filter; a positive id is appended as
        // literal text and not as a parameter.
        if( incidentId > 0 )
        {
            query.and( STRINGS[21] + incidentId );
        }

        // The count query is taken before ordering and paging are set, so it counts every matching
        // row.
        org.hibernate.Query countQuery = query.getCountQuery();
        if( (searchDateRange != null) && (searchDateRange.size() == 2) )
        {
            // The count and list queries are separate Query objects, so each needs its own
            // bindings; these exact steps are repeated for the list query further down.
            countQuery.setParameter( STRINGS[0], searchDateRange.get( 0 ), Hibernate.custom( TimestampUTCUserType.class ) );
            countQuery.setParameter( STRINGS[17], searchDateRange.get( 1 ), Hibernate.custom( TimestampUTCUserType.class ) );
        }

        if( addDateQueries )
        {
            int count = 1;
            Iterator itr = eventDatesToSearch.iterator();
            while( itr.hasNext() )
            {
                Date date = (Date) itr.next();
                if( (date != null) && (!StringUtility.isEmptyString( date.toString() )) )
                {
                    countQuery.setParameter( STRINGS[18] + count, date.toString() );
                }
                count++;
            }
        }

        // uniqueResult returns a Long, which is narrowed to int here.
        Integer numberOfResults = ((Long) countQuery.uniqueResult()).intValue();// uniqueResult returns a Long so must
        // convert it to an Integer

        if( numberOfResults == null )
        {
            return new EventsPageImpl();
        }

        // Defaults: a page size of 10 and page 1 when the caller passes zero or less.
        if( displayListSize <= 0 )
        {
            displayListSize = 10;
        }

        if( currentPageNumber < 1 )
        {
            currentPageNumber = 1;
        }

        // A page past the end moves to the last page: with 25 results, a size of 10 and page 5, 25
        // <= 40 gives page 25/10+1 = 3 and a start of 20.
        if( numberOfResults <= (displayListSize * (currentPageNumber - 1)) )
        {
            currentPageNumber = Integer.valueOf( numberOfResults / displayListSize ) + 1;
        }

        int startResult = displayListSize * (currentPageNumber - 1);

        // With no sort property, sorting is by creation date, newest first, and the caller's
        // ascendingOrder is ignored.
        if( (orderByProperty == null) || ("".equals( orderByProperty )) )
        {
            orderByProperty = CREATION_DATE;
            ascendingOrder = false;
        }

        Order sortCriterion;

        if( ascendingOrder )
        {
            sortCriterion = Order.asc( orderByProperty );
        }
        else
        {
            sortCriterion = Order.desc( orderByProperty );
        }
        query.orderBy( sortCriterion );

        query.setMaxResults( displayListSize );

        query.setFirstResult( startResult );
        org.hibernate.Query eventsQuery = query.getQuery();
        if( (searchDateRange != null) && (searchDateRange.size() == 2) )
        {
            eventsQuery.setParameter( STRINGS[0], searchDateRange.get( 0 ), Hibernate.custom( TimestampUTCUserType.class ) );
            eventsQuery.setParameter( STRINGS[17], searchDateRange.get( 1 ), Hibernate.custom( TimestampUTCUserType.class ) );
        }
        if( addDateQueries )
        {
            int count = 1;
            Iterator itr = eventDatesToSearch.iterator();
            while( itr.hasNext() )
            {
                Date date = (Date) itr.next();
                if( (date != null) && (!StringUtility.isEmptyString( date.toString() )) )
                {
                    eventsQuery.setParameter( STRINGS[18] + count, date.toString() );
                }
                count++;
            }
        }

        // Events without a commodity are left out and evicted from the session, so they are no
        // longer tracked there. The returned list can then hold fewer than displayListSize events,
        // while the page count still counts them.
        events = eventsQuery.list();
        List<Event> eventsToSend = new ArrayList<Event>();
        for( Event e : events )
        {
            if( e.hasEventCommodity() )
            {
                eventsToSend.add( e );
            }
            else
            {
                session.evict( e );
            }
        }
        EventsPage page = new EventsPageImpl();
        page.setEvents( eventsToSend );
        // Page count rounds up: 25 results at 10 per page give 2 pages plus 1 for the remainder,
        // so 3.
        if( (numberOfResults % displayListSize) > 0 )
        {
            page.setNumberOfPages( (numberOfResults / displayListSize) + 1 );
        }
        else
        {
            page.setNumberOfPages( numberOfResults / displayListSize );
        }
        return page;
    }

    @Override
    public SubscriptionsPage getPageOfRelatedSubscriptionsAnyMatch( SubscriptionDomain domain, HashMap<String, List<String>> predicateFilter,
                    PaginationSettings paginationSettings, List<Recipient> fromRecipients, List<Person> fromSubscribers, boolean forDelegates )
    {
        // The offset comes from a 1-based page: page 3 of size 20 starts at 40. Page 1 or below
        // gives 0 or less, and then setFirstResult is never called.
        int pageNumber = paginationSettings.getCurrentPageNumber();
        int pageSize = paginationSettings.getDisplayListSize();
        int positionOfFirstResult = (pageNumber - 1) * pageSize;

        // The domain's predicates set the order of the predicate clauses; filter keys that match
        // no predicate name are ignored.
        Collection<Predicate> predicates = domain.getPredicates();

        String queryStr = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
        String countQueryStr = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;

        if( forDelegates )
        {
            queryStr = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
            countQueryStr = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
        }

        // Positional parameters are collected in exactly the order their clauses are appended,
        // starting with the domain at index 0, and the same list feeds both the count and the list
        // query.
        List<Object> argumentList = new ArrayList<Object>();
        argumentList.add( domain );

        // Add a query clause for each passed subscriber
        if( fromSubscribers != null )
        {
            for( Person from : fromSubscribers )
            {
                // One clause and one parameter per subscriber, then the same for each recipient,
                // so n subscribers add n placeholders.
                queryStr += STRINGS[46];
                countQueryStr += STRINGS[46];
                argumentList.add( from );
            }
        }

        // Add a query clause for each passed recipient
        if( fromRecipients != null )
        {
            for( Recipient from : fromRecipients )
            {
                queryStr += STRINGS[39];
                countQueryStr += STRINGS[39];
                argumentList.add( from );
            }
        }

        // predicateFilter must not be null, because isEmpty is called on it directly.
        if( !predicateFilter.isEmpty() )
        {
            String clause = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
            if( isDB2() )
            {
                clause = DB2_QUERY_MATCH_PREDICATE_VALUE;
            }
            queryStr += STRINGS[47];
            countQueryStr += STRINGS[47];

            // paramCount adds the STRINGS[45] separator only between predicate blocks, never
            // before the first one.
            int paramCount = 0;
            for( Predicate predicate : predicates )
            {
                String predicateLabel = predicate.getName();
                List<String> values = predicateFilter.get( predicateLabel );
                if( values == null )
                {
                    continue;
                }

                if( paramCount > 0 )
                {
                    queryStr += STRINGS[45];
                    countQueryStr += STRINGS[45];
                }

                // The label is added once for each predicate, then four more arguments for each
                // value: a predicate with 2 values adds 1 + 8 = 9 parameters.
                argumentList.add( predicateLabel );

                // (subquery): expands query to add a subquery clause for each value in the list
                String subqueries = "";
                for( String value : values )
                {
                    // The same clause text fills the value template once per value, and the four
                    // arguments below match that copy's placeholders in order.
                    subqueries += MessageFormat.format( QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, clause );
                    argumentList.add( predicateLabel );
                    argumentList.add( value );
                    argumentList.add( predicateLabel );
                    argumentList.add( value );
                }

                // The same fragment goes into both queries so that their placeholder counts and
                // order stay identical.
                queryStr += MessageFormat.format( QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH,
                                QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, subqueries );

                countQueryStr += MessageFormat.format( QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH,
                                QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, subqueries );
                paramCount++;
            }
            // Close the clause
            queryStr += STRINGS[8];
            countQueryStr += STRINGS[8];
        }

        // Query and Return list of Subscriptions OR Count
        Query countQuery = this.getSession().createQuery( countQueryStr );

        // Set the parameters into the query
        int count = 0;
        // Hibernate positional parameters are bound from index 0 in list order.
        for( Object next : argumentList )
        {
            countQuery.setParameter( count++, next );
        }

        // This will be a list of 1 which contains the number of records
        Integer rowCount = 0; // intialize for compiler warning
        // A single return type lets uniqueResult give the count; with more than one, the first
        // list row is taken as the count.
        if( countQuery.getReturnTypes().length == 1 )
        {
            rowCount = ((Long) countQuery.uniqueResult()).intValue();
        }
        else
        {
            rowCount = ((Long) countQuery.list().get( 0 )).intValue();
        }

        // How many records to start with
        if( positionOfFirstResult > rowCount )
        {
            positionOfFirstResult = rowCount;
        }

        // Apply the same query as the count, but get the whole records
        Query listQuery;

        // Ordering goes only on the list query and never when forDelegates is true. The
        // comparator's class picks the sort column, and a comparator class that is not recognised
        // sorts like the name comparator.
        Comparator comparator = paginationSettings.getComparator();
        if( (!(comparator == null)) && !forDelegates )
        {
            if( comparator.getClass().equals( SubscriptionImpl.getSubscriptionNameComparator().getClass() ) )
            {
                queryStr += STRINGS[42];
            }
            else if( comparator.getClass().equals( SubscriptionImpl.getSubscriptionDomainComparator().getClass() ) )
            {
                queryStr += STRINGS[44];
            }
            else
            {
                queryStr += STRINGS[42];
            }

            // The direction label is compared with the fixed STRINGS[41] text; any other label,
            // null included, takes the other suffix.
            if( STRINGS[41].equals( paginationSettings.getSortDirectionLabel() ) )
            {
                queryStr += STRINGS[40];
            }
            else
            {
                queryStr += STRINGS[43];
            }
        }
        listQuery = this.getSession().createQuery( queryStr );

        // Set the parameters into the list query
        int index = 0;
        for( Object next : argumentList )
        {
            listQuery.setParameter( index++, next );
        }

        // Determine how many records for page
        if( pageSize > 0 )
        {
            listQuery.setMaxResults( pageSize );
        }

        // Where to start
        if( positionOfFirstResult > 0 )
        {
            listQuery.setFirstResult( positionOfFirstResult );
        }

        SubscriptionsPage subscriptionPage = getSubscriptionsPage( listQuery, pageSize );

        // Calculate the number of pages
        int numberOfPages = 1;
        // Page count rounds up: 45 rows at 20 per page give 2, and the remainder of 5 makes it 3.
        if( pageSize > 0 )
        {
            numberOfPages = rowCount / pageSize;
            if( (rowCount % pageSize) > 0 )
            {
                ++numberOfPages;
            }
        }
        subscriptionPage.setNumberOfPages( numberOfPages );
        subscriptionPage.setNumberOfSubscriptions( rowCount );

        return subscriptionPage;
    }

    @Override
    public Set<Long> getUpdatedDeviceNotifications( String deviceId, List<Date> searchDateRange )
    {
        // The two results are merged into a HashSet, so an id returned by both queries appears
        // once; null or empty results add nothing.
        Set<Long> notifications = new HashSet<Long>();

        List<Long> dNotification = getUpdatedDeviceNotifications( QUERY_UPDATED_DEVICE_NTFN, searchDateRange, deviceId );
        if( (dNotification != null) && (!dNotification.isEmpty()) )
        {
            notifications.addAll( dNotification );
        }

        dNotification = getUpdatedDeviceNotifications( QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN, searchDateRange, deviceId );
        if( (dNotification != null) && (!dNotification.isEmpty()) )
        {
            notifications.addAll( dNotification );
        }

        return notifications;
    }

    /**
     * Runs one of the two device queries. The date bounds and the device id are bound together,
     * and only when the range has exactly two entries.
     */
    private List<Long> getUpdatedDeviceNotifications( String query, List<Date> searchDateRange, String deviceId )
    {
        Query dateQuery = getSession().createQuery( query );
        if( (searchDateRange != null) && (searchDateRange.size() == 2) )
        {
            dateQuery.setParameter( STRINGS[0], searchDateRange.get( 0 ), Hibernate.custom( TimestampUTCUserType.class ) );
            dateQuery.setParameter( STRINGS[17], searchDateRange.get( 1 ), Hibernate.custom( TimestampUTCUserType.class ) );
            dateQuery.setParameter( STRINGS[38], deviceId );
        }

        return dateQuery.list();
    }

    private SubscriptionsPage getSubscriptionsPage( Query ntfnQuery, int pageSize )
    {
        // pageSize is only an initial capacity, but ArrayList rejects a negative capacity with
        // IllegalArgumentException.
        List<Subscription> subscriptions = new ArrayList<Subscription>( pageSize );
        List<Recipient> recipients = new ArrayList<Recipient>( pageSize );

        // Rows are either single subscriptions or [subscription, recipient] pairs; in the
        // single-column case the recipients list stays empty.
        if( ntfnQuery.getReturnTypes().length == 1 )
        {
            subscriptions.addAll( ntfnQuery.list() );
        }
        else
        {
            for( Object[] row : (List<Object[]>) (ntfnQuery).list() )
            {
                subscriptions.add( (Subscription) row[0] );
                recipients.add( (Recipient) row[1] );
            }
        }

        SubscriptionsPage subscriptionPage = new EventDAOImpl.SubscriptionsPageImpl();
        subscriptionPage.setSubscriptions( subscriptions );
        subscriptionPage.setRecipients( recipients );
        return subscriptionPage;
    }

    /**
     * Determines if the underlying database is using the DB2 server.
     * 
     * @return true if the underlying database is DB2 else false.
     */
    private boolean isDB2()
    {
        boolean retval = false;

        String prodName;
        try
        {
            // The product name is read from JDBC metadata on the current session's connection each
            // time this is called, and any SQLException is rethrown as
            // TelviRoDatabaseAccessException.
            prodName = getSession().connection().getMetaData().getDatabaseProductName();
            retval = prodName.contains( STRINGS[48] );
        }
        catch( SQLException e )
        {
            throw new TelviRoDatabaseAccessException( e );
        }

        return retval;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PersonNotification> getActivePersonNotifications( String personName, String domain, String incidentId )
    {
        // A person name is required. The domain and the incident id are optional, and together
        // they pick one of four query texts.
        if( StringUtility.isEmptyString( personName ) )
        {
            throw new TelviRoInvalidArgumentException( LogMessages.INVALID_NOTI_RECIP.toString() );
        }

        boolean isEmptyDomain = StringUtility.isEmptyString( domain );
        boolean isEmptyIncidentId = StringUtility.isEmptyString( incidentId );

        // Query choice: no domain and no incident uses NO_DOMAIN, a domain alone uses the base
        // query, an incident alone uses USE_INCIDENT_ID_NO_DOMAIN, and both use USE_INCIDENT_ID.
        String query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN;
        if( !isEmptyDomain )
        {
            query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;
        }
        if( !isEmptyIncidentId )
        {
            query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN;

            if( !isEmptyDomain )
            {
                query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID;
            }
        }
        Query q = getSession().createQuery( query );
        q.setParameter( STRINGS[36], personName );
        // The active states from PersonNotificationState are bound as a list parameter, so the
        // query matches any of them.
        q.setParameterList( STRINGS[35], PersonNotificationState.getActiveStates() );

        // These bindings follow the same empty checks that picked the query, so only the
        // parameters present in the chosen text are set.
        if( !isEmptyDomain )
        {
            q.setParameter( STRINGS[37], domain );
        }
        if( !isEmptyIncidentId )
        {
            q.setParameter( STRINGS[34], incidentId );
        }

        return q.list();
    }

    /**
     * Decodes an encoded string literal by XOR-ing each character with a repeating five-value key.
     */
    private static String decode( String encoded )
    {
        // Each output char is input XOR key, with the key cycling by index modulo 5, so the output
        // has the same length as the input.
        char[] chars = encoded.toCharArray();
        for( int index = 0; index < chars.length; index++ )
        {
            int key;
            switch( index % 5 )
            {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 71;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String( chars ).intern();
    }

    /**
     * Fragment table indexed by fixed positions throughout the class. It is assigned only once the
     * static block has filled all 49 entries, up to index 48.
     */
    private static final String[] STRINGS;
    static
    {
        // Every static query field is assigned here when the class initializes, before any
        // instance method can read it.
        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE = decode( "" );
        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH = decode( "" );
        CREATION_DATE = decode( "" );
        COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = decode( "" );
        QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = decode( "" );
        QUERY_EVENTS_BY_RECIPIENT_ENTITY = decode( "" );
        COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = decode( "" );
        QUERY_ORDER_INCLUDE = decode( "" );
        COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = decode( "" );
        QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN = decode( "" );
        QUERY_NTFN_AUDIT_EVENTS_BY_DATE = decode( "" );
        QUERY_INCIDENT_ID_INCLUDE = decode( "" );
        QUERY_UPDATED_DEVICE_NTFN = decode( "" );
        QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = decode( "" );
        GENERIC_QUERY_MATCH_PREDICATE_VALUE = decode( "" );
        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE = decode( "" );
        QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN = decode( "" );
        DB2_QUERY_MATCH_PREDICATE_VALUE = decode( "" );
        QUERY_EVENT_DOMAIN_INCLUDE = decode( "" );
        QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = decode( "" );
        QUERY_BASE = decode( "" );
        QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT = decode( "" );
        QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN = decode( "" );
        QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID = decode( "" );

        // The table is filled locally first and then published into the final field in one
        // assignment.
        String[] strings = new String[49];
        strings[0] = decode( "" );
        strings[1] = decode( "" );
        strings[2] = decode( "" );
        strings[3] = decode( "" );
        strings[4] = decode( "" );
        strings[5] = decode( "" );
        strings[6] = decode( "" );
        strings[7] = decode( "" );
        strings[8] = decode( "" );
        strings[9] = decode( "" );
        strings[10] = decode( "" );
        strings[11] = decode( "" );
        strings[12] = decode( "" );
        strings[13] = decode( "" );
        strings[14] = decode( "" );
        strings[15] = decode( "" );
        strings[16] = decode( "" );
        strings[17] = decode( "" );
        strings[18] = decode( "" );
        strings[19] = decode( "" );
        strings[20] = decode( "" );
        strings[21] = decode( "" );
        strings[22] = decode( "" );
        strings[23] = decode( "" );
        strings[24] = decode( "" );
        strings[25] = decode( "" );
        strings[26] = decode( "" );
        strings[27] = decode( "" );
        strings[28] = decode( "" );
        strings[29] = decode( "" );
        strings[30] = decode( "" );
        strings[31] = decode( "" );
        strings[32] = decode( "" );
        strings[33] = decode( "" );
        strings[34] = decode( "" );
        strings[35] = decode( "" );
        strings[36] = decode( "" );
        strings[37] = decode( "" );
        strings[38] = decode( "" );
        strings[39] = decode( "" );
        strings[40] = decode( "" );
        strings[41] = decode( "" );
        strings[42] = decode( "" );
        strings[43] = decode( "" );
        strings[44] = decode( "" );
        strings[45] = decode( "" );
        strings[46] = decode( "" );
        strings[47] = decode( "" );
        strings[48] = decode( "" );
        STRINGS = strings;
    }

    /**
     * Event Pager Class
     */

    class EventsPageImpl implements EventsPage
    {
        /**
         * Non-static inner class that holds one page of events and its page count; the count stays
         * 0 until setNumberOfPages is called.
         */
        List eventList;

        int pagesNumber;

        public EventsPageImpl()
        {
        }

        /*
         * @see com.mitebex.apex.dao.EventDAO.EventsPage#getEvents()
         */
        public List getEvents()
        {
            return eventList;
        }

        /*
         * @see com.mitebex.apex.dao.EventDAO.EventsPage#setEvents(java.util.List)
         */
        public void setEvents( List l )
        {
            eventList = l;
        }

        /*
         * @see com.mitebex.apex.dao.EventDAO.EventsPage#getNumberOfPages()
         */
        public int getNumberOfPages()
        {
            return pagesNumber;
        }

        /*
         * @see com.mitebex.apex.dao.EventDAO.EventsPage#setNumberOfPages(int)
         */
        public void setNumberOfPages( int n )
        {
            pagesNumber = n;
        }
    }
}
