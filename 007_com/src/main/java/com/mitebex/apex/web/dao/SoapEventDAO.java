/*
 * Runs HQL reads over the current Hibernate session for three searches. The first is a page of
 * events, filtered by recipient, search criteria, an audit date window and ranked detail values.
 * The second is the set of ids of device notifications with audit events in a date window. The
 * third is a page of subscriptions in a domain, matched by managers, recipients and predicate
 * values. Event paging builds its query through a TelviRoQueryBuilder, while subscription paging
 * concatenates HQL text with one ordered list of positional parameters. Both paging paths run a
 * count first and use it to clamp the requested page before fetching rows.
 */
package com.mitebex.apex.web.dao;

import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.EventDAOImpl;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.event.Event;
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
 * Extends EventDAOImpl and uses its Hibernate template and session. Apart from constant HQL
 * fragments it keeps no fields, so each public method builds its queries from scratch.
 */
public class SoapEventDAO extends EventDAOImpl {
 
	/**
	 * Subquery shared by both device-notification queries, so each of them needs :startDate and
	 * :endDate bound.
	 */
	private final static String QUERY_NTFN_AUDIT_EVENTS_BY_DATE =
	   "select notificationId from RuntimeNotificationAuditEvent where timestamp between :startDate and :endDate";
	
	/**
	 * Selects device notifications whose own id has an audit event in the window.
	 */
	private final static String QUERY_UPDATED_DEVICE_NTFN =
	    "select distinct dn.id from RuntimeDeviceNotificationImpl as dn " +
	    "where dn.id in (" + QUERY_NTFN_AUDIT_EVENTS_BY_DATE + ")";

	/**
	 * Selects device notifications with a child whose id has an audit event in the window. The
	 * join yields one row per child, which is why distinct is used.
	 */
	private final static String QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN =
	   "select distinct dn.id from RuntimeDeviceNotificationImpl as dn " +
	   "left join dn.children as ln " +
	   "where ln.id in (" + QUERY_NTFN_AUDIT_EVENTS_BY_DATE + ")";

	/**
	 * Property used for descending order when no sort is given.
	 */
	private final static String CREATION_DATE = "creationDate";
	
	/**
	 * Alias of the event in the recipient and detail HQL, and the entity name handed to the
	 * builder. The detail subquery refers to event.domain, so the alias and that text must agree.
	 */
	private final static String QUERY_EVENTS_BY_RECIPIENT_ENTITY = "event";
	
	/**
	 * Positional parameter 0 is the subscription domain. The left join produces one row per
	 * recipient of each subscription.
	 */
	private final static String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = "from com.mitebex.apex.model.SubscriptionImpl sub "
                + "left join sub.recipients as recipient "
                + "where sub.subscriptionDomain = ? "
                + "  and sub.deletedId = -1 ";
	
	private final static String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = ""
                + "from com.mitebex.apex.model.SubscriptionImpl sub "
                + "left join sub.recipients as recipient "
                + "where sub.subscriptionDomain = ? "
                + "  and sub.deletedId = -1 ";
	
	/**
	 * Returns one row per subscription, so getSubscriptionsPage sees a single return type and
	 * fills no recipients.
	 */
	private final static String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = "select distinct(sub) " + QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;
	
	private final static String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = "select count(distinct sub) " + COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;
	
	/**
	 * Returns a tuple per subscription-recipient pair. getSubscriptionsPage reads index 0 as the
	 * Subscription and index 1 as the Recipient, and the matching count counts recipient ids.
	 */
	private final static String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = "select sub, recipient.recipient, sub.name, sub.subscriptionDomain.name " + QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;
		
	private final static String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = "select count(recipient.id) " + COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;

	/**
	 * {1} receives a chain of per-value clauses, each starting with "or", so every requested
	 * predicate becomes one parenthesised group.
	 */
	private final static String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH = "( {0}   {1} ) ";  // parameters: 0 -> Any                                                 1 -> Predicate values

