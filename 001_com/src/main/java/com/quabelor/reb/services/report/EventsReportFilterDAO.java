package com.quabelor.reb.services.report;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.eventsreportfilter.EventsReportFilter;
import com.quabelor.reb.client.reporting.eventsreportfilter.SearchFilterUsage;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Order;
import org.hibernate.Query;

/**
 * This dao handles storing and loading Events Report Criteria Filters.
 */
public class EventsReportFilterDAO extends GenericDAOImpl {

	private static final String GET_FILTERS_BY_PERSON_ID = "FROM EventsReportFilter WHERE personId = :personId ";
	private static final String GET_FILTER_BY_PERSON_ID_AND_NAME = "FROM EventsReportFilter WHERE personId = :personId and lower(name) = lower(:name) ";
	private static final String GET_SHARED_FILTERS_FOR_PERSON = 
			"SELECT filterId from EventsReportFilterPermission where personId = :personId ";
    private static final String GET_SHARED_FILTERS_FOR_ROLES = 
            "SELECT filterId from EventsReportFilterPermission where roleId in (:roleIds) " ;
	private static final String GET_ALL_NON_OWNED_FILTER_JOINED_PERSONS_BY_ID = 
	        "select filter FROM EventsReportFilter filter, PersonImpl person " +
	        "where filter.uuid in (:filterIds) and filter.personId != :personId  and filter.personId = person.id ";
	private static final String COUNT_FILTERS_BY_PERSON_ID = "SELECT COUNT(*) FROM EventsReportFilter WHERE personId = :personId ";
	private static final String DELETE_SEARCH_FILTERS = "DELETE EventsReportFilter WHERE uuid IN (:filterIds) ";
    private static final String UPDATE_FILTER_OWNERS = "UPDATE EventsReportFilter SET personId = :personId, name = :name, isPublic = :isPublic WHERE uuid = :filterId";
    public static final int RECENT_LIST_SIZE = 5;
	
    public static final String DEFAULT_SORT_COLUMN = "name";
    
    private static final Map<String, String> FILTER_QUERY_COLUMN_MAPPING;
    static {
        FILTER_QUERY_COLUMN_MAPPING = new HashMap<String, String>();
        FILTER_QUERY_COLUMN_MAPPING.put("owner", "person.recordedName");
    }

	/**
	 * Persists the given filter.
	 * 
	 * @param reportFilter the filter to store
	 * @return the UUID of the given filter
	 */
	public GwtFriendlyUuid saveOrUpdate(EventsReportFilter reportFilter) {
		// Looking the filter up first decides between merge for an existing row and save for a new
		// one. Merge copies the state onto the session's instance and leaves the passed object
		// detached, so the UUID is read from the argument.
		EventsReportFilter persistedFilter = (EventsReportFilter) getSession().get(EventsReportFilter.class, reportFilter.getUuid());
		if (persistedFilter != null) {
			getSession().merge(reportFilter);

			return reportFilter.getUuid();
		}
		else {
			// For a new filter, the identifier returned by save is what the caller gets back.
			return (GwtFriendlyUuid) getSession().save(reportFilter);
		}
	}
	
	/**
	 * Finds all filters created by the given person.
	 * 
	 * @param personId the ID of the user to find filters for
	 * @return a List of all persisted filters that were created by the given user
	 */
	public List<EventsReportFilter> getAllFiltersByPersonId(long personId) {
        // A buffer size of 0 means no row limit, so every owned filter is returned, sorted by name
        // ascending.
        return getFiltersByPersonId(personId, DEFAULT_SORT_COLUMN, null, 0, 0, true); // get all filter
    }
	
	/**
	 * Retrieves all filters that are shared with the given user, either because of the person's ID or
	 * the user's role IDs.
	 * 
	 * @param person the user who may have shared filters
	 * @param publicOnly not used
	 * @return a List of filters that were shared with this user
	 */
	public List<EventsReportFilter> getSharedFilters(Person person, boolean publicOnly) {
		// The publicOnly argument is ignored here, and all shared filters are returned sorted by
		// name.
		return getSharedFilters(person, DEFAULT_SORT_COLUMN, null, 0, 0, true);
	}

