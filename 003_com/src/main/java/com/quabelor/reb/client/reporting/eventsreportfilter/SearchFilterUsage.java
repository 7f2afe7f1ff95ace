/*
 * Records one usage of an events report filter: which filter, which person, and when it was
 * loaded. It can be built whole through the full constructor or field by field after the
 * no-argument one. The filter is referenced by id only, and nothing here checks that it exists.
 */
package com.quabelor.reb.client.reporting.eventsreportfilter;

import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.Date;

/**
 * When a person last loaded an events report filter.
 */
public class SearchFilterUsage extends AbstractModelWithUuid {

    private static final long serialVersionUID = 8452766201733125839L;

    private GwtFriendlyUuid filterId;
    /**
     * A primitive long, so a person id that was never set reads as 0.
     */
    private long personId;
    private Date loadingDate;

    public SearchFilterUsage() {
        // for GWT
    }

    public SearchFilterUsage(GwtFriendlyUuid filterId, long personId, Date loadingDate) {
        this.filterId = filterId;
        this.personId = personId;
        this.loadingDate = loadingDate;
    }

    public GwtFriendlyUuid getFilterId() {
        return filterId;
    }

    public void setFilterId(GwtFriendlyUuid filterId) {
        this.filterId = filterId;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public Date getLoadingDate() {
        return loadingDate;
    }

    public void setLoadingDate(Date loadingDate) {
        this.loadingDate = loadingDate;
    }
}
