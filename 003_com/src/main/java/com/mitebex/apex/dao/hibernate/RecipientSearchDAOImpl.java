/*
 * Builds Hibernate person queries limited to one organization, and turns custom-field search
 * criteria into an HQL fragment made of exists and not exists subqueries. getHibernateUtil passes
 * a new TelviRoQueryBuilder to setupQueryUtil. That method adds the organization filter, then the
 * plain criteria joined with the clause from getCustomFieldCriteriaClause, then any
 * group-membership criteria. The custom-field fragment names the outer entity person, so it only
 * fits queries whose entity name is person, as set here. hasSupervisees is a separate count query
 * on a person's supervised list.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomValueImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.HashSet;

import org.hibernate.Query;
import org.hibernate.Session;

public class RecipientSearchDAOImpl
    extends DBMetaDataDAOImpl
{

    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * 
     * Gets the search hibernate util
     * 
     * @param org organization
     * @param criteria search criteria
     * @return hibernate query util
     */
    protected HibernateQueryUtil getHibernateUtil(Organization org,
        SearchCriteria criteria, SearchCriteria memberOfGroupCriteria, SearchCriteria customFieldCriteria)
    {
        // Protected so subclasses can change how the query util is built; the default passes a
        // fresh builder each time, so no conditions carry over between searches.
        return setupQueryUtil(new TelviRoQueryBuilder(), org, criteria, memberOfGroupCriteria, customFieldCriteria);
    }

    private HibernateQueryUtil setupQueryUtil(TelviRoQueryBuilder queryUtil,
        Organization org, SearchCriteria criteria, SearchCriteria memberOfGroupCriteria, SearchCriteria customFieldCriteria)
    {
        if (org == null)
        {
            // Organization is required
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_ORG));
        }


        // getCurrentSession depends on the session factory's current-session context, so this must
        // run where such a session exists.
        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);

        // The entity name person must match the person.customValueMap and person.id references in
        // the custom-field fragment built below.
        queryUtil.setEntityName("person");
        queryUtil.setUseAlias(false);
        queryUtil.setEntityClass(PersonImpl.class);
        queryUtil.setHibernateSession(currentSession);
        // The organization condition is added first, so every search stays inside that
        // organization whatever the other criteria say.
        queryUtil.and(orgCriterion);
        // customFieldCriteria must not be null, because its criterion collection is read without a
        // check; an empty collection gives an empty clause.
        String customFieldClause = getCustomFieldCriteriaClause(customFieldCriteria);
        queryUtil.andWithCustomField(criteria, customFieldClause);


        // Group criteria are optional; a null or empty set adds no condition.
        if (memberOfGroupCriteria != null && memberOfGroupCriteria.hasCriterion())
        {
            queryUtil.and(memberOfGroupCriteria);
        }
        return queryUtil;
    }

    protected Session getCurrentSession()
    {
        return getHibernateTemplate().getSessionFactory().getCurrentSession();
    }

    /**
     * The result is a set, so duplicates collapse and order is lost: "7" and "07" both become 7
     * and give one id. A non-numeric string makes Long.valueOf throw NumberFormatException.
     */
    protected Collection<Long> getLongIds(Collection<String> stringIds)
    {
        Collection<Long> ids = new HashSet<Long>();

        for (String id : stringIds)
        {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }
    
    /**
     * Each call makes a new query util over custom values named cv, limited to the values in the
     * outer person's customValueMap. Callers wrap its query string in exists ( ... ), and a fresh
     * instance per exists block keeps conditions from piling up.
     */
    private HibernateQueryUtil getSearchCriteriaHibernateQueryUtil()
    {
    	HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
        hibernateQueryUtil.setEntityName("cv");
        hibernateQueryUtil.setUseAlias(false);
        hibernateQueryUtil.setEntityClass(CustomValueImpl.class);
        
        hibernateQueryUtil.and(" 0 != size(person.customValueMap) ");
        hibernateQueryUtil.and(" cv in elements(person.customValueMap) ");
        
        return hibernateQueryUtil;
    }
    
    /**
     * Returns an HQL fragment for the custom-field criteria, or an empty string when there are
     * none. With ANY logic all value tests share one exists block joined by or; with ALL each gets
     * its own exists block joined by and. Criteria whose boolean value renders as 'FALSE' become
     * not exists subqueries, which are collected apart and appended last. Every criterion must be
     * a CustomFieldSearchCriterionImpl, and its field name is overwritten to value.
     */
    protected String getCustomFieldCriteriaClause(SearchCriteria criteria)
    {
    	Collection<SearchCriterion> customFieldValues = criteria.getSearchCriterion();
    	StringBuffer buffer = new StringBuffer(128);
    	String falseBooleanClauseToAppend = "";
    	
    	HibernateQueryUtil hibernateQueryUtil = null;
    	// count is 0 before the first matched non-false criterion and 1 after it; under ALL it
    	// moves to 2 once the first block is closed. It decides the connectors and how many
    	// parentheses are closed.
    	int count = 0;
    	
    	if(customFieldValues != null && !customFieldValues.isEmpty())
        {
    		// Under ANY one exists block is opened here and closed after the loop.
    		if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY))
	    	{
    			buffer.append(" exists ( ");
	    		hibernateQueryUtil = getSearchCriteriaHibernateQueryUtil();    			
	    	}
    		
	    	for(SearchCriterion criterion : customFieldValues)
	    	{
	    		CustomFieldSearchCriterionImpl customFieldCriterion = (CustomFieldSearchCriterionImpl) criterion;
	    		criterion.setSearchFieldName("value");
	
                // The parameter only renders the value as it would appear in the query, so that it
                // can be compared with the quoted 'FALSE' text.
                HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter("");
                SearchType operator = customFieldCriterion.getOperator();
                queryParam.setOperator(operator);
                queryParam.setValue(customFieldCriterion.getValue());
                
	    		String searchValue = queryParam.getParameterValue();
	    		
	
	    		// A false boolean field also matches persons with no value for that field, so it
	    		// is tested with not exists rather than by value. continue skips count, so these
	    		// criteria never change the connectors of the exists blocks.
	    		if(operator.isBoolean() && "'FALSE'".equals(searchValue))
    			{
	    			//false is found when not exists
	    			if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
	    			{
	    				falseBooleanClauseToAppend += " and (";
	    			}
	    			else
	    			{
	    				falseBooleanClauseToAppend += " or (";
	    			}
	    			
	    			falseBooleanClauseToAppend += "not exists (from PersonImpl p2 inner join p2.customValueMap as cv ";
	    			falseBooleanClauseToAppend += "where cv.customField.id = " + String.valueOf(customFieldCriterion.getCustomField().getId()) + " ";
	    			falseBooleanClauseToAppend += "and p2.id = person.id))";
	    			continue;
    			}
    			else
    			{
    				// Under ALL each non-false criterion opens its own exists block, with and
    				// placed before every block but the first.
    				if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
    				{
            			if(count > 0)
            			{
            				buffer.append(" and ");
            			}   
            			buffer.append(" exists ( ");
    					hibernateQueryUtil = getSearchCriteriaHibernateQueryUtil();            		
            		}
    			}
    			

	    		String clause = hibernateQueryUtil.getClause(customFieldCriterion, searchValue);
	    		String customFieldMatcher = "cv.customField.id = " + String.valueOf(customFieldCriterion.getCustomField().getId());
	    		// The field id ties the value test to this one custom field, so a matching value
	    		// stored under another field does not count.
	    		clause += " and " + customFieldMatcher;
	    		
	    	    if(count == 0)
	            {
	                // The first clause opens a parenthesis that is closed later: under ALL by the
	                // ' ) ) ' after the first block, under ANY after the loop.
	                hibernateQueryUtil.and("( " + clause , false);
	                count++;
	            }
	            else
	            {
    	    	    if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
    				{
    	    	    	hibernateQueryUtil.and(clause);
    				}
    	    	    else
    	    	    {
    	    	    	hibernateQueryUtil.or(clause);
    	    	    }
	        	}
	    	    // With ALL and criteria A and B the buffer becomes exists ( q1 ) ) and exists ( q2
	    	    // ). Here q1 holds ( A and q2 holds B, and B got a plain and because count was
	    	    // already 2.
	    	    if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ALL))
				{
		    	    buffer.append(hibernateQueryUtil.getQueryString());
		    	    if (count == 1)
		    	    {
		    	    	buffer.append(" ) ) ");
		    	    	count++;
		    	    }
		    	    else
		    	    {
		    	    	buffer.append(" )  ");
		    	    }
				}
	    	}
	    	// With ANY and criteria A and B the result is exists ( q ) ), where q holds ( A or B
	    	// after the two cv conditions. The two parentheses close that group and the exists.
	    	if(criteria.getSearchCriteriaLogic().equals(SearchCriteriaLogic.ANY))
	    	{
	    		buffer.append(hibernateQueryUtil.getQueryString());
	    		buffer.append(" ) ) ");
	    	}
        }
    	
    	// When we have just "not exists", append it directly
    	if(count == 0 && !StringUtility.isEmptyString(falseBooleanClauseToAppend))
    	{
    		// For example ' and (not exists ...)' becomes ' (not exists ...)' and ' or (not exists
    		// ...)' becomes '(not exists ...)'. Under ANY this also discards the exists text
    		// already placed in the buffer.
    		return falseBooleanClauseToAppend.substring(4);	// drop the leading connector
    	}
    	// When non-false criteria matched, the not exists parts follow the exists blocks, joined
    	// with the connector the logic chose.
    	buffer.append(falseBooleanClauseToAppend);

        return buffer.toString();
    }

    /**
     * True when the person supervises at least one other person; Hibernate returns the count as a
     * Long.
     */
    public boolean hasSupervisees(Person p)
    {
        Query q = getSession().createQuery(
            "select count(s) from PersonImpl p inner join p.personsSupervised s where p = :p");
        q.setParameter("p", p);
        Long count = (Long) q.uniqueResult();
        return count > 0;
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }

}