	/**
	 * Matches a subscription whose LIST predicate of this name holds the '%' value, and takes one
	 * positional parameter, the name. It is passed to MessageFormat as an argument rather than a
	 * pattern, so its single quotes are kept as they are.
	 */
	private final static String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE = "" +
	"          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
    "                    where pv.subscription = sub " + 
    "                      and pv.predicate.name = ? " + 
    "                      and pv.predicate.type = 'LIST' " +
    "                      and '%' in elements(pv.values)) ) ";
		                      
	/**
	 * Used as a MessageFormat pattern, so quotes are doubled ('' becomes ') and {0} is replaced by
	 * the value-match expression. It takes four positional parameters in order: name, value, name,
	 * value.
	 */
	private final static String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE = "" +
  "       or " + 
  "          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
  "                    where pv.subscription = sub " + 
  "                      and pv.predicate.name = ? " + 
  "                      and pv.predicate.type = ''STRING'' " +
  "                      and {0} ))" +
  "       or " + 
  "          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
  "                    where pv.subscription = sub " + 
  "                      and pv.predicate.name = ? " + 
  "                      and pv.predicate.type = ''LIST'' " +
  "                      and UPPER(?) in elements(pv.upperValues))) ";

	/**
	 * Builds a LIKE pattern from pv.operatorType and the smallest upper-cased stored value, then
	 * tests the upper-cased input against it. For example, STARTS_WITH with stored AB gives AB%,
	 * so input abc (ABC) matches. It has one positional parameter.
	 */
	private final static String GENERIC_QUERY_MATCH_PREDICATE_VALUE = 
          "UPPER(?) like                          (case when pv.operatorType = 'CONTAINS' then concat(concat('%',pv.upperValues.minElement),'%')                                when pv.operatorType = 'MATCHES' then pv.upperValues.minElement                                when pv.operatorType = 'ENDS_WITH' then concat('%',pv.upperValues.minElement)                                when pv.operatorType = 'STARTS_WITH' then concat(pv.upperValues.minElement,'%')                          end)";
	
	/**
	 * Hands the match to the database function eval_pred_val_match, passing the input cast to
	 * string, the operator type and the predicate value id; 1 means a match. It also has one
	 * positional parameter, so parameter order is the same for both variants.
	 */
	private final static String DB2_QUERY_MATCH_PREDICATE_VALUE = 
	  "eval_pred_val_match(CAST(? AS string), pv.operatorType, pv.id) = 1";
   	
   	
   	/**
   	 * Passes a negative recipient id and null details, which selects the branch that queries the
   	 * event entity directly with no commodity join.
   	 */
   	public EventsPage getPageOfEventsByDate(List<SearchCriterion> criteriaList, List<Date> auditCreationDates, 
     		String sort, boolean isAscending, int pageNumber, int pageSize, Map<String, String> entityNames) {

   		return getPageOfEventsByRecipientAndCriteria(-1L, criteriaList, auditCreationDates, sort, 
   				isAscending, pageNumber, pageSize, null, entityNames); 
        
    }
	
   	
   	
