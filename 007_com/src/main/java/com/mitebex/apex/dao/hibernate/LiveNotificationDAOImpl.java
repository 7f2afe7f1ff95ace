/*
 * Reads and updates live notifications through Hibernate and native SQL, and uses the partition
 * helpers inherited from DBMetaDataDAOImpl to add pruning bounds whenever
 * isPartitionPruneAvailable is true. Dispatch runs in stages: dispatchNotifications fetches
 * candidate ids with a query chosen per DBMS, addNotificationToProcessingList locks each
 * notification and moves it to DISPATCHING, and resetExpiredDispatchingNotifications later moves
 * expired ones back to SERVICEABLE, QUERY_PROVIDER or DELINKED. The report methods choose a plain
 * or pruned query and bind dates, sent states and an org or subscription; the by-protocol and
 * by-subscription variants also sort the rows they get back. Most query text comes from the
 * STRINGS table and the constants filled in by the static initializer.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.reports.TotalLiveNotificationReportRow;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LiveNotificationsSearch;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.QualifiedNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;
import com.mitebex.apex.model.reports.SendCountBySubscription;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Transaction;

/**
 * Data Access Object (DAO) for retrieving and making modifications to LiveNotifications
 */
public class LiveNotificationDAOImpl extends DBMetaDataDAOImpl implements LiveNotificationDAO
{

    /** The LogProxy used for logging.*/
    private LogProxy logProxy = new LogProxy( this.getClass() );

    /** The OrganizationDAO used by this DAO. */
    private OrganizationDAO organizationDAO;

    /**
     * Sets the OrganizationDAO.
     * @param organizationDAO an OrganizationDAO
     */
    @Override
    public void setOrganizationDAO( OrganizationDAO organizationDAO )
    {
        this.organizationDAO = organizationDAO;
    }

    /**
     * Gets the OrganizationDAO.
     * @return an OrganizationDAO
     */
    @Override
    public OrganizationDAO getOrganizationDAO()
    {
        return this.organizationDAO;
    }

    /**
     * Looks the notification up by primary key through HibernateTemplate.get, which returns null
     * rather than throwing when no row has that id. The primitive id is boxed because the template
     * takes a Serializable key.
     */
    @Override
    public LiveNotification getNotification( long liveNotificationId )
    {
        return (LiveNotification) this.getHibernateTemplate().get( LiveNotificationImpl.class,
                Long.valueOf( liveNotificationId ) );
    }

    /**
     * saveOrUpdate lets Hibernate choose between insert and update from the entity's identifier,
     * so both new and previously loaded notifications can be passed here.
     */
    @Override
    public void saveOrUpdateNotification( LiveNotification ln )
    {
        this.getHibernateTemplate().saveOrUpdate( ln );
    }

    /**
     * Claims one notification for dispatch in its own transaction. It locks and reloads the row.
     * Only a SERVICEABLE or QUERY_PROVIDER notification is then switched to DISPATCHING, has its
     * id added to notificationsForFinalization, gets a last attempted date and is committed. Only
     * after a successful commit is it appended to prioritizedList. The return value is the state
     * before the claim, so the caller can tell a serviceable claim from a query-provider claim.
     * Null means the input was null, the state was not claimable, or a step threw.
     */
    @SuppressExceptionLogging
    public LiveNotificationState addNotificationToProcessingList( List<LiveNotification> prioritizedList,
        LiveNotification notification, List<Long> notificationsForFinalization )
    {

        //If no notification exists, none will be added.
        if ( notification == null )
        {
            // The null check runs before beginTransaction, so no transaction is opened and nothing
            // needs rolling back for a null input.
            return null;
        }

        // The transaction has to be open before the lock so that the row lock is held until commit
        // or rollback. A second dispatcher that tries to lock the same row waits, so it cannot
        // claim the same notification in parallel.
        Transaction tx = this.getSession().beginTransaction();

        try
        {
            // Lock and refresh the notification to get its state at the time the transaction started
            this.getSession().lock( notification, LockMode.UPGRADE );

            // Refreshing after the lock, and not before, reads the committed state while no other
            // transaction can change it. A refresh taken before locking could see a state that
            // another dispatcher then changes, and both could claim the row.
            this.getSession().refresh( notification );

            //Grab the original state of the notification.
            LiveNotificationState originalState = notification.getState();

            //Only SERVICEABLE or QUERY_PROVIDER notifications are dispatched
            if ( originalState != LiveNotificationState.SERVICEABLE &&
                 originalState != LiveNotificationState.QUERY_PROVIDER )
            {
                // Rolling back releases the update lock. The in-memory object keeps the state that
                // was just refreshed, and neither list is changed.
                tx.rollback();
                return null;
            }

            //Mark the notification as dispatching
            notification.setState( LiveNotificationState.DISPATCHING );
            // The id is added before the commit. If the commit then throws, the catch below rolls
            // back but the id stays in notificationsForFinalization, while prioritizedList never
            // gets the notification.
            notificationsForFinalization.add( Long.valueOf( notification.getId() ) );
            notification.setLastAttemptedDate( new Date() );

            //Commit the transaction.
            tx.commit();

            //Add the notification to the end of the prioritized list.
            prioritizedList.add( notification );

            // Returns the pre-claim state and not DISPATCHING, because DISPATCHING is the same for
            // every claimed notification.
            return originalState;
        }
        catch ( Exception e )
        {
            // The exception goes to the ExceptionLogging aspect together with the static join
            // point ajc$tjp_0 built in the static initializer, and is then swallowed. Callers
            // learn of the failure only through the null return.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85( e, ajc$tjp_0 );

            //Rollback, null will be returned and the processing list will
            //ultimately not contain the notification.
            tx.rollback();
            return null;
        }

    }

