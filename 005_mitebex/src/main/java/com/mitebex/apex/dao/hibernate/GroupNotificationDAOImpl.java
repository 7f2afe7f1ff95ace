package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.GroupNotificationsPage;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;

/**
 * Used for all data access relating to 
 * {@link com.mitebex.apex.model.notifications.group.GroupNotification}. 
 */
public class GroupNotificationDAOImpl extends DBMetaDataDAOImpl 
									  implements GroupNotificationDAO
{
	// Error message logger
	private LogProxy logProxy = new LogProxy( this.getClass() );

	// Query strings
	private static final String QUERY_RELATED_GROUP_NOTIFICATIONS =
		"from " + GroupNotificationImpl.class.getName() + " as gn " +
		"where gn.recipient in ( " + 
			" select elements(p.coveragesSupervised) " +
			" from " + PersonImpl.class.getName() + " as p " +
			"where p = :supervisor" +
		" )";

	/**
	 * This is appended after an existing where clause, so it starts with "and". :gnActivePrune is
	 * always bound to the group notification table name, and only ids above the value
	 * part_prune.pk returns for it are kept.
	 */
	private static final String QUERY_GROUP_NOTIFICATIONS_PRUNE_CLAUSE =
		" and gn.id > part_prune.pk(:gnActivePrune) ";
	
	/**
	 * The base query ends with the closing parenthesis of its subquery, so this adds a further
	 * where condition. The prune clause may be appended after it.
	 */
	private static final String QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS =
		// Copy the base query, from above ...
		QUERY_RELATED_GROUP_NOTIFICATIONS +
		// ... and adjust to get just active 
		" and gn.active = 'Y'"; // TODO - probably want to hide this business rule somehow

	/**
	 * Keep this where clause in step with QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS. The count sets
	 * the page count and the start clamp for the rows that query returns.
	 */
	private static final String COUNT_QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS =
		"select count(distinct gn.id) " +
		"from " + GroupNotificationImpl.class.getName() + " as gn " +
		"where gn.recipient in ( " + 
			" select elements(p.coveragesSupervised) " +
			" from " + PersonImpl.class.getName() + " as p " +
			"where p = :supervisor" +
		" ) and gn.active = 'Y'";

	private static final String QUERY_ACTIVE_GROUP_NOTIFICATIONS =
		"from " + GroupNotificationImpl.class.getName() + " as gn " +
		"where gn.recipient = :recipient and gn.active = 'Y' order by gn.creationDate desc";

	/**
	 * The prune condition is spliced in by replacing the active filter text, because appending it
	 * would land after "order by". If that fragment changes in the base query, replace() silently
	 * does nothing. Binding gnActivePrune would then fail because the parameter no longer exists.
	 */
	private static final String QUERY_ACTIVE_GROUP_NOTIFICATIONS_USE_PRUNE =
		QUERY_ACTIVE_GROUP_NOTIFICATIONS.replace("and gn.active = 'Y'",
												 "and gn.active = 'Y' " +
												 " and gn.id > part_prune.pk(:gnActivePrune)");

	private static final String QUERY_RECIPIENT_NOTIFICATIONS_PRUNE_CLAUSE =
		" and n.id > part_prune.pk(:rnActivePrune) ";
	
	/**
	 * Counts the siblings of excludedChild under the same parent that have not yet been attempted.
	 */
	private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT = 
		"select count(*) " + 
		"from " + RecipientNotificationImpl.class.getName() + " n " + 
		"where n.parent = :parent " + 
			"  and n != :excludedChild " + 
			"  and n.attempted = 'N'";

	private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT = 
		"select count(*) " + 
		"from " + RecipientNotificationImpl.class.getName() + " n " + 
		"where n.parent = :parent " + 
			"  and n != :excludedChild " + 
			"  and n.deliveryStatus != 'FAILED'";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GroupNotification getNotification( long notificationId  )
	{
		return (GroupNotification)getHibernateTemplate().get(
			GroupNotificationImpl.class, new Long( notificationId ) );
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveOrUpdateNotification( GroupNotification n  )
	{
		getHibernateTemplate().saveOrUpdate( n );
	}
		

	/**
	 * Gets the target names of the group recipients of group notifications
	 * whose source notification belongs to the given process.
	 *
	 * @param process the process to look up
	 * @return list of group target names
	 */
	@SuppressWarnings("unchecked")
	public List<String> getRelatedGroups( TelviRoProcess process ){
		
		// Because sourceNotification is outer-joined and then filtered on processId, only group
		// notifications that have a source notification are returned. A missing recipient yields a
		// null name.
		return (List<String>)getHibernateTemplate().find(
			"select r.targetName " + 
			"from " + GroupNotificationImpl.class.getName() + " as g " + 
				"left outer join g.recipient as r " + 
				"left outer join g.sourceNotification as sn " + 
			"where sn.processId = ?",
			
			new Long( process.getId() ) );
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<GroupNotification> getRelatedGroupNotifications(
			Person supervisor){
		if (supervisor == null)
		{
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_TARGET_SUPVISOR));
		}
		
		// Need to run HQL query here
		Query query = getSession().createQuery(QUERY_RELATED_GROUP_NOTIFICATIONS);		
		query.setParameter("supervisor", supervisor);

		return query.list();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<GroupNotification> getActiveRelatedGroupNotifications(
			Person supervisor){
		if (supervisor == null)
		{
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_TARGET_SUPVISOR));
		}
		
		// Need to run HQL query here
		Query query = getSession().createQuery(QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS);		
		query.setParameter("supervisor", supervisor);

		return query.list();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public GroupNotificationsPage findGroupNotifications(
			List<SearchCriteria> criterias, PaginationSettings paginationSettings, String entityName) {
	
		int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		
		// Pages are 1-based. For example, page 3 with a size of 20 starts at record 40.
		int firstRecord = (pageNumber - 1) * pageSize;
		if (criterias == null || criterias.isEmpty())
		{
			throw new TelviRoNotFoundException(getLogProxy().logString(
					LogMessages.INVALID_CRI));
		}
		
		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		
		// Initialize the where clause
		StringBuilder queryString = new StringBuilder("FROM ");
		queryString.append(entityName);
		// The fixed "1 = 1" condition lets every criterion that follows be added as an AND.
		queryString.append(" as entity_alias WHERE 1 = 1 ");
		queryUtil.setQueryString(queryString.toString());
		queryUtil.setHibernateSession(getSession());
		
		// This may append a prune criteria object to the caller's list. It must run before the
		// loop so that the prune criteria is ANDed in with the rest.
		addGroupNotificationPrune(criterias);
		
		for(SearchCriteria criteria : criterias){
			queryUtil.and(criteria);
		}
	
		// Get number of records
		Query countQuery = queryUtil.getCountQuery();
		Integer size = ((Long) countQuery.uniqueResult()).intValue();
		
		// Get subset of search results to display on current page
		if ( firstRecord > size ) {
			firstRecord = size;
		}
		
		List<String> columnsToOrder = new ArrayList<String>();
		columnsToOrder.add( "creationDate" );
		boolean order = true;
		// Only the exact label "REVERSE" turns the order flag off. A null or any other label keeps
		// it true.
		if(paginationSettings.getSortDirectionLabel()!=null && 
				 paginationSettings.getSortDirectionLabel().equals("REVERSE")){			
				order=false;
		}		
		queryUtil.orderBy( columnsToOrder, order );
		Query query = queryUtil.getQuery();
		
		// A page size of 0 or less leaves the result count unlimited.
		if ( pageSize > 0 )
		{
			query.setMaxResults( pageSize );
		}
		
		if ( firstRecord > 0 )
		{
			query.setFirstResult( firstRecord );
		}
		
		List<GroupNotification> results = query.list();
		
		// Embed results into a GroupNotificationsPage instance and return that
		GroupNotificationsPage page = new GroupNotificationsPageImpl();
		page.setAlerts(results);
		
		// This rounds up. For example, 45 alerts at 20 per page gives 2 full pages plus 1 partial
		// page, so 3 pages.
		int numberOfPages = (pageSize > 0) ? size / pageSize : (size > 0 ? 1 : 0);
		if (pageSize > 0 && (size % pageSize) > 0)
		{
			numberOfPages++;
		}
		page.setNumberOfPages(numberOfPages);
		page.setNumberOfAlerts(size.intValue());
		
		return page;
	}


	/**
	 * Add a search criteria that limits notifications to just those outside the prune 
	 * partition.  Allows use of the partition indexes which are more efficient.
	 * @param criterias
	 * @return
	 */
	int addGroupNotificationPrune( List<SearchCriteria> criterias ) {
		int addedCount = 0;
		
		// Is the any of the criteria limiting to creationDates we can use for a partition prune?
		SearchCriteria pruneCriteria = new HibernateSearchCriteriaImpl();
		// When partition pruning is unavailable, nothing is added and the caller's list is left
		// unchanged.
		if ( isPartitionPruneAvailable() ) {
			for( SearchCriteria criteria : criterias ){              
				addedCount += addGroupNotificationPrune( pruneCriteria, criteria );
			}
		}
		
		// Add any pruning criteria to the list that we were given
		if ( addedCount > 0 ){
			criterias.add( pruneCriteria );
		}
		
		return addedCount;
	}	
	
	/**
	 * Only criteria on creationDate (matched case-insensitively) using GREATER_THAN or LESS_THAN
	 * become id bounds on the group notification table. Every other criterion is ignored. The
	 * value must be a Date, or the cast throws.
	 */
	private int addGroupNotificationPrune( SearchCriteria pruneCriteria, SearchCriteria sourceCriteria ) {
		
		List<SearchCriterion> criterionList = new ArrayList<SearchCriterion>();
		String groupNotificationTable = getTableName(GroupNotificationImpl.class);
	
		for ( SearchCriterion criterion : sourceCriteria.getSearchCriterion() ) {
			
			if ( criterion.getSearchFieldName().equalsIgnoreCase( "creationDate" ) ) {
				if ( criterion.getOperator() == SearchType.GREATER_THAN ) {
					pruneGreaterThan( criterionList, (Date)criterion.getValue(), "id", groupNotificationTable );
					
				} else if ( criterion.getOperator() == SearchType.LESS_THAN ) {
					pruneLessThan( criterionList, (Date)criterion.getValue(), "id", groupNotificationTable );
				}
			}
		}
		
		for ( SearchCriterion c : criterionList ) {
			pruneCriteria.addSearchCriterion( c );
		}
		
		return criterionList.size();
	}
	
	
	
	/*
	 * Grab the active notifications for the specified group.  Used to map group notifications alerts.
	 * 
	 * @param group  Target group recipient
	 * @return
	 * @throws TelviRoInvalidArgumentException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<GroupNotification> getActiveNotifications( Group group  ){
		if ( group == null )
		{
			throw new TelviRoInvalidArgumentException(
				getLogProxy().logString(LogMessages.INVALID_NOTI_RECIP));
		}
		
		// The query text and the gnActivePrune binding each depend on their own call to
		// isPartitionPruneAvailable. Both calls must return the same answer, or the parameter will
		// be missing or unused.
		String strQuery = QUERY_ACTIVE_GROUP_NOTIFICATIONS;
		if ( isPartitionPruneAvailable() ) {
			strQuery = QUERY_ACTIVE_GROUP_NOTIFICATIONS_USE_PRUNE;
		}
		Query query = getSession().createQuery( strQuery );
		query.setParameter( "recipient", group );
		if ( isPartitionPruneAvailable() ) {
			query.setParameter( "gnActivePrune", getTableName(GroupNotificationImpl.class) );
		}
		
		return query.list();
	}

	/**
	 * Gets the active group notifications for which the person
	 * is a supervisor of any of the recipients.
	 * <p>
	 * @param person the person whose rights will be checked
	 * @param pageNumber what page of results to retrieve
	 * @param pageSize the maximum number of results to retrieve at one time
	 * @return page of group notifications
	 */
	@Override
	public GroupNotificationsPage getActiveNotifications( Person person, int pageNumber,
		int pageSize ) {
		
		// This offset is computed before the count and is clamped to the count below.
		int firstRecord = ( pageNumber - 1 ) * pageSize;
		
		// Prepare the count
		String strQuery = COUNT_QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS;
		if ( isPartitionPruneAvailable() ) {
			strQuery = COUNT_QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS + QUERY_GROUP_NOTIFICATIONS_PRUNE_CLAUSE;
		}
		Query queryCount = getSession().createQuery( strQuery );
		queryCount.setParameter("supervisor", person);
		if ( isPartitionPruneAvailable() ) {
			queryCount.setParameter( "gnActivePrune", getTableName(GroupNotificationImpl.class) );
		}
		
		// A null count is treated as zero.
		Long result = (Long) queryCount.uniqueResult();
		
		int size = 0;
		if ( result != null )
		{
			size = result.intValue();
		}
		// Prepare the first and last results
		if ( firstRecord > size )
		{
			firstRecord = size;
		}
		
		// Run HQL query to get desired page of results
		strQuery = QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS;
		if ( isPartitionPruneAvailable() ) {
			strQuery = QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS + QUERY_GROUP_NOTIFICATIONS_PRUNE_CLAUSE;
		}
		Query query = getSession().createQuery( strQuery );
		query.setParameter( "supervisor", person );
		if ( isPartitionPruneAvailable() ) {
			query.setParameter( "gnActivePrune", getTableName(GroupNotificationImpl.class) );
		}
		
		if ( pageSize > 0 )
		{
			query.setMaxResults( pageSize );
		}
		
		if ( firstRecord > 0 )
		{
			query.setFirstResult( firstRecord );
		}
		
		List<GroupNotification> results = query.list();
		
		// Embed results into a GroupNotificationsPage instance and return that
		GroupNotificationsPage page = new GroupNotificationsPageImpl();
		page.setAlerts( results );
		
		int numberOfPages = (pageSize > 0) ? size / pageSize : (size > 0 ? 1 : 0);
		if (pageSize > 0 && (size % pageSize) > 0)
		{
			numberOfPages++;
		}
		page.setNumberOfPages( numberOfPages );
		page.setNumberOfAlerts( size );
		
		return page;
	}

	/**
	 * Group notification page
	 *
	 */
	public class GroupNotificationsPageImpl implements GroupNotificationsPage
	{
		List<GroupNotification> alerts;
		int numberOfPages;
		int totalAlerts;

		@Override
		public List<GroupNotification> getAlerts() {
			return alerts;
		}

		@Override
		public void setAlerts(
				List<GroupNotification> alerts) {
			this.alerts = alerts;
		}

		@Override
		public int getNumberOfPages() {
			return numberOfPages;
		}

		@Override
		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		@Override
		public int getNumberOfAlerts() {
			return totalAlerts;
		}

		@Override
		public void setNumberOfAlerts(int totalAlerts) {
			this.totalAlerts = totalAlerts;
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int unattemptedChildCount( GroupNotification groupNotification, Notification excludedChild )
	{
		String strQuery = UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT;
		if ( isPartitionPruneAvailable() ){
			strQuery += QUERY_RECIPIENT_NOTIFICATIONS_PRUNE_CLAUSE;
		}
		
		Query query = getSession().createQuery( strQuery );
		query.setParameter( "parent", groupNotification );
		query.setParameter( "excludedChild", excludedChild );
		if ( isPartitionPruneAvailable() ){
			query.setParameter( "rnActivePrune", getTableName(RecipientNotificationImpl.class) );
		}
		
		// The count query returns exactly one row, so the first element of the iterator is the
		// total.
		return ((Long)query.iterate().next()).intValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int nonFailedChildCount( GroupNotification groupNotification, Notification excludedChild )
	{
		String strQuery = NON_FAILED_CHILDREN_NOTIFICATION_COUNT;
		if ( isPartitionPruneAvailable() ) {
			strQuery += QUERY_RECIPIENT_NOTIFICATIONS_PRUNE_CLAUSE;
		}
		
		Query query = getSession().createQuery( strQuery );
		query.setParameter( "parent", groupNotification );
		query.setParameter( "excludedChild", excludedChild );
		if ( isPartitionPruneAvailable() ) {
			query.setParameter( "rnActivePrune", getTableName(RecipientNotificationImpl.class) );
		}
		
		return ((Long)query.iterate().next()).intValue();
	}

	
	/**
	 * Returns the LogProxy instance to log messages.
	 * @return LogProxy
	 */
	private LogProxy getLogProxy() {
	
		return logProxy;
	}

}