   	/**
   	 * Picks one of four query forms, depending on whether a recipient id >= 0 is given and whether
   	 * any detail value is non-empty. It then ANDs on criteria, the audit window and detail
   	 * matches, counts, clamps the page, and returns that page's events that have a commodity.
   	 * Entity names come from entityNames under "EventImpl", "ProcessAuditEvent" and the
   	 * RecipientNotification class name.
   	 */
   	public EventsPage getPageOfEventsByRecipientAndCriteria(long recipientId, List<SearchCriterion> criteriaList, 
    		List<Date> auditCreationDates, String sort, boolean isAscending, int pageNumber, int pageSize, List<Date> detailsList, Map<String, String> entityNames) {
        
    	TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
    	Session currentSession =  getHibernateTemplate().getSessionFactory().getCurrentSession();
    	// Both detail-joining forms join the event's commodity as comm, and each detail join hangs
    	// off it.
    	String joins = "inner join event.eventCommodity as comm ";
    	
    	boolean detailFiltering = false;
    	//Lets see if we need to join tables
    	if (detailsList != null) {
    		// The counter is the 1-based position in detailsList and also counts null and empty
    		// entries. This keeps alias comm_field_N, rank N and parameter predStringN aligned
    		// across this loop and the three below. For example, [null, "x"] yields only
    		// comm_field_2, rank '2' and predString2 = "x".
    		int counter = 1;
    		//Check to see all the passed in properties if they have values.  
    		for(Object detail: detailsList) {        		
    			//if so we will need to join that table
    			if (detail != null && !StringUtility.isEmptyString(detail.toString())){
    				joins = joins.concat("inner join comm.data as comm_field_");
    				joins = joins.concat(counter + " ");
    				detailFiltering = true;
    			}
    			counter++;
    		}
    	}
    	
    	 	   	
    	if (recipientId < 0 && detailFiltering) {  //we are pulling all events, no recipient. But they do have details.
    		
    	 	hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
            hibernateQueryUtil.setSelectDistinct(true);
    		
    		// Select distinct is used because each detail join can repeat an event.
    		String entity = entityNames.get("EventImpl");
    	        hibernateQueryUtil.setQueryString("from " + entity + " " + QUERY_EVENTS_BY_RECIPIENT_ENTITY + " " 
    				+ joins
    				+ " WHERE 1=1 ");
    	        hibernateQueryUtil.setHibernateSession(currentSession);
    		
    	} 
    	else if (detailFiltering){
    			//We are pulling for a given recipient and need to join details.
    	 		hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
                hibernateQueryUtil.setUseAlias(false);
                hibernateQueryUtil.setSelectDistinct(true);
                hibernateQueryUtil.setHibernateSession(currentSession);
        		hibernateQueryUtil.setIncludeSelect(true);
        		
        		// Starts from the recipient notifications of the given recipient and joins their
        		// event, so only events sent to that recipient are returned.
        		String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");       		
                hibernateQueryUtil.setQueryString("from " +recipientNotfication+ " rn " 
        							+ "inner join rn.event as " + QUERY_EVENTS_BY_RECIPIENT_ENTITY + " " 
        							+ joins
        							+ "where rn.recipient.id = :recipientId ");
                                       		
                HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter( "recipientId" );
                queryParam.setOperator( SearchType.EQUALS );
                queryParam.setValue( recipientId );
                hibernateQueryUtil.addParameter( queryParam );
                
    	}
    	else if (recipientId < 0) {
    		
        		String entity = entityNames.get("EventImpl");
    	        // With no recipient and no details, the event entity is read under entity_alias,
    	        // and no entity name is set on the builder.
    	        hibernateQueryUtil.setQueryString("from " + entity + " entity_alias WHERE 1=1 ");
    	        hibernateQueryUtil.setHibernateSession(currentSession);
    	    	} 
    	else {
    		//We are pulling for a given recipient and no details were passed in
    		hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
            hibernateQueryUtil.setHibernateSession(currentSession);
    		hibernateQueryUtil.setIncludeSelect(true);
    		hibernateQueryUtil.setSelectDistinct(true);
    		
    		String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");
    		
    		String eventsByRecipient = "from " +recipientNotfication+ " rn " 
                        +  "inner join rn.event as " + QUERY_EVENTS_BY_RECIPIENT_ENTITY + " " 
                        +  "where rn.recipient.id = :recipientId ";
    		
    		hibernateQueryUtil.setQueryString(eventsByRecipient);
    		
        	HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter( "recipientId" );
            queryParam.setOperator( SearchType.EQUALS );
            queryParam.setValue( recipientId );
            hibernateQueryUtil.addParameter( queryParam );
    	}
    	
    	// Each criterion is ANDed onto the where clause in list order.
    	if (criteriaList != null) {
            for (SearchCriterion sc : criteriaList) {
                hibernateQueryUtil.and(sc);
            }
        }
        
        // Any list other than exactly two dates skips the window; element 0 is the start and
        // element 1 the end.
        if (auditCreationDates != null && auditCreationDates.size() == 2){
        	
        	String entity = entityNames.get("ProcessAuditEvent");	
            
        	// This allows me to only get the events that were created between the date range given by auditCreationDates
        	// From the ProcessAuditEvent table we get the EventIds and then get those events from the Event table
        	 hibernateQueryUtil.and(" " + hibernateQueryUtil.getEntityName() + ".id in ("
                     + "select eventId from " + entity + " audit "
                     + "where "
                     + " audit.timestamp between :startDate and :endDate "
                     + " ) ");
            
        }
        
   	    if (detailFiltering) {
        	//Now we add the details criteria to the where clause.     		
        	int counter = 1;
    		for(Object detail: detailsList) {         		    			
    			if (detail != null && !StringUtility.isEmptyString(detail.toString())){
        		//Adding the criteria to our list
        			hibernateQueryUtil.and("lower(comm_field_" + counter + ".name) in (select lower(pred.name) from "
        				                + "com.mitebex.apex.model.EventDomainImpl domain left join domain.predicates as pred where domain = event.domain and '"
    			                        + counter + "' = pred.rankingNumber and pred.important = 'Y') and :predString" + counter + " in elements(comm_field_" + counter + ".values)");
        		}
    			counter++;
    		}
        }
        
        
    	// Created after every where clause is added, so the count uses the same filters.
    	// Parameters written into raw clause text must be set on this query directly.
    	Query countQuery = hibernateQueryUtil.getCountQuery();
       
    	//Setting necessary parameters
        if (auditCreationDates != null && auditCreationDates.size() == 2){
        	// Dates are bound with the UTC timestamp user type, and the same is done again for the
        	// page query.
        	countQuery.setParameter("startDate", auditCreationDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
        	countQuery.setParameter("endDate", auditCreationDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
          
        }
        
        if (detailFiltering) {
        	int counter = 1;
    		for(Object detail: detailsList) {  
    			if (detail != null && !StringUtility.isEmptyString(detail.toString())){
    			countQuery.setParameter("predString" + counter, detail.toString());
    			}
    			counter++;
        	}
        }
        
        
        // Counts matching rows before paging and before events without a commodity are dropped.
        Integer size = ((Long) countQuery.uniqueResult()).intValue();

        if ( size == null) {
        	return new EventsPageImpl();
        

        }
        
        // Normalise the paging values
        if (pageSize <= 0){
        	pageSize = 10;
        }
        
        if (pageNumber < 1){
        	pageNumber = 1;
        }

        // Pulls a page past the end back. For example, size 25, pageSize 10 and pageNumber 5 gives
        // 25 <= 40, so pageNumber becomes 25/10 + 1 = 3 and firstRecord 20.
        if (size <=   pageSize * ( pageNumber -1 ) ) {
        	pageNumber = new Integer (size / pageSize ) + 1;
        }
        
        int firstRecord = ( pageNumber - 1 ) * pageSize;
        
        //Set the sort.
        if (sort != null && !"".equals(sort))
        {
        	Order newOrder;
        	if (isAscending)
        		newOrder = Order.asc(sort);
        	else 
            	newOrder = Order.desc(sort);
    	
        	hibernateQueryUtil.orderBy(newOrder);
        }
        else
        {
        	hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE));
        }
       
        // Limits are set before getQuery so they apply to the page query, not the count.
        hibernateQueryUtil.setMaxResults(pageSize);
        hibernateQueryUtil.setFirstResult(firstRecord);


        
        // Separate Query object, so dates and predStringN values are bound again here.
        Query resultQuery = hibernateQueryUtil.getQuery();
        
        if (auditCreationDates != null && auditCreationDates.size() == 2){
        	resultQuery.setParameter("startDate", auditCreationDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
        	resultQuery.setParameter("endDate", auditCreationDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
        }
        
        if (detailFiltering) {          	
        	int counter = 1;         
    		for(Object detail: detailsList) {            		
    			if (detail != null && !StringUtility.isEmptyString(detail.toString())){
        		resultQuery.setParameter("predString" + counter, detail.toString());
    			}
    			counter++;
        	} 
        }
        
        List results = resultQuery.list();
                
        // Get rid of events with no commodities
        List displayableEvents = new ArrayList();
        // Events without a commodity are dropped and evicted from the session. The page can
        // therefore hold fewer than pageSize events while numberOfPages still counts them.
        Iterator<Event> rs = results.iterator();
        while (rs.hasNext()) {
        	Event event = rs.next();
        	if (event.hasEventCommodity()) {
        		displayableEvents.add(event);
        	} else {
        		// Detach events that are not displayed from the session
        		currentSession.evict(event);
        		continue;
        	}
        }

        
        EventsPage page = new EventsPageImpl();
        page.setEvents(displayableEvents);
        int numberOfPages = 0;
        
        // Ceiling division: size 25 with pageSize 10 gives 3 pages, and size 20 gives 2.
        if ( size % pageSize > 0 ) {
        	numberOfPages = ( size / pageSize ) + 1;
        } else {
        	numberOfPages = ( size / pageSize );
        }
            
    	page.setNumberOfPages(numberOfPages);
    	
    	return page;
    }
   	
   	/**
   	 * Holder for one page of events and the total page count. As an inner class, each instance is
   	 * tied to an enclosing SoapEventDAO.
   	 */
   	public class EventsPageImpl implements EventsPage {
    	List<Event> events;
    	int numberOfPages;
    	
    	public EventsPageImpl() {}

		public List<Event> getEvents() {
		    return events;
		}

		public void setEvents(List<Event> events) {
		    this.events = events;		    
		}

		
		public int getNumberOfPages() {
		    return this.numberOfPages;
		}

		public void setNumberOfPages(int numberOfPages) {
		    this.numberOfPages = numberOfPages;
		}
    }

	/**
	 * Returns the union of both queries' ids, so an id found by both appears once. The set is
	 * empty when neither query finds anything.
	 */
	public Set<Long> getUpdatedDeviceNotifications(List<Date> auditCreationDates) {
		HashSet<Long> result = new HashSet<Long>();
    	
		List<Long> ids = getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN, auditCreationDates);
    	if (ids != null && !ids.isEmpty()) {
    		result.addAll(ids);
    	}
    	
    	ids = getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN, auditCreationDates);
    	if (ids != null && !ids.isEmpty()) {
    		result.addAll(ids);
    	}
    	
    	return result;
	}

