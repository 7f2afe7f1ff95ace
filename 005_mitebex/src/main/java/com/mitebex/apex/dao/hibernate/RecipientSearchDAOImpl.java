/*
 * Builds HQL restrictions for searching persons in an organization. getHibernateUtil returns a
 * query builder over PersonImpl named person, limited to one organization and optionally to person
 * and group criteria. getCustomFieldCriteriaClause produces a separate HQL fragment of exists
 * subqueries over that person's custom values, and it only works inside a query whose entity is
 * named person. getCurrentSession and getLongIds are helpers for subclasses.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomValueImpl;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.HashSet;

import org.hibernate.Session;

@SuppressWarnings("unchecked")
public class RecipientSearchDAOImpl extends DBMetaDataDAOImpl {

    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Builds a query utility for persons in an organization.
     *
     * @param org		<code>Organization</code> from which to retrieve
     *  persons
     * @param personCriteria SearchCriteria of person fields
     * @param memberOfGroupCriteria optional additional SearchCriteria
     * @return the query utility restricted to the organization and criteria
     */
    protected HibernateQueryUtil getHibernateUtil(Organization org,
    		SearchCriteria personCriteria,
    		SearchCriteria memberOfGroupCriteria) {

    	// A null org is rejected. personCriteria must be non-null because hasCriterion is called
    	// on it, while memberOfGroupCriteria may be null.
    	if(org == null) {
    		throw new TelviRoInvalidArgumentException(getLogProxy()
    			.logString(LogMessages.INVALID_ORG));
    	}

        Session currentSession = this.getHibernateTemplate().getSessionFactory().getCurrentSession();

        // Build the SearchCriterion so we can reuse code below
        SearchCriterion selectionScopeCriterion = new BasicSearchCriterionImpl();
        selectionScopeCriterion.setSearchFieldName("organization");
        selectionScopeCriterion.setOperator(SearchType.EQUALS);
        selectionScopeCriterion.setValue(org);

	// build the query utility
	TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
	hibernateQueryUtil.setEntityName("person");
	hibernateQueryUtil.setUseAlias(false);
	hibernateQueryUtil.setEntityClass(PersonImpl.class);
	hibernateQueryUtil.setHibernateSession(currentSession);


	hibernateQueryUtil.and(selectionScopeCriterion);
	if(personCriteria.hasCriterion()) {
	    hibernateQueryUtil.and(personCriteria);
	}

	if (memberOfGroupCriteria!=null&&memberOfGroupCriteria.hasCriterion()) {

	    hibernateQueryUtil.and(memberOfGroupCriteria);

	}

	return hibernateQueryUtil;
    }

    protected Session getCurrentSession() {
	Session currentSession = this.getHibernateTemplate().getSessionFactory().getCurrentSession();
	return currentSession;
    }

    /**
     * Duplicates collapse in the HashSet, input order is lost, and a non-numeric string throws
     * NumberFormatException from Long.valueOf.
     */
    protected Collection<Long> getLongIds(Collection<String> stringIds) {
	Collection<Long> ids = new HashSet<Long>();
	for (String id : stringIds) {

	    ids.add(Long.valueOf(id));
	}

	return ids;
    }

    /**
     * Each call returns a fresh builder over CustomValueImpl named cv, restricted to values in the
     * outer query's person.customValueMap.
     */
    private HibernateQueryUtil getSearchCriteriaHibernateQueryUtil() {
	HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
	hibernateQueryUtil.setEntityName("cv");
	hibernateQueryUtil.setUseAlias(false);
	hibernateQueryUtil.setEntityClass(CustomValueImpl.class);

	hibernateQueryUtil.and(" 0 != size(person.customValueMap) ");
        hibernateQueryUtil.and(" cv in elements(person.customValueMap) ");

	return hibernateQueryUtil;
    }


    /**
     * Criteria must hold only CustomFieldSearchCriterionImpl entries and use ANY or ALL logic. ANY
     * builds one exists subquery, in which the first clause is and-ed and later ones are or-ed.
     * ALL builds one exists per criterion, joined by and: two criteria give " exists ( q1 ) )  and
     * exists ( q2 ) ) ". Null or empty criteria give an empty string.
     */
    protected String getCustomFieldCriteriaClause(SearchCriteria criteria) {

	HibernateQueryUtil hibernateQueryUtil = null;
	Collection<SearchCriterion> customFieldValues = criteria.getSearchCriterion();

	StringBuffer buffer = new StringBuffer(128);
	if (customFieldValues!=null&&!customFieldValues.isEmpty()) {

	    if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY)) {
		buffer.append(" exists ( ");
		hibernateQueryUtil = getSearchCriteriaHibernateQueryUtil();
	    }

	    int count = 0;
	    for (SearchCriterion criterion : customFieldValues) {

		if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
		    if(count > 0) {
			buffer.append(" and ");
		    }

		    buffer.append(" exists ( ");
		    hibernateQueryUtil = getSearchCriteriaHibernateQueryUtil();
		}

		CustomFieldSearchCriterionImpl customFieldCriterion = (CustomFieldSearchCriterionImpl) criterion;
		// Changes the caller's criterion in place so that getClause compares the value property of
		// cv.
		criterion.setSearchFieldName("value");

		// The unnamed parameter only turns the operator and value into the search string that is
		// passed to getClause.
		HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter("");
		queryParam.setOperator(customFieldCriterion.getOperator());
		queryParam.setValue(customFieldCriterion.getValue());

		String searchValue = queryParam.getParameterValue();

		String clause = hibernateQueryUtil.getClause(customFieldCriterion, searchValue);
		// Ties each clause to its own custom field, so a value that matches a different field does
		// not satisfy it.
		String customFieldMatcher = "cv.customField.id = " + String.valueOf(customFieldCriterion.getCustomField().getId());
		clause = clause + " and " + customFieldMatcher;

		// count is only incremented here, so it stays at 1 after the first criterion, which is
		// enough to trigger the and separator in ALL mode.
		if(count == 0){
		    // The "( " opened here is closed by one of the two closing parentheses appended after
		    // the query string; the other closes the exists.
		    hibernateQueryUtil.and("( " + clause, false);
		    count++;
		} else {
		    if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
			hibernateQueryUtil.and("( " + clause, false);
		    } else {
			hibernateQueryUtil.or(clause);
		    }

		}

		if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL)) {
		    buffer.append(hibernateQueryUtil.getQueryString());
		    buffer.append(" ) ) ");
		}
	    }

	    if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY)) {
		buffer.append(hibernateQueryUtil.getQueryString());
		buffer.append(" ) ) ");
	    }
	}


	return buffer.toString();
    }

    private LogProxy getLogProxy() {
	return logProxy;
    }

}
