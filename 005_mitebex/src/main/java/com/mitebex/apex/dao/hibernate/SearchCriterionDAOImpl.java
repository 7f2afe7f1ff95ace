/*
 * Loads, saves or updates, and deletes single search criterion entities through Spring's Hibernate
 * template. Each call hands the entity straight to the template, and lookups by id target the
 * SearchCriterionImpl mapping.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SearchCriterionDAO;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionImpl;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SearchCriterionDAOImpl extends HibernateDaoSupport implements
        SearchCriterionDAO {

    public SearchCriterion getSearchCriterion(long id) {
        // The primitive id is boxed into a Long for Hibernate; an unknown id returns null.
        return (SearchCriterion) getHibernateTemplate().get(
                SearchCriterionImpl.class, new Long(id));
    }

    public void saveOrUpdate(SearchCriterion criterion) {
        getHibernateTemplate().saveOrUpdate(criterion);
    }

    public void removeCriterion(SearchCriterion criterion) {
        getHibernateTemplate().delete(criterion);
    }

}
