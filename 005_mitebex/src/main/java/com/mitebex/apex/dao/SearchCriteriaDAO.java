/*
 * Declares get by id, save or update, and delete for a SearchCriteria.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.search.SearchCriteria;

public interface SearchCriteriaDAO {

    SearchCriteria getSearchCriteria(long id);

    void saveOrUpdate(SearchCriteria searchCriteria);

    void deleteCriteria(SearchCriteria searchCriteria);
}
