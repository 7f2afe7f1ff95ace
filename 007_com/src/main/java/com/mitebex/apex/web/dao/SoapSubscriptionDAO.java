/*
 * Builds and runs Hibernate HQL to fetch one page of a subscription domain's subscriptions whose
 * deletedId is -1, narrowed by supervisors, recipients and predicate values.
 * getPageOfRelatedSubscriptions appends the same filter clauses to a count query and a row query,
 * and collects one ordered positional parameter list that is bound to both. It runs the count
 * first, clamps the start row, adds ordering and limits to the row query only, and hands that
 * query to getSubscriptionsPage. getSubscriptionsPage splits the rows into a
 * SubscriptionsPageImpl, which then receives the page and row totals.
 */
package com.mitebex.apex.web.dao;

import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.search.PaginationSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SoapSubscriptionDAO extends HibernateDaoSupport {
	
	/**
	 * The left join yields one row per recipient of each subscription, and one row with a null
	 * recipient for a subscription that has none.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM
			= "from com.mitebex.apex.model.SubscriptionImpl sub " + 
					"left join sub.recipients as recipient " + 
					"where sub.subscriptionDomain = ?  " +
					" and sub.deletedId = -1";
	/**
	 * Only columns 0 and 1 (the subscription and its recipient) are read back, in
	 * getSubscriptionsPage.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN
	= "select sub, recipient.recipient, sub.name, sub.subscriptionDomain.name " +
			QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;
	/**
	 * Selects a single column, so getSubscriptionsPage sees one return type and leaves the
	 * recipient list empty.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT
	= "select distinct(sub) " + QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;
	
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM
	= "from com.mitebex.apex.model.SubscriptionImpl sub " + 
	"left join sub.recipients as recipient " + 
	"where sub.subscriptionDomain = ?  " +
	" and sub.deletedId = -1";
	/**
	 * Counts the non-null recipient ids over the joined rows, not the subscriptions.
	 */
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN
	= "select count(recipient.id) " +
	COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;
    /**
     * Counts each matching subscription once, however many recipient rows it joins to.
     */
    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT
	= "select count(distinct sub) " + COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM;

	/**
	 * MessageFormat template. {0} takes the any-value clause and {1} the value clauses. The
	 * template must stay free of single quotes, because MessageFormat would treat them as escapes;
	 * quotes inside the arguments are inserted unchanged. A subscription passes when it has no
	 * value stored for the named predicate or when one of the OR branches holds. It uses one
	 * positional parameter.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE
			= "  and (NOT EXISTS( select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
				"                   where pv.subscription = sub " +
				"                     and pv.predicate.name = ? " +
				") " +
				" {0} " +
				" {1} ) ";
	
	/**
	 * Passes a LIST predicate whose stored values include the literal '%', so that value accepts
	 * any input. It uses one parameter.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE
			= "       or  " +
			"          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
			"                   where pv.subscription = sub " +
			"                     and pv.predicate.name = ? " +
			"                     and pv.predicate.type = 'LIST' " +
			"                     and '%' in elements(pv.values)) ) ";	
	
	/**
	 * Uses four parameters in this order: name, value, name, value. The STRING branch builds a
	 * LIKE pattern from the operator and the smallest stored upper-case value. For example,
	 * CONTAINS with "ABC" becomes "%ABC%", which the input "xabcx" matches as "XABCX". The LIST
	 * branch needs an exact upper-case match among the stored values.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE
			= "       or  " +
			"          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
			"                   where pv.subscription = sub " +
			"                     and pv.predicate.name = ? " +
			"                     and pv.predicate.type = 'STRING' " +
			"                     and UPPER(?) like " +
			"                         (case when pv.operatorType = 'CONTAINS' then concat(concat('%',pv.upperValues.minElement),'%') " +
			"                               when pv.operatorType = 'MATCHES' then pv.upperValues.minElement " +
			"                               when pv.operatorType = 'ENDS_WITH' then concat('%',pv.upperValues.minElement) " +
			"                               when pv.operatorType = 'STARTS_WITH' then concat(pv.upperValues.minElement,'%') " +
			"                         end))) " +
			
			"       or  " +
			"          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
			"                   where pv.subscription = sub " +
			"                     and pv.predicate.name = ? " +
			"                     and pv.predicate.type = 'LIST' " +
			"                     and UPPER(?) in elements(pv.upperValues))) ";

	@SuppressWarnings("unchecked")
	public SubscriptionsPage getPageOfRelatedSubscriptions(SubscriptionDomain subscriptionDomain
			, HashMap<String, List<String>> predicates, PaginationSettings paginationSettings
			, List<Recipient> recipients, List<Person> supervisors, boolean distinct) {

		// Page number and page size.
		int currentPageNumber = paginationSettings.getCurrentPageNumber();
		int displayListSize = paginationSettings.getDisplayListSize();
		// Page numbers start at 1. For example, page 3 with 20 rows per page starts at row 40. A
		// page size of 0 always gives 0.
		int firstRecord = (currentPageNumber - 1) * displayListSize;

		// Predicates
		Collection<Predicate> domainPredicates = subscriptionDomain.getPredicates(); 

		// Grab the queries and use the appropriate one depending on the distinct list.
		String queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		String countQueryString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		if (distinct) {
			queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
			countQueryString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
		}
		// Both query strings get the same clauses in the same order, so this single list binds
		// both. Any new ? must be added here at the matching position.
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(subscriptionDomain);

		if (supervisors != null) {
			for (Person supervisor : supervisors) {
				// Each supervisor adds its own AND clause, so a subscription must list every given
				// supervisor among its managers.
				queryString += " AND ? in elements(sub.managers) ";
				countQueryString += " AND ? in elements(sub.managers) ";
				parameters.add(supervisor);
			}
		}
		
		if (recipients != null && !recipients.isEmpty()) {
			String recipientClause = "";
			for (Recipient recipient : recipients) {
				// Two recipients give " AND (recipient.recipient = ? OR recipient.recipient = ? )
				// ".
				recipientClause += (recipientClause.length() == 0 ? " AND (" : " OR ") + "recipient.recipient = ? ";
				parameters.add(recipient);
			}
			queryString += recipientClause + ") ";
			countQueryString += recipientClause + ") ";
		}

		// Play only when we have something to play with
		if (!predicates.isEmpty())
		{
			// Add the predicate query clauses.
			for (Predicate predicate : domainPredicates) {
				// The loop walks the domain's predicates, not the map keys, so map entries with
				// other names add nothing. These two names fill the NOT EXISTS and any-value
				// placeholders, in that order.
				String predicateName = predicate.getName();
				parameters.add(predicateName);
				parameters.add(predicateName);

				List<String> predicateValueStrings = predicates.get(predicateName);
				// With no values supplied, one empty string is used. The subscription then passes
				// only through NOT EXISTS, the any-value clause, or a stored pattern that matches
				// an empty string.
				if (predicateValueStrings == null) {
					predicateValueStrings = new ArrayList<String>();
					predicateValueStrings.add("");
				}
				String predicateValueQueryClause = "";
				// Each value appends a full value clause and its four parameters. The clauses are
				// joined by OR, so any one value may match.
				for (String predicateValueString : predicateValueStrings) {
					predicateValueQueryClause += QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE;
					parameters.add(predicateName);
					parameters.add(predicateValueString);
					parameters.add(predicateName);
					parameters.add(predicateValueString);
				}

				// Add the clauses for the particular predicate to the query
				queryString += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE
						, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, predicateValueQueryClause); 
				countQueryString += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE
						, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, predicateValueQueryClause);
			}
		}

		// Execute the count query and get the number of total rows.
		Query countQuery = this.getSession().createQuery(countQueryString);
		// Hibernate 3 positional parameters are numbered from 0.
		int i = 0;
		for (Object parameter : parameters) {
			countQuery.setParameter(i++, parameter);
		}
		int totalRows = 0;
		
		// Both count queries return one column, so uniqueResult is used. The list branch reads the
		// first row.
		if (countQuery.getReturnTypes().length == 1) {
			totalRows = ((Long)countQuery.uniqueResult()).intValue();
		} else {
			List results = countQuery.list();
			totalRows = ((Long) results.get(0)).intValue();
		}
		
		// Clamping keeps a page past the end from skipping beyond the total.
		if (firstRecord > totalRows) {
			firstRecord = totalRows;
		}

		// Apply the sorting.
		Comparator<Object> comparator = paginationSettings.getComparator();
		// Ordering is added only to the row query, and only when results are not distinct. The
		// comparator is matched by class, so any instance of the name or domain comparator class
		// qualifies.
		if (comparator != null && !distinct) {
			if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass())) {
				queryString += " ORDER BY sub.name ";
			} else if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass())) {
				queryString += " ORDER BY sub.subscriptionDomain.name ";
			} else {
				 queryString += " ORDER BY sub.name "; //default sorting for any other comparator
			}
			// Only the exact label "REVERSE" sorts in descending order.
			if ("REVERSE".equals(paginationSettings.getSortDirectionLabel())) {
				queryString += "DESC";
			} else {
				queryString += "ASC";
			}
		}

		Query query = this.getSession().createQuery(queryString);
		i = 0;
		for (Object parameter : parameters) {
			query.setParameter(i++, parameter);
		}
		// A page size of 0 or less sets no limit, so every row from the start row is returned.
		if (displayListSize > 0) {
			query.setMaxResults(displayListSize);
		}
		if (firstRecord > 0) {
			query.setFirstResult(firstRecord);
		}
		
		SubscriptionsPage page = getSubscriptionsPage(query, displayListSize);
		
		int numberOfPages = 1;
		if (displayListSize > 0) {
			// For example, 45 rows at 20 per page gives 2 full pages, plus 1 for the remainder,
			// making 3.
			numberOfPages = (totalRows / displayListSize);
			if (totalRows % displayListSize > 0) {
				numberOfPages++;
			}
		}

		page.setNumberOfPages(numberOfPages);
		page.setNumberOfSubscriptions(totalRows);
		
		return page;
	}
	
	@SuppressWarnings("unchecked")
	private SubscriptionsPage getSubscriptionsPage(Query query, int displayListSize) {
		// The page size is only an initial capacity, but a negative size makes ArrayList throw
		// IllegalArgumentException.
		List<Subscription> subs = new ArrayList<Subscription>(displayListSize);
		List<Recipient> rs = new ArrayList<Recipient>(displayListSize);
		
		if (query.getReturnTypes().length == 1) {
			List results = query.list();
			subs.addAll(results);
		} else {
			// Each row is the select's column array. Index 0 is the subscription and index 1 the
			// recipient, which may be null from the left join. A subscription repeats once per
			// recipient, and the two lists stay aligned by index.
			List<Object[]> results = query.list();
			//split the results into their components
			for (Object[] objArray : results) {
				Subscription sub = (Subscription)objArray[0];
				subs.add(sub);
				rs.add((Recipient)objArray[1]);
			}
		}
		
		SubscriptionsPage page = new SubscriptionsPageImpl();
		page.setSubscriptions(subs);
		page.setRecipients(rs);
						
		return page;
	}
	
	/**
	 * A non-static inner class, so each instance needs an enclosing DAO. It holds the lists and
	 * totals that getPageOfRelatedSubscriptions fills in.
	 */
	public class SubscriptionsPageImpl implements SubscriptionsPage {
		List<Subscription> subscriptions;
		List<Recipient> subscriptionRecipients;
		int numberOfPages;
		int totalSubscriptions;
		
		@Override
		public List<Subscription> getSubscriptions() {
			return subscriptions;
		}
		@Override
		public void setSubscriptions(List<Subscription> subscriptions) {
			this.subscriptions = subscriptions;
		}
		/**
		 * Runs parallel to getSubscriptions by index, and is empty for distinct queries.
		 */
		public List<Recipient> getRecipients() {
			return subscriptionRecipients;
		}
		@Override
		public void setRecipients(List<Recipient> subscriptionRecipients) {
			this.subscriptionRecipients = subscriptionRecipients;
		}
		public int getNumberOfPages() {
			return numberOfPages;
		}
		@Override
		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}
		/**
		 * Returns the count query's result, which is a count of recipient rows unless the query
		 * was distinct.
		 */
		public int getNumberOfSubscriptions() {
			return totalSubscriptions;
		}
		@Override
		public void setNumberOfSubscriptions(int totalSubscriptions) {
			this.totalSubscriptions = totalSubscriptions;
		}
	}
}
