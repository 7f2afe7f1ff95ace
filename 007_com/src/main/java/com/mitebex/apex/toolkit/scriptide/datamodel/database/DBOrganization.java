/*
 * Joins an Organization tree item with a database id.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Organization;

public interface DBOrganization extends Organization, DBItem {}