	/**
	 * Checks to see if the given person has an existing filter with the given name.
	 * 
	 * @param filter the filter to check
	 * @return <code>true</code> if there is no other filter created by this person with the same name
	 */
	public boolean isFilterNameUnique(EventsReportFilter filter) {
		NullUtil.assertNotNull(filter, "filter");	
		
		boolean isUnique = true;
		// The name lookup is case-insensitive. If the owner has more than one matching row,
		// uniqueResult throws instead of returning.
		EventsReportFilter filterRetrieved = retrieveFilterByPersonIdAndName(filter.getPersonId(), filter.getName());
		// A match that equals the filter being checked is the same filter, for example when an
		// existing filter is saved under its own name, so it still counts as unique.
		if (filterRetrieved != null && !filterRetrieved.equals(filter)) {
			isUnique = false;
		}
		return isUnique;
	}

	/**
	 * Deletes a filter by ID.
	 * 
	 * @param filterUuid the ID of the filter to delete
	 */
	public void deleteFilter(GwtFriendlyUuid filterUuid) {
		EventsReportFilter filter = getById(filterUuid);
		if (filter != null) {
		    getSession().delete(filter);
		}
	}
	
	/**
	 * Deletes all filters by the given IDs.
	 * 
	 * @param filterUuids a List of the IDs of the filters to delete
	 */
	public void deleteFilters(List<GwtFriendlyUuid> filterUuids) {
		// A null list is a no-op. This bulk HQL delete bypasses the session, so no cascades run
		// and entities already loaded in the session are not updated.
		if (filterUuids != null) {
			Query hql = getSession().createQuery(DELETE_SEARCH_FILTERS);
			hql.setParameterList("filterIds", filterUuids);
			hql.executeUpdate();
		}
	}
	
	/**
	 * Changes ownership of the given filters to the given owner.
	 * 
	 * @param filterList a List of filters to change the owner of
	 * @param personId the ID of the person become the new owner
	 * @param previousOwnerName the name of the original owner, which could be used to rename the filter to avoid conflicts
	 */
	public void changeOwnerForFilters(List<EventsReportFilter> filterList, Long personId, String previousOwnerName) {
		// A null owner or an empty list does nothing. Each filter gets its own update statement.
		if (personId != null && filterList != null && !filterList.isEmpty()) {
			for (EventsReportFilter filter : filterList) {
				Query query = getSession().createQuery(UPDATE_FILTER_OWNERS);
				query.setParameter("filterId", filter.getUuid());
				query.setParameter("personId", personId);
				query.setParameter("isPublic", false);
				
				StringBuilder name = new StringBuilder(filter.getName());
				// This only changes the in-memory object to match the isPublic=false written by
				// the update.
				filter.setPublic(false);
				
				// The clash check runs against the new owner's filters, before this filter's
				// update executes. It uses the original name and ignores case.
				EventsReportFilter existingFilterWithSameName = retrieveFilterByPersonIdAndName(personId, filter.getName());
				
				if (existingFilterWithSameName != null) { //already exists
					// On a clash the previous owner's name is appended. With a previous owner name
					// of "prev", "Daily" becomes "Daily (prev)". The suffixed name itself is not
					// checked again.
					name.append(" (").append(previousOwnerName).append(")");
				}
				query.setParameter("name", name.toString());
				
				query.executeUpdate();
			}
		}
	}

