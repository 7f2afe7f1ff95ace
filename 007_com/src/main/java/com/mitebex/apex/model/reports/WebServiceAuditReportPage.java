/*
 * One page of WebServiceAudit rows plus the total page count, each read and set through its own
 * getter and setter.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.WebServiceAudit;
import java.util.List;

public interface WebServiceAuditReportPage {
    int getNumberOfPages();
    void setNumberOfPages(int numberOfPages);
    List<WebServiceAudit> getWebServiceAuditReportRows();
    void setWebServiceAuditReportRows(List<WebServiceAudit> webServiceAuditReportRows);
}
