/*
 * Wraps the rows of one page and derives the distinct person ids from them.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The audit rows of a page of the person delivery report, in query order.
 */
public class PersonDeliveryAudit {
    private final List<PersonDeliveryAuditData> data;

    public PersonDeliveryAudit(List<PersonDeliveryAuditData> data) {
        // Null becomes an empty list, so getData and getPersonIds never see null. A non-null list
        // is kept as passed, not copied.
        this.data = data == null ? new ArrayList<PersonDeliveryAuditData>() : data;
    }

    public List<PersonDeliveryAuditData> getData() {
        return data;
    }

    /**
     * The ids of the persons of the rows, each once, in row order.
     */
    public Set<Long> getPersonIds() {
        // LinkedHashSet drops repeated ids but keeps first-seen order. For example, rows for
        // persons 7, 3, 7 give [7, 3].
        Set<Long> personIds = new LinkedHashSet<Long>();
        for (PersonDeliveryAuditData d : data) {
            personIds.add(Long.valueOf(d.getPersonId()));
        }
        return personIds;
    }
}
