package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.PersonNotificationsPage;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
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
 * This class provides methods relevant to operations on notification data.
 */
public class PersonNotificationDAOImpl extends RecipientSearchDAOImpl implements
		PersonNotificationDAO {
	
	private LogProxy logProxy = new LogProxy(getClass());
	
	private static final String QUERY_PERSON_NOTIFICATIONS;
	
	private static final String QUERY_PERSON_NOTIFICATIONS_FOR_SOURCE;

	private static final String QUERY_PERSON_ACTIVE_NOTIFICATION_IDS;
	
	private static final String QUERY_PERSON_ACTIVE_NOTIFICATION_IDS_USE_PRUNE;
	
	private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;
	
	private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
	
	private static final String COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT;
	
	private static final String COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
	
	private static final String SELECT_DELINKED_PERSON_NOTIFICATION;
	
	private static final String[] STRINGS;
	
	static {
		QUERY_PERSON_ACTIVE_NOTIFICATION_IDS = xorToString(xorChars(""));
		SELECT_DELINKED_PERSON_NOTIFICATION = xorToString(xorChars(""));
		QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT = xorToString(xorChars(""));
		QUERY_PERSON_NOTIFICATIONS_FOR_SOURCE = xorToString(xorChars(""));
		COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT = xorToString(xorChars(""));
		QUERY_PERSON_NOTIFICATIONS = xorToString(xorChars(""));
		String[] strings = new String[23];
		strings[0] = xorToString(xorChars(""));
		strings[1] = xorToString(xorChars(""));
		strings[2] = xorToString(xorChars(""));
		strings[3] = xorToString(xorChars(""));
		strings[4] = xorToString(xorChars(""));
		strings[5] = xorToString(xorChars(""));
		strings[6] = xorToString(xorChars(""));
		strings[7] = xorToString(xorChars(""));
		strings[8] = xorToString(xorChars(""));
		strings[9] = xorToString(xorChars(""));
		strings[10] = xorToString(xorChars(""));
		strings[11] = xorToString(xorChars(""));
		strings[12] = xorToString(xorChars(""));
		strings[13] = xorToString(xorChars(""));
		strings[14] = xorToString(xorChars(""));
		strings[15] = xorToString(xorChars(""));
		strings[16] = xorToString(xorChars(""));
		strings[17] = xorToString(xorChars(""));
		strings[18] = xorToString(xorChars(""));
		strings[19] = xorToString(xorChars(""));
		strings[20] = xorToString(xorChars(""));
		strings[21] = xorToString(xorChars(""));
		strings[22] = xorToString(xorChars(""));
		STRINGS = strings;
		// the partition prune variants are derived from the plain queries
		QUERY_PERSON_ACTIVE_NOTIFICATION_IDS_USE_PRUNE = QUERY_PERSON_ACTIVE_NOTIFICATION_IDS.replace(
				xorToString(xorChars("")), xorToString(xorChars("")));
		QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT.replace(
				xorToString(xorChars("")), xorToString(xorChars("")));
		COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE = COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT.replace(
				xorToString(xorChars("")), xorToString(xorChars("")));
	}
	
	@Override
	public PersonNotificationsPage findPersonNotifications(SearchCriteria searchCriteria,
			Group approvedGroups, PaginationSettings pagination, Map<String, String> properties) {

		/**
		 * The page number is the number of the page to be displayed.
		 */
		int pageNumber = pagination.getCurrentPageNumber();
		/**
		 * The currentDisplaySize is the number of alerts per page.
		 */
		int currentDisplaySize = pagination.getDisplayListSize();
		int firstResult = (pageNumber - 1) * currentDisplaySize;
		
		if (searchCriteria == null || searchCriteria.isEmpty()) {
			throw new TelviRoNotFoundException(getLogProxy().logString(
					LogMessages.INVALID_CRI));
		}

		// build the hibernate search
		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		queryUtil.setUseAlias(false);
		queryUtil.setEntityName(STRINGS[13]);
		// build the query string from the given properties
		StringBuilder queryStatement = new StringBuilder(STRINGS[5]);
		queryStatement.append(properties.get(STRINGS[15]));
		queryStatement.append(STRINGS[7]);
		
		queryUtil.setQueryString(queryStatement.toString());
		queryUtil.setHibernateSession(this.getSession());

		// at this point we have not retrieved any
		// results, so we set the criteria so we can count
		// such criteria and append the group restrictions
		if (approvedGroups != null) {
			StringBuilder groupCriteria = new StringBuilder(STRINGS[10]);
			groupCriteria.append(properties.get(STRINGS[11]));
			groupCriteria.append(STRINGS[14]);
			groupCriteria.append(STRINGS[9]);
			groupCriteria.append(properties.get(STRINGS[3]));
			groupCriteria.append(STRINGS[8]);
			groupCriteria.append(STRINGS[4]);
			queryUtil.and(groupCriteria.toString());
		}

		if (isPartitionPruneAvailable()) {
			addPartitionPruneForFindPersonNotifications(
					searchCriteria, approvedGroups);
		}
		queryUtil.and(searchCriteria);	
		// grab the count query
		Query queryCount = queryUtil.getCountQuery();
		if (approvedGroups != null) {
			queryCount.setParameter(STRINGS[12], approvedGroups);
		}
		Integer resultSize = ((Long) queryCount.uniqueResult()).intValue();
		// advance to the end of this list
		if (firstResult > resultSize.intValue())
			firstResult = resultSize.intValue();
		// The following code will order the result set by the specified
		// column and order
		String orderedBy = STRINGS[1];
		List<String> fieldList = new ArrayList<String>();
		fieldList.add(orderedBy);
		boolean isAscendingOrder = true;
		if (pagination.getSortDirectionLabel() != null
				&& pagination.getSortDirectionLabel().equals(STRINGS[6])) {
			isAscendingOrder = false;
		}
		queryUtil.orderBy(fieldList, isAscendingOrder);

		Query toExecute = queryUtil.getQuery();
		if (approvedGroups != null) {
			toExecute.setParameter(STRINGS[12], approvedGroups);
		}
		// limited the amount of alerts in each page
		if (currentDisplaySize > 0) {
			toExecute.setMaxResults(currentDisplaySize);
		}
		// advance to the appropriate result in the set (for paging)
		if (firstResult > 0) {
			toExecute.setFirstResult(firstResult);
		}
		List<PersonNotification> items = toExecute.list();

		// creating the page definition
		PersonNotificationsPageImpl pageImpl = new PersonNotificationsPageImpl();
		pageImpl.setAlerts(items);
		// resultSize is the total number of the search results
		int numberOfPagesTemp = currentDisplaySize != 0 ? resultSize.intValue() / currentDisplaySize : (resultSize.intValue() > 0 ? 1 : 0);
		// numberOfPages is the number of the pages possible to display
		// according to the criteria set and the result retrieved.
		if (currentDisplaySize != 0 && resultSize.intValue() % currentDisplaySize > 0) {
			// check if there is some leftover that should be put on another
			// page.
			numberOfPagesTemp++;
		}
		pageImpl.setNumberOfPages(numberOfPagesTemp);
		// set the total number of alerts retrieved through the search
		pageImpl.setNumberOfAlerts(resultSize.intValue());
		return pageImpl;
	}
	
	int addPartitionPruneForFindPersonNotifications(SearchCriteria searchCriteria, Group approvedGroups){
		// add additional criteria for partition pruning
		List<SearchCriterion> partitionPruneSearchCriteria = new ArrayList<SearchCriterion>();
		// add partition prune clauses for the date criteria
		for(SearchCriterion criterion: searchCriteria.getSearchCriterion()){
			if(criterion.getSearchFieldName().equals(STRINGS[1])) {
				if(criterion.getOperator() == SearchType.GREATER_THAN){
					pruneGreaterThan(partitionPruneSearchCriteria, 
						(Date) criterion.getValue(), STRINGS[0], 
						getTableName(PersonNotificationImpl.class));
					if(approvedGroups != null){
						pruneGreaterThan(partitionPruneSearchCriteria, 
								(Date) criterion.getValue(), STRINGS[2], 
								getTableName(GroupNotificationImpl.class));						
					}
				}
				if(criterion.getOperator() == SearchType.LESS_THAN){
					pruneLessThan(partitionPruneSearchCriteria,
							(Date) criterion.getValue(), STRINGS[0], 
							getTableName(PersonNotificationImpl.class));
					if(approvedGroups != null){
						pruneLessThan(partitionPruneSearchCriteria,
								(Date) criterion.getValue(), STRINGS[2], 
								getTableName(GroupNotificationImpl.class));
					}
				}
			}
		}
				
		for(SearchCriterion criterion: partitionPruneSearchCriteria){
			searchCriteria.addSearchCriterion(criterion);
		}		
		return partitionPruneSearchCriteria.size();
	}

	@Override
	public Set<PersonNotification> getAllPersonNotifications(
			SourceNotification sourceNotification) {
		Set<PersonNotification> allPersonNotifications = new HashSet<PersonNotification>();
		
		Query query = this.getSession().createQuery(QUERY_PERSON_NOTIFICATIONS_FOR_SOURCE);
		query.setParameter(STRINGS[20], sourceNotification);
		List<PersonNotification> pns = query.list();
		if (pns != null && !pns.isEmpty()) {
			allPersonNotifications.addAll(pns);
		}

		return allPersonNotifications;
	}

	/**
	 * Get the PersonNotification with the given id.
	 * 
	 * @param personNotificationId
	 * @return PersonNotification with the given id (or null if not found)
	 */
	@Override
	public PersonNotification getNotification(long personNotificationId) {
		return (PersonNotification) getHibernateTemplate().get(
				PersonNotificationImpl.class, Long.valueOf(personNotificationId));
	}

	/**
	 * Save or update the PersonNotification
	 * 
	 * @param notification
	 */
	@Override
	public void saveOrUpdateNotification(PersonNotification notification) {
		this.getHibernateTemplate().saveOrUpdate(notification);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<Long> getActiveNotificationIds(long notificationRecipientId,
			ResponseOrder responseOrder) {
		String query = QUERY_PERSON_ACTIVE_NOTIFICATION_IDS;
		if(isPartitionPruneAvailable()){
			query = QUERY_PERSON_ACTIVE_NOTIFICATION_IDS_USE_PRUNE;
		}
		org.hibernate.Query qry = getSession().createQuery(query + responseOrder);
		qry.setLong(STRINGS[16], notificationRecipientId);
		qry.setParameterList(STRINGS[17], PersonNotificationState.getActiveStates());
		if(isPartitionPruneAvailable()){
			qry.setParameter(STRINGS[18], getTableName(PersonNotificationImpl.class));
		}
		return qry.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<PersonNotification> getNotifications(Person recipient) {
		if (recipient == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy()
					.logString(LogMessages.INVALID_NOTI_RECIP));
		}
		org.hibernate.Query query = getSession().createQuery(
				QUERY_PERSON_NOTIFICATIONS);
		query.setParameter(0, recipient);
		return query.list();
	}	

	/**
	 * Retrieves the active notifications of the given recipient.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<PersonNotification> getActiveNotifications(Person recipient) {
		if(recipient == null) {
	           throw new TelviRoInvalidArgumentException(
	                 getLogProxy().logString(LogMessages.INVALID_NOTI_RECIP));
		}
		String query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;
		if(isPartitionPruneAvailable()){
			query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
		}
		
		// create the query and set the parameters
		org.hibernate.Query queryObject = getSession().createQuery(query);
		queryObject.setParameter(STRINGS[22], recipient);
		queryObject.setParameterList(STRINGS[17], PersonNotificationState.getActiveStates());
		if(isPartitionPruneAvailable()){
			queryObject.setParameter(STRINGS[18], getTableName(PersonNotificationImpl.class));
		}
		return queryObject.list();
	}	
	/**
	 * Retrieves one page of the active notifications of the given recipient.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public PersonNotificationsPage getActiveNotifications(Person recipient,
				int pageNumber, int currentDisplaySize) {
		int firstResult = (pageNumber - 1) * currentDisplaySize;
		
		String query = COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT;
		if(isPartitionPruneAvailable()){
			query = COUNT_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
		}
		
		org.hibernate.Query queryObject = getSession().createQuery(query);
		queryObject.setParameter(STRINGS[22], recipient);
		queryObject.setParameterList(STRINGS[17], PersonNotificationState.getActiveStates());
		if(isPartitionPruneAvailable()){
			queryObject.setParameter(STRINGS[18], getTableName(PersonNotificationImpl.class));
		}
		Integer resultSize = ((Long) queryObject.uniqueResult()).intValue();
		// advance to the end of this list
		if (firstResult > resultSize.intValue())
			firstResult = resultSize.intValue();

		query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;
		if(isPartitionPruneAvailable()){
			query = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_PRUNE;
		}
		// create the query and set the parameters
		org.hibernate.Query queryObject2 = getSession().createQuery(query);
		queryObject2.setParameter(STRINGS[22], recipient);
		queryObject2.setParameterList(STRINGS[17], PersonNotificationState.getActiveStates());
		if(isPartitionPruneAvailable()){
			queryObject2.setParameter(STRINGS[18], getTableName(PersonNotificationImpl.class));
		}
		
		// limited the amount of alerts in each page
		if (currentDisplaySize > 0) {
			queryObject2.setMaxResults(currentDisplaySize);
		}
		// advance to the appropriate result in the set (for paging)
		if (firstResult > 0) {
			queryObject2.setFirstResult(firstResult);
		}
		List<PersonNotification> items = queryObject2.list();

		// creating the page definition
		PersonNotificationsPageImpl pageImpl = new PersonNotificationsPageImpl();
		pageImpl.setAlerts(items);
		// resultSize is the total number of the search results
		int numberOfPagesTemp = currentDisplaySize != 0 ? resultSize.intValue() / currentDisplaySize : (resultSize.intValue() > 0 ? 1 : 0);
		// numberOfPages is the number of the pages possible to display
		// according to the criteria set and the result retrieved.
		if (currentDisplaySize != 0 && resultSize.intValue() % currentDisplaySize > 0) {
			// check if there is some leftover that should be put on another page
			numberOfPagesTemp++;
		}
		pageImpl.setNumberOfPages(numberOfPagesTemp);
		// set the total number of alerts retrieved through the search
		pageImpl.setNumberOfAlerts(resultSize.intValue());

		return pageImpl;
	}	
	
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getRelatedPersons(TelviRoProcess telviRoProcess) {
		List<String> accountNameList = (List) getHibernateTemplate().find(
				STRINGS[21],
				Long.valueOf(telviRoProcess.getId()));
		return accountNameList;
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	public class PersonNotificationsPageImpl implements PersonNotificationsPage {	
		
	    /**
	     * The list of alarms (can be null).
	     */
	    List<PersonNotification> alerts;

	    /**
	     * The number of pages possible to display.
	     */
	    int numberOfPages;

	    /**
	     * The total number of alerts (can be the count taken).
	     */
	    int totalAlerts;

	    /**
	     * This method sets the list that is obtained.
	     * 
	     * @param alerts
	     */
	    @Override
	    public void setAlerts(List<PersonNotification> alerts) {
	        this.alerts = alerts;

	    }

	    /**
	     * This method sets the number of pages.
	     * 
	     * @param number
	     */
	    @Override
	    public void setNumberOfPages(int number) {
	        this.numberOfPages = number;

	    }

	    /**
	     * This method sets the total number of alerts (list).
	     * 
	     * @param totalAlerts
	     */
	    @Override
	    public void setNumberOfAlerts(int totalAlerts) {
	        this.totalAlerts = totalAlerts;

	    }

	    @Override
	    public List<PersonNotification> getAlerts() {
	        return alerts;
	    }

	    @Override
	    public int getNumberOfPages() {
	        return numberOfPages;
	    }

	    @Override
	    public int getNumberOfAlerts() {
	        return totalAlerts;
	    }
	}

	@Override
	public boolean isDelinked(long id) {
		Query query =
			getSession().createQuery(SELECT_DELINKED_PERSON_NOTIFICATION);
		query.setParameter(STRINGS[19], Long.valueOf(id));
		Long res = (Long) query.uniqueResult();
		return (res != null && res.longValue() >= 1);
	}
	
	// first step of decoding the obfuscated string constants
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x6d;
		}
		return chars;
	}
	
	private static final String QUERY_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT =
			" from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn "
					+ " where pn.event.version < "
					+ Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
					+ "   and pn.recipientId = :recipientId and pn.active = 'Y' and "
					+ "   pn.state in (:activeStates) "
					+ " order by pn.creationDate desc ";

	private static final String COUNT_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT =
			"select count(distinct pn.id) "
					+ " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn "
					+ " where pn.event.version < "
					+ Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
					+ "   and pn.recipientId = :recipientId and pn.active = 'Y' and "
					+ "   pn.state in (:activeStates) ";

	@Override
	public int countActivePersonNotifications(Person person) {
		Query countQuery = getSession().createQuery(COUNT_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT);
		countQuery.setParameter("recipientId", person.getId());
		countQuery.setParameterList("activeStates", PersonNotificationState.getActiveStates());
		// A count query always returns one row, so the cast value is present.
		return ((Long) countQuery.uniqueResult()).intValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<PersonNotification> getActivePersonNotifications(Person person, int firstRecord, int returnSize) {
		Query query = getSession().createQuery(QUERY_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT);
		query.setParameter("recipientId", person.getId());
		query.setParameterList("activeStates", PersonNotificationState.getActiveStates());
		// returnSize of zero or less: no row limit; firstRecord of zero or less: the first row.
		if (returnSize > 0) {
			query.setMaxResults(returnSize);
		}
		if (firstRecord > 0) {
			query.setFirstResult(firstRecord);
		}
		return query.list();
	}

	// second step of decoding the obfuscated string constants
	private static String xorToString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 29;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 72;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
