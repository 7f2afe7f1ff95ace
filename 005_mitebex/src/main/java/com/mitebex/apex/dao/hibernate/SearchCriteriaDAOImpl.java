/*
 * Loads, saves or updates, and deletes search criteria through Spring's Hibernate template.
 * Lookups by id go to the concrete HibernateSearchCriteriaImpl entity class, and a missing row
 * yields null, as Hibernate's get does.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SearchCriteriaDAO;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SearchCriteriaDAOImpl extends HibernateDaoSupport implements
        SearchCriteriaDAO {

    public SearchCriteria getSearchCriteria(long id) {
        // The primitive id is boxed into a Long because Hibernate identifiers are passed as
        // objects.
        return (SearchCriteria) getHibernateTemplate().get(
                HibernateSearchCriteriaImpl.class, new Long(id));
    }

    public void saveOrUpdate(SearchCriteria searchCriteria) {
        getHibernateTemplate().saveOrUpdate(searchCriteria);
    }

    public void deleteCriteria(SearchCriteria searchCriteria) {
        getHibernateTemplate().delete(searchCriteria);
    }

}
