package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScheduledMessagesPage;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.event.EventTemplateImpl;
import com.mitebex.apex.model.scheduling.ScheduledMessage;
import com.mitebex.apex.model.scheduling.ScheduledMessageImpl;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class EventTemplateDAOImpl extends GenericDAOImpl<EventTemplate, Long> implements EventTemplateDAO
{
	private static final String QUERY_EVENT_TEMPLATES = "FROM com.mitebex.apex.model.event.EventTemplateImpl as et ";
	private static final String COUNT_QUERY_EVENT_TEMPLATES = "SELECT count(et) " + QUERY_EVENT_TEMPLATES;
	private static final String QUERY_EVENT_TEMPLATES_BY_OWNER = QUERY_EVENT_TEMPLATES + "WHERE et.owner = :owner";
	/**
	 * Counts the owner's templates with this name, leaving out the template being edited, so
	 * keeping a template's own name is not reported as a clash.
	 */
	private static final String COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID = "SELECT count(et) "+ 
		QUERY_EVENT_TEMPLATES +" WHERE et.name = :name AND et.id != :eventId AND et.owner.id = :ownerId";

	private LogProxy logProxy = new LogProxy(this.getClass());
	
	public void addEventTemplate(EventTemplate eventTemplate)
	{
		// Delegates to saveOrUpdate, so a null template throws
		// TelviRoCouldNotSaveOrUpdateException.
		saveOrUpdate(eventTemplate);
	}
	
	public void deleteEventTemplate(EventTemplate eventTemp) 
	{	
		// A null template is ignored here, whereas saveOrUpdate throws for null.
		if(eventTemp != null)
		{
			getHibernateTemplate().delete(eventTemp);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<EventTemplate> getEventTemplates() 
	{
		return getHibernateTemplate().find("from com.mitebex.apex.model.event.EventTemplateImpl");
	}	
	
	@SuppressWarnings("unchecked")
	public EventTemplate getEventTemplateById(long id) 
	{
		// get returns null for an unknown id instead of a proxy.
		return (EventTemplate) getHibernateTemplate().get(EventTemplateImpl.class, new Long(id));
	}
	
	public List<EventTemplate> getEventTemplatesByOwner(final Person owner) 
	{
		Query query = getSession().createQuery(QUERY_EVENT_TEMPLATES_BY_OWNER);
		query.setParameter("owner", owner);
		return (List<EventTemplate>)query.list();
	}

	public void saveOrUpdate(EventTemplate templevent) 
	{
		if (templevent == null)
		{
			throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_PERM_PERSIST));
		}
		getHibernateTemplate().saveOrUpdate(templevent);
	}
	
	private LogProxy getLogProxy() 
	{
		return this.logProxy;
	}

	//	return the page requested at the rows per page and sorted as requested
	@Override
	public ScheduledMessagesPage getPageOfScheduledMessages(Person owner, PaginationSettings paginationSettings, long orgId) {
		int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		// Page numbers start at 1 and the offset is zero-based: page 3 at 5 rows per page starts
		// at row 10.
		int firstRecord = ((pageNumber-1)*pageSize);
		Comparator comparator = paginationSettings.getComparator();
		String sortDirectionLabel = paginationSettings.getSortDirectionLabel();


		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
		hibernateQueryUtil.setEntityName("et");
		hibernateQueryUtil.setUseAlias(false);
		hibernateQueryUtil.setEntityClass(EventTemplateImpl.class);
		hibernateQueryUtil.setHibernateSession(currentSession);
		
        //	if not company admin or super admin, return only those of the current user
        if (!owner.isCompanyAdmin() && !owner.isSuperAdmin()) {
        	// Company admins and super admins see the templates of all owners; everyone else sees
        	// only their own.
        	SearchCriterion ownerCriterion = new BasicSearchCriterionImpl();
        	ownerCriterion.setSearchFieldName("owner");
        	ownerCriterion.setOperator(SearchType.EQUALS);
        	ownerCriterion.setValue(owner);
			hibernateQueryUtil.and(ownerCriterion); 
        }
		
        //	restrict to the organization passed in:
		hibernateQueryUtil.and("owner.organization.id = "+orgId) ;

		// The count carries the same owner and organization restrictions as the page query, so the
		// totals match the rows paged through.
		Query queryCount = hibernateQueryUtil.getCountQuery();
		int count = 0;
		//these two checks are here b/c the query may return one object without being an array
		if (queryCount.getReturnTypes().length == 1) {
			count = ((Long)queryCount.uniqueResult()).intValue();
		} else {
			// With several return types, the count is taken from the first element of the first
			// row.
			count = ((Long)queryCount.list().get(0)).intValue();
		}

		//I know this is counter-intuitive, but it protects the case when a user is on OK last page (current page number)
		//deletes one of the records on that page and it postpones a page, then current page number would be 
		//greater than the number of pages. At least in this case, the list is valid for the next page down, most of
		//the time. There are very few limitations with this approach.
		//if the userslist is 20 records and a pagesize is 5
		//firstRecord = ((pageNumber-1)*pageSize);
		//pagenumber - pagesize - firstRecord
		//1				5			 0
		//2				5			 5			skip 5, count 5
		//3				5			10			skip 10, count 5
		//4				5			15			skip 15, count 5
		//5				5			20			skip 20, count 0
		// if someone "skips" pages, then they delete some records on the last page, firstRecord could be > count...
		// e.g. delete 1 record
		//1				5			 0
		//2				5			 5
		//3				5			10			
		//4(was 5)		5			15			skip 15, count 4 + result 4
		if (firstRecord > count){
			// For example, 19 rows at 5 per page on page 5 gives 20, which is clamped to 19 so the
			// page still shows the last row.
			firstRecord = count;
		}

		List<String> columnsToOrder = new ArrayList<String>();
		// With no comparator, rows are ordered by owner name and then by template name.
		if (comparator == null) {
			//	default by owner, then name
			columnsToOrder.add("owner.lastName");
			columnsToOrder.add("owner.firstName");
			columnsToOrder.add("owner.targetName");
			columnsToOrder.add("et.name");
		}else if  (comparator.getClass().equals(ScheduledMessageImpl.getScheduledMessageNameComparator().getClass())) {
			columnsToOrder.add("et.name");
		}else if  (comparator.getClass().equals(ScheduledMessageImpl.getScheduledMessageOwnerComparator().getClass())) {
			columnsToOrder.add("owner.lastName");
			columnsToOrder.add("owner.firstName");
			columnsToOrder.add("owner.targetName");
		}
		
		// Only the exact label "REVERSE" gives false; null or any other label gives true.
		boolean order = !"REVERSE".equals(sortDirectionLabel);
		//addDefaultOrderProperty is set to true because this method can have pointless 
		//properties passed to it. (eg. linkedGroups)
		hibernateQueryUtil.orderBy(columnsToOrder, order, true);
		
		Query query = hibernateQueryUtil.getQuery();

        // A page size of zero or less leaves the row limit unset, and the offset is applied only
        // when it is positive.
        if (pageSize > 0) {
	        query.setMaxResults(pageSize);
        }
        if (firstRecord > 0){
	        query.setFirstResult(firstRecord);
        }

		ScheduledMessagesPage page = getScheduledMessagesPage(query, pageSize);

		// Ceiling division: 19 rows at 5 per page gives 3 + 1 = 4 pages, and 0 rows gives 0 pages.
		// With no row limit, all rows form a single page.
		int totalPages = (count > 0) ? 1 : 0;
		if (pageSize > 0) {
			totalPages = (count / pageSize);
			if (count % pageSize > 0) totalPages++;
		}

		page.setNumberOfPages(totalPages);
		page.setNumberOfScheduledMessages(count);

		return page;
	}
	
	@SuppressWarnings("unchecked")
	private ScheduledMessagesPage getScheduledMessagesPage(Query query, int pageSize) {

		// pageSize is only the initial capacity; the limit on the query bounds the real size.
		List<EventTemplate> eventTemplates = new ArrayList<EventTemplate>(pageSize);

		// Rows arrive as Object[] when the query selects more than one item, and the template is
		// read from index 0.
		if (query.getReturnTypes().length != 1){
			List<Object[]> results = query.list();
			for (Object[] objArray : results){
				EventTemplate sub = (EventTemplate)objArray[0];
				eventTemplates.add(sub);			
			}
		} else {
			List results = query.list();
			eventTemplates.addAll(results);			
		}
		
		// Only the template list is set, so scheduled messages stay null on pages built here.
		ScheduledMessagesPage page = new ScheduledMessagesPageImpl();
		page.setEventTemplates(eventTemplates);

		return page;	

	}	

	/**
	 * Non-static inner class, so each instance holds a reference to the enclosing DAO.
	 */
	public class ScheduledMessagesPageImpl implements ScheduledMessagesPage{
		List<ScheduledMessage> scheduledMessages;
		List<EventTemplate> eventTemplates;
		int numberOfPages;
		int totalScheduledMessages;

		public List<ScheduledMessage> getScheduledMessages() {
			return scheduledMessages;
		}

		public void setScheduledMessages(
				List<ScheduledMessage> scheduledMessages) {
			this.scheduledMessages = scheduledMessages;
		}

		public int getNumberOfPages() {
			return numberOfPages;
		}

		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		public int getNumberOfScheduledMessages() {
			return totalScheduledMessages;
		}

		public void setNumberOfScheduledMessages(int totalScheduledMessages) {
			this.totalScheduledMessages = totalScheduledMessages;
		}
		
		public List<EventTemplate> getEventTemplates() {
			return eventTemplates;
		}

		public void setEventTemplates(List<EventTemplate> eventTemplates) {
			this.eventTemplates = eventTemplates;
		}		
	}
	
	@Override
	public boolean checkIfTemplateNameExists(String input, Long eventId, Long ownerId) 
	{
		if (StringUtility.isEmptyString(input)) 
		{
			throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
		}
		// A null eventId is compared as id 0, and an ownerId is required only when eventId is
		// non-null.
		if(eventId == null)
		{
			eventId = new Long(0);
		}
		else if(ownerId == null)
		{
			throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_ATTRIBUTE));
		}
		Query query = getSession().createQuery(COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID);
		query.setParameter("name", input);
		query.setParameter("eventId", eventId.longValue());
		query.setParameter("ownerId", ownerId);

		Long result = (Long) query.uniqueResult();

		// Null or 0 means no other template of this owner uses the name.
		if (result != null && result.longValue() > 0) 
		{
			return true;
		}
		return false;
	}	
}