    /**
     * Concatenates seven STRINGS fragments in a fixed order into one HQL statement and binds
     * personId as its single positional parameter. The order of the appends is the order of the
     * query text, so moving an append changes the query. It begins and ends with the same
     * fragments, 15 and 16, as the device variant below.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public List<LiveNotification> getPendingNotificationsForPerson( long personId )
    {
        StringBuffer query = new StringBuffer( 256 );
        query.append( STRINGS[15] );
        query.append( STRINGS[25] );
        query.append( STRINGS[24] );
        query.append( STRINGS[23] );
        query.append( STRINGS[44] );
        query.append( STRINGS[43] );
        query.append( STRINGS[16] );
        return (List<LiveNotification>) this.getHibernateTemplate().find( query.toString(),
            Long.valueOf( personId ) );
    }

    /**
     * Same pattern as the person variant with five fragments, which start and end with the same
     * fragments. The deviceId is bound as the only positional parameter.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public List<LiveNotification> getPendingNotificationsForDeviceId( long deviceId )
    {
        StringBuffer query = new StringBuffer( 256 );
        query.append( STRINGS[15] );
        query.append( STRINGS[19] );
        query.append( STRINGS[17] );
        query.append( STRINGS[18] );
        query.append( STRINGS[16] );
        return (List<LiveNotification>) this.getHibernateTemplate().find( query.toString(),
            Long.valueOf( deviceId ) );
    }

    /**
     * Runs the named query with four named parameters: the person id, the PSTN and SIP protocol
     * names and the SERVICEABLE state name. The enums are bound through toString, so the query
     * compares against their string form. Each notification returned is set to PROCESSING and
     * saved one at a time through the template, within the caller's session.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public void resetVoiceServiceableNotificationsStateForPerson( long personId )
    {
        Query query = this.getSession().createQuery(
                HSQ_QUERY_ALL_SERVICEABLE_VOICE_NOTIFICATION_FOR_PERSON );
        query.setLong( STRINGS[11], personId );
        query.setString( STRINGS[12], MessageProtocol.PSTN.toString() );
        query.setString( STRINGS[14], MessageProtocol.SIP.toString() );
        query.setString( STRINGS[13], LiveNotificationState.SERVICEABLE.toString() );

        List<LiveNotification> notificationList = query.list();
        if ( notificationList != null || notificationList.size() > 0 )
        {
            for ( LiveNotification notification : notificationList )
            {
                notification.setState( LiveNotificationState.PROCESSING );
                this.getHibernateTemplate().saveOrUpdate( notification );
            }
        }
    }

    /**
     * Passes the Person entity itself as the positional parameter. HQL compares an entity
     * parameter by its identifier, so the Person must already have an id. The select starts with
     * STRINGS[8], the same opening as the other whole-entity queries here.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public List<LiveNotification> getAllNotificationsForPerson( Person person )
    {
        StringBuffer query = new StringBuffer( 192 );
        query.append( STRINGS[8] );
        query.append( STRINGS[25] );
        query.append( STRINGS[24] );
        query.append( STRINGS[23] );
        query.append( STRINGS[26] );
        query.append( STRINGS[22] );
        return (List<LiveNotification>) this.getHibernateTemplate().find( query.toString(),
                person );
    }

    /**
     * Four fragments, with the SourceNotification entity bound as the only positional parameter.
     * The first three fragments are the same as the opening of
     * findServiceableLiveNotificationOlderThan.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public List<LiveNotification> getAllLiveNotificationsForSourceNotification( SourceNotification sourceNotification )
    {
        StringBuffer query = new StringBuffer( 256 );
        query.append( STRINGS[8] );
        query.append( STRINGS[25] );
        query.append( STRINGS[42] );
        query.append( STRINGS[60] );

        return (List<LiveNotification>) this.getHibernateTemplate().find( query.toString(),
            sourceNotification );
    }

    /**
     * Returns pairs rather than bare notifications. Each row is an array holding the notification
     * at index 0 and a query-provider type string at index 1, and each pair is wrapped in a
     * QualifiedNotification. The cutoff is bound through TimestampUTCUserType so it is written as
     * a UTC timestamp. The default StringBuffer capacity is used because the length varies with
     * the pruning fragment.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public List<QualifiedNotification> findServiceableLiveNotificationOlderThan( Date serviceableTimeout )
    {
        StringBuffer query = new StringBuffer();
        query.append( STRINGS[38] );
        query.append( STRINGS[8] );
        query.append( STRINGS[25] );
        query.append( STRINGS[42] );
        query.append( STRINGS[39] );
        query.append( STRINGS[37] );
        query.append( STRINGS[41] );
        // The fragment appended here and the parameter bound further down are guarded by the same
        // condition. Hibernate rejects a named parameter that is missing from the query text, so
        // the two checks must always change together.
        if ( this.isPartitionPruneAvailable() )
        {
            query.append( STRINGS[40] );
        }

        Query hquery = this.getSession().createQuery( query.toString() );
        // Bind the date as a UTC timestamp
        hquery.setParameter( STRINGS[27], serviceableTimeout,
            Hibernate.custom( TimestampUTCUserType.class ) );

        if ( this.isPartitionPruneAvailable() )
        {
            hquery.setParameter( STRINGS[28], this.getTableName( LiveNotificationImpl.class ) );
        }

        // Each row is an Object array because the select has two items. A query that returned a
        // single item per row would fail on the cast to Object[].
        List<Object[]> objectList = hquery.list();
        List<QualifiedNotification> notificationResponse = new ArrayList<QualifiedNotification>();

        for ( Object[] objects : objectList )
        {
            // objects[1] is cast to String, so the query's second select item must produce a
            // string or null.
            LiveNotification liveNotif = (LiveNotification) objects[0];
            String queryProviderType = (String) objects[1];

            QualifiedNotification qualifiedNotification = new QualifiedNotification( liveNotif, queryProviderType );
            notificationResponse.add( qualifiedNotification );
        }

        return notificationResponse;
    }

    /**
     * Builds one shared query body and runs it twice: once as a count query prefixed with
     * STRINGS[70], and once as a list query with STRINGS[73] appended. The page count is then
     * derived from the count by ceiling division. The caller's orderBy text is inserted verbatim
     * after the first fragment. Pages are 1-based, and pageSize must be positive. The total and
     * nextPageNumber fields of the returned page are never set here, so they keep their
     * constructor defaults.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public LiveNotificationDAO.LiveNotificationPage  getPageOfActiveLiveNotifications( int pageNumber,
        int pageSize, String orderBy, long orgId )
    {
        LiveNotificationDAOImpl.LiveNotificationPageImpl livePage =
            new LiveNotificationDAOImpl.LiveNotificationPageImpl();

        // Converts a 1-based page number into a 0-based first row. For example, pageNumber 3 with
        // pageSize 20 starts at row 40. A pageNumber of 0 would give a negative start.
        int startResult = ( pageNumber - 1 ) * pageSize;

        /*
         * Contains the constant part of the query string
         */
        StringBuilder qb = new StringBuilder( 256 );
        qb.append( STRINGS[8] );
        qb.append( orderBy );
        qb.append( STRINGS[64] );
        qb.append( STRINGS[71] );
        qb.append( STRINGS[55] );
        qb.append( STRINGS[48] );
        qb.append( STRINGS[47] );
        qb.append( STRINGS[65] );
        qb.append( STRINGS[66] );
        qb.append( STRINGS[62] );
        // The SUSPENDED status is concatenated into the query text through its toString, not bound
        // as a parameter, so neither query needs a binding for it.
        qb.append( STRINGS[69] + EventStatus.SUSPENDED + "" );

        /*
         *  Add the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            qb.append( STRINGS[68] );
            qb.append( STRINGS[72] );
        }

        //Prefix qb with the count selection
        StringBuilder countString = new StringBuilder( STRINGS[70] ).append( qb.toString() );

        //Create the count query
        Query hqlCount = this.getSession().createQuery( countString.toString() );

        //Set the organization ID
        hqlCount.setParameter( STRINGS[5], Long.valueOf( orgId ) );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            // Two table names are bound, for LiveNotificationImpl and EventImpl, to match the two
            // fragments appended to qb under the same condition.
            hqlCount.setParameter( STRINGS[63], this.getTableName( LiveNotificationImpl.class ) );
            hqlCount.setParameter( STRINGS[67], this.getTableName( EventImpl.class ) );
        }

        //Get the unique result from the query and turn it into an integer.
        int total = ( (Long) hqlCount.uniqueResult() ).intValue();

        //We now build the second query
        qb.append( STRINGS[73] );

        //Now build the actual query.
        Query query = this.getSession().createQuery( qb.toString() );
        // By this point qb also carries STRINGS[73], which the earlier count query did not. The
        // count query therefore has to be built before that append. Both queries share the body,
        // so both need the org id and, when pruning is on, the two table names.
        query.setParameter( STRINGS[5], Long.valueOf( orgId ) );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            query.setParameter( STRINGS[63], this.getTableName( LiveNotificationImpl.class ) );
            query.setParameter( STRINGS[67], this.getTableName( EventImpl.class ) );
        }

        //Set the maximum number of results
        query.setMaxResults( pageSize );

        //Set the starting point to the desired place.
        query.setFirstResult( startResult );

        List<LiveNotification> activeLiveNotificationList = query.list();

        // Ceiling division. For example, 45 rows at 20 per page gives 45/20 = 2 with a remainder
        // of 5, so one page is added, for 3 pages. A total of 0 gives 0 pages. A pageSize of 0
        // makes this line throw ArithmeticException.
        int numberOfPages = total / pageSize;
        if ( total % pageSize > 0 )
        {
            numberOfPages++;
        }
        livePage.setNumberOfPages( numberOfPages );
        livePage.setLiveNotifications( activeLiveNotificationList );

        return livePage;
    }

    /**
     * Builds both queries with TelviRoQueryBuilder on the session factory's current session. The
     * steps are: set the entity name and a base select holding the caller's fields, add two fixed
     * conditions and every search criterion, take the count query, then add the ordering and take
     * the list query. Both queries bind the same two named parameters. A zero count returns an
     * empty page early, before the list query runs.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public LiveNotificationDAO.LiveNotificationPage getPageOfLiveNotifications( LiveNotificationsSearch searchDTO,
        String fields )
    {
        Integer total = null;
        TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();

        queryBuilder.setHibernateSession( getHibernateTemplate().getSessionFactory()
                .getCurrentSession() );
        queryBuilder.setEntityName( STRINGS[6] );
        queryBuilder.setUseAlias( false );

        // The alias is placed inside the base select string itself, because setUseAlias(false) is
        // set on the builder just above.
        String alias = STRINGS[0];
        queryBuilder.setQueryString( STRINGS[8]
            + fields + STRINGS[2]
            + alias + STRINGS[1] );

        queryBuilder.setIncludeSelect( true );
        queryBuilder.setSelectDistinct( false );

        queryBuilder.and( STRINGS[3] );
        queryBuilder.and( STRINGS[10] );

        /*
         * Attempt Partition Pruning on the Query to improve query performance and lessen the load on the database.
         */
        addPageOfLNPartitionPrune( searchDTO.getCriteriaList() );

        for ( SearchCriterion sc : searchDTO.getCriteriaList() )
        {
            queryBuilder.and( sc );
        }

        // Taken before orderBy is applied, so ordering is never part of the count.
        Query countQuery = queryBuilder.getCountQuery();

        // The builder hands out a separate Query object for the count and for the list. Each one
        // needs its own bindings, so the same two values are bound again on the list query below.
        countQuery.setParameter( STRINGS[7], STRINGS[4] );
        countQuery.setParameter( STRINGS[5], Long.valueOf( searchDTO.getOrgId() ) );

        total = ( (Long) countQuery.uniqueResult() ).intValue();

