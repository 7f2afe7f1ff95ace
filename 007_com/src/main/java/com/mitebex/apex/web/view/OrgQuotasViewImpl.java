package com.mitebex.apex.web.view;

import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;

import java.util.List;

/**
 * Adds up the quotas of all companies as the organization service reports them. A company
 * quota of -1 (unlimited) makes the total -1.
 */
public class OrgQuotasViewImpl implements OrgQuotasView {

	private static final int UNLIMITED = -1;

	private final OrganizationService organizationService;
	private final PersonService personService;
	private final GroupService groupService;

	public OrgQuotasViewImpl(OrganizationService organizationService, PersonService personService,
			GroupService groupService) {
		this.organizationService = organizationService;
		this.personService = personService;
		this.groupService = groupService;
	}

	public int getTotalGroups() {
		int total = 0;
		for (OrgQuotas quotas : getAllQuotas()) {
			Integer max = quotas.getMaxGroups();
			if (max != null && max.intValue() == UNLIMITED) {
				return UNLIMITED;
			}
			total += max == null ? 0 : max.intValue();
		}
		return total;
	}

	public int getTotalUsers() {
		int total = 0;
		for (OrgQuotas quotas : getAllQuotas()) {
			Integer max = quotas.getMaxUsers();
			if (max != null && max.intValue() == UNLIMITED) {
				return UNLIMITED;
			}
			total += max == null ? 0 : max.intValue();
		}
		return total;
	}

	private List<OrgQuotas> getAllQuotas() {
		return organizationService.getAllCompanyQuotaTotals();
	}

	public PersonService getPersonService() {
		return personService;
	}

	public GroupService getGroupService() {
		return groupService;
	}
}