	/**
	 * Retrieves a list of filters recently loaded by the given user.
	 * 
	 * @param person the user to find recently loaded filters for
	 * @return a List of EventsReportFilter objects that were recently loaded by the given user
	 */
	public List<EventsReportFilter> getRecentlyLoadedFilters(Person person) {
		String sql = "from SearchFilterUsage where personId = :personId order by loadingDate desc";
		Query query = getSession().createQuery(sql);						
		query.setParameter("personId", person.getId());
		// Only the five newest usage rows are read. A filter is recent only if it appears among
		// them.
		query.setMaxResults(RECENT_LIST_SIZE);
              
		final List<SearchFilterUsage> list = HibernateCastUtil.list(query);
		Map<GwtFriendlyUuid, Date> recentFilterMap = getRecentFilterMap(list);
		Set<EventsReportFilter> filters = new HashSet<EventsReportFilter>();
		// The HashSet merges owned and shared filters, so a filter found both ways appears once.
		filters.addAll(getAllFiltersByPersonId(person.getId()));
		filters.addAll(getSharedFilters(person, true));
		final List<EventsReportFilter> recentlyLoadedFilterList = new ArrayList<EventsReportFilter>(filters);
		// keep only the filters that have a recent usage entry
		Iterator<EventsReportFilter> it = recentlyLoadedFilterList.iterator();
		while (it.hasNext()) {
			EventsReportFilter filter = it.next();
			Date loadingDate = recentFilterMap.get(filter.getUuid());
			if (loadingDate != null) {
				// The usage date is copied onto the filter so the comparator below can sort on it.
				// Every filter left in the list has a non-null date.
				filter.setLoadingDate(loadingDate);
			} else {
				it.remove();
			}
		}
		
		Collections.sort(recentlyLoadedFilterList, new Comparator<EventsReportFilter>() {
			@Override
            public int compare(EventsReportFilter reportFilter, EventsReportFilter reportFilter2) {
				// The arguments are reversed so that the newest load date comes first.
				return reportFilter2.getLoadingDate().compareTo(reportFilter.getLoadingDate());
			}
		});
		int limit = recentlyLoadedFilterList.size() > RECENT_LIST_SIZE ?  RECENT_LIST_SIZE : recentlyLoadedFilterList.size();
		// subList returns a view backed by the sorted list, holding at most RECENT_LIST_SIZE
		// entries.
		return recentlyLoadedFilterList.subList(0, limit);
	}
	

	/**
	 * Maps filter UUID to last load date. If a filter has several usage rows, the later one in the
	 * list wins.
	 */
	private Map<GwtFriendlyUuid, Date> getRecentFilterMap(List<SearchFilterUsage> list) {
		final HashMap<GwtFriendlyUuid, Date> map = new HashMap<GwtFriendlyUuid, Date>();
		for (SearchFilterUsage usage : list) {
			map.put(usage.getFilterId(), usage.getLoadingDate());
		}
		return map;
	}
	
	/**
	 * Retrieves the filters for a given user.
	 * 
	 * @param person the user to get filters for
	 * @param column the column to sort the returned filters on
	 * @param searchTerm the term to search by when getting results
	 * @param startIndex the index of the filter list to begin retrieving filters from
	 * @param bufferSize the numbers of filters to retrieve
	 * @param isAscending <code>true</code> if the results should sorted in ascending order
	 * @param selectShared <code>true</code> if the caller is requesting shared filters; <code>false</code> if they're requesting owned filters
	 * @return A {@link BufferedResults} object containing a List of the given user's filters, as well as
	 * the total number of filters and the indexes passed into this method
	 */
	public BufferedResults<EventsReportFilter> getReportFilters(Person person, String column, String searchTerm, int startIndex, int bufferSize, boolean isAscending, boolean selectShared) {
		
    	// The count runs first so that an empty match skips the page query entirely.
    	int totalSize = selectShared ?
			getSharedFiltersCount(person, searchTerm) :
    		getFiltersCountByPersonId(person.getId(), searchTerm);
    	
    	//there are no filters, return empty result set
    	if (totalSize == 0) {
    		return new BufferedResults<EventsReportFilter>();
    	}
    	
    	List<EventsReportFilter> filters;
    	if (selectShared) {
    		filters = getSharedFilters(person, column, searchTerm, startIndex, bufferSize, isAscending);
    	}
    	else {
    		filters = getFiltersByPersonId(person.getId(), column, searchTerm, startIndex, bufferSize, isAscending);
    	}
    	
    	
    	//build buffered result list
    	if (startIndex < 0) {
    		// The clamp applies only to the start index reported in the result. The page query
    		// above has already received the original value.
    		startIndex = 0;
    	}
    	
    	BufferedResults<EventsReportFilter> bufferedResults = new BufferedResults<EventsReportFilter>();
    	bufferedResults.setStartIndex(startIndex);
		// The reported buffer size is the number of rows actually returned, which can be less than
		// requested on the last page.
		bufferedResults.setBufferSize(filters.size());
    	bufferedResults.setTotalSize(totalSize);
    	bufferedResults.setResults(filters);
    	
    	return bufferedResults;
		
	}
	