        /*
         *  Build the page of results and work out the first item of the requested page.
         */
        LiveNotificationDAO.LiveNotificationPage pageOfResults = new LiveNotificationPageImpl();

        int pageNumber = searchDTO.getPageNumber();
        int numberOfItems = searchDTO.getPageSize();
        // Converts the 1-based page to a first row. For example, page 2 with 25 items per page
        // starts at row 25.
        int firstItem = ( pageNumber - 1 ) * ( numberOfItems );

        // The page returned here comes straight from the constructor: empty lists, numberOfPages
        // 0, total 0 and nextPageNumber 1.
        if ( total.intValue() <= 0 )
        {
            //return the empty page
            return pageOfResults;
        }

        // Clamps the start to the total. For example, with 30 rows, page 5 of size 10 gives 40,
        // which is clamped to 30. The list query then starts past the last row and returns
        // nothing, while numberOfPages is still computed. A negative start from page 0 is not
        // clamped; it is skipped by the check further down, so the query starts at the first row.
        if ( firstItem > total.intValue() )
        {
            firstItem = total.intValue();
        }

        /*
         * Use the default sort field when none is given.
         */
        String sortField = searchDTO.getSortField();
        // When no sort field is given, it defaults to STRINGS[9]. This is the same field name that
        // addPageOfLNPartitionPrune looks for on date criteria. The third orderBy argument is
        // false only for that default field.
        if ( StringUtility.isEmptyString( sortField ) )
        {
            sortField = STRINGS[9];
        }
        List<String> sortKeys = new ArrayList<String>();
        sortKeys.add( sortField );

        /*
         *  Build the query using the ordering and initial queries.
         */
        queryBuilder.orderBy( sortKeys, searchDTO.isAscending(), !sortField.equals( STRINGS[9] ) );
        Query query = queryBuilder.getQuery();

        query.setParameter( STRINGS[7], STRINGS[4] );
        query.setParameter( STRINGS[5], Long.valueOf( searchDTO.getOrgId() ) );

        if ( firstItem >= 0 )
        {
            query.setFirstResult( firstItem );
        }

        // A negative page size leaves the row count unlimited, because setMaxResults is never
        // called.
        if ( numberOfItems >= 0 )
        {
            query.setMaxResults( numberOfItems );
        }

        /*
         *  The query may now be executed; the notification is the first column of each row.
         */
        List<Object[]> rows = query.list();
        // getLiveNotifications returns the page's own list, so each add fills the page that is
        // returned. Only column 0 of every row is kept; any other columns selected by fields are
        // discarded.
        for ( Object[] row : rows )
        {
            LiveNotification elem = (LiveNotification) row[0];
            pageOfResults.getLiveNotifications().add( elem );
        }

        /*
         * Figures out the number of pages that the live notifications can be split into.
         */
        if ( numberOfItems > 0 )
        {
            //Please note the use of integer division.
            int pageSetSize = total.intValue() / numberOfItems;
            // Ceiling division again. For example, 45 rows at 10 per page gives 4 with a remainder
            // of 5, so 5 pages. A page size of zero or less takes the else branch and reports one
            // page.
            if ( total.intValue() % numberOfItems > 0 )
            {
                pageSetSize++;
            }

            pageOfResults.setNumberOfPages( pageSetSize );
        }
        else
        {
            // Need to only display one page only.
            pageOfResults.setNumberOfPages( 1 );
        }

        pageOfResults.setTotal( total );
        // Set to pageNumber + 1 even when pageNumber is already the last page, so this value alone
        // does not mark the end of the results.
        pageOfResults.setNextPageNumber( pageNumber + 1 );

