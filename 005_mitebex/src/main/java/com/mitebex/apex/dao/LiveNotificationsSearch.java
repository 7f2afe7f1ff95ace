/*
 * Declares a mutable search request for live notifications, passed to getPageOfLiveNotifications.
 * It holds criteria added one key and value at a time or as a date range, a sort field and
 * direction, and a page number and size. It also carries an organization id and a map of search
 * fields.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.DateRange;

import java.util.HashMap;
import java.util.List;

public interface LiveNotificationsSearch {

  /**
   * Adds one criterion from a key and value; the whole list can also be replaced through
   * setCriteriaList.
   */
  public void addCriterion(final String key, final String value);

  public void addDateCriteria(final DateRange dateRange);

  public List<SearchCriterion> getCriteriaList();

  public void setCriteriaList(final List<SearchCriterion> searchCriteria);

  public boolean isAscending();

  public void setAscending(final boolean ascending);

  public int getPageNumber();

  public void setPageNumber(final int pageNumber);

  public int getPageSize();

  public void setPageSize(final int pageSize);

  public long getOrgId();

  public void setOrgId(final long orgId);

  public String getSortField();

  public void setSortField(final String sortField);

  public HashMap<String, String> getLiveSearchFields();
  
}
