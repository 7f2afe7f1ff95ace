/*
 * Writes B2CAudit entries and reads them back by event id, both as a total row count and as report
 * rows sorted in either direction.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.audit.B2CAudit;
import com.mitebex.apex.web.reports.B2CAuditReportRow;
import java.util.List;

public interface B2CAuditDAO {

    void audit(B2CAudit auditEntry);

    int getTotalAuditRows(long eventId);

    List<B2CAuditReportRow> getAuditRows(long eventId, boolean sortedAscending);
}