        return pageOfResults;
    }

    /**
     * Adds partition pruning criteria for the date criteria in the given list.
     * @param criteria  The current search criteria
     * @return The number of criteria added for partition pruning.
     */
    private int addPageOfLNPartitionPrune( List<SearchCriterion> criteria )
    {
        // Prune criteria are collected in a separate list and added after the loop, because adding
        // to criteria while iterating over it would throw ConcurrentModificationException. For
        // each criterion on the STRINGS[9] field with operator GREATER_THAN or LESS_THAN, the
        // matching prune helper is called three times: for the live notification, commodity and
        // commodity field tables, each with its own column fragment. Any other operator adds
        // nothing. The criterion's value is cast to Date. When pruning is unavailable, nothing is
        // added and the method returns 0.
        List<SearchCriterion> additionalIndices = new ArrayList<SearchCriterion>();

        if ( this.isPartitionPruneAvailable() )
        {
            String cfTable = this.getTableName( CommodityField.class );

            for ( SearchCriterion sc : criteria )
            {
                if ( sc.getSearchFieldName().equals( STRINGS[9] ) )
                {
                    if ( sc.getOperator() == SearchType.GREATER_THAN )
                    {
                        this.pruneGreaterThan( additionalIndices, (Date) sc.getValue(),
                            STRINGS[34],
                            this.getTableName( LiveNotificationImpl.class ) );

                        this.pruneGreaterThan( additionalIndices, (Date) sc.getValue(),
                            STRINGS[33],
                            this.getTableName( Commodity.class ) );

                        this.pruneGreaterThan( additionalIndices, (Date) sc.getValue(),
                                STRINGS[32],
                                cfTable );
                    }
                    if ( sc.getOperator() == SearchType.LESS_THAN )
                    {
                        this.pruneLessThan( additionalIndices, (Date) sc.getValue(),
                            STRINGS[34],
                            this.getTableName( LiveNotificationImpl.class ) );

                        this.pruneLessThan( additionalIndices, (Date) sc.getValue(),
                            STRINGS[33],
                            this.getTableName( Commodity.class ) );

                        this.pruneLessThan( additionalIndices, (Date) sc.getValue(),
                                STRINGS[32],
                                cfTable );
                    }
                }
            }

            criteria.addAll( additionalIndices );

        }

        return additionalIndices.size();
    }


    /**
     * A null or empty id list returns a new empty list without creating a query, so no IN list is
     * ever bound with zero values. The ids are bound as a parameter list under STRINGS[30]. A null
     * result is replaced with an empty list, so callers can iterate without a null check.
     */
    @Override
    public List<LiveNotification> getAllLiveNotifications( List<Long> ids )
    {
        if ( ids == null || ids.size() == 0 )
        {
            return new ArrayList<LiveNotification>();
        }

        Query query = getSession().createQuery( QUERY_ALL_LIVE_NOTIFICATION_BY_IDS );
        query.setParameterList( STRINGS[30], ids );

        @SuppressWarnings( "unchecked" )
        List<LiveNotification> notifs = query.list();
        if ( notifs == null )
        {
            notifs = new ArrayList<LiveNotification>();
        }
        return notifs;
    }

    /**
     * Marks every entity it loads as read-only in the session, so Hibernate skips dirty checking
     * for them and does not write changes made to them at flush. Ids without a row are simply
     * absent from the result.
     */
    @Override
    public List<LiveNotification> getAllLiveNotificationsForReadOnly( List<Long> liveNotificationIds )
    {
        List<LiveNotification> notifications = getAllLiveNotifications( liveNotificationIds );
        for ( LiveNotification ln : notifications )
        {
            getSession().setReadOnly( ln, true );
        }

        return notifications;
    }

    /**
     * Unlike saveOrUpdate, HibernateTemplate.update always schedules an update. The notification
     * must therefore already have a persisted identity.
     */
    @Override
    public void updateLiveNotification( LiveNotification liveNotification )
    {
        this.getHibernateTemplate().update( liveNotification );
    }

    /**
     * The same shape is used by every count method below. A plain or pruned query is chosen; the
     * start and end dates are bound at positions 0 and 1, the sent states as the STRINGS[29] list
     * and the org id by name. In pruned mode two partition bounds are added. A null uniqueResult
     * counts as 0. intValue keeps only the low 32 bits of the Long, so a count above
     * Integer.MAX_VALUE would wrap.
     */
    @Override
    public int getSendCount( DateRange range, Long orgId )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_SEND_COUNT_USE_PRUNE :
                    LiveNotificationDAOImpl.QUERY_SEND_COUNT;

        Query hqlQuery = this.getSession().createQuery( query );

        /*
         *  Set the startDate and endDate
         */
        hqlQuery.setParameter( 0, range.getStartDate() );
        hqlQuery.setParameter( 1, range.getEndDate() );
        hqlQuery.setParameterList( STRINGS[29],
            this.getSentStates() );
        hqlQuery.setParameter( STRINGS[5], orgId );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            // The two pruning parameters, STRINGS[21] and STRINGS[20], take the values that
            // getMaxHighValueOlderThan and getMinHighValueNewerThan compute for the live
            // notification table from the start and end dates. Each is boxed as a Long. The pruned
            // query text expects both, so they are bound only under the same condition that chose
            // that text.
            hqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getStartDate() ) ) );

            hqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getEndDate() ) ) );
        }

        /*
         * Get the count; no result counts as 0.
         */
        Long result = (Long) hqlQuery.uniqueResult();
        if ( result != null )
        {
            return result.intValue();
        }

        return 0;
    }

    /**
     * The subscription-scoped count. The subscription string is bound at position 0 and the dates
     * at 1 and 2, with no org id. The positions follow the order of the placeholders in the query
     * text, so changing either one means changing both.
     */
    @Override
    public int getSendCount( String cidSubScription, DateRange range )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_DOMAIN_SEND_COUNT_USE_PRUNE :
                    LiveNotificationDAOImpl.QUERY_DOMAIN_SEND_COUNT;

        Query hqlQuery = this.getSession().createQuery( query );
        hqlQuery.setString( 0, cidSubScription );
        hqlQuery.setParameter( 1, range.getStartDate() );
        hqlQuery.setParameter( 2, range.getEndDate() );
        hqlQuery.setParameterList( STRINGS[29],
            this.getSentStates() );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            String table = this.getTableName( LiveNotificationImpl.class );

            hqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( table, range.getStartDate() ) ) );

            hqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( table, range.getEndDate() ) ) );
        }

        Long result = (Long) hqlQuery.uniqueResult();
        if ( result != null )
        {
            return result.intValue();
        }

        return 0;
    }

    /**
     * Each list element is cast to SendCountByProtocol, and toArray with a SendCountByProtocol
     * array would throw ArrayStoreException for anything else. The query must therefore return
     * SendCountByProtocol instances, not Object arrays. SendCountByProtocol.sort orders the array
     * by the given sort type and direction, and its result replaces the array.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public SendCountByProtocol[] getSendCountByProtocol( SendCountByProtocol.SortType type,
        SendCountByProtocol.SortOrder ordering, DateRange range, Long orgId )
    {

        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_SEND_COUNT_BY_PROTOCOL_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_SEND_COUNT_BY_PROTOCOL;

        Query hsqlQuery = this.getSession().createQuery( query );

        /*
         *   Set the startDate and endDate and the orgId
         */
        hsqlQuery.setParameter( 0, range.getStartDate() );
        hsqlQuery.setParameter( 1, range.getEndDate() );
        hsqlQuery.setParameterList( STRINGS[29],
            this.getSentStates() );
        hsqlQuery.setParameter( STRINGS[5], orgId );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            hsqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getStartDate() ) ) );

            hsqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getEndDate() ) ) );
        }

        List<SendCountByProtocol> resultsList = hsqlQuery.list();

        /*
         *  Parse these results and then sort them according to the methods in SendCountByProtocol objects.
         */
        SendCountByProtocol[] sendCountArray =
            resultsList.toArray( new SendCountByProtocol[]{} );
        sendCountArray = SendCountByProtocol.sort( sendCountArray, type, ordering );

        return sendCountArray;
    }

    /**
     * Same as the org-scoped version, except that the subscription string is at position 0 and the
     * dates are at 1 and 2. No org id is bound.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public SendCountByProtocol[] getSendCountByProtocol( String cidSubscription, SendCountByProtocol.SortType type,
        SendCountByProtocol.SortOrder ordering, DateRange range )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL;

        Query hsqlQuery = this.getSession().createQuery( query );
        hsqlQuery.setString( 0, cidSubscription );
        hsqlQuery.setParameter( 1, range.getStartDate() );
        hsqlQuery.setParameter( 2, range.getEndDate() );
        hsqlQuery.setParameterList( STRINGS[29],
                this.getSentStates() );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            String table = this.getTableName( LiveNotificationImpl.class );

            hsqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( table, range.getStartDate() ) ) );

            hsqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( table, range.getEndDate() ) ) );
        }

        List<SendCountByProtocol> resultsList = hsqlQuery.list();
        SendCountByProtocol[] sendCountArray =
            resultsList.toArray( new SendCountByProtocol[]{} );
        sendCountArray = SendCountByProtocol.sort( sendCountArray, type, ordering );

        return sendCountArray;
    }

    /**
     * The subscription string is bound twice, at positions 0 and 1, and the device at 2, so the
     * query text must have two subscription placeholders before the device one. The dates follow
     * at 3 and 4.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public SendCountByProtocol[] getSendCountByProtocol( String cidSubscription, String subScribedDevice,
                                              SendCountByProtocol.SortType type,
                                              SendCountByProtocol.SortOrder ordering,
                                              DateRange range )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL;

        Query hsqlQuery = this.getSession().createQuery( query );

        hsqlQuery.setString( 0, cidSubscription );
        hsqlQuery.setString( 1, cidSubscription );
        hsqlQuery.setString( 2, subScribedDevice );
        hsqlQuery.setParameter( 3, range.getStartDate() );
        hsqlQuery.setParameter( 4, range.getEndDate() );
        hsqlQuery.setParameterList( STRINGS[29],
            this.getSentStates() );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            String table = this.getTableName( LiveNotificationImpl.class );

            hsqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( table, range.getStartDate() ) ) );

            hsqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( table, range.getEndDate() ) ) );
        }

        List<SendCountByProtocol> resultsList = hsqlQuery.list();
        SendCountByProtocol[] sendCountArray =
            resultsList.toArray( new SendCountByProtocol[]{} );
        sendCountArray = SendCountByProtocol.sort( sendCountArray, type, ordering );
        return sendCountArray;
    }

    /**
     * The subscription is bound twice, at positions 0 and 1, with the dates at 2 and 3. The rows
     * must be SendCountBySubscription instances for the typed toArray to succeed, and they are
     * sorted with that class's own sort.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public SendCountBySubscription[] getSendCountBySubscription( String cidSubscription,
                                                    SendCountBySubscription.SortType type,
                                                    SendCountBySubscription.SortOrder ordering,
                                                    DateRange range )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION;

        Query hsqlQuery = this.getSession().createQuery( query );

        /*
         *   Set the subscription and the startDate and endDate
         */
        hsqlQuery.setString( 0, cidSubscription );
        hsqlQuery.setString( 1, cidSubscription );
        hsqlQuery.setParameter( 2, range.getStartDate() );
        hsqlQuery.setParameter( 3, range.getEndDate() );
        hsqlQuery.setParameterList( STRINGS[29],
            this.getSentStates() );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            String table = this.getTableName( LiveNotificationImpl.class );

            hsqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( table, range.getStartDate() ) ) );

            hsqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( table, range.getEndDate() ) ) );
        }

        List<SendCountBySubscription> resultsList = hsqlQuery.list();
        SendCountBySubscription[] sendCountArray =
            resultsList.toArray( new SendCountBySubscription[]{} );
        sendCountArray = SendCountBySubscription.sort( sendCountArray, type, ordering );
        return sendCountArray;
    }

    /**
     * Unlike the send counts, no sent-state list is bound. The org id is positional at index 2,
     * where the send count names it, so the reply query text uses three positional placeholders.
     */
    @Override
    public int getReplyCount( DateRange range, Long orgId )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_REPLY_COUNT_USE_PRUNE :
                    LiveNotificationDAOImpl.QUERY_REPLY_COUNT;

        Query hqlQuery = this.getSession().createQuery( query );

        /*
         *  Set the startDate and endDate and the orgId
         */
        hqlQuery.setParameter( 0, range.getStartDate() );
        hqlQuery.setParameter( 1, range.getEndDate() );
        hqlQuery.setParameter( 2, orgId );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            hqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getStartDate() ) ) );

            hqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getEndDate() ) ) );
        }

        /*
         * Get the count; no result counts as 0.
         */
        Long result = (Long) hqlQuery.uniqueResult();
        if ( result != null )
        {
            return result.intValue();
        }

        return 0;
    }

    /**
     * The subscription-scoped reply count: subscription at position 0 and dates at 1 and 2. It
     * prunes against the live notification table, like the org-scoped version.
     */
    @Override
    public int getReplyCount( String cidSubscription, DateRange range )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_DOMAIN_REPLY_COUNT_USE_PRUNE :
                    LiveNotificationDAOImpl.QUERY_DOMAIN_REPLY_COUNT;

        Query hqlQuery = this.getSession().createQuery( query );
        hqlQuery.setString( 0, cidSubscription );
        hqlQuery.setParameter( 1, range.getStartDate() );
        hqlQuery.setParameter( 2, range.getEndDate() );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            hqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getStartDate() ) ) );

            hqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getEndDate() ) ) );
        }

        /*
         * Get the count; no result counts as 0.
         */
        Long result = (Long) hqlQuery.uniqueResult();
        if ( result != null )
        {
            return result.intValue();
        }

        return 0;
    }

    /**
     * Merges two queries. The first gives per-protocol reply counts over live notifications. The
     * second gives a single web UI reply count over person notifications, so its pruning bounds
     * come from the PersonNotificationImpl table. The web row is appended only when it exists and
     * its count is positive, so a range with no web replies has no web entry rather than a zero
     * entry. Sorting after the merge puts the web entry in order with the others.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public ReplyCountByProtocol[] getReplyCountByProtocol( ReplyCountByProtocol.SortType type,
                                                ReplyCountByProtocol.SortOrder ordering, DateRange range,
                                                Long orgId
                                                )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE;

        Query hsqlQuery = this.getSession().createQuery( query );

        /*
         *   Set the startDate and endDate and the orgId
         */

        hsqlQuery.setParameter( 0, range.getStartDate() );
        hsqlQuery.setParameter( 1, range.getEndDate() );
        hsqlQuery.setParameter( STRINGS[5], orgId );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            hsqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getStartDate() ) ) );

            hsqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getEndDate() ) ) );
        }

        //Query for the count of how many Person Notifications were responded to on the WebUI
        String wquery = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_REPLY_COUNT_VIA_WEBUI_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_REPLY_COUNT_VIA_WEBUI;

        Query hsqlWQuery = this.getSession().createQuery( wquery );
        //Set the startDate and endDate and the orgId
        hsqlWQuery.setParameter( 0, range.getStartDate() );
        hsqlWQuery.setParameter( 1, range.getEndDate() );
        // Here the org id is positional at index 2, while the main query above binds it by name.
        // The two query texts differ in how they declare this parameter.
        hsqlWQuery.setParameter( 2, orgId );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            String table = this.getTableName( PersonNotificationImpl.class );
            hsqlWQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( table, range.getStartDate() ) ) );

            hsqlWQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( table, range.getEndDate() ) ) );
        }

        ReplyCountByProtocol wresultsList =
            (ReplyCountByProtocol) hsqlWQuery.uniqueResult();

        // The list is run after the web UI count. The web row is then added to this list, so the
        // list Hibernate returns must accept add.
        List<ReplyCountByProtocol> resultsList = hsqlQuery.list();

        //Add this value to the list of counts according to their provider.
        if ( wresultsList != null && wresultsList.getCount() > 0 )
        {
            resultsList.add( wresultsList );
        }

        /*
         *    Parse these results and then sort them according to the methods in ReplyCountByProtocol objects.
         */
        ReplyCountByProtocol[] rcbpArray = resultsList
            .toArray( new ReplyCountByProtocol[]{} );
        rcbpArray = ReplyCountByProtocol.sort( rcbpArray, type, ordering );
        return rcbpArray;
    }

    /**
     * Same merge as the org-scoped version, but with the subscription at position 0 in both
     * queries. The web UI query binds its dates with setTimestamp, while the main query lets
     * setParameter infer the type.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public ReplyCountByProtocol[] getReplyCountByProtocol( String cidSubscription,
                                                ReplyCountByProtocol.SortType type,
                                                ReplyCountByProtocol.SortOrder ordering,
                                                DateRange range )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE;

        Query hsqlQuery = this.getSession().createQuery( query );

        hsqlQuery.setString( 0, cidSubscription );
        hsqlQuery.setParameter( 1, range.getStartDate() );
        hsqlQuery.setParameter( 2, range.getEndDate() );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            hsqlQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getStartDate() ) ) );

            hsqlQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( this.getTableName( LiveNotificationImpl.class ),
                    range.getEndDate() ) ) );
        }

        /*
         *  Query for the count of how many Person Notifications were responded to on the WebUI
         */
        String wquery = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI;

        Query hsqlWQuery = this.getSession().createQuery( wquery );
        hsqlWQuery.setString( 0, cidSubscription );
        hsqlWQuery.setTimestamp( 1, range.getStartDate() );
        hsqlWQuery.setTimestamp( 2, range.getEndDate() );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            String table = this.getTableName( PersonNotificationImpl.class );
            hsqlWQuery.setParameter( STRINGS[21], Long.valueOf(
                this.getMaxHighValueOlderThan( table, range.getStartDate() ) ) );

            hsqlWQuery.setParameter( STRINGS[20], Long.valueOf(
                this.getMinHighValueNewerThan( table, range.getEndDate() ) ) );
        }

        ReplyCountByProtocol wresultsList = (ReplyCountByProtocol) hsqlWQuery.uniqueResult();
        List<ReplyCountByProtocol> resultsList = hsqlQuery.list();
        if ( wresultsList != null && wresultsList.getCount() > 0 )
        {
            resultsList.add( wresultsList );
        }

        /*
         *    Parse these results and then sort them according to the methods in ReplyCountByProtocol objects.
         */
        ReplyCountByProtocol[] sendCountArray =
            resultsList.toArray( new ReplyCountByProtocol[]{} );
        sendCountArray = ReplyCountByProtocol.sort( sendCountArray, type, ordering );
        return sendCountArray;
    }

    /**
     * List of States that can exist for a sent notification.
     *
     * @return a List of String instances.
     */
    private List<String> getSentStates()
    {
        // Seven states count as sent. The list is built new on each call and bound as enum
        // toString values, so the queries compare against the string form. A state added to the
        // enum is not counted until it is added here.
        List<String> notificationStates = new ArrayList<String>();
        notificationStates.add( LiveNotificationState.DELIVERED_PROVIDER.toString() );
        notificationStates.add( LiveNotificationState.QUEUED_PROVIDER.toString() );
        notificationStates.add( LiveNotificationState.DELIVERED_DEVICE.toString() );
        notificationStates.add( LiveNotificationState.VIEWED_DEVICE.toString() );
        notificationStates.add( LiveNotificationState.RECEIVED_RESPONSE.toString() );
        notificationStates.add( LiveNotificationState.DELIVERED.toString() );
        notificationStates.add( LiveNotificationState.DELINKED.toString() );
        return notificationStates;
    }

    /**
     * Runs a native SQL update built from RESET_LIVE_NOTIFICATIONS followed by each id and
     * STRINGS[36], with the last two characters then trimmed. The ids are Long values, so only
     * their decimal text enters the statement. A native update bypasses the session, so
     * notifications already loaded in it keep their old in-memory state. The list must not be
     * null. The affected row count is discarded here, unlike in the forced variant.
     */
    @Override
    public void resetNotificationDispatch( List<Long> notificationIds )
    {
        StringBuffer sql = new StringBuffer();
        sql.append( RESET_LIVE_NOTIFICATIONS );
        sql.append( "" );

        for ( Long id : notificationIds )
        {
            sql.append( id );
            sql.append( STRINGS[36] );
        }

        // Drop the trailing separator
        sql.setLength( sql.length() - 2 );
        sql.append( "" );

        this.getSession().createSQLQuery( sql.toString() )
            .executeUpdate();
    }

    /**
     * Built the same way as resetNotificationDispatch, but starting from
     * FORCE_RESET_LIVE_NOTIFICATIONS. It returns the number of rows the database reports as
     * updated.
     */
    @Override
    public int forceResetNotificationDispatch( List<Long> notificationIds )
    {
        StringBuffer sql = new StringBuffer();
        sql.append( FORCE_RESET_LIVE_NOTIFICATIONS );
        sql.append( "" );

        for ( Long id : notificationIds )
        {
            sql.append( id );
            sql.append( STRINGS[36] );
        }

        // Drop the trailing separator
        sql.setLength( sql.length() - 2 );
        sql.append( "" );

        return this.getSession().createSQLQuery( sql.toString() )
            .executeUpdate();
    }

    /**
     * The cutoff is the current time minus timeoutTime milliseconds. For example, a timeout of
     * 300000 gives a cutoff five minutes before now. The cutoff is bound as a UTC timestamp, and
     * the pruned variant also binds the live notification table name under STRINGS[28]. A null
     * result becomes an empty list.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public List<LiveNotification> queryExpiredDispatchingNotifications( long timeoutTime )
    {
        String query = ( this.isPartitionPruneAvailable() ) ?
                LiveNotificationDAOImpl.QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS_USE_PRUNE :
                LiveNotificationDAOImpl.QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS;

        Query hqlQuery = this.getSession().createQuery( query );
        // A timeoutTime larger than the current epoch milliseconds gives a cutoff before 1970. A
        // negative timeoutTime puts the cutoff in the future.
        Date ageDate = new Date( System.currentTimeMillis() - timeoutTime );
        // Bind the date as a UTC timestamp
        hqlQuery.setParameter( STRINGS[27], ageDate,
            Hibernate.custom( TimestampUTCUserType.class ) );

        /*
         *  Set the partition pruning long-table code to the query if the DB is partitioned
         */
        if ( this.isPartitionPruneAvailable() )
        {
            hqlQuery.setParameter( STRINGS[28], this.getTableName( LiveNotificationImpl.class ) );
        }

        List<LiveNotification> notifications = hqlQuery.list();
        if ( notifications == null )
        {
            notifications = new ArrayList<LiveNotification>();
        }
        return notifications;
    }
    
    /**
     * Builds a shared body in qb, then two queries from it: a count query with the STRINGS[57] and
     * STRINGS[45] prefix, and a list query with the STRINGS[49] prefix. The caller's orderBy text
     * sits between STRINGS[52] and STRINGS[46]. No parameters are bound, so the body must contain
     * no placeholders. The rows are TotalLiveNotificationReportRow objects, and pageSize must be
     * positive for the page count.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public LiveNotificationDAO.LiveNotificationPage getPageOfTotalLiveNotification( int pageNumber,
            int pageSize, String orderBy )
    {
        LiveNotificationDAOImpl.LiveNotificationPageImpl livePage = new LiveNotificationDAOImpl.LiveNotificationPageImpl();
        
        int startResult = ( pageNumber - 1 ) * pageSize;
        
        // qb holds the part shared by the count query and the list query
        StringBuilder qb = new StringBuilder(256);
        StringBuilder qCount = new StringBuilder(256);
        StringBuilder qList = new StringBuilder(256);
        
        qCount.append(STRINGS[57]);
        qCount.append(STRINGS[45]);
        qList.append(STRINGS[49]);
        
        qb.append(STRINGS[52] + orderBy + STRINGS[46]);
        qb.append(STRINGS[50]);
        qb.append(STRINGS[51]);
        qb.append(STRINGS[55]);
        qb.append(STRINGS[48]);
        qb.append(STRINGS[47]);
        qb.append(STRINGS[56]);
        qb.append(STRINGS[53]);
        qb.append(STRINGS[54]);
        
        qCount.append(qb.toString());
        qCount.append("");
        qList.append(qb.toString());
        
        // Create the count query
        Query hqlCount = this.getSession().createQuery(qCount.toString());
        Query query = this.getSession().createQuery(qList.toString());
        
        // The count is taken on its own query before the list query runs, so the number of pages
        // reflects every row and not just the fetched page.
        int total = ((Long)hqlCount.uniqueResult()).intValue();
        
        //Set the maximum number of results
        query.setMaxResults(pageSize);
        
        //Set the starting point to the desired place.
        query.setFirstResult(startResult);
        List<TotalLiveNotificationReportRow> activeLiveNotificationList = query.list();
        
        int pageSetSize = total / pageSize;            
        if ( total % pageSize > 0 )
        {
            pageSetSize++;
        }
        livePage.setNumberOfPages(pageSetSize);
        // Sorts only the rows of the fetched page by their natural order, using the Comparable
        // that TotalLiveNotificationReportRow has to implement for this call to compile. Rows from
        // other pages are not taken into account.
        Collections.sort(activeLiveNotificationList);
        livePage.setTotalLiveNotifications(activeLiveNotificationList);

        return livePage;
    }

    /**
     * Reloads the expired DISPATCHING notifications and returns each to a state it can leave from.
     * Queried notifications go to QUERY_PROVIDER, or DELINKED if the event has terminated, and
     * their ids are recorded in queried. Every other notification goes to SERVICEABLE, or
     * DELINKED, and its id is recorded in reset. Each notification is saved through the session.
     * The returned text starts with STRINGS[59] and the reset ids when there are any, then
     * STRINGS[58] and the queried ids. getEvent() must be non-null for each notification.
     */
    @Override
    public String resetExpiredDispatchingNotifications( long timeoutTime )
    {
        List<LiveNotification> notifications = this.queryExpiredDispatchingNotifications( timeoutTime );
        
        StringBuffer reset = new StringBuffer();
        StringBuffer queried = new StringBuffer();
        if ( notifications != null && notifications.size() > 0 )
        {
            for ( LiveNotification notification : notifications )
            {
                /*
                 * Notifications of terminated events are delinked; the others go back to
                 * QUERY_PROVIDER if they were queried, otherwise to SERVICEABLE.
                 */    
                
                EventStatus eventStatus = notification.getEvent().getStatus();
                if( notification.hasNotificationQueriedStatus() )
                {
                	queried.append("");
                	queried.append(notification.getId());
                	queried.append("");
                	
                	// The event status is read once per notification, before either branch, so
                	// both branches decide on the same status.
                	if( EventStatus.isTerminated(eventStatus) )
                	{
                		notification.setState(LiveNotificationState.DELINKED);
                		reset.append("");
                	}
                	else
                	{
                		notification.setState(LiveNotificationState.QUERY_PROVIDER);
                		reset.append("");
                	}
                	getSession().saveOrUpdate(notification);
                	
                	// continue skips the second block. Without it, a queried notification would
                	// have its QUERY_PROVIDER state overwritten with SERVICEABLE and its id added
                	// to reset as well.
                	continue;
                }
                else
                {
                	reset.append("");
                	reset.append(notification.getId());
                	reset.append("");
                }
                    
                // Reached only by notifications that were not queried. A terminated event still
                // takes precedence over SERVICEABLE.
                if(EventStatus.isTerminated( eventStatus ))
                {
                	notification.setState( LiveNotificationState.DELINKED );
                	reset.append("");
                }
                else
                {
                	notification.setState( LiveNotificationState.SERVICEABLE );
                	reset.append("");
                }
                getSession().saveOrUpdate(notification);
            }
        }
        String retval = "";
            
        if(reset.length() > 0)
        {
        	retval += STRINGS[59] + reset.toString(); 
        }
        
        if(queried.length() > 0)
        {
        	retval += STRINGS[58] + queried.toString();
        }
        
        return retval;
        
    }
    
    /**
     * Sets every notification it loads to SERVICEABLE, whatever its current state, and saves it.
     * Ids without a row are skipped silently, and a null or empty list does nothing, because
     * getAllLiveNotifications returns an empty list for it.
     */
    @Override
    public void setNotificationsToServiceable( List<Long> liveNotificationIds )
    {        
        List<LiveNotification> allLns = getAllLiveNotifications( liveNotificationIds );
        
        for (LiveNotification ln : allLns)
        {
            ln.setState( LiveNotificationState.SERVICEABLE );
            this.getHibernateTemplate().saveOrUpdate( ln );
        }        
    }
    
    /**
     * Same as setNotificationsToServiceable, but the target state is QUERY_PROVIDER.
     */
    @Override
    public void setNotificationsToQueryProvider( List<Long> liveNotificationIds )
    {        
        List<LiveNotification> allLns = getAllLiveNotifications( liveNotificationIds );
        
        for (LiveNotification ln : allLns)
        {
            ln.setState( LiveNotificationState.QUERY_PROVIDER );
            this.getHibernateTemplate().saveOrUpdate( ln );
        }        
    }
    
    /**
     * SQL Server and DB2 share the generic native query, while Oracle goes through a stored
     * procedure that returns a cursor. Any other DBMS throws TelviRoDatabaseException before a
     * query is run. getCurrentDBMS is called once per comparison, up to three times.
     */
    @Override
    public List<Long> dispatchNotifications(MessageProtocol protocol, LiveNotificationState state)
    {
        List<Long> notificationIds;
        
        if ( this.getCurrentDBMS() == TelviRoSupportedDBMS.SQLSERVER )
        {
            notificationIds = this.dispatchGenericDBMS(protocol, state);
        }
        else if ( this.getCurrentDBMS() == TelviRoSupportedDBMS.ORACLE )
        {
            notificationIds = this.dispatchOracle(protocol, state);
        }
        else if ( this.getCurrentDBMS() == TelviRoSupportedDBMS.DB2 )
        {
            notificationIds = this.dispatchGenericDBMS(protocol, state);
        }
        else
        {
            throw new TelviRoDatabaseException();
        }
        
        return notificationIds;
    }
    
    /**
     * @param protocol
     *          The protocol of the notifications to dispatch
     * @param state
     *          The previous state of the notification
     * @return  The collection of notificationIds
     */
    protected List<Long> dispatchGenericDBMS(MessageProtocol protocol, LiveNotificationState state)
    {
        List<Long> notificationIds = new ArrayList<Long>();
        
        // The native query STRINGS[31] takes the protocol name and the state name as positional
        // parameters 0 and 1.
        SQLQuery query = this.getSession().createSQLQuery( STRINGS[31] );
        
        query.setParameter( 0, protocol.toString() );
        query.setParameter( 1, state.toString() );

        List<?> results = query.list();
        
        if (results != null)
        {
            for( Object value : results )
            {
                if ( value != null )
                {
                    // Each id comes back as whatever Number type the driver maps the column to, so
                    // it is converted through Number.longValue. Null values are skipped, so the
                    // result may hold fewer ids than the query returned rows.
                    notificationIds.add( Long.valueOf(((Number)value).longValue() ) );
                }
            }
        }
        
        return notificationIds;
    }
    
    /**
     * @param protocol
     *          The protocol of the notifications to dispatch
     * @param state
     *          The previous state of the notification
     * @return  The collection of notificationIds
     */
    protected List<Long> dispatchOracle( MessageProtocol protocol,
        LiveNotificationState state )
    {
        // Calls STRINGS[61] on the current JDBC connection. The protocol and state names are its
        // first two IN parameters and a cursor is registered at index 3; column 1 of each cursor
        // row is read as a BigDecimal and narrowed to long. A SQLException is logged and
        // swallowed, so the caller gets whatever ids were collected before it, possibly none. The
        // connection itself is not closed here.
        List<Long> notificationIds = new ArrayList<Long>();
        CallableStatement dispatchQuery = null;
        ResultSet results = null;
        String protString = protocol.toString();
        String previousState = state.toString();
        
        try
        {
            dispatchQuery = getCurrentConnection().prepareCall( STRINGS[61] );
            dispatchQuery.setString( 1, protString );
            dispatchQuery.setString( 2, previousState );
            // -10 is the Oracle cursor type
            dispatchQuery.registerOutParameter( 3, -10 );
            dispatchQuery.execute();
            // The cursor OUT parameter is fetched as a generic object and cast to ResultSet, which
            // is how the driver exposes a cursor after execute.
            results = (ResultSet)dispatchQuery.getObject( 3 );
            
            if (results != null)
            {
                while ( results.next() )
                {
                    notificationIds.add( Long.valueOf( results.getBigDecimal( 1 ).longValue() ) );
                }
            }
        }
        catch ( SQLException e )
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85( e, ajc$tjp_1 );
            // Logs again through logProxy with DISPATCH_QUERY_FAILURE and the exception message,
            // after the aspect call that uses ajc$tjp_1.
            logProxy.logError( LogMessages.DISPATCH_QUERY_FAILURE, new Object[]{ e.getMessage() } );                
        }
        finally
        {
            // The result set is closed before the statement that produced it. A failure on either
            // close is only logged, so it never hides the ids already collected.
            try 
            {
                if ( results != null )
                {
                    results.close();
                }
                if ( dispatchQuery != null )
                {
                    dispatchQuery.close();
                }
            }
            catch (SQLException e2)
            {
                ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85( e2, ajc$tjp_1 );
            }
        }  
        
        return notificationIds;
    }
    
    /**
     * Maps the given state name to SERVICEABLE or QUERY_PROVIDER.
     * @param previousState The state
     * @return LiveNotificationState    The matching state
     */
    protected LiveNotificationState parseDispatchState(String previousState)
    {
        // Compares without regard to case. For example, "serviceable" maps to SERVICEABLE and
        // "Query_Provider" maps to QUERY_PROVIDER. Any other name throws
        // TelviRoInvalidStateException with STRINGS[35], and a null name throws
        // NullPointerException at the first call.
        if ( previousState.equalsIgnoreCase( LiveNotificationState.SERVICEABLE.toString() ) )
        {
            return LiveNotificationState.SERVICEABLE;
        }
        else if ( previousState.equalsIgnoreCase( LiveNotificationState.QUERY_PROVIDER.toString() ) )
        {
            return LiveNotificationState.QUERY_PROVIDER;
        }
        else
        {
            throw new TelviRoInvalidStateException(STRINGS[35]);
        }
    }        
    
    /**
     * These query constants are assigned exactly once, in the static initializer. Most are read
     * from encoded literals. Six of the _USE_PRUNE variants are instead derived from their base
     * queries by a text replace, so editing one of those base queries also changes its pruned
     * variant.
     */
    private static final String QUERY_ALL_LIVE_NOTIFICATION_BY_IDS;
    private static final String HSQ_QUERY_ALL_SERVICEABLE_VOICE_NOTIFICATION_FOR_PERSON;
    private static final String QUERY_SEND_COUNT;
    private static final String QUERY_SEND_COUNT_USE_PRUNE;
    private static final String QUERY_DOMAIN_SEND_COUNT;
    private static final String QUERY_DOMAIN_SEND_COUNT_USE_PRUNE;
    private static final String QUERY_SEND_COUNT_BY_PROTOCOL;
    private static final String QUERY_SEND_COUNT_BY_PROTOCOL_USE_PRUNE;
    private static final String QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL;
    private static final String QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL_USE_PRUNE;
    private static final String QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION;
    private static final String QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION_USE_PRUNE;
    private static final String QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL;
    private static final String QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL_USE_PRUNE;
    private static final String QUERY_REPLY_COUNT;
    private static final String QUERY_REPLY_COUNT_USE_PRUNE;
    private static final String QUERY_DOMAIN_REPLY_COUNT;
    private static final String QUERY_DOMAIN_REPLY_COUNT_USE_PRUNE;
    private static final String QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE;
    private static final String QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE;
    private static final String QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE;
    private static final String QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE;
    private static final String QUERY_REPLY_COUNT_VIA_WEBUI;
    private static final String QUERY_REPLY_COUNT_VIA_WEBUI_USE_PRUNE;
    private static final String QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI;
    private static final String QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI_USE_PRUNE;
    private static final String QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS;
    private static final String QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS_USE_PRUNE;
    private static final String RESET_LIVE_NOTIFICATIONS;
    private static final String FORCE_RESET_LIVE_NOTIFICATIONS;
    /**
     * The static join points handed to the ExceptionLogging aspect: ajc$tjp_0 from the catch in
     * addNotificationToProcessingList, and ajc$tjp_1 from both catches in dispatchOracle.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;

    /**
     * Array of literal strings used by the database methods.
     */
    private static final String[] STRINGS;
    
    /**
     * A page of live notifications.
     */
    private class LiveNotificationPageImpl implements LiveNotificationDAO.LiveNotificationPage
    {
        /**
         * The list of live notifications to return.
         */
        private List<LiveNotification> liveNotifications;

        /**
         * The list of all live notifications to return.
         */
        private List<TotalLiveNotificationReportRow> totalLiveNotifications;

        /**
         * The page to advance to.
         */
        private int nextPageNumber;

        /**
         * The total number of pages returned.
         */
        private int numberOfPages;

        /**
         * The total number of Live Notifications returned.
         */
        private int total;
        
        /**
         * Simple constructor
         */
        public LiveNotificationPageImpl()
        {
            // The defaults are what callers see for fields a paging method does not set. For
            // example, the zero-total return in getPageOfLiveNotifications reports one next page,
            // zero pages and a total of zero. As a non-static inner class, each page also holds a
            // reference to the DAO that created it.
            liveNotifications = new ArrayList<LiveNotification>();
            totalLiveNotifications = new ArrayList<TotalLiveNotificationReportRow>();
            nextPageNumber = 1;
            numberOfPages = 0;
            total = 0;
        }

        public List<LiveNotification> getLiveNotifications()
        {
            return liveNotifications;
        }

        public List<TotalLiveNotificationReportRow> getTotalLiveNotifications()
        {
            return this.totalLiveNotifications;
        }

        public void setTotalLiveNotifications( List<TotalLiveNotificationReportRow> totalLiveNotifications )
        {
            this.totalLiveNotifications = totalLiveNotifications;
        }

        public int getNextPageNumber()
        {
            return nextPageNumber;
        }

        public int getNumberOfPages()
        {
            return numberOfPages;
        }

        /**
         * Replaces the list reference instead of copying its elements.
         * getPageOfActiveLiveNotifications therefore hands out the list the Hibernate query
         * returned.
         */
        public void setLiveNotifications( List<LiveNotification> liveNotifications )
        {
            this.liveNotifications = liveNotifications;
        }

        public void setNextPageNumber( int nextPageNumber )
        {
            this.nextPageNumber = nextPageNumber;
        }

        public void setNumberOfPages( int numberOfPages )
        {
            this.numberOfPages = numberOfPages;
        }

        public int getTotal()
        {
            return this.total;
        }

        public void setTotal( int total )
        {
            this.total = total;
        }

    }    

    /**
     * Turns an encoded string literal into its character form.
     */
    private static char[] prepare( String encoded )
    {
        // A one-character input has that character XORed with 0x1d here and again inside decode;
        // longer inputs pass through unchanged. toCharArray returns a new array, so decode can
        // modify it in place without touching the literal.
        char[] chars = encoded.toCharArray();
        if ( chars.length == 1 )
        {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    /**
     * Decodes the characters of an encoded string literal.
     */
    private static String decode( char[] chars )
    {
        // Each character is XORed in place with one of five keys chosen by its index modulo 5, so
        // the keys repeat every five characters. For example, index 7 uses the same key as index
        // 2. The result is interned, so equal decoded strings share a single instance.
        for ( int i = 0; i < chars.length; i++ )
        {
            int key;
            switch ( i % 5 )
            {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] ^= key;
        }
        return new String( chars ).intern();
    }

    /**
     * The order of assignment matters. STRINGS must be set before the Factory reads STRINGS[74]
     * and loads the class named by STRINGS[75], and each base query must be assigned before the
     * pruned variant derived from it. Any Throwable, such as ClassNotFoundException from
     * Class.forName, is rethrown unchanged. The JVM then fails initialization of this class, so
     * the DAO cannot be used at all.
     */
    static
    {
        try
        {
            RESET_LIVE_NOTIFICATIONS = decode( prepare( "" ) );
            QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI_USE_PRUNE = decode( prepare( "" ) );
            HSQ_QUERY_ALL_SERVICEABLE_VOICE_NOTIFICATION_FOR_PERSON = decode( prepare( "" ) );
            QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS = decode( prepare( "" ) );
            QUERY_DOMAIN_REPLY_COUNT = decode( prepare( "" ) );
            QUERY_DOMAIN_SEND_COUNT_USE_PRUNE = decode( prepare( "" ) );
            FORCE_RESET_LIVE_NOTIFICATIONS = decode( prepare( "" ) );
            QUERY_REPLY_COUNT = decode( prepare( "" ) );
            QUERY_REPLY_COUNT_VIA_WEBUI_USE_PRUNE = decode( prepare( "" ) );
            QUERY_REPLY_COUNT_USE_PRUNE = decode( prepare( "" ) );
            QUERY_REPLY_COUNT_VIA_WEBUI = decode( prepare( "" ) );
            QUERY_SEND_COUNT = decode( prepare( "" ) );
            QUERY_SEND_COUNT_BY_PROTOCOL = decode( prepare( "" ) );
            QUERY_ALL_LIVE_NOTIFICATION_BY_IDS = decode( prepare( "" ) );
            QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION = decode( prepare( "" ) );
            QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL = decode( prepare( "" ) );
            QUERY_DOMAIN_REPLY_COUNT_USE_PRUNE = decode( prepare( "" ) );
            QUERY_DOMAIN_SEND_COUNT = decode( prepare( "" ) );
            QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI = decode( prepare( "" ) );
            QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE = decode( prepare( "" ) );
            QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL = decode( prepare( "" ) );
            QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS_USE_PRUNE = decode( prepare( "" ) );
            QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE = decode( prepare( "" ) );
            QUERY_SEND_COUNT_USE_PRUNE = decode( prepare( "" ) );

            String[] strings = new String[76];
            strings[0] = decode( prepare( "" ) );
            strings[1] = decode( prepare( "" ) );
            strings[2] = decode( prepare( "" ) );
            strings[3] = decode( prepare( "" ) );
            strings[4] = decode( prepare( "" ) );
            strings[5] = decode( prepare( "" ) );
            strings[6] = decode( prepare( "" ) );
            strings[7] = decode( prepare( "" ) );
            strings[8] = decode( prepare( "" ) );
            strings[9] = decode( prepare( "" ) );
            strings[10] = decode( prepare( "" ) );
            strings[11] = decode( prepare( "" ) );
            strings[12] = decode( prepare( "" ) );
            strings[13] = decode( prepare( "" ) );
            strings[14] = decode( prepare( "" ) );
            strings[15] = decode( prepare( "" ) );
            strings[16] = decode( prepare( "" ) );
            strings[17] = decode( prepare( "" ) );
            strings[18] = decode( prepare( "" ) );
            strings[19] = decode( prepare( "" ) );
            strings[20] = decode( prepare( "" ) );
            strings[21] = decode( prepare( "" ) );
            strings[22] = decode( prepare( "" ) );
            strings[23] = decode( prepare( "" ) );
            strings[24] = decode( prepare( "" ) );
            strings[25] = decode( prepare( "" ) );
            strings[26] = decode( prepare( "" ) );
            strings[27] = decode( prepare( "" ) );
            strings[28] = decode( prepare( "" ) );
            strings[29] = decode( prepare( "" ) );
            strings[30] = decode( prepare( "" ) );
            strings[31] = decode( prepare( "" ) );
            strings[32] = decode( prepare( "" ) );
            strings[33] = decode( prepare( "" ) );
            strings[34] = decode( prepare( "" ) );
            strings[35] = decode( prepare( "" ) );
            strings[36] = decode( prepare( "" ) );
            strings[37] = decode( prepare( "" ) );
            strings[38] = decode( prepare( "" ) );
            strings[39] = decode( prepare( "" ) );
            strings[40] = decode( prepare( "" ) );
            strings[41] = decode( prepare( "" ) );
            strings[42] = decode( prepare( "" ) );
            strings[43] = decode( prepare( "" ) );
            strings[44] = decode( prepare( "" ) );
            strings[45] = decode( prepare( "" ) );
            strings[46] = decode( prepare( "" ) );
            strings[47] = decode( prepare( "" ) );
            strings[48] = decode( prepare( "" ) );
            strings[49] = decode( prepare( "" ) );
            strings[50] = decode( prepare( "" ) );
            strings[51] = decode( prepare( "" ) );
            strings[52] = decode( prepare( "" ) );
            strings[53] = decode( prepare( "" ) );
            strings[54] = decode( prepare( "" ) );
            strings[55] = decode( prepare( "" ) );
            strings[56] = decode( prepare( "" ) );
            strings[57] = decode( prepare( "" ) );
            strings[58] = decode( prepare( "" ) );
            strings[59] = decode( prepare( "" ) );
            strings[60] = decode( prepare( "" ) );
            strings[61] = decode( prepare( "" ) );
            strings[62] = decode( prepare( "" ) );
            strings[63] = decode( prepare( "" ) );
            strings[64] = decode( prepare( "" ) );
            strings[65] = decode( prepare( "" ) );
            strings[66] = decode( prepare( "" ) );
            strings[67] = decode( prepare( "" ) );
            strings[68] = decode( prepare( "" ) );
            strings[69] = decode( prepare( "" ) );
            strings[70] = decode( prepare( "" ) );
            strings[71] = decode( prepare( "" ) );
            strings[72] = decode( prepare( "" ) );
            strings[73] = decode( prepare( "" ) );
            strings[74] = decode( prepare( "" ) );
            strings[75] = decode( prepare( "" ) );
            STRINGS = strings;

            // STRINGS[75] is used both to load the class for the Factory and as the declaring type
            // in both method signatures, so both join points refer to the same class.
            Factory factory = new Factory( STRINGS[74], Class.forName( STRINGS[75] ) );
            ajc$tjp_0 = factory.makeESJP( decode( prepare( "" ) ),
                factory.makeMethodSig( "", decode( prepare( "" ) ), STRINGS[75], decode( prepare( "" ) ),
                    decode( prepare( "" ) ), "", decode( prepare( "" ) ) ), 268 );
            ajc$tjp_1 = factory.makeESJP( decode( prepare( "" ) ),
                factory.makeMethodSig( "", decode( prepare( "" ) ), STRINGS[75], decode( prepare( "" ) ),
                    decode( prepare( "" ) ), "", decode( prepare( "" ) ) ), 1438 );

            // The partitioned variants are derived from the base queries
            QUERY_SEND_COUNT_BY_PROTOCOL_USE_PRUNE = QUERY_SEND_COUNT_BY_PROTOCOL.replace(
                decode( prepare( "" ) ), decode( prepare( "" ) ) );
            // The derived variant differs from its base only where the first decoded substring
            // occurs. If that substring is missing from the base query, the variant is identical
            // to it.
            QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL_USE_PRUNE = QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL.replace(
                decode( prepare( "" ) ), decode( prepare( "" ) ) );
            QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION_USE_PRUNE = QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION.replace(
                decode( prepare( "" ) ), decode( prepare( "" ) ) );
            QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL_USE_PRUNE =
                QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL.replace(
                    decode( prepare( "" ) ), decode( prepare( "" ) ) );
            QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE = QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE.replace(
                decode( prepare( "" ) ), decode( prepare( "" ) ) );
            QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE =
                QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE.replace(
                    decode( prepare( "" ) ), decode( prepare( "" ) ) );
        }
        catch ( Throwable t )
        {
            throw sneakyThrow( t );
        }
    }
    
    /**
     * The cast to T is unchecked and removed by erasure, so a checked Throwable can be thrown
     * without a throws clause. The declared RuntimeException return type lets callers write throw
     * sneakyThrow(t), so the compiler sees the block end there. The method never returns normally.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable ex ) throws T
    {
        throw (T) ex;
    }

} // end of class LiveNotificationDAOImpl