	/**
	 * Indicates that the given filter is loaded by the given user so that
	 * it may appear as one of the user's "recently loaded filters."
	 * 
	 * @param filterId the ID of the filter to update
	 * @param personId the ID of the person loading the filter
	 */
	public void updateLoadDate(GwtFriendlyUuid filterId, long personId) {
		// This is an upsert. The existing usage row for this person and filter is updated, and the
		// row is inserted only when the update touched nothing.
		Query usageQuery = getSession().createQuery("update SearchFilterUsage set loadingDate = :loadingDate where filterId = :filterId and personId = :personId");
		usageQuery.setParameter("loadingDate", new Date(System.currentTimeMillis()));
		usageQuery.setParameter("filterId", filterId);
		usageQuery.setParameter("personId", personId);
		
		int updateCount = usageQuery.executeUpdate();
		if (updateCount == 0) {
			//there is no search filter usage for this filter, create one
			SearchFilterUsage searchFilterUsage = new SearchFilterUsage(filterId, personId, new Date(System.currentTimeMillis()));
			getSession().save(searchFilterUsage);
		}	
		// The filter row keeps its own loading date, which is overwritten by whoever loaded it
		// last. It is taken from a separate clock read, so it can differ from the usage date by a
		// few milliseconds.
		Query filterQuery = getSession().createQuery("update EventsReportFilter set loadingDate = :loadingDate where uuid = :filterId");
		filterQuery.setParameter("loadingDate", new Date(System.currentTimeMillis()));
		filterQuery.setParameter("filterId", filterId);
		filterQuery.executeUpdate();
	}
	
	/**
	 * Finds a filter by its unique ID.
	 * 
	 * @param filterUuid the ID to search for
	 * @return the filter that matches the given ID; <code>null</code> if there is no match
	 */
	private EventsReportFilter getById(GwtFriendlyUuid filterUuid) {
    	return (EventsReportFilter) getSession().get(EventsReportFilter.class, filterUuid);
	}
	
	/**
	 * Retrieves a filter by the owner's user ID and the filter's name.
	 * 
	 * @param personId the ID of the filter's owner
	 * @param name the name to search for
	 * @return the matching filter
	 */
	private EventsReportFilter retrieveFilterByPersonIdAndName(long personId, String name) {
	    Query query = getSession().createQuery(GET_FILTER_BY_PERSON_ID_AND_NAME);
        query.setParameter("personId", personId);
        query.setParameter("name", name);
        EventsReportFilter filter = (EventsReportFilter) query.uniqueResult();

		return filter;
	}
	
	/**
	 * Retrieves all filters owned by the given user that match a given search term.
	 * 
	 * @param personId the ID of the filter owner
	 * @param column the column to sort the results by
	 * @param term the term to match
	 * @param startIndex the index of the result list to start retrieving from
     * @param bufferSize the numbers of filters to retrieve
	 * @param isAscending <code>true</code> if the results should sorted in ascending order
	 * @return a List of filters matching the search term
	 */
	private List<EventsReportFilter> getFiltersByPersonId(long personId, String column, String term, int startIndex, int bufferSize, boolean isAscending) {
	    final StringBuilder filtersQuery = new StringBuilder(GET_FILTERS_BY_PERSON_ID);
	    // The term is split on single spaces, and every part must match, because the parts are
	    // ANDed. Consecutive spaces leave empty parts, which match any non-null name or
	    // description.
	    String escapedTerm  = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(term));
	    String[] termParts = escapedTerm.split(" ");
	    buildFilterByTermsSubquery(filtersQuery, termParts, false);
	    
	    filtersQuery.append(getOrderByClause(column, isAscending));
	    
