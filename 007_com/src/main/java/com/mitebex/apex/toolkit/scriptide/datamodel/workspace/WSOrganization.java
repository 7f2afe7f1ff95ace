/*
 * Combines Organization and WSItem and adds setters for the name and numeric organization id.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Organization;

public interface WSOrganization extends Organization, WSItem {
	public void setName(String name);
	public void setOrgId(int id);
}
