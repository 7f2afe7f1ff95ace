/*
 * Adapts an organization tree node to the database view by answering getId with the organization
 * id, which OrganizationNode parses from the stored property on each call.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.OrganizationNode;

/**
 * An organization read from the database; its id is the organization id.
 */
class DBOrganizationNode extends OrganizationNode implements DBOrganization {
	private static final long serialVersionUID = 1L;

	DBOrganizationNode(int orgId, String name) {
		super(orgId, name);
	}

	public int getId() {
		return getOrgId();
	}
}