	    Query query = getSession().createQuery(filtersQuery.toString());
	    query.setParameter("personId", personId);
	    // The placeholders term0..termN are numbered in the same order that
	    // buildFilterByTermsSubquery wrote them.
	    for (int i = 0; i < termParts.length; i++) {
            query.setParameter("term" + i, termParts[i]);
        }
		query.setFirstResult(startIndex);
		// A buffer size of 0 or less leaves the result unbounded.
		if (bufferSize > 0) {
		    query.setMaxResults(bufferSize);
		}
		return HibernateCastUtil.list(query);
	}

    /**
	 * Finds all filters that have been shared with a given user, either by creating a permission
	 * using the user's person ID or one of their personal roles.
	 * 
	 * @param person the user to find shared filters for
	 * @param column the column to sort the results by
	 * @param term the term to match
	 * @param startIndex the index of the result list to start retrieving from
     * @param bufferSize the numbers of filters to retrieve
	 * @param isAscending <code>true</code> if the results should sorted in ascending order
	 * @return a List of filters that have been shared with the given user
	 */
	private List<EventsReportFilter> getSharedFilters(Person person, String column, String term, int startIndex, int bufferSize, boolean isAscending) {
		final List<GwtFriendlyUuid> filterIds = new ArrayList<GwtFriendlyUuid>();

		// Load filters using person's id
		Query personQuery = getSession().createQuery(GET_SHARED_FILTERS_FOR_PERSON);
		personQuery.setParameter("personId", person.getId());
		// The IDs shared directly with the person are merged with those shared through roles.
		// Duplicates are harmless inside the IN list below.
		filterIds.addAll(HibernateCastUtil.list(personQuery));
		
		// Load filters using person's role ids
		List<Long> roleIds = getRoleIds(person);
		if (!roleIds.isEmpty()) {
			Query rolesQuery = getSession().createQuery(GET_SHARED_FILTERS_FOR_ROLES);
			rolesQuery.setParameterList("roleIds", roleIds);
			filterIds.addAll(HibernateCastUtil.list(rolesQuery));
		}
        
        // An empty ID list returns early and never reaches the IN (:filterIds) clause.
        if (filterIds.isEmpty()) {
            return new ArrayList<EventsReportFilter>();
        }
		
        // The query excludes filters owned by the person. It joins each filter to its owner, which
        // provides the person alias used for the owner-name match and the "owner" sort.
        final StringBuilder filtersQuery = new StringBuilder(GET_ALL_NON_OWNED_FILTER_JOINED_PERSONS_BY_ID);
        String escapedTerm  = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(term));
        String[] termParts = escapedTerm.split(" ");
        buildFilterByTermsSubquery(filtersQuery, termParts, true);
        
        filtersQuery.append(getOrderByClause(column, isAscending));
        
        Query sharedFiltersQuery = getSession().createQuery(filtersQuery.toString());
        sharedFiltersQuery.setParameterList("filterIds", filterIds);
        sharedFiltersQuery.setParameter("personId", person.getId());
        for (int i = 0; i < termParts.length; i++) {
            sharedFiltersQuery.setParameter("term" + i, termParts[i]);
        }
		// Paging starts at the requested start index.
		sharedFiltersQuery.setFirstResult(startIndex);
		if (bufferSize > 0) {
		    sharedFiltersQuery.setMaxResults(bufferSize);
		}

		return HibernateCastUtil.list(sharedFiltersQuery);
	}
	
	/**
	 * Adds additional terms to an HQL "where" clause so filters may be matched by several search terms.
	 * 
	 * @param filtersQuery the query to append the where clause to
	 * @param termParts each of the search terms
	 * @param sharedItem <code>true</code> if shared filters are being queried, as this will cause
	 * the owner's recorded name to be examined
	 */
    private void buildFilterByTermsSubquery(final StringBuilder filtersQuery, String[] termParts, boolean sharedItem) {
        for (int i = 0; i < termParts.length; i++) {
	        // Each part appends one AND group. For part 0 on an owned query, the group is: and
	        // (lower(name) like lower(concat(concat('%', :term0), '%')) escape '\' or
	        // lower(description) like ...). The base query must therefore end in a complete WHERE
	        // condition followed by a space.
	        filtersQuery.append("and (lower(").append("name").append(") like lower(concat(concat('%', :term").append(i).append("), '%')) escape '\\' ")
	            .append("or lower(").append("description").append(") like lower(concat(concat('%', :term").append(i);
	        // The owner-name branch refers to the person alias, so sharedItem may be true only for
	        // the query that joins PersonImpl as person.
	        if (sharedItem) {
	            filtersQuery.append("), '%')) escape '\\' ")
                    .append("or lower(person.recordedName) like lower(concat(concat('%', :term").append(i);
	        }
	        // This closes the last LIKE and the group's parenthesis for both the shared and the
	        // owned variant.
	        filtersQuery.append("), '%')) escape '\\') ");
	    }
	}

    /**
     * Generates an HQL column ordering clause.
     * 
     * @param column the column to sort the results by
     * @param isAscending <code>true</code> if the results should sorted in ascending order
     * @return a sort clause
     */
    private String getOrderByClause(String column, boolean isAscending) {
        // Known aliases are mapped first, for example "owner" becomes person.recordedName. That
        // path needs the person alias in the query.
        String mappedColumn = FILTER_QUERY_COLUMN_MAPPING.get(column);
        if (mappedColumn == null) {
            // Any column that is not a plain property path falls back to name, so arbitrary text
            // never reaches the HQL.
            mappedColumn = isPropertyPath(column) ? column : DEFAULT_SORT_COLUMN;
        }
        
        Order order = isAscending ? Order.asc(mappedColumn) : Order.desc(mappedColumn);
        // Order renders as "<property> asc|desc", so descending by name yields " order by name
        // desc".
        return " order by " + order;
    }

    /**
     * Checks that the given value is a plain (optionally dotted) property name.
     * 
     * @param column the value to check
     * @return <code>true</code> if the value consists only of identifier segments separated by dots
     */
    private static boolean isPropertyPath(String column) {
        if (column == null || column.isEmpty()) {
            return false;
        }
        // The -1 limit keeps trailing empty segments, so "a.", ".a" and "a..b" are rejected.
        // "person.recordedName" passes, and "name desc" fails on the space.
        for (String segment : column.split("\\.", -1)) {
            if (segment.isEmpty() || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                return false;
            }
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

	/**
	 *  Gets ids of administrative roles the given person belongs to
	 *  @param person a person to load Ids
	 *  @return list ids of roles
	 */
    private List<Long> getRoleIds(Person person) {
        List<Long> roleIds = new ArrayList<Long>();
        for (AdministrativeGroup role : person.getAdministrativeGroups()) {
            roleIds.add(role.getId());
        }
        return roleIds;
    }

    /**
     * Counts all filters owned by the given user matching the given search term.
     * 
     * @param personId the ID of the prospective filter owner
     * @param searchTerm the term to match against filter names
     * @return the number of filters owned by the given user that match the search term
     */
	private int getFiltersCountByPersonId(long personId, String searchTerm) {
		final StringBuilder queryString = new StringBuilder(COUNT_FILTERS_BY_PERSON_ID);
		String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(searchTerm));
        String[] termParts = escapedTerm.split(" ");
        buildFilterByTermsSubquery(queryString, termParts, false);
        
        Query query = getSession().createQuery(queryString.toString());
		query.setParameter("personId", personId);
		for (int i = 0; i < termParts.length; i++) {
		    query.setParameter("term" + i, termParts[i]);
		}
		// COUNT(*) comes back as a Long and is narrowed to int.
		return ((Long) query.uniqueResult()).intValue();
	}

	/**
	 * Counts all shared filters matching the given search term.
	 * 
	 * @param person the user to get shared filters count for
	 * @param searchTerm the term to match against filter names
	 * @return the number of filters shared with the given user that match the search term
	 */
	private int getSharedFiltersCount(Person person, String searchTerm) {
		List<GwtFriendlyUuid> filterIds = new ArrayList<GwtFriendlyUuid>();
		
		// Load filters using person's id
		Query personQuery = getSession().createQuery(GET_SHARED_FILTERS_FOR_PERSON);
		personQuery.setParameter("personId", person.getId());
        filterIds.addAll(HibernateCastUtil.list(personQuery));
		
        // Load filters using person's role ids
        List<Long> roleIds = getRoleIds(person);
        if (!roleIds.isEmpty()) {
            Query rolesQuery = getSession().createQuery(GET_SHARED_FILTERS_FOR_ROLES);
            rolesQuery.setParameterList("roleIds", roleIds);
            filterIds.addAll(HibernateCastUtil.list(rolesQuery));
        }
        
        if (filterIds.isEmpty()) {
            return 0;
        }
        
        final StringBuilder queryString = new StringBuilder(GET_ALL_NON_OWNED_FILTER_JOINED_PERSONS_BY_ID);
        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(NullUtil.nullCleanString(searchTerm));
        String[] termParts = escapedTerm.split(" ");
        buildFilterByTermsSubquery(queryString, termParts, true);
        
		Query finalQuery = getSession().createQuery(queryString.toString());
		finalQuery.setParameterList("filterIds", filterIds);
		finalQuery.setParameter("personId", person.getId());
		for (int i = 0; i < termParts.length; i++) {
            finalQuery.setParameter("term" + i, termParts[i]);
        }
		
		// This counts by loading every matching shared filter, with no order clause, and taking
		// the list size.
		return finalQuery.list().size();
	}
	
	public EventsReportFilter getSelectedFilter(GwtFriendlyUuid filterId) {
		return (EventsReportFilter) getSession().get(EventsReportFilter.class, filterId);
	}
	
}
