package com.mitebex.apex.web.view;

/**
 * The quotas configured for the companies, added up over all companies.
 */
public interface OrgQuotasView {

	/**
	 * The group quotas of all companies added up, or -1 when a company may have any number of
	 * groups.
	 */
	int getTotalGroups();

	/**
	 * The user quotas of all companies added up, or -1 when a company may have any number of
	 * users.
	 */
	int getTotalUsers();
}
