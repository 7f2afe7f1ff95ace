/*
 * Declares get by id, save or update, and remove for a single SearchCriterion.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.search.SearchCriterion;

public interface SearchCriterionDAO {

    SearchCriterion getSearchCriterion(long id);

    void saveOrUpdate(SearchCriterion criterion);

    void removeCriterion(SearchCriterion criterion);
}