	/**
	 * Runs one of the two device-notification HQL strings. The dates are bound only when exactly
	 * two are given.
	 */
	private List<Long> getUpdatedDeviceNotifications(String sql, List<Date> auditCreationDates)
	{		    	
    	Query query = getSession().createQuery(sql);
    	
    	// Restrict the audit events to the date range given by auditCreationDates
    	if ( auditCreationDates != null )
    	{
            if (auditCreationDates != null && auditCreationDates.size() == 2)
            {
	            query.setParameter("startDate", auditCreationDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
	            query.setParameter("endDate", auditCreationDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
            }
        } 
    	
    	List<Long> result = query.list();

    	return result;
    	
	}
	
	/*
	   Returns a page of subscriptions in the given domain that match any of the given predicate values.
	*/	
 	public SubscriptionsPage getPageOfRelatedSubscriptionsAnyMatch(SubscriptionDomain subscriptionDomain,
			HashMap<String, List<String>> predicates, PaginationSettings paginationSettings, List<Recipient> recipients, List<Person> supervisors, boolean distinct) {

 	    // Page numbers are 1-based, so page 3 of size 20 starts at record 40.
 	    int pageNumber = paginationSettings.getCurrentPageNumber();
 	    int pageSize = paginationSettings.getDisplayListSize();
 	    
		int firstRecord = ( pageNumber - 1 ) * pageSize;
		
		// Predicates are walked in the domain's order. Map entries whose name matches no domain
		// predicate are ignored, and the map must not be null because isEmpty is called on it.
		Collection domainPredicates = subscriptionDomain.getPredicates();
		
		String queryString		= QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		String countString	= COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		
		if ( distinct )
		{
			queryString		= QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
			countString	= COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
		}
		
		// Parameters are listed in the exact order of their ? markers. The same list is bound to
		// both queries, so each appended fragment must add its parameters in step.
		List queryParameters	= new ArrayList();
		
		queryParameters.add( subscriptionDomain );
		
		// Filter for subscriptions with the provided supervisor as a manager
		if (supervisors != null) {
			// Each supervisor adds its own AND clause, so a subscription must list every given
			// supervisor among its managers.
			for (Person supervisor : supervisors) {
				queryString = queryString + " AND ? in elements(sub.managers) ";
				countString = countString + " AND ? in elements(sub.managers) ";
				queryParameters.add(supervisor);
			}
		}
				
		// Filter for subscriptions with the provided recipient
		if(recipients != null && !recipients.isEmpty()) {
			String recipientClause = "";
			for(Recipient recipient : recipients) {
				// The first recipient opens "AND (" and later ones add OR. For example, two
				// recipients give AND (recipient.recipient = ? OR recipient.recipient = ? ).
				recipientClause += (recipientClause.length() == 0 ? " AND (" : " OR ") + "recipient.recipient = ? ";
				queryParameters.add(recipient);				
			}
			queryString = queryString + recipientClause + ") ";
			countString = countString + recipientClause + ") ";
		}
				
		
		// Predicate groups are ORed inside one AND ( ... ), so a match on any requested predicate
		// qualifies.
		if ( !predicates.isEmpty() ) {
			
			String predMatchQuery = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
			// On DB2 the match is done by a database function, and elsewhere by the LIKE/CASE
			// expression.
			if (isDB2()){ 
				predMatchQuery = DB2_QUERY_MATCH_PREDICATE_VALUE;
			}
			
			String predicateChunk = "";
			
			queryString += " AND ( ";
			countString += " AND ( ";
			
			int predIdx = 0;
			
			Iterator iterator = domainPredicates.iterator();
			while ( iterator.hasNext() ) {
				Predicate p = ( Predicate )iterator.next();
				
				String name = p.getName();

				List predicateValues = ( List )predicates.get( name );
				
				// A domain predicate with no map entry adds nothing, not even the OR separator,
				// because predIdx counts only added groups.
				if ( predicateValues == null ) {
					continue;
				}
				
				if ( predIdx > 0 ) {
					queryString += " OR ";
					countString += " OR ";
				}
				
				// This is the parameter for the any-value clause, which comes first in the group.
				queryParameters.add( name );
				
				predicateChunk = "";
				Iterator pvIterator = predicateValues.iterator();
				while ( pvIterator.hasNext() ) {
					
					String predicateValue = ( String ) pvIterator.next();
					
					// Adds one "or"-prefixed pair of EXISTS clauses per requested value. An empty
					// value list leaves only the any-value clause.
					predicateChunk += MessageFormat.format( 
							QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, new Object[] { predMatchQuery });
				
					// Four parameters per value, matching the pattern's markers: name and value
					// for the STRING match, then name and value for LIST membership.
					queryParameters.add( name );
					queryParameters.add( predicateValue );
					queryParameters.add( name );
					queryParameters.add( predicateValue );
				}
				
				
				// For example, values ["a","b"] give ( any or (..a..) or (..b..) ) with parameters
				// name, name,a,name,a, name,b,name,b.
				queryString += MessageFormat.format( QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH,
						new Object[] {QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
							          predicateChunk});
				
				countString += MessageFormat.format( QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH,
						new Object[] {QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
						              predicateChunk});
				
				predIdx++;
			}
				
			// When no requested name matched, 1=1 keeps "AND ( )" valid and leaves predicates
			// unfiltered.
			if ( predIdx == 0 ) {
				queryString += " 1=1 ";
				countString += " 1=1 ";
			}
			queryString += " ) ";
			countString += " ) ";
		}

		Query countQuery = getSession().createQuery( countString );
		
		int queryParameterIndex = 0;
		Iterator iterator = queryParameters.iterator();
		while ( iterator.hasNext() ) {
			countQuery.setParameter( queryParameterIndex, iterator.next() );
			queryParameterIndex++;
		}
		
		int size = 0;
		// A single selected value is read with uniqueResult; otherwise the first list row is taken
		// as the count.
		if( countQuery.getReturnTypes().length == 1 ) {
			size = (( Long ) countQuery.uniqueResult()).intValue();
		}
		else {
			size = (( Long ) countQuery.list().get( 0 )).intValue();
		}
		
		// Clamps the offset so a page past the end starts at the count and returns no rows.
		if ( firstRecord > size ) {
			firstRecord = size;
		}
		
		Comparator comparator = paginationSettings.getComparator();
				
		// Ordering is added only to the tuple query. The comparator is recognised by its class,
		// and any other class falls back to ordering by name.
		if ( comparator != null && !distinct) {
			// Last min sort
			if ( comparator.getClass().equals( SubscriptionImpl.getSubscriptionNameComparator().getClass() ) ) {
				queryString += " ORDER BY sub.name ";
			}
			else if ( comparator.getClass().equals( SubscriptionImpl.getSubscriptionDomainComparator().getClass() ) ) {
				queryString += " ORDER BY sub.subscriptionDomain.name ";
			}
			// Always default to Name (same as 'not sorting')
			else {
				queryString += " ORDER BY sub.name ";
			}
		
			// Next sort/order by
			if ( "REVERSE".equals( paginationSettings.getSortDirectionLabel() )) {
				queryString += "DESC";
			}
			else {
				queryString += "ASC";
			}
		}
		
		// Binds the same parameter list by index, from 0, to the page query.
		Query query = getSession().createQuery( queryString );
		queryParameterIndex = 0;
		iterator = queryParameters.iterator();
		while ( iterator.hasNext() ) {
			query.setParameter( queryParameterIndex, iterator.next() );
			queryParameterIndex++;
		}
		
		// A non-positive page size leaves rows unlimited, and numberOfPages then stays 1.
		if ( pageSize > 0 ) {
			query.setMaxResults( pageSize );
		}
		
		if ( firstRecord > 0 ) {
			query.setFirstResult( firstRecord );
		}
		
		SubscriptionsPage page = getSubscriptionsPage( query, pageSize );
		
		int numberOfPages = 1;
		
		// Ceiling of size / pageSize: 41 rows at 20 per page gives 3.
		if ( pageSize > 0 ) {

			numberOfPages = size / pageSize;
			if ( size % pageSize > 0 ) {
				numberOfPages++;
			}
		}
		
		page.setNumberOfPages( numberOfPages );
        page.setNumberOfSubscriptions( size );
		
		return page;
	}
 	
 	/**
 	 * Tuple rows put element 0 into subscriptions and element 1 into recipients, keeping both
 	 * lists index-aligned. Single-column rows fill only subscriptions, so recipients stays empty.
 	 */
 	private SubscriptionsPage getSubscriptionsPage( Query query, int pageSize) {
		
		List subscriptions			= new ArrayList( pageSize );
		List recipients				= new ArrayList( pageSize );
		
		// Lookup the Subscriptions
		if( query.getReturnTypes().length != 1 ) {

			List results = query.list();
			
			Iterator iterator = results.iterator();
			while ( iterator.hasNext() ) {
				Object[] objArray = ( Object[] ) iterator.next();
			
				Subscription sub = (Subscription)objArray[0];
				subscriptions.add(sub);
				recipients.add( ( Recipient )objArray[ 1 ] );
			}
		}
		else {
			List results = query.list();
			subscriptions.addAll(results);
		}

		SubscriptionsPage page		= new SubscriptionsPageImpl();
		page.setSubscriptions(subscriptions);
		page.setRecipients( recipients );
		
		return page;
	}

 	/**
 	 * DB2 is detected by its product name. A metadata failure is rethrown as
 	 * TelviRoDatabaseAccessException.
 	 */
 	private boolean isDB2(){
		try {
			// Matches by substring, so any product name containing DB2 counts.
			return getSession().connection().getMetaData().getDatabaseProductName().contains("DB2");
			}
		catch (SQLException e) {
			throw new TelviRoDatabaseAccessException(e);
			}
	}

}
