/*
 * Reads the two quota totals from the organization service on every call; nothing is cached. The
 * constructor keeps only that service.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;

/**
 * The quota totals of all companies, as the organization service adds them up (-1 when a
 * company quota is unlimited).
 */
public class OrgQuotasViewImpl implements OrgQuotasView {

	private final OrganizationService organizationService;

	public OrgQuotasViewImpl(OrganizationService organizationService, PersonService personService,
			GroupService groupService) {
		this.organizationService = organizationService;
	}

	public int getTotalGroups() {
		// intValue converts the service's total, so a -1 for an unlimited company reaches callers
		// unchanged as -1.
		return organizationService.getTotalGroupQuota().intValue();
	}

	public int getTotalUsers() {
		return organizationService.getTotalUserQuota().intValue();
	}
}
