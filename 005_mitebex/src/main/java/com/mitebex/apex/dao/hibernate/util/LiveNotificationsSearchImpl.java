/*
 * Holds the state of one live-notification search: a list of filter criteria, a sort field, sort
 * direction, paging and an organization id. Callers pass short public field names; a class-wide
 * map translates known names into the property paths stored in criteria and the sort field, and
 * unknown names pass through unchanged. Text filters become CONTAINS criteria, and a date range
 * becomes a pair of comparison criteria on the creation date. Paging setters replace out-of-range
 * values with defaults.
 */
package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.dao.LiveNotificationsSearch;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveNotificationsSearchImpl implements LiveNotificationsSearch {

    /**
     * These constants are the keys of the translation map, so they are the names callers should
     * pass to addCriterion and setSortField.
     */
    public static String DATE = "creationDate";
    public static String INCIDENT_ID = "incidentId";
    public static String EVENT_ID = "eventId";
    public static String DOMAIN_NAME = "domainName";
    public static String RECIPIENT = "recipient";
    public static String MESSAGE = "message";

    private List<SearchCriterion> criteriaList = new ArrayList<SearchCriterion>();
    private String sortField;
    private boolean isAscending = false;
    private int pageNumber = 1;
    private int pageSize = 10;
    private long orgId;
    /**
     * Static, so one map is shared by every instance; it stays empty until getLiveSearchFields
     * first runs.
     */
    private static final HashMap<String, String> liveSearchFields = new HashMap<String, String>();

    /**
     * Constructor.
     */
    public LiveNotificationsSearchImpl() {
        // Fills the shared map on first construction, so translation works before any criterion or
        // sort field is set.
        this.getLiveSearchFields();
    }

    @Override
    public void addCriterion(String fieldName, String filterValue) {
        // A criterion is added only when both the field name and the value contain non-whitespace
        // characters; otherwise the call does nothing.
        if ((fieldName != null) && (fieldName.trim().length() > 0) && (filterValue != null)
                && (filterValue.trim().length() > 0)) {
            // Names not in the map are stored as given, so callers may also pass a full property
            // path directly.
            if (LiveNotificationsSearchImpl.liveSearchFields.containsKey(fieldName)) {
                fieldName = LiveNotificationsSearchImpl.liveSearchFields.get(fieldName);
            }
            SearchCriterion c = new BasicSearchCriterionImpl();
            c.setSearchFieldName(fieldName);
            c.setOperator(SearchType.CONTAINS);
            c.setValue(filterValue);
            this.criteriaList.add(c);
        }
    }

    @Override
    public void addDateCriteria(DateRange dateRange) {
        SearchCriterion startDateCriterion = new BasicSearchCriterionImpl();
        // This literal equals the DATE key, so it maps to "ln.creationDate".
        String fieldName = "creationDate";
        if (liveSearchFields.containsKey(fieldName)) {
            fieldName = LiveNotificationsSearchImpl.liveSearchFields.get(fieldName);
        }
        startDateCriterion.setSearchFieldName(fieldName);
        // Two criteria are added, greater than the start date and less than the end date, both
        // case-sensitive, so a search bounds the creation date from both sides.
        startDateCriterion.setOperator(SearchType.GREATER_THAN);
        startDateCriterion.setValue(dateRange.getStartDate());
        startDateCriterion.setIsCaseInsensitive(false);
        this.criteriaList.add(startDateCriterion);

        SearchCriterion endDateCriterion = new BasicSearchCriterionImpl();
        endDateCriterion.setSearchFieldName(fieldName);
        endDateCriterion.setOperator(SearchType.LESS_THAN);
        endDateCriterion.setValue(dateRange.getEndDate());
        endDateCriterion.setIsCaseInsensitive(false);
        this.criteriaList.add(endDateCriterion);
    }

    @Override
    public List<SearchCriterion> getCriteriaList() {
        return this.criteriaList;
    }

    @Override
    public void setCriteriaList(List<SearchCriterion> criteriaList) {
        this.criteriaList = criteriaList;
    }

    @Override
    public boolean isAscending() {
        return this.isAscending;
    }

    @Override
    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }

    @Override
    public int getPageNumber() {
        return this.pageNumber;
    }

    @Override
    public void setPageNumber(int pageNumber) {
        // Pages are numbered from 1; for example 0 or -3 becomes 1.
        if (pageNumber < 1) {
            pageNumber = 1;
        }
        this.pageNumber = pageNumber;
    }

    @Override
    public int getPageSize() {
        return this.pageSize;
    }

    @Override
    public long getOrgId() {
        return this.orgId;
    }

    @Override
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    @Override
    public void setPageSize(int pageSize) {
        // Zero or negative sizes fall back to the default of 10.
        if (pageSize <= 0) {
            pageSize = 10;
        }
        this.pageSize = pageSize;
    }

    @Override
    public String getSortField() {
        return this.sortField;
    }

    @Override
    public void setSortField(String sortField) {
        // HashMap.containsKey(null) is false, so a null sort field is stored as null.
        if (LiveNotificationsSearchImpl.liveSearchFields.containsKey(sortField)) {
            sortField = LiveNotificationsSearchImpl.liveSearchFields.get(sortField);
        }
        this.sortField = sortField;
    }

    @Override
    public HashMap<String, String> getLiveSearchFields() {
        // The map is filled only while empty, so later calls return the same entries without
        // re-adding them.
        if (LiveNotificationsSearchImpl.liveSearchFields.isEmpty()) {
            LiveNotificationsSearchImpl.liveSearchFields
                    .put(LiveNotificationsSearchImpl.DATE, "ln.creationDate");
            LiveNotificationsSearchImpl.liveSearchFields.put(LiveNotificationsSearchImpl.INCIDENT_ID,
                    "ln.root.event.incidentId");
            LiveNotificationsSearchImpl.liveSearchFields.put(LiveNotificationsSearchImpl.EVENT_ID,
                    "ln.root.event.id");
            LiveNotificationsSearchImpl.liveSearchFields.put(LiveNotificationsSearchImpl.DOMAIN_NAME,
                    "ln.root.event.domainName");
            LiveNotificationsSearchImpl.liveSearchFields.put(LiveNotificationsSearchImpl.RECIPIENT,
                    "ln.parent.recipient.targetName");
            // Unlike the other entries, the message maps to a path rooted at "srcData" rather than
            // the "ln" alias.
            LiveNotificationsSearchImpl.liveSearchFields.put(LiveNotificationsSearchImpl.MESSAGE,
                    "srcData.values.minElement");
        }
        return LiveNotificationsSearchImpl.liveSearchFields;
    }
}
