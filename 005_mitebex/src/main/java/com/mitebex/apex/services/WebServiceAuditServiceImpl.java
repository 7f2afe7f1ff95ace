/*
 * Passes web service audit paging and saving straight to an injected DAO, and purges audits
 * against a cutoff set a number of days before the current time. The DAO must be set through its
 * setter before any other method runs, since each call dereferences it through the getter.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.WebServiceAuditDAO;
import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.reports.WebServiceAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.services.view.WebServiceAuditService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WebServiceAuditServiceImpl implements WebServiceAuditService {

	private WebServiceAuditDAO webServiceAuditDAO;

	public WebServiceAuditReportPage getPageOfWebServiceAudits(List<SearchCriterion> criteriaList, String sort, boolean isAscending, int pageNumber, int pageSize, Long orgId) {
		return getWebServiceAuditDAO().getPageOfWebServiceAudits(criteriaList, sort, isAscending, pageNumber, pageSize, orgId);
	}

	public void saveOrUpdateWebServiceAudit(WebServiceAudit saudit) {
		getWebServiceAuditDAO().saveOrUpdateWebServiceAudit(saudit);
	}

	/**
	 * The retention counts calendar days: a retention of 30 gives a cutoff 30 days before now, and
	 * a negative retention moves the cutoff into the future.
	 */
	public void purgeAudits(int retention, TimeZone tz) {
		// Setup the current date
		Calendar cal = Calendar.getInstance();
		// The time zone only decides how calendar days are counted, for example across
		// daylight-saving changes. The starting instant is still the current time.
		cal.setTimeZone(tz);
		
		// Calculate the dateForPurge. Must be a calendar for day math
		cal.add(Calendar.DATE, - retention );
		
		// Sending the date rolled back the retention from the current date
		getWebServiceAuditDAO().purgeAudits(new Timestamp(cal.getTimeInMillis()));
	}
	
	public WebServiceAuditDAO getWebServiceAuditDAO() {
		return webServiceAuditDAO;
	}

	public void setWebServiceAuditDAO(WebServiceAuditDAO webServiceAuditDAO) {
		this.webServiceAuditDAO = webServiceAuditDAO;
	}

}
