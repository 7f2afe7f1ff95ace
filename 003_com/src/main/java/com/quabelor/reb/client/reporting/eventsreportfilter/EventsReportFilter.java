/*
 * Holds a saved events report filter as a mutable bean with a setter for every field. The criteria
 * are a single string that this class never parses. Per the class comment, the loading date
 * belongs to the viewing user rather than to the filter.
 */
package com.quabelor.reb.client.reporting.eventsreportfilter;

import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.Date;

/**
 * A saved filter of the events report: its owner, name and description, whether every user may
 * use it, the stored filter criteria and when the user looking at it last loaded it.
 */
public class EventsReportFilter extends AbstractModelWithUuid {

    private static final long serialVersionUID = -6282453393130536542L;

    private long personId;
    private String name;
    private String description;
    /**
     * The field is named isPublic, but the accessors are isPublic() and setPublic(), the usual
     * bean names for a boolean property called public.
     */
    private boolean isPublic;
    private String criteria;
    private Date loadingDate;

    public EventsReportFilter() {
        // for GWT
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public Date getLoadingDate() {
        return loadingDate;
    }

    public void setLoadingDate(Date loadingDate) {
        this.loadingDate = loadingDate;
    }
}
