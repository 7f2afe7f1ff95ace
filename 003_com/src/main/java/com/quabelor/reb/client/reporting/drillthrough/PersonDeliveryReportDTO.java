/*
 * Serializable carrier for one page of person delivery report rows, together with the paging,
 * filter and sorting settings that travel with it, plus an event id and a sequence number. Both
 * constructors leave rows, page, filter and sorting non-null, so toString can walk them directly,
 * but the setters replace them without checks. eventId and sequence are set only through their
 * setters and default to zero.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.quabelor.reb.helper.paging.PageInfo;
import com.quabelor.reb.helper.sorting.SortingInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PersonDeliveryReportDTO implements Serializable {

    private static final long             serialVersionUID = 9179834626915994724L;
    private List<PersonDeliveryReportRowDTO> reportRows;
    private PageInfo                         page;
    private PersonDeliveryReportFilter       filter;
    private SortingInfo                      sorting;
    private long                             eventId;
    private long                             sequence;

    public PersonDeliveryReportDTO() {
        super();
        reportRows = new ArrayList<PersonDeliveryReportRowDTO>();
        page = new PageInfo();
        filter = new PersonDeliveryReportFilter();
        sorting = new SortingInfo();

    }

    public PersonDeliveryReportDTO(List<PersonDeliveryReportRowDTO> reportRows, PageInfo page, PersonDeliveryReportFilter filter, SortingInfo sorting) {
        super();
        // Defaults are built first and then replaced only by non-null arguments. For example, new
        // PersonDeliveryReportDTO(null, p, null, null) ends with an empty row list, page p, and
        // new filter and sorting objects.
        this.reportRows = new ArrayList<PersonDeliveryReportRowDTO>();
        this.page = new PageInfo();
        this.filter = new PersonDeliveryReportFilter();
        this.sorting = new SortingInfo();

        if (reportRows != null) {
            // The caller's list is kept by reference, so later changes to that list show up in
            // this object.
            this.reportRows = reportRows;
        }

        if (page != null) {
            this.page = page;
        }

        if (filter != null) {
            this.filter = filter;
        }

        if (sorting != null) {
            this.sorting = sorting;
        }

    }

    public List<PersonDeliveryReportRowDTO> getReportRows() {
        return reportRows;
    }

    public void setReportRows(List<PersonDeliveryReportRowDTO> reportRows) {
        this.reportRows = reportRows;
    }

    public PersonDeliveryReportFilter getFilter() {
        return filter;
    }

    public void setFilter(PersonDeliveryReportFilter filter) {
        this.filter = filter;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Appends prefix, then each row's toString in list order, then page, filter and sorting.
        // If any of those was set to null through a setter, this throws NullPointerException;
        // eventId and sequence are not printed.
        StringBuilder builder = new StringBuilder(prefix);
        for (PersonDeliveryReportRowDTO row : reportRows) {
            builder.append(row.toString());
        }
        builder.append(page.toString());
        builder.append(filter.toString());
        builder.append(sorting.toString());

        return builder.toString();
    }

    public PageInfo getPage() {
        return page;
    }

    public void setPage(PageInfo page) {
        this.page = page;
    }

    public SortingInfo getSorting() {
        return sorting;
    }

    public void setSorting(SortingInfo sorting) {
        this.sorting = sorting;
    }
    
    private static final String prefix = "";
}
